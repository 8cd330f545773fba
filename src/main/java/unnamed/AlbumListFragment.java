/*
 * Shows one album as a RecyclerView list whose first row is an album header and whose other rows
 * are tracks, and plugs into MediaBrowserFragment through the adapter class, adapter factory and
 * layout ids it returns. AlbumListAdapter picks each row's type from its position alone, maps that
 * type to a layout in resolveViewType, creates an AlbumViewHolder or TrackViewHolder in
 * onCreateViewHolder, and fills it in bindItemView. When items are added, the header item's extras
 * set an offline-requested flag that each later track bind reads. addAll must therefore run before
 * track rows are bound for the flag to apply.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

import kotlin.collections.CollectionsKt;

public final class AlbumListFragment extends MediaBrowserFragment {

    private final Logger logger12 = new Logger(Level.WARNING, this);

    /**
     * View type ids used by the inner adapter. getItemViewType gives position 0 headerViewType and
     * every other position trackViewType, and onCreateViewHolder, bindItemView and resolveViewType
     * all branch on these two values.
     */
    private final int headerViewType = 1;
    private final int trackViewType = 2;
    /**
     * Cleared in onDestroyView; the null check in clearViewCache covers the case where the map was
     * never created.
     */
    private HashMap viewCache;

    @Override
    protected final Class<? extends MediaBrowserFragment.BrowserAdapter<?>> getAdapterClass() {
        return AlbumListFragment.AlbumListAdapter.class;
    }

    @Override
    protected final MediaBrowserFragment.BrowserAdapter<?> newAdapter(Context context) {
        // The adapter receives the fragment's header colours once, at creation, and hands that
        // same ArtistColours instance to every view holder it builds.
        ArtistColours artistColours = this.headerColours;
        return new AlbumListFragment.AlbumListAdapter(context, artistColours);
    }

    private void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    /**
     * Left empty because the album header is drawn as row 0 of the adapter rather than inflated
     * here.
     */
    @Override
    protected final void onInflateHeader(ViewGroup rootView, LayoutInflater inflater) {
    }

    @Override
    protected final int getRootViewLayoutId() {
        return R.layout.fragment_list_album;
    }

    @Override
    protected final int getFooterLayoutId() {
        return R.layout.media_list_footer_generic;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView, so cached view references are dropped once the view
        // hierarchy is gone.
        this.clearViewCache();
    }

    @Override
    protected final String updateTitle2() {
        return "ArtistStream";
    }


    final class AlbumListAdapter extends ListRecyclerAdapter implements MediaBrowserFragment.BrowserAdapter<MediaBrowserCompat.MediaItem> {

        /**
         * Used only to warn, with a stack trace, about unexpected view types or holder classes.
         */
        private final Logger logger13;
        private final ArtistColours artistColours;
        /**
         * Null until addAll finds a header item with extras; bindItemView treats null as false.
         */
        private Boolean offlineRequested;

        public AlbumListAdapter(Context context, ArtistColours artistColours) {
            super();

            logger13 = new Logger(this);

            this.artistColours = artistColours;
        }

        @Override
        public final void bindItem(RecyclerView.ViewHolder holder, Object item, int viewType) {
            this.bindItemView(holder, (MediaBrowserCompat.MediaItem) item, viewType);
        }

        private SupaPassPlayerApplication getSupaPassApplication() {
            SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
            return application;
        }

        /**
         * BrowserAdapter's count is the RecyclerView item count.
         */
        @Override
        public final int getCount() {
            return this.getItemCount();
        }

        @Override
        public final void addAll(Collection items) {
            // Items are stored first, then the new batch is scanned. index counts from 0 within
            // this batch, and getItemViewType depends only on that index, so only the batch's
            // first element is collected. The first added element is taken as the header even if
            // the adapter already held rows. Example: adding [album, t1, t2] collects [album].
            super.addAll(items);
            Iterable iterable = (Iterable) items;
            Collection headerItems = (Collection) (new ArrayList());
            int index = 0;
            Iterator iterator = iterable.iterator();

            // Collect the items that are shown as the album header
            while (iterator.hasNext()) {
                Object element = iterator.next();
                int nextIndex = index + 1;

                boolean isHeader = false;
                if (this.getItemViewType(index) == headerViewType) {
                    isHeader = true;
                }

                if (isHeader) {
                    headerItems.add(element);
                }

                index = nextIndex;
            }

            // Only the first header is used. An empty batch, or a header without a description or
            // extras, leaves offlineRequested at its earlier value.
            MediaBrowserCompat.MediaItem headerItem = (MediaBrowserCompat.MediaItem) CollectionsKt.firstOrNull((List) headerItems);
            if (headerItem != null) {
                if (headerItem.getDescription() != null && headerItem.getDescription().getExtras() != null) {
                    Bundle extras = headerItem.getDescription().getExtras();
                    // getBoolean returns false for a missing key, so a header with extras but no
                    // such key sets the flag to false.
                    this.offlineRequested = Boolean.valueOf(extras.getBoolean("MEDIADESCRIPTION_EXTRA_ALBUM_OFFLINE_REQUESTED"));
                }
            }

        }


        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder returnValue;

            // resolveViewType returns null for an unknown type, and unboxing null on the next line
            // throws NullPointerException. getItemViewType only produces the two known types.
            Integer layoutId = resolveViewType(viewType);

            int layout = layoutId.intValue();
            // Header rows get an AlbumViewHolder and every other type gets a TrackViewHolder, each
            // inflated with the layout resolved above.
            if (viewType == headerViewType) {
                View view = AlbumViewHolder.inflateView(parent, layout);
                returnValue = (RecyclerView.ViewHolder) (new AlbumViewHolder(view, this.artistColours, false));
            } else {
                View view = TrackViewHolder.inflateView(parent, layout);
                returnValue = (RecyclerView.ViewHolder) (new TrackViewHolder(view, this.artistColours));
            }

            return returnValue;
        }

        /**
         * Branches on the declared view type, then checks the holder's class before casting. On a
         * mismatch, a warning is logged with a stack trace and the row is left unbound.
         */
        private void bindItemView(RecyclerView.ViewHolder holder, MediaBrowserCompat.MediaItem item, int viewType) {
            if (viewType == headerViewType) {
                // The header bind loads artwork through the application's Picasso loader with the
                // DEVICE_FULLSCREEN image context.
                if (holder instanceof AlbumViewHolder) {
                    ((AlbumViewHolder) holder).setupView(holder.itemView, item, this.artistColours, getSupaPassApplication().getPicassoImageLoader(), true, null, null, ImageUrlLoader.ImageContext.DEVICE_FULLSCREEN);
                } else if (this.logger13.isWarnEnabled()) {
                    StringBuilder msg = new StringBuilder()
                            .append("viewType ").append(viewType).append(" has unexpected VH class: ").append(holder);
                    this.logger13.warnWithTrace("onBindViewHolder()", msg.toString(), new Throwable());
                }
            } else if (holder instanceof TrackViewHolder) {
                TrackViewHolder trackHolder = (TrackViewHolder) holder;
                View itemView = holder.itemView;
                ArtistColours colours = this.artistColours;
                Boolean offline = this.offlineRequested;
                // Null, meaning addAll has not yet seen a header with extras, counts as not
                // offline-requested.
                boolean isOfflineRequested = offline != null ? offline.booleanValue() : false;
                trackHolder.setupView(itemView, item, colours, true, isOfflineRequested);
            } else if (this.logger13.isWarnEnabled()) {
                StringBuilder msg = (new StringBuilder()).append("viewType ").append(viewType).append(" has unexpected VH class: ").append(holder);
                this.logger13.warnWithTrace("onBindViewHolder()", msg.toString(), new Throwable());
            }

        }

        @Override
        public final int getItemViewType(int position) {
            // The type depends only on position: 0 is the header, and any other position, for
            // example 1 or 5, is a track.
            return position == 0 ? headerViewType : trackViewType;
        }

        @Override
        public final Integer resolveViewType(int viewType) {
            Integer layoutId;
            // A warning is logged and null is returned for any type other than the two defined, so
            // callers that unbox the result must pass only those two.
            if (viewType == headerViewType) {
                layoutId = R.layout.album_view_top;
            } else if (viewType == trackViewType) {
                layoutId = R.layout.media_list_item_track;
            } else {
                if (this.logger13.isWarnEnabled()) {
                    StringBuilder msg = new StringBuilder()
                            .append("called with unexpected viewType ").append(viewType);
                    this.logger13.warnWithTrace("onBindViewHolder()", msg.toString(), new Throwable());
                }

                layoutId = null;
            }

            return layoutId;
        }

    }
}
