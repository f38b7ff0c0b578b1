// Stand-in for the device kernel's path lookup under Robolectric: a FileObserver shadow that resolves
// a relative path against the working directory, as the kernel does, and hands on to Robolectric's.
package com.zenvarel.instaboot;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileObserver;

@Implements(FileObserver.class)
public class HostFileObserver extends ShadowFileObserver {
    @Implementation
    protected void __constructor__(String path, int mask) {
        super.__constructor__(new File(path).getAbsolutePath(), mask);
    }

    @Implementation
    protected void __constructor__(List<File> files, int mask) {
        List<File> absolute = new ArrayList<File>();
        for (File file : files) {
            absolute.add(file.getAbsoluteFile());
        }
        super.__constructor__(absolute, mask);
    }
}
