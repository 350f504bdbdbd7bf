/*
 * Waits until the dialog is shown, then attaches ActivationSubmitListener to its positive button,
 * passing it the dialog, the code input field and the activity.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import net.tornera.client.MainActivity;

public final class PairingDialogListener implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final EditText codeInput;
    public final AlertDialog dialog;

    public PairingDialogListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity) {
        this.dialog = alertDialog;
        this.codeInput = editText;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        AlertDialog alertDialog = this.dialog;
        EditText editText = this.codeInput;
        MainActivity mainActivity = this.activity;
        // -1 is DialogInterface.BUTTON_POSITIVE; AlertDialog buttons exist only once the dialog is
        // shown, hence onShow. Setting the listener directly replaces the dialog's own click
        // handling, so closing the dialog is left to the new listener.
        Button button = alertDialog.getButton(-1);
        button.setOnClickListener(new ActivationSubmitListener(alertDialog, editText, mainActivity));
    }
}
