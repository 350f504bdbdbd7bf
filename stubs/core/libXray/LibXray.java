/*
 * Stand-in for the native proxy core (package libXray), compiled with the app. It is not the core:
 * it answers xrayVersion with the version the app requires, keeps the running state for
 * runXray/stopXray/getXrayState and closes the TUN descriptor it was handed on stop. For each socks
 * inbound on 127.0.0.1 in the config it serves SOCKS5 with username/password authentication
 * (RFC 1928/1929) and relays CONNECT directly, so the app's own probes can run. Nothing more of
 * the core.
 */
package libXray;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    public static int a;

    private static boolean running;
    private static ParcelFileDescriptor tun;
    private static final List<ServerSocket> inbounds = new ArrayList<>();
    private static final java.util.Set<Socket> sessions = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private LibXray() {
    }

    public static synchronized String invoke(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            JSONObject response = new JSONObject().put("success", true);
            switch (request.getString("method")) {
                case "xrayVersion":
                    // The version is a fixed string here, whatever the caller runs against; the
                    // real core reports the version of its own build.
                    return response.put("data", new JSONObject().put("version", "26.9.9")).toString();
                case "runXray": {
                    stop();
                    JSONObject config = new JSONObject(request.getJSONObject("payload").getString("xrayJson"));
                    String fd = config.optJSONObject("env") == null ? "" : config.getJSONObject("env").optString("xray.tun.fd");
                    if (!fd.isEmpty()) {
                        tun = ParcelFileDescriptor.adoptFd(Integer.parseInt(fd));
                    }
                    JSONArray configured = config.optJSONArray("inbounds");
                    for (int i = 0; configured != null && i < configured.length(); i++) {
                        JSONObject inbound = configured.getJSONObject(i);
                        if ("socks".equals(inbound.optString("protocol")) && "127.0.0.1".equals(inbound.optString("listen"))) {
                            JSONObject account = inbound.getJSONObject("settings").getJSONArray("accounts").getJSONObject(0);
                            serveSocks(inbound.getInt("port"), account.getString("user"), account.getString("pass"));
                        }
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
        for (ServerSocket inbound : inbounds) {
            try {
                inbound.close();
            } catch (IOException ignored) {
            }
        }
        inbounds.clear();
        for (Socket session : sessions) {
            try {
                session.close();
            } catch (IOException ignored) {
            }
        }
        sessions.clear();
        if (tun != null) {
            try {
                tun.close();
            } catch (Exception ignored) {
            }
            tun = null;
        }
    }

    private static void serveSocks(int port, String user, String pass) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        // A port just released by the previous configuration may take a moment to be free.
        for (int attempt = 0; ; attempt++) {
            try {
                server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
                break;
            } catch (java.net.BindException busy) {
                if (attempt >= 40) {
                    throw busy;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw busy;
                }
            }
        }
        inbounds.add(server);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    sessions.add(client);
                    new Thread(() -> relay(client, user, pass)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "socks-" + port);
        accept.setDaemon(true);
        accept.start();
    }

    /** One SOCKS5 session: greeting, password check, CONNECT, then bytes both ways. */
    private static void relay(Socket client, String user, String pass) {
        try (Socket socket = client) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] greeting = read(in, 2);
            byte[] methods = read(in, greeting[1] & 0xff);
            boolean password = false;
            for (byte method : methods) {
                password |= method == 2;
            }
            if (greeting[0] != 5 || !password) {
                out.write(new byte[]{5, (byte) 0xff});
                return;
            }
            out.write(new byte[]{5, 2});
            byte[] version = read(in, 2);
            String givenUser = new String(read(in, version[1] & 0xff), StandardCharsets.US_ASCII);
            String givenPass = new String(read(in, read(in, 1)[0] & 0xff), StandardCharsets.US_ASCII);
            boolean accepted = version[0] == 1 && givenUser.equals(user) && givenPass.equals(pass);
            out.write(new byte[]{1, (byte) (accepted ? 0 : 1)});
            if (!accepted) {
                return;
            }
            byte[] request = read(in, 4);
            String host;
            switch (request[3]) {
                case 1: host = InetAddress.getByAddress(read(in, 4)).getHostAddress(); break;
                case 4: host = InetAddress.getByAddress(read(in, 16)).getHostAddress(); break;
                default: host = new String(read(in, read(in, 1)[0] & 0xff), StandardCharsets.US_ASCII);
            }
            byte[] portBytes = read(in, 2);
            int port = (portBytes[0] & 0xff) << 8 | (portBytes[1] & 0xff);
            if (request[1] != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            Socket upstream;
            try {
                upstream = new Socket();
                upstream.connect(new InetSocketAddress(host, port), 3000);
            } catch (IOException unreachable) {
                out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            sessions.add(upstream);
            try (Socket target = upstream) {
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread back = new Thread(() -> pump(target, socket));
                back.start();
                pump(socket, target);
                back.join(5000);
            }
        } catch (Exception ignored) {
        }
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        for (int offset = 0; offset < length; ) {
            int n = in.read(buffer, offset, length - offset);
            if (n < 0) {
                throw new IOException("closed");
            }
            offset += n;
        }
        return buffer;
    }

    /**
     * Empty body: the controller is dropped and protectFd is never called, so the stub's upstream
     * sockets are opened without it, while the real core calls the registered controller for the
     * sockets it dials.
     */
    public static void registerDialerController(DialerController controller) {
    }

    public static void registerListenerController(DialerController controller) {
    }

    public static void setDNS(DialerController controller, String server) {
    }

    public static void resetDNS() {
    }
}
