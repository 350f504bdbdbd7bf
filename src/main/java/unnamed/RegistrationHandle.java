/*
 * Closing removes the stored Mapper from the ProfileManager's listeners and so undoes the
 * registration; ConnectionUtils.closeQuietly reaches this through AutoCloseable.
 */
package unnamed;

public final class RegistrationHandle implements AutoCloseable {
    public final ProfileManager registry;
    public final Mapper entry;

    public RegistrationHandle(ProfileManager registry, Mapper entry) {
        this.registry = registry;
        this.entry = entry;
    }

    public final void close() {
        final Mapper component = this.entry;
        this.registry.listeners.remove(component);
    }
}
