/*
 * Opens HTTPS connections bound to one particular Android network. openControlConnection keeps the
 * active network when its capabilities pass hasUsableCapabilities. Otherwise it scans all
 * networks, keeps the usable ones and picks the one with the lowest transportRank, and the
 * earliest found wins a tie. If no network qualifies, or the connection opened is not HTTPS, it
 * throws IllegalStateException with a short code string as the message.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

public final class NetworkSelector {
    public final ConnectivityManager connectivityManager;

    public NetworkSelector(Context context) {
        this.connectivityManager = context.getApplicationContext().getSystemService(ConnectivityManager.class);
    }

    /**
     * Requires capabilities 12, 16 and 15 plus one of transports 1, 0 or 3, the same transports
     * that transportRank orders; null capabilities, for example from a network that has just gone,
     * count as unusable.
     */
    public static final boolean hasUsableCapabilities(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(12)
                && capabilities.hasCapability(16)
                && capabilities.hasCapability(15)
                && (capabilities.hasTransport(1) || capabilities.hasTransport(0) || capabilities.hasTransport(3));
    }

    // Lower is preferred: Wi-Fi, then Ethernet, then cellular.
    public static int transportRank(NetworkCapabilities capabilities) {
        if (capabilities != null && capabilities.hasTransport(1)) {
            return 0;
        } else if (capabilities != null && capabilities.hasTransport(3)) {
            return 1;
        } else if (capabilities != null && capabilities.hasTransport(0)) {
            return 2;
        } else {
            // Returned for null capabilities or any other transport, so such networks lose to
            // every ranked one.
            return 3;
        }
    }

    public final HttpsURLConnection openControlConnection(URL url) throws IOException {
        final ConnectivityManager manager = this.connectivityManager;
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;

        // A null or failing active network falls through to a scan of every network.
        if (network == null || !hasUsableCapabilities(capabilities)) {
            Network[] allNets = manager.getAllNetworks();
            // getClass acts as a null check on the array returned by the platform.
            allNets.getClass();

            ArrayList usableNetworks = new ArrayList();
            for (Network n : allNets) {
                NetworkCapabilities nc = manager.getNetworkCapabilities(n);
                if (hasUsableCapabilities(nc)) {
                    usableNetworks.add(n);
                }
            }
            Iterator iterator = usableNetworks.iterator();
            Network best;
            if (!iterator.hasNext()) {
                best = null;
            } else {
                best = (Network) iterator.next();
                if (iterator.hasNext()) {
                    // Capabilities are fetched again for ranking, so ranks reflect the moment of
                    // comparison. Only a strictly lower rank replaces the current best, so ranks
                    // [2, 0, 0] pick the second network.
                    int bestRank = transportRank(manager.getNetworkCapabilities(best));
                    do {
                        Network candidate = (Network) iterator.next();
                        int rank = transportRank(manager.getNetworkCapabilities(candidate));
                        if (bestRank > rank) {
                            best = candidate;
                            bestRank = rank;
                        }
                    } while (iterator.hasNext());
                }
            }
            network = best;
        }

        if (network == null) {
            throw new IllegalStateException("control_network_unavailable");
        }

        // Network.openConnection sends this connection over the chosen network rather than the
        // system default.
        URLConnection conn = network.openConnection(url);
        HttpsURLConnection httpsConn = (conn instanceof HttpsURLConnection) ? (HttpsURLConnection) conn : null;
        if (httpsConn == null) {
            throw new IllegalStateException("control_transport_invalid");
        }
        return httpsConn;
    }
}
