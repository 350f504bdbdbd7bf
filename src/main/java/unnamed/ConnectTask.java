/*
 * Runnable that MainActivity runs for one of two actions chosen by an integer: 0 shows a code
 * toast for the given PairingView, and any other value polls pairing for it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

import net.tornera.client.MainActivity;

public final class ConnectTask implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final PairingView target;

    public ConnectTask(MainActivity mainActivity, PairingView pairingView, int i) {
        this.action = i;
        this.activity = mainActivity;
        this.target = pairingView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.action;
        PairingView pairingView = this.target;
        MainActivity activity = this.activity;
        switch (i) {
            case 0:
                activity.showCodeToast(pairingView);
                return;
            default:
                // The activation-in-flight flag is cleared in finally, so it returns to false
                // whether polling returns, is interrupted or throws.
                AtomicBoolean atomicBoolean = activity.activationInFlight;
                try {
                    activity.pollPairing(pairingView, false);
                    return;
                } catch (InterruptedException interrupted) {
                    // Catching InterruptedException clears the thread's interrupt flag, so it is
                    // set again here for code further up the stack.
                    Thread.currentThread().interrupt();
                    return;
                } finally {
                    atomicBoolean.set(false);
                }
        }
    }
}
