/*
 * Defers one call on the VPN service, with the captured id and connection state, to whatever
 * thread runs it. Kinds 0 and 2 stop the service with that state. Kind 1 and every other kind
 * report the entitlement as lost.
 */
package unnamed;

import net.tornera.client.vpn.TorneRaService;

public final class ServiceActionRunnable implements Runnable {
    public final int kind;
    public final TorneRaService service;
    /**
     * Passed through unchanged to whichever service call the kind selects.
     */
    public final long id;
    public final ConnectionState state;

    public ServiceActionRunnable(TorneRaService service, long id, ConnectionState state, int kind) {
        this.kind = kind;
        this.service = service;
        this.id = id;
        this.state = state;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        ConnectionState connectionState = this.state;
        long id = this.id;
        TorneRaService torneRaService = this.service;
        switch (kind) {
            case 0:
                torneRaService.stopWithState(id, connectionState);
                return;
            case 1:
                torneRaService.onEntitlementLost(id, connectionState);
                return;
            case 2:
                torneRaService.stopWithState(id, connectionState);
                return;
            default:
                torneRaService.onEntitlementLost(id, connectionState);
        }
    }
}
