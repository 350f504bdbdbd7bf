/*
 * Click handler for the main activity's dialogs. In the route picker, the clicked index selects a
 * route key for the VPN controller. A failure shows a short toast, a success reconnects when a
 * session is active, and the dialog is dismissed either way. In export mode, the request key is
 * stored on the activity and a picker for a new JSON document is launched with request code 7303.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

import net.tornera.client.MainActivity;

/**
 * Mode 0 is the route picker, with an ArrayList of RouteChoice as payload; any other mode starts
 * the diagnostics export, with a String request key as payload.
 */
public final class RouteDialogListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Serializable payload;

    public RouteDialogListener(MainActivity activity, Serializable payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0: {
                ArrayList routes = (ArrayList) this.payload;
                MainActivity activity = this.activity;
                Object result = UnitMarker.INSTANCE;
                // Index 0 is logged as automatic and any other index as manual. The event is
                // logged before the route is applied, so it is logged even when applying fails.
                activity.getAnalytics().recordEvent(which == 0 ? "route_auto" : "route_manual", "ui");
                try {
                    // An out-of-range index throws here too and is handled like any other failure.
                    activity.getVpnController().setRouteMode(((RouteChoice) routes.get(which)).key);
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                if (FailureUtils.exceptionOrNull(result) != null) {
                    Toast.makeText(activity, "Маршрут недоступен", 0).show();
                }
                if (!(result instanceof Failure)) {
                    Snapshot status = activity.lastState;
                    // With no snapshot yet the state is null, which is not in the active set, so
                    // no reconnect is sent.
                    ConnectionState state = status != null ? status.safety.state : null;
                    ConnectionState[] activeStates = new ConnectionState[3];
                    activeStates[0] = ConnectionState.CONNECTED;
                    activeStates[1] = ConnectionState.CONNECTING;
                    activeStates[2] = ConnectionState.RECONNECTING;
                    // only an active session is reconnected
                    if (CommonUtils.collectionOf(activeStates).contains(state)) {
                        activity.startVpnAction("net.tornera.client.action.CONNECT");
                    }
                }
                dialog.dismiss();
                return;
            }
            default: {
                String requestKey = (String) this.payload;
                MainActivity activity = this.activity;
                Object result;
                // The key is set before the picker is launched and reset to null if launching
                // throws; this branch does not dismiss the dialog.
                activity.pendingRequestKey = requestKey;
                try {
                    Intent createIntent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/json").putExtra("android.intent.extra.TITLE", "MIR-diagnostics.json");
                    activity.startActivityForResult(createIntent, 7303);
                    result = UnitMarker.INSTANCE;
                } catch (Throwable th) {
                    result = new Failure(th);
                }
                Throwable cause = FailureUtils.exceptionOrNull(result);
                if (cause != null) {
                    this.activity.pendingRequestKey = null;
                    Toast.makeText(this.activity, "Сохранение файла недоступно", 1).show();
                    return;
                }
                return;
            }
        }
    }
}
