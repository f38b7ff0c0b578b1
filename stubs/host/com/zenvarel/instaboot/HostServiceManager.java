// Stand-in for the system server's ServiceManager under Robolectric: a shadow that keeps each binder
// given to addService by name and hands it out from getService, else hands on to Robolectric's.
package com.zenvarel.instaboot;

import android.os.IBinder;
import android.os.ServiceManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class HostServiceManager extends ShadowServiceManager {
    private static final Map<String, IBinder> sServices = new HashMap<String, IBinder>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        sServices.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder service = sServices.get(name);
        return service != null ? service : ShadowServiceManager.getService(name);
    }

    /** Called after each test by HostReset; Robolectric resets its own shadow itself. */
    public static void reset() {
        sServices.clear();
    }
}
