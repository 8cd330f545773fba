/*
 * Lists an artist's videos from the ORMLite database and opens a video's detail screen when it is
 * tapped. restoreArguments turns a collection id parsed from the contextual media id into a loader
 * bundle entry. createQuery reads that entry and the artist id to filter and order the videos. It
 * also joins the bundle tables to gather each video's bundle names into one comma-separated
 * column, so each video comes back as a single row. The cursor adapter turns each row into a
 * Video, and bindRow builds a view model for the row layout chosen by the current view mode. The
 * tap handler checks playback permission before showing a FeedItemDetailFragment.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.kit.database.model.ChannelBundle;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideosInBundle;
import com.supapass.kit.database.model.VideosInCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.logging.Level;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class VideosCursorBindingBrowserFragment extends CursorBindingBrowserFragment<Video, Video, ViewDataBinding> implements GridContext, CursorBindingBrowserFragment.ViewModeSupport {
    private static final Logger classLogger = new Logger(Level.FINE, "VideosCursorBindingBrowserFragment");
    private HashMap viewCache;
    public static final Companion companion = new Companion((byte) 0);
    private final Logger logger = new Logger(Level.FINE, this);

    /**
     * Static accessor that lets the anonymous cursor adapter reach the application for thumbnail
     * URL conversion.
     */
    public static final SupaPassPlayerApplication currentPlayerApplication() {
        return getPlayerApplication();
    }

    private static void bindViewModel(ViewDataBinding dataBinding, CategoryChildViewModel categoryChildViewModel, GridContext gridContext) {
        Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
        Intrinsics.checkParameterIsNotNull(categoryChildViewModel, "vm");
        Intrinsics.checkParameterIsNotNull(gridContext, "gridContext");
        // Binding is delegated to the ViewModeSupport companion, with this fragment passed as the
        // grid context.
        ViewModeSupport.Companion.bindViewModel(dataBinding, categoryChildViewModel, gridContext);
    }

    @Override
    public final void bindItem(View view, ViewDataBinding dataBinding, int position, Object rowData, Cursor cursor) {
        // rowData must be a Video; the cursor adapter below always produces one, and any other
        // type throws ClassCastException.
        bindRow(view, dataBinding, (Video) rowData, cursor);
    }

    @Override
    public final ViewMode getDefaultViewMode() {
        return ViewMode.LIST;
    }

    @Override
    public final int getItemLayout() {
        // The row layout follows the current mode: LIST uses the horizontal item, and any other
        // mode uses the vertical item.
        return getLayoutFor(getViewMode());
    }

    @Override
    public final ViewModeSupport<Video, Video, ViewDataBinding> getViewModeSupport() {
        return this;
    }

    private GridContext asGridContext() {
        return this;
    }

    @Override
    protected final void restoreArguments(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "args");
        // The collection id is stored only when parseId finds one; without it, createQuery skips
        // collection filtering. Non-numeric text makes Integer.parseInt throw
        // NumberFormatException.
        String parseId = IdParser.parseId(getContextualMediaId(), "__VIDEOS_FOR_VIDEOCOLLECTION__");
        if (parseId != null) {
            bundle.putInt("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID", Integer.parseInt(parseId));
        }
    }

    @Override
    public final StatementBuilder.StatementType getStatementType() {
        // Raw select matches createQuery, which replaces the column list with selectRaw to add the
        // GROUP_CONCAT column.
        return StatementBuilder.StatementType.SELECT_RAW;
    }

    @Override
    public final BaseOrmLiteCursorAdapter<Video> getCursorAdapter() {
        Context context = getContext();
        if (context == null) {
            // Throws if the fragment is not attached to a context.
            Intrinsics.throwNpe();
        }
        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        Context applicationContext = context.getApplicationContext();
        Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context!!.applicationContext");
        return new BaseOrmLiteCursorAdapter<Video>(applicationContext) {
            @Override
            public final Video cursorToObject(Cursor cursor) {
                Video video = new Video();
                // A null cursor yields a Video with default field values.
                if (cursor != null) {
                    video.id = getColumnIndexCache().getIntFromColumn(cursor, "id");
                    video.title = getColumnIndexCache().getStringFromColumn(cursor, "title");
                    video.url = getColumnIndexCache().getStringFromColumn(cursor, "url");
                    String thumbnail = getColumnIndexCache().getStringFromColumn(cursor, "thumbnail");
                    CharSequence thumbnailText = thumbnail;
                    // stored thumbnails are turned into full URLs by the application
                    if (thumbnailText != null && thumbnailText.length() != 0) {
                        SupaPassPlayerApplication application = VideosCursorBindingBrowserFragment.currentPlayerApplication();
                        // Only a non-empty thumbnail is converted to a URL; otherwise the field is
                        // left unset so ensureYoutubeThumbnail can fill it in later.
                        video.thumbnail = application.getPicassoImageLoader().toThumbnailUrl(thumbnail);
                    }
                    video.source = getColumnIndexCache().getStringFromColumn(cursor, "source");
                    video.createdAt = getColumnIndexCache().getLongFromColumn(cursor, "createdAt");
                    video.updatedAt = getColumnIndexCache().getLongFromColumn(cursor, "updatedAt");
                    video.body = getColumnIndexCache().getStringFromColumn(cursor, "body");
                    video.isFreeTier = getColumnIndexCache().getBooleanFromColumn(cursor, "isFreeTier");
                    String bundleUniqueNamesCsv = getColumnIndexCache().getStringFromColumn(cursor, "bundleUniqueNamesCSV");
                    // Splits the concatenated bundle names on commas; for example, "gold,silver"
                    // becomes ["gold", "silver"]. A null column, which is what GROUP_CONCAT
                    // returns for a video in no bundle, leaves the list null.
                    video.bundleUniqueNames = bundleUniqueNamesCsv != null
                            ? new ArrayList<>(StringsKt.split(bundleUniqueNamesCsv, new char[]{','}, false, 0))
                            : null;
                    video.commentsEnabled = getColumnIndexCache().getBooleanFromColumn(cursor, "commentsEnabled");
                }
                return video;
            }
        };
    }

    @Override
    public final PreparedQuery<Video> createQuery(DatabaseHelperProvider databaseHelperProvider, Bundle bundle) {
        try {
            Intrinsics.checkParameterIsNotNull(databaseHelperProvider, "ormLiteWrapperProvider");
            Integer artistId;
            if (bundle != null) {
                // Bundle.getInt returns 0 when the key is missing, so an absent artist id filters
                // on 0; a null bundle filters on null.
                artistId = Integer.valueOf(bundle.getInt("LOADER_BUNDLE_KEY_ARTIST_ID"));
            } else {
                artistId = null;
            }
            // The collection id is present only when restoreArguments stored it; otherwise it
            // stays null.
            Integer videoCollectionId = (bundle == null || !bundle.containsKey("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID")) ? null : Integer.valueOf(bundle.getInt("LOADER_BUNDLE_KEY_VIDEOCOLLECTION_ID"));
            QueryBuilder<Video, ?> queryBuilder = createDao(databaseHelperProvider).queryBuilder();
            queryBuilder.where().eq("artistId", artistId);
            if (videoCollectionId != null) {
                QueryBuilder collectionQueryBuilder = VideosInCollection.getDao(databaseHelperProvider.getDatabaseHelper(), VideosInCollection.class).queryBuilder();
                // -2 selects the videos that are in no collection
                if (videoCollectionId.intValue() != -2) {
                    // A real collection filters on that collection and orders by its stored sort
                    // order, ascending.
                    collectionQueryBuilder.where().eq("videoCollection_id", videoCollectionId);
                    collectionQueryBuilder.orderBy("videoSortOrder", true);
                } else {
                    collectionQueryBuilder.where().isNull("videoCollection_id");
                    // Videos outside any collection have no collection sort order, so they are
                    // ordered by title instead.
                    queryBuilder.orderBy("title", true);
                }
                queryBuilder.leftJoin(collectionQueryBuilder);
            } else {
                // Without a collection id, all of the artist's videos are ordered by title.
                queryBuilder.orderBy("title", true);
            }
            VideosInBundle.Companion videosInBundleCompanion = VideosInBundle.Companion;
            DatabaseHelper databaseHelper = databaseHelperProvider.getDatabaseHelper();
            Intrinsics.checkExpressionValueIsNotNull(databaseHelper, "ormLiteWrapperProvider.ormLiteWrapper");
            // Joins the videos to VideosInBundle and then to ChannelBundle, so that each video's
            // bundle unique names are available to GROUP_CONCAT.
            QueryBuilder bundleQueryBuilder = videosInBundleCompanion.getDao(databaseHelper).queryBuilder();
            ChannelBundle.Companion channelBundleCompanion = ChannelBundle.Companion;
            DatabaseHelper channelDatabaseHelper = databaseHelperProvider.getDatabaseHelper();
            Intrinsics.checkExpressionValueIsNotNull(channelDatabaseHelper, "ormLiteWrapperProvider.ormLiteWrapper");
            bundleQueryBuilder.leftJoin(channelBundleCompanion.getDao(channelDatabaseHelper).queryBuilder());
            queryBuilder.leftJoin(bundleQueryBuilder);
            String allColumnNamesAsString = Video.getAllColumnNamesAsString("Video.");
            // Selects every Video column plus the concatenated bundle names, aliased as
            // bundleUniqueNamesCSV, which cursorToObject reads back.
            queryBuilder.selectRaw(allColumnNamesAsString + ", GROUP_CONCAT(ChannelBundle.uniqueName) AS 'bundleUniqueNamesCSV'");
            // Grouping by all video columns folds the join's rows into one row per video. For
            // example, a video in two bundles produces two joined rows, which become one row with
            // "a,b".
            queryBuilder.groupByRaw(allColumnNamesAsString);
            PreparedQuery<Video> prepare = queryBuilder.prepare();
            if (classLogger.isDebugEnabled()) {
                new StringBuilder("returning new PreparedQuery for videos for artistId ").append(artistId)
                        .append(" in collectionId ").append(videoCollectionId).append("...: ").append(prepare);
            }
            Intrinsics.checkExpressionValueIsNotNull(prepare, "preparedQuery");
            return prepare;
        } catch (Throwable thrown) {
            // ORMLite's checked SQLException passes through unchecked, so the overridden signature
            // needs no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final Dao<Video, ?> createDao(DatabaseHelperProvider databaseHelperProvider) {
        try {
            Intrinsics.checkParameterIsNotNull(databaseHelperProvider, "ormLiteWrapperProvider");
            Dao<Video, ?> dao = Video.getDao(databaseHelperProvider.getDatabaseHelper(), Video.class);
            Intrinsics.checkExpressionValueIsNotNull(dao, "Video.getDao(ormLiteWrap\u2026apper, Video::class.java)");
            return dao;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final int getLayoutFor(ViewMode viewMode) {
        Intrinsics.checkParameterIsNotNull(viewMode, "viewMode");
        return viewMode == ViewMode.LIST ? R.layout.categories_list_item_horizontal : R.layout.categories_list_item_vertical;
    }

    private static void ensureYoutubeThumbnail(Video video) {
        CharSequence thumbnail = video.thumbnail;
        // A thumbnail is derived only when it is null or blank and the source is exactly
        // "youtube"; the comparison is case-sensitive.
        if ((thumbnail == null || StringsKt.isBlank(thumbnail)) && Intrinsics.areEqual("youtube", video.source)) {
            String url = video.url;
            // A YouTube video with no thumbnail must have a non-null URL, or this check throws.
            Intrinsics.checkExpressionValueIsNotNull(url, "url");
            if (url.length() > 0) {
                String videoId = LibrarySyncer.extractYoutubeVideoId(video.url);
                // If no video id can be extracted, the thumbnail stays blank.
                if (videoId == null || videoId.length() == 0) {
                    return;
                }
                video.thumbnail = LibrarySyncer.buildYoutubeThumbnailUrl(videoId);
            }
        }
    }

    private void bindRow(View view, ViewDataBinding dataBinding, Video rowData, Cursor cursor) {
        Intrinsics.checkParameterIsNotNull(view, "itemView");
        Intrinsics.checkParameterIsNotNull(dataBinding, "dataBinding");
        Intrinsics.checkParameterIsNotNull(rowData, "rowData");
        Intrinsics.checkParameterIsNotNull(cursor, "cursor");
        if (classLogger.isDebugEnabled()) {
            new StringBuilder("called with data: ").append(rowData).append(" - source: ").append(rowData.source)
                    .append(", thumbnail: ").append(rowData.thumbnail).append(", url: ").append(rowData.url);
        }
        // Fills in the row's thumbnail in place before it is copied into the view model.
        ensureYoutubeThumbnail(rowData);
        // isFreeTier is compared with Boolean.TRUE, so a null value counts as not free.
        bindViewModel(dataBinding, new CategoryChildViewModel(rowData.id, rowData.title, null, rowData.thumbnail, rowData.source, rowData.url, rowData.body, rowData.updatedAt, Intrinsics.areEqual(rowData.isFreeTier, Boolean.TRUE), rowData.bundleUniqueNames, rowData.commentsEnabled), asGridContext());
    }

    @Override
    public final void bindItem(View view, CategoryChildViewModel categoryChildViewModel) {
        Intrinsics.checkParameterIsNotNull(view, "viewClicked");
        Intrinsics.checkParameterIsNotNull(categoryChildViewModel, "viewModel");
        SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
        Integer artistId = getArtistId();
        // The artist id must be non-null; otherwise this throws before it is unboxed.
        Intrinsics.checkExpressionValueIsNotNull(artistId, "argumentArtistId");
        int artistIdValue = artistId;
        Number itemId = (Number) categoryChildViewModel.getId();
        String itemTitle = categoryChildViewModel.getTitle();
        Collection<String> onBundles = categoryChildViewModel.getOnBundles();
        getArtistPrimaryColour();
        // The permission check receives the tapped view, the artist, the item and its bundles; a
        // null result means playback is not allowed.
        AccessType accessType = application.checkVideoPlaybackAllowed(view, artistIdValue, itemId, itemTitle, onBundles);
        if (accessType == null) {
            // Playback was refused, so nothing opens.
            return;
        }
        if (classLogger.isDebugEnabled()) {
            new StringBuilder("checkVideoPlaybackAllowed(").append(getArtistId())
                    .append(") returned playbackStrongestAccessType: ").append(accessType);
        }
        // The activity is looked up from the fragment's root view; if none is found, a warning is
        // logged and nothing opens.
        ActionBarCastActivity activity = UiUtils.findActionBarCastActivity(getView());
        if (activity == null) {
            if (classLogger.isWarnEnabled()) {
                classLogger.warn("YouTubeOnClickListener.onClick()",
                        "item clicked, could not get activity from view: " + view + " for vm: " + categoryChildViewModel);
                return;
            }
            return;
        }
        try {
            // Only a MusicPlayerActivity can show the detail fragment; with any other activity the
            // tap does nothing.
            if (activity instanceof MusicPlayerActivity) {
                Context context = view.getContext();
                Intrinsics.checkExpressionValueIsNotNull(context, "viewClicked.context");
                // Rebuilds the item as a FeedItemViewModel with the application context, so the
                // detail screen gets the same fields the row showed.
                FeedItemViewModel feedItemViewModel = FeedItemViewModel.create(context.getApplicationContext(),
                        categoryChildViewModel.getId(), categoryChildViewModel.getTitle(),
                        categoryChildViewModel.getImageUrl(), categoryChildViewModel.getVideoSource(),
                        categoryChildViewModel.getVideoUrl(), categoryChildViewModel.getBody(),
                        categoryChildViewModel.getDateSeconds(), Boolean.valueOf(categoryChildViewModel.isFreeTier()),
                        categoryChildViewModel.getOnBundles(), categoryChildViewModel.getCommentsEnabled());
                FeedItemDetailFragment feedItemDetailFragment = new FeedItemDetailFragment();
                feedItemDetailFragment.setArtistId(getArtistId());
                feedItemDetailFragment.setArtistJson(categoryChildViewModel.getTitle());
                feedItemDetailFragment.setArtistName(getArtistName());
                feedItemDetailFragment.setArtistPrimaryColour(getArtistPrimaryColour());
                feedItemDetailFragment.setFeedItemViewModel(feedItemViewModel);
                // The detail screen starts playing the video as soon as it is shown.
                feedItemDetailFragment.setVideoAutoPlay(true);
                if (classLogger.isDebugEnabled()) {
                    new StringBuilder("launching new FeedItemDetailActivity with argumentListHeader '")
                            .append(categoryChildViewModel).append(".title'...");
                }
                ((MusicPlayerActivity) activity).showFragment(feedItemDetailFragment);
            }
        } catch (Throwable error) {
            // Any failure while building or showing the detail screen is only logged, so a tap
            // never crashes the list.
            if (classLogger.isWarnEnabled()) {
                classLogger.warn("YouTubeOnClickListener.onClick()", "unable to open FeedItemActivity", error);
            }
        }
    }

    @Override
    public final boolean isSingleColumn() {
        // LIST mode is a single column; grid mode is not.
        return getViewMode() == ViewMode.LIST;
    }

    @Override
    public final ArtistColours getSubscriptionState() {
        // Returns the inherited header colours, which must be non-null or this throws.
        ArtistColours artistColours = this.headerColours;
        Intrinsics.checkExpressionValueIsNotNull(artistColours, "artistColours");
        return artistColours;
    }

    @Override
    public final void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Fixed grid context values: zero columns, an empty title, grid disabled, and 16:9 aspect
     * text.
     */
    @Override
    public final int getColumnCount() {
        return 0;
    }

    @Override
    public final String getTitle() {
        return "";
    }

    @Override
    public final boolean isGridEnabled() {
        return false;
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
        super.onDestroyView();
        // Runs after the superclass has torn the view down, as in BaseViewModeFragment.
        clearViewCache();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased and never checked, so the original throwable is
        // thrown unchanged. The declared RuntimeException result is never produced; it only lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
