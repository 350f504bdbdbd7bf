/*
 * Host stand-in, used only by tests and the start: Robolectric's Network.openConnection fails with
 * NoSuchMethodError, so the connection is opened by the JVM on this machine.
 */
package net.tornera.client.host;

import android.net.Network;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Network.class)
public class ShadowNetwork extends org.robolectric.shadows.ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        // Ignores this network, unlike Android, which binds the connection to it.
        return url.openConnection();
    }
}
