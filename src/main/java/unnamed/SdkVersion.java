package unnamed;

public abstract class SdkVersion {

	/** The device SDK level read by reflection, or null when unavailable or not positive. */
	public static final Integer sdkVersion;

	static {
		Integer none = null;
		Integer version;
		try {
			// Reading through reflection keeps this class loadable where android.os.Build is
			// absent.
			Object value = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
			if (value instanceof Integer) {
				version = (Integer) value;
			} else {
				version = null;
			}
		} catch (Throwable e) {
			version = null;
		}
		sdkVersion = version != null && version.intValue() > 0 ? version : none;
	}
}
