/*
 * Keeps a diagnostics event journal, stores it in EncryptedPrefs and sends built reports through
 * the uploader Mapper on one background thread. The constructor restores the preference, journal,
 * failure count and next attempt time, then schedules TaskRunner kind 1 every 60 seconds. Events
 * enter through recordEvent and onStateChanged, which append to the journal and call
 * triggerUpload. sendReport builds or reuses a pending report, persists state and posts it, then
 * either acknowledges it or backs off. The generation counter is read at the start of each run,
 * and the run drops its outcome when the value has changed since.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticsReporter {

	public final DiagnosticsRecorder journal;

	public final ConnectivityManager connectivityManager;

	public final EncryptedPrefs store;

	public final Mapper uploader;

	public final ScheduledExecutorService executor;

	/**
	 * Only the compareAndSet in triggerUpload that flips this from false to true queues a
	 * TaskRunner, so a burst of events queues a single task.
	 */
	public final AtomicBoolean uploading;

	public final AtomicLong generation;

	public volatile boolean enabled;

	public volatile int failures;

	/**
	 * Epoch millis before which a sendReport call without flush does nothing.
	 */
	public volatile long nextAttempt;

	/**
	 * Last (level, code) pair appended by onStateChanged, used to skip repeats.
	 */
	public Pair lastState;

	public DiagnosticsReporter (Context ctx, Mapper uploader) {
		this.uploader = uploader;
		store = new EncryptedPrefs (ctx);
		journal = new DiagnosticsRecorder ();
		connectivityManager = ctx.getSystemService (ConnectivityManager.class);
		executor = Executors.newSingleThreadScheduledExecutor ();
		uploading = new AtomicBoolean (false);
		generation = new AtomicLong (0L);
      enabled = true;
      try {
	      String consented = store.readSecure(STORE_KEY);
	      String preference = store.readSecure(PREFERENCE_KEY);
	      // Only the exact strings "true" and "false" count as a stored choice; anything else
	      // falls back to the defaults below.
	      Boolean stored = preference != null ? (preference.equals("true") ? Boolean.TRUE : (preference.equals("false") ? Boolean.FALSE : null)) : null;
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
	      // Equal install and update times mean the app has never been updated.
	      boolean fresh = info.firstInstallTime == info.lastUpdateTime;
	      // An explicit preference wins; otherwise reporting is on when persisted state exists or
	      // the install is fresh.
	      enabled = stored != null ? stored : (consented != null || fresh);
	      JSONObject persisted = consented != null ? new JSONObject(consented) : null;
	      // When the stored JSON has no journal field, the raw stored string is passed to restore
	      // unchanged.
	      journal.restore(persisted != null && persisted.has("journal") ? persisted.getString("journal") : consented);
	      failures = Strings.clampInt(persisted != null ? persisted.optInt("failures") : 0, MAX_UPLOAD_FAILURES);
	      // Restored values pass through the clamp helpers, bounded by MAX_UPLOAD_FAILURES and by
	      // now plus the retry ceiling.
	      nextAttempt = Strings.clampLong(persisted != null ? persisted.optLong("next_attempt") : 0L, System.currentTimeMillis() + RETRY_CEILING_MILLIS);
	      if (enabled && !journal.isActive()) { journal.start(); failures = 0; nextAttempt = System.currentTimeMillis() + UPLOAD_INTERVAL_MILLIS; persistState(); }
      } catch (Throwable e) {
      }
      // Placed outside the try so the task is scheduled even when restoring threw.
      executor.scheduleWithFixedDelay(new TaskRunner(this, 1), 60L, 60L, TimeUnit.SECONDS);
	}

	public final synchronized boolean isReportingAllowed () {
		// Has a side effect: an enabled reporter with an inactive journal restarts it, resets the
		// backoff and queues an upload before answering.
		if (enabled && !journal.isActive()) { journal.start(); failures = 0; nextAttempt = System.currentTimeMillis() + UPLOAD_INTERVAL_MILLIS; triggerUpload(); }
		return enabled && journal.isActive();
	}

	public final void sendReport (boolean flush) throws JSONException {
		long started = generation.get();
		if (!isReportingAllowed()) return;
		// Without flush, a run also needs automatic mode, fewer than MAX_UPLOAD_FAILURES failures
		// and the backoff time passed.
		if (!flush && (!isReportingAllowed() || !journal.automatic || failures >= MAX_UPLOAD_FAILURES || System.currentTimeMillis() < nextAttempt)) return;
		int sdk = Build.VERSION.SDK_INT;
		JSONObject payload;
		synchronized (journal) {
			if (journal.isActive() && journal.eventCount() != 0) {
				// the built report is kept until it is acknowledged
				if (journal.pending == null) {
					journal.pending = journal.buildReport(sdk, flush);
				}
				// Parsing the string form gives a separate JSONObject, so the upload never touches
				// pending outside the journal lock.
				payload = new JSONObject(String.valueOf(journal.pending));
			} else {
				payload = null;
			}
		}
		if (payload == null) return;
		persistState();
		// Rechecked once the lock is released, so a generation change since the start abandons
		// this run before posting.
		if (!isReportingAllowed() || started != generation.get()) return;
		Object sent;
		try {
			uploader.apply(payload);
			sent = UnitMarker.INSTANCE;
		} catch (Throwable e) {
			sent = new Failure(e);
		}
		// On success, report_id goes to journal.acknowledge and the schedule returns to the normal
		// interval.
		if (!(sent instanceof Failure)) synchronized (this) { if (started == generation.get() && isReportingAllowed()) { journal.acknowledge(payload.getString("report_id")); failures = 0; nextAttempt = System.currentTimeMillis() + UPLOAD_INTERVAL_MILLIS; } }
		// Backoff doubles from one minute: failure 1 waits 2 min and failure 3 waits 8 min, while
		// failure 6 would give 64 min and is capped at 60.
		if (FailureUtils.exceptionOrNull(sent) != null) synchronized (this) { if (started == generation.get() && isReportingAllowed()) { failures++; nextAttempt = System.currentTimeMillis() + Math.min(RETRY_CEILING_MILLIS, RETRY_BASE_MILLIS * (1L << Math.min(6, failures))); } }
	}

	public final synchronized void persistState () throws JSONException {
		String journalData = journal.toJson();
		// If the journal serializes to null, null is stored under STORE_KEY; the preference is
		// always written as "true" or "false".
		String consented = journalData != null ? new JSONObject ().put("journal", journalData).put("failures", failures).put("next_attempt", nextAttempt).toString () : null;
		store.writeAllSecure(Maps.mapOf(new Pair(STORE_KEY, consented), new Pair(PREFERENCE_KEY, String.valueOf(enabled))));
	}

	public final void triggerUpload () {
		if (uploading.compareAndSet(false, true)) executor.execute(new TaskRunner(this, 0));
	}

	public final void recordEvent (String code, String type) {
		try {
			// The arguments are passed to appendEvent as type first, then code, with the level
			// fixed to "unknown"; any failure is swallowed.
			journal.appendEvent(type, code, "unknown");
			triggerUpload();
		} catch (Throwable e) {
		}
	}

	public final synchronized void onStateChanged (Snapshot snapshot, String source) throws JSONException {
		String level = snapshot.safety.state.label;
		String errorCode = snapshot.diagnosticCode;
		Object networkResult;
		try {
			NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
			// Transports are checked in the order wifi, cellular, ethernet, and the first match
			// wins; no capabilities means offline.
			networkResult = caps == null ? "offline" : (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "unknown")));
		} catch (Throwable e) {
			networkResult = new Failure(e);
		}
		String network = (String) (networkResult instanceof Failure ? "unknown" : networkResult);
		journal.setContext(network, source, snapshot.subscription.profileSequence, snapshot.safety.protectionEngaged);
		// Error codes missing from DiagnosticsRecorder.codes are reported as other_error, and no
		// error at all is a plain state change.
		String code = errorCode == null ? "state_changed" : (DiagnosticsRecorder.codes.contains(errorCode) ? errorCode : "other_error");
		Pair next = new Pair (level, code);
		// The journal context is already updated at this point, but a snapshot with the same level
		// and code as the last one appends no event.
		if (Strings.areEqual(lastState, next)) return;
		lastState = next;
		try {
			journal.appendEvent(errorCode == null ? "state" : "error", code, level);
			triggerUpload();
		} catch (Throwable e) {
		}
	}

	/**
	 * Five minutes between normal uploads; retries start from one minute and are capped at one
	 * hour.
	 */
	public static final long UPLOAD_INTERVAL_MILLIS = 5L * 60L * 1000L;
	public static final long RETRY_BASE_MILLIS = 60L * 1000L;
	public static final long RETRY_CEILING_MILLIS = 60L * 60L * 1000L;
	public static final int MAX_UPLOAD_FAILURES = 8;
	public static final String STORE_KEY = "diagnostics.consented.v1";
	public static final String PREFERENCE_KEY = "diagnostics.preference.v1";

}
