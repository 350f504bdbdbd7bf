/*
 * Static helpers over arrays: copying between and out of Object arrays, joining two byte arrays,
 * and rendering a byte array as text through a caller-supplied Mapper. The getClass() calls serve
 * only to throw NullPointerException on a null argument before any copying starts.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;

public abstract class ByteUtils extends Strings {
    /**
     * Copies source[startIndex, endIndex) into destination starting at destinationOffset;
     * System.arraycopy throws if either range leaves its array or endIndex is below startIndex.
     */
    public static void copyElements(Object[] source, Object[] destination, int destinationOffset, int startIndex, int endIndex) {
        source.getClass();
        destination.getClass();
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static Object[] copyRange(Object[] array, int fromIndex, int toIndex) {
        array.getClass();
        int length = array.length;
        // Arrays.copyOfRange would pad with nulls past the end, so an oversized toIndex is
        // rejected here instead.
        if (toIndex > length) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + length + ").");
        }
        Object[] copy = Arrays.copyOfRange(array, fromIndex, toIndex);
        copy.getClass();
        return copy;
    }

    /**
     * Applies transform to each byte in order and concatenates the results, with a separator
     * appended before every element after the first.
     */
    public static String formatBytes(byte[] bytes, Mapper transform) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append((CharSequence) "");
        int count = 0;
        for (byte b : bytes) {
            int next = count + 1;
            if (next > 1) {
                sb.append((CharSequence) "");
            }
            sb.append((CharSequence) transform.apply(Byte.valueOf(b)));
            count = next;
        }
        sb.append((CharSequence) "");
        return sb.toString();
    }

    public static byte[] concat(byte[] first, byte[] other) {
        int length = first.length;
        // Example: first {1,2} and other {3} give a length-3 copy {1,2,0}, then other fills index
        // 2 to give {1,2,3}.
        byte[] result = Arrays.copyOf(first, other.length + length);
        System.arraycopy(other, 0, result, length, other.length);
        return result;
    }
}
