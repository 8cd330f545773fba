// Stand-in for Play services' certificate query parcelable (zzk in play-services-basement, not served): a calling package's name.
package com.google.android.gms.common;

import android.os.Parcel;
import android.os.Parcelable;

public class zzk implements Parcelable {
    private final String packageName;

    public zzk(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
    }
}
