/*
 * Keeps, immutably, the description of a callable reference that subclasses fill in through one of
 * two constructors.
 */
package unnamed;

/**
 * Base of the function objects that name the method they call: arity, the bound receiver (null
 * when unbound), the owning class, the method name and its JVM signature.
 */
public abstract class FunctionReference {
    public final int arity;
    public final Object receiver;
    public final Class owner;
    public final String name;
    public final String signature;

    public FunctionReference(int arity, Class owner, String name, String signature) {
        // The short form leaves the receiver null, which marks an unbound reference.
        this(arity, null, owner, name, signature);
    }

    public FunctionReference(int arity, Object receiver, Class owner, String name, String signature) {
        this.arity = arity;
        this.receiver = receiver;
        this.owner = owner;
        this.name = name;
        this.signature = signature;
    }
}
