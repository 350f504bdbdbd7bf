/*
 * Holds two zero-filled int arrays of length 10. Variant 1 and every other variant allocate the
 * same sizes, so the argument does not change the result.
 */
package unnamed;

public final class IntBufferPair {
    public final int[] first;

    public final int[] second;

    public IntBufferPair(int variant) {
        switch (variant) {
            case 1:
                this.first = new int[10];
                this.second = new int[10];
                return;
            default:
                this.first = new int[10];
                this.second = new int[10];
                return;
        }
    }
}
