// Stand-in for ActivityManagerNative.getDefault() under Robolectric: the activity manager of
// HostActivityManager.
package com.zenvarel.instaboot;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManagerNative;

@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class HostActivityManagerNative extends ShadowActivityManagerNative {
    @Implementation
    public static IActivityManager getDefault() {
        return HostActivityManager.sService;
    }
}
