/*
 * Drives TorneRaService through Robolectric with the intents the system or the app sends, then
 * checks the connection state held by the app's ProfileManager, the tunnel descriptor, the native
 * bridge, the notification and the dump output. Each test first stores an accepted profile with
 * Installed.acceptProfile, then sends commands through one shared ServiceController. It polls with
 * Installed.await because connecting runs in the background. The control server is unreachable
 * from setUp until tearDown, except where a test opens it. Read runtime() only after
 * acceptProfile, since that call rebuilds the application's lazily built objects.
 */
package net.tornera.client.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;

import net.tornera.client.TorneRaApplication;
import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;
import net.tornera.client.host.ShadowVpnServiceBuilder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.ConnectionSnapshot;
import unnamed.ConnectionState;
import unnamed.FailbackController;
import unnamed.Installed;
import unnamed.ProfileManager;

/**
 * The VPN service as the system starts it, behind the expiry check: each test writes the accepted
 * profile itself, and the control server is out of reach while the service connects on it.
 */
@RunWith(RobolectricTestRunner.class)
public class TorneRaServiceTest {
    /**
     * Records the requests and DNS queries it receives; tests compare these counts before and
     * after an action.
     */
    private ControlServer control;
    /**
     * Created by the first start() call and reused by later ones, so every command in a test
     * reaches the same service instance; it stays null in tests that build the service themselves.
     */
    private ServiceController<TorneRaService> controller;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
        // Unreachable from here on, so the assertions see only what the service does with the
        // stored profile.
        control.available = false;
    }

    @After
    public void tearDown() {
        // Reachable again, so whatever the service does while it is destroyed does not run against
        // an unreachable server.
        control.available = true;
        // A service that stopped itself may already be destroyed, so destroy() is called at most
        // once per instance.
        if (controller != null && !controller.get().destroyed) {
            controller.destroy();
        }
    }

    /**
     * Stores the accepted profile with sequence 3, then sets the kill switch on the ProfileManager
     * that acceptProfile has just had rebuilt.
     */
    private void accept(boolean killSwitch) throws Exception {
        Installed.acceptProfile(control, Installed.payload(), 3);
        runtime().setKillSwitch(killSwitch);
    }

    /**
     * The first call creates the service and delivers the intent with start id 1; each later call
     * delivers a new intent to the same instance with start id 2, as a repeated system start
     * would.
     */
    private TorneRaService start(String action) {
        if (controller == null) {
            controller = Robolectric.buildService(TorneRaService.class, new Intent(action)).create().startCommand(0, 1);
        } else {
            controller.withIntent(new Intent(action)).startCommand(0, 2);
        }
        return controller.get();
    }

    /**
     * Returns only once the published state is CONNECTED, so callers can assert on a running
     * tunnel straight away.
     */
    private TorneRaService connected(boolean killSwitch) throws Exception {
        accept(killSwitch);
        TorneRaService service = start("net.tornera.client.action.CONNECT");
        Installed.await(() -> runtime().state.safety.state == ConnectionState.CONNECTED);
        return service;
    }

    /**
     * The ProfileManager the application's initializer lazy builds; it changes after each
     * Installed.restartProcess, so it is looked up on every call and never cached.
     */
    private static ProfileManager runtime() {
        return (ProfileManager) ((TorneRaApplication) RuntimeEnvironment.getApplication()).initializerLazy.getValue();
    }

    /**
     * Reads the standard text extra ("android.text") of the service's notification with id 7301 as
     * a String, giving "null" if no text is set.
     */
    private static String notificationText(TorneRaService service) {
        return String.valueOf(shadowOf(service.getSystemService(NotificationManager.class)).getNotification(7301)
            .extras.getCharSequence("android.text"));
    }

    @Test
    public void connectBuildsTheTunnelRacesTheRoutesAndReportsConnected() throws Exception {
        TorneRaService service = connected(false);
        assertEquals("route-de", runtime().state.safety.connectedRoute);
        assertTrue(ShadowVpnServiceBuilder.established.get(0).contains("route=0.0.0.0/0"));
        // The geoip asset download and the /generate_204 probe show that the routes were prepared
        // and tested before CONNECTED was reported.
        assertTrue(control.requests.contains("/assets/geoip.dat"));
        assertTrue(control.requests.contains("/generate_204"));
        assertTrue(control.dnsQueries.get() > 0);
        assertEquals(Boolean.TRUE, NativeTunnelBridge.INSTANCE.running());
        // The notification is updated after the state changes, so the test waits for the text too.
        Installed.await(() -> service.getString(net.tornera.client.R.string.notification_connected).equals(notificationText(service)));
        StringWriter dump = new StringWriter();
        service.dump(null, new PrintWriter(dump), new String[0]);
        assertTrue(dump.toString().contains("mir_connection_state=CONNECTED"));
        assertTrue(dump.toString().contains("mir_tun_open=true"));
    }

    @Test
    public void alwaysOnStartConnects() throws Exception {
        accept(true);
        // "android.net.VpnService" is the action the system uses for an always-on start; the
        // stored profile alone must be enough to connect.
        start("android.net.VpnService");
        Installed.await(() -> runtime().state.safety.state == ConnectionState.CONNECTED);
    }

    @Test
    public void disconnectHoldsTheInterfaceWithTheKillSwitchAndAllowDirectReleasesIt() throws Exception {
        TorneRaService service = connected(true);
        // With the kill switch on, a protected disconnect stops the native tunnel but keeps the
        // interface descriptor open, so traffic stays held.
        start("net.tornera.client.action.DISCONNECT_PROTECTED");
        Installed.await(() -> runtime().state.safety.state == ConnectionState.DISCONNECTED);
        assertEquals(Boolean.TRUE, runtime().state.safety.protectionEngaged);
        assertNotNull(service.tunnelFd);
        assertEquals(Boolean.FALSE, NativeTunnelBridge.INSTANCE.running());

        // Allowing direct traffic releases the descriptor, clears protectionEngaged and makes the
        // service stop itself.
        start("net.tornera.client.action.ALLOW_DIRECT");
        Installed.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(Boolean.FALSE, runtime().state.safety.protectionEngaged);
        assertNull(service.tunnelFd);
    }

    @Test
    public void enforceBlockedHoldsTrafficWithTheKillSwitchOrStopsWithout() throws Exception {
        accept(true);
        // The expiry latch is written after the profile is accepted, and restartProcess then
        // rebuilds the manager so that it reads the latch.
        new unnamed.EncryptedPrefs(RuntimeEnvironment.getApplication()).writeSecure("expired_latched", "true");
        Installed.restartProcess();
        TorneRaService service = start("net.tornera.client.action.ENFORCE_BLOCKED");
        // With the kill switch on, an interface is opened only to hold traffic; a non-null
        // descriptor shows that it happened.
        Installed.await(() -> service.tunnelFd != null);
        assertEquals(ConnectionState.BLOCKED_EXPIRED, runtime().state.safety.state);
        assertTrue(service.blocked || !shadowOf(service).isStoppedBySelf());

        // The second ENFORCE_BLOCKED with the kill switch off must release the descriptor and stop
        // the service, while the state stays BLOCKED_EXPIRED.
        runtime().setKillSwitch(false);
        start("net.tornera.client.action.ENFORCE_BLOCKED");
        Installed.await(() -> shadowOf(service).isStoppedBySelf());
        assertNull(service.tunnelFd);
        assertEquals(ConnectionState.BLOCKED_EXPIRED, runtime().state.safety.state);
    }

    @Test
    public void aFailedAttemptRetriesWithTheKillSwitchAndStopsWithout() throws Exception {
        // Overwrites the geoip sha256 in the first two routes, so every connect attempt against
        // this profile fails.
        JSONObject payload = new JSONObject(Installed.payload());
        for (int i = 0; i < 2; i++) {
            payload.getJSONArray("routes").getJSONObject(i).getJSONObject("traffic_policy").getJSONObject("assets")
                .getJSONObject("geoip").put("sha256", "0".repeat(64));
        }
        Installed.acceptProfile(control, payload.toString(), 3);
        runtime().setKillSwitch(true);
        TorneRaService service = start("net.tornera.client.action.CONNECT");
        // With the kill switch on, a failed attempt leads to RECONNECTING, and retryAttempt
        // counting to at least 2 shows repeated retries rather than a stop.
        Installed.await(() -> runtime().state.safety.state == ConnectionState.RECONNECTING);
        Installed.await(() -> ((ConnectionSnapshot) service.stateHolder.state).retryAttempt >= 2);

        // Turning the kill switch off during the retries must turn the next failure into ERROR and
        // a self-stop.
        runtime().setKillSwitch(false);
        Installed.await(() -> runtime().state.safety.state == ConnectionState.ERROR);
        Installed.await(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNetworkChangeReconnects() throws Exception {
        TorneRaService service = connected(true);
        long generation = service.generation.get();
        ConnectivityManager connectivity = service.getSystemService(ConnectivityManager.class);
        // Copies the current network's capabilities, so the new network looks as usable as the old
        // one to the service.
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        // Changing the active network info makes getActiveNetwork return a different Network,
        // which the test then offers to the callback.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Network next = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(next, capabilities);

        // Called directly in place of a system callback; a higher generation shows that the old
        // connection was dropped and a new one begun.
        service.networkCallback.onAvailable(next);
        Installed.await(() -> service.generation.get() > generation);
        Installed.await(() -> runtime().state.safety.state == ConnectionState.CONNECTED);
        assertEquals(next, service.underlyingNetwork);
    }

    @Test
    public void periodicWorkChecksHealthAndTheRefusedRefreshBlocks() throws Exception {
        connected(false);
        int queries = control.dnsQueries.get();
        // Reachable now, so the periodic work reaches the server; its profile refresh is refused,
        // which latches BLOCKED_EXPIRED.
        control.available = true;
        // Advances simulated time by 95 seconds, enough for the periodic health check and the
        // profile refresh to run.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(95));
        Installed.await(() -> runtime().state.safety.state == ConnectionState.BLOCKED_EXPIRED);
        assertTrue(control.requests.stream().anyMatch(request -> request.endsWith("/profile")));
        // More DNS queries than at connect time show that the health check ran as well as the
        // refresh.
        Installed.await(() -> control.dnsQueries.get() > queries);
        Installed.await(() -> controller.get().blocked);
    }

    @Test
    public void revocationTearsEverythingDown() throws Exception {
        TorneRaService service = connected(false);
        // Called without a wait, so everything asserted below must already hold when onRevoke
        // returns.
        service.onRevoke();
        assertEquals(ConnectionState.ERROR, runtime().state.safety.state);
        assertEquals("vpn_permission_revoked", runtime().state.diagnosticCode);
        assertNull(service.tunnelFd);
        assertEquals(Boolean.FALSE, NativeTunnelBridge.INSTANCE.running());
    }

    @Test
    public void failbackNeedsSpacedSuccessesTheReserveDwellAndTenMinutesOfPrimaryHealth() throws Exception {
        accept(false);
        // Built with create() only and no start command, so no connection runs; lastEndpoint and
        // retryPolicy are set by hand and checkRecovery is given explicit times.
        TorneRaService service = Robolectric.buildService(TorneRaService.class).create().get();
        service.lastEndpoint = "route-de";
        service.retryPolicy = new FailbackController(3, 60_000L, 900_000L);
        // At time 0 the policy moves to the reserve route, so the reserve dwell counts from 0 and
        // ends at 900 000.
        service.retryPolicy.switchRoute(0L, "reserve");
        long generation = service.generation.get();
        // Three spaced successes, but the reserve dwell (15 min) has not passed.
        for (long at = 700_000L; at <= 820_000L; at += 60_000L) {
            // Successes at 700 000, 760 000 and 820 000 are 60 000 apart, but all fall before 900
            // 000, so the generation must not change.
            service.checkRecovery(generation, true, at);
        }
        assertEquals(generation, service.generation.get());
        // A gap of more than 2 minutes restarts the streak and the primary's healthy time; the
        // primary is then healthy for less than 10 minutes until 1 960 000.
        for (long at = 1_360_000L; at <= 1_900_000L; at += 60_000L) {
            // The streak restarts at 1 360 000; by 1 900 000 the primary has been healthy for 540
            // 000 ms, under the 600 000 ms needed.
            service.checkRecovery(generation, true, at);
            assertEquals("no failback at " + at, generation, service.generation.get());
        }
        // 1 360 000 + 600 000 = 1 960 000: ten minutes of primary health are reached here, and the
        // new generation marks the failback.
        service.checkRecovery(generation, true, 1_960_000L);
        assertNotEquals(generation, service.generation.get());
        // The controller field stays null for this test, so tearDown does not destroy this
        // service; it is destroyed here.
        service.onDestroy();
    }
}
