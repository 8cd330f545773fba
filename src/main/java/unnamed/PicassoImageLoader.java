/*
 * Loads remote and resource images through Picasso into ImageViews and Targets, sizing each
 * request for its use from display metrics and dimension resources before passing the url to the
 * inherited transformUrl. For an ImageView, isImageDifferent compares the wanted url with the
 * view's shown-url and in-flight tags and cancels any older load. The ReferenceInViewTagCallback
 * it installs in a third tag then records the outcome, and the first of success, error or cancel
 * wins. Album art that fails is remembered for the instance and replaced by a tintable
 * placeholder. Target loads can be wrapped so that a failure delivers a resized, cached copy of
 * the error bitmap.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.FullScreenPlayerActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;
import com.squareup.picasso.Transformation;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Supplies the sizes for the inherited to...Url conversions and the Picasso calls that load the
 * resulting urls. Four size arrays are static and so shared by every instance; the rest belong to
 * one instance.
 */
public final class PicassoImageLoader extends ImageUrlLoader {

   private static final DebugLogger downloaderLog = new DebugLogger("PicassoImageDownloader");
   private static final DebugLogger imageSizingLog = new DebugLogger("trace.imageSizing");
   private static final DebugLogger viewTagLog = new DebugLogger("trace.viewTag");
   private static final DebugLogger transformLog = new DebugLogger("trace.transform");
   private static final DebugLogger tintLog = new DebugLogger("trace.PicassoImageDownloader.tint");
   private static final DebugLogger placeholderLog = new DebugLogger(Level.FINE, "trace.placeholder");
   private final DebugLogger logger = new DebugLogger(this);
   private final boolean noFade = false;
   /**
    * Age in milliseconds past which isImageDifferent logs a replaced callback as an error rather
    * than at verbose level; the callback is cancelled either way.
    */
   private final long staleThresholdMs = 10000;
   // Wrapping targets stay referenced here until they receive a result.
   private static final ArrayList<Target> liveTargets = new ArrayList<>();
   /**
    * Source of resources, display metrics and the Picasso instance for every call; the constructor
    * reads its resources at once.
    */
   private final Context context;
   // Album art URLs that failed to load this session; the placeholder is used for them instead.
   private List<String> erroredUrls = new ArrayList<>();
   /**
    * Resized error bitmaps, keyed by the wrapResizeTarget cacheKey, such as "MEDIAMETADATA". The
    * key names a purpose, not a drawable, so the first resized bitmap for a key is reused for
    * every later failure under that key.
    */
   private Map<String, Bitmap> resizedBitmapCache = new HashMap<>();
   /**
    * Static sizes are computed by whichever instance asks first and then reused by all later
    * instances, whatever their context.
    */
   private static Integer[] albumArtSize = null;
   private static Integer[] categoryVideoCoverSize = null;
   private static Integer[] videoCoverSize = null;
   private static Integer[] screenSquareSize;
   /**
    * Per-instance sizes; the last two are filled only when a notification or media metadata load
    * first needs them.
    */
   private Integer[] artistBoxSize = null;
   private Integer[] screenSize = null;
   private Integer[] notificationLargeIconSize = null;
   private Integer[] mediaMetadataIconSize = null;

   /**
    * Computes six sizes eagerly so the to...Url methods find them ready; the notification and
    * media metadata sizes stay lazy. The context must be able to return resources at construction
    * time.
    */
   public PicassoImageLoader(Context context) {
      this.context = context;
      this.getArtistBoxSize();
      this.getScreenSize();
      this.getScreenSquareSize();
      this.getAlbumArtSize();
      this.getCategoryVideoCoverSize();
      this.getVideoCoverSize();
   }

   /**
    * Maps the loader's own Priority onto Picasso's; any constant not listed is logged and treated
    * as NORMAL. A null argument would make the switch throw NullPointerException, which is why
    * download swaps null for LOW first.
    */
   private Picasso.Priority toPicassoPriority(Priority priority) {
      Picasso.Priority img = null;
      switch(priority) {
    case HIGH:
      img = Picasso.Priority.HIGH;
      break;
    case NORMAL:
      img = Picasso.Priority.NORMAL;
      break;
    case LOW:
      img = Picasso.Priority.LOW;
      break;
    default:
      if(this.logger.isErrorEnabled()) {
         this.logger.error("getPicassoPriority()", "unhandled priority \'" + priority + "\'. Returning Picasso.Priority.NORMAL.", new Throwable());
      }

      img = Picasso.Priority.NORMAL;
      }

      return img;
   }

   /**
    * Warms Picasso's caches for url without showing it. The fetch uses MemoryPolicy.NO_STORE, so
    * the decoded bitmap is not put in the memory cache. callback runs after success and after
    * failure alike, so it signals completion, not success. A null priority becomes LOW.
    */
   @Override
   public final void download(final String url, Priority priority, final String desc, final Runnable callback) {
      if(this.logger.isDebugEnabled()) {
         (new StringBuilder("fetching \'")).append(url).append("\' - desc: \'").append(desc).append("\'...");
      }

      if(priority == null) {
         priority = Priority.LOW;
      }

      Picasso.Priority picassoPriority = this.toPicassoPriority(priority);
      // fetch returns at once; the callback runs later, when Picasso delivers the result.
      this.loadUrl(url).priority(picassoPriority).memoryPolicy(MemoryPolicy.NO_STORE).fetch(new Callback() {
         @Override
         public final void onSuccess() {
            if(PicassoImageLoader.this.logger.isDebugEnabled()) {
               DebugLogger log = PicassoImageLoader.this.logger;
               (new StringBuilder("picasso fetch of \'")).append(url).append("\' for \'").append(desc).append("\' successful.");
            }

            if(callback != null) {
               callback.run();
            }

         }

         @Override
         public final void onError() {

            // Failures are logged only while the internet check reports a connection, so loads
            // that fail offline stay silent.
            if(SupaPassPlayerApplication.getInstance().getInternetAvailabilityChecker().isInternetAvailable() && PicassoImageLoader.this.logger.isErrorEnabled()) {
               StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
               // Errors delivered from Picasso's own FetchAction are not logged.
               if(!stackTrace[3].getClassName().equals("com.squareup.picasso.FetchAction") || !stackTrace[3].getMethodName().equals("error") || !stackTrace[4].getClassName().equals("com.squareup.picasso.Picasso") || !stackTrace[4].getMethodName().equals("deliverAction")) {
                  PicassoImageLoader.this.logger.error("cacheImageAsync().onError()", "isInternetAvailable() returned true, fetch of \'" + url + "\' errored, desc: \'" + desc + "\'", new Throwable());
               }
            }

            // Run on failure too, so a caller waiting for completion is still told the fetch has
            // ended.
            if(callback != null) {
               callback.run();
            }

         }
      });
      if(this.logger.isDebugEnabled()) {
         (new StringBuilder("called picasso load().fetch() of \'")).append(url).append("\'.");
      }

   }

   /**
    * Prefetch at LOW priority.
    */
   @Override
   public final void download(String url, String desc, Runnable callback) {
      this.download(url, Priority.LOW, desc, callback);
   }

   /**
    * Gives the width and height of one artist grid box: as many columns as fit at the desired
    * width, with the remaining room shared out among them. Computed once per instance from the
    * display width and kept in artistBoxSize.
    */
   private final Integer[] getArtistBoxSize() {
      if(this.artistBoxSize == null) {
         Resources resources = this.context.getResources();
         DisplayMetrics dm = resources.getDisplayMetrics();
         // Screen width less the list's left and right padding; for example 1080 - 16 - 16 = 1048.
         int roomForBoxesWidthPx = dm.widthPixels - resources.getDimensionPixelSize(R.dimen.media_item_list_artist_padding_left) - resources.getDimensionPixelSize(R.dimen.media_item_list_artist_padding_right);
         int desiredBoxWidthPx = resources.getDimensionPixelSize(R.dimen.media_item_artist_desired_width);
         int spacingBetweenEachBoxPx = resources.getDimensionPixelSize(R.dimen.media_item_artist_grid_horizontal_spacing);
         // Each column needs one box plus one spacing. With a desired width of 300 and spacing of
         // 10, 1048 / 310 = 3 by integer division.
         int numCols = roomForBoxesWidthPx / (desiredBoxWidthPx + spacingBetweenEachBoxPx);
         if(this.logger.isVerboseEnabled()) {
            (new StringBuilder("desiredBoxWidthPx: ")).append(desiredBoxWidthPx).append(", roomForBoxesWidthPx: ").append(roomForBoxesWidthPx).append(", spacingBetweenEachBoxPx: ").append(spacingBetweenEachBoxPx).append("; numCols: ").append(numCols).append(".");
         }

         // A desired box wider than the room gives 0 columns. Clamping to 1 stops the next
         // division from dividing by zero and yields one full-width box.
         if(numCols <= 0) {
            numCols = 1;
         }

         // The gaps between boxes are taken from the room before it is shared. Continuing the
         // example: (1048 - 10 * 2) / 3 = 342.
         int widthOfEachBoxPx = (roomForBoxesWidthPx - spacingBetweenEachBoxPx * (numCols - 1)) / numCols;
         // getFraction with base 1 returns a percentage resource as a plain fraction, so 75%
         // becomes 0.75. The height is the width divided by it: 342 / 0.75 = 456.
         float ratioPercent = resources.getFraction(R.fraction.media_item_artist_image_ratio_percent, 1, 1);
         int height = (int)((float)widthOfEachBoxPx / ratioPercent);
         this.artistBoxSize = new Integer[]{Integer.valueOf(widthOfEachBoxPx), Integer.valueOf(height)};
         if(this.logger.isVerboseEnabled()) {
            (new StringBuilder("dm.widthPixels: ")).append(dm.widthPixels).append(", roomForBoxesWidthPx: ").append(roomForBoxesWidthPx).append(", numCols: ").append(numCols).append(", spacingBetweenEachBoxPx: ").append(spacingBetweenEachBoxPx).append(", widthOfEachBoxPx: ").append(widthOfEachBoxPx).append(", ratioPercent: ").append(ratioPercent).append(", height: ").append(height).append(".");
         }
      }

      return this.artistBoxSize;
   }

   /**
    * Full display width with a height fixed at width / 1.5, e.g. 1080 gives 1080x720; the real
    * display height plays no part. Cached per instance.
    */
   private final Integer[] getScreenSize() {
      if(this.screenSize == null) {
         DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
         this.screenSize = new Integer[]{Integer.valueOf(dm.widthPixels), Integer.valueOf((int)((double)dm.widthPixels / (double) 1.5F))};
      }

      return this.screenSize;
   }

   /**
    * A square whose side is the larger display dimension, e.g. 1080x1920 gives 1920x1920. Taking
    * the larger side makes the result the same in either orientation, which suits keeping it in a
    * static field.
    */
   private final Integer[] getScreenSquareSize() {
      if(screenSquareSize == null) {
         DisplayMetrics dm = this.context.getResources().getDisplayMetrics();
         int sideDimension = dm.widthPixels > dm.heightPixels?dm.widthPixels:dm.heightPixels;
         screenSquareSize = new Integer[]{Integer.valueOf(sideDimension), Integer.valueOf(sideDimension)};
      }

      return screenSquareSize;
   }

   /**
    * Square thumbnail with both sides taken from the category grid album art dimension.
    */
   private Integer[] getAlbumArtSize() {
      if(albumArtSize == null) {
         Integer side = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.category_grid_album_art_width));
         albumArtSize = new Integer[]{side, side};
      }

      return albumArtSize;
   }

   /**
    * Width from the video collection cover dimension and a 16:9 height: 1.7777778 is 16 / 9, so a
    * width of 320 gives (int)(320 / 1.7777778) = 180.
    */
   private Integer[] getCategoryVideoCoverSize() {
      if(categoryVideoCoverSize == null) {
         Integer width = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.category_grid_videoCollection_cover_width));
         categoryVideoCoverSize = new Integer[]{width, Integer.valueOf((int)((float)width.intValue() / 1.7777778F))};
      }

      return categoryVideoCoverSize;
   }

   /**
    * Same dimension and ratio as getCategoryVideoCoverSize, kept in its own static field;
    * toFullUrl reads it.
    */
   private Integer[] getVideoCoverSize() {
      if(videoCoverSize == null) {
         Integer width = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.category_grid_videoCollection_cover_width));
         videoCoverSize = new Integer[]{width, Integer.valueOf((int)((float)width.intValue() / 1.7777778F))};
      }

      return videoCoverSize;
   }

   /**
    * Notification large icon width and height from their own dimensions, cached per instance on
    * first call.
    */
   private Integer[] getNotificationLargeIconSize() {
      if(this.notificationLargeIconSize == null) {
         Integer width = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_album_art_width));
         Integer height = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_album_art_height));
         this.notificationLargeIconSize = new Integer[]{width, height};
      }

      return this.notificationLargeIconSize;
   }

   /**
    * Width and height for media metadata icons, cached per instance on first call.
    */
   private Integer[] getMediaMetadataIconSize() {
      if(this.mediaMetadataIconSize == null) {
         Integer width = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.mediametadata_icon_album_art_width));
         Integer height = Integer.valueOf(this.context.getResources().getDimensionPixelSize(R.dimen.mediametadata_icon_album_art_height));
         this.mediaMetadataIconSize = new Integer[]{width, height};
      }

      return this.mediaMetadataIconSize;
   }

   /**
    * Each to...Url method passes its size to the inherited transformUrl. The getters shown always
    * return a filled array, so the fallback to the unchanged url is not reached through them.
    */
   @Override
   protected final String toArtistListUrl(String url) {
      Integer[] size = this.getArtistBoxSize();
      return size != null?this.transformUrl(url, size[0].intValue(), size[1].intValue()):url;
   }

   /**
    * Hero images use getScreenSize: full width, width / 1.5 high.
    */
   @Override
   public final String toHeroUrl(String url) {
      Integer[] size = this.getScreenSize();
      return size != null?this.transformUrl(url, size[0].intValue(), size[1].intValue()):url;
   }

   /**
    * Previews use the screen square, sized to the larger display dimension.
    */
   @Override
   public final String toPreviewUrl(String url) {
      Integer[] size = this.getScreenSquareSize();
      return size != null?this.transformUrl(url, size[0].intValue(), size[1].intValue()):url;
   }

   /**
    * ALBUM gives the thumbnail url and the three video types give the category url. Any other
    * sizeType returns null, which callers must check before loading.
    */
   public final String urlForSizeType(String url, int sizeType) {
      if(sizeType == CacheMode.ALBUM) {
         return this.toThumbnailUrl(url);
      } else if(sizeType == CacheMode.VIDEO_COLLECTION || sizeType == CacheMode.VIDEO || sizeType == CacheMode.VIDEO_EPISODE) {
         return this.toCategoryUrl(url);
      } else {
         return null;
      }
   }

   /**
    * Thumbnails use the album art square.
    */
   @Override
   public final String toThumbnailUrl(String url) {
      Integer[] size = this.getAlbumArtSize();
      return size != null?this.transformUrl(url, size[0].intValue(), size[1].intValue()):url;
   }

   /**
    * Category covers use the 16:9 category video cover size.
    */
   @Override
   public final String toCategoryUrl(String url) {
      Integer[] size = this.getCategoryVideoCoverSize();
      return size != null?this.transformUrl(url, size[0].intValue(), size[1].intValue()):url;
   }

   /**
    * Full-size urls use getVideoCoverSize, which here has the same dimensions as the category
    * cover.
    */
   @Override
   public final String toFullUrl(String url) {
      Integer[] size = this.getVideoCoverSize();
      return size != null?this.transformUrl(url, size[0].intValue(), size[1].intValue()):url;
   }

   /**
    * Starts a new Picasso request for url from the Picasso instance tied to the context. Every
    * load here goes through this or loadResource, and each call returns a fresh RequestCreator.
    */
   public final RequestCreator loadUrl(String url) {
      return Picasso.with(this.context).load(url);
   }

   public final RequestCreator loadResource(int resourceId) {
      return Picasso.with(this.context).load(resourceId);
   }

   /**
    * Loads an artist image sized to the artist grid box, fitted to the view at HIGH priority. A
    * null or empty url cancels the view's request and clears its drawable but leaves the url tags.
    * isImageDifferent's drawable check then makes a later request for the same url reload.
    */
   public final void loadArtistImage(String url, ImageView imageView, String desc) {
      if(url != null && url.length() > 0) {
         String urlForArtistList = this.toArtistListUrl(url);
         if(this.isImageDifferent(urlForArtistList, imageView, true)) {
            if(this.logger.isDebugEnabled()) {
               (new StringBuilder("loading artist image from url: \'")).append(urlForArtistList).append("\', fade: true, imageView: ").append(CsvJoiner.describeView(imageView));
            }

            // LoggingCallback records the sized url as the shown url on success, which is what
            // isImageDifferent compares against the next time.
            this.loadUrl(urlForArtistList).fit().priority(Picasso.Priority.HIGH).into(imageView, new PicassoImageLoader.LoggingCallback(imageView, urlForArtistList, "artist image for \'" + desc + "\'"));
         }
      } else {
         if(this.logger.isDebugEnabled()) {
            (new StringBuilder("null url passed, cancelling in-flight requests for this imageView: ")).append(CsvJoiner.describeView(imageView)).append("...");
         }

         Picasso.with(this.context).cancelRequest(imageView);
         imageView.setImageDrawable((Drawable)null);
      }

   }

   /**
    * Loads url at a 48x48 size, fitted to the view and passed through transformation. No
    * tag-keeping callback is attached, so after isImageDifferent the in-flight tag keeps the url.
    * A second call with the same url then gets false there and does not reload, even after the
    * first load has ended.
    */
   public final void loadImageWithTransform(String url, ImageView imageView, Transformation transformation) {
      if(url != null && url.length() > 0) {
         String urlForFullScreenImage = this.transformUrl(url, 48, 48);
         if(this.logger.isDebugEnabled()) {
            (new StringBuilder("loading image from url: \'")).append(urlForFullScreenImage).append("\', fade: true");
         }

         RequestCreator picassoRequest = this.loadIfDifferent(urlForFullScreenImage, imageView);
         if(picassoRequest != null) {
            picassoRequest.fit().priority(Picasso.Priority.HIGH).transform(transformation).into(imageView, (Callback)null);
         }
      } else {
         Picasso.with(this.context).cancelRequest(imageView);
         imageView.setImageDrawable((Drawable)null);
      }

   }

   /**
    * Returns the derived height, width / 1.5, not the display height.
    */
   public final Integer getScreenHeight() {
      Integer[] screenSize = this.getScreenSize();
      return screenSize != null?screenSize[1]:null;
   }

   /**
    * Loads a hero-sized image without fade at HIGH priority, skipping the load when the view
    * already shows, or is loading, the same sized url.
    */
   public final void loadHeroImage(String url, ImageView imageView) {
      String urlForHeroImage = this.toHeroUrl(url);
      if(this.logger.isDebugEnabled()) {
         (new StringBuilder("loading url \'")).append(urlForHeroImage).append("\' into imageView: ").append(imageView).append("...");
      }

      RequestCreator picassoRequest = this.loadIfDifferent(urlForHeroImage, imageView);
      if(picassoRequest != null) {
         picassoRequest.noFade().priority(Picasso.Priority.HIGH).into(imageView, new PicassoImageLoader.LoggingCallback(imageView, urlForHeroImage, "hero image on artist\'s albums/tracks page"));
      } else if(this.logger.isDebugEnabled()) {
         (new StringBuilder("loadIfDifferent() returned null for artist hero image url \'")).append(url).append("\'.");
      }
   }

   /**
    * Loads a hero-sized image into target; a null url is ignored and no target method is called.
    * Picasso holds Targets weakly, so the caller must keep target strongly reachable until it is
    * called.
    */
   public final void loadIntoTarget(String urlString, Target target) {
      if(urlString != null) {
         String heroImageUrl = this.toHeroUrl(urlString);
         if(this.logger.isDebugEnabled()) {
            (new StringBuilder("loading url \'")).append(heroImageUrl).append("\' into target: \'").append(target).append("\' with HIGH priority...");
         }

         this.loadUrl(heroImageUrl).priority(Picasso.Priority.HIGH).into(target);
      }

   }

   /**
    * Builds a TintingCallback when tint colors are given, and on API 21 and above even without
    * them, so that a success can clear an earlier tint. Tinting starts on only when albumArtUri is
    * null. The uri, as a string, then goes to loadAlbumArtInternal, which chooses between the art
    * and the placeholder.
    */
   public final void loadAlbumArt(String desc, Uri albumArtUri, ImageView imageView, ColorStateList tintColors, boolean mutateDrawable, ImageContext imageContext) {
      TintingCallback tinting = null;
      if(tintColors != null || Build.VERSION.SDK_INT >= 21) {
         boolean albumArtNull = albumArtUri == null;
         if(albumArtUri != null) {
            albumArtUri.toString();
         }

         tinting = new TintingCallback(imageView, desc, albumArtNull, tintColors, mutateDrawable);
      }

      String url = null;
      if(albumArtUri != null) {
         url = albumArtUri.toString();
      }

      this.loadAlbumArtInternal(url, imageView, desc, tinting, imageContext);
   }

   // Returns true when the view has to be loaded from newUrl; any load in flight for the view is then cancelled.
   public final boolean isImageDifferent(String newUrl, ImageView imageView, boolean setImageTag) {
      // The shown-url tag; in this class it is written with a url only by a
      // ReferenceInViewTagCallback after a successful load.
      String imageTag = (String)imageView.getTag(R.string.view_tag_image_url);
      boolean returnValue;
      // Entered when newUrl differs from the shown url, with two nulls counting as equal. The
      // result is then true unless newUrl is already in flight: shown "a", in flight "b", asked
      // for "b" gives false, and asked for "c" gives true. A null newUrl with nothing in flight
      // also gives false.
      if((newUrl != null || imageTag != null) && (newUrl == null || !newUrl.equals(imageTag))) {
         String urlInFlight = (String)imageView.getTag(R.string.view_tag_image_url_in_flight);
         returnValue = newUrl != null || urlInFlight != null;
         if(returnValue && (newUrl == null || !newUrl.equals(urlInFlight))) {
            returnValue = true;
         } else {
            returnValue = false;
         }
      } else {
         // Same url as shown: reload only when the view no longer holds a bitmap, for example
         // after its drawable was cleared or replaced by a non-bitmap drawable.
         returnValue = imageView.getDrawable() == null || !(imageView.getDrawable() instanceof BitmapDrawable) || ((BitmapDrawable)imageView.getDrawable()).getBitmap() == null;
      }

      if(returnValue) {
         if(viewTagLog.isDebugEnabled()) {
            (new StringBuilder("returning true, cancelling any in-flight load to the ImageView by calling Picasso.cancelRequest(iv: \'")).append(imageView).append("\')...");
         }

         // Stops Picasso's current request for this view, so an older result cannot land after the
         // new one.
         Picasso.with(this.context).cancelRequest(imageView);
         // setImageTag also blanks the view and forgets the shown url, so until the new load
         // succeeds the view is treated as showing nothing.
         if(setImageTag) {
            imageView.setImageDrawable((Drawable)null);
            imageView.setTag(R.string.view_tag_image_url, null);
         }

         // A callback from an earlier load may still be registered on the view. Cancelling it
         // stops that callback from touching the tags if its result still arrives.
         Object existingTarget = imageView.getTag(R.string.view_tag_picasso_target);
         if(existingTarget != null) {
            if(existingTarget instanceof ReferenceInViewTagCallback) {
               ReferenceInViewTagCallback currentRunnable = (ReferenceInViewTagCallback)existingTarget;
               // The age only selects the log level; the callback is cancelled however old it is.
               long timeSinceCreatedMs = System.currentTimeMillis() - currentRunnable.createdAtMs;
               if(timeSinceCreatedMs > staleThresholdMs) {
                  if(viewTagLog.isErrorEnabled()) {
                     viewTagLog.error("isImageDifferent()", "imageView \'" + CsvJoiner.describeView(imageView) + "\'s view_tag_picasso_target contains a ReferenceInViewTagCallback which was created " + timeSinceCreatedMs + "ms ago: \'" + existingTarget + "\', its desc: \'" + currentRunnable.desc + "\', its url: \'" + currentRunnable.url + "\', new url: " + newUrl, new Throwable());
                  }
               } else if(viewTagLog.isVerboseEnabled()) {
                  (new StringBuilder("imageView \'")).append(CsvJoiner.describeView(imageView)).append("\'s view_tag_picasso_target contains a ReferenceInViewTagCallback which was created ").append(timeSinceCreatedMs).append("ms ago.");
               }

               currentRunnable.cancel("isImageDifferent() - view " + CsvJoiner.describeView(imageView) + " is being reused, " + "time since ReferenceInViewTagCallback created: " + timeSinceCreatedMs + "ms");
            } else {
               if(viewTagLog.isErrorEnabled()) {
                  viewTagLog.error("isImageDifferent()", "unexpected type in view_tag_picasso_target of imageView \'" + CsvJoiner.describeView(imageView) + "\': " + existingTarget.getClass().getName(), new Throwable());
               }
            }
         }

         // Marks newUrl as in flight, even when it is null, so a repeated request for it returns
         // false until a callback clears the mark.
         imageView.setTag(R.string.view_tag_image_url_in_flight, newUrl);
      } else if(viewTagLog.isDebugEnabled()) {
         (new StringBuilder("returning false for urlString \'")).append(newUrl).append("\' and iv: \'").append(imageView).append("\'...");
      }

      return returnValue;
   }

   /**
    * Returns a new request for urlString, or null when isImageDifferent says the view already
    * shows or is loading it. The view is blanked before a request is returned.
    */
   private RequestCreator loadIfDifferent(String urlString, ImageView imageView) {
      RequestCreator picassoRequest = null;
      if(this.isImageDifferent(urlString, imageView, true)) {
         picassoRequest = this.loadUrl(urlString);
      }

      return picassoRequest;
   }

   /**
    * Loads with the given priority and no callback; loadImageWithPolicy does the work.
    */
   public final boolean loadImage(String url, ImageView imageView, String desc, Picasso.Priority priority) {
      return this.loadImageWithPriority(url, imageView, desc, priority, (Callback)null);
   }

   /**
    * HIGH priority with a completion callback.
    */
   public final boolean loadImageWithCallback(String url, ImageView imageView, String desc, Callback callback) {
      return this.loadImageWithPriority(url, imageView, desc, Picasso.Priority.HIGH, callback);
   }

   /**
    * Fade on, one retry allowed, no memory policy set on the request.
    */
   public final boolean loadImageWithPriority(String url, ImageView imageView, String desc, Picasso.Priority priority, final Callback callback) {
      return this.loadImageWithPolicy(url, imageView, desc, true, priority, callback, true, (MemoryPolicy)null);
   }

   /**
    * Returns true when a load was started. fade reaches only isImageDifferent, where it decides
    * whether the view is blanked and its shown url forgotten; no fade setting is put on the
    * request. When allowed, a failure retries once with MemoryPolicy.NO_CACHE. The retry passes
    * allowFallback false, so there is no further recursion.
    */
   public final boolean loadImageWithPolicy(final String url, final ImageView imageView, final String desc, boolean fade, Picasso.Priority priority, final Callback callback, boolean allowFallback, final MemoryPolicy policy) {
      if(this.isImageDifferent(url, imageView, fade)) {
         Callback fallbackCallback;
         // A request already made with NO_CACHE gets no retry, since the retry would be the same
         // request.
         if(allowFallback && policy != MemoryPolicy.NO_CACHE) {
            // On failure the load is tried once more without the memory cache.
            fallbackCallback = new Callback() {
               @Override
               public final void onSuccess() {
                  if(callback != null) {
                     callback.onSuccess();
                  }

               }

               @Override
               public final void onError() {
                  if(PicassoImageLoader.this.logger.isWarnEnabled()) {
                     DebugLogger log = PicassoImageLoader.this.logger;
                     (new StringBuilder("failed to load image with memory policy \'")).append(policy).append("\', trying again with MemoryPolicy.NO_CACHE...: ").append(url);
                  }

                  // By the time this runs, the failed LoggingCallback has already cleared the
                  // in-flight tag. That lets isImageDifferent accept the same url again for the
                  // retry.
                  PicassoImageLoader.this.loadImageWithPolicy(url, imageView, desc, fade, priority, callback, false, MemoryPolicy.NO_CACHE);
               }
            };
         } else {
            fallbackCallback = callback;
         }

         if(this.logger.isDebugEnabled()) {
            (new StringBuilder("loading url \'")).append(url).append("\' into imageView: ").append(imageView).append(" for \'").append(desc).append("\' with memoryPolicy: ").append(policy).append("...");
         }

         // The request builder is changed in place, so the memoryPolicy call needs no
         // reassignment.
         RequestCreator picassoRequest = this.loadUrl(url).priority(priority);
         if(policy != null) {
            picassoRequest.memoryPolicy(policy);
         }

         // The callback registers itself in the view's tag; fallbackCallback runs after it has
         // updated the tags.
         picassoRequest.into(imageView, new PicassoImageLoader.LoggingCallback(imageView, url, desc, fallbackCallback));
         return true;
      } else {
         if(this.logger.isVerboseEnabled()) {
            (new StringBuilder("isImageDifferent() says imageView \'")).append(imageView).append("\' is already set from the url \'").append(url).append("\', leaving it.");
         }

         return false;
      }
   }

   /**
    * Loads album art sized for the list or as a preview; a null, empty or already failed url goes
    * straight to the placeholder path. erroredUrls holds the raw url, so a failure at list size
    * also blocks the preview size of the same url.
    */
   private void loadAlbumArtInternal(String urlString, ImageView imageView, String desc, TintingCallback tinting, ImageContext imageContext) {
      if(urlString != null && urlString.length() > 0 && !this.erroredUrls.contains(urlString)) {
         // LIST gets the album art square; any other context gets the screen-sized square.
         String albumArtBitmap = imageContext == ImageContext.LIST?this.toThumbnailUrl(urlString):this.toPreviewUrl(urlString);
         RequestCreator picassoRequest = this.loadIfDifferent(albumArtBitmap, imageView);
         if(picassoRequest != null) {
            if(this.logger.isVerboseEnabled()) {
               (new StringBuilder("loading url \'")).append(albumArtBitmap).append("\' into imageView: ").append(imageView).append("...");
            }

            final TintingCallback hook = tinting;
            // On failure album_placeholder appears in the view, and hook then tints it through
            // TintingCallback.onError. fit waits for the view's size and centerCrop fills it,
            // cropping the overflow.
            picassoRequest.error(R.drawable.album_placeholder).priority(Picasso.Priority.HIGH).centerCrop().fit().into(imageView, new PicassoImageLoader.ReferenceInViewTagCallback(imageView, albumArtBitmap, "album art for albums/tracks list, playlist or search results: " + desc) {
               @Override
               protected final void onSuccessHook() {
                  if(hook != null) {
                     hook.onSuccess();
                  }

               }

               @Override
               protected final void onErrorHook() {
                  (new StringBuilder("error loading url \'")).append(urlString).append("\' to desc \'").append(this.desc).append("\', should have been set with error image \'R.drawable.album_placeholder\', about to colour tint. Adding to mErroredAlbumArtURLs (already size ").append(PicassoImageLoader.this.erroredUrls.size()).append(")...");
                  if(PicassoImageLoader.this.logger.isWarnEnabled()) {
                     DebugLogger log = PicassoImageLoader.this.logger;
                  }

                  if(PicassoImageLoader.placeholderLog.isDebugEnabled()) {
                     DebugLogger log = PicassoImageLoader.placeholderLog;
                  }

                  // The check keeps each url in the list once, even if several views fail on it.
                  if(!PicassoImageLoader.this.erroredUrls.contains(urlString)) {
                     PicassoImageLoader.this.erroredUrls.add(urlString);
                  }

                  if(hook != null) {
                     hook.onError();
                  }

               }
            });
         } else if(this.logger.isVerboseEnabled()) {
            (new StringBuilder("imageView\'s tag says it was set from the url \'")).append(albumArtBitmap).append("\', leaving it.");
         }

      } else {
         if(placeholderLog.isDebugEnabled()) {
            (new StringBuilder("empty URL provided, or we already tried that URL this session and it errored (urlString: \'")).append(urlString).append("\'), desc: \'").append(desc).append("\'");
         }

         // Turns tinting on so the placeholder is tinted when it loads, whatever the uri was.
         if(tinting != null) {
            tinting.enableTint();
         }

         // The placeholder's key carries the tint color, so a view showing the placeholder in
         // another color is reloaded; without tinting the key is just the resource name.
         String urlForTintedPlaceholderImage = appendTintKey("R.drawable.album_placeholder", tinting != null?tinting.colorStateList:null);
         if(this.isImageDifferent(urlForTintedPlaceholderImage, imageView, true)) {
            if(this.logger.isVerboseEnabled()) {
               (new StringBuilder()).append(urlString != null && urlString.length() != 0?"url is in mErroredAlbumArtURL":"called with null url").append(", loading album_placeholder resource into imageView: ").append(imageView);
            }

            // tinting is chained behind LoggingCallback, so the tint is applied after the tags are
            // updated.
            this.loadResource(R.drawable.album_placeholder).centerCrop().fit().priority(Picasso.Priority.HIGH).into(imageView, new PicassoImageLoader.LoggingCallback(imageView, urlForTintedPlaceholderImage, "placeholder album art for albums/tracks list or playlist", tinting));
         } else if(this.logger.isVerboseEnabled()) {
            (new StringBuilder("isImageDifferent() returned false for urlForTintedPlaceholderImage \'")).append(urlForTintedPlaceholderImage).append("\'");
         }
      }
   }

   /**
    * Appends the color for the empty state set, or -1 if the list has none, as a decimal int; a
    * null list leaves the key as it is.
    */
   private static String appendTintKey(String existingCacheKey, ColorStateList colorStateList) {
      String returnValue = existingCacheKey;
      if(colorStateList != null) {
         returnValue = existingCacheKey + "_" + colorStateList.getColorForState(new int[0], -1);
      }

      return returnValue;
   }

   /**
    * Loads a thumbnail-sized image without fade, with the player placeholder on error. The view
    * tags compare and record the raw url, not the sized one, so repeat calls with the same url
    * match. A null or empty url loads the placeholder untracked and calls callback.onSuccess at
    * once, before the placeholder is shown, so callback must be non-null there.
    */
   public final void loadFullscreenImage(final String url, ImageView imageView, String desc, Callback callback) {
      if(url != null && url.length() > 0) {
         String urlForFullscreenImage = this.toThumbnailUrl(url);
         if(this.isImageDifferent(url, imageView, true)) {
            if(this.logger.isDebugEnabled()) {
               this.logger.log(Level.FINE, "loadFullscreenImages", "start - no reuse");
            }

            if(this.logger.isDebugEnabled()) {
               (new StringBuilder("loading url \'")).append(urlForFullscreenImage).append("\' into imageView: ").append(imageView).append(" - thread: ").append(Thread.currentThread().getName());
            }

            // callback is chained, so it runs after the tags are updated.
            this.loadUrl(urlForFullscreenImage).error(R.drawable.album_placeholder_player).priority(Picasso.Priority.HIGH).noFade().centerCrop().fit().into(imageView, new PicassoImageLoader.LoggingCallback(imageView, url, desc, callback));
         }
      } else {
         (new StringBuilder("called with null url, loading album art placeholder \'album_placeholder_player\' into imageView: ")).append(imageView);
         // Loaded with no tags and no callback of its own.
         this.loadResource(R.drawable.album_placeholder_player).priority(Picasso.Priority.HIGH).noFade().centerCrop().fit().into(imageView);
         callback.onSuccess();
      }

   }

   /**
    * Loads a square, preview-sized image into imageView and, when mirrorImageView is given, the
    * same bitmap desaturated into the mirror. The bitmap arrives through a Target wrapped by
    * wrapResizeTarget, so on failure the player placeholder is resized to the square and delivered
    * as a normal bitmap. No view tags are used, so every call loads again.
    */
   public final void loadFullscreenImageWithMirror(String url, final ImageView imageView, final ImageView mirrorImageView, final Callback callback) {

      // The wrapping ForwardingTarget keeps this anonymous Target reachable, since Picasso holds
      // targets weakly.
      Target heroImageTarget = new Target() {
         @Override
         public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

            (new StringBuilder("called with bitmap ")).append(bitmap.getWidth()).append("x").append(bitmap.getHeight()).append(", calling imageView.setImageBitmap()...");
            if(PicassoImageLoader.imageSizingLog.isDebugEnabled()) {
               DebugLogger log = PicassoImageLoader.imageSizingLog;
            }

            if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
               DebugLogger log = FullScreenPlayerActivity.traceLog;
            }

            // The main image is set before callback.onSuccess, so the callback sees it in place.
            imageView.setImageBitmap(bitmap);
            if(PicassoImageLoader.this.logger.isDebugEnabled()) {
               DebugLogger log = PicassoImageLoader.this.logger;
            }

            if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
               DebugLogger log = FullScreenPlayerActivity.traceLog;
            }

            if(FullScreenPlayerActivity.debugLog.isDebugEnabled()) {
               FullScreenPlayerActivity.debugLog.log("PicassoImageDownloader.fetchAlbumArtImageIntoImageViewNoFade().onBitmapLoaded(): " + "imageView.setImageBitmap() done. If callback is set calling onSuccess()...");
            }

            if(callback != null) {
               DebugLogger log;
               if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
                  log = FullScreenPlayerActivity.traceLog;
               }

               callback.onSuccess();
               if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
                  log = FullScreenPlayerActivity.traceLog;
               }
            }

            if(mirrorImageView != null) {
               (new StringBuilder("mirrorImageView is set: \'")).append(mirrorImageView).append("\', setting up rx observable...");
               if(PicassoImageLoader.this.logger.isDebugEnabled()) {
                  DebugLogger log = PicassoImageLoader.this.logger;
               }

               if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
                  DebugLogger log = FullScreenPlayerActivity.traceLog;
               }

               // Saturation 0 makes the filter grey-scale; the mirror shares the bitmap and
               // differs only by the filter.
               ColorMatrix colorMatrix = new ColorMatrix();
               colorMatrix.setSaturation(0.0F);
               ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
               mirrorImageView.setColorFilter(filter);
               mirrorImageView.setImageBitmap(bitmap);
               if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
                  DebugLogger log = FullScreenPlayerActivity.traceLog;
               }
            } else {
               if(PicassoImageLoader.this.logger.isDebugEnabled()) {
                  DebugLogger log = PicassoImageLoader.this.logger;
               }

               if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
                  FullScreenPlayerActivity.traceLog.log("fetchAlbumArtImageIntoImageViewNoFade().onBitmapLoaded()", "mirrorImageView is null.");
               }
            }

         }

         // Reached when the wrapper passes the failure on, which it does when the error drawable
         // holds no bitmap; otherwise the wrapper delivers the resized error bitmap to
         // onBitmapLoaded.
         @Override
         public final void onBitmapFailed(Drawable drawable) {
            if(PicassoImageLoader.this.logger.isErrorEnabled()) {
               PicassoImageLoader.this.logger.error("fetchAlbumArtImageIntoImageViewNoFade().onBitmapFailed()", "picasso failed to generate album art bitmap", new Throwable());
            }

            if(callback != null) {
               callback.onError();
            }

         }

         @Override
         public final void onPrepareLoad(Drawable drawable) {
            (new StringBuilder("called with drawable \'")).append(drawable).append("\'...");
            if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
               DebugLogger log = FullScreenPlayerActivity.traceLog;
            }

            if(PicassoImageLoader.this.logger.isDebugEnabled()) {
               DebugLogger log = PicassoImageLoader.this.logger;
            }

         }
      };

      String requestDesc = null;
      int width = 0;

      try {
         try {
            RequestCreator picassoRequest;
            if(this.logger.isDebugEnabled()) {
               this.logger.log(Level.FINE, "loadFullscreenImages", "start - constructing picassoRequest...");
            }

            if(url != null && url.length() > 0) {
               String previewUrl = this.toPreviewUrl(url);
               picassoRequest = this.loadUrl(previewUrl).error(R.drawable.album_placeholder_player);
               // With a url, the player placeholder shows while loading and again on failure;
               // without one, the resource itself is loaded with no placeholder.
               picassoRequest.placeholder(R.drawable.album_placeholder_player);
               requestDesc = "url \'" + previewUrl + "\'";
            } else {
               picassoRequest = this.loadResource(R.drawable.album_placeholder_player).noPlaceholder();
               requestDesc = "\'R.drawable.album_placeholder_player\'";
            }

            // The square side is the view's shorter side. Before layout that is 0, and 90% of the
            // display width is used instead, e.g. 1080 * 0.9 = 972.
            width = imageView.getWidth() < imageView.getHeight()?imageView.getWidth():imageView.getHeight();
            if(width <= 0) {
               width = (int)((double)this.context.getResources().getDisplayMetrics().widthPixels * 0.9D);
            }

            if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
               DebugLogger log = FullScreenPlayerActivity.traceLog;
            }

            // resizeSize matches the request's square, so a failure's error bitmap is brought to
            // the same size.
            Target resizingTarget = this.wrapResizeTarget(heroImageTarget, "FULLSCREEN_PLAYER", new Integer[]{Integer.valueOf(width), Integer.valueOf(width)});
            if(imageSizingLog.isDebugEnabled()) {
               (new StringBuilder("loading ")).append(requestDesc).append(" into imageView: ").append(imageView).append(" dim: ").append(imageView.getWidth()).append("x").append(imageView.getHeight()).append(", forcing resize(").append(width).append(", ").append(width).append("), thread: ").append(Thread.currentThread().getName());
            }

            if(FullScreenPlayerActivity.traceLog.isDebugEnabled()) {
               DebugLogger log = FullScreenPlayerActivity.traceLog;
            }

            // centerInside with resize keeps the whole image inside the square; skipMemoryCache
            // means the memory cache is neither read nor filled, so each call decodes again.
            picassoRequest.priority(Picasso.Priority.HIGH).noFade().centerInside().resize(width, width).skipMemoryCache().into(resizingTarget);
         } catch (RuntimeException e) {
            // Runtime failures while building the request are reported with the view's size and
            // rethrown; requestDesc is still null if the failure came before it was set.
            CsvJoiner.reportException(new Throwable("loading " + requestDesc + " into imageView: " + imageView + " dim: " + imageView.getWidth() + "x" + imageView.getHeight() + ", width: " + width), e);
            throw e;
         }
      } catch (OutOfMemoryError e) {
         // Running out of memory here is logged and not rethrown.
         DebugLogger.onOutOfMemory();
         this.logger.error("fetchAlbumArtImageIntoImageViewNoFade()", e);
      }

   }

   /**
    * Loads a preview-sized image into target with the player placeholder on error, wrapped so a
    * failure delivers the placeholder resized to the screen square. Without a url, the placeholder
    * resource goes straight into the caller's target, unwrapped, so the caller must keep that
    * target reachable.
    */
   public final void loadMediaMetadataImage(String albumArtUrl, Target target) {
      RequestCreator picassoRequest;
      if(albumArtUrl != null && albumArtUrl.length() > 0) {
         picassoRequest = this.loadUrl(this.toPreviewUrl(albumArtUrl));
         picassoRequest.error(R.drawable.album_placeholder_player);
         target = this.wrapResizeTarget(target, "MEDIAMETADATA", this.getScreenSquareSize());
      } else {
         picassoRequest = this.loadResource(R.drawable.album_placeholder_player);
      }

      picassoRequest.into(target);
   }

   /**
    * Wraps target in a ForwardingTarget that stays in liveTargets until the load ends. Success and
    * preparation pass straight through. A failure delivers a bitmap instead: the error bitmap
    * as-is when it fits resizeSize, otherwise a copy resized on a computation thread and kept in
    * resizedBitmapCache under cacheKey.
    */
   private Target wrapResizeTarget(final Target target, final String cacheKey, final Integer[] resizeSize) {
      if(SupaPassPlayerApplication.traceLog.isDebugEnabled()) {
         DebugLogger log = SupaPassPlayerApplication.traceLog;
      }

      return new PicassoImageLoader.ForwardingTarget((byte)0) {
         @Override
         public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            target.onBitmapLoaded(bitmap, loadedFrom);
            // super runs after the delegate call, so the wrapper leaves liveTargets only once the
            // result has been passed on.
            super.onBitmapLoaded(bitmap, loadedFrom);
         }

         @Override
         public final void onBitmapFailed(Drawable drawable) {
            if(PicassoImageLoader.imageSizingLog.isDebugEnabled()) {
               DebugLogger log = imageSizingLog;
               StringBuilder message = (new StringBuilder("called for cacheKey \'")).append(cacheKey).append("\' with drawable ");
               String drawableDesc;
               if(drawable == null) {
                  drawableDesc = "null";
               } else {
                  StringBuilder drawableBuilder = (new StringBuilder()).append(drawable);
                  String bitmapDesc;
                  if(!(drawable instanceof BitmapDrawable)) {
                     bitmapDesc = "";
                  } else {
                     BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
                     bitmapDesc = " containing bitmap " + bitmapDrawable.getBitmap().getWidth() + "x" + bitmapDrawable.getBitmap().getHeight();
                  }

                  drawableDesc = drawableBuilder.append(bitmapDesc).toString();
               }

               message.append(drawableDesc);
            }

            // A cache hit skips the drawable entirely and reuses the bitmap resized for an earlier
            // failure under the same key.
            final Bitmap alreadyResized = (Bitmap)PicassoImageLoader.this.resizedBitmapCache.get(cacheKey);

            if(alreadyResized == null) {
               // The error drawable is cast to BitmapDrawable, so the request must carry a
               // bitmap-backed error drawable.
               Bitmap errorBitmap = ((BitmapDrawable)drawable).getBitmap();

               if(errorBitmap != null) {
                  // The bitmap fits when neither side exceeds the target: a 500x500 placeholder
                  // with a 972x972 size goes out unchanged, while a 1200x1200 one is resized to
                  // 972x972.
                  if(errorBitmap.getWidth() <= resizeSize[0].intValue() && errorBitmap.getHeight() <= resizeSize[1].intValue()) {
                     if(PicassoImageLoader.this.logger.isDebugEnabled()) {
                        DebugLogger log = PicassoImageLoader.this.logger;
                     }

                     target.onBitmapLoaded(errorBitmap, (Picasso.LoadedFrom) null);
                  } else {
                     // ResizeTransformation takes the height first, hence index 1 before index 0.
                     // The transform runs on the computation scheduler, and the result is cached
                     // and delivered on the main thread.
                     PicassoImageLoader.transformObservable(errorBitmap, Arrays.asList(new Transformation[]{new PicassoImageLoader.ResizeTransformation(resizeSize[1].intValue(), resizeSize[0].intValue())})).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(new Observer() {
                        @Override
                        public final void onNext(Object o) {
                           this.cacheAndSet((Bitmap)o);
                        }

                        // A failed resize is only logged; the wrapped target then gets no result.
                        @Override
                        public final void onError(Throwable throwable) {
                           if(PicassoImageLoader.this.logger.isErrorEnabled()) {
                              PicassoImageLoader.this.logger.error("ResizeAndCacheErrorImageTargetWrapper.onError()", "error scaling error bitmap for cacheKey \'" + cacheKey + "\'", throwable);
                           }

                        }

                        private void cacheAndSet(Bitmap resized) {
                           PicassoImageLoader.this.resizedBitmapCache.put(cacheKey, resized);
                           target.onBitmapLoaded(resized, (Picasso.LoadedFrom) null);
                        }

                        @Override
                        public final void onCompleted() {
                        }
                     });
                  }
               } else {
                  if(PicassoImageLoader.this.logger.isErrorEnabled()) {
                     PicassoImageLoader.this.logger.error("ResizeAndCacheErrorImageTargetWrapper.onBitmapFailed()", "called with Drawable with null bitmap", new Throwable());
                  }

                  // A drawable without a bitmap cannot be resized, so the failure itself is passed
                  // on.
                  target.onBitmapFailed(drawable);
               }
            } else {
               if(PicassoImageLoader.this.logger.isDebugEnabled()) {
                  DebugLogger log = PicassoImageLoader.this.logger;
                  (new StringBuilder("resized bitmap found in cache under key \'")).append(cacheKey).append("\'");
               }

               target.onBitmapLoaded(alreadyResized, (Picasso.LoadedFrom) null);
            }

            // The wrapper detaches now even if a resize is pending; the observer still holds the
            // wrapped target.
            super.onBitmapFailed(drawable);
         }

         @Override
         public final void onPrepareLoad(Drawable drawable) {
            target.onPrepareLoad(drawable);
            super.onPrepareLoad(drawable);
         }
      };
   }

   /**
    * Loads a thumbnail-sized image scaled inside the notification large icon size, bypassing the
    * memory cache. Only the url path is wrapped, so a failure there delivers the placeholder at
    * icon size.
    */
   public final void loadNotificationImage(String artUrl, Target target) {
      // The size is fetched first because both the debug message and the resize use it.
      Integer[] size = this.getNotificationLargeIconSize();
      if(this.logger.isDebugEnabled()) {
         (new StringBuilder("loading url \'")).append(artUrl).append("\', resizing to ").append(size[0]).append("x").append(size[1]).append(" into target: ").append(target).append(". Thread: ").append(Thread.currentThread().getName());
      }

      RequestCreator picassoRequest;
      if(artUrl != null && artUrl.length() > 0) {
         picassoRequest = this.loadUrl(this.toThumbnailUrl(artUrl));
         picassoRequest.error(R.drawable.album_placeholder_player);
         target = this.wrapResizeTarget(target, "NOTIFICATION_LARGE", size);
      } else {
         picassoRequest = this.loadResource(R.drawable.album_placeholder_player);
      }

      picassoRequest.centerInside().resize(size[0].intValue(), size[1].intValue()).skipMemoryCache().into(target);
   }

   /**
    * Same steps as loadNotificationImage, but with the media metadata icon size and a
    * preview-sized url, resized error bitmaps being cached under "MEDIAMETADATA_ICON".
    */
   public final void loadMediaMetadataSized(String artUrl, Target target) {
      Integer[] size = this.getMediaMetadataIconSize();
      if(this.logger.isDebugEnabled()) {
         (new StringBuilder("loading url \'")).append(artUrl).append("\', resizing to ").append(size[0]).append("x").append(size[1]).append(" into target: ").append(target).append(". Thread: ").append(Thread.currentThread().getName());
      }

      RequestCreator picassoRequest;
      if(artUrl != null && artUrl.length() > 0) {
         picassoRequest = this.loadUrl(this.toPreviewUrl(artUrl));
         picassoRequest.error(R.drawable.album_placeholder_player);
         target = this.wrapResizeTarget(target, "MEDIAMETADATA_ICON", size);
      } else {
         picassoRequest = this.loadResource(R.drawable.album_placeholder_player);
      }

      picassoRequest.centerInside().resize(size[0].intValue(), size[1].intValue()).skipMemoryCache().into(target);
   }

   /**
    * Applies each transformation to the previous one's output in list order; an empty list returns
    * source itself.
    */
   private static final Bitmap applyTransformations(Bitmap source, List<Transformation> transformations) {
      for(Transformation transformation : transformations) {
         source = transformation.transform(source);
      }

      return source;
   }

   /**
    * Returns a cold Observable: nothing is transformed until subscription. Each subscription runs
    * the whole chain on the thread it subscribes on, receiving one bitmap and then completion. The
    * same source bitmap is used for every subscription.
    */
   public static final Observable<Bitmap> transformObservable(final Bitmap source, final List<Transformation> transformations) {

      Observable transformingObservable = Observable.create(new Observable.OnSubscribe() {
         @Override
         public final void call(Object o) {
            this.emit((Subscriber)o);
         }

         private void emit(Subscriber<? super Bitmap> subscriber) {
            DebugLogger log;
            if(PicassoImageLoader.transformLog.isDebugEnabled()) {
               log = PicassoImageLoader.transformLog;
            }

            // Runs on the subscribing thread; wrapResizeTarget puts that on the computation
            // scheduler.
            Bitmap newBitmap = PicassoImageLoader.applyTransformations(source, transformations);
            if(PicassoImageLoader.transformLog.isDebugEnabled()) {
               log = PicassoImageLoader.transformLog;
               (new StringBuilder("transform() done, calling subscriber.onNext()... (")).append(subscriber).append(")");
            }

            subscriber.onNext(newBitmap);
            if(PicassoImageLoader.transformLog.isDebugEnabled()) {
               log = PicassoImageLoader.transformLog;
               (new StringBuilder("calling subscriber.onCompleted()... (")).append(subscriber).append(")");
            }

            subscriber.onCompleted();
            if(PicassoImageLoader.transformLog.isDebugEnabled()) {
               log = PicassoImageLoader.transformLog;
            }

         }
      });
      if(transformLog.isDebugEnabled()) {
         (new StringBuilder("created transformingObservable from new Observable.OnSubscribe: ")).append(transformingObservable);
      }

      return transformingObservable;
   }

   /**
    * Returns the statistics snapshot of the context's Picasso instance dumped as text, covering
    * every request made through that instance rather than this loader alone.
    */
   @Override
   public final String getStats() {
      StringWriter stats = new StringWriter();
      Picasso.with(this.context).getSnapshot().dump(new PrintWriter(stats));
      return stats.toString();
   }

   /**
    * Callback that owns the view's picasso-target tag for one load. Three flags make the first of
    * success, error or cancel final, and later calls are ignored. Tags change only when release2
    * confirms that this callback still owns the view, so a stale callback on a reused view changes
    * nothing.
    */
   public abstract static class ReferenceInViewTagCallback extends ReferenceInViewTag<Callback> implements Callback {

      /**
       * Read by isImageDifferent to report how long a replaced callback had been pending.
       */
      public final long createdAtMs = System.currentTimeMillis();
      private boolean failed = false;
      private boolean succeeded = false;
      private boolean cancelled = false;

      public ReferenceInViewTagCallback(ImageView imageView, String url, String desc, Callback callback) {
         super(imageView, url, desc, callback);
      }

      public ReferenceInViewTagCallback(ImageView imageView, String url, String desc) {
         this(imageView, url, desc, (Callback)null);
      }

      /**
       * Ignored after a cancel or error. On success it clears the in-flight mark, runs the hook,
       * then runs the chained callback.
       */
      @Override
      public final void onSuccess() {
         DebugLogger log;
         if(!this.cancelled && !this.failed) {
            this.succeeded = true;
            View view = this.getView2();
            if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("called for desc: \'")).append(this.desc).append("\', view: ").append(view);
            }

            // When release2 returns false, another load now owns the view, so no tag, hook or
            // chained callback is touched; succeeded stays true regardless.
            if(this.release2()) {
               if(viewTagLog.isDebugEnabled()) {
                  log = viewTagLog;
                  (new StringBuilder("release() returned true for desc: \'")).append(this.desc).append("\'");
               }

               // Only success records this.url as the shown url. This lets a later
               // isImageDifferent call with the same url return false.
               if(view != null) {
                  view.setTag(R.string.view_tag_image_url_in_flight, null);
                  view.setTag(R.string.view_tag_image_url, this.url);
               }

               this.onSuccessHook();
               if(this.chained != null) {
                  this.chained.onSuccess();
               }
            } else if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("release() returned false for desc: \'")).append(this.desc).append("\'");
            }

         }
      }

      protected abstract void onSuccessHook();

      /**
       * Ignored after a cancel or success. On error it clears only the in-flight mark, leaving the
       * shown-url tag as isImageDifferent left it, then runs the hook and the chained callback.
       */
      @Override
      public final void onError() {
         DebugLogger log;
         if(!this.cancelled && !this.succeeded) {
            this.failed = true;
            View view = this.getView2();
            if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("called for desc: \'")).append(this.desc).append("\', view: ").append(view);
            }

            if(this.release2()) {
               if(viewTagLog.isDebugEnabled()) {
                  log = viewTagLog;
                  (new StringBuilder("release() returned true for desc: \'")).append(this.desc).append("\'");
               }

               if(view != null) {
                  view.setTag(R.string.view_tag_image_url_in_flight, null);
               }

               this.onErrorHook();
               if(this.chained != null) {
                  this.chained.onError();
               }
            } else if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("release() returned false for desc: \'")).append(this.desc).append("\'");
            }

         }
      }

      protected abstract void onErrorHook();

      /**
       * Marks this callback cancelled and, when it still owns the view, clears the in-flight mark.
       * It runs no hook or chained callback and does not stop Picasso's request; isImageDifferent
       * calls cancelRequest for that.
       */
      public final void cancel(String reason) {
         DebugLogger log;
         if(!this.failed && !this.succeeded) {
            this.cancelled = true;
            View view = this.getView2();
            if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("called with reason \'")).append(reason).append("\' for desc: \'").append(this.desc).append("\', view: ").append(view);
            }

            if(this.release2()) {
               if(view != null) {
                  view.setTag(R.string.view_tag_image_url_in_flight, null);
               }
            } else if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("release() returned false for desc: \'")).append(this.desc).append("\'");
            }

         }
      }
   }

   /**
    * Concrete callback whose hooks only log: success at debug level, and failure at SEVERE with
    * url, desc and view.
    */
   public static final class LoggingCallback extends PicassoImageLoader.ReferenceInViewTagCallback {
      private static final DebugLogger log = new DebugLogger("PicassoLoggingCallback");

      public LoggingCallback(ImageView imageView, String url, String desc) {
         this(imageView, url, desc, (Callback)null);
      }

      public LoggingCallback(ImageView imageView, String url, String desc, Callback callback) {
         super(imageView, url, desc, callback);
         if(log.isDebugEnabled()) {
            (new StringBuilder("called with imageView \'")).append(imageView).append("\', getView(): ").append(this.getView2()).append(", this: ").append(this);
         }

      }

      @Override
      protected final void onSuccessHook() {
         if(log.isDebugEnabled()) {
            (new StringBuilder("success, url: \'")).append(this.url).append("\', getView(): ").append(this.getView2()).append(", this: ").append(this);
         }

      }

      @Override
      protected final void onErrorHook() {
         Level level = Level.SEVERE;
         if(log.isLoggable(level)) {
            log.log(level, "LoggingReferenceInViewTagCallback.onErrorImpl()", "error loading url: \'" + this.url + "\' for \'" + this.desc + "\' into " + "getView(): " + this.getView2());
         }

      }
   }

   /**
    * Target that adds itself to the static liveTargets on construction and removes itself once a
    * bitmap or a failure arrives, keeping it reachable while Picasso holds it weakly. Subclasses
    * override the callbacks and call super last to detach.
    */
   public static class ForwardingTarget implements Target {
      private Target delegate = null;

      private ForwardingTarget() {
         liveTargets.add(this);
      }

      /**
       * Ignores its byte and runs the private constructor, so every instance is registered.
       */
      public ForwardingTarget(byte marker) {
         this();
      }

      private void detach() {
         liveTargets.remove(this);
      }

      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
         if(this.delegate != null) {
            this.delegate.onBitmapLoaded(bitmap, from);
         }

         this.detach();
      }

      @Override
      public void onBitmapFailed(Drawable errorDrawable) {
         if(this.delegate != null) {
            this.delegate.onBitmapFailed(errorDrawable);
         }

         this.detach();
      }

      /**
       * No detach here, since a load or failure still follows preparation.
       */
      @Override
      public void onPrepareLoad(Drawable placeholderDrawable) {
         if(this.delegate != null) {
            this.delegate.onPrepareLoad(placeholderDrawable);
         }

      }
   }

   /**
    * Tints the album art view after a load. A successful image is tinted only when tinting is
    * enabled; otherwise, on API 21 and above, any earlier tint is cleared from the reused view. A
    * failure, which shows the placeholder, is always tinted.
    */
   static final class TintingCallback implements Callback {
      private final ColorStateList colorStateList;
      private final boolean mutateDrawable;
      private final String desc;
      private final ImageView imageView;
      private boolean tintEnabled;

      /**
       * tintEnabled starts true when there is no art uri, so the placeholder is tinted.
       */
      TintingCallback(ImageView imageView, String desc, boolean tintEnabled, ColorStateList colorStates, boolean mutateDrawable) {
         if(PicassoImageLoader.tintLog.isDebugEnabled()) {
            DebugLogger log = PicassoImageLoader.tintLog;
            (new StringBuilder("called with colorStateList: \'")).append(colorStates).append("\' and imageView: ").append(imageView).append(", mutateDrawable: ").append(mutateDrawable);
         }

         this.tintEnabled = tintEnabled;
         this.colorStateList = colorStates;
         this.mutateDrawable = mutateDrawable;
         this.desc = desc;
         this.imageView = imageView;
      }

      private final void applyTint() {
         if(PicassoImageLoader.tintLog.isDebugEnabled()) {
            DebugLogger log = PicassoImageLoader.tintLog;
            (new StringBuilder("setting tint from colorStateList: \'")).append(this.colorStateList).append("\' on imageView: ").append(this.imageView).append(" desc: \'").append(this.desc).append("\'...");
         }

         // mutateDrawable is passed along with the colors unchanged.
         UiUtils.setTintList2(this.imageView, this.colorStateList, this.mutateDrawable);
      }

      private final void clearTint() {
         if(PicassoImageLoader.tintLog.isDebugEnabled()) {
            DebugLogger log = PicassoImageLoader.tintLog;
            (new StringBuilder("clearing tint on imageView: ")).append(this.imageView).append(", desc: \'").append(this.desc).append("\'...");
         }

         UiUtils.setTintList2(this.imageView, (ColorStateList)null, this.mutateDrawable);
      }

      @Override
      public final void onSuccess() {
         if(this.tintEnabled) {
            this.applyTint();
         } else if(Build.VERSION.SDK_INT >= 21) {
            this.clearTint();
         }

      }

      @Override
      public final void onError() {
         this.applyTint();
      }

      /**
       * Called on the placeholder path before loading, so even a callback created for a real uri
       * tints the placeholder.
       */
      public final void enableTint() {
         this.tintEnabled = true;
      }
   }

   // Scales a bitmap to the target size, cropping the centre when the aspect ratios differ.
   public static final class ResizeTransformation implements Transformation {
      private int targetHeight;
      private int targetWidth;

      public ResizeTransformation(int height, int width) {
         this.targetHeight = height;
         this.targetWidth = width;
      }

      /**
       * Equal ratios scale straight to the target. A wider source, e.g. 1000x500 to 300x300, is
       * scaled to 600x300 and cropped from x = (600 - 300) / 2 = 150. A taller source, e.g.
       * 500x1000, is scaled to 300x600 and cropped from y = 150.
       */
      @Override
      public final Bitmap transform(Bitmap original) {
         double sourceRatio = (double)original.getWidth() / original.getHeight();
         double targetRatio = (double)this.targetWidth / this.targetHeight;
         if(PicassoImageLoader.downloaderLog.isDebugEnabled()) {
            DebugLogger log = PicassoImageLoader.downloaderLog;
            (new StringBuilder("resizing bitmap from ")).append(original.getWidth()).append("x").append(original.getHeight()).append(" ratio ").append(sourceRatio).append(" to ").append(this.targetWidth).append("x").append(this.targetHeight).append(" ratio ").append(targetRatio).append("...");
         }

         Bitmap result;
         // Exact double comparison, so only identical ratios skip the crop.
         if(targetRatio == sourceRatio) {
            result = Bitmap.createScaledBitmap(original, this.targetWidth, this.targetHeight, true);
         } else {
            int interimWidth;
            int interimHeight;
            Bitmap interimBitmap;
            Bitmap newBitmap2;
            if(sourceRatio > targetRatio) {
               interimWidth = (int)((double)this.targetHeight * sourceRatio);
               interimHeight = this.targetHeight;
               if(PicassoImageLoader.downloaderLog.isDebugEnabled()) {
                  DebugLogger log = PicassoImageLoader.downloaderLog;
                  (new StringBuilder("source is wider than target, creating interimBitmap of ")).append(interimWidth).append("x").append(interimHeight).append("...");
               }

               interimBitmap = Bitmap.createScaledBitmap(original, interimWidth, interimHeight, true);
               newBitmap2 = Bitmap.createBitmap(interimBitmap, (interimWidth - this.targetWidth) / 2, 0, this.targetWidth, this.targetHeight);
            } else {
               interimWidth = this.targetWidth;
               interimHeight = (int)((double)this.targetWidth / sourceRatio);
               if(PicassoImageLoader.downloaderLog.isDebugEnabled()) {
                  DebugLogger log = PicassoImageLoader.downloaderLog;
                  (new StringBuilder("source is taller than target, creating interimBitmap of ")).append(interimWidth).append("x").append(interimHeight).append("...");
               }

               interimBitmap = Bitmap.createScaledBitmap(original, interimWidth, interimHeight, true);
               newBitmap2 = Bitmap.createBitmap(interimBitmap, 0, (interimHeight - this.targetHeight) / 2, this.targetWidth, this.targetHeight);
            }

            if(PicassoImageLoader.downloaderLog.isDebugEnabled()) {
               DebugLogger log = PicassoImageLoader.downloaderLog;
               (new StringBuilder("returning newBitmap of ")).append(newBitmap2.getWidth()).append("x").append(newBitmap2.getHeight()).append("...");
            }

            result = newBitmap2;
         }

         return result;
      }

      @Override
      public final String key() {
         return "RESIZE";
      }
   }

   /**
    * Base for state tied to one ImageView load. On construction it stores itself in the view's
    * picasso-target tag and holds the view only through a WeakReference, so a pending callback
    * does not keep a discarded view alive. release2 later decides whether this instance still owns
    * the tag.
    */
   abstract static class ReferenceInViewTag<T> {
      final String url;
      final T chained;
      protected final String desc;
      WeakReference<ImageView> viewRef = null;
      private boolean imageTagOverridden = false;

      public ReferenceInViewTag(ImageView imageView, String url, String desc, T chained) {
         String previousUrl = null;
         String previousDesc = null;
         DebugLogger log;
         if(viewTagLog.isDebugEnabled()) {
            log = viewTagLog;
            (new StringBuilder("ReferenceInViewTag constructor(\'")).append(desc).append("\')");
            (new StringBuilder("called for imageView: ")).append(CsvJoiner.describeView(imageView)).append(", this ReferenceInViewTag: ").append(this);
            new Throwable();
         }

         String currentTag = (String)imageView.getTag(R.string.view_tag_image_url);
         Object currentObject = imageView.getTag(R.string.view_tag_picasso_target);
         // A previous owner of the tag is logged. When its url differs, Picasso's request on the
         // view is cancelled; a same-url owner is only logged.
         if(currentObject != null) {
            if(currentObject instanceof ReferenceInViewTag) {
               previousUrl = ((ReferenceInViewTag)currentObject).url;
               previousDesc = ((ReferenceInViewTag)currentObject).desc;
               if(previousUrl != null && !previousUrl.equals(currentTag) && viewTagLog.isErrorEnabled()) {
                  viewTagLog.error("ReferenceInViewTag constructor(\'" + desc + "\')", "view \'" + CsvJoiner.describeView(imageView) + "\' already had picasso target tag set with desc \'" + previousDesc + "\' and url \'" + previousUrl + "\'. " + "view_tag_image_url: \'" + currentTag + "\', " + "view_tag_image_url_in_flight: " + imageView.getTag(R.string.view_tag_image_url_in_flight), new Throwable());
               }
            }

            if(url != null && url.equals(previousUrl)) {
               if(viewTagLog.isErrorEnabled()) {
                  viewTagLog.error("ReferenceInViewTag constructor(\'" + desc + "\')", "view \'" + CsvJoiner.describeView(imageView) + "\' already had picasso target tag set for the same url. " + "Previous desc: \'" + previousDesc + "\', this desc: \'" + desc + "\', url: \'" + previousUrl + "\'", new Throwable());
               }
            } else {
               if(viewTagLog.isErrorEnabled()) {
                  viewTagLog.error("ReferenceInViewTag constructor(\'" + desc + "\')", "view \'" + CsvJoiner.describeView(imageView) + "\' already had picasso target tag set under \'view_tag_picasso_target\' for " + "different url, cancelling it. " + "Previous desc: \'" + previousDesc + "\'.", new Throwable());
               }

               Picasso.with(imageView.getContext()).cancelRequest(imageView);
            }
         }

         if(viewTagLog.isDebugEnabled()) {
            log = viewTagLog;
            (new StringBuilder("ReferenceInViewTag constructor(\'")).append(desc).append("\')");
            (new StringBuilder("setting view_tag_picasso_target of \'")).append(CsvJoiner.describeView(imageView)).append("\': ").append(this);
         }

         // Registered before the fields are set, so this instance becomes the view's current owner
         // at once.
         imageView.setTag(R.string.view_tag_picasso_target, this);
         this.url = url;
         this.viewRef = new WeakReference<>(imageView);
         this.chained = chained;
         this.desc = desc;
         // A chained callback that is itself a ReferenceInViewTag has lost the view tag to this
         // one. It is flagged so that its release2 succeeds without checking the tag.
         if(this.chained instanceof ReferenceInViewTag) {
            if(viewTagLog.isDebugEnabled()) {
               log = viewTagLog;
               (new StringBuilder("chain is a ReferenceInViewTag, setting its imageTagOverridden to true - desc \'")).append(((ReferenceInViewTag)this.chained).desc).append("\'");
            }

            ((ReferenceInViewTag)this.chained).imageTagOverridden = true;
         }

      }

      /**
       * Returns true, clearing the tag, when the view's picasso-target tag is this instance, and
       * returns true without any check when flagged as overridden. Returns false when the view has
       * been collected, the tag is already empty, or a newer load owns it; callers then leave the
       * view alone.
       */
      final boolean release2() {
         boolean returnValue;
         if(this.imageTagOverridden) {
            if(viewTagLog.isDebugEnabled()) {
               DebugLogger log = viewTagLog;
               (new StringBuilder("imageTagOverridden is true for desc \'")).append(this.desc).append("\'");
            }

            returnValue = true;
         } else {
            View view = this.getView2();
            if(view != null) {
               Object viewTag = view.getTag(R.string.view_tag_picasso_target);
               if(viewTag != null) {
                  if(viewTag == this) {
                     if(viewTagLog.isDebugEnabled()) {
                        DebugLogger log = viewTagLog;
                        (new StringBuilder("clearing view_tag_picasso_target on view \'")).append(CsvJoiner.describeView(view)).append("\' for desc \'").append(this.desc).append("\'");
                     }

                     view.setTag(R.string.view_tag_picasso_target, null);
                     returnValue = true;
                  } else {
                     String tagToString = viewTag.toString();
                     if(viewTag instanceof ReferenceInViewTag) {
                        tagToString = ((ReferenceInViewTag)viewTag).desc;
                     }

                     if(viewTagLog.isErrorEnabled()) {
                        viewTagLog.error("ReferenceInViewTag.release()", "ImageView \'" + CsvJoiner.describeView(view) + "\' view_tag_picasso_target tag does not " + "reference this ReferenceInViewTag (\'" + this.desc + "\') but \'" + tagToString + "\'.", new Throwable());
                     }

                     returnValue = false;
                  }
               } else {
                  DebugLogger log;
                  if(viewTagLog.isWarnEnabled()) {
                     log = viewTagLog;
                     (new StringBuilder("ImageView \'")).append(CsvJoiner.describeView(view)).append("\' view_tag_picasso_target tag is null.");
                     new Throwable();
                  }

                  returnValue = false;
               }
            } else {
               if(viewTagLog.isErrorEnabled()) {
                  viewTagLog.error("ReferenceInViewTag.release()", "could not clear tag on view for desc \'" + this.desc + "\' because getView() returned " + "null.", new Throwable());
               }

               returnValue = false;
            }
         }

         return returnValue;
      }

      /**
       * Null once the view has been garbage collected.
       */
      final View getView2() {
         return (View)this.viewRef.get();
      }
   }
}
