/*
 * Wraps a Class so that equality and hashing follow the wrapped class; a null jClass makes both
 * throw NullPointerException.
 */
package unnamed;

/**
 * Class reference backed by a plain Java class.
 */
public final class ClassReference2 {

	public final Class jClass;

	public ClassReference2 (Class jClass) {
		this.jClass = jClass;
	}

	@Override
	public final boolean equals (Object that) {
		if (!(that instanceof ClassReference2)) return false;
		Class other = ((ClassReference2) that).jClass;
		return jClass.equals(other) ;
	}

	@Override
	public final int hashCode () {
		return jClass.hashCode();
	}

	@Override
	public final String toString () {
		return jClass + " (Kotlin reflection is not available)";
	}

}
