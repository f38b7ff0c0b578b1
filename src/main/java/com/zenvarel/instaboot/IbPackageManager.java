/*
 * Asks the system package manager, through its binder interface, to rescan packages with a mode
 * that starts at 1 and can be changed before any call.
 */
package com.zenvarel.instaboot;

import android.app.AppGlobals;
import android.content.pm.IPackageManager;
import android.os.RemoteException;
import android.util.Log;

import java.util.Vector;

public class IbPackageManager {

    /**
     * Passed unchanged to rescanPackages.
     */
    private int mRescanMode;

    private Vector m_DataAppFiles = new Vector();
    private Vector m_VendorAppFiles = new Vector();

    public IbPackageManager() {
        mRescanMode = 1;
    }

    public void cachePackagesInfo(){
    }

    public void rescanPackages() {
        IPackageManager pm = AppGlobals.getPackageManager();
        try {
            pm.rescanPackages(mRescanMode);
        } catch (RemoteException e) {
            Log.i("IbPackageManager", "rescanPackages error " + e);
        }
    }

    public void setRescanMode(int mode) {
        mRescanMode = mode;
    }

}
