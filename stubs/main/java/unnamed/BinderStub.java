// Stand-in for Play services' base binder stub (com.google.android.gms.internal.common, not served) that the gms binder copies extend.
package unnamed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class BinderStub extends Binder implements IInterface {
    protected BinderStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
