/*
 * Performs one of three external actions for the main activity, chosen by kind, and returns the
 * unit marker on every path. Kind 0 opens the support chat in Telegram, kind 1 opens the terms web
 * page, and any other kind opens the system VPN settings. The first two show a short toast when
 * opening fails.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.tornera.client.MainActivity;

public final class ExternalActionTask implements ValueProvider {
    public final int kind;
    public final Object activity;

    public ExternalActionTask(int kind, Object activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public Object get() {
        int kind = this.kind;
        UnitMarker unitMarker = UnitMarker.INSTANCE;
        MainActivity mainActivity = (MainActivity)this.activity;
        switch (kind) {
            case 0:
                // openTelegramBot reports failure by returning false rather than by throwing.
                if (!mainActivity.openTelegramBot("support_ru")) {
                    Toast.makeText(mainActivity, "Не удалось открыть Telegram", 0).show();
                }
                return unitMarker;
            case 1:
                Object unit;
                // Any throwable from startActivity is captured as a Failure, so it turns into a
                // toast instead of escaping get.
                try {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://aurora-vpn.example/terms")));
                    unit = unitMarker;
                }
                catch (Throwable th) {
                    unit = new Failure(th);
                }
                Throwable exceptionOrNull = FailureUtils.exceptionOrNull(unit);
                if (exceptionOrNull != null) {
                    Toast.makeText(mainActivity, "Не удалось открыть ссылку", 0).show();
                }
                return unitMarker;
            default:
                mainActivity.startActivity(new Intent("android.settings.VPN_SETTINGS"));
                return unitMarker;
        }
    }
}
