// Stand-in for the system server's activity manager under Robolectric: ActivityManager.getService()
// (and, through HostActivityManagerNative, ActivityManagerNative.getDefault()) return one
// IActivityManager that holds the persistent Configuration. Only the members the service calls.
package com.zenvarel.instaboot;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.res.Configuration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(ActivityManager.class)
public class HostActivityManager extends ShadowActivityManager {
    static Configuration sPersistent = new Configuration();

    static final IActivityManager sService = ReflectionHelpers.createDelegatingProxy(
            IActivityManager.class, new Object() {
                public Configuration getConfiguration() {
                    return new Configuration(sPersistent);
                }

                public void updatePersistentConfiguration(Configuration values) {
                    sPersistent.updateFrom(values);
                }

                public void updatePersistentConfigurationWithAttribution(Configuration values,
                        String callingPackage, String callingAttributionTag) {
                    sPersistent.updateFrom(values);
                }
            });

    @Implementation
    protected static IActivityManager getService() {
        return sService;
    }

    /** Called after each test by HostReset; Robolectric resets its own shadow itself. */
    public static void reset() {
        sPersistent = new Configuration();
    }
}
