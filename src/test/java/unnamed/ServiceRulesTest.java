/*
 * Unit checks for two rules: the reconnect backoff schedule kept by HealthChecker, and the
 * traffic-policy parser's refusal of asset URLs that do not match the owner and host of the
 * profile resource. The backoff test feeds each plan's generation into the next call, as the
 * service does. It also shows that an older generation gets no plan. The parser test edits the
 * geoip URL in both routes of the test profile and expects an IllegalArgumentException for each
 * one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reconnect backoff and the traffic-policy parser's asset rule. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRulesTest {
    @Test
    public void reconnectBackoffGrowsToItsCapAndIgnoresStaleGenerations() {
        HealthChecker holder = new HealthChecker(1);
        // A snapshot at generation 5 in CONNECTING gives the holder a current generation for the
        // first call to match.
        holder.state = new ConnectionSnapshot(5L, true, true, TunnelState.CONNECTING, null, 0, null, null, 0);
        long generation = 5L;
        List<Long> delays = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            // Each plan has a new generation, which the next call must pass; the delay is its
            // executeAtMs minus the fixed now of 10 000.
            RoutePlan plan = holder.startReconnect(generation, 10_000L);
            delays.add(plan.executeAtMs - 10_000L);
            generation = plan.generation;
        }
        // The first retry runs at once, the next waits 1 s and later ones grow to 15 s, then stay
        // at the 30 s cap however many attempts follow.
        assertEquals(Arrays.asList(0L, 1000L, 2000L, 4000L, 8000L, 15000L, 30000L, 30000L, 30000L), delays);
        // One generation older than the latest plan gets no plan, so a late request cannot start a
        // second reconnect.
        assertNull(holder.startReconnect(generation - 1, 10_000L));
    }

    @Test
    public void trafficPolicyRefusesAssetsFromAnotherOwnerOrHost() throws Exception {
        // The first URL changes only the owner on the same host, the second only the host with the
        // same path, so each rule is checked alone.
        for (String url : new String[]{
                "https://github.com/someone-else/simple-ru-geoip/releases/download/t1/geoip.dat",
                "https://example.net/example-owner/simple-ru-geoip/releases/download/t1/geoip.dat"}) {
            JSONObject payload = new JSONObject(Installed.payload());
            // Both routes get the URL, so the refusal cannot come from the route left unedited.
            for (int i = 0; i < 2; i++) {
                payload.getJSONArray("routes").getJSONObject(i).getJSONObject("traffic_policy")
                    .getJSONObject("assets").getJSONObject("geoip").put("url", url);
            }
            try {
                TrafficPolicyParserKt.parseTrafficPolicy(payload.toString());
                fail("accepted " + url);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        // The unedited profile parses, and its geoip URL is the owner and host that the checks
        // accept.
        assertEquals("https://github.com/example-owner/simple-ru-geoip/releases/download/test1/geoip.dat",
            TrafficPolicyParserKt.parseTrafficPolicy(Installed.payload()).geoip.url);
    }
}
