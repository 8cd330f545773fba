/*
 * Shows search results for videos, tracks and albums from the local database, and each kind comes
 * from its own loader whose query filters by an optional artist id and an optional search string.
 * The three loader callbacks pass their cursors to a merge cursor manager. Each merged cursor it
 * reports is swapped into a merge adapter, which a sticky-header RecyclerView adapter wraps, with
 * child cursor indexes mapped to view types and one header per view type. A row becomes an entity
 * through the callbacks whose loader id matches, and it is then bound by view type; clicks on
 * tracks and albums pass an access check before playback starts through the media controller with
 * a composed media id. setSearchString starts or restarts each loader with new arguments, so the
 * loaders must first be created in onCreateView, and onDestroy destroys them before it closes the
 * manager.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OrmLiteCursorAdapter;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.ChannelBundle;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.database.model.TracksInBundle;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideosInBundle;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment that owns the search loaders and the result list. It also acts as the track and album
 * presenter for row bindings, through getTrackPadlock and getPadlockVisibility.
 */
public final class SearchResultsFragment extends SupaPassPlayerBaseFragment {

    /**
     * classLog is static, so the static nested loader callbacks can use it as well as the inner
     * adapter. log is tied to this fragment instance.
     */
    private static final Logger classLog = new Logger(Level.FINE, SearchResultsFragment.class.getSimpleName());
    private final Logger log = new Logger(Level.FINE, this);

    /**
     * Created in initAdapters and handed to every loader callbacks object as its
     * MergeCursorManager. It receives each merged cursor and swaps it into the merge adapter, and
     * onDestroy closes it after the loaders are destroyed.
     */
    OrmLiteMergeCursorManager cursorListener;

    protected PicassoImageLoader imageLoader;
    /**
     * Set by loadArtist when the fragment has a primary colour string. It is read when the view is
     * created to tint the progress spinner, and the artist BundlesHost returns it from
     * getBundleSource. It stays null when there is no colour string or when getInstance returns
     * null.
     */
    protected ArtistColours artist2 = null;
    /**
     * The artist highlight colour as a single-colour ColorStateList, which is passed to every
     * loadAlbumArt call for track and album rows. It is set to null when the fragment has no
     * primary colour string.
     */
    private ColorStateList artistColors = null;

    /**
     * Guards loadData so that onDataRequested is sent once per visible, started period. onStop
     * clears it, and so does setUserVisibleHint(false).
     */
    private boolean dataRequested = false;
    private RecyclerView recyclerView;
    /**
     * The video, track and album callbacks in that order. The list is built by
     * createLoaderCallbacks during onCreateView. setSearchString, destroyLoaders and
     * startOrRestartLoader's callers iterate it, so they need the view to have been created first.
     */
    private List<OrmLiteLoaderCallbacks> loaderCallbacks;

    private TextView noDataView;
    private ProgressBar progressBar;

    /**
     * Passed to each video row's view model. On a click it hides the soft keyboard using the
     * window token of the clicked view, so the search input no longer covers the screen, and it
     * logs the video-selected analytics event.
     */
    private final FeedItemViewModel.ClickInterceptor hideKeyboardListener =
            new FeedItemViewModel.ClickInterceptor() {
                @Override
                public boolean onItemClicked(View clicked) {
                    InputMethodManager imm = (InputMethodManager) clicked.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(clicked.getWindowToken(), 0);

                    getPlayerApplication().logAnalyticsEvent(Analytics.AnalyticsEvent.search_result_video_selected);

                    // allow normal handler to beat us
                    return false;
                }
            }
            ;
    /**
     * Each of the four values is optional, and a null value is never passed to its setter, so the
     * matching field keeps whatever the base class has by default. The artist id decides whether
     * loaders filter by artist and whether rows get an artist BundlesHost. The contextual media id
     * is required later by playTrack.
     */
    public static final SearchResultsFragment newInstance(String contextualMediaId,
                                                          Integer artistId, String artistName, String artistPrimaryColour) {

        SearchResultsFragment friendsFragment = new SearchResultsFragment();

        if (contextualMediaId != null) {
            friendsFragment.setContextualMediaId(contextualMediaId);
        }
        if (artistId != null) {
            friendsFragment.setArtistId(artistId);
        }
        if (artistName != null) {
            friendsFragment.setArtistName(artistName);
        }
        if (artistPrimaryColour != null) {
            friendsFragment.setArtistPrimaryColour(artistPrimaryColour);
        }
        return friendsFragment;
    }

    /**
     * Registers the four argument keys with the base class's argumentKeys list, one for each
     * optional value newInstance can set, and asks the base class to show the no-connectivity
     * error by itself.
     */
    public SearchResultsFragment() {
        log.log("" + this.hashCode());

        argumentKeys.add("contextual_media_id");
        argumentKeys.add("artist_id");
        argumentKeys.add("artist_name");
        argumentKeys.add("artist_primary_colour");

        autoShowNoConnectivityError = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        ((SupaPassPlayerApplication) activity.getApplicationContext()).getAppComponent().inject(this);
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Data is requested only while the fragment is visible to the user. A hidden fragment
        // resumed inside a pager does not call onDataRequested until it is shown and resumed
        // again.
        if (getUserVisibleHint()) {
            this.loadData();
        }
    }

    public void onStop() {
        super.onStop();

        // Clearing the flag means the next onResume or onNextPage calls onDataRequested again,
        // rather than being skipped as already requested.
        this.dataRequested = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Only the move to hidden resets the flag. A move to visible leaves it set, so an earlier
        // request in the same visible period is not repeated.
        if (!isVisibleToUser) {
            this.dataRequested = false;
        }
    }

    @Override
    protected void loadArtist() {
        // Derives colours once the base class has loaded the artist. For example, a colour string
        // that ArtistColours.getInstance resolves to an instance with highlightColour H gives
        // artistColors = ColorStateList.valueOf(H), the same colour in every view state. With no
        // colour string, artistColors becomes null.
        super.loadArtist();

        String primaryColourString = this.getArtistPrimaryColour();
        if (primaryColourString != null) {
            this.artist2 = ArtistColours.getInstance(primaryColourString, getActivity());
            if (this.artist2 != null) {
                this.artistColors = ColorStateList.valueOf(this.artist2.highlightColour);
            }
        } else {
            this.artistColors = null;
        }
    }

    /**
     * Sends onDataRequested at most once between resets of dataRequested. For example, onResume
     * followed by onNextPage in the same visible period calls it only once, and the second call
     * finds the flag already set.
     */
    private void loadData() {
        if (!dataRequested) {
            this.dataRequested = true;
            this.getPlayerApplication().onDataRequested();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.log.isDebugEnabled()) {
            new StringBuilder("called, this: ").append(this);
        }

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The fragment's own layout is inflated with attachToRoot false, because the fragment host
        // attaches the returned view to the container.
        rootView = inflater.inflate(R.layout.fragment_search_results, container, false);
        final ViewGroup vGroup = (ViewGroup) rootView;

        // Creates the adapters, the merge cursor manager and the loaders. The adapter's swapCursor
        // reads progressBar and noDataView, which are assigned just below, and it checks
        // progressBar for null before using it.
        this.bindRecyclerView(vGroup);

        this.progressBar = (ProgressBar) rootView.findViewById(R.id.search_results_progress);
        Context context = this.getContext();
        // The progress spinner is tinted with the artist highlight colour when loadArtist has set
        // artist2 before the view is created.
        if (artist2 != null) {
            // Tints the indeterminate drawable in place with the artist highlight colour, only
            // when loadArtist has already produced artist2.
            UiUtils.tintDrawableLegacy(progressBar.getIndeterminateDrawable(), artist2.highlightColour);
        }

        // Shown by swapCursor when a merged cursor has zero rows and hidden when it has any rows.
        this.noDataView = (TextView) rootView.findViewById(R.id.search_results_no_data_found);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Loaders are destroyed first, so their onLoaderReset calls reach the merge cursor manager
        // while it is still open. The manager is then closed before the base class's onDestroy
        // runs.
        this.destroyLoaders();

        if (this.cursorListener != null) {
            this.cursorListener.close();
        }

        super.onDestroy();
    }

    private void bindRecyclerView(ViewGroup vGroup) {
        this.recyclerView = (RecyclerView) vGroup.findViewById(R.id.rv_search_results);
        // The RecyclerView's own size does not depend on adapter content, so item changes do not
        // make it re-measure itself.
        recyclerView.setHasFixedSize(true);

        this.initAdapters();
    }

    @SuppressWarnings("unchecked")
    private void initAdapters() {
        // An artist BundlesHost is built only when the fragment has an artist id. Otherwise null
        // is passed to the adapter and becomes the user presenter of every row binding. Its
        // getters read the fragment's fields on each call, so later changes to artist2 are seen.
        BundlesHost artistProvider = null;
        if (this.getArtistId() != null) {
            artistProvider = new BundlesHost() {
                @Override
                public ArtistColours getBundleSource() {
                    return SearchResultsFragment.this.artist2;
                }

                @Override
                public Integer getArtistId() {
                    return SearchResultsFragment.this.getArtistId();
                }

                @Override
                public String getSubtitle() {
                    return SearchResultsFragment.this.getArtistName();
                }
            };
        }

        // The merge adapter joins the three child cursors. Its overrides route row-to-entity
        // conversion to the loader callbacks and turn child cursor indexes into view types.
        final MergeOrmLiteCursorAdapter mergeAdapter = new MergeOrmLiteCursorAdapter(this.getContext()) {
            @Override
            public Cursor swapCursor(Cursor newCursor) {
                // The base class swaps in the new cursor and returns the previous one. Any new
                // cursor hides the progress spinner. A merged count of zero, for example when all
                // three child queries return no rows, shows the no-data view, and any other count
                // hides it.
                final Cursor oldCursor = super.swapCursor(newCursor);

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                if (newCursor.getCount() == 0) {
                    if (noDataView != null) {
                        SearchResultsFragment.this.noDataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    noDataView.setVisibility(View.GONE);
                }

                return oldCursor;
            }

            @Override
            protected Object rawCursorToObject(OrmLiteMergeCursor ormLiteMergeCursor, int loaderId) throws SQLException {
                // loaderId identifies which child cursor the row came from: 4 for videos, 3 for
                // tracks and 2 for albums. The callbacks with that id convert the row. When no
                // callbacks match, the entity is null.
                OrmLiteLoaderCallbacks loaderCallback = findCallbacksByLoaderId(loaderId);
                if (loaderCallback != null) {
                    return loaderCallback.rawCursorToObject(ormLiteMergeCursor);
                } else {
                    return null;
                }
            }

            // Maps a child cursor index to a view type: 4 → 1 (video), 3 → 2 (track), 2 → 3
            // (album). These pairs match the loader id and view type that each callbacks subclass
            // passes to its super constructor, and the view types must also match
            // getLayoutForViewType, bindView and bindHeader. Change all of them together. Any
            // other index gives -1, which has no layout.
            @Override
            protected int getItemViewTypeForChild(int cursorIndex) {
                switch (cursorIndex) {
                    case 2:
                        return 3;
                    case 3:
                        return 2;
                    case 4:
                        return 1;
                    default:
                        return -1;
                }
            }

        };

        if (log.isDebugEnabled()) {
            new StringBuilder("new MultiTypeOptionallyBindingOrmLiteMergeCursorAdapter created: ").append(mergeAdapter);
        }

        Context context = this.getContext();
        // The recycler adapter wraps the merge adapter. artistProvider may be null here when the
        // fragment has no artist id.
        final SearchResultsAdapter adapter = new SearchResultsAdapter(mergeAdapter, artistProvider);
        if (log.isDebugEnabled()) {
            new StringBuilder("new CursorRecyclerAdapter created: ").append(adapter);
        }

        if (this.log.isDebugEnabled()) {
            new StringBuilder("setting mRecyclerView '").append(recyclerView).append("'s adapter as cursorRecyclerAdapter: '")
                    .append(adapter).append("'...");
        }

        recyclerView.setAdapter(adapter);

        // The decoration asks the adapter for a header id for each position. Header ids equal view
        // types, so each run of rows of one type gets one sticky header. It is inserted at
        // decoration index 0.
        StickyHeaderDecoration decor = new StickyHeaderDecoration(adapter);
        recyclerView.addItemDecoration(decor, 0);

        // swap each newly merged cursor into the adapter and refresh the list
        this.cursorListener = new OrmLiteMergeCursorManager() {
            @Override
            public void onMergeCursorCreated(BetterMergeCursor mergeCursor) {
                if (classLog.isDebugEnabled()) {
                    new StringBuilder("calling ormLiteCursorAdapter.swapCursor('").append(mergeCursor).append("') count: ")
                            .append(mergeCursor.getCount()).append("...");
                }
                // Each merged cursor replaces the adapter's current one. The RecyclerView adapter
                // is then told its whole data set changed, because the merge adapter and the
                // recycler adapter are separate objects.
                mergeAdapter.changeCursor(mergeCursor, null);

                if (classLog.isDebugEnabled()) {
                }
                try {
                    // Any Throwable from the refresh is caught and not rethrown, so a failing
                    // notify does not propagate back into the merge cursor manager.
                    adapter.notifyDataSetChanged();
                } catch (Throwable error) {
                    if (classLog.isDebugEnabled()) {
                    }
                }
            }
        };
        // Each callbacks constructor registers its loader id with cursorListener, so the manager
        // knows all three ids before any loader below starts.
        this.createLoaderCallbacks(mergeAdapter, this.cursorListener);

        LoaderManager loaderManager = getLoaderManager();
        // The first start passes a null search string, so each query is filtered only by the
        // artist id, or returns every row when the fragment has no artist id.
        for (OrmLiteLoaderCallbacks loaderCallback : this.loaderCallbacks) {
            this.startOrRestartLoader(loaderManager, loaderCallback, null);
        }
    }

    /**
     * An empty string is treated like null, so clearing the search box lists unfiltered rows
     * instead of matching LIKE '%%'. For example, "" becomes null, and the arguments bundle then
     * carries no search key. Each loader is restarted with the new arguments. startOrRestartLoader
     * inits a loader only when none exists yet.
     */
    public void setSearchString(String searchString) {
        if (searchString != null && searchString.isEmpty()) {
            searchString = null;
        }
        LoaderManager loaderManager = getLoaderManager();
        for (OrmLiteLoaderCallbacks loaderCallback : this.loaderCallbacks) {
            this.startOrRestartLoader(loaderManager, loaderCallback, searchString);
        }
    }

    /**
     * Order matters only for findCallbacksByLoaderId, which returns the first match. The three
     * pairs are loader id 4, view type 1 and priority 40000 for videos; 3, 2 and 30000 for tracks;
     * 2, 3 and 20000 for albums.
     */
    private void createLoaderCallbacks(final OrmLiteCursorAdapter adapter, MergeCursorManager cursorManager) {

        this.loaderCallbacks = new ArrayList<>();
        this.loaderCallbacks.add(new VideoLoaderCallbacks(this.getActivity(), this.getPlayerApplication(), adapter, cursorManager));
        this.loaderCallbacks.add(new TrackLoaderCallbacks(this.getActivity(), this.getPlayerApplication(), adapter, cursorManager));
        this.loaderCallbacks.add(new AlbumLoaderCallbacks(this.getActivity(), this.getPlayerApplication(), adapter, cursorManager));
    }

    /**
     * Returns the first callbacks whose loaderId equals the given value. It returns null when the
     * callbacks list is not built yet or nothing matches, and rawCursorToObject then yields a
     * null entity.
     */
    private OrmLiteLoaderCallbacks findCallbacksByLoaderId(int loaderId) {
        OrmLiteLoaderCallbacks result = null;
        if (this.loaderCallbacks != null) {
            for (OrmLiteLoaderCallbacks callbacks : this.loaderCallbacks) {
                if (callbacks.loaderId == loaderId) {
                    result = callbacks;
                    break;
                }
            }
        }

        return result;
    }

    private void destroyLoaders() {
        // Destroys each loader by its id. When a loader has delivered data, LoaderManager calls
        // that callbacks' onLoaderReset, which forwards the id to the merge cursor manager.
        LoaderManager loaderManager = this.getLoaderManager();
        for (OrmLiteLoaderCallbacks loaderCallback : this.loaderCallbacks) {
            loaderManager.destroyLoader(loaderCallback.getLoaderId());
        }
    }

    /**
     * Existing loaders are restarted, not inited, because initLoader on an existing id keeps the
     * loader's old arguments, while restartLoader creates a new loader through onCreateLoader with
     * the new bundle. The lookup uses getLoaderManager(), which is also the manager that every
     * caller passes in.
     */
    private void startOrRestartLoader(LoaderManager loaderManager, OrmLiteLoaderCallbacks loaderCallback, String searchString) {
        Loader loader = this.getLoaderManager().getLoader(loaderCallback.getLoaderId());
        if (log.isDebugEnabled()) {
            new StringBuilder("loaderManager '").append(loaderManager).append("' has existing loader with id '")
                    .append(loaderCallback.getLoaderId()).append("': ").append(loader);
        }

        // The two keys must match the ones read in OrmLiteLoaderCallbacks.onCreateLoader. A key is
        // omitted rather than set to null, so the loader side can tell an absent filter from a
        // present one with containsKey.
        Integer artistId = this.getArtistId();
        Bundle args = new Bundle();
        if (artistId != null) {
            args.putInt("LOADER_BUNDLE_KEY_ARTIST_ID", artistId);
        }
        if (searchString != null) {
            args.putString("LOADER_BUNDLE_KEY_SEARCH_STRING", searchString);
        }

        if (loader == null) {

            if (log.isDebugEnabled()) {
                new StringBuilder("initing loader with id '").append(loaderCallback.getLoaderId())
                        .append("' using loaderManager '").append(loaderManager).append("'...");
            }
            loader = loaderManager.initLoader(loaderCallback.getLoaderId(), args, loaderCallback);

            if (log.isDebugEnabled()) {
                new StringBuilder("initLoader() returned new loader: ").append(loader);
            }
        } else {
            if (this.log.isDebugEnabled()) {
                new StringBuilder("loader with id '").append(loaderCallback.getLoaderId())
                        .append("' already exists, calling restartLoader() for artistId '").append(artistId)
                        .append("' and searchString '").append(searchString).append("'...");
            }
            loaderManager.restartLoader(loaderCallback.getLoaderId(), args, loaderCallback);
        }
    }

    @Override
    public void onNextPage() {
        super.onNextPage();
        // After the base class handles the next page, data is requested again, subject to the
        // dataRequested guard.
        this.loadData();
    }

    /**
     * Returns a View visibility constant for a track row's padlock. A free-tier track gives GONE.
     * Otherwise the padlock is GONE when the player application reports a subscription to any of
     * the track's bundles for this fragment's artist, and VISIBLE if not. For example, a paid
     * track with bundles [b1] and no subscription gives VISIBLE.
     */
    public int getTrackPadlock(Track track) {
        final int padlock;
        if (track.isFreeTier) {
            if (log.isDebugEnabled()) {
                new StringBuilder().append(track.name).append(" has freeTier: true, returning no padlock");
            }
            padlock = View.GONE;
        } else {
            if (SupaPassPlayerApplication.getInstance().isUserSubscribedToBundle(this.getArtistId(), track.bundleUniqueNames)) {
                if (log.isDebugEnabled()) {
                    new StringBuilder().append(track.name).append(" has freeTier: false and bundleUniqueNames '")
                            .append(track.bundleUniqueNames)
                            .append("', isUserSubscribedToBundle() returned false, returning no padlock");
                }
                padlock = View.GONE;
            } else {
                if (log.isDebugEnabled()) {
                    new StringBuilder().append(track.name).append(" has freeTier: false bundleUniqueNames '")
                            .append(track.bundleUniqueNames)
                            .append("', isUserSubscribedToBundle() returned false, returning padlock");
                }
                padlock = View.VISIBLE;
            }
        }

        return padlock;
    }

    /**
     * Returns a View visibility constant for an album row's padlock. An album whose free-tier
     * state is ALL or SOME always gives GONE. Otherwise the bundles of all its tracks decide: GONE
     * when a subscription to any of them is reported for this fragment's artist, and VISIBLE when
     * none is.
     */
    public int getPadlockVisibility(Album album) {
        final int padlock;
        if (album.getFreeTierState() == Album.FreeTierState.ALL || album.getFreeTierState() == Album.FreeTierState.SOME) {
            if (log.isDebugEnabled()) {
                new StringBuilder().append(album.name)
                        .append(" at least some tracks are freeTier: true, returning no padlock");
            }
            padlock = View.GONE;
        } else {
            Collection<String> allBundleUniqueNames = album.getAtLeastOneTrackOnBundles();
            if (SupaPassPlayerApplication.getInstance().isUserSubscribedToBundle(this.getArtistId(), allBundleUniqueNames)) {
                if (log.isDebugEnabled()) {
                    new StringBuilder().append(album.name).append(" no tracks are freeTier and bundleUniqueNames '")
                            .append(allBundleUniqueNames)
                            .append("', isUserSubscribedToBundle() returned false, returning no padlock");
                }
                padlock = View.GONE;
            } else {
                if (log.isDebugEnabled()) {
                    new StringBuilder().append(album.name).append(" no tracks are freeTier and bundleUniqueNames '")
                            .append(allBundleUniqueNames)
                            .append("', isUserSubscribedToBundle() returned false, returning padlock");
                }
                padlock = View.VISIBLE;
            }
        }

        return padlock;
    }

    /**
     * A raw-mode OrmLite query CursorLoader
     */
    public static final class OrmLiteQueryLoader<T> extends IdColumnCursorLoader<T> {

        public OrmLiteQueryLoader(Context context, Dao<T, ?> dao, PreparedQuery<T> preparedQuery) {
            super(context, dao, preparedQuery);
        }

        /**
         * The first start forces a query. A later start, such as after the host stops and starts
         * again, first redelivers the cached cursor at once, and then reloads only when a content
         * change was flagged while stopped. takeContentChanged also clears that flag.
         */
        @Override
        protected void onStartLoading() {
            if (this.cursor == null) {
                forceLoad();
            } else {
                deliverResult(cursor);
                if (takeContentChanged()) {
                    forceLoad();
                }
            }
        }
    }

    /**
     * A CursorRecyclerAdapter that adds sticky headers.
     */
    static abstract class StickyHeaderCursorAdapter extends CursorRecyclerAdapter implements StickyHeaderAdapter<StickyHeaderCursorAdapter.HeaderViewHolder> {

        StickyHeaderCursorAdapter(MergeOrmLiteCursorAdapter cursorAdapter) {
            super(cursorAdapter);
        }

        @Override
        public final long getHeaderId(int position) {
            // Header id equals view type, so consecutive rows of the same kind share one header id
            // and therefore one sticky header.
            return this.getItemViewType(position);
        }

        static final class HeaderViewHolder extends RecyclerView.ViewHolder {

            public TextView titleView;

            /**
             * The inflated header view must itself be a TextView, because the whole item view is
             * cast and used as the title.
             */
            public HeaderViewHolder(View itemView) {
                super(itemView);

                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                    new StringBuilder("constructed with itemView: ").append(itemView);
                }
                this.titleView = (TextView) itemView;
            }
        }
    }

    /**
     * An inner class rather than a static one, because it reads the fragment's imageLoader,
     * artistColors, hideKeyboardListener and artist id, and it passes the fragment as a presenter.
     */
    final class SearchResultsAdapter extends StickyHeaderCursorAdapter {
        private final Logger log = new Logger(Level.FINE, this);

        /**
         * May be null when the fragment has no artist id. It is set on every row binding as the
         * user presenter and passed to video view models.
         */
        private final BundlesHost artistProvider;

        SearchResultsAdapter(MergeOrmLiteCursorAdapter cursorAdapter, BundlesHost artistProvider) {
            super(cursorAdapter);
            this.artistProvider = artistProvider;
        }

        @Override
        public int getLayoutForViewType(final int viewType) {
            switch (viewType) {
                case 1:
                    return R.layout.search_item_video;
                case 2:
                    return R.layout.search_item_track;
                case 3:
                    return R.layout.search_item_album;
                default:
                    return -1;
            }
        }

        @Override
        public void onBindingInflated(int layoutId, ViewDataBinding binding) {
            if (layoutId == R.layout.search_item_track) {
                if (binding instanceof SearchItemTrackBinding) {
                    ((SearchItemTrackBinding) binding).setUserPresenter(this.artistProvider);
                    ((SearchItemTrackBinding) binding).setTrackPresenter(SearchResultsFragment.this);
                }
            } else if (layoutId == R.layout.search_item_video) {
                if (binding instanceof SearchItemVideoBinding) {
                    ((SearchItemVideoBinding) binding).setUserPresenter(this.artistProvider);
                }
            } else if (layoutId == R.layout.search_item_album) {
                if (binding instanceof AlbumItemBinding) {
                    ((AlbumItemBinding) binding).setUserPresenter(this.artistProvider);
                    ((AlbumItemBinding) binding).setAlbumPresenter(SearchResultsFragment.this);
                }
            }
        }

        @Override
        public void bindView(View view, ViewDataBinding viewDataBinding, int position, int viewType, Object entity, Cursor cursor) {
            Context context = view.getContext().getApplicationContext();

            switch (viewType) {
                case 1:
                    this.bindVideo(context, entity, viewDataBinding);
                    break;
                case 2:
                    this.bindTrackItem((Track) entity, (SearchItemTrackBinding) viewDataBinding);
                    break;
                case 3:
                    this.bindAlbum((Album) entity, (AlbumItemBinding) viewDataBinding);
                    break;
                default:
            }
        }

        /**
         * FeedItemViewModel.create may return null, and the row is then left unbound. Otherwise
         * the model binds with the artist provider and the keyboard-hiding interceptor.
         */
        private void bindVideo(Context appContext, Object ormLiteObject, ViewDataBinding viewDataBinding) {
            FeedItemViewModel model = FeedItemViewModel.create(appContext, (Video) ormLiteObject);
            if (model != null) {
                model.bind((SearchItemVideoBinding) viewDataBinding, this.artistProvider, SearchResultsFragment.this.hideKeyboardListener);
            }
        }

        /**
         * Album art comes from the album's image URL. The URI is null when the track has no album
         * or the album has no URL, and each of those cases is logged as an error with a fresh
         * Throwable so the call stack is recorded. loadAlbumArt is called with the null URI as
         * well, tagged with the track name for its own logging.
         */
        private void bindTrackAlbumArt(Track track, SearchItemTrackBinding binding) {
            // use the album's imageURLString for the album art, if there is one
            final Uri albumArtUri;
            if (track.album != null) {
                if (this.log.isDebugEnabled()) {
                    new StringBuilder("track has album with name '").append(track.album.name)
                            .append("' and imageURLString: '").append(track.album.imageURLString).append("'. Thread: ")
                            .append(Thread.currentThread().getName());
                }

                albumArtUri = (track.album.imageURLString != null) ? Uri.parse(track.album.imageURLString) : null;
                if (albumArtUri == null) {
                    if (this.log.isErrorEnabled()) {
                        this.log.error("bindViewDataBindingTrackWithAlbum()", "track.album has no imageURLString. album: " + track.album, new Throwable());
                    }
                }
            } else {
                if (this.log.isErrorEnabled()) {
                    this.log.error("bindViewDataBindingTrackWithAlbum()", "track has no album. track: " + track, new Throwable());
                }
                albumArtUri = null;
            }

            if (this.log.isDebugEnabled()) {
                new StringBuilder("track has albumArtUri: ").append(albumArtUri).append(". Thread: ")
                        .append(Thread.currentThread().getName());
            }
            SearchResultsFragment.this.imageLoader.loadAlbumArt("search track " + track.name, albumArtUri, binding.albumArt, SearchResultsFragment.this.artistColors, false, ImageUrlLoader.ImageContext.LIST);
        }


        /**
         * Binds the track and its click handler, then fills album art in one of three ways. Tracks
         * built by buildTrack carry an album holding only its id, so album.name is null on the
         * first bind and the album is loaded from the database. An album that already has a name
         * is bound at once. With no album, no art is requested at all.
         */
        private void bindTrackItem(final Track track, final SearchItemTrackBinding binding) {
            binding.setTrack(track);

            binding.getRoot().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The click logs the audio-selected event, then plays the track with
                            // its album id, or null when it has no album, from the activity that
                            // hosts the clicked view.
                            SearchResultsFragment.this.getPlayerApplication().logAnalyticsEvent(Analytics.AnalyticsEvent.search_result_audio_selected);
                            if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                new StringBuilder("track id: ").append(track.id).append(", name: '").append(track.name)
                                        .append("', album: ").append(track.album);
                            }
                            Activity clickedActivity = UiUtils.findActionBarCastActivity(view);
                            SearchResultsAdapter.this.playTrack(clickedActivity, view, track, (track.album != null) ? track.album.id : null);
                        }
                    }
            );

            // use refresh() and bind album...
            if (track.album == null) {
                if (this.log.isDebugEnabled()) {
                    new StringBuilder("track (id: ").append(track.id).append(", name: '").append(track.name)
                            .append("')'s album is null, cannot look up.");
                }
            } else if (track.album.name != null) {
                if (this.log.isDebugEnabled()) {
                    new StringBuilder("track already has album set: ").append(track.album.name).append(". Thread: ")
                            .append(Thread.currentThread().getName());
                }
                this.bindTrackAlbumArt(track, binding);
            } else {
                if (this.log.isDebugEnabled()) {
                    new StringBuilder("track has album set but it contains no album info, need to refresh(): ")
                            .append(track.name).append(". Thread: ").append(Thread.currentThread().getName());
                }
                // Album loading runs on the io scheduler so the database is not touched on the
                // main thread. The result is observed on the main thread because bindTrackAlbumArt
                // changes views.
                Observable.fromCallable(
                        new Callable() {
                            @Override
                            public Object call() throws Exception {
                                return refreshTrack();
                            }

                            private Track refreshTrack() throws Exception {
                                if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                    new StringBuilder("refreshing track '").append(track.name).append("'s album on Thread: ")
                                            .append(Thread.currentThread().getName());
                                }
                                Dao<Album, Integer> albumDao = Album.getDao(SearchResultsFragment.this.getPlayerApplication().getDatabaseHelper());
                                // OrmLite's refresh fills the existing album object from its
                                // database row in place. The same Track instance is emitted, which
                                // the identity check on the main thread relies on. A later bind of
                                // this same Track object then finds album.name set and skips the
                                // lookup.
                                albumDao.refresh(track.album);

                                if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                    new StringBuilder("looked up track '").append(track.name).append("'s album: ")
                                            .append((track.album == null) ? "null" : track.album.name);
                                }
                                return track;
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // A failed lookup is only logged. The row keeps whatever album art
                                // it showed before.
                                if (SearchResultsAdapter.this.log.isErrorEnabled()) {
                                    SearchResultsAdapter.this.log.error("bindViewDataBindingTrack().observable()", "error looking up album for track '" + track.name + "'", throwable);
                                }
                            }

                            @Override
                            public void onNext(Object updatedTrackObj) {
                                onAlbumRefreshed((Track) updatedTrackObj);
                            }

                            private void onAlbumRefreshed(Track updatedTrack) {
                                // make sure the adapter bind hasn't updated this view to another track by the time the DB returns
                                if (binding.getTrack() == updatedTrack) {
                                    if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                        new StringBuilder("updating up track's view's album for track '").append(updatedTrack.name)
                                                .append("' on Thread: ").append(Thread.currentThread().getName());
                                    }
                                    SearchResultsAdapter.this.bindTrackAlbumArt(updatedTrack, binding);
                                } else {
                                    if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                    }
                                }
                            }
                        });
            }
        }

        /**
         * Binds the album, loads its art (with a null URI when it has no image URL), and sets a
         * click handler that plays the first playable track of the album.
         */
        private void bindAlbum(final Album album, AlbumItemBinding vdBinding) {
            vdBinding.setAlbum(album);

            final Uri albumArtUri;
            if (album.imageURLString != null) {
                albumArtUri = Uri.parse(album.imageURLString);
            } else {
                albumArtUri = null;

                if (this.log.isErrorEnabled()) {
                    new StringBuilder("album has no imageURLString: ").append(album);
                    new Throwable();
                }
            }
            final ImageView albumArtView = vdBinding.albumArt;
            SearchResultsFragment.this.imageLoader.loadAlbumArt("search result album " + album.name, albumArtUri, albumArtView, SearchResultsFragment.this.artistColors, false, ImageUrlLoader.ImageContext.LIST);

            // Captured as a final local so that the click handler and the Rx subscriber can reach
            // it later.
            final Integer albumId = album.id;
            album.getFreeTierState();

            vdBinding.getRoot().setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final Activity clickedActivity = UiUtils.findActionBarCastActivity(view);
                            SearchResultsFragment.this.getPlayerApplication().logAnalyticsEvent(Analytics.AnalyticsEvent.search_result_album_selected);

                            // The album's tracks are fetched as an Observable, and the click
                            // returns at once. Playback starts, if at all, when onNext delivers
                            // the list.
                            Observable<List<Track>> playResult = Track.getTracksForAlbumRx(getPlayerApplication(), albumId);
                            // The track lookup and the handling of its result both run on the io
                            // scheduler, so playFirstPlayableTrack and playTrack run off the main
                            // thread.
                            playResult
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(Schedulers.io())
                                    .subscribe(new Subscriber<List<Track>>() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        // Walks the tracks in the order returned and plays the
                                        // first one that qualifies, then stops. A free-tier track
                                        // always qualifies. A paid track qualifies only if its
                                        // bundle names load and a subscription to one of them is
                                        // reported for this fragment's artist. For example, [paid
                                        // and not subscribed, free] plays the second track. A null
                                        // or empty list, or a list where nothing qualifies, plays
                                        // nothing and only logs.
                                        private void playFirstPlayableTrack(List<Track> tracksForAlbum) {
                                            if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                                new StringBuilder("called on Thread: ").append(Thread.currentThread().getName());
                                            }
                                            if (null != tracksForAlbum && tracksForAlbum.size() > 0) {
                                                for (Track track : tracksForAlbum) {
                                                    // pick the first track we find that's playable and get playing
                                                    if (Boolean.TRUE.equals(track.isFreeTier)) {
                                                        // load the track's bundleUniqueNames so access can be checked
                                                        if (track.bundleUniqueNames == null) {
                                                            try {
                                                                // Bundle names are loaded for free-tier tracks too,
                                                                // because playTrack passes them to the playback
                                                                // check. If loading fails, the track is still played
                                                                // with null bundle names.
                                                                track.setBundleUniqueNames(getPlayerApplication().getDatabaseHelper());
                                                            } catch (SQLException sqlError) {
                                                                if (SearchResultsAdapter.this.log.isErrorEnabled()) {
                                                                    SearchResultsAdapter.this.log.error("searchResultAlbum.onClick().onNext()", "track.setBundleUniqueNames() returned error for track " + track, sqlError);
                                                                }
                                                            }
                                                        }

                                                        if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                                            new StringBuilder("track '").append(track.name)
                                                                    .append("' is free tier, calling playTrack()...");
                                                        }
                                                        SearchResultsAdapter.this.playTrack(clickedActivity, view, track, albumId);

                                                        return;
                                                    } else {
                                                        // load the track's bundleUniqueNames so access can be checked
                                                        if (track.bundleUniqueNames == null) {
                                                            try {
                                                                track.setBundleUniqueNames(getPlayerApplication().getDatabaseHelper());
                                                            } catch (SQLException sqlError) {
                                                                if (SearchResultsAdapter.this.log.isErrorEnabled()) {
                                                                    SearchResultsAdapter.this.log.error("searchResultAlbum.onClick().onNext()", "track.setBundleUniqueNames() returned error for track " + track, sqlError);
                                                                }
                                                            }
                                                        }

                                                        // A null list, from a failed load or a track with no
                                                        // bundles, skips the subscription check, and the
                                                        // loop moves on to the next track.
                                                        List<String> trackBundles = track.bundleUniqueNames;
                                                        if (trackBundles != null) {
                                                            if (getPlayerApplication().isUserSubscribedToBundle(SearchResultsFragment.this.getArtistId(), trackBundles)) {
                                                                // found a track we can play
                                                                if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                                                    new StringBuilder("user is subscribed to one of the track's bundles (")
                                                                            .append(track.bundleUniqueNames)
                                                                            .append("), calling playTrack()...");
                                                                }
                                                                SearchResultsAdapter.this.playTrack(clickedActivity, view, track, albumId);
                                                                return;
                                                            }
                                                            if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                                                new StringBuilder("user not subscribed to any of the track's bundles (")
                                                                        .append(track.bundleUniqueNames).append(") for track: ")
                                                                        .append(track);
                                                            }
                                                        } else {
                                                            if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                                                new StringBuilder("track.bundleUniqueNames null for track: ").append(track);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (SearchResultsAdapter.this.log.isDebugEnabled()) {
                                                new StringBuilder("no playable tracks on album ").append(album.name);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            if (SearchResultsAdapter.this.log.isErrorEnabled()) {
                                                SearchResultsAdapter.this.log.error("initAdapters().CursorAdapter.bindViewDataBindingAlbum().onClick().onError()", "error getting first track for albumId " + albumId, throwable);
                                            }
                                        }

                                        @Override
                                        public void onNext(List<Track> tracks) {
                                            playFirstPlayableTrack(tracks);
                                        }
                                    });
                        }
                    }
            );
        }

        /**
         * getArtistId() is unboxed to int, so this method returns without playing when the
         * fragment has no artist id.
         */
        private void playTrack(Activity clickedActivity, View clickedView, Track track, Integer albumId) {
            // check the user is allowed to play the track here
            SupaPassPlayerApplication playerApp = SupaPassPlayerApplication.getInstance();
            if (SearchResultsFragment.this.getArtistId() == null) {
                if (classLog.isErrorEnabled()) {
                    classLog.error("playTrack()", "getArtistId() returned null", new Throwable());
                }
                return;
            }
            int artistId = SearchResultsFragment.this.getArtistId();
            SearchResultsFragment.this.getArtistPrimaryColour();
            // The application checks access with the artist id, the track id and name, and the
            // track's bundle names, and returns the strongest access type. A null result stops
            // playback here; the debug text says the check itself starts the login activity when
            // the user is not logged in.
            AccessType playbackStrongestAccessType = playerApp.checkAudioTrackPlaybackAllowed(clickedView, artistId, track.id, track.name, track.bundleUniqueNames);
            if (playbackStrongestAccessType == null) {
                if (classLog.isDebugEnabled()) {
                    new StringBuilder("not logged in, checkAudioTrackPlaybackAllowed() should be launching login activity using clickedView '")
                            .append(clickedView).append("'...");
                }
                return;
            }

            if (classLog.isDebugEnabled()) {
                new StringBuilder("checkLoggedInAndSubscribedToChannel(").append(SearchResultsFragment.this.getArtistId())
                        .append(") returned playbackStrongestAccessType: ").append(playbackStrongestAccessType);
            }

            // A contextual media id is required to build the id that playback uses. Without one,
            // only an error is logged and nothing plays.
            String contextualMediaId = SearchResultsFragment.this.getContextualMediaId();
            if (contextualMediaId != null) {
                // log an event for free tier track that's not subscribed
                if (track.isFreeTier && !getPlayerApplication().hasActiveSubscription(SearchResultsFragment.this.getArtistId())) {
                    SupaPassPlayerApplication.getInstance().logAnalyticsEvent(Analytics.AnalyticsEvent.free_tier_audio_played_not_subscribed, track.id, track.name);
                }

                String trackContextualMediaId;
                // Without an album, the track id is appended to the contextual id after IdParser's
                // separator. With an album, an "__ALBUM__" part holding the album id is added
                // first. For example, album 7 and track 12 give withPart(contextualMediaId,
                // "__ALBUM__", "7"), then the separator, then "12".
                if (albumId == null) {
                    trackContextualMediaId = contextualMediaId + IdParser.separator() + track.id.toString();
                } else {
                    trackContextualMediaId = IdParser.withPart(contextualMediaId, "__ALBUM__", albumId.toString())
                            + IdParser.separator() + track.id.toString();
                }

                // The extras mark the request as coming from a list click for the media session
                // callback.
                Bundle extras = new Bundle();
                extras.putString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE", "MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK");
                // The controller is taken from the activity that hosts the clicked view. When that
                // activity has none, playback is only logged as an error.
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(clickedActivity);
                if (mediaController != null) {
                    if (classLog.isDebugEnabled()) {
                        new StringBuilder("calling playFromMediaId(trackContextualMediaId: '").append(trackContextualMediaId)
                                .append("')...");
                    }
                    mediaController.getTransportControls().playFromMediaId(trackContextualMediaId, extras);
                } else {
                    if (classLog.isErrorEnabled()) {
                        classLog.error("playTrack()", "called for trackContextualMediaId " + trackContextualMediaId + ", MediaControllerCompat.getMediaController() returned null. Activity: " + clickedActivity, new Throwable());
                    }
                }
            } else {
                if (classLog.isErrorEnabled()) {
                    classLog.error("playTrack()", "getArgumentContextualMediaId() returned null", new Throwable());
                }
            }
        }

        @Override
        public StickyHeaderCursorAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return this.createHeaderHolder(parent);
        }

        private StickyHeaderCursorAdapter.HeaderViewHolder createHeaderHolder(ViewGroup parent) {
            // Inflates the header layout without attaching it to the parent. Its root must be a
            // TextView for HeaderViewHolder.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_item_header, parent, false);

            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                new StringBuilder("called, returning new HeaderHolder containing view: ").append(itemView);
            }

            return new StickyHeaderCursorAdapter.HeaderViewHolder(itemView);
        }


        @Override
        public void onBindHeaderViewHolder(StickyHeaderCursorAdapter.HeaderViewHolder itemHolder, int position) {
            this.bindHeader(itemHolder, position);
        }

        private void bindHeader(StickyHeaderCursorAdapter.HeaderViewHolder headerHolder, int position) {
            // The header title is chosen from the view type of the row at this position: 1 is
            // videos, 2 is tracks, 3 is albums and 4 is artists. Any other type is logged as an
            // error, and the method returns without setting text.
            int headerId = this.getItemViewType(position);

            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                new StringBuilder("called with headerHolder: ").append(headerHolder).append(", position: ").append(position)
                        .append(", item's viewType: ").append(headerId);
            }

            int headerStringId;
            switch (headerId) {
                case 1:
                    headerStringId = R.string.search_header_videos;
                    break;
                case 2:
                    headerStringId = R.string.search_header_tracks;
                    break;
                case 3:
                    headerStringId = R.string.search_header_albums;
                    break;
                case 4:
                    headerStringId = R.string.search_header_artists;
                    break;
                default:
                    if (SupaPassPlayerApplication.logger.isErrorEnabled()) {
                        SupaPassPlayerApplication.logger.error("SearchStickyHeaderedMergeCursorRecyclerAdapter().onBindHeaderViewHolder()",
                                "called with headerHolder: " + headerHolder + ", position: " + position + ", item's viewType is unexpected: " + headerId, new Throwable());
                    }
                    return;
            }

            headerHolder.titleView.setText(headerStringId);
        }
    }

    // loader callbacks that build one entity type's search query and feed its cursor to the merge cursor manager
    static abstract class OrmLiteLoaderCallbacks<T, ID> implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Gives access to the database helper. getDao uses it for the entity's DAO, and subclasses
         * use it for the DAOs of the join tables.
         */
        protected final DatabaseHelperProvider databaseHelper;

        private final int viewType;
        private final Class<T> entityClass;
        private final Context context;
        /**
         * Serves as both the LoaderManager id and the merge cursor manager's key for this child
         * cursor. findCallbacksByLoaderId matches on it.
         */
        private final int loaderId;
        /**
         * Handed to the merge cursor manager each time a loader of this kind is created.
         */
        private final int loaderPriority;
        private final OrmLiteCursorAdapter adapter;
        private final MergeCursorManager mergeCursorManager;

        public OrmLiteLoaderCallbacks(Context context, DatabaseHelperProvider databaseHelper, final OrmLiteCursorAdapter adapter, int loaderId, int viewType, Class<T> entityClass, int loaderPriority, MergeCursorManager cursorManager) {
            this.context = context;
            this.databaseHelper = databaseHelper;
            this.adapter = adapter;
            this.mergeCursorManager = cursorManager;
            this.loaderId = loaderId;
            this.entityClass = entityClass;
            this.viewType = viewType;
            this.loaderPriority = loaderPriority;

            // Registering in the constructor puts the id in the manager before initAdapters starts
            // any loader.
            cursorManager.addLoaderId(this.loaderId);
        }

        public final int getLoaderId() {
            return this.loaderId;
        }

        private Dao<T, ID> getDao() throws SQLException {
            // The cast is unchecked. It relies on entityClass having ID as its DAO key type, which
            // is Integer for all three subclasses.
            return (Dao<T, ID>) this.databaseHelper.getDatabaseHelper().getDaoForClass(this.entityClass);
        }

        @Override
        public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
            final Integer artistId;
            // containsKey is checked first because Bundle.getInt returns 0 for a missing key,
            // which would filter on artist 0 instead of on no artist.
            if (args.containsKey("LOADER_BUNDLE_KEY_ARTIST_ID")) {
                artistId = args.getInt("LOADER_BUNDLE_KEY_ARTIST_ID");
            } else {
                artistId = null;
            }

            final String searchString;
            if (args.containsKey("LOADER_BUNDLE_KEY_SEARCH_STRING")) {
                searchString = args.getString("LOADER_BUNDLE_KEY_SEARCH_STRING");
            } else {
                searchString = null;
            }

            OrmLiteQueryLoader loader = null;
            try {
                if (classLog.isDebugEnabled()) {
                    new StringBuilder("called for loaderId ").append(id).append(", creating loader for artistId '")
                            .append(artistId).append("' and searchString '").append(searchString).append("'...");
                }

                // Builds the subclass's query with the current filters, wraps it in a query
                // loader, and marks that loader as in flight with the merge manager before
                // returning it. When the DAO or the query throws SQLException, the error is logged
                // and null is returned.
                Dao<T, ID> dao = this.getDao();
                PreparedQuery<T> preparedQuery = this.createPreparedQuery(dao, artistId, searchString);

                loader = new OrmLiteQueryLoader<T>(this.context, dao, preparedQuery);
                this.mergeCursorManager.setChildCursorInflight(loader, id, this.loaderPriority);
                if (classLog.isDebugEnabled()) {
                    new StringBuilder("done for viewType ").append(this.viewType).append(", returning new loader: ").append(loader);
                }
            } catch (SQLException exception) {
                if (classLog.isErrorEnabled()) {
                    classLog.error("OrmLiteLoaderCallbacks.onCreateLoader()", "SQLException from createDao() or createPreparedQuery() for artistId '" + artistId + "'", exception);
                }
            }
            return loader;
        }


        // builds the search query for this callback's entity type
        protected abstract PreparedQuery<T> createPreparedQuery(Dao<T, ID> dao, Integer artistId, String searchString) throws SQLException;

        /**
         * Converts the current row of a raw-mode cursor to an entity.
         */
        protected T rawCursorToObject(Cursor cursor) throws SQLException {
            if (classLog.isErrorEnabled()) {
                classLog.error("OrmLiteLoaderCallbacks.rawCursorToObject() must be implemented in this subclass as the OrmLite Query is in RAW mode");
            }
            return null;
        }

        @Override
        public final void onLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
            this.handleLoadFinished(loader, newCursor);
        }

        /**
         * Passes the finished child cursor and its loader to the merge cursor manager. In this
         * fragment that manager is cursorListener, which swaps each merged cursor it gets into the
         * merge adapter.
         */
        private void handleLoadFinished(Loader<Cursor> loader, Cursor newCursor) {
            if (classLog.isDebugEnabled()) {
                new StringBuilder("OrmLiteLoaderCallbacks.onLoadFinished(loaderId: ").append(this.loaderId).append(")");
                new StringBuilder("called with cursor '").append(newCursor)
                        .append("', calling cursorRecyclerAdapter.onChildCursorLoadFinished()...");
            }

            this.mergeCursorManager.onChildCursorLoadFinished(loader, newCursor);

            if (classLog.isDebugEnabled()) {
                new StringBuilder("OrmLiteLoaderCallbacks.onLoadFinished(loaderId: ").append(this.loaderId).append(")");
            }
        }


        @Override
        public final void onLoaderReset(Loader<Cursor> cursorLoader) {
            if (classLog.isDebugEnabled()) {
                new StringBuilder("calling mergeCursorManager.onLoaderReset(loaderId: ").append(this.loaderId).append(")...");
            }
            this.mergeCursorManager.onLoaderReset2(this.loaderId);
        }
    }

    /**
     * Video search: loader id 4, view type 1 and priority 40000, with rows converted by
     * buildVideo.
     */
    final static class VideoLoaderCallbacks extends OrmLiteLoaderCallbacks<Video, Integer> {

        /**
         * Caches column indexes by name for reading this loader's rows.
         */
        private final BaseOrmLiteCursorAdapter.ColumnIndexCache cursorReader;

        public VideoLoaderCallbacks(Context context, DatabaseHelperProvider databaseHelper, OrmLiteCursorAdapter adapter, MergeCursorManager cursorManager) {
            super(context, databaseHelper, adapter, 4, 1, Video.class, 40000, cursorManager);

            this.cursorReader = new BaseOrmLiteCursorAdapter.ColumnIndexCache();
        }

        @Override
        protected PreparedQuery createPreparedQuery(Dao dao, Integer artistId, String searchString) throws SQLException {
            QueryBuilder<Video, Integer> playQb = dao.queryBuilder();
            // Selects every Video column plus the comma-joined unique names of its bundles,
            // aliased bundleUniqueNamesCSV, which buildVideo reads back.
            playQb.selectRaw("Video.*", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'");
            Where<Video, Integer> whereVideo = playQb.where();

            // With artist 5 and search "live", the clause becomes artistId = 5 AND title LIKE
            // '%live%'. With either value alone, only that condition is used. SelectArg binds the
            // pattern as a query argument instead of writing it into the SQL text.
            if (artistId != null) {
                whereVideo.eq("artistId", artistId);
            }
            if (searchString != null) {
                if (artistId != null) {
                    whereVideo.and();
                }

                whereVideo.like("title", new SelectArg("%" + searchString + "%"));
            }
            if (artistId == null && searchString == null) {
                // With no artist and no search, the empty Where is removed, so every video is
                // returned.
                playQb.setWhere(null);
            }

            // join VideosInBundle
            Dao<VideosInBundle, Integer> trackAndBundleDao = VideosInBundle.getDao(this.databaseHelper.getDatabaseHelper());
            QueryBuilder<VideosInBundle, Integer> trackAndBundleQueryBuilder = trackAndBundleDao.queryBuilder();

            // join bundle
            Dao<ChannelBundle, Integer> bundleDao = ChannelBundle.getDao(this.databaseHelper.getDatabaseHelper());
            QueryBuilder<ChannelBundle, Integer> bundleQueryBuilder = bundleDao.queryBuilder();

            // Video is left-joined to VideosInBundle and then to ChannelBundle. A video with no
            // bundle still appears, with a null CSV.
            trackAndBundleQueryBuilder.leftJoin(bundleQueryBuilder);
            playQb.leftJoin(trackAndBundleQueryBuilder);

            playQb.orderBy("title", true);
            // Grouping by video id collapses one row per bundle into one row per video, which
            // GROUP_CONCAT needs. Rows are sorted by title in ascending order.
            playQb.groupBy("id");

            PreparedQuery<Video> prepareQuery = playQb.prepare();

            if (classLog.isDebugEnabled()) {
                new StringBuilder("preparedQuery: ").append(prepareQuery);
            }

            return prepareQuery;
        }

        @Override
        protected Video rawCursorToObject(Cursor cursor) throws SQLException {
            return this.buildVideo(cursor);
        }

        /**
         * Builds a Video from the current row by column name. A null isFreeTier becomes false. The
         * CSV is split on commas into a mutable list, so "gold,silver" gives [gold, silver]. A
         * null or empty CSV leaves bundleUniqueNames as a new Video has it by default.
         */
        private Video buildVideo(Cursor cursor) throws SQLException {
            if (classLog.isDebugEnabled()) {
                new StringBuilder("called for cursor ").append(cursor);
            }

            Video track;

            Integer videoId = this.cursorReader.getIntFromColumn(cursor, "id");

            track = new Video();
            track.id = videoId;
            track.title = cursorReader.getStringFromColumn(cursor, "title");
            track.url = cursorReader.getStringFromColumn(cursor, "url");
            track.thumbnail = cursorReader.getStringFromColumn(cursor, "thumbnail");
            track.source = cursorReader.getStringFromColumn(cursor, "source");
            track.createdAt = cursorReader.getLongFromColumn(cursor, "createdAt");
            track.updatedAt = cursorReader.getLongFromColumn(cursor, "updatedAt");
            track.body = cursorReader.getStringFromColumn(cursor, "body");
            track.isFreeTier = Boolean.TRUE.equals(cursorReader.getBooleanFromColumn(cursor, "isFreeTier"));
            String bundleUniqueNames = cursorReader.getStringFromColumn(cursor, "bundleUniqueNamesCSV");
            if (bundleUniqueNames != null && !bundleUniqueNames.isEmpty()) {
                // CSV of video's bundle uniqueNames
                track.bundleUniqueNames = new ArrayList<>(Arrays.asList(bundleUniqueNames.split(",")));
            }
            track.commentsEnabled = cursorReader.getBooleanFromColumn(cursor, "commentsEnabled");

            if (classLog.isDebugEnabled()) {
                new StringBuilder("created video: ").append(track).append(", thumbnail: ").append(track.thumbnail)
                        .append(", bundleUniqueNamesCsv: ").append(bundleUniqueNames);
            }

            return track;
        }
    }

    /**
     * Track search: loader id 3, view type 2 and priority 30000, with rows converted by
     * buildTrack.
     */
    final static class TrackLoaderCallbacks extends OrmLiteLoaderCallbacks<Track, Integer> {

        private final BaseOrmLiteCursorAdapter.ColumnIndexCache cursorReader;

        public TrackLoaderCallbacks(Context context, DatabaseHelperProvider databaseHelper, OrmLiteCursorAdapter adapter, MergeCursorManager cursorManager) {
            super(context, databaseHelper, adapter, 3, 2, Track.class, 30000, cursorManager);

            this.cursorReader = new BaseOrmLiteCursorAdapter.ColumnIndexCache();
        }

        @Override
        protected PreparedQuery<Track> createPreparedQuery(Dao<Track, Integer> dao, Integer artistId, String searchString) throws SQLException {
            QueryBuilder<Track, Integer> playQb = dao.queryBuilder();
            // Besides every Track column and the bundle-name CSV, the album foreign-key column is
            // selected by name. buildTrack reads it as "album" to attach an album that holds only
            // its id.
            playQb.selectRaw("Track.*", "Track.album", "GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'");
            Where<Track, Integer> whereTrack = playQb.where();

            // The filter is the same as the video query, but it matches the name column. For
            // example, search "blue" with no artist gives name LIKE '%blue%'. With no artist and
            // no search, the empty Where is removed below.
            if (artistId != null) {
                whereTrack.eq("artistId", artistId);
            }
            if (searchString != null) {
                if (artistId != null) {
                    whereTrack.and();
                }

                whereTrack.like("name", new SelectArg("%" + searchString + "%"));
            }
            if (artistId == null && searchString == null) {
                playQb.setWhere(null);
            }

            // join tracksinbundle
            Dao<TracksInBundle, Integer> trackAndBundleDao = TracksInBundle.getDao(this.databaseHelper.getDatabaseHelper());
            QueryBuilder<TracksInBundle, Integer> trackAndBundleQueryBuilder = trackAndBundleDao.queryBuilder();

            // join bundle
            Dao<ChannelBundle, Integer> bundleDao = ChannelBundle.getDao(this.databaseHelper.getDatabaseHelper());
            QueryBuilder<ChannelBundle, Integer> bundleQueryBuilder = bundleDao.queryBuilder();

            // Track is left-joined through TracksInBundle to ChannelBundle and grouped by track
            // id, so each track gives one row with its bundle names concatenated. Rows are sorted
            // by name in ascending order.
            trackAndBundleQueryBuilder.leftJoin(bundleQueryBuilder);
            playQb.leftJoin(trackAndBundleQueryBuilder);

            playQb.orderBy("name", true);
            playQb.groupBy("id");

            PreparedQuery<Track> prepareQuery = playQb.prepare();

            if (classLog.isDebugEnabled()) {
                new StringBuilder("preparedQuery: ").append(prepareQuery);
            }

            return prepareQuery;
        }

        @Override
        protected Track rawCursorToObject(Cursor cursor) throws SQLException {
            return this.buildTrack(cursor);
        }

        /**
         * Builds a Track from the current row by column name. A null isFreeTier becomes false, and
         * numeric columns keep whatever ColumnIndexCache returns for them.
         */
        private Track buildTrack(Cursor cursor) throws SQLException {
            if (classLog.isDebugEnabled()) {
                new StringBuilder("called for cursor ").append(cursor);
            }

            Track track;

            Integer trackId = this.cursorReader.getIntFromColumn(cursor, "id");

            track = new Track();
            track.id = trackId;
            track.name = this.cursorReader.getStringFromColumn(cursor, "name");
            track.artistId = this.cursorReader.getIntFromColumn(cursor, "artistId");
            track.artistName = this.cursorReader.getStringFromColumn(cursor, "artistName");
            track.trackNumber = this.cursorReader.getIntFromColumn(cursor, "trackNumber");
            track.isFreeTier = Boolean.TRUE.equals(this.cursorReader.getBooleanFromColumn(cursor, "isFreeTier"));
            track.duration = this.cursorReader.getIntFromColumn(cursor, "duration");

            // only the album id is selected, so attach an album holding just its id
            Integer albumId = this.cursorReader.getIntFromColumn(cursor, "album");
            if (albumId != null) {
                Album album = new Album();
                album.id = albumId;

                track.album = album;
            }

            // The comma-separated bundle names become a new list. A null or empty value leaves
            // bundleUniqueNames unset, and getTrackPadlock and the album play loop then treat the
            // track as having no known bundles.
            String bundleUniqueNames = this.cursorReader.getStringFromColumn(cursor, "bundleUniqueNamesCSV");
            if (bundleUniqueNames != null && !bundleUniqueNames.isEmpty()) {
                // CSV of track's bundle uniqueNames
                ArrayList<String> bundles = new ArrayList<>();
                bundles.addAll(Arrays.asList(bundleUniqueNames.split(",")));
                track.bundleUniqueNames = bundles;
            }

            if (classLog.isDebugEnabled()) {
                new StringBuilder("created track: ").append(track).append(", name: ").append(track.name)
                        .append(", bundleUniqueNamesCsv: ").append(bundleUniqueNames);
            }

            return track;
        }
    }

    /**
     * Album search: loader id 2, view type 3 and priority 20000.
     */
    static final class AlbumLoaderCallbacks extends OrmLiteLoaderCallbacks<Album, Integer> {

        public AlbumLoaderCallbacks(Context context, DatabaseHelperProvider databaseHelper, OrmLiteCursorAdapter adapter, MergeCursorManager cursorManager) {
            super(context, databaseHelper, adapter, 2, 3, Album.class, 20000, cursorManager);
        }

        @Override
        protected PreparedQuery<Album> createPreparedQuery(Dao<Album, Integer> dao, Integer artistId, String searchString) throws SQLException {
            // Unlike the video and track queries, this one has no raw select and no bundle joins.
            QueryBuilder<Album, Integer> queryBuilder = dao.queryBuilder();

            Where<Album, Integer> where = queryBuilder.where();
            // Albums filter on the artist column rather than artistId, and search matches name
            // with the same LIKE pattern as the track query. For example, artist 3 and search
            // "live" give artist = 3 AND name LIKE '%live%'.
            if (artistId != null) {
                where.eq("artist", artistId);
            }

            if (searchString != null) {
                if (artistId != null) {
                    where.and();
                }
                where.like("name", new SelectArg("%" + searchString + "%"));
            }
            if (artistId == null && searchString == null) {
                // With no artist and no search, the empty Where is removed, so every album is
                // listed, sorted by name in ascending order.
                queryBuilder.setWhere(null);
            }

            queryBuilder.orderBy("name", true);

            return queryBuilder.prepare();
        }
    }
}
