/*
 * Host stand-in, used only by tests and the start, part of the TUN device: Robolectric's
 * descriptors cannot be detached or adopted, so detachFd hands out a number for the descriptor and
 * adoptFd gives the same descriptor back to whoever takes it over (the core stand-in).
 */
package net.tornera.client.host;

import android.os.ParcelFileDescriptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    private static final Map<Integer, ParcelFileDescriptor> DETACHED = new ConcurrentHashMap<>();
    private static final AtomicInteger NUMBERS = new AtomicInteger(1000);

    @RealObject
    private ParcelFileDescriptor descriptor;

    @Implementation
    protected int detachFd() {
        // Numbers start at 1001 and name no OS descriptor, unlike Android, which returns the real
        // descriptor number.
        int fd = NUMBERS.incrementAndGet();
        DETACHED.put(fd, descriptor);
        return fd;
    }

    @Implementation
    protected static ParcelFileDescriptor adoptFd(int fd) {
        // Each number is adopted once, and an unknown one throws, while Android wraps any
        // descriptor.
        ParcelFileDescriptor adopted = DETACHED.remove(fd);
        if (adopted == null) {
            throw new IllegalArgumentException("descriptor " + fd + " was not detached");
        }
        return adopted;
    }
}
