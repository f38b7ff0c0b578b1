/*
 * Robolectric tests that drive InstabootManagerService through the binders it talks to and check
 * its hold-on decisions, config parsing, enable and disable transitions, restore handling and the
 * delayed work after the launcher starts. Each test calls start with a native status and change
 * bits, then reads back nativeService.status, the lock settings map, broadcasts or the dialog to
 * see what the service did. Tests share the config file on disk, which is deleted after each one,
 * and the main looper's clock, which idle advances.
 */
package com.zenvarel.instaboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class InstabootManagerServiceTest {
    /**
     * Config path the service reads, as the config tests show; writeConfig creates its parent
     * folder first.
     */
    private static final File CONFIG = new File("/system/etc/instaboot_config.xml");
    private final Application app = RuntimeEnvironment.getApplication();
    private final LockSettings lockSettings = new LockSettings();
    /**
     * Replaced by each start call; tests read its status field to see which transition the service
     * sent.
     */
    private NativeInstaboot nativeService;

    /** The host's start: the native daemon and lock settings registered, then the service. */
    private InstabootManagerService start(int status, int changes) {
        nativeService = new NativeInstaboot(status, changes);
        // The service looks these up by name, so the names must match; registering the service as
        // "instaboot" lets tests reach it through IInstabootManager.Stub.asInterface as a client
        // would.
        ServiceManager.addService("instabootNS", nativeService);
        ServiceManager.addService("lock_settings", lockSettings);
        InstabootManagerService service = new InstabootManagerService(app);
        ServiceManager.addService("instaboot", service);
        return service;
    }

    private void writeConfig(String xml) throws Exception {
        CONFIG.getParentFile().mkdirs();
        Files.writeString(CONFIG.toPath(), xml);
    }

    @After
    public void deleteConfig() {
        // Returns false when a test wrote no config, which is harmless.
        CONFIG.delete();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due by then; idle(0)
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void startHoldsProcessesOutsideTheWhitelistUntilHome() {
        InstabootManagerService service = start(NativeInstaboot.ENABLED, 0);
        // The whitelist match is case-sensitive: com.android.SystemUI is held while
        // com.android.systemui is not.
        assertTrue(service.isHoldonApp("com.example.app"));
        assertTrue(service.isHoldonApp("com.android.SystemUI"));
        assertFalse(service.isHoldonApp("com.android.systemui"));
        // Launcher start ends holding for every process.
        service.onLauncherd();
        assertFalse(service.isHoldonApp("com.example.app"));
    }

    @Test
    public void disabledHoldsNothing() {
        assertFalse(start(NativeInstaboot.DISABLED, 0).isHoldonApp("com.example.app"));
    }

    @Test
    public void configAddsWhitelistAndGlobalFlags() throws Exception {
        // Only the WhileList section adds packages: com.skipped under an unknown tag stays held,
        // and a pkg with no name attribute is passed over without ending the parse.
        writeConfig("<instaboot><Unknown><pkg name=\"com.skipped\"/></Unknown>"
                + "<WhileList><pkg/><pkg name=\"com.example.config\"/></WhileList>"
                + "<Global><start_home_after_snapshot>true</start_home_after_snapshot></Global></instaboot>");
        InstabootManagerService service = start(NativeInstaboot.ENABLED, 0);
        assertFalse(service.isHoldonApp("com.example.config"));
        assertTrue(service.isHoldonApp("com.skipped"));
        assertTrue(service.startHomeAfterSnapshot());
    }

    @Test
    public void configFlagStaysOffForOtherValues() throws Exception {
        // Only the text "true" turns the flag on; "yes" leaves it false.
        writeConfig("<instaboot><Global><start_home_after_snapshot>yes</start_home_after_snapshot>"
                + "</Global></instaboot>");
        assertFalse(start(NativeInstaboot.ENABLED, 0).startHomeAfterSnapshot());
    }

    @Test
    public void brokenConfigKeepsWhatWasReadBeforeTheFault() throws Exception {
        // The unclosed pkg makes the XML malformed; the name read before it stays whitelisted, and
        // the Global value after it does not turn the flag on.
        writeConfig("<instaboot><WhileList><pkg name=\"com.example.before\"/><pkg></WhileList>"
                + "<Global><start_home_after_snapshot>1</start_home_after_snapshot></Global></instaboot>");
        InstabootManagerService service = start(NativeInstaboot.ENABLED, 0);
        assertFalse(service.isHoldonApp("com.example.before"));
        assertFalse(service.startHomeAfterSnapshot());
    }

    @Test
    public void isEnableOnlyForPrepareAndEnabled() throws Exception {
        // Paired with expected by index: PREPARE and ENABLED report enabled, DISABLED and
        // SYSTEM_RESTARTED do not.
        int[] statuses = {NativeInstaboot.DISABLED, NativeInstaboot.PREPARE,
                NativeInstaboot.ENABLED, NativeInstaboot.SYSTEM_RESTARTED};
        boolean[] expected = {false, true, true, false};
        for (int i = 0; i < statuses.length; i++) {
            // Each start registers new binders under the same names, replacing those of the
            // previous pass, and isEnable goes through the binder interface.
            start(statuses[i], 0);
            assertEquals(expected[i], IInstabootManager.Stub.asInterface(
                    ServiceManager.getService("instaboot")).isEnable());
        }
    }

    @Test
    public void withoutNativeDaemonNothingIsEnabledOrDisabled() {
        // No native binder is registered here, so both calls report false instead of throwing.
        InstabootManagerService service = new InstabootManagerService(app);
        assertFalse(service.isEnable());
        assertFalse(service.disable());
    }

    @Test
    public void enableShowsBlockingDialogThenEnablesNative() {
        InstabootManagerService service = start(NativeInstaboot.DISABLED, 0);
        // enable returns true at once; the dialog only shows once the looper runs its posted task.
        assertTrue(service.enable());
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Optimizing system", shadowOf((AlertDialog) dialog).getTitle().toString());
        // The dialog consumes key events, so a key press cannot dismiss it.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        // By 5000 ms the dialog has closed, native status has moved to PREPARE and processes are
        // held again.
        idle(5000);
        assertFalse(dialog.isShowing());
        assertEquals(NativeInstaboot.PREPARE, nativeService.status);
        assertTrue(service.isHoldonApp("com.example.app"));
    }

    @Test
    public void disableTurnsNativeOff() {
        InstabootManagerService service = start(NativeInstaboot.ENABLED, 0);
        // Disabling moves native status to DISABLED and stops holding processes.
        assertTrue(service.disable());
        assertEquals(NativeInstaboot.DISABLED, nativeService.status);
        assertFalse(service.isHoldonApp("com.example.app"));
    }

    @Test
    public void restoredAfterPrepareSnapshotsAndRestores() {
        // From PREPARE, a restore with a null callback moves native status to ENABLED, writes
        // "refresh" under the "instaboot" key and sends the RESTORE_COMPLETED broadcast.
        start(NativeInstaboot.PREPARE, 0).onRestored(null);
        assertEquals(NativeInstaboot.ENABLED, nativeService.status);
        assertEquals("refresh", lockSettings.values.get("instaboot"));
        assertEquals("com.zenvarel.instaboot.RESTORE_COMPLETED",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void restoreRebuildsChangedLocale() throws Exception {
        SystemProperties.set("persist.sys.language", "fr");
        SystemProperties.set("persist.sys.country", "CA");
        // With change bits 0x100 the restore rebuilds the persistent locale from the system
        // properties: language "fr" and country "CA" give Locale.CANADA_FRENCH.
        start(NativeInstaboot.ENABLED, 0x100).onRestored(null);
        assertEquals(Locale.CANADA_FRENCH,
                ActivityManager.getService().getConfiguration().getLocales().get(0));
    }

    @Test
    public void restoredWhenDisabledDoesNothing() {
        // When disabled, the restore sends no broadcast and writes no lock setting.
        start(NativeInstaboot.DISABLED, 0).onRestored(null);
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        assertNull(lockSettings.values.get("instaboot"));
    }

    @Test
    public void launcherdWhenEnabledRunsLaterWorkOnce() throws Exception {
        InstabootManagerService service = start(NativeInstaboot.ENABLED, 0);
        AtomicInteger runs = new AtomicInteger();
        service.setLaterServiceCallback(runs::incrementAndGet);
        service.onRestored(null);
        // Calling onLauncherd twice still runs the later work only once.
        service.onLauncherd();
        service.onLauncherd();
        // The later work is delayed by 500 ms: nothing has run at 499 ms, and one run happens at
        // 500.
        idle(499);
        assertEquals(0, runs.get());
        idle(1);
        assertEquals(1, runs.get());
        // The persistent font scale is left at its default of 1.
        assertEquals(1f, ActivityManager.getService().getConfiguration().fontScale, 0f);
    }

    @Test
    public void launcherdWhenDisabledEnablesByDefaultFromConfig() throws Exception {
        // default_enable set to 1 with native status DISABLED makes launcher start begin enabling,
        // which shows as the dialog.
        writeConfig("<instaboot><Global><default_enable>1</default_enable></Global></instaboot>");
        start(NativeInstaboot.DISABLED, 0).onLauncherd();
        idle(0);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void launcherdDuringPrepareChecksAgainLater() {
        InstabootManagerService service = start(NativeInstaboot.ENABLED, 0);
        AtomicInteger runs = new AtomicInteger();
        service.setLaterServiceCallback(runs::incrementAndGet);
        service.onRestored(null);
        // The first onLauncherd sees PREPARE and schedules no later work; the second, after the
        // status is back to ENABLED, does, so the callback runs exactly once by 500 ms.
        nativeService.status = NativeInstaboot.PREPARE;
        service.onLauncherd();
        nativeService.status = NativeInstaboot.ENABLED;
        service.onLauncherd();
        idle(500);
        assertEquals(1, runs.get());
    }
}
