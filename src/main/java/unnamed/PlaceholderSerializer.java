/*
 * Parcel serializer, shared as INSTANCE, that writes nothing and, on read, consumes nothing and
 * returns a new DebugLogger tagged "deserialized". Because neither side touches any bytes, the
 * parcel position stays aligned for the values that follow.
 */
package unnamed;

import android.os.Parcel;

public final class PlaceholderSerializer implements ParcelSerializer {
    public static final PlaceholderSerializer INSTANCE = new PlaceholderSerializer();

    @Override
    public final Object read(Parcel parcel) {
        return createPlaceholder();
    }

    @Override
    public final void write(Object value, Parcel parcel, int flags) {

    }

    private static DebugLogger createPlaceholder() {
        return new DebugLogger("deserialized");
    }
}
