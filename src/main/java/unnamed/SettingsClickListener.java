/*
 * Handles clicks on the main screen's buttons and dialogs, choosing behaviour by kind and casting
 * target to match. Kind 0 previews the diagnostics report, kind 1 builds the settings menu, kind 2
 * opens the route picker, and kind 3 asks for an activation code. Kind 4 drives the primary button
 * through activation, reconnection and VPN consent, and any other kind calls a ValueProvider. The
 * dialogs pass choices back to the activity through other listeners, and the menu's report link
 * reuses kind 0. Checked exceptions leave onClick without being wrapped.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

import net.tornera.client.MainActivity;
import net.tornera.client.vpn.TorneRaService;

import org.json.JSONObject;

public final class SettingsClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick and fixes the type that target must have.
     */
    public final int kind;
    public final Object target;

    public SettingsClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        try {
            int kind = this.kind;
            Object obj = this.target;
            // The default checked row for the route picker, kept when the current route is not
            // found in the list.
            int selected = 0;
            switch (kind) {
                case 0:
                    MainActivity mainActivity = (MainActivity) obj;
                    DiagnosticsRecorder pending = mainActivity.getAnalytics().journal;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // The report is built for the running SDK level; a null report means there is
                    // nothing to show, which is handled just below.
                    JSONObject buildReport = pending.buildReport(sdkInt, true);
                    // toString(2) pretty-prints with two-space indentation and can throw
                    // JSONException, which is rethrown unchanged.
                    String jSONObject = buildReport != null ? buildReport.toString(2) : null;
                    if (jSONObject == null) {
                        Toast.makeText(mainActivity, "Нет событий: сначала включите диагностику", 1).show();
                        return;
                    }
                    TextView textView = new TextView(mainActivity);
                    textView.setText(jSONObject);
                    textView.setTextSize(11.0f);
                    textView.setPadding(mainActivity.dp(16), mainActivity.dp(8), mainActivity.dp(16), mainActivity.dp(8));
                    ScrollView scrollView = new ScrollView(mainActivity);
                    scrollView.addView(textView);
                    // The neutral button's listener receives the exact JSON text shown in the
                    // preview.
                    new AlertDialog.Builder(mainActivity).setTitle("Состав отчёта (без секретов)").setView(scrollView).setPositiveButton("Отправить в Aurora", new DialogClickListener(mainActivity, 1)).setNeutralButton("Сохранить файл", new RouteDialogListener(mainActivity, jSONObject, 1)).setNegativeButton("Закрыть", null).show();
                    return;
                case 1:
                    final MainActivity mainActivity2 = (MainActivity) obj;
                    mainActivity2.getAnalytics().recordEvent("settings", "ui");
                    LinearLayout linearLayout = new LinearLayout(mainActivity2);
                    // 1 is LinearLayout.VERTICAL, so the rows stack.
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(mainActivity2.dp(20), mainActivity2.dp(4), mainActivity2.dp(20), mainActivity2.dp(8));
                    Switch killSwitchToggle = new Switch(mainActivity2);
                    killSwitchToggle.setContentDescription("Kill switch");
                    Snapshot snapshot = mainActivity2.lastState;
                    // With no snapshot yet, the toggle starts unchecked.
                    killSwitchToggle.setChecked(snapshot != null && snapshot.subscription.killSwitchEnabled);
                    killSwitchToggle.setOnCheckedChangeListener(new VpnToggleListener(mainActivity2, 0));
                    mainActivity2.vpnSwitch = killSwitchToggle;
                    linearLayout.addView(mainActivity2.createSwitchRow("Kill switch", "Блокирует интернет, если VPN-соединение оборвалось.", killSwitchToggle));
                    linearLayout.addView(mainActivity2.createSpacer(10));
                    final Switch diagnosticsToggle = new Switch(mainActivity2);
                    diagnosticsToggle.setContentDescription("Диагностика");
                    diagnosticsToggle.setChecked(mainActivity2.getAnalytics().enabled);
                    diagnosticsToggle.setOnCheckedChangeListener(new VpnToggleListener(mainActivity2, 1));
                    mainActivity2.diagnosticsSwitch = diagnosticsToggle;
                    ViewGroup container = mainActivity2.createSwitchRow("Диагностика", "Помогает быстрее находить ошибки и улучшать Aurora VPN для вас. Сайты и трафик не передаются.", diagnosticsToggle);
                    // Left empty here: renderTelemetryToggle fills it after the dialog is shown,
                    // so this field must be assigned before that call.
                    mainActivity2.telemetryStatus = mainActivity2.createTextView("", 12, -5849154, 0);
                    container.addView(mainActivity2.telemetryStatus);
                    TextView createTextView = mainActivity2.createTextView("Посмотреть отчёт", 13, -10158123, 1);
                    createTextView.setPadding(0, mainActivity2.dp(10), 0, mainActivity2.dp(4));
                    // The report link reuses kind 0 above on the same activity.
                    createTextView.setOnClickListener(new SettingsClickListener(0, mainActivity2));
                    container.addView(createTextView);
                    linearLayout.addView(container);
                    linearLayout.addView(mainActivity2.createSpacer(12));
                    // ExternalActionTask kinds 0, 1 and 2 open support, the terms page and the
                    // system VPN settings respectively.
                    linearLayout.addView(mainActivity2.createActionRow("Поддержка", "Откроется в Telegram", new ExternalActionTask(0, mainActivity2)));
                    linearLayout.addView(mainActivity2.createSpacer(8));
                    linearLayout.addView(mainActivity2.createActionRow("Правила и конфиденциальность", "Краткие условия и обработка данных", new ExternalActionTask(1, mainActivity2)));
                    linearLayout.addView(mainActivity2.createSpacer(8));
                    linearLayout.addView(mainActivity2.createActionRow("Системные настройки VPN", "Автозапуск и блокировка без VPN", new ExternalActionTask(2, mainActivity2)));
                    TextView createTextView2 = mainActivity2.createTextView("Aurora VPN 0.1.15", 11, -5849154, 0);
                    // 17 is Gravity.CENTER.
                    createTextView2.setGravity(17);
                    createTextView2.setPadding(0, mainActivity2.dp(18), 0, 0);
                    linearLayout.addView(createTextView2);
                    ScrollView scrollView2 = new ScrollView(mainActivity2);
                    scrollView2.addView(linearLayout);
                    AlertDialog create = new AlertDialog.Builder(mainActivity2).setTitle("Меню").setView(scrollView2).setNegativeButton("Закрыть", null).create();
                    create.setOnDismissListener(new MainDismissListener(mainActivity2));
                    create.show();
                    mainActivity2.renderTelemetryToggle();
                    return;
                case 2:
                    final MainActivity mainActivity3 = (MainActivity) obj;
                    mainActivity3.getAnalytics().recordEvent("route_dialog", "ui");
                    // The automatic choice always heads the list, so the picker is never empty.
                    List list = ListUtils.listOf(new RouteChoice("auto", "Автовыбор", 600000, Integer.MAX_VALUE, "reserve", null));
                    try {
                        // obj is reused to hold either the route list or a Failure; a failed
                        // lookup is swapped for an empty list, so only the automatic entry is
                        // shown.
                        obj = mainActivity3.getVpnController().buildRouteList();
                    }
                    catch (Throwable th) {
                        obj = new Failure(th);
                    }
                    ArrayList plus = CommonUtils.plus(list, (Iterable) (obj instanceof Failure ? EmptyList.INSTANCE : obj));
                    ArrayList arrayList = new ArrayList<CharSequence>(CommonUtils.collectionSizeOrDefault(plus));
                    Iterator it = plus.iterator();
                    while (it.hasNext()) {
                        arrayList.add(((RouteChoice) it.next()).label);
                    }
                    // The labels keep the order of plus, so an index picked in the dialog points
                    // to the same RouteChoice in plus.
                    final CharSequence[] labels = (CharSequence[]) arrayList.toArray(new String[0]);
                    Iterator iterator = plus.iterator();
                    int index = 0;
                    // Linear search for the entry whose key equals the current routeMode. With no
                    // snapshot the test is key.equals(null), which is false, so nothing matches.
                    // Example: keys auto, de and nl with routeMode nl give index 2; an unknown
                    // mode gives -1 and auto stays checked.
                    while (true) {
                        if (!iterator.hasNext()) {
                            index = -1;
                            break;
                        }
                        String key = ((RouteChoice) iterator.next()).key;
                        Snapshot snapshot2 = mainActivity3.lastState;
                        if (key.equals(snapshot2 != null ? snapshot2.subscription.routeMode : null)) {
                            break;
                        }
                        index++;
                    }
                    if (index >= 0) {
                        selected = index;
                    }
                    new AlertDialog.Builder(mainActivity3).setTitle("Страна").setSingleChoiceItems(labels, selected, new RouteDialogListener(mainActivity3, plus, 0)).setNegativeButton("Отмена", null).show();
                    return;
                case 3:
                    MainActivity mainActivity4 = (MainActivity) obj;
                    mainActivity4.getAnalytics().recordEvent("activation_dialog", "ui");
                    final EditText editText = new EditText(mainActivity4);
                    editText.setHint("Код из Telegram");
                    // 129 is TYPE_CLASS_TEXT combined with TYPE_TEXT_VARIATION_PASSWORD, so the
                    // typed code is masked.
                    editText.setInputType(129);
                    editText.setSingleLine(true);
                    editText.setPadding(mainActivity4.dp(16), mainActivity4.dp(12), mainActivity4.dp(16), mainActivity4.dp(12));
                    LinearLayout linearLayout2 = new LinearLayout(mainActivity4);
                    linearLayout2.setPadding(mainActivity4.dp(20), 0, mainActivity4.dp(20), 0);
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the field takes the full width
                    // at its natural height.
                    linearLayout2.addView(editText, new LinearLayout.LayoutParams(-1, -2));
                    // The positive button gets no listener here; PairingDialogListener receives
                    // the dialog, the field and the activity once the dialog is shown, when its
                    // buttons exist.
                    final AlertDialog create2 = new AlertDialog.Builder(mainActivity4).setTitle("Активация Aurora VPN").setMessage("Введите одноразовый код из Telegram.").setView(linearLayout2).setNegativeButton("Отмена", null).setPositiveButton("Активировать", null).create();
                    create2.setOnShowListener(new PairingDialogListener(create2, editText, mainActivity4));
                    create2.show();
                    return;
                case 4:
                    MainActivity mainActivity5 = (MainActivity) obj;
                    Executor executor = mainActivity5.ioExecutor;
                    mainActivity5.getAnalytics().recordEvent("primary", "ui");
                    Snapshot snapshot3 = mainActivity5.lastState;
                    // Before the first snapshot arrives, the button does nothing.
                    if (snapshot3 == null) {
                        return;
                    }
                    ConnectionState connectionState = snapshot3.safety.state;
                    SubscriptionSummary subscriptionSummary = snapshot3.subscription;
                    boolean isActivated = subscriptionSummary.isActivated;
                    boolean killSwitchEnabled = subscriptionSummary.killSwitchEnabled;
                    // When the app is not yet activated and the state is not revoked, the click
                    // drives activation instead of the VPN.
                    if (!isActivated && connectionState != ConnectionState.BLOCKED_REVOKED) {
                        Collection pendingStatuses = ListUtils.setOf(new String[]{"activating", "preparing"});
                        PairingView pairingView = snapshot3.pairing;
                        // A pairing that is already activating or preparing is only polled again.
                        if (pendingStatuses.contains(pairingView != null ? pairingView.status : null)) {
                            mainActivity5.resumeActivationPolling();
                        }
                        else if (!mainActivity5.activationInFlight.compareAndSet(false, true)) {
                            Snapshot snapshot4 = mainActivity5.lastState;
                            if (snapshot4 != null) {
                                PairingView currentPairing = snapshot4.pairing;
                                if (currentPairing != null) {
                                    mainActivity5.showCodeToast(currentPairing);
                                }
                            }
                        }
                        else {
                            // Activation work runs on the IO executor, off the UI thread.
                            executor.execute(new UiTask(1, mainActivity5));
                        }
                        return;
                    }
                    int stateCase = -1;
                    if (connectionState != null) {
                        // The switch map is indexed by ordinal; a null state leaves stateCase at
                        // -1, which falls through to the connect path below.
                        stateCase = ConnectStateSwitchMap.$SwitchMap$unnamed$ConnectionState[connectionState.ordinal()];
                    }
                    if (stateCase != 2) {
                        if (stateCase == 3) {
                            Toast.makeText(mainActivity5, "Сообщите поддержке код installation_revoked", 1).show();
                            return;
                        }
                        if (stateCase == 4 || stateCase == 5 || stateCase == 6) {
                            // With the kill switch on, the disconnect is protected and no dialog
                            // follows; with it off, direct traffic is allowed and the lockdown
                            // dialog is shown.
                            mainActivity5.startVpnAction(killSwitchEnabled ? "net.tornera.client.action.DISCONNECT_PROTECTED" : "net.tornera.client.action.ALLOW_DIRECT");
                            if (killSwitchEnabled) {
                                return;
                            }
                            mainActivity5.showLockdownDialog();
                            return;
                        }
                        // A non-null intent means the user has not yet granted VPN consent, so the
                        // system prompt starts with request code 7301; null means consent already
                        // exists and the service starts directly.
                        Intent prepare = VpnService.prepare(mainActivity5);
                        if (prepare != null) {
                            mainActivity5.startActivityForResult(prepare, 7301);
                            return;
                        } else {
                            mainActivity5.startForegroundService(new Intent(mainActivity5, TorneRaService.class).setAction("net.tornera.client.action.CONNECT"));
                            return;
                        }
                    }
                    // stateCase 2 hands its work to UiTask kind 0 on the IO executor.
                    executor.execute(new UiTask(0, mainActivity5));
                    return;
                default:
                    // Any kind above 4 delegates to a ValueProvider and ignores its result.
                    ValueProvider provider = (ValueProvider) obj;
                    provider.get();
                    return;
            }
        } catch (Throwable thrown) {
            // JSONException and other checked exceptions leave onClick here without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
