/*
 * Shows the artist list and, on the root page, a bar of playlist shortcuts whose bottom margin is
 * adjusted to leave room for the mini player. onInflateHeader reveals the bar, wires its
 * free-tracks entry to open that page through the media fragment listener, and applies the margin.
 * onResume, getArtistJson and clearSearchView reapply the margin, and clearSearchView forces room
 * for the mini player. ArtistsAdapter is an ArrayAdapter whose rows are built by
 * ArtistViewHolder.bindView, which requires the list's context to be the hosting activity.
 */
package unnamed;

import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

import java.util.ArrayList;

public final class ArtistsFragment extends MediaBrowserFragment {

    public ArtistsFragment() {

    }

    @Override
    protected final void onInflateHeader(ViewGroup rootView, LayoutInflater inflater) {
        ViewGroup vgPlaylistsBars;
        View rootLayout;
        // The bar exists only in layouts that include it; when it is missing, the header needs no
        // setup.
        if ((ViewGroup) rootView.findViewById(R.id.layout_playlist_bars) != null) {
            vgPlaylistsBars = (ViewGroup) rootView.findViewById(R.id.layout_playlist_bars);
            vgPlaylistsBars.setVisibility(View.VISIBLE);
            // The free-downloads bar opens that page as a browsable item of the list would.
            vgPlaylistsBars.findViewById(R.id.playlist_bar_free_tracks).setOnClickListener(view -> getMediaFragmentListener().playMediaItem(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder().setMediaId("__FREE_TRACKS__").setTitle(getString(R.string.footer_free_tracks)).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)));
            rootLayout = (View) rootView;
            // Passing null lets updateMiniPlayerMargin decide from the activity's mini player and
            // playback state.
            this.updateMiniPlayerMargin(rootLayout,  null);
        }
    }

    @Override
    protected final Class<? extends MediaBrowserFragment.BrowserAdapter> getAdapterClass() {
        return ArtistsAdapter.class;
    }

    @Override
    protected final BrowserAdapter newAdapter(Context context) {
        return new ArtistsAdapter(context);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Playback may have started or stopped while the fragment was paused, so the margin is
        // recomputed on resume.
        this.updateMiniPlayerMargin(this.getView(), (Boolean) null);
    }

    /**
     * Acts only when the fragment's media id is the root. force TRUE always reserves the mini
     * player height and FALSE always sets the margin to 0. With null, the height is reserved when
     * the activity reports a visible mini player or active playback. Example: force null, mini
     * player hidden and playback active gives bottomMargin = miniplayer_height.
     */
    private void updateMiniPlayerMargin(View fragmentRootView, Boolean force) {
        if (IdParser.isRoot(this.getMediaId2())) {
            ViewGroup vgPlaylistsBars;
            if (fragmentRootView != null) {
                vgPlaylistsBars = (ViewGroup) fragmentRootView.findViewById(R.id.layout_playlist_bars);
                if (vgPlaylistsBars != null) {
                    // The cast requires the fragment to be hosted by a MusicPlayerActivity.
                    MusicPlayerActivity activity = (MusicPlayerActivity) this.getActivity();
                    // Leave room for the mini player unless explicitly told not to
                    if (!Boolean.FALSE.equals(force) && (Boolean.TRUE.equals(force) || activity.isMiniPlayerVisible() || activity.isPlaybackActive())) {
                        ((ViewGroup.MarginLayoutParams) vgPlaylistsBars.getLayoutParams()).bottomMargin = this.getResources().getDimensionPixelSize(R.dimen.miniplayer_height);
                    } else {
                        ((ViewGroup.MarginLayoutParams) vgPlaylistsBars.getLayoutParams()).bottomMargin = 0;
                    }

                    if (MiniPlayerBaseActivity.miniPlayerLog.isDebugEnabled()) {
                        StringBuilder msg = (new StringBuilder()).append("force is: ").append(force).append(", isMiniPlayerVisible() returned ").append(activity.isMiniPlayerVisible()).append(", ")
                                .append(this.getMediaController() != null ? "mediaController's playbackState is: " + this.getMediaController().getPlaybackState()
                                        : "getSupportMediaController() returned null")
                                .append(", set vgPlaylistsBars' bottomMargin to: ")
                                .append(((ViewGroup.MarginLayoutParams) vgPlaylistsBars.getLayoutParams()).bottomMargin);
                    }
                } else if (MiniPlayerBaseActivity.miniPlayerLog.isDebugEnabled()) {
                }

            } else {
                // A null root view only produces a warning with a stack trace; no margin changes.
                if (MiniPlayerBaseActivity.miniPlayerLog.isWarnEnabled()) {
                    StringBuilder msg = (new StringBuilder()).append("called with null param fragmentRootLayout on fragment with root mediaId ('").append(this.getMediaId2()).append("'). This fragment: ").append(this);
                    MiniPlayerBaseActivity.miniPlayerLog.warnWithTrace("artistsListMakeRoomForMiniPlayer()", msg.toString(), new Throwable());
                }

            }
        }
    }

    @Override
    public final void getArtistJson() {
        View rootLayout;
        if (MiniPlayerBaseActivity.miniPlayerLog.isDebugEnabled()) {
        }

        // getView returns null before the view is created or after it is destroyed, and in that
        // case nothing is updated.
        rootLayout = this.getView();
        if (rootLayout != null) {
            this.updateMiniPlayerMargin(rootLayout, (Boolean) null);
        }
    }

    @Override
    public final void clearSearchView() {
        if (MiniPlayerBaseActivity.miniPlayerLog.isDebugEnabled()) {
        }

        if (this.getView() != null) {
            // Boolean.TRUE reserves the mini player height whatever the activity's state.
            this.updateMiniPlayerMargin(this.getView(), Boolean.TRUE);
        }
    }

    @Override
    protected final int getRootViewLayoutId() {
        return R.layout.fragment_list_artists;
    }


    @Override
    protected final int getFooterLayoutId() {
        return R.layout.media_list_footer_artists;
    }

    @Override
    protected final String updateTitle2() {
        return "MyArtists";
    }


    static class ArtistsAdapter extends ArrayAdapter<MediaBrowserCompat.MediaItem> implements MediaBrowserFragment.BrowserAdapter<MediaBrowserCompat.MediaItem> {

        private final static Logger logger = new Logger(ArtistsAdapter.class.getSimpleName());

        public ArtistsAdapter(Context context) {
            // Starts with an empty backing list, which BrowserAdapter callers then fill.
            super(context, R.layout.media_list_item_artist, new ArrayList());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediaBrowserCompat.MediaItem item = this.getItem(position);
            if (logger.isDebugEnabled()) {
                StringBuilder msg = (new StringBuilder()).append("called for position: ").append(position).append(" with convertView: ").append(CsvJoiner.describeView(convertView)).append(", item at pos: '").append((Object) item.getDescription().getTitle()).append("'");
            }

            // Both casts require the list's context to be an activity that is both an
            // ActionBarCastActivity and a MediaFragmentListener; any other context throws
            // ClassCastException.
            return ArtistViewHolder.bindView((ActionBarCastActivity) parent.getContext(), (MainContentFragment.MediaFragmentListener) parent.getContext(), convertView, parent, item, item.getDescription(), getSupaPassApplication().getPicassoImageLoader());
        }

        private static SupaPassPlayerApplication getSupaPassApplication() {
            return SupaPassPlayerApplication.getInstance();
        }

        @Override
        public void notifyDataSetChanged() {
            if (ArtistsAdapter.logger.isDebugEnabled()) {
                new Throwable();
            }

            super.notifyDataSetChanged();
        }
    }
}
