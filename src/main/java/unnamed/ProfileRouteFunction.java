/*
 * Mapper that turns a route index into a probe config. apply passes the index to
 * XrayTunConfigs.buildProbeConfig together with the profile's payload JSON, the map and the three
 * strings fixed at construction, and returns whatever that builds.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class ProfileRouteFunction implements Mapper {
    public final ConnectionProfile source;
    public final LinkedHashMap params;
    public final String firstValue;
    public final String secondValue;
    public final String thirdValue;

    public ProfileRouteFunction(ConnectionProfile connectionProfile, LinkedHashMap params, String firstValue, String secondValue, String thirdValue) {
        this.source = connectionProfile;
        this.params = params;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirdValue = thirdValue;
    }

    @Override // unnamed.Mapper
    public final Object apply(Object obj) {
        // Unboxing throws NullPointerException for a null input and ClassCastException for one
        // that is not an Integer.
        int intValue = (Integer) obj;
        String payloadJson = this.source.payloadJson;
        LinkedHashMap linkedHashMap = this.params;
        String firstValue = this.firstValue;
        String secondValue = this.secondValue;
        String thirdValue = this.thirdValue;
        return XrayTunConfigs.buildProbeConfig(payloadJson, intValue, linkedHashMap, firstValue, secondValue, thirdValue);
    }
}
