/*
 * Builds a lookup table from enum ordinals to small switch indexes, where unmapped ordinals read
 * 0.
 */
package unnamed;

public abstract class EnumMappings {

	public static final int[] peerEventByCode;

	static {
		// ConnectEvent ordinal 5 maps to 1 and ordinal 4 to 2; every other ordinal stays 0.
		int[] eventMap = new int[ConnectEvent.values().length];
		try {
			eventMap[5] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			eventMap[4] = 2;
		} catch (NoSuchFieldError e) {
		}
		peerEventByCode = eventMap;
		int[] responseMap = new int[ConnectionState.values().length];
		try {
			responseMap[4] = 1;
		} catch (NoSuchFieldError e) {
		}
		try {
			responseMap[5] = 2;
		} catch (NoSuchFieldError e) {
		}
		try {
			responseMap[6] = 3;
		} catch (NoSuchFieldError e) {
		}
	}
}
