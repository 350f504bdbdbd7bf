/*
 * Re-renders the telemetry toggle and reposts itself on the activity's handler after 5000 ms, so
 * once posted it repeats until removed from that handler.
 */
package unnamed;

import net.tornera.client.MainActivity;

public final class StatusRefresher implements Runnable {
    public final MainActivity activity;

    public StatusRefresher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.renderTelemetryToggle();
        mainActivity.handler.postDelayed(this, 5000L);
    }
}
