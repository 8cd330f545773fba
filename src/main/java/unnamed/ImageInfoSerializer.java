/*
 * Parcel serializer for ImageInfo, shared as INSTANCE, that writes url, width and height and reads
 * them back in the same order.
 */
package unnamed;

import android.os.Parcel;

public final class ImageInfoSerializer implements ParcelSerializer {
    public static final ImageInfoSerializer INSTANCE = new ImageInfoSerializer();

    @Override
    public final Object read(Parcel parcel) {
        return readImageInfo(parcel);
    }

    @Override
    public final void write(Object value, Parcel parcel, int flags) {
        // The value is cast to ImageInfo, so passing any other type throws ClassCastException.
        writeImageInfo((ImageInfo) value, parcel);
    }

    /**
     * Reads must mirror the write order exactly: one string, then two values; readValue lets width
     * and height come back as null boxed Integers.
     */
    private static ImageInfo readImageInfo(Parcel parcel) {
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.url = parcel.readString();
        imageInfo.width = (Integer) parcel.readValue(Integer.class.getClassLoader());
        imageInfo.height = (Integer) parcel.readValue(Integer.class.getClassLoader());
        return imageInfo;
    }

    private static void writeImageInfo(ImageInfo value, Parcel parcel) {
        parcel.writeString(value.url);
        parcel.writeValue(value.width);
        parcel.writeValue(value.height);
    }
}
