/*
 * Binds one media item to an artist list row, reusing a recycled row View when one is passed in.
 * The first bind of a View inflates the artist layout and stores a new ArtistViewHolder as the
 * View's tag. Later binds read that holder back, so its fields carry state from one bind of the
 * same row to the next. Each bind sets the artist name and compares the icon URL with the URLs the
 * holder remembers to decide whether to start, skip or cancel an image load. It also installs a
 * click listener that asks the fragment listener to play the item.
 */
package unnamed;

import com.squareup.picasso.Picasso;
import android.app.Activity;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;

import java.lang.ref.WeakReference;

public class ArtistViewHolder {

    private static final DebugLogger LOG = new DebugLogger(ArtistViewHolder.class.getSimpleName());

    /**
     * artistImage is the target that loadArtistImage fills and that Picasso's cancelRequest is
     * keyed on.
     */
    ImageView artistImage;
    WeakReference<TextView> artistNameRef;
    /**
     * lastSetImage and inflightImageUrl remember URLs for this row across binds; bindView compares
     * each new icon URL with them so a URL already requested is not requested again.
     */
    String lastSetImage = null;
    String inflightImageUrl = null;
    /**
     * Title of the item bound most recently, read back on the next bind of this row only for its
     * debug message.
     */
    String artistTitle = null;

    public static View bindView(
            final Activity activity,
            final MainContentFragment.MediaFragmentListener listener,
            View convertView,
            ViewGroup parent,
            final MediaBrowserCompat.MediaItem mediaItem,
            MediaDescriptionCompat description,
            PicassoImageLoader picassoImageDownloader
         ) {

        ArtistViewHolder holder;
        // A null convertView means there is no row to reuse; otherwise the View must have come
        // from this method, because its tag is cast straight to ArtistViewHolder.
        if(convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.media_list_item_artist, parent, false);
            holder = new ArtistViewHolder();

            holder.artistImage = (ImageView)convertView.findViewById(R.id.artist_image);
            holder.artistNameRef = new WeakReference<TextView>((TextView)convertView.findViewById(R.id.artist_name));
            // Keeping the holder as the tag lets the recycled-View branch reach the image and name
            // views again without another findViewById.
            convertView.setTag(holder);
            if (LOG.isDebugEnabled()) {
                new StringBuilder("called with description: '").append(description)
                        .append("', convertView null, inflated View: ").append(CsvJoiner.join(convertView))
                        .append(", holder.mImageView: ").append(CsvJoiner.join(holder.artistImage));
            }
        }
        else {
            holder = (ArtistViewHolder) convertView.getTag();
            if (LOG.isDebugEnabled()) {
                new StringBuilder("called with description: '").append(description).append("', convertView '")
                        .append(CsvJoiner.join(convertView)).append("' had holder '").append(CsvJoiner.join(holder))
                        .append("' for '").append(holder.artistTitle).append("', holder.lastSetImage: '")
                        .append(holder.lastSetImage).append("'");
            }
        }

        // The item must have a non-null title, since toString is called on it directly.
        holder.artistTitle = description.getTitle().toString();
        holder.artistNameRef.get().setText(description.getTitle());

        Uri imageUri = description.getIconUri();
        if (null != imageUri) {
            String imageUrl = imageUri.toString();
            // Traced with both remembered URLs null: a URL "u" starts a load and records "u" as in
            // flight; a second bind with "u" finds it in flight and does nothing; a URL equal to
            // lastSetImage cancels any pending request instead of loading.
            if(imageUrl != null && imageUrl.length() > 0) {
                if (!imageUrl.equals(holder.lastSetImage)) {
                    if (!imageUrl.equals(holder.inflightImageUrl)) {
                        if (LOG.isDebugEnabled()) {
                            new StringBuilder("calling picassoImageDownloader.fetchArtistImageForListInto() to load artist image for '")
                                    .append(description.getTitle()).append("' from uri: '").append(imageUri)
                                    .append("'. holder.lastSetImage: '").append(holder.lastSetImage)
                                    .append("', holder.inflightImageUrl: '").append(holder.inflightImageUrl)
                                    .append("'. Thread: ").append(Thread.currentThread().getName());
                        }
                        // The URL is recorded before the load starts, so a rebind that arrives
                        // while the load runs takes the leaving-it path instead of issuing a
                        // second request.
                        holder.inflightImageUrl = imageUrl;
                        picassoImageDownloader.loadArtistImage(imageUrl, holder.artistImage, description.getTitle().toString());
                    }
                    else if (LOG.isDebugEnabled()) {
                        new StringBuilder("inflightImageUrl ('").append(holder.inflightImageUrl)
                                .append("') or lastSetImage ('").append(holder.lastSetImage)
                                .append("') matches url for '").append(description.getTitle()).append("' ('")
                                .append(imageUrl).append("'), leaving it");
                    }
                }
                else {
                    if (LOG.isDebugEnabled()) {
                        new StringBuilder("lastSetImage ('").append(holder.lastSetImage).append("') matches url for '")
                                .append(description.getTitle()).append("' ('").append(imageUrl).append("'), leaving it");
                    }
                    if (holder.inflightImageUrl != null) { // an image could be loading, so cancel it
                        holder.inflightImageUrl = null;
                        // Picasso cancels by target ImageView, so this stops whatever request
                        // currently targets this row's image.
                        Picasso.with(activity.getApplicationContext()).cancelRequest(holder.artistImage);
                    }
                }
            }
            else {
                if (LOG.isDebugEnabled()) {
                    new StringBuilder("URI was not null but uri.toString() is null/empty: ").append(imageUri);
                }
                // A URI whose string is empty is handled like a missing URI: both remembered URLs
                // are cleared so the next real URL counts as new, and the loader is called with a
                // null URL and null title for this row's image.
                holder.inflightImageUrl = null;
                holder.lastSetImage = null;

                picassoImageDownloader.loadArtistImage((String)null, holder.artistImage, null);
            }
        }
        else {
            // Unlike the other messages in this method, this one is logged without an
            // isDebugEnabled check.
            LOG.log("", "Artist '" + description.getTitle() + "' has empty avatar image url: '" + description.getIconUri() + "'");
            holder.inflightImageUrl = null;
            holder.lastSetImage = null;

            picassoImageDownloader.loadArtistImage((String)null, holder.artistImage, null);

        }

        if (LOG.isDebugEnabled()) {
            new StringBuilder("setting new onClickListener to convertView: ").append(convertView).append(" for item: ")
                    .append(mediaItem.getMediaId());
        }

        convertView.setOnClickListener(new View.OnClickListener() { // need a new listener because each row has its own item
            @Override
            public final void onClick(View view) {
                if (LOG.isDebugEnabled()) {
                    new StringBuilder("called on OnClickListener '").append(this).append("' with view: ").append(view);
                }

                MainContentFragment.logRenderChannel("ArtistMediaItemViewHolder.onClickListener()", "called on OnClickListener '"+this+"' with view: "+view);

                // mediaItem is the parameter captured by this bind, and setOnClickListener
                // replaces the previous listener, so a click plays the item bound to the row most
                // recently.
                listener.playMediaItem(mediaItem);
            }
        });
        if (LOG.isDebugEnabled()) {
            new StringBuilder("done. Returning view: ").append(convertView);
        }
        // The returned View carries the holder as its tag, ready to be passed back in as
        // convertView.
        return convertView;
    }
}
