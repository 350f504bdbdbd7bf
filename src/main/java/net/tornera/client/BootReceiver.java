/*
 * Reacts to boot and package-replacement broadcasts by starting the VPN service with a
 * boot-connect action when auto-start applies. Before the user unlocks, only a flag in
 * device-protected preferences is read. After unlock, the profile state from the application's
 * lazy initializer decides, and the flag is rewritten from its kill-switch setting so the next
 * locked boot sees the current value. Failures to start the foreground service are swallowed.
 */
package net.tornera.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.UserManager;

import net.tornera.client.vpn.TorneRaService;

import unnamed.CommonUtils;
import unnamed.ConnectionState;
import unnamed.ProfileManager;
import unnamed.Snapshot;
import unnamed.Failure;
import unnamed.ListUtils;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored. The list covers the locked (direct-boot) boot completion,
        // the normal boot completion and this package being replaced.
        if (ListUtils.listOf(new String[]{Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_MY_PACKAGE_REPLACED}).contains(intent.getAction())) {
            // While the user is locked, credential-protected storage can't be read, so only the
            // device-protected flag written by the unlocked branch below is used.
            if (!context.getSystemService(UserManager.class).isUserUnlocked()) {
                SharedPreferences preferences = context.createDeviceProtectedStorageContext()
                        .getSharedPreferences("tornera.boot-preferences.v1", Context.MODE_PRIVATE);
                // Defaults to false, so no locked-boot start happens until an unlocked run has
                // stored the flag.
                if (preferences.getBoolean("auto_start_enabled", false)) {
                    Intent service = new Intent(context, TorneRaService.class)
                            .setAction("net.tornera.client.action.BOOT_CONNECT");
                    try {
                        context.startForegroundService(service);
                        return;
                    } catch (Throwable ignored) {
                        return;
                    }
                }
                return;
            }
            Context appContext = context.getApplicationContext();
            TorneRaApplication application = appContext instanceof TorneRaApplication ?
                    (TorneRaApplication) appContext : null;
            if (application != null) {
                Object result;
                try {
                    // Reading the state may run the lazy initializer. Any throwable becomes a
                    // Failure, which is then treated as having no state rather than crashing the
                    // receiver.
                    result = ((ProfileManager) application.initializerLazy.getValue()).state;
                } catch (Throwable e) {
                    result = new Failure(e);
                }
                Snapshot state = (Snapshot) (result instanceof Failure ? null : result);
                if (state != null) {
                    // The kill-switch setting doubles as the auto-start flag. Commit writes
                    // synchronously, so the value is stored before the receiver returns.
                    boolean autoStart = state.subscription.killSwitchEnabled;
                    context.createDeviceProtectedStorageContext()
                            .getSharedPreferences("tornera.boot-preferences.v1", Context.MODE_PRIVATE)
                            .edit()
                            .putBoolean("auto_start_enabled", autoStart)
                            .commit();
                    // Start only if four things hold: the kill switch is on, the subscription is
                    // activated, the safety state is not already connecting, connected or
                    // reconnecting, and VPN consent was already granted, which is when prepare
                    // returns null.
                    if (state.subscription.killSwitchEnabled && state.subscription.isActivated
                            && !CommonUtils.setOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.RECONNECTING).contains(state.safety.state) &&
                            VpnService.prepare(context) == null) {
                        Intent service = new Intent(context, TorneRaService.class)
                                .setAction("net.tornera.client.action.BOOT_CONNECT");
                        try {
                            context.startForegroundService(service);
                        } catch (Throwable ignored) {
                            // Foreground service could not start right now.
                        }
                    }
                }
            }
        }
    }
}
