/*
 * Shows an artist's video collections from a local ORMLite database in a RecyclerView, switching
 * between a grid of collections with video counts and a list of videos under sticky collection
 * headers. getCursorRecyclerAdapter and onViewModeChanged pick the adapter for the current mode:
 * grid uses GridRecyclerAdapter with VideoCollectionCursorSupport over the grouped collection
 * query, and list uses a CursorRowAdapter whose JoinedRowMapper reads one video row with its
 * collection. The ViewModeSupport objects from createListMode and createGridMode supply each
 * mode's query, DAO, layout and binding. Taps go through bindItem: a collection opens a browse
 * path holding its id, which restoreArguments parses back into loader arguments, and a video is
 * checked for playback access and launched. The sticky header decoration is added at index 0 in
 * list mode and removed when switching to grid.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.squareup.picasso.Picasso;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.kit.database.model.Album.FreeTierState;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.ChannelBundle;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;
import com.supapass.kit.database.model.VideosInBundle;
import com.supapass.kit.database.model.VideosInCollection;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

import kotlin.NotImplementedError;
import kotlin.collections.ArraysKt;
import kotlin.text.StringsKt;

/**
 * Browser fragment for an artist's {@link VideoCollection}s. In grid mode each item is a
 * collection; in list mode the videos are shown grouped under collection headers.
 */
public final class VideoCollectionsBrowserFragment<VDB extends ViewDataBinding>
        extends CursorBindingBrowserFragment<ComponentRegistry, Component<Integer>, VDB> {

    /**
     * Shared logger used by the row mappers and the static nested classes; instanceLogger below is
     * tied to this fragment instance.
     */
    private static final Logger logger = new Logger(Level.FINE,
            "VideoCollectionsGridAndListCursorBindingBrowserFragment");
    /**
     * May be null; clearViewCache checks before clearing, and onDestroyView calls it after the
     * view is torn down.
     */
    private HashMap viewCache;
    private final Logger instanceLogger = new Logger(Level.FINE, this);

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if (instanceLogger.isDebugEnabled()) {
            new StringBuilder("called, browsePath: ").append(getContextualMediaId());
        }
        // The base class builds the view and its RecyclerView; afterwards the sticky header
        // decoration is added only in list mode, as onViewModeChanged does when switching to list.
        View view = super.onCreateView(inflater, group, bundle);
        if (view != null) {
            if (getViewMode() == ViewMode.LIST) {
                BrowseListGridBinding binding = DataBindingUtil.getBinding(view);
                // The recycler view is reached only through the data binding, so a view not
                // inflated through data binding throws here.
                if (binding == null)
                    throw new NullPointerException();
                RecyclerView recyclerView = binding.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Only the list adapter is a CursorRowAdapter, and the cast below relies on it
                // also being a StickyHeaderAdapter.
                if (adapter instanceof CursorRowAdapter) {
                    StickyHeaderDecoration headerDecoration = new StickyHeaderDecoration((StickyHeaderAdapter) adapter);
                    // Inserted at index 0 so onViewModeChanged can detect it through a decoration
                    // count of 1 and remove it with removeItemDecorationAt(0).
                    binding.recyclerView.addItemDecoration(headerDecoration, 0);
                }
            }
        } else if (instanceLogger.isWarnEnabled()) {
            // A null view is returned unchanged; the new Throwable only puts the call stack into
            // the warning.
            instanceLogger.warn("onCreateView()", " super.onCreateView() returned null.", new Throwable());
        }
        return view;
    }

    @Override
    public final CursorRecyclerAdapter<ComponentRegistry, VDB> getCursorRecyclerAdapter() {
        // List mode gets the joined video-and-collection adapter; every other mode gets the grid
        // adapter. Both are built from the application context.
        if (getViewMode() == ViewMode.LIST) {
            Context context = getContext();
            // getContext() is null while the fragment is not attached, and that case throws
            // instead of building an adapter.
            if (context == null)
                throw new NullPointerException();
            return createCollectionAdapter(context.getApplicationContext());
        }
        Context context = getContext();
        if (context == null)
            throw new NullPointerException();
        return getRecyclerAdapterForGrid(context.getApplicationContext());
    }

    private CursorRowAdapter<ComponentRegistry, VDB, VideoCollection, Video> createCollectionAdapter(Context context) {
        final ViewModeSupport<ComponentRegistry, Video, VDB> viewModeSupport =
                createListMode();
        // viewModeSupport comes from createListMode, whose getViewMode always returns LIST, so the
        // flags below resolve to: hasParentMapping false, hasChildMapping true, and isJoinedTable
        // true only for "VideoCollection".
        JoinedRowMapper rowMapper = new JoinedRowMapper(context) {
            @Override
            public final Video mapChild(Cursor cursor) {
                try {
                    return mapVideo(cursor);
                } catch (Throwable e) {
                    // rethrowUnchecked lets a checked SQLException from mapVideo leave this
                    // override, which declares none, without being wrapped.
                    throw rethrowUnchecked(e);
                }
            }

            @Override
            public final VideoCollection mapParent(Cursor cursor) {
                return mapCollection(cursor);
            }

            @Override
            public final boolean hasParentMapping() {
                return viewModeSupport.getViewMode() != ViewMode.LIST;
            }

            @Override
            public final boolean hasChildMapping() {
                return viewModeSupport.getViewMode() == ViewMode.LIST;
            }

            @Override
            public final boolean isJoinedTable(String tableName) {
                // Any table name other than "VideoCollection" counts as not joined; a null name
                // throws NullPointerException, as a string switch does.
                switch (tableName) {
                    case "VideoCollection":
                        return viewModeSupport.getViewMode() == ViewMode.LIST;
                }
                return false;
            }

            private VideoCollection mapCollection(Cursor cursor) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("cursor: ").append(cursor);
                }
                VideoCollection videoCollection = new VideoCollection();
                Integer id = getColumnIndexCache().getIntFromColumn(cursor,
                        qualifyColumn("VideoCollection", "id"));
                // A null id means the left join found no collection for this video, so the else
                // branch builds the default collection instead of reading collection columns.
                if (id != null) {
                    videoCollection.title = getColumnIndexCache().getStringFromColumn(cursor,
                            qualifyColumn("VideoCollection", "title"));
                    videoCollection.id = id;
                    String imageUrlPath = getColumnIndexCache().getStringFromColumn(cursor,
                            qualifyColumn("VideoCollection", "imageUrl"));
                    // A null or empty image path leaves imageUrl unset; otherwise the path is
                    // converted with the image loader's toCategoryUrl.
                    if (!TextUtils.isEmpty(imageUrlPath)) {
                        SupaPassPlayerApplication supaPassPlayerApplication =
                                VideoCollectionsBrowserFragment.getPlayerApplication();
                        videoCollection.imageUrl =
                                supaPassPlayerApplication.getPicassoImageLoader().toCategoryUrl(imageUrlPath);
                    }
                    videoCollection.freeTierStateInt = getColumnIndexCache().getIntFromColumn(cursor,
                            qualifyColumn("VideoCollection", "freeTierState"));
                    videoCollection.setAtLeastOneVideoOnBundlesCSV(getColumnIndexCache().getStringFromColumn(cursor,
                            qualifyColumn("VideoCollection", "atLeastOneVideoOnBundlesCSV")));
                    videoCollection.artistId = getColumnIndexCache().getIntFromColumn(cursor,
                            qualifyColumn("VideoCollection", "artistId"));
                } else {
                    // Videos outside any collection are grouped under a default collection.
                    videoCollection.id = -2;
                    SupaPassPlayerApplication supaPassPlayerApplication =
                            SupaPassPlayerApplication.getInstance();
                    // The title comes from a string resource, so it follows the app's locale.
                    videoCollection.title = supaPassPlayerApplication.getApplicationContext()
                            .getString(R.string.default_video_collection_title);
                    // The default collection has no artist column to read, so it takes the
                    // fragment's artist id.
                    videoCollection.artistId = VideoCollectionsBrowserFragment.this.getArtistId();
                }
                if (logger.isDebugEnabled()) {
                    new StringBuilder("created videoCollection: ").append(videoCollection).append(": id: ")
                            .append(videoCollection.id).append(", title: '").append(videoCollection.title)
                            .append('\'');
                }
                return videoCollection;
            }

            private Video mapVideo(Cursor cursor) throws SQLException {
                Video video = new Video();
                // Video fields are read by bare column names because buildVideoQuery selects
                // Video.* unaliased; only the collection columns carry aliases.
                video.id = getColumnIndexCache().getIntFromColumn(cursor, "id");
                video.title = getColumnIndexCache().getStringFromColumn(cursor, "title");
                video.url = getColumnIndexCache().getStringFromColumn(cursor, "url");
                String imageUrlPath = getColumnIndexCache().getStringFromColumn(cursor, "thumbnail");
                if (!TextUtils.isEmpty(imageUrlPath)) {
                    SupaPassPlayerApplication supaPassPlayerApplication =
                            VideoCollectionsBrowserFragment.getPlayerApplication();
                    video.thumbnail = supaPassPlayerApplication.getPicassoImageLoader().toThumbnailUrl(imageUrlPath);
                }
                video.source = getColumnIndexCache().getStringFromColumn(cursor, "source");
                video.createdAt = getColumnIndexCache().getLongFromColumn(cursor, "createdAt");
                video.updatedAt = getColumnIndexCache().getLongFromColumn(cursor, "updatedAt");
                video.body = getColumnIndexCache().getStringFromColumn(cursor, "body");
                // A null isFreeTier column counts as false, since Boolean.TRUE.equals(null) is
                // false.
                video.isFreeTier = Boolean.TRUE.equals(getColumnIndexCache().getBooleanFromColumn(cursor, "isFreeTier"));
                String bundleUniqueNamesCSV = getColumnIndexCache().getStringFromColumn(cursor, "bundleUniqueNamesCSV");
                // The GROUP_CONCAT column from buildVideoQuery is split on commas into a mutable
                // list, so "a,b" becomes [a, b]. A video in no bundle gets NULL from GROUP_CONCAT
                // and keeps bundleUniqueNames null.
                video.bundleUniqueNames = bundleUniqueNamesCSV != null
                        ? new ArrayList<>(StringsKt.split(bundleUniqueNamesCSV, new char[]{','}, false, 0))
                        : null;
                video.commentsEnabled = getColumnIndexCache().getBooleanFromColumn(cursor, "commentsEnabled");
                if (logger.isDebugEnabled()) {
                    new StringBuilder("created video: ").append(video);
                }
                return video;
            }
        };
        if (context == null)
            throw new NullPointerException();
        Context applicationContext = context.getApplicationContext();
        // Every row of this adapter reports view type 1 and the list layout; header rows come from
        // createViewHolder and onBindHeaderViewHolder.
        return new CursorRowAdapter<ComponentRegistry, VDB, VideoCollection, Video>(
                applicationContext, rowMapper) {
            @Override
            public final void bindView(View itemView, VDB dataBinding, int position, int viewType,
                                       ComponentRegistry rowData, Cursor cursor) {
                viewModeSupport.bindItem(itemView, dataBinding, position, rowData, cursor);
            }

            @Override
            public final int getLayoutForViewType(int viewType) {
                return viewModeSupport.getLayoutFor(ViewMode.LIST);
            }

            @Override
            public final String getCursorIdColumn(BaseOrmLiteCursorAdapter cursorAdapter) {
                // The cast requires the passed cursor adapter to be a JoinedRowMapper, as
                // rowMapper is; the id column is the qualified VideoCollection id.
                return ((JoinedRowMapper) cursorAdapter).qualifyColumn("VideoCollection", "id");
            }

            @Override
            public final RecyclerView.ViewHolder createViewHolder(Cursor cursor, ViewGroup parent,
                                                                  boolean isHeaderViewHolder) {
                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                // For a header, the cursor's current position picks the holder: at position 0 it
                // is an empty spacer, and at any other position, such as 3, it is an inflated
                // video_collection_header.
                if (isHeaderViewHolder) {
                    if (cursor.getPosition() != 0) {
                        VideoCollectionHeaderBinding binding = DataBindingUtil.inflate(layoutInflater,
                                R.layout.video_collection_header, parent, false);
                        return new CollectionHeaderViewHolder(binding);
                    }
                    return new SpacerViewHolder(parent.getContext());
                }
                VideoCollectionHeaderBinding binding = DataBindingUtil.inflate(layoutInflater,
                        R.layout.video_collection_header, parent, false);
                return new CollectionHeaderViewHolder(binding);
            }

            @Override
            public final void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, VideoCollection data) {
                // Only a CollectionHeaderViewHolder receives the collection; a SpacerViewHolder is
                // left as is without logging, and any other type only triggers a warning with a
                // stack trace.
                if (viewHolder instanceof CollectionHeaderViewHolder) {
                    if (instanceLogger.isDebugEnabled()) {
                        new StringBuilder("called with CollectionHeaderViewHolder and VideoCollection: id: ")
                                .append(data.id).append(", title: '").append(data.title).append('\'');
                    }
                    ((CollectionHeaderViewHolder) viewHolder)
                            .bind(data, VideoCollectionsBrowserFragment.this.getGridContext());
                    return;
                }
                if (!(viewHolder instanceof SpacerViewHolder) && instanceLogger.isWarnEnabled()) {
                    instanceLogger.warn("onBindHeaderViewHolder()",
                            "called with viewholder with unexpected type: " + viewHolder.getClass().getName(),
                            new Throwable());
                }
            }

            @Override
            public final int getItemViewType(int position) {
                return 1;
            }
        };
    }

    /**
     * Builds the grid adapter from one VideoCollectionCursorSupport, passed both as its cursor
     * support and as its row mapper, so each grouped row becomes a VideoCollection bound by the
     * grid support.
     */
    private CursorRecyclerAdapter<ComponentRegistry, VDB> getRecyclerAdapterForGrid(Context context) {
        ViewModeSupport<ComponentRegistry, Video, VDB> viewModeSupport = createGridMode();
        Context applicationContext = context.getApplicationContext();
        VideoCollectionCursorSupport cursorSupport =
                new VideoCollectionCursorSupport(applicationContext, viewModeSupport);
        context.getApplicationContext();
        return new GridRecyclerAdapter(viewModeSupport, context, cursorSupport, cursorSupport);
    }

    @Override
    public final ViewModeSupport<ComponentRegistry, Component<Integer>, VDB> getViewModeSupport() {
        // Builds a new support object on every call. The double cast through the raw
        // ViewModeSupport widens the Video-typed support to the Component<Integer> parameter; it
        // is unchecked and erased at runtime.
        if (instanceLogger.isDebugEnabled()) {
            new StringBuilder("called when getViewMode() is: ").append(getViewMode());
        }
        if (getViewMode() == ViewMode.LIST) {
            return (ViewModeSupport<ComponentRegistry, Component<Integer>, VDB>) (ViewModeSupport) createListMode();
        }
        return (ViewModeSupport<ComponentRegistry, Component<Integer>, VDB>) (ViewModeSupport) createGridMode();
    }

    /**
     * The unchecked cast needs this fragment to be a GridContext at runtime, or it throws
     * ClassCastException; both item and header bindings pass its result to their layouts.
     */
    public final GridContext getGridContext() {
        return (GridContext) this;
    }

    /**
     * List-mode support: it always reports LIST, queries one row per video with buildVideoQuery,
     * and binds each row from its Video into categories_list_item_horizontal.
     */
    private ViewModeSupport<ComponentRegistry, Video, VDB> createListMode() {
        return new ViewModeSupport<ComponentRegistry, Video, VDB>() {
            public final ViewMode getCursorDataMode() {
                return getViewMode();
            }

            @Override
            public final ViewMode getDefaultViewMode() {
                return ViewMode.GRID;
            }

            @Override
            public final int getItemLayout() {
                return getLayoutFor(getViewMode());
            }

            @Override
            public final ViewMode getViewMode() {
                return ViewMode.LIST;
            }

            @Override
            public final PreparedQuery<Video> createQuery(DatabaseHelperProvider ormLiteWrapperProvider,
                                                          Bundle loaderArgs) {
                instanceLogger.isDebugEnabled();
                return buildVideoQuery(ormLiteWrapperProvider, loaderArgs);
            }

            @Override
            public final Dao<Video, ?> createDao(DatabaseHelperProvider ormLiteWrapperProvider) {
                try {
                    return Component.getDao(ormLiteWrapperProvider.getDatabaseHelper(), Video.class);
                } catch (Throwable e) {
                    throw rethrowUnchecked(e);
                }
            }

            @Override
            public final void bindItem(View itemView, VDB dataBinding, int position,
                                       ComponentRegistry rowData, Cursor cursor) {
                if (instanceLogger.isDebugEnabled()) {
                    new StringBuilder("called with JoinedResults from position ").append(position)
                            .append(", cursorDataMode: ").append(getCursorDataMode());
                }
                // findByType fetches the Video the row mapper stored in the row; a row without one
                // throws NullPointerException.
                Video video = (Video) rowData.findByType(Video.class);
                if (video == null)
                    throw new NullPointerException();
                // The third argument is null for videos, whereas grid mode passes the video-count
                // text in that position.
                CategoryChildViewModel vm = new CategoryChildViewModel(video.id, video.title,
                        null, video.thumbnail, video.source, video.url, video.body, video.updatedAt,
                        video.isFreeTier, video.bundleUniqueNames, video.commentsEnabled);
                if (instanceLogger.isDebugEnabled()) {
                    new StringBuilder("calling bindCategoryChildViewModel() with vm: ").append(vm);
                }
                CursorSupport.Companion.bindCategoryChildViewModel(dataBinding, vm,
                        VideoCollectionsBrowserFragment.this.getGridContext());
            }

            @Override
            public final StatementBuilder.StatementType getStatementType() {
                // Raw select statements, matching the selectRaw calls both query builders make.
                return StatementBuilder.StatementType.SELECT_RAW;
            }

            @Override
            public final int getLayoutFor(ViewMode viewMode) {
                // Returns the same layout whatever mode is passed.
                return R.layout.categories_list_item_horizontal;
            }

            // Row type 1 matches the view type the list adapter reports for every position.
            public final int getRowType() {
                return 1;
            }
        };
    }

    /**
     * Grid-mode support: it always reports GRID, queries one grouped row per collection with
     * buildCollectionQuery, and binds each collection with its video count into
     * categories_list_item_vertical.
     */
    private ViewModeSupport<ComponentRegistry, Video, VDB> createGridMode() {
        return new ViewModeSupport<ComponentRegistry, Video, VDB>() {
            public final ViewMode getCursorDataMode() {
                return getViewMode();
            }

            @Override
            public final ViewMode getDefaultViewMode() {
                return ViewMode.GRID;
            }

            @Override
            public final int getItemLayout() {
                return getLayoutFor(getViewMode());
            }

            @Override
            public final ViewMode getViewMode() {
                return ViewMode.GRID;
            }

            @Override
            public final PreparedQuery<Video> createQuery(DatabaseHelperProvider ormLiteWrapperProvider,
                                                          Bundle loaderArgs) {
                instanceLogger.isDebugEnabled();
                return buildCollectionQuery(ormLiteWrapperProvider, loaderArgs);
            }

            @Override
            public final Dao<Video, ?> createDao(DatabaseHelperProvider ormLiteWrapperProvider) {
                try {
                    return Component.getDao(ormLiteWrapperProvider.getDatabaseHelper(), Video.class);
                } catch (Throwable e) {
                    throw rethrowUnchecked(e);
                }
            }

            @Override
            public final void bindItem(View itemView, VDB dataBinding, int position,
                                       ComponentRegistry rowData, Cursor cursor) {
                if (instanceLogger.isDebugEnabled()) {
                    new StringBuilder("called with JoinedResults from position ").append(position)
                            .append(", cursorDataMode: ").append(getCursorDataMode());
                }
                // findByType fetches the VideoCollection that
                // VideoCollectionCursorSupport.mapParent built for this row; a missing one throws
                // NullPointerException.
                VideoCollection vc = (VideoCollection) rowData.findByType(VideoCollection.class);
                if (vc == null)
                    throw new NullPointerException();
                // The grouped query gives videos in no collection one row whose collection id is
                // NULL. That row is turned into the default collection here: it gets the artist's
                // image when an artist is known and is marked fully free tier. This changes the
                // mapped object itself.
                if (vc.id == null) {
                    // Videos outside any collection are grouped under a default collection.
                    vc.id = -2;
                    SupaPassPlayerApplication supaPassPlayerApplication =
                            SupaPassPlayerApplication.getInstance();
                    vc.title = supaPassPlayerApplication.getApplicationContext()
                            .getString(R.string.default_video_collection_title);
                    Artist artist = VideoCollectionsBrowserFragment.this.getArtist();
                    if (artist != null) {
                        vc.imageUrl = VideoCollectionsBrowserFragment.getPlayerApplication()
                                .getPicassoImageLoader().urlForSizeType(artist.imageURLString,
                                        ImageUrlLoader.CacheMode.VIDEO_COLLECTION);
                    }
                    // ALL makes the free-tier flag computed below true for the default collection.
                    vc.setFreeTierState(FreeTierState.ALL);
                }
                // videosCount is the COUNT(Video.id) alias selected by buildCollectionQuery.
                int videosCount = cursor.getInt(cursor.getColumnIndex("videosCount"));
                StringBuilder title = new StringBuilder();
                // The "s" suffix is added only when the count is not 1: 0 gives "0 videos", 1
                // gives "1 video", 5 gives "5 videos".
                title.append(String.valueOf(videosCount)).append(" video")
                        .append(videosCount != 1 ? "s" : "");
                // The free-tier flag is true for state ALL or SOME; a null state gives false.
                CategoryChildViewModel vm = new CategoryChildViewModel(vc.id, vc.title,
                        title.toString(), vc.imageUrl,
                        ArraysKt.contains(new FreeTierState[]{FreeTierState.ALL, FreeTierState.SOME},
                                vc.getFreeTierState()),
                        vc.getAtLeastOneVideoOnBundles(), null);
                if (instanceLogger.isDebugEnabled()) {
                    new StringBuilder("calling bindCategoryChildViewModel() with vm: ").append(vm);
                }
                CursorSupport.Companion.bindCategoryChildViewModel(dataBinding, vm,
                        VideoCollectionsBrowserFragment.this.getGridContext());
            }

            @Override
            public final StatementBuilder.StatementType getStatementType() {
                return StatementBuilder.StatementType.SELECT_RAW;
            }

            @Override
            public final int getLayoutFor(ViewMode viewMode) {
                // Returns the same layout whatever mode is passed.
                return R.layout.categories_list_item_vertical;
            }

            public final int getRowType() {
                return 2;
            }
        };
    }

    @Override
    public final void onViewModeChanged(ViewMode oldViewMode, ViewMode newViewMode) {
        // Moves the live RecyclerView to the new mode in this order: it adjusts the header
        // decoration, builds and swaps in the new adapter, then starts the loader with that
        // adapter's cursor source.
        if (instanceLogger.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("called with newViewMode: ").append(newViewMode)
                    .append(", Thread: ");
            builder.append(Thread.currentThread().getName());
        }
        // Before the view exists or after it is destroyed, there is nothing to switch.
        if (getView() == null)
            return;
        View view = getView();
        if (view == null)
            throw new NullPointerException();
        // The recycler view is looked up by id, and if the layout lacks it the switch is skipped.
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_grid);
        if (recyclerView == null)
            return;
        CursorRecyclerAdapter newAdapter;
        if (newViewMode == ViewMode.GRID) {
            // A count of exactly 1 is treated as the list-mode sticky header and removed; any
            // other count is left untouched and only logged.
            if (recyclerView.getItemDecorationCount() == 1) {
                recyclerView.removeItemDecorationAt(0);
                instanceLogger.isDebugEnabled();
            } else if (instanceLogger.isWarnEnabled()) {
                instanceLogger.warn("onViewModeChanging()",
                        "unexpected itemDecorationCount before removing: " + recyclerView.getItemDecorationCount(),
                        new Throwable());
            }
            Context context = getContext();
            if (context == null)
                throw new NullPointerException();
            newAdapter = getRecyclerAdapterForGrid(context.getApplicationContext());
            if (instanceLogger.isDebugEnabled()) {
                new StringBuilder("getRecyclerAdapterForGrid() returned newAdapter: ").append(newAdapter);
            }
        } else {
            Context context = getContext();
            if (context == null)
                throw new NullPointerException();
            newAdapter = createCollectionAdapter(context.getApplicationContext());
            // The decoration is added only when none exists, so repeated switches to list mode do
            // not stack headers.
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration(new StickyHeaderDecoration((StickyHeaderAdapter) newAdapter), 0);
            } else if (instanceLogger.isWarnEnabled()) {
                instanceLogger.warn("onViewModeChanging()",
                        "unexpected itemDecorationCount before adding: " + recyclerView.getItemDecorationCount(),
                        new Throwable());
            }
        }
        if (instanceLogger.isDebugEnabled()) {
            new StringBuilder("calling rv.swapAdapter(newAdapter: ").append(newAdapter).append(")...");
        }
        // Passing true removes and recycles the existing views, as the two modes use different
        // layouts and holder types.
        recyclerView.swapAdapter(newAdapter, true);
        LoaderManager loaderManager = getLoaderManager();
        BaseOrmLiteCursorAdapter cursorAdapter = newAdapter.getCursorAdapter();
        // The loader gets the cursor adapter of the adapter now attached, so the new mode's query
        // results reach it.
        initLoader(loaderManager, cursorAdapter, newAdapter);
    }

    @Override
    protected final void restoreArguments(Bundle args) {
        // Reads the collection id from the __VIDEOS_FOR_VIDEOCOLLECTION__ part that
        // onCollectionClicked writes; without it, args stay unchanged. A non-numeric id makes
        // Integer.parseInt throw NumberFormatException.
        String videoCollectionId = IdParser.parseId(getContextualMediaId(), "__VIDEOS_FOR_VIDEOCOLLECTION__");
        if (videoCollectionId != null) {
            args.putInt("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID", Integer.parseInt(videoCollectionId));
        }
    }

    /**
     * Builds one row per collection of the artist. Video left-joins VideosInCollection, which
     * left-joins VideoCollection; rows are then grouped by the collection columns, and
     * COUNT(Video.id) gives videosCount. Videos in no collection fall into one group whose
     * collection columns are NULL.
     */
    private PreparedQuery<Video> buildCollectionQuery(DatabaseHelperProvider ormLiteWrapperProvider, Bundle bundle) {
        try {
            // A bundle without the key gives getInt's default 0, so the filter then matches artist
            // id 0; a null bundle passes null to eq.
            Integer artistId = bundle != null ? Integer.valueOf(bundle.getInt("LOADER_BUNDLE_KEY_ARTIST_ID")) : null;
            DatabaseHelper ormLiteWrapper = ormLiteWrapperProvider.getDatabaseHelper();
            Dao videoDao = Component.getDao(ormLiteWrapper, Video.class);
            Dao videoCollectionDao = Component.getDao(ormLiteWrapper, VideoCollection.class);
            Dao videosInCollectionDao = Component.getDao(ormLiteWrapper, VideosInCollection.class);
            QueryBuilder collectionQb = videoCollectionDao.queryBuilder();
            collectionQb.orderBy("position", true);
            QueryBuilder videosInCollectionQb = videosInCollectionDao.queryBuilder();
            videosInCollectionQb.leftJoin(collectionQb);
            QueryBuilder videoQb = videoDao.queryBuilder();
            videoQb.where().eq("artistId", artistId);
            videoQb.leftJoin(videosInCollectionQb);
            videoQb.selectRaw("VideoCollection.id", "VideoCollection.title", "VideoCollection.imageUrl",
                    "VideoCollection.freeTierState", "VideoCollection.atLeastOneVideoOnBundlesCSV",
                    "COUNT(Video.id) AS videosCount");
            // A NULL position, which is the case for videos outside any collection, becomes
            // 999999, so that group sorts after collections with smaller positions. Ties fall back
            // to collection title, then the video order within the collection, then video title.
            videoQb.orderByRaw("IFNULL(videocollection.position,999999), videocollection.title, videosincollection.videosortorder, video.title");
            // Grouping on every selected collection column lets those columns appear beside the
            // COUNT aggregate.
            videoQb.groupByRaw("VideoCollection.id,VideoCollection.title,VideoCollection.imageUrl,VideoCollection.freeTierState,VideoCollection.atLeastOneVideoOnBundlesCSV");
            if (instanceLogger.isDebugEnabled()) {
                new StringBuilder("videoQB queryBuilder's prepareStatementString(): ")
                        .append(videoQb.prepareStatementString());
            }
            PreparedQuery preparedQuery = videoQb.prepare();
            return preparedQuery;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Builds one row per video and collection pair for the artist, with the collection's columns
     * aliased. It adds a comma-joined list of the unique names of the bundles that hold the video.
     * The left joins through VideosInBundle to ChannelBundle can give several rows per video; the
     * GROUP BY over all Video columns and collection aliases collapses them, while GROUP_CONCAT
     * gathers the bundle names.
     */
    private PreparedQuery<Video> buildVideoQuery(DatabaseHelperProvider ormLiteWrapperProvider, Bundle bundle) {
        try {
            Integer artistId = bundle != null ? Integer.valueOf(bundle.getInt("LOADER_BUNDLE_KEY_ARTIST_ID")) : null;
            DatabaseHelper ormLiteWrapper = ormLiteWrapperProvider.getDatabaseHelper();
            Dao videoDao = Component.getDao(ormLiteWrapper, Video.class);
            Dao videoCollectionDao = Component.getDao(ormLiteWrapper, VideoCollection.class);
            Dao videosInCollectionDao = Component.getDao(ormLiteWrapper, VideosInCollection.class);
            QueryBuilder collectionQb = videoCollectionDao.queryBuilder();
            collectionQb.orderBy("position", true);
            QueryBuilder videosInCollectionQb = videosInCollectionDao.queryBuilder();
            videosInCollectionQb.leftJoin(collectionQb);
            QueryBuilder videoQb = videoDao.queryBuilder();
            videoQb.where().eq("artistId", artistId);
            videoQb.leftJoin(videosInCollectionQb);
            QueryBuilder<VideosInBundle, Integer> videosInBundleQb =
                    VideosInBundle.Companion.getDao(ormLiteWrapperProvider.getDatabaseHelper()).queryBuilder();
            videosInBundleQb.leftJoin(ChannelBundle.Companion.getDao(ormLiteWrapperProvider.getDatabaseHelper()).queryBuilder());
            // Both bundle joins are left joins, so videos in no bundle still appear.
            videoQb.leftJoin(videosInBundleQb);
            // Collection columns get aliases from getColumnAlias so they do not collide with
            // Video.* columns of the same name, such as id and title.
            videoQb.selectRaw("Video.*", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'",
                    "VideoCollection.id AS " + VideoCollection.getColumnAlias("id"),
                    "VideoCollection.title AS " + VideoCollection.getColumnAlias("title"),
                    "VideoCollection.artistId AS " + VideoCollection.getColumnAlias("artistId"),
                    "VideoCollection.imageUrl AS " + VideoCollection.getColumnAlias("imageUrl"),
                    "VideoCollection.freeTierState AS " + VideoCollection.getColumnAlias("freeTierState"),
                    "VideoCollection.atLeastOneVideoOnBundlesCSV AS "
                            + VideoCollection.getColumnAlias("atLeastOneVideoOnBundlesCSV"));
            // Same ordering as the grid query, which keeps each collection's videos in consecutive
            // rows.
            videoQb.orderByRaw("IFNULL(videocollection.position,999999), videocollection.title, videosincollection.videosortorder, video.title");
            videoQb.groupByRaw(Video.getAllColumnNamesAsString("Video.") + ", " + VideoCollection.getColumnAlias("id")
                    + ", " + VideoCollection.getColumnAlias("title") + ", " + VideoCollection.getColumnAlias("artistId")
                    + ", " + VideoCollection.getColumnAlias("imageUrl") + ", "
                    + VideoCollection.getColumnAlias("freeTierState") + ", "
                    + VideoCollection.getColumnAlias("atLeastOneVideoOnBundlesCSV"));
            if (instanceLogger.isDebugEnabled()) {
                new StringBuilder("video queryBuilder's prepareStatementString(): ")
                        .append(videoQb.prepareStatementString());
            }
            PreparedQuery preparedQuery = videoQb.prepare();
            return preparedQuery;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    @Override
    public final void bindItem(View viewClicked, CategoryChildViewModel viewModel) {
        // Routes a tap by the current mode: LIST opens the tapped video, GRID opens the tapped
        // collection, and any other mode does nothing.
        switch (getViewMode()) {
            case LIST:
                onVideoClicked(viewClicked, viewModel);
                return;
            case GRID:
                onCollectionClicked(viewClicked, viewModel);
                break;
            default:
                break;
        }
    }

    private void onCollectionClicked(View view, CategoryChildViewModel viewModel) {
        if (logger.isDebugEnabled()) {
            new StringBuilder("clicked: ").append(viewModel);
        }
        // Only a MusicPlayerActivity host can open the new path; with any other host, or none, the
        // tap is ignored.
        ActionBarCastActivity activity = UiUtils.findActionBarCastActivity(view);
        if (activity instanceof MusicPlayerActivity) {
            // The current browse path gains the collection id under
            // __VIDEOS_FOR_VIDEOCOLLECTION__, the part restoreArguments reads back.
            String path = IdParser.withPart(getContextualMediaId(), "__VIDEOS_FOR_VIDEOCOLLECTION__",
                    String.valueOf(viewModel.getId()));
            if (instanceLogger.isDebugEnabled()) {
                new StringBuilder("navigating to: ").append(path).append(", argumentArtistName: ")
                        .append(getArtistName()).append(", argumentListHeader: ")
                        .append(getListHeader()).append(", artist: ").append(getArtist());
            }
            ((MusicPlayerActivity) activity).openBrowse(path, viewModel.getTitle(), getArtist(), getViewMode());
        }
    }

    private void onVideoClicked(View view, CategoryChildViewModel viewModel) {
        // Asks the application whether playback is allowed for this artist, video and bundle
        // names, and a null access type ends the tap. Otherwise, in a MusicPlayerActivity host, it
        // builds a FeedItemViewModel from the item's fields and launches a detail request with
        // autoplay on.
        SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
        int artistId = getArtistId();
        Number videoId = (Number) viewModel.getId();
        String title = viewModel.getTitle();
        Collection<String> bundleUniqueNames = viewModel.getOnBundles();
        getArtistPrimaryColour();
        AccessType accessType = application.checkVideoPlaybackAllowed(view, artistId, videoId, title,
                bundleUniqueNames);
        if (accessType == null) {
            return;
        }
        if (logger.isDebugEnabled()) {
            new StringBuilder("checkVideoPlaybackAllowed(").append(getArtistId())
                    .append(") returned playbackStrongestAccessType: ").append(accessType);
        }
        // The activity is found from the fragment's view, not the tapped view; if none is found,
        // the tap only logs a warning.
        ActionBarCastActivity activity = UiUtils.findActionBarCastActivity(getView());
        if (activity != null) {
            try {
                if (activity instanceof MusicPlayerActivity) {
                    Context context = view.getContext();
                    FeedItemViewModel model = FeedItemViewModel.create(context.getApplicationContext(),
                            viewModel.getId(), viewModel.getTitle(), viewModel.getImageUrl(), viewModel.getVideoSource(),
                            viewModel.getVideoUrl(), viewModel.getBody(), viewModel.getDateSeconds(),
                            Boolean.valueOf(viewModel.isFreeTier()), viewModel.getOnBundles(),
                            viewModel.getCommentsEnabled());
                    FeedItemDetailLaunchRequest request = new FeedItemDetailLaunchRequest();
                    request.setArtistId(getArtistId());
                    request.setListHeader(viewModel.getTitle());
                    request.setArtistName(getArtistName());
                    request.setArtistInfo(getArtistPrimaryColour());
                    request.setFeedItem(model);
                    request.setAutoPlay(true);
                    if (logger.isDebugEnabled()) {
                        new StringBuilder("launching new FeedItemDetailActivity with argumentListHeader '")
                                .append(viewModel).append(".title'...");
                    }
                    ((MusicPlayerActivity) activity).launch(request);
                    return;
                }
            } catch (Throwable e) {
                if (logger.isWarnEnabled()) {
                    logger.warn("YouTubeOnClickListener.onClick()", "unable to open FeedItemActivity", e);
                }
                return;
            }
        } else if (logger.isWarnEnabled()) {
            logger.warn("YouTubeOnClickListener.onClick()",
                    "item clicked, could not get activity from view: " + view + " for vm: " + viewModel);
        }
    }

    @Override
    public final boolean isEnabledFor(ViewMode viewmode) {
        boolean enabled;
        // The argument is ignored: the result is true only while the fragment itself is in GRID
        // mode.
        if (getViewMode() == ViewMode.GRID) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (instanceLogger.isDebugEnabled()) {
            new StringBuilder("returning \"").append(enabled).append("\"...");
        }
        return enabled;
    }

    @Override
    public final ArtistColours getSubscriptionState() {
        return headerColours;
    }

    @Override
    public final void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public final String getTitle() {
        return "";
    }

    public final boolean isHeaderShown() {
        return false;
    }

    @Override
    public final boolean isSingleColumn() {
        return true;
    }

    @Override
    public final String getAspectRatioText() {
        return "16:9";
    }

    @Override
    public final int getDimensionRes() {
        return R.dimen.category_grid_videoCollection_cover_width;
    }

    @Override
    public final void onDestroyView() {
        // The base class tears down the view first, then the cache is emptied.
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Rethrows the given throwable unchanged, without the compiler requiring it to be declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the throwable propagates as itself, checked or
        // not. The RuntimeException return type lets callers write throw rethrowUnchecked(e) so
        // the compiler treats the branch as ending.
        throw (T) thrown;
    }

    /**
     * Row mapper for the grid mode, where every row is a {@link VideoCollection}.
     */
    static final class VideoCollectionCursorSupport extends JoinedRowMapper {
        private final ViewModeSupport<?, ?, ?> mCursorSupport;

        public VideoCollectionCursorSupport(Context context, ViewModeSupport<?, ?, ?> mCursorSupport) {
            super(context);
            this.mCursorSupport = mCursorSupport;
        }

        @Override
        public final Video mapChild(Cursor cursor) {
            return mapRow(cursor);
        }

        @Override
        public final VideoCollection mapParent(Cursor cursor) {
            // Grid rows become VideoCollections through this method; hasChildMapping below reports
            // no child mapping.
            return createCollectionFromCursor(cursor);
        }

        private static Video mapRow(Cursor cursor) {
            throw new NotImplementedError("An operation is not implemented: " + "not implemented");
        }

        private VideoCollection createCollectionFromCursor(Cursor cursor) {
            VideoCollection videoCollection = new VideoCollection();
            // Unlike the list-mode mapper, a null id is kept here, and the grid bindItem later
            // turns that row into the default collection.
            videoCollection.title = getColumnIndexCache().getStringFromColumn(cursor,
                    qualifyColumn("VideoCollection", "title"));
            videoCollection.id = getColumnIndexCache().getIntFromColumn(cursor,
                    qualifyColumn("VideoCollection", "id"));
            videoCollection.imageUrl = getColumnIndexCache().getStringFromColumn(cursor,
                    qualifyColumn("VideoCollection", "imageUrl"));
            videoCollection.freeTierStateInt = getColumnIndexCache().getIntFromColumn(cursor,
                    qualifyColumn("VideoCollection", "freeTierState"));
            videoCollection.setAtLeastOneVideoOnBundlesCSV(getColumnIndexCache().getStringFromColumn(cursor,
                    qualifyColumn("VideoCollection", "atLeastOneVideoOnBundlesCSV")));
            if (logger.isDebugEnabled()) {
                new StringBuilder("created videoCollection: ").append(videoCollection);
            }
            return videoCollection;
        }

        @Override
        public final boolean hasChildMapping() {
            return false;
        }

        @Override
        public final boolean isJoinedTable(String tableName) {
            return false;
        }
    }

    /**
     * Empty {@link FrameLayout} holder that wraps its content, used for the header of the first row.
     */
    public static final class SpacerViewHolder extends RecyclerView.ViewHolder {
        public SpacerViewHolder(Context context) {
            // The FrameLayout has no children and wraps its content.
            super(new FrameLayout(context));
            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Header row showing a {@link VideoCollection}'s title and image.
     */
    public static final class CollectionHeaderViewHolder extends RecyclerView.ViewHolder {
        private final VideoCollectionHeaderBinding mBinding;

        /**
         * Constructor.
         *
         * @param mBinding Data bindings for the item view.
         */
        public CollectionHeaderViewHolder(VideoCollectionHeaderBinding mBinding) {
            super(mBinding.getRoot());
            this.mBinding = mBinding;
        }

        /**
         * @param vc {@link VideoCollection} to show.
         * @param gc grid context bound to the header.
         */
        public final void bind(VideoCollection vc, GridContext gc) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("called with videoCollection id: '").append(vc.id).append("', title: '")
                        .append(vc.title).append("'");
            }
            mBinding.setVideoCollection(vc);
            mBinding.setGridContext(gc);
            // A null or empty URL hides the image with INVISIBLE, which keeps its space in the
            // layout, instead of loading one.
            if (vc.imageUrl != null && vc.imageUrl.length() > 0) {
                SupaPassPlayerApplication supaPassPlayerApplication =
                        SupaPassPlayerApplication.getInstance();
                PicassoImageLoader imageLoader = supaPassPlayerApplication.getPicassoImageLoader();
                imageLoader.loadImage(vc.imageUrl, mBinding.ivCollectionImage,
                        "video collection '" + vc.title + "'", Picasso.Priority.HIGH);
                mBinding.ivCollectionImage.setVisibility(View.VISIBLE);
            } else {
                mBinding.ivCollectionImage.setVisibility(View.INVISIBLE);
            }
            // Applies the new bindings right away rather than on the next frame, so a recycled
            // header does not briefly show the previous collection.
            mBinding.executePendingBindings();
        }
    }
}
