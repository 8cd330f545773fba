/*
 * Client proxy for GoogleCertificatesApi that writes the zzk argument and the certificate's binder
 * into a request, sends transaction code 5, and reads a boolean from the reply.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.zzk;

public final class GoogleCertificatesApiProxy extends BinderProxy implements GoogleCertificatesApi {
  GoogleCertificatesApiProxy(IBinder remote) {
    super(remote, "com.google.android.gms.common.internal.IGoogleCertificatesApi");
  }

  @Override
  public final boolean isCertificateAllowed(zzk packageInfo, CertificateWrapper subject)
      throws RemoteException {
    Parcel parcel = obtainRequest();
    ParcelUtils.writeParcelable(parcel, packageInfo);
    ParcelUtils.writeStrongInterface(parcel, subject);
    Parcel response = transactForReply(5, parcel);
    boolean result = ParcelUtils.readBoolean(response);
    // The reply parcel is recycled once the boolean has been read into a local, so nothing uses it
    // after this point.
    response.recycle();
    return result;
  }
}
