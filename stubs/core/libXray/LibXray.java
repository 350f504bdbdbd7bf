/*
 * Stand-in for the native proxy core (package libXray), compiled with the app. It is not the core:
 * it answers xrayVersion with the version the app requires, keeps the running state for
 * runXray/stopXray/getXrayState and closes the TUN descriptor it was handed on stop.
 */
package libXray;

import android.os.ParcelFileDescriptor;

import org.json.JSONObject;

public final class LibXray {
    public static int a;

    private static boolean running;
    private static ParcelFileDescriptor tun;

    private LibXray() {
    }

    public static synchronized String invoke(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject response = new JSONObject().put("success", true);
            switch (request.getString("method")) {
                case "xrayVersion":
                    return response.put("data", new JSONObject().put("version", "26.9.9")).toString();
                case "runXray": {
                    stop();
                    JSONObject config = new JSONObject(request.getJSONObject("payload").getString("xrayJson"));
                    String fd = config.optJSONObject("env") == null ? "" : config.getJSONObject("env").optString("xray.tun.fd");
                    if (!fd.isEmpty()) {
                        tun = ParcelFileDescriptor.adoptFd(Integer.parseInt(fd));
                    }
                    running = true;
                    return response.toString();
                }
                case "stopXray":
                    stop();
                    return response.toString();
                case "getXrayState":
                    return response.put("data", new JSONObject().put("running", running)).toString();
                default:
                    return new JSONObject().put("success", false).put("error", "unknown method").toString();
            }
        } catch (Exception e) {
            return "{\"success\":false}";
        }
    }

    private static void stop() {
        running = false;
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
    }

    public static void registerDialerController(DialerController controller) {
    }

    public static void registerListenerController(DialerController controller) {
    }

    public static void setDNS(DialerController controller, String server) {
    }

    public static void resetDNS() {
    }
}
