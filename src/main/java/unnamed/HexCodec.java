package unnamed;

/**
 * Wrapper around a HealthChecker that just adds some error handling in case of an exception.
 */
public abstract class HexCodec {
    public static final HealthChecker codec = new HealthChecker(2);

    public static byte[] decode(String hexBytes) {
        try {
            // Any exception from decoding, including a null argument, is rethrown as
            // WrappedStateException with the original kept in cause2.
            return codec.hexToBytes(hexBytes, hexBytes.length());
        } catch (Exception e) {
            WrappedStateException error = new WrappedStateException("exception decoding Hex string: " + e.getMessage());
            error.cause = e;
            throw error;
        }
    }
}
