// Stand-in for the device's native snapshot/restore daemon "instabootNS" (it takes no snapshot): it
// answers the service's transactions and keeps the status that they move.
package com.zenvarel.instaboot;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class NativeInstaboot extends Binder {
    public static final int DISABLED = 0, PREPARE = 1, ENABLED = 2, SYSTEM_RESTARTED = 3;

    int status;
    private final int mChanges;

    /** changes: the PROP_CHANGED_* bits that restore answers. */
    public NativeInstaboot(int status, int changes) {
        this.status = status;
        mChanges = changes;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        data.enforceInterface("zenvarel.IInstabootNative");
        int answer = 1;
        switch (code - IBinder.FIRST_CALL_TRANSACTION) {
            case 1: answer = status; break;
            case 4: status = ENABLED; break;
            case 6: answer = mChanges; break;
            case 7: status = PREPARE; break;
            case 8: status = DISABLED; break;
            case 0: case 3: case 9: break;
            default: return super.onTransact(code, data, reply, flags);
        }
        reply.writeInt(answer);
        return true;
    }
}
