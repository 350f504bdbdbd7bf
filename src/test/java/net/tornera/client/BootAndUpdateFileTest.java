/*
 * Checks under Robolectric that boot broadcasts mirror and obey the auto-start flag, and that a
 * VPN service started while the user is locked keeps its interface and finishes starting after
 * unlock. It also checks that the update provider serves exactly one file, read-only. setUp starts
 * the control host and fetches the application; tearDown makes the host available again and
 * destroys any service a test built. Tests that must connect first accept a profile, enable the
 * kill switch and then make the host unavailable.
 */
package net.tornera.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.UserManager;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.tornera.client.host.ControlServer;
import net.tornera.client.host.Host;
import net.tornera.client.vpn.TorneRaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.ConnectionState;
import unnamed.Installed;
import unnamed.ProfileManager;

/** Boot, the locked start and unlock, and the update file. */
@RunWith(RobolectricTestRunner.class)
public class BootAndUpdateFileTest {
    /**
     * The action the boot receiver must start the service with. Tests also build the service
     * directly from it.
     */
    private static final String BOOT_CONNECT = "net.tornera.client.action.BOOT_CONNECT";
    private ControlServer control;
    private TorneRaApplication app;
    /**
     * Only tests that build the service set this, which is why tearDown checks for null.
     */
    private ServiceController<TorneRaService> service;

    @Before
    public void setUp() throws Exception {
        control = Host.start();
        app = (TorneRaApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Undoes behindTheExpiryCheck, which sets the host unavailable.
        control.available = true;
        if (service != null) {
            service.destroy();
        }
    }

    private ProfileManager runtime() {
        // The ProfileManager comes from the application's lazy initializer.
        return (ProfileManager) app.initializerLazy.getValue();
    }

    private boolean mirroredAutoStart() {
        // Read from device-protected storage, which is reachable before unlock. An absent key
        // counts as false.
        return app.createDeviceProtectedStorageContext()
            .getSharedPreferences("tornera.boot-preferences.v1", Context.MODE_PRIVATE).getBoolean("auto_start_enabled", false);
    }

    private void behindTheExpiryCheck() throws Exception {
        // Accepts a profile and turns on the kill switch while the host still answers, then cuts
        // the host off for the rest of the test.
        Installed.acceptProfile(control, Installed.payload(), 3);
        runtime().setKillSwitch(true);
        control.available = false;
    }

    @Test
    public void bootMirrorsTheAutoStartFlagAndConnects() throws Exception {
        behindTheExpiryCheck();
        // A null prepare result means VPN consent is already granted, so the service can start
        // without a consent screen.
        ShadowVpnService.setPrepareResult(null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Checks that the receiver wrote true into the device-protected copy of the flag.
        assertTrue(mirroredAutoStart());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BOOT_CONNECT, started.getAction());

        // Feeds the intent the receiver actually started into the service, so the test follows the
        // real boot path. The flags are 0 and the start id is 1.
        service = Robolectric.buildService(TorneRaService.class, started).create().startCommand(0, 1);
        // Polls until the connection reaches CONNECTED, even though the host no longer answers.
        Installed.await(() -> runtime().state.safety.state == ConnectionState.CONNECTED);
    }

    @Test
    public void lockedBootStartsOnlyWithTheMirroredFlag() {
        shadowOf(app.getSystemService(UserManager.class)).setUserUnlocked(false);
        // With the user locked and no mirrored flag, the receiver starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the receiver's next call sees true.
        app.createDeviceProtectedStorageContext().getSharedPreferences("tornera.boot-preferences.v1", Context.MODE_PRIVATE)
            .edit().putBoolean("auto_start_enabled", true).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertEquals(BOOT_CONNECT, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void aServiceStartedWhileLockedHoldsTheInterfaceUntilUnlock() throws Exception {
        behindTheExpiryCheck();
        UserManager users = app.getSystemService(UserManager.class);
        shadowOf(users).setUserUnlocked(false);
        // Started while locked, the service must already hold a tunnel descriptor but must not yet
        // report its runtime as ready.
        service = Robolectric.buildService(TorneRaService.class, new Intent(BOOT_CONNECT)).create().startCommand(0, 1);
        TorneRaService vpn = service.get();
        assertNotNull(vpn.tunnelFd);
        assertFalse(vpn.runtimeReady.get());

        shadowOf(users).setUserUnlocked(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        // The unlock broadcast is delivered on the main looper, so the looper is idled before
        // runtimeReady is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue(vpn.runtimeReady.get());
        Installed.await(() -> runtime().state.safety.state == ConnectionState.CONNECTED);
    }

    @Test
    public void theUpdateFileIsServedReadOnly() throws Exception {
        UpdateFileProvider provider = Robolectric.setupContentProvider(UpdateFileProvider.class, "net.tornera.client.updates");
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        byte[] apk = "update package".getBytes(StandardCharsets.UTF_8);
        // The file is written under cache/updates with the one name the provider serves.
        try (FileOutputStream out = new FileOutputStream(new File(updates, "MIR-VPN-update.apk"))) {
            out.write(apk);
        }
        Uri uri = Uri.parse("content://net.tornera.client.updates/MIR-VPN-update.apk");

        // One row is expected whose display name is the file name and whose size is 14, the byte
        // length of "update package".
        try (Cursor cursor = provider.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("MIR-VPN-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.openFile(uri, "r"))) {
            assertArrayEquals(apk, in.readAllBytes());
        }
        // The package-archive MIME type lets the system installer accept the file.
        assertEquals("application/vnd.android.package-archive", provider.getType(uri));

        // Each refusal must be an IllegalArgumentException: write mode here, then a different file
        // name, then a query after the file is deleted.
        refused(() -> provider.openFile(uri, "w"));
        refused(() -> provider.openFile(Uri.parse("content://net.tornera.client.updates/other.apk"), "r"));
        new File(updates, "MIR-VPN-update.apk").delete();
        // Even a query is refused once the file is gone.
        refused(() -> provider.query(uri, null, null, null, null));
    }

    /**
     * Unlike Runnable or Supplier, this interface lets the provider calls throw checked
     * exceptions.
     */
    private interface Call {
        Object run() throws Exception;
    }

    private static void refused(Call call) throws Exception {
        try {
            call.run();
            // The AssertionError from fail is not an IllegalArgumentException, so it escapes the
            // catch and fails the test. Any other exception type fails the test too.
            fail("served");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }
}
