/*
 * Host part, used only by tests and the start, called first: installs the software key store,
 * gives the active network INTERNET, NOT_VPN, VALIDATED and WIFI, sets Settings.Global boot_count,
 * and starts the stand-in servers on this machine's loopback address 127.0.0.7 (the stubs hosts
 * file points the app's host names there).
 */
package net.tornera.client.host;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.provider.Settings;

import java.io.FileInputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static final String ADDRESS = "127.0.0.7";
    private static ControlServer control;

    private Host() {
    }

    /** Prepares the host and returns the control server, started once per JVM. */
    public static synchronized ControlServer start() throws Exception {
        SoftwareKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Reports the active network as validated Wi-Fi whatever this machine's real connection
        // is, where Android derives these capabilities from the network itself.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // Fixes boot_count at 1, where Android counts each boot of the device.
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        if (control == null) {
            control = new ControlServer(ADDRESS, 443, tls());
        }
        return control;
    }

    /** Frees the control server's address, for a test that answers in its place; start brings it back. */
    public static synchronized void stopControl() {
        if (control != null) {
            control.stop();
            control = null;
        }
    }

    /** The stand-ins' TLS identity, made by keytool at build time (see pom.xml). */
    public static SSLContext tls() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("tornera.stubs.keyStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }
}
