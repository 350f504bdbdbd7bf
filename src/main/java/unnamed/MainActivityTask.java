package unnamed;

import java.time.format.DateTimeFormatter;

import net.tornera.client.MainActivity;

public final class MainActivityTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String message;

    public MainActivityTask(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.message = str;
    }

    /**
     * Both switch arms hand the message to the activity's VPN controller, so kind does not change
     * what runs here.
     */
    @Override
    public final void run() {
        int i = this.kind;
        String str2 = this.message;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                // Ensures MainActivity's static fields are initialized.
                DateTimeFormatter formatter = MainActivity.DATE_FORMAT;
                mainActivity.getVpnController().activate(str2);
                return;
            default:
                // Same static read as in case 0.
                DateTimeFormatter formatter2 = MainActivity.DATE_FORMAT;
                mainActivity.getVpnController().activate(str2);
                return;
        }
    }
}
