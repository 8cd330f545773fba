// Stand-in for Play services' IGmsCallbacks interface (play-services-basement, not served) that GmsCallbacksProxy implements.
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zzb;

public interface GmsCallbacks extends IInterface {
    void onPostInitComplete(int status, IBinder serviceBinder, Bundle params) throws RemoteException;

    void onStatus(int status, Bundle params) throws RemoteException;

    void onPostInitCompleteWithData(int statusCode, IBinder serviceBinder, zzb connectionInfo) throws RemoteException;
}
