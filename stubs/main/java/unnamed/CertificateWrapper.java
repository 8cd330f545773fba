// Stand-in for Play services' IObjectWrapper (play-services-basement, not served): a certificate handed across the binder.
package unnamed;

import android.os.IBinder;
import android.os.IInterface;

public interface CertificateWrapper extends IInterface {
    abstract class Stub extends BinderStub implements CertificateWrapper {
        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        protected Stub() {
            super(DESCRIPTOR);
        }

        public static CertificateWrapper asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CertificateWrapper) {
                return (CertificateWrapper) local;
            }
            return () -> binder;
        }
    }
}
