/*
 * On each get call, creates a new DiagnosticsReporter for kind 0 or a new ProfileManager for any
 * other kind, built around the application.
 */
package unnamed;

import net.tornera.client.TorneRaApplication;

public final class ServiceFactory implements ValueProvider {
    public final int kind;
    public final TorneRaApplication app;

    public ServiceFactory(final TorneRaApplication app, final int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public Object get() {
        switch (this.kind) {
            case 0:
                final TorneRaApplication app = this.app;
                return new DiagnosticsReporter(app,new VpnTaskDispatcher(2, app));
            default:
                final TorneRaApplication app2 = this.app;
                // The nested factory has kind 2, so when asked it builds another ProfileManager.
                return new ProfileManager(app2,new ServiceFactory(app2,2));
        }
    }


}
