// Part of the Robolectric stand-ins: Robolectric calls each ShadowProvider after each test (it resets
// only its own shadows), and this one clears the stand-ins' state.
package com.zenvarel.instaboot;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class HostReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        HostServiceManager.reset();
        HostActivityManager.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
