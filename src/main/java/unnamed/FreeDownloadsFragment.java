/*
 * Configures the generic media browser for the free downloads screen: a fixed title, a free-tracks
 * footer and the artist list root layout. It reuses the favourites adapter; getAdapterClass and
 * newAdapter both name FavouritesAdapter, and onInflateHeader adds no header.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.supapass.android.player.creativetrade.R;

public final class FreeDownloadsFragment extends MediaBrowserFragment {
    @Override
    protected final String updateTitle2() {
        return "FreeDownloads";
    }

    @Override
    protected final int getFooterLayoutId() {
        return R.layout.media_list_footer_free_tracks;
    }

    @Override
    protected final int getRootViewLayoutId() {
        return R.layout.fragment_list_artists;
    }

    @Override
    protected final Class<? extends MediaBrowserFragment.BrowserAdapter> getAdapterClass() {
        return FavouritesFragment.FavouritesAdapter.class;
    }

    @Override
    protected final void onInflateHeader(ViewGroup viewGroup, LayoutInflater layoutInflater) {
    }

    @Override
    protected final MediaBrowserFragment.BrowserAdapter newAdapter(Context context) {
        return new FavouritesFragment.FavouritesAdapter(context, false);
    }
}
