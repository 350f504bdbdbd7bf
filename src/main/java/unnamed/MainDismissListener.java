/*
 * Clears the activity's VPN switch, diagnostics switch and telemetry status fields when a dialog
 * is dismissed, so the activity no longer holds whatever those fields referenced.
 */
package unnamed;

import android.content.DialogInterface;

import net.tornera.client.MainActivity;

public final class MainDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public MainDismissListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.vpnSwitch = null;
        this.activity.diagnosticsSwitch = null;
        this.activity.telemetryStatus = null;
    }
}
