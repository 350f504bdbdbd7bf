/*
 * Runnable that queues a ConnectionCheckTask on the VPN service's executor, carrying the start
 * time, the route key and the profile's sequence number. The sequence is read when the task runs,
 * not when it is built.
 */
package unnamed;

import net.tornera.client.vpn.TorneRaService;

public final class RouteLaunchTask implements Runnable {
    public final TorneRaService vpnService;
    public final long startedAt;
    public final String routeKey;
    public final ConnectionProfile source;

    public RouteLaunchTask(TorneRaService torneRaService, long startedAt, String routeKey, ConnectionProfile connectionProfile) {
        this.vpnService = torneRaService;
        this.startedAt = startedAt;
        this.routeKey = routeKey;
        this.source = connectionProfile;
    }

    @Override // java.lang.Runnable
    public final void run() {
        long sequence = this.source.sequence;
        TorneRaService torneRaService = this.vpnService;
        torneRaService.executor.execute(new ConnectionCheckTask(torneRaService, this.startedAt, this.routeKey, sequence, 0));
    }
}
