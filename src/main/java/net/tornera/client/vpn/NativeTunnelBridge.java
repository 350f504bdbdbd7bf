/*
 * Wraps the native Xray library in a singleton. A static probe asks the library for its version
 * once, at class load, and records whether it is compatible. The start, stop and state methods
 * each send LibXray.invoke a JSON request made of apiVersion 3, a method name and a payload.
 * Starting registers one controller for dialing, listening and DNS, runs the config, then confirms
 * with a state query. Stopping always resets DNS afterwards. A shared volatile operation string
 * names the step in progress and goes back to IDLE when start or stop finishes.
 */
package net.tornera.client.vpn;

import java.net.URISyntaxException;

import libXray.LibXray;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CommonUtils;
import unnamed.Failure;
import unnamed.InstallationKeyStore;
import unnamed.RoutingAssets;
import unnamed.XrayTunConfigs;

public final class NativeTunnelBridge {
    public static final NativeTunnelBridge INSTANCE = new NativeTunnelBridge();
    /**
     * Written by startConfiguration and stop, and read through getOperation. Being volatile, it
     * lets another thread see the latest step name.
     */
    private static volatile String operation = "IDLE";
    private static final boolean available;

    static {
        Object result;
        try {
            // reading this field makes sure the native library class is initialised
            int touch = LibXray.a;
            JSONObject payload = new JSONObject();
            String request = new JSONObject().put("apiVersion", 3).put("method", "xrayVersion").put("payload", payload).toString();
            request.getClass();
            String response = LibXray.invoke(request);
            response.getClass();
            result = RoutingAssets.isCompatibleVersion(response);
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // Any throwable thrown during the probe leaves the bridge unavailable. Otherwise the
        // compatibility result decides.
        available = (Boolean) (result instanceof Failure ? Boolean.FALSE : result);
    }

    private NativeTunnelBridge() {
    }

    public final boolean getAvailable() {
        return available;
    }

    public final String getOperation() {
        return operation;
    }

    /**
     * Builds a tun config from the profile JSON, the tunnel file descriptor and the route key,
     * then runs it. Building the config can throw URISyntaxException or JSONException before
     * anything is registered.
     */
    public final int start(TorneRaService service, int tunFd, String profileJson, String routeKey) throws URISyntaxException, JSONException {
        service.getClass();
        profileJson.getClass();
        routeKey.getClass();
        return startConfiguration(service, XrayTunConfigs.buildTunConfig(profileJson, tunFd, routeKey, null).json);
    }

    public final int startConfiguration(TorneRaService service, String configJson) {
        service.getClass();
        configJson.getClass();
        // If the version probe failed, nothing is registered and the result is -1.
        if (!available) {
            return -1;
        }
        // This single controller, built from the service, is registered as both the dialer and the
        // listener controller and is also passed to setDNS.
        InstallationKeyStore controller = new InstallationKeyStore(service);
        Object result;
        try {
            operation = "REGISTER_DIALER";
            LibXray.registerDialerController(controller);
            operation = "REGISTER_LISTENER";
            LibXray.registerListenerController(controller);
            operation = "SET_DNS";
            LibXray.setDNS(controller, "1.1.1.1:53");
            operation = "START";
            JSONObject payload = new JSONObject().put("xrayJson", configJson);
            payload.getClass();
            String request = new JSONObject().put("apiVersion", 3).put("method", "runXray").put("payload", payload).toString();
            request.getClass();
            String invoke = LibXray.invoke(request);
            // Returns 0 only if runXray reports success and a follow-up state query reports
            // running. A null state, meaning the query failed, is not equal to TRUE, so it also
            // gives -1.
            result = (new JSONObject(invoke).optBoolean("success", false) && CommonUtils.areEqual(running(), Boolean.TRUE)) ? 0 : -1;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        // Resets to IDLE whether the run succeeded, failed or threw.
        operation = "IDLE";
        if (result instanceof Failure) {
            result = -1;
        }
        return ((Number) result).intValue();
    }

    /**
     * Returns 0 only if stopXray reports success and the state query then reports not running. Any
     * Exception along the way gives -1.
     */
    public final int stop() {
        int result = -1;
        try {
            operation = "STOP";
            JSONObject payload = new JSONObject();
            String request = new JSONObject().put("apiVersion", 3).put("method", "stopXray").put("payload", payload).toString();
            request.getClass();
            String invoke = LibXray.invoke(request);
            if (new JSONObject(invoke).optBoolean("success", false) && CommonUtils.areEqual(running(), Boolean.FALSE)) {
                result = 0;
            }
        } catch (Exception unused) {
            // ordinary failures fall through to the DNS reset below and report -1
        } catch (Throwable th) {
            // Throwables that are not Exceptions still get the DNS reset and the IDLE marker, and
            // are then rethrown to the caller.
            operation = "RESET_DNS";
            try {
                LibXray.resetDNS();
            } catch (Throwable ignored) {
            }
            operation = "IDLE";
            throw th;
        }
        // DNS is reset on every path that does not rethrow, even when stopping failed.
        operation = "RESET_DNS";
        try {
            LibXray.resetDNS();
        } catch (Throwable unused) {
        }
        operation = "IDLE";
        return result;
    }

    /**
     * Returns FALSE without calling the library when the bridge is unavailable. Returns null if
     * the request throws, the reply lacks success, or data.running is missing.
     */
    public final Boolean running() {
        if (!available) {
            return Boolean.FALSE;
        }
        try {
            JSONObject jSONObject0 = new JSONObject();
            String jSONObject1 = new JSONObject().put("apiVersion", 3).put("method", "getXrayState").put("payload", jSONObject0).toString();
            jSONObject1.getClass();
            String invoke = LibXray.invoke(jSONObject1);
            try {
                JSONObject jSONObject2 = new JSONObject(invoke);
                if (jSONObject2.optBoolean("success", false)) {
                    return Boolean.valueOf(jSONObject2.getJSONObject("data").getBoolean("running"));
                }
            } catch (Throwable unused) {
                return null;
            }
            return null;
        } catch (Throwable unused) {
            return null;
        }
    }
}
