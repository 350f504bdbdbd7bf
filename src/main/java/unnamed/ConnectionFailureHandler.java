/*
 * Handles a failed connection attempt for one session, and ignores the call when that session is
 * no longer the service's current generation. For a current session it records a failure type, an
 * origin class and an origin line taken from the exception on the service. It then stops the
 * tunnel and reports the failure with the stored tag. The function returns UnitMarker.INSTANCE on
 * every path.
 */
package unnamed;

import java.util.Locale;
import java.util.regex.Pattern;

import net.tornera.client.vpn.TorneRaService;

public final class ConnectionFailureHandler implements Mapper {
    public final TorneRaService service;
    public final long sessionId;
    public final String tag;

    public ConnectionFailureHandler(TorneRaService service, long sessionId, String tag) {
        this.service = service;
        this.sessionId = sessionId;
        this.tag = tag;
    }

    @Override
    public Object apply(Object error) {
        TorneRaService service = this.service;
        long sessionId = this.sessionId;
        String tag = this.tag;
        // The input must be an Exception; any other object makes this cast throw
        // ClassCastException.
        Throwable failure = (Exception) error;
        if (service.isCurrentGeneration(sessionId)) {
            String typeName = failure.getClass().getSimpleName().toUpperCase(Locale.ROOT);
            // A SocketTimeoutException, for example, gives SOCKETTIMEOUTEXCEPTION, which is then
            // passed to StringSearchKt.take with 64.
            service.attemptFailureType = StringSearchKt.take(typeName, 64);

            // first stack frame that belongs to the app itself
            StackTraceElement[] stackTrace = failure.getStackTrace();
            StackTraceElement origin = null;
            // Frames are scanned from the top, so the innermost app frame wins. If no frame starts
            // with the app's package prefix, origin stays null, the class becomes UNKNOWN and the
            // line is 0.
            for (StackTraceElement element : stackTrace) {
                if (element.getClassName().startsWith("net.tornera.client.")) {
                    origin = element;
                    break;
                }
            }

            String originName = null;
            if (origin != null) {
                String className = origin.getClassName();
                if (className != null) {
                    // strip the package ('.') and any nested class part ('$')
                    int lastDot = className.lastIndexOf(46, className.length() - 1);
                    if (lastDot != -1) {
                        className = className.substring(lastDot + 1, className.length());
                    }
                    // Everything from the first '$' on is dropped, so an anonymous class such as
                    // Foo$1 still yields FOO.
                    int dollar = className.indexOf(36, 0);
                    String simpleName = (dollar != -1 ? className.substring(0, dollar) : className).toUpperCase(Locale.ROOT);
                    // Only 1 to 64 letters or underscores pass; for example
                    // "net.tornera.client.vpn.TorneRaService$Inner" gives "MIRVPNSERVICE", while a
                    // name with digits gives UNKNOWN.
                    Pattern pattern = Pattern.compile("[A-Z_]{1,64}");
                    if (pattern.matcher(simpleName).matches()) {
                        originName = simpleName;
                    }
                }
            }
            if (originName == null) {
                originName = "UNKNOWN";
            }
            service.attemptFailureClass = originName;

            int line = 0;
            if (origin != null) {
                // getLineNumber is negative when the line is unknown or the frame is native, and
                // such values are stored as 0.
                int lineNumber = origin.getLineNumber();
                if (lineNumber >= 0) {
                    line = lineNumber;
                }
            }
            service.attemptFailureLine = line;
            service.stopTunnel(sessionId);
            service.handleFailure(sessionId, "connection_attempt_failed", tag);
        }
        return UnitMarker.INSTANCE;
    }
}
