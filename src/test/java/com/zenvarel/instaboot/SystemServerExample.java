/*
 * Runs one boot from the system server's side with values taken from JVM system properties, and
 * prints what happened to standard output. It registers the native binder and lock settings and
 * then the service, sets the later-service callback, and calls onRestored. It then asks
 * isHoldonApp about each listed process name, calls onLauncherd, runs one second of the main
 * looper and finally queries isEnable through a binder client.
 */
package com.zenvarel.instaboot;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;
import android.os.ServiceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The system server's part for one boot: mvn -q test -Dtest=SystemServerExample -Dinstaboot.status=1
 * (-Dinstaboot.changes: the restore's PROP_CHANGED_* bits; -Dinstaboot.procs: names for isHoldonApp).
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServerExample {
    @Test
    public void boot() throws Exception {
        // instaboot.status defaults to PREPARE; Integer.decode also accepts hex for the change
        // bits, such as 0x100.
        NativeInstaboot nativeService = new NativeInstaboot(
                Integer.getInteger("instaboot.status", NativeInstaboot.PREPARE),
                Integer.decode(System.getProperty("instaboot.changes", "0")));
        LockSettings lockSettings = new LockSettings();
        ServiceManager.addService("instabootNS", nativeService);
        ServiceManager.addService("lock_settings", lockSettings);

        InstabootManagerService service = new InstabootManagerService(
                RuntimeEnvironment.getApplication());
        ServiceManager.addService("instaboot", service);
        // Set before onLauncherd so the delayed work has a callback to run.
        service.setLaterServiceCallback(() -> System.out.println("later-service callback ran"));

        service.onRestored(() -> System.out.println("onRestored callback ran"));
        System.out.println("after onRestored: native status " + nativeService.status
                + ", lock settings instaboot=" + lockSettings.values.get("instaboot"));
        String procs = System.getProperty("instaboot.procs", "com.example.app,com.android.systemui");
        // Names are split on commas without trimming, so "a, b" asks about " b" with its leading
        // space.
        for (String proc : procs.split(",")) {
            System.out.println("isHoldonApp(" + proc + ") = " + service.isHoldonApp(proc));
        }

        service.onLauncherd();
        // One second covers the 500 ms delay of the later work that the tests show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Queried through the binder interface, as another process would call it.
        IInstabootManager client = IInstabootManager.Stub.asInterface(
                ServiceManager.getService("instaboot"));
        System.out.println("isEnable() = " + client.isEnable());
        System.out.println("native status " + nativeService.status
                + ", lock settings instaboot=" + lockSettings.values.get("instaboot")
                + ", persistent locale " + ActivityManager.getService().getConfiguration().getLocales());
    }
}
