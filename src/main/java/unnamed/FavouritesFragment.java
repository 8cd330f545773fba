/*
 * Lists favourite tracks using the artists list layout with a favourites footer. FavouritesAdapter
 * is an ArrayAdapter that builds each row with a PlaylistTrackViewHolder, reusing the holder kept
 * in a recycled view's tag. Because it holds no artist colours, it passes false for every
 * colour-dependent option, and the fragment always creates it with placeholders enabled.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import java.util.ArrayList;

public final class FavouritesFragment extends MediaBrowserFragment {

    @Override
    protected final Class<? extends MediaBrowserFragment.BrowserAdapter> getAdapterClass() {
        return FavouritesAdapter.class;
    }

    @Override
    protected final BrowserAdapter newAdapter(Context context) {
        return new FavouritesAdapter(context, true);
    }

    @Override
    protected final void onInflateHeader(ViewGroup rootView, LayoutInflater inflater) {
    }

    @Override
    protected final int getRootViewLayoutId() {
        return R.layout.fragment_list_artists;
    }

    @Override
    protected final int getFooterLayoutId() {
        return R.layout.media_list_footer_favourites;
    }

    @Override
    protected final String updateTitle2() {
        return "Favourites";
    }

    public static final class FavouritesAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> implements MediaBrowserFragment.BrowserAdapter<MediaBrowserCompat.MediaItem> {

        /**
         * Always true for adapters made by newAdapter; passed to every new holder and every bind.
         */
        private final boolean showPlaceholder;
        private final ArtistColours artistColours;
        private boolean hasPlaceholder;

        public FavouritesAdapter(Context context, boolean showPlaceholder) {
            super(context, R.layout.media_list_item_artist, new ArrayList());
            this.showPlaceholder = showPlaceholder;
            this.hasPlaceholder = false;
            // Colours stay null, so each artistColours != null check passes false to the holder
            // and to bindTrack.
            this.artistColours = null;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            MediaBrowserCompat.MediaItem item = this.getItem(position);
            // A null item is logged as an error with a stack trace, and convertView is returned as
            // it was passed in.
            if (item != null) {
                if (convertView == null) {
                    convertView = AbstractTrackViewHolder.inflateView(parent, R.layout.media_list_item_playlist_track);
                }

                View itemView = convertView;
                // A recycled row's tag holds its PlaylistTrackViewHolder; a null tag leads to a
                // new holder for that view.
                PlaylistTrackViewHolder playlistTrackViewHolder = (PlaylistTrackViewHolder) itemView.getTag();

                PlaylistTrackViewHolder holder;

                if (playlistTrackViewHolder == null) {
                    holder = new PlaylistTrackViewHolder(itemView, this.artistColours != null, this.artistColours, this.showPlaceholder);
                } else {
                    holder = playlistTrackViewHolder;
                }

                // The view returned by bindTrack becomes the row that getView returns.
                convertView = holder.bindTrack(itemView, item, this.getSupaPassApplication().getPicassoImageLoader(), this.artistColours, this.artistColours != null, this.showPlaceholder);
            } else {
                FavouritesFragment.FRAMEWORK_LOG.prepare();
                StringBuilder msg = (new StringBuilder()).append("adapter getView() called for pos ").append(position).append(" which contains null item.");
                FavouritesFragment.FRAMEWORK_LOG.error(msg.toString(), new Throwable());
            }

            return convertView;
        }

        private SupaPassPlayerApplication getSupaPassApplication() {
            // The cast requires the application context to be a SupaPassPlayerApplication, or it
            // throws ClassCastException.
            Context appContext = this.getContext().getApplicationContext();
            return (SupaPassPlayerApplication) appContext;
        }
    }
}
