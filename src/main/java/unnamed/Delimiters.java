/*
 * Holds a kind code together with an untyped delimiter object, both fixed at construction.
 */
package unnamed;

/** The delimiter characters a SplitSequence searches for; kind tells how chars is held. */
public final class Delimiters {
    public final int kind;
    public final Object chars;

    public Delimiters(int kind, Object chars) {
        this.kind = kind;
        this.chars = chars;
    }
}
