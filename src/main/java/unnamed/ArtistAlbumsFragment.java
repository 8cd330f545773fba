/*
 * Lists an artist's albums as groups of an ExpandableListView with each album's tracks as its
 * children, and plugs into MediaBrowserFragment through the adapter class, factory, layout ids and
 * flags it sets. ExpandableAlbumsAdapter installs a filter that marks items that are not playable
 * as groups. createGroupView renders those albums through buildChildView and buildAlbumView and
 * attaches a click listener that expands or collapses the group. createChildView renders tracks
 * through buildGroupView and buildTrackView, which read the owning album's offline-requested
 * extra. init sets loadHeroImage before calling super.init, and onInflateHeader turns on
 * useExpandableList.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.media.MediaBrowserCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.supapass.android.player.creativetrade.R;

import java.util.logging.Level;

public final class ArtistAlbumsFragment extends MediaBrowserFragment {

    private final Logger logger14 = new Logger(Level.WARNING, this);

    public ArtistAlbumsFragment() {

    }

    @Override
    protected final Class<? extends BrowserAdapter> getAdapterClass() {
        return ExpandableAlbumsAdapter.class;
    }

    @Override
    protected final BrowserAdapter newAdapter(Context context) {
        return new ExpandableAlbumsAdapter(headerColours);
    }

    @Override
    public final boolean init(Context context, MainContentFragment.MediaFragmentListener mediaFragmentListener, Activity currentActivity, ViewGroup container) {
        // Load the hero image only in portrait orientation
        loadHeroImage = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // The flag is assigned before delegating, so it is already in place when super.init runs.
        return super.init(context, mediaFragmentListener, currentActivity, container);
    }

    @Override
    protected final void onInflateHeader(ViewGroup rootView, LayoutInflater inflater) {
        // Sets the base-class flag that selects the expandable list; no header views are inflated.
        useExpandableList = true;
    }


    @Override
    protected final int getRootViewLayoutId() {
        return R.layout.fragment_list_albums_tracks;
    }

    @Override
    protected final int getFooterLayoutId() {
        return R.layout.media_list_footer_generic;
    }

    @Override
    protected final String updateTitle2() {
        return "ArtistStream";
    }


    /**
     * Adapts filtered media items into album groups and track children. Group, child and count
     * methods route to album or track row builders.
     */
    static class ExpandableAlbumsAdapter extends FilteringAdapter {

        private final ArtistColours artistColours;

        @Override
        public final View createChildView(Object item, int groupPosition, View convertView, ViewGroup parent) {
            // Child rows are tracks: buildGroupView builds a track row for the item under the
            // album at groupPosition.
            return this.buildGroupView((MediaBrowserCompat.MediaItem) item, groupPosition, convertView, parent);
        }

        @Override
        public final View createGroupView(Object group, int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Group rows are albums: buildChildView builds the album row and wires its
            // expand/collapse click.
            return this.buildChildView((MediaBrowserCompat.MediaItem) group, groupPosition, isExpanded, convertView, parent);
        }

        public ExpandableAlbumsAdapter(ArtistColours artistColours) {
            this.artistColours = artistColours;
            // The filter is installed in the constructor, so grouping is in place before any items
            // arrive.
            setFilter(new NotBrowsableFilter());
        }

        private View buildGroupView(MediaBrowserCompat.MediaItem item, int groupPosition, View convertView, ViewGroup parent) {
            // getGroup supplies the parent album, so the track row can read that album's
            // offline-requested flag.
            return this.buildTrackView(item, (MediaBrowserCompat.MediaItem) this.getGroup(groupPosition), convertView, parent);
        }

        private View buildChildView(MediaBrowserCompat.MediaItem group, final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent) {
            final View view = this.buildAlbumView(group, convertView, parent, isExpanded, groupPosition);
            // Each bind sets a fresh listener that captures groupPosition and isExpanded as they
            // were at this bind. A click on a collapsed group calls expandGroup, and a click on an
            // expanded group calls collapseGroup.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clickedView) {
                    if (ArtistAlbumsFragment.LOG.isDebugEnabled()) {
                        StringBuilder msg = (new StringBuilder()).append("called on groupPosition: ").append(groupPosition).append(", isExpanded: ").append(isExpanded).append(", parent: ").append(parent);

                    }

                    // The listener acts only when the parent is an ExpandableListView; in any
                    // other container the click does nothing.
                    if (parent instanceof ExpandableListView) {
                        ExpandableListView expandableListView = (ExpandableListView) parent;
                        if (!isExpanded) {
                            if (ArtistAlbumsFragment.LOG.isDebugEnabled()) {
                                StringBuilder msg = (new StringBuilder()).append("calling ExpandableListView.expandGroup(groupPosition: ").append(groupPosition).append(")...");

                            }

                            expandableListView.expandGroup(groupPosition);
                        } else {
                            if (ArtistAlbumsFragment.LOG.isDebugEnabled()) {
                                StringBuilder msg = (new StringBuilder()).append("calling ExpandableListView.collapseGroup(groupPosition: ").append(groupPosition).append(")...");

                            }

                            expandableListView.collapseGroup(groupPosition);
                        }
                    }
                }
            });
            return view;
        }

        private View buildTrackView(MediaBrowserCompat.MediaItem item, MediaBrowserCompat.MediaItem group, View convertView, ViewGroup parent) {
            // The flag is false when the album, its description or its extras are missing, or when
            // the key is absent, because getBoolean defaults to false.
            boolean offlineRequested = group != null && group.getDescription() != null &&
                    group.getDescription().getExtras() != null ? group.getDescription().getExtras().getBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED") : false;

            View itemView;
            TrackViewHolder holder;
            // A recycled view is reused as is. If its tag holds no TrackViewHolder, a new holder
            // is created for it.
            if (convertView == null) {
                itemView = AbstractTrackViewHolder.inflateView(parent, R.layout.media_list_item_track);
            } else {
                itemView = convertView;
            }

            TrackViewHolder trackViewHolder = (TrackViewHolder) itemView.getTag();
            if (trackViewHolder == null) {
                holder = new TrackViewHolder(itemView, artistColours);
            }
            else
                holder = trackViewHolder;

            return holder.setupView(itemView, item, artistColours, true, offlineRequested);
        }

        private View buildAlbumView(MediaBrowserCompat.MediaItem item, View view, ViewGroup parent, boolean isExpanded, int groupPosition) {
            if (view == null) {
                view = AlbumViewHolder.inflateView(parent, R.layout.media_list_item_album);
            }

            final AlbumViewHolder holder = (AlbumViewHolder)view.getTag();
            // A holder found in the view's tag is reused. The album row gets !isExpanded, the
            // child count from childrenOf(item), its group position and the LIST image context.
            return (holder != null ? holder : new AlbumViewHolder(view, this.artistColours, true))
                    .setupView(view, item, this.artistColours, this.getApp().getPicassoImageLoader(), !isExpanded, childrenOf(item).size(), groupPosition, ImageUrlLoader.ImageContext.LIST);
        }

        @Override
        public int getCount() {
            // The count is the total number of children across all groups, taken from
            // totalChildCount.
            return this.totalChildCount();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // A child id is its position within its group, so every group's first child has id 0.
            return (long) childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // A group id is the negated group position: group 3 gets -3, and group 0 gets 0.
            return (long) -groupPosition;
        }

        public static final class NotBrowsableFilter implements MediaBrowserFragment.Filter {
            @Override
            public final boolean isGroup(Object item) {
                return isNotBrowsable((MediaBrowserCompat.MediaItem) item);
            }

            private static boolean isNotBrowsable(MediaBrowserCompat.MediaItem item) {
                // Grouping is judged only by isPlayable: any item that is not playable becomes a
                // group.
                return !item.isPlayable();
            }
        }

    }
}
