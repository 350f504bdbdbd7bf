/*
 * Exercises four client rules under Robolectric, which supplies the Android application that
 * EncryptedPrefs is built on: the text Strings.canonicalJson produces for signing, the sealed
 * round trip and tamper handling of EncryptedPrefs, the transitions CommonUtils.applyEvent makes
 * on ClientSafetyState, and IntRange emptiness and equality.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.tornera.client.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The canonical JSON the proofs sign, the encrypted store, the connection-state transitions and integer ranges. */
@RunWith(RobolectricTestRunner.class)
public class StateAndJsonRulesTest {
    @Test
    public void canonicalJsonSortsKeysAndEscapesOnlyWhatJsonNeeds() throws Exception {
        JSONObject nested = new JSONObject().put("z", JSONObject.NULL).put("a", new JSONArray().put(1).put(true));
        // The pairs go in unsorted and include a nested object, so the expected text checks that
        // keys are sorted at every depth (a, b, n, schema, then a before z inside), that array
        // order is kept, that JSONObject.NULL prints as null and the long 42 as a bare number, and
        // that no spaces are added.
        String json = Strings.canonicalJson(Maps.mapOf(new Pair[]{
            new Pair("schema", "mir-x/v1"), new Pair("b", "say \"hi\"\n\\"), new Pair("a", nested), new Pair("n", 42L)}));
        // Only the quote, newline and backslash in b are escaped; the slash in the schema value is
        // left as it is.
        assertEquals("{\"a\":{\"a\":[1,true],\"z\":null},\"b\":\"say \\\"hi\\\"\\n\\\\\",\"n\":42,\"schema\":\"mir-x/v1\"}", json);
    }

    @Test
    public void encryptedValueRoundTripsAndATamperedOneReadsAsNull() throws Exception {
        Host.start();
        EncryptedPrefs store = new EncryptedPrefs(RuntimeEnvironment.getApplication());
        store.writeSecure("route_mode", "auto");
        assertEquals("auto", store.readSecure("route_mode"));

        // The sealed text is read straight from the backing preferences, past readSecure, so the
        // test can corrupt it in place.
        String sealed = store.prefs.getString("route_mode", null);
        char[] chars = sealed.toCharArray();
        // Switching one character near the end between 'A' and 'B' always changes it, whatever it
        // was before.
        chars[chars.length - 3] = chars[chars.length - 3] == 'A' ? 'B' : 'A';
        store.prefs.edit().putString("route_mode", new String(chars)).commit();
        // A corrupted value must read as null rather than throw, and it must leave an error type
        // other than NONE behind.
        assertNull(store.readSecure("route_mode"));
        assertTrue(!"NONE".equals(store.lastErrorType));
    }

    @Test
    public void connectionEventsMoveTheStateAndTerminalStatesAbsorbThem() {
        ClientSafetyState idle = new ClientSafetyState(ConnectionState.DISCONNECTED, Boolean.FALSE, null, false, null);
        ClientSafetyState connecting = CommonUtils.applyEvent(idle, ConnectEvent.CONNECT_STARTED, null);
        assertEquals(ConnectionState.CONNECTING, connecting.state);
        ClientSafetyState connected = CommonUtils.applyEvent(connecting, ConnectEvent.FULL_FLOW_ACCEPTED, "r1");
        assertEquals(ConnectionState.CONNECTED, connected.state);
        assertEquals("r1", connected.connectedRoute);
        // These three checks each start from connected, so they rely on applyEvent leaving the
        // state it is given unchanged.
        assertEquals(ConnectionState.RECONNECTING, CommonUtils.applyEvent(connected, ConnectEvent.ATTEMPTS_EXHAUSTED, null).state);
        assertEquals(Boolean.TRUE, CommonUtils.applyEvent(connected, ConnectEvent.DISCONNECT_PROTECTED, null).protectionEngaged);
        assertEquals(Boolean.FALSE, CommonUtils.applyEvent(connected, ConnectEvent.DISCONNECT_ALLOW_DIRECT, null).protectionEngaged);

        ClientSafetyState expired = CommonUtils.applyEvent(connected, ConnectEvent.PROFILE_EXPIRED, null);
        assertEquals(ConnectionState.BLOCKED_EXPIRED, expired.state);
        assertNull(expired.connectedRoute);
        // A blocked state is terminal here: applyEvent hands back the very same instance for an
        // event it ignores.
        assertSame(expired, CommonUtils.applyEvent(expired, ConnectEvent.CONNECT_STARTED, null));

        // REVOKED still moves an expired state on, so BLOCKED_EXPIRED absorbs connection events
        // but not revocation.
        ClientSafetyState revoked = CommonUtils.applyEvent(expired, ConnectEvent.REVOKED, null);
        assertEquals(ConnectionState.BLOCKED_REVOKED, revoked.state);
        assertTrue(revoked.revokedLatched);
        assertSame(revoked, CommonUtils.applyEvent(revoked, ConnectEvent.DISCONNECT_ALLOW_DIRECT, null));
    }

    @Test
    public void descendingRangesHoldElementsAndTheStepTellsRangesApart() {
        // Runs from 10 down to 1 with step -1, so a start above the end must not make the range
        // read as empty.
        IntRange down = new IntRange(10, 1, -1);
        assertFalse(down.isEmpty());
        assertNotEquals(IntRange.EMPTY, down);
        // Both ranges have the same bounds and differ only in the step, so the step has to take
        // part in equality.
        assertNotEquals(new IntRange(0, 10, 5), new IntRange(0, 10, 2));
    }
}
