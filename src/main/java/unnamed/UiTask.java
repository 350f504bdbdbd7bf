/*
 * Runnable that switches on variant. 0 refreshes the profile, 1 starts pairing and polls it, 2
 * shows a long toast after pairing fails, and any other value closes a CancellationScope. Args
 * must be a MainActivity for variants 0 to 2 and a CancellationScope otherwise.
 */
package unnamed;

import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

import net.tornera.client.MainActivity;

public final class UiTask implements Runnable {
    public final int variant;
    public final Object args;

    public UiTask(int variant, Object args) {
        this.variant = variant;
        this.args = args;
    }

    @Override
    public void run() {
        int variant = this.variant;
        Object args = this.args;
        switch (variant) {
            case 0: {
                MainActivity mainActivity = (MainActivity) args;
                ProfileManager.refreshProfile(mainActivity.getVpnController());
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) args;
                AtomicBoolean running = mainActivity.activationInFlight;
                try {
                    PairingView code = mainActivity.getVpnController().startPairing();
                    // The pairing code is handed to the UI thread as a ConnectTask before polling
                    // starts on this thread.
                    mainActivity.runOnUiThread(new ConnectTask(mainActivity, code, 0));
                    mainActivity.pollPairing(code, true);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and no error toast is shown for an
                    // interrupt.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    mainActivity.runOnUiThread(new UiTask(2, mainActivity));
                } finally {
                    // The in-flight flag is cleared on every exit, including uncaught errors.
                    running.set(false);
                }
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) args;
                Toast.makeText(mainActivity,
                        "Не удалось создать MIR-код. Проверьте интернет и повторите.",
                        1).show();
                return;
            }
            default: {
                ((CancellationScope) args).close();
                return;
            }
        }
    }
}
