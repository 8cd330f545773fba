// Stand-in for Play services' ICertData interface (play-services-basement, not served) that CertDataProxy implements.
package unnamed;

import android.os.IInterface;
import android.os.RemoteException;

public interface CertData extends IInterface {
    CertificateWrapper getCertificate() throws RemoteException;

    int getCertSize() throws RemoteException;
}
