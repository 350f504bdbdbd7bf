/*
 * Drives the main activity under Robolectric the way a user would. Views are found by their
 * visible text and clicked, and the test then checks toasts, dialogs, stored settings, started
 * intents and the requests seen by the local control host. Each tap idles the main looper so that
 * posted UI work runs before the assertions. Background work is awaited with Installed.await
 * polling. Some tests set up stored state or the host before open(), so the activity starts from
 * that state.
 */
package net.tornera.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import unnamed.CommonUtils;
import unnamed.ConnectEvent;
import unnamed.ConnectionState;
import unnamed.DiagnosticsReporter;
import unnamed.Installed;
import unnamed.ProfileManager;

/** The main screen, driven as a user does: taps, dialogs, toasts and the intents it starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ControlServer control;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
    }

    @After
    public void tearDown() {
        // screen stays null if a test fails before open, so only an opened screen is paused,
        // stopped and destroyed.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    private void open() {
        // setup() carries the activity through creation to a resumed, visible state, so its views
        // can be searched at once.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
    }

    @Test
    public void freshInstallShowsItsState() {
        open();
        // Without any pairing, the screen must show the not-activated text and the button that
        // requests a code.
        assertTrue(screenText().contains("Устройство не активировано"));
        assertNotNull(find(activity.getWindow().getDecorView(), "Получить код"));
    }

    @Test
    public void primaryButtonShowsTheCodeAndPolls() throws Exception {
        open();
        tap("Получить код");
        // Waits until the host has seen a poll request, so a pairing exists. Idling then delivers
        // the result to the UI.
        Installed.await(() -> control.requests.contains("/v1/pairing/poll"));
        ShadowLooper.idleMainLooper();
        // The host holds exactly one pairing here, and its display code must appear in both the
        // toast and the on-screen code line.
        String code = control.pairings.values().iterator().next().getString("display_code");
        assertTrue(ShadowToast.getTextOfLatestToast().contains(code));
        assertTrue(screenText().contains("Код: " + code));
    }

    @Test
    public void enterCodeDialogChecksTheLengthThenActivates() throws Exception {
        open();
        tap("Ввести код");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = (EditText) findType(dialog.getWindow().getDecorView(), EditText.class);
        field.setText("0123456789");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A ten-character value is refused with an error on the field, and the dialog stays usable
        // for the second attempt.
        assertEquals("Проверьте код", String.valueOf(field.getError()));

        // A secret issued by the host is accepted; activation then runs in the background until
        // the controller records entitlement_expired, which must reach the screen.
        field.setText(control.issueActivationSecret());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Installed.await(() -> "entitlement_expired".equals(controller().state.diagnosticCode));
        ShadowLooper.idleMainLooper();
        assertTrue(screenText().contains("entitlement_expired"));
    }

    @Test
    public void menuSwitchesSetTheKillSwitchAndDiagnosticsConsent() {
        open();
        tap("Меню");
        // Turning on the kill switch first asks for VPN consent with request code 7304. Only after
        // RESULT_OK is the setting stored and DISCONNECT_PROTECTED started.
        activity.vpnSwitch.setChecked(true);
        ShadowActivity.IntentForResult consent = nextForResult();
        assertEquals(7304, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("true", controller().secureStore.readSecure("kill_switch_enabled"));
        assertEquals("net.tornera.client.action.DISCONNECT_PROTECTED", shadowOf(activity.getApplication()).getNextStartedService().getAction());

        // Turning diagnostics off stores "false" under the reporter's key and sets the status
        // text; turning it back on changes that text again.
        activity.diagnosticsSwitch.setChecked(false);
        assertEquals("Выключена", activity.telemetryStatus.getText().toString());
        assertEquals("false", controller().secureStore.readSecure(DiagnosticsReporter.PREFERENCE_KEY));
        activity.diagnosticsSwitch.setChecked(true);
        assertTrue(activity.telemetryStatus.getText().toString().startsWith("Включена"));
    }

    @Test
    public void reportIsShownSentAndSaved() throws Exception {
        // The installation is registered with the host first, so that sending the report later can
        // succeed.
        Installed.register(control);
        open();
        tap("Меню");
        activity.diagnosticsSwitch.setChecked(false);
        find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "Посмотреть отчёт").performClick();
        // With diagnostics off, opening the report only shows a toast saying there are no events
        // yet.
        assertEquals("Нет событий: сначала включите диагностику", ShadowToast.getTextOfLatestToast());

        activity.diagnosticsSwitch.setChecked(true);
        // One recorded event makes the report non-empty, so the report dialog opens.
        activity.getAnalytics().recordEvent("primary", "ui");
        find(ShadowAlertDialog.getLatestDialog().getWindow().getDecorView(), "Посмотреть отчёт").performClick();
        AlertDialog report = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(screenText(report.getWindow().getDecorView()).contains("\"schema\": \"mir-diagnostics"));

        // The neutral button saves the report: it must launch CREATE_DOCUMENT with code 7303. The
        // output stream is registered before the result is delivered, so the save writes into it.
        report.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult save = nextForResult();
        assertEquals(7303, save.requestCode);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction());
        Uri target = Uri.parse("content://documents/report.json");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target));
        Installed.await(() -> saved.size() > 0);
        // Each poll idles the main looper, because the toast is posted after the background write
        // finishes.
        Installed.await(() -> { ShadowLooper.idleMainLooper(); return ShadowToast.getTextOfLatestToast().startsWith("Отчёт сохранён"); });
        assertTrue(saved.toString().contains("\"report_id\""));

        // The positive button sends the report, and the host must receive at least one diagnostics
        // upload.
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Installed.await(() -> !control.diagnostics.isEmpty());
    }

    @Test
    public void supportTermsAndVpnSettingsOpen() {
        open();
        tap("Меню");
        View menu = ShadowAlertDialog.getLatestDialog().getWindow().getDecorView();
        ((View) find(menu, "Поддержка").getParent()).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().contains("start=support_ru"));
        ((View) find(menu, "Правила и конфиденциальность").getParent()).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        ((View) find(menu, "Системные настройки VPN").getParent()).performClick();
        assertEquals("android.settings.VPN_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void blockedStatesRefreshOrExplain() throws Exception {
        Installed.acceptProfile(control, Installed.payload(), 3);
        // The expired latch is written straight into encrypted storage and the process is
        // restarted, so the controller starts in BLOCKED_EXPIRED.
        controllerStore("expired_latched", "true");
        Installed.restartProcess();
        open();
        assertEquals(ConnectionState.BLOCKED_EXPIRED, controller().state.safety.state);
        // The request count is taken before the tap, so the await only accepts a new request whose
        // path ends in /profile.
        int before = control.requests.size();
        tap("Обновить подписку");
        Installed.await(() -> control.requests.size() > before && control.requests.get(control.requests.size() - 1).endsWith("/profile"));
        ProfileManager manager = controller();
        // An empty synchronized block on pairingLock acts as a barrier before the UI is idled.
        synchronized (manager.pairingLock) {
            // the refresh has finished
        }
        ShadowLooper.idleMainLooper();

        // Applies REVOKED to the current safety state with the installation_revoked code. Tapping
        // the revoked button must then show that code in a toast.
        manager.revokeWith(CommonUtils.applyEvent(manager.state.safety, ConnectEvent.REVOKED, null), "installation_revoked");
        ShadowLooper.idleMainLooper();
        tap("Доступ отозван");
        assertEquals("Сообщите поддержке код installation_revoked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void behindTheExpiryCheckRoutesConnectAndDisconnect() throws Exception {
        Installed.acceptProfile(control, Installed.payload(), 3);
        open();
        tap("Страна");
        AlertDialog routes = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The route picker offers three entries. Choosing item 1 stores its key route-de as
        // route_mode.
        assertEquals(3, routes.getListView().getAdapter().getCount());
        assertEquals("Германия", routes.getListView().getAdapter().getItem(1).toString());
        shadowOf(routes).clickOnItem(1);
        assertEquals("route-de", controller().secureStore.readSecure("route_mode"));

        tap("Подключить");
        ShadowActivity.IntentForResult consent = nextForResult();
        // Connecting asks for VPN consent with code 7301, and RESULT_OK starts the CONNECT action.
        assertEquals(7301, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
        assertEquals("net.tornera.client.action.CONNECT", shadowOf(activity.getApplication()).getNextStartedService().getAction());

        ProfileManager manager = controller();
        manager.setKillSwitch(true);
        // Moves the state with FULL_FLOW_ACCEPTED on route-de, so the disconnect button appears.
        manager.revokeWith(CommonUtils.applyEvent(manager.state.safety, ConnectEvent.FULL_FLOW_ACCEPTED, "route-de"), null);
        ShadowLooper.idleMainLooper();
        tap("Отключить");
        // With the kill switch on, disconnecting starts DISCONNECT_PROTECTED.
        assertEquals("net.tornera.client.action.DISCONNECT_PROTECTED", shadowOf(activity.getApplication()).getNextStartedService().getAction());

        manager.setKillSwitch(false);
        ShadowLooper.idleMainLooper();
        tap("Отключить");
        // With the kill switch off, disconnecting starts ALLOW_DIRECT and opens a dialog warning
        // that traffic now goes directly.
        assertEquals("net.tornera.client.action.ALLOW_DIRECT", shadowOf(activity.getApplication()).getNextStartedService().getAction());
        assertEquals("Трафик идёт напрямую", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private ProfileManager controller() {
        // Before any activity exists, the same manager is reached through the application's lazy
        // initializer.
        return activity != null ? activity.getVpnController()
            : (ProfileManager) ((TorneRaApplication) org.robolectric.RuntimeEnvironment.getApplication()).initializerLazy.getValue();
    }

    private static void controllerStore(String key, String value) {
        // Writes through a new EncryptedPrefs on the application, so state can be set before the
        // activity opens.
        new unnamed.EncryptedPrefs(org.robolectric.RuntimeEnvironment.getApplication()).writeSecure(key, value);
    }

    /** The next activity started for a result, past the notification permission request. */
    private ShadowActivity.IntentForResult nextForResult() {
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        // Skips at most one request with code 7302. The value returned may be null if nothing else
        // was started.
        return next != null && next.requestCode == 7302 ? shadowOf(activity).getNextStartedActivityForResult() : next;
    }

    private void tap(String label) {
        View button = find(activity.getWindow().getDecorView(), label);
        // The label is the assertion message, so a missing button names itself in the failure.
        assertNotNull(label, button);
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    private String screenText() {
        return screenText(activity.getWindow().getDecorView());
    }

    private static String screenText(View view) {
        // Walks the tree depth-first and joins each TextView's text, one per line. Buttons are
        // included, since they extend TextView.
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(screenText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static View find(View view, String text) {
        // contentEquals needs the whole text to match, so a label that is only part of a longer
        // text is not found.
        return find(view, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View findType(View view, Class<?> type) {
        // Returns the first view of the given type, for example the EditText inside a dialog.
        return find(view, type::isInstance);
    }

    private static View find(View view, java.util.function.Predicate<View> wanted) {
        // Searches pre-order and depth-first: the first match wins, and null means nothing
        // matched.
        if (wanted.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
