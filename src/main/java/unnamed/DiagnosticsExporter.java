/*
 * Writes a text report as UTF-8 bytes to a document URI through the activity's ContentResolver. It
 * then posts a ReportSaveToast on the UI thread telling whether the write succeeded.
 */
package unnamed;

import android.net.Uri;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.tornera.client.MainActivity;

public final class DiagnosticsExporter implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final String content;

    public DiagnosticsExporter(MainActivity activity, Uri uri, String content) {
        this.activity = activity;
        this.uri = uri;
        this.content = content;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        Object result;
        try {
            OutputStream stream = activity.getContentResolver().openOutputStream(this.uri);
            // A null stream becomes an exception, so it is reported as a failed save like any
            // error from opening, writing or closing.
            if (stream == null) {
                throw new IllegalStateException("export_unavailable");
            }
            try {
                byte[] bytes = this.content.getBytes(StandardCharsets.UTF_8);
                stream.write(bytes);
            } catch (Throwable th) {
                // On a write error the stream is closed via closeFinally before the error is
                // rethrown to the outer catch.
                CommonUtils.closeFinally(stream, th);
                throw th;
            }
            stream.close();
            result = UnitMarker.INSTANCE;
        } catch (Throwable th) {
            result = new Failure(th);
        }
        boolean success = !(result instanceof Failure);
        activity.runOnUiThread(new ReportSaveToast(activity, success));
    }
}
