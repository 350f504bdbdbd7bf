/*
 * Callable reference that turns an ElementSequence into its iterator, with ITERATOR as the shared
 * instance.
 */
package unnamed;

public final class IteratorFunction extends FunctionReference implements Mapper {

	public static final IteratorFunction ITERATOR = new IteratorFunction(1, ElementSequence.class, "iterator", "iterator()Ljava/util/Iterator;");

	public IteratorFunction (int n,  Class owner, String name, String signature) { super(n, owner, name, signature); }

	@Override
	public final Object apply(Object input) {
		ElementSequence sequence = (ElementSequence) input;
		// A null input throws NullPointerException here, before iterator() is called.
		sequence.getClass();
		return sequence.iterator();
	}
}
