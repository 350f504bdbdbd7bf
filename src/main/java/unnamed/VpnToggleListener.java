/*
 * Handles two switches of the main activity, chosen by mode. Mode 0 turns protection with a kill
 * switch on or off and asks for VPN permission through the platform when needed. Any other mode
 * turns diagnostics upload on or off. Changes made while the activity's matching updating flag is
 * set are ignored.
 */
package unnamed;

import android.content.Intent;
import android.net.VpnService;
import android.widget.CompoundButton;

import net.tornera.client.MainActivity;

public final class VpnToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final MainActivity activity;

    public VpnToggleListener(final MainActivity activity, final int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton button, final boolean value) {
        ConnectionState connectionState = null;
        switch (this.mode) {
            case 0:
                final MainActivity activity = this.activity;
                if (!activity.updatingVpnSwitch && value) {
                    final Snapshot lastState = activity.lastState;
                    if (lastState != null) {
                        connectionState = lastState.safety.state;
                    }
                    // When the connection is already up or being set up, only the kill switch is
                    // set.
                    if (connectionState == ConnectionState.CONNECTED || connectionState == ConnectionState.CONNECTING || connectionState == ConnectionState.RECONNECTING) {
                        activity.getVpnController().setKillSwitch(true);
                        activity.getAnalytics().recordEvent("kill_switch_enabled", "ui");
                        return;
                    }
                    // prepare returns an intent while the user still has to grant VPN permission;
                    // the kill switch is not set on that path.
                    final Intent prepare = VpnService.prepare(activity);
                    if (prepare != null) {
                        activity.startActivityForResult(prepare, 7304);
                        return;
                    } else {
                        activity.getVpnController().setKillSwitch(true);
                        activity.getAnalytics().recordEvent("kill_switch_enabled", "ui");
                        activity.startVpnAction("net.tornera.client.action.DISCONNECT_PROTECTED");
                        return;
                    }
                } else if (!activity.updatingVpnSwitch && !value) {
                    activity.getVpnController().setKillSwitch(false);
                    activity.getAnalytics().recordEvent("kill_switch_disabled", "ui");
                    final Snapshot lastState2 = activity.lastState;
                    if (lastState2 != null) {
                        connectionState = lastState2.safety.state;
                    }
                    // With no last state, connectionState stays null, which is not CONNECTED, so
                    // the direct action is started.
                    if (connectionState != ConnectionState.CONNECTED) {
                        activity.startVpnAction("net.tornera.client.action.ALLOW_DIRECT");
                    }
                    // The lockdown dialog is shown each time the switch is turned off, connected
                    // or not.
                    activity.showLockdownDialog();
                    return;
                } else {
                    return;
                }
            default:
                final MainActivity activity2 = this.activity;
                if (!activity2.updatingKillSwitch) {
                    final DiagnosticsReporter analytics = activity2.getAnalytics();
                    // Holding the reporter's lock keeps the flag, journal and schedule changes
                    // together.
                    synchronized (analytics) {
                        // The generation counter is bumped on both branches before anything else
                        // changes.
                        analytics.generation.incrementAndGet();
                        if (value) {
                            analytics.enabled = true;
                            analytics.journal.start();
                            analytics.failures = 0;
                            // The first attempt is held back 300000 ms, five minutes.
                            analytics.nextAttempt = System.currentTimeMillis() + 300000L;
                            analytics.lastState = null;
                            analytics.triggerUpload();
                        } else {
                            analytics.enabled = false;
                            analytics.journal.reset();
                            try {
                                analytics.persistState();
                            } catch (Throwable e) {
                                // Persisting is best effort.
                            }
                        }
                    }
                    // The toggle is redrawn outside the lock, after the state has changed.
                    activity2.renderTelemetryToggle();
                }
        }
    }
}
