/*
 * Holds a table from ConnectionState ordinal to a switch case number, filled once when the class
 * loads.
 */
package unnamed;

// Switch case numbers indexed by ConnectionState ordinal
public abstract class ConnectStateSwitchMap {
    public static final int[] $SwitchMap$unnamed$ConnectionState;

    static {
        // Sized by the enum's value count, and every ordinal from 0 to 6 gets a non-zero case:
        // ERROR 1, BLOCKED_EXPIRED 2, BLOCKED_REVOKED 3, CONNECTED 4, CONNECTING 5, RECONNECTING
        // 6, DISCONNECTED 7. The indices are fixed literals, so reordering the enum changes which
        // state gets which case.
        int[] map = new int[ConnectionState.values().length];
        try {
            map[6] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            map[4] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            map[5] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            map[2] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            map[1] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            map[3] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            map[0] = 7;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$unnamed$ConnectionState = map;
    }
}
