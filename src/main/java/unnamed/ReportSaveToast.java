/*
 * Shows a toast on the activity saying whether a report was saved, with one message for success
 * and another for failure.
 */
package unnamed;

import android.widget.Toast;

import net.tornera.client.MainActivity;

public final class ReportSaveToast implements Runnable {
    public final MainActivity activity;
    public final boolean saved;

    public ReportSaveToast(MainActivity mainActivity, boolean saved) {
        this.activity = mainActivity;
        this.saved = saved;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean saved = this.saved;
        MainActivity mainActivity = this.activity;
        // Duration 1 is Toast.LENGTH_LONG; both texts are Russian user-facing strings.
        Toast.makeText(mainActivity, saved ? "Отчёт сохранён; его можно прислать в задачу" : "Не удалось сохранить отчёт", 1).show();
    }
}
