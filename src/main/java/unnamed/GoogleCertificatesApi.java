/*
 * Binder interface whose single call returns a boolean for a zzk and a CertificateWrapper.
 */
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.zzk;

public interface GoogleCertificatesApi extends IInterface {
  boolean isCertificateAllowed(zzk packageInfo, CertificateWrapper cert) throws RemoteException;
}
