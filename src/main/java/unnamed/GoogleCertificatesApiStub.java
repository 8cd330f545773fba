/*
 * Abstract base for the receiving side of GoogleCertificatesApi, with asInterface to turn an
 * IBinder into a GoogleCertificatesApi.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public abstract class GoogleCertificatesApiStub extends BinderStub implements GoogleCertificatesApi {
  public static GoogleCertificatesApi asInterface(IBinder remote) {
    if (remote == null) {
      return null;
    }
    // A binder living in this process returns its own object directly; any other binder is wrapped
    // in a GoogleCertificatesApiProxy that makes transactions.
    IInterface localInterface = remote.queryLocalInterface("com.google.android.gms.common.internal.IGoogleCertificatesApi");
    if (localInterface instanceof GoogleCertificatesApi) {
      return (GoogleCertificatesApi) localInterface;
    }
    return new GoogleCertificatesApiProxy(remote);
  }

  protected GoogleCertificatesApiStub() {
    super(null);
  }
}
