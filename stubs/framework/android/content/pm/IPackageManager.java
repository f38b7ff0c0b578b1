// Compile-time stand-in for the device framework's IPackageManager, which adds rescanPackages(int);
// the stock framework lacks it. Only the member this project calls. Under Robolectric the framework
// jar's own IPackageManager is loaded instead, so the call ends in NoSuchMethodError there.
package android.content.pm;

import android.os.IInterface;
import android.os.RemoteException;

public interface IPackageManager extends IInterface {
    void rescanPackages(int mode) throws RemoteException;
}
