/*
 * Host stand-in, used only by tests and the start: the TUN device. VpnService.Builder records what
 * the service asks for, and establish() hands back the read end of a pipe in place of the
 * interface descriptor.
 */
package net.tornera.client.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The settings of every interface established, one line each, newest last. */
    public static final List<String> established = new ArrayList<>();
    /** The write end of the newest interface's pipe. */
    public static volatile ParcelFileDescriptor peer;

    @RealObject
    private VpnService.Builder realBuilder;
    private final StringBuilder settings = new StringBuilder();

    /**
     * Records each setting unchecked, unlike Android, whose builder rejects an invalid address,
     * route or MTU with IllegalArgumentException.
     */
    private VpnService.Builder record(String setting) {
        settings.append(setting).append(' ');
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session=" + session);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu=" + mtu);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return record("address=" + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route=" + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns=" + address);
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        return record("family=" + family);
    }

    @Implementation
    protected VpnService.Builder allowBypass() {
        return record("bypass");
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        return record("blocking=" + blocking);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always gives a pipe's read end and never null, unlike Android, which returns null when
        // the app is not prepared.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        synchronized (established) {
            established.add(settings.toString().trim());
        }
        return pipe[0];
    }
}
