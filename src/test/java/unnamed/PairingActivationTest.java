/*
 * Runs pairing, activation by code and profile refresh through the ProfileManager that the
 * application builds, against the control server started by Host. The server refuses every
 * profile, so each successful activation ends in the entitlement_expired diagnostic code rather
 * than an activated subscription. The tests check both the published state and which requests
 * reached the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.tornera.client.TorneRaApplication;
import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pairing, activation and profile refresh against the control-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PairingActivationTest {
    private ControlServer control;
    private ProfileManager manager;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
        manager = (ProfileManager) ((TorneRaApplication) RuntimeEnvironment.getApplication()).initializerLazy.getValue();
    }

    @Test
    public void pairingPollsUntilConfirmedThenActivatesAndMeetsTheExpiryRefusal() throws Exception {
        // Starting a pairing publishes the view in the state and stores it as a pending pairing,
        // so polling can continue after a restart.
        PairingView view = manager.startPairing();
        assertEquals(view, manager.state.pairing);
        assertNotNull(manager.readPendingPairing());

        // Before the server confirms the display code, a poll stays "pending" and activates
        // nothing.
        assertEquals("pending", manager.pollPairing().status);
        assertFalse(manager.state.subscription.isActivated);

        control.confirmPairing(view.displayCode);
        // After confirmation the same poll runs the activation exchange; the pending pairing is
        // cleared and the refused profile leaves the subscription inactive.
        assertEquals("activating", manager.pollPairing().status);

        assertNull(manager.readPendingPairing());
        assertTrue(control.requests.contains("/v1/activation/exchange"));
        // The stand-in refuses every profile: the expiry check stays in force.
        assertEquals("entitlement_expired", manager.state.diagnosticCode);
        assertFalse(manager.state.subscription.isActivated);
    }

    @Test
    public void activationCodeReachesTheRefusalAndRefreshLatchesExpiry() {
        // The server refuses the profile, so activation reports ERROR with entitlement_expired
        // rather than activating.
        manager.activate(control.issueActivationSecret());
        assertEquals(ConnectionState.ERROR, manager.state.safety.state);
        assertEquals("entitlement_expired", manager.state.diagnosticCode);

        // A refresh refused in the same way latches the expiry, so the state becomes
        // BLOCKED_EXPIRED rather than staying at ERROR.
        ProfileManager.refreshProfile(manager);
        assertEquals(ConnectionState.BLOCKED_EXPIRED, manager.state.safety.state);
    }

    @Test
    public void activationCodeOfWrongLengthSendsNothing() {
        int before = control.requests.size();
        // A 31-character code is refused before any request is sent; the 32-character code in
        // ProfileEnvelopeRulesTest is let through.
        manager.activate("x".repeat(31));
        assertEquals("activation_code_invalid", manager.state.diagnosticCode);
        assertEquals(before, control.requests.size());
    }
}
