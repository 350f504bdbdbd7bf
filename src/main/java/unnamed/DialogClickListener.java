/*
 * Handles a button press in a dialog owned by the main activity, with the kind fixed at
 * construction choosing the action. Kind 0 opens the system VPN settings screen, and any other
 * kind queues a kind-2 TaskRunner on the analytics reporter's executor and then redraws the
 * telemetry toggle.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import net.tornera.client.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final int kind;

    public DialogClickListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = this.activity;
                activity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                return;
            }
            default: {
                MainActivity activity = this.activity;
                DiagnosticsReporter analytics = activity.getAnalytics();
                // The task is handed to the executor, so the toggle may be redrawn before that
                // task has finished.
                analytics.executor.execute(new TaskRunner(analytics, 2));
                activity.renderTelemetryToggle();
                return;
            }
        }
    }
}
