/*
 * Handles the submit button of an activation dialog by trimming the typed code and checking its
 * length. A valid code closes the dialog, records an event and runs a MainActivityTask carrying
 * the code on the activity's I/O executor. An invalid one records a different event and puts an
 * error on the field while the dialog stays open.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import net.tornera.client.MainActivity;

public final class ActivationSubmitListener implements View.OnClickListener {
    public final EditText input;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public ActivationSubmitListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity) {
        this.input = editText;
        this.activity = mainActivity;
        this.dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        String string = StringSearchKt.trim(this.input.getText().toString()).toString();
        int length = string.length();
        MainActivity mainActivity = this.activity;
        // Accepts 32 to 256 characters after trimming, so surrounding spaces don't count: a
        // 31-character code goes to the error path, and so does one of 257.
        if (32 <= length && length < 257) {
            this.dialog.dismiss();
            mainActivity.getAnalytics().recordEvent("activation_submit", "ui");
            mainActivity.ioExecutor.execute(new MainActivityTask(mainActivity, string, 1));
            return;
        }
        mainActivity.getAnalytics().recordEvent("activation_invalid", "ui");
        this.input.setError("Проверьте код");
    }
}
