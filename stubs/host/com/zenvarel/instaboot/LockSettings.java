// Stand-in for the system server's "lock_settings" service: an ILockSettings binder that keeps each
// key's value. Only setString, the member the service calls.
package com.zenvarel.instaboot;

import android.os.Binder;

import com.android.internal.widget.ILockSettings;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

public class LockSettings extends Binder {
    public final Map<String, String> values = new HashMap<String, String>();

    public LockSettings() {
        attachInterface(ReflectionHelpers.createDelegatingProxy(ILockSettings.class, new Object() {
            public void setString(String key, String value, int userId) {
                values.put(key, value);
            }
        }), ILockSettings.class.getName());
    }
}
