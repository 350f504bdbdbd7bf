/*
 * Decides whether one slot's local SOCKS proxy is reachable; it is an action that takes a slot id
 * and a cancellation scope and returns a Boolean. It probes only while the service still reports
 * the captured generation as current, so work for an older generation returns false without
 * touching the network. The slot's port comes from the map, and the result is true when the probe
 * summary shows at least two passes.
 */
package unnamed;

import java.util.LinkedHashMap;

import net.tornera.client.vpn.TorneRaService;

public final class ReachabilityCheck implements ActionSource {
    public final TorneRaService service;
    public final long generation;
    public final LinkedHashMap slotLocalSocksPortMap;
    public final String socksPassword;

    public ReachabilityCheck(TorneRaService service, long generation, LinkedHashMap slotLocalSocksPortMap, String socksPassword) {
        this.service = service;
        this.generation = generation;
        this.slotLocalSocksPortMap = slotLocalSocksPortMap;
        this.socksPassword = socksPassword;
    }

    @Override // unnamed.ActionSource
    public final Object invoke(Object slot, Object scopeArg) {
        String slotId = (String) slot;
        CancellationScope scope = (CancellationScope) scopeArg;
        boolean passed = false;
        if (this.service.isCurrentGeneration(this.generation)) {
            int port = ((Number) Maps.getOrFail(this.slotLocalSocksPortMap, slotId)).intValue();
            if (ProxyProbe.probe(port, this.socksPassword, scope).passed >= 2) {
                passed = true;
            }
        }
        return passed;
    }
}
