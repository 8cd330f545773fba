/*
 * Abstract image loader: subclasses supply the url rewrites for each image use and the actual
 * download. The preload methods combine a rewrite with a HIGH priority download and no finish
 * callback. The static transformUrl inserts resize and crop settings into an upload url.
 */
package unnamed;

public abstract class ImageUrlLoader {

    public static final class CacheMode {
        public static final int
                NONE = 1,
                DISK = 2,
                MEMORY = 3,
                ALL = 4;

        /** Image kinds whose url size PicassoImageLoader.urlForSizeType picks. */
        public static final int
                ALBUM = 5,
                VIDEO_COLLECTION = 6,
                VIDEO = 7,
                VIDEO_EPISODE = 8;

        /**
         * Lists only the four cache modes, not the image kinds numbered 5 to 8.
         */
        private static final int[] values =
                new int[] { NONE, DISK, MEMORY, ALL };

        public static int[] getValues() {
            // Clone so callers cannot alter the shared array.
            return values.clone();
        }

        protected CacheMode() {}
    }

    public enum Priority {
        LOW,
        NORMAL,
        HIGH;
    }

    public enum ImageContext {
        LIST,
        DEVICE_FULLSCREEN
    }

    protected abstract String toArtistListUrl(String imageUrl);

    protected abstract String toThumbnailUrl(String imageUrl);
    protected abstract String toCategoryUrl(String imageUrl);

    protected abstract String toPreviewUrl(String imageUrl);
    protected abstract String toHeroUrl(String imageUrl);

    protected abstract String toFullUrl(String imageUrl);

    /** Downloads and caches the image.
     *
     * @param onFinishedItem optional callback, may be null
     * @param tag description for logging */
    public abstract void download(
            String imageUrl, Priority priority, String tag, Runnable onFinishedItem);

    /** Downloads and caches the image. */
    public abstract void download(
            String imageUrl, String tag, Runnable onFinishedItem);

    public abstract String getStats();

    public final void preloadArtistImage(String imageUrl) {
        // Rewrites to the artist-list size before downloading, so the cached entry matches what
        // the list later requests.
        download(toArtistListUrl(imageUrl), Priority.HIGH, "artist image for artists list", null);
    }

    public final void preloadArtistHeroImage(String artistImageUrl) {
        String heroUrl = toHeroUrl(artistImageUrl);
        download(heroUrl, Priority.HIGH, "artist hero image", null);
    }

    /**
     * Example: width 200 and height 100 insert "c_lfill,w_200,h_100/c_crop,ar_2.0,q_70" after
     * every "/upload/". A url without "/upload/v" comes back unchanged. A height of 0 yields
     * ar_Infinity rather than an exception.
     */
    public static String transformUrl(String urlBeforeUpload, int width, int height) {
        String generatorSettings = "c_lfill,w_" + width + ",h_" + height + "/c_crop,ar_" + ((double) width / (double) height) + ",q_70";
        String resultUrl = urlBeforeUpload.replace("/upload/v", "/upload/" + generatorSettings + "/v");
        return resultUrl;
    }
}
