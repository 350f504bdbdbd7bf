package unnamed;

/**
 * Declares no members; everything comes from IterablesKt.
 */
public abstract class ListHelper extends IterablesKt {
}
