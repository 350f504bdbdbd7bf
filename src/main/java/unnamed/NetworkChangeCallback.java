/*
 * Passes Android network availability, capability changes and losses on to the service. Each one
 * schedules a ServiceTask of kind 4 on the service's scheduler after 350 ms. All three callbacks
 * do the same thing, so a burst of events queues one task per event rather than merging them.
 */
package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.concurrent.TimeUnit;

import net.tornera.client.vpn.TorneRaService;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final TorneRaService service;
    public NetworkChangeCallback(TorneRaService torneRa) {
        this.service = torneRa;
    }

    @Override
    public void onAvailable(Network network) {
        // getClass serves only as a null check on the platform argument.
        network.getClass();
        TorneRaService service = this.service;
        service.scheduler.schedule(new ServiceTask(service, 4), 350L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        network.getClass();
        capabilities.getClass();
        TorneRaService service = this.service;
        service.scheduler.schedule(new ServiceTask(service, 4), 350L, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onLost(Network network) {
        network.getClass();
        TorneRaService service = this.service;
        service.scheduler.schedule(new ServiceTask(service, 4), 350L, TimeUnit.MILLISECONDS);
    }
}
