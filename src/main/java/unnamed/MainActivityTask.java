/*
 * Runnable that, when run, passes its message to the activate call of the activity's VPN
 * controller, whatever the value of kind.
 */
package unnamed;

import net.tornera.client.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;

    public MainActivityTask(MainActivity activity, String message, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                activity.getVpnController().activate(message);
                return;
            default:
                activity.getVpnController().activate(message);
                return;
        }
    }
}
