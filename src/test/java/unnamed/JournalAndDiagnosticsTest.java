/*
 * Checks two background tasks that the application starts: replaying an activation whose exchange
 * was journaled but never finished, and uploading recorded diagnostics events. The replay test
 * runs the exchange through the API client alone, so the journal entry stays behind, then calls
 * onCreate again and watches the server's /profile request count. The upload tests build the
 * DiagnosticsReporter from the application's serviceLazy after registering an installation and
 * check what reaches the control server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.tornera.client.TorneRaApplication;
import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activation journal resumed at application start, and the diagnostics upload. */
@RunWith(RobolectricTestRunner.class)
public class JournalAndDiagnosticsTest {
    private ControlServer control;
    private TorneRaApplication app;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
        app = (TorneRaApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void applicationStartReplaysAnInterruptedActivation() throws Exception {
        ProfileManager manager = (ProfileManager) app.initializerLazy.getValue();
        // The exchange went through, then the process died before the profile was fetched.
        manager.createApiClient().activate(control.issueActivationSecret());
        assertTrue(manager.secureStore.prefs.contains("activation_exchange_journal"));
        int profileFetches = count("/profile");

        // A second onCreate plays the part of the next process start, which is when the journal is
        // replayed.
        app.onCreate();

        // A later /profile request, and the refusal it meets, show that the replay picked up where
        // the exchange left off.
        Installed.await(() -> "entitlement_expired".equals(manager.state.diagnosticCode));
        assertTrue(count("/profile") > profileFetches);
        assertEquals("entitlement_expired", manager.state.diagnosticCode);
    }

    @Test
    public void recordedEventsAreUploadedPeriodicallyAndAcknowledged() throws Exception {
        // Registering first gives the reporter an installation key to send reports under.
        Installed.register(control);
        DiagnosticsReporter reporter = (DiagnosticsReporter) app.serviceLazy.getValue();
        reporter.recordEvent("primary", "ui");
        assertTrue(reporter.journal.eventCount() > 0);

        // The upload interval has passed: the reporter's periodic task sends the report.
        reporter.nextAttempt = 0L;
        new TaskRunner(reporter, 1).run();

        assertEquals(1, control.diagnostics.size());
        assertEquals(0, reporter.journal.eventCount());
    }

    @Test
    public void withConsentOffNothingIsSent() throws Exception {
        Installed.register(control);
        // Consent is written as "false" before the reporter is built, so the reporter reads it
        // when it is first created.
        new EncryptedPrefs(app).writeSecure(DiagnosticsReporter.PREFERENCE_KEY, "false");
        DiagnosticsReporter reporter = (DiagnosticsReporter) app.serviceLazy.getValue();
        int before = control.diagnostics.size();
        reporter.recordEvent("primary", "ui");

        // Even this direct call must send nothing while consent is off.
        reporter.sendReport(true);

        assertEquals(before, control.diagnostics.size());
    }

    /**
     * Counts the recorded requests whose path ends with the given suffix, so a query string would
     * stop a match.
     */
    private int count(String path) {
        int n = 0;
        for (String request : control.requests) {
            n += request.endsWith(path) ? 1 : 0;
        }
        return n;
    }
}
