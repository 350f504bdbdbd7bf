package unnamed;

public final class RegistrationHandle implements AutoCloseable {
    public final ProfileManager registry;
    public final KeyValueStore entry;

    public RegistrationHandle(ProfileManager registry, KeyValueStore entry) {
        this.registry = registry;
        this.entry = entry;
    }

    /**
     * Removes this handle's entry from registry.listeners.
     */
    public final void close() {
        final KeyValueStore component = this.entry;
        this.registry.listeners.remove(component);
    }
}
