/*
 * Resumes the VPN service after the device user unlocks. On the USER_UNLOCKED broadcast it
 * unregisters the unlock receiver, then either starts the runtime and schedules a connect or falls
 * back to recovery.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.tornera.client.vpn.TorneRaService;

public final class UserUnlockReceiver extends BroadcastReceiver {
    public final TorneRaService service;

    public UserUnlockReceiver(TorneRaService torneRaService) {
        this.service = torneRaService;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        if (Strings.areEqual(intent != null ? intent.getAction() : null, "android.intent.action.USER_UNLOCKED")) {
            TorneRaService torneRaService = this.service;
            // A destroyed or revoked service is left alone, and the receiver stays registered.
            if (torneRaService.destroyed || this.service.revoked) {
                return;
            }
            torneRaService.unregisterUnlockReceiver();
            // If startRuntime succeeds, the value beginConnecting returns is scheduled with a zero
            // delay. Otherwise recovery is scheduled instead.
            if (this.service.startRuntime()) {
                TorneRaService torneRaService2 = this.service;
                torneRaService2.scheduleConnect(torneRaService2.beginConnecting(), 0L, null);
            } else {
                this.service.scheduleRecovery();
            }
        }
    }
}
