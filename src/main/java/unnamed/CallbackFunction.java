/*
 * A function object that uses its kind code to pick an operation on its receiver. The operations
 * are opening a control connection for a URL, reading a secure string, writing a map of secure
 * values, or taking an object from a JSON array by index. The write kinds return the unit marker,
 * and any throwable is rethrown unwrapped.
 */
package unnamed;

import java.net.URL;
import java.util.Map;

import org.json.JSONArray;

public final class CallbackFunction extends FunctionReference implements Mapper {
    public final int kind;
    public CallbackFunction(int arity, Object receiver, Class owner, String name, String signature, int kind) {
        super(arity, receiver, owner, name, signature);
        this.kind = kind;
    }

    @Override
    public final Object apply(Object value) {
        try {
            UnitMarker unit = UnitMarker.INSTANCE;
            Object target = this.receiver;
            // Kinds 1 and 3 do the same thing, as do kinds 2 and 4. Any other kind indexes the
            // JSON array: for example, a value of 2 returns its third object.
            switch (this.kind) {
                case 0:
                    // Null check: a null argument throws NullPointerException before the receiver
                    // is used.
                    value.getClass();
                    return ((NetworkSelector) target).openControlConnection((URL) value);
                case 1:
                    value.getClass();
                    return ((EncryptedPrefs) target).readSecure((String) value);
                case 2:
                    value.getClass();
                    ((EncryptedPrefs) target).writeAllSecure((Map) value);
                    return unit;
                case 3:
                    value.getClass();
                    return ((EncryptedPrefs) target).readSecure((String) value);
                case 4:
                    value.getClass();
                    ((EncryptedPrefs) target).writeAllSecure((Map) value);
                    return unit;
                default:
                    int intValue = ((Number) value).intValue();
                    return ((JSONArray) target).getJSONObject(intValue);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // This method always throws. The RuntimeException return type exists only so callers can
        // write throw rethrow(...).
        throw (T) thrown;
    }
}
