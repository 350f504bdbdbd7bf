package net.tornera.client.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.BooleanSupplier;

import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import unnamed.ConnectionState;
import unnamed.Installed;
import unnamed.ProfileManager;

/** The VPN service as the system starts it, behind the expiry check (the test writes the accepted profile). */
@RunWith(RobolectricTestRunner.class)
public class TorneRaServiceTest {
    private ControlServer control;
    private ServiceController<TorneRaService> controller;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
        Installed.acceptProfile(control, Installed.payload(), 3);
        // The control server is out of reach: the service connects on the accepted profile it has.
        control.available = false;
    }

    @After
    public void tearDown() {
        control.available = true;
        if (controller != null) {
            controller.destroy();
        }
    }

    private TorneRaService start(String action) {
        controller = Robolectric.buildService(TorneRaService.class, new Intent(action)).create().startCommand(0, 1);
        return controller.get();
    }

    private static ProfileManager runtime() {
        return (ProfileManager) ((net.tornera.client.TorneRaApplication) RuntimeEnvironment.getApplication()).initializerLazy.getValue();
    }

    @Test
    public void connectReachesConnectedThroughTheCore() throws Exception {
        TorneRaService service = start("net.tornera.client.action.CONNECT");
        await(() -> runtime().state.safety.state == ConnectionState.CONNECTED);
        assertEquals("route-de", runtime().state.safety.connectedRoute);
        StringWriter dump = new StringWriter();
        service.dump(null, new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString(), dump.toString().contains("mir_"));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out: " + runtime().state, System.currentTimeMillis() < deadline);
            Thread.sleep(100);
        }
    }
}
