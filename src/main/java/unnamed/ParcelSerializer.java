package unnamed;

import android.os.Parcel;

/**
 * Reads and writes one field value of a Parcelable.
 */
public interface ParcelSerializer {
    Object read(Parcel parcel);

    void write(Object value, Parcel parcel, int flags);
}
