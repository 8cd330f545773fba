/*
 * Client side of a binder interface with two calls: transaction code 1 returns a
 * CertificateWrapper built from the reply's strong binder, and code 2 returns an int read from the
 * reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class CertDataProxy extends BinderProxy implements CertData {
  CertDataProxy(IBinder remote) {
    super(remote, "com.google.android.gms.common.internal.ICertData");
  }

  @Override
  public final CertificateWrapper getCertificate() throws RemoteException {
    Parcel parcel = transactForReply(1, obtainRequest());
    CertificateWrapper certificateWrapper = CertificateWrapper.Stub.asInterface(parcel.readStrongBinder());
    // Recycled only after the binder has been read out, since the reply parcel is no longer used
    // once its value is held locally.
    parcel.recycle();
    return certificateWrapper;
  }

  @Override
  public final int getCertSize() throws RemoteException {
    Parcel parcel = transactForReply(2, obtainRequest());
    int certSize = parcel.readInt();
    parcel.recycle();
    return certSize;
  }
}
