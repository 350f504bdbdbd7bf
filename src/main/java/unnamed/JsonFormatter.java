/*
 * Maps a key or an index to a JSON text fragment taken from a held JSONObject or JSONArray, so
 * serialized output can be built piece by piece. Kinds 0 and 1 turn a key into a quoted
 * "key":value pair from the object's value under that key, and differ only in the quoting routine
 * they use. Any other kind turns an Integer index into the encoded element at that position of the
 * array.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonFormatter implements Mapper {
    public final Object obj;
    public final int kind;

    public JsonFormatter(int kind, Object obj) {
        this.kind = kind;
        this.obj = obj;
    }

    @Override // unnamed.Mapper
    public final Object apply(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    String key = (String) obj;
                    StringBuilder sb = new StringBuilder();
                    sb.append(CommonUtils.quoteString(key));
                    sb.append(":");
                    sb.append(CommonUtils.encodeValue(((JSONObject) this.obj).get(key)));
                    return sb.toString();
                }
                case 1: {
                    String key = (String) obj;
                    return JSONObject.quote(key) + ":" + CommonUtils.encodeValue(((JSONObject) this.obj).get(key));
                }
                default: {
                    int index = (Integer) obj;
                    JSONArray array = (JSONArray) this.obj;
                    return CommonUtils.encodeValue(array.get(index));
                }
            }
        } catch (Throwable thrown) {
            // Any failure, such as a missing key or an out-of-range index, reaches the caller as
            // the original exception rather than a wrapped one.
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions such as JSONException without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
