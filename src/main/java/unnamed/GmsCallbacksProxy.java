/*
 * Sends three callbacks over a binder: each method writes its arguments into a request parcel in a
 * fixed order and passes it to transactVoid with transaction code 1, 2 or 3, reading nothing back.
 */
package unnamed;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.zzb;

public final class GmsCallbacksProxy extends BinderProxy implements GmsCallbacks {
  GmsCallbacksProxy(IBinder remote) {
    super(remote, "com.google.android.gms.common.internal.IGmsCallbacks");
  }

  @Override
  public final void onPostInitComplete(int status, IBinder serviceBinder, Bundle params)
      throws RemoteException {
    Parcel parcel = obtainRequest();
    // A parcel carries no field names, so the receiver must read status, binder, then bundle in
    // exactly this order; reordering these writes would shift every value read after them.
    parcel.writeInt(status);
    parcel.writeStrongBinder(serviceBinder);
    ParcelUtils.writeParcelable(parcel, params);
    transactVoid(1, parcel);
  }

  @Override
  public final void onStatus(int status, Bundle params) throws RemoteException {
    Parcel parcel = obtainRequest();
    parcel.writeInt(status);
    ParcelUtils.writeParcelable(parcel, params);
    transactVoid(2, parcel);
  }

  @Override
  public final void onPostInitCompleteWithData(int statusCode, IBinder serviceBinder,
      zzb connectionInfo) throws RemoteException {
    Parcel parcel = obtainRequest();
    parcel.writeInt(statusCode);
    parcel.writeStrongBinder(serviceBinder);
    ParcelUtils.writeParcelable(parcel, connectionInfo);
    transactVoid(3, parcel);
  }
}
