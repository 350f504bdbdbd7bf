/*
 * Creates two lazily built values from one factory, with kinds 0 and 1. At process start it
 * resumes the journal through the profile manager held by the second value, but only once the
 * device user is unlocked. Any throwable from that call is swallowed.
 */
package net.tornera.client;

import android.app.Application;
import android.os.UserManager;

import unnamed.LazyValue;
import unnamed.ProfileManager;
import unnamed.ServiceFactory;

public final class TorneRaApplication extends Application {
    public static final int DEFAULT_MODE = 0;
    public final LazyValue serviceLazy = new LazyValue(new ServiceFactory(this, 0));
    public final LazyValue initializerLazy = new LazyValue(new ServiceFactory(this, 1));

    @Override
    public final void onCreate() {
        super.onCreate();
        UserManager userManager = getSystemService(UserManager.class);
        // While the user is still locked, onCreate returns before touching initializerLazy, so
        // that value is not built here.
        if (!userManager.isUserUnlocked()) {
            return;
        }
        try {
            ((ProfileManager) initializerLazy.getValue()).resumeJournal();
        } catch (Throwable ignored) { }
    }
}
