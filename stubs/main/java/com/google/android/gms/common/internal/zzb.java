// Stand-in for Play services' connection-info parcelable (zzb in play-services-basement, not served): the service's extras.
package com.google.android.gms.common.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class zzb implements Parcelable {
    private final Bundle params;

    public zzb(Bundle params) {
        this.params = params;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(params);
    }
}
