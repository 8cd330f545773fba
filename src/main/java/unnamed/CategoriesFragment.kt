/*
 * Loads an artist's browse categories from the local ORMLite database and shows them as a list of
 * titled groups of albums or video collections. The contextual media id decides whether the audio
 * or the video path runs, and it also drives the layout overrides. onCreateView runs one loader on
 * an RxJava IO thread and hands the result to the binding's LiveData on the main thread. Each
 * loader turns category link rows into child view models, drops links that point at missing rows
 * and categories left empty, then appends an "other" group built from a left-join query. A click
 * on a child builds a media id path and asks the hosting MusicPlayerActivity to open it.
 */
package unnamed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.Where
import com.supapass.android.player.SupaPassPlayerApplication
import com.supapass.android.player.creativetrade.R
import com.supapass.android.player.ui.MusicPlayerActivity
import com.supapass.kit.database.model.Album
import com.supapass.kit.database.model.AlbumsInCategory
import com.supapass.kit.database.model.Artist
import com.supapass.kit.database.model.Category
import com.supapass.kit.database.model.Video
import com.supapass.kit.database.model.VideoCollection
import com.supapass.kit.database.model.VideoCollectionsInCategory
import com.supapass.kit.database.model.VideosInCollection
import java.util.concurrent.Callable
import android.arch.lifecycle.MutableLiveData
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Fragment that the data binding uses as its view model and that also receives child clicks
 * through CategoryListener.bindItem.
 */
class CategoriesFragment : BrowseListFragment(), CategoryListener {

    val logger = DebugLogger(this)

    override fun getSubscriptionState(): ArtistColours = headerColours

    override fun getTitle(): String = ""

    override fun isSingleColumn(): Boolean = true

    /**
     * Video collection covers use the wide ratio and album art the square one; like the overrides
     * below, the result follows isVideoCategories.
     */
    override fun getAspectRatioText(): String = if(isVideoCategories()) "16:9" else "1:1"

    override fun getDimensionRes(): Int = if(isVideoCategories()) R.dimen.category_grid_videoCollection_cover_width else R.dimen.category_grid_album_art_width

    override fun isTwoPane(): Boolean = false

    override fun isGridEnabled(): Boolean = false

    override fun isShowingPadlock(): Boolean = false

    override fun getColumnCount(): Int = if(isVideoCategories()) 8 else 0

    /**
     * Compares the media type parsed from contextualMediaId with the video categories marker; any
     * other type, including a missing one, takes the audio path.
     */
    private fun isVideoCategories() = IdParser.getMediaType(contextualMediaId) == "__VIDEO_CATEGORIES__"

    // Image of the current artist, used as cover of the collection of uncollected videos
    private val artistImageUrl: String?
        get() {
            val artist: Artist? = getArtist()
            if (artist != null) {
                // Turns the artist's image into a category-style URL, the same form used for video
                // collection covers, so the synthetic collection looks like its neighbours.
                return getPlayerApplication().picassoImageLoader.toCategoryUrl(artist.imageURLString)
            }
            return null
        }

    override fun shouldShowSettingsMenu() = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The superclass view is discarded; only its setup side effects are needed, and the
        // binding root is returned instead.
        super.onCreateView(inflater, container, savedInstanceState)
        val binding: CategoriesListBinding = CategoriesListBinding.inflate(inflater)
        // Layout expressions call back into this fragment, so the overrides above are read by the
        // binding.
        binding.viewModel = this

        // Evaluated once here on the main thread, and the captured value is what the IO-thread
        // callable below uses.
        val isVideo = isVideoCategories()

        // An empty LiveData is attached before the query starts, so the list binds to it at once
        // and fills in when the value is set.
        binding.categories = MutableLiveData<List<CategoryViewModel>>()

        // The whole blocking database load runs inside this callable on Schedulers.io(), and
        // observeOn moves the result back to the main thread. The subscription is composed with
        // bindToLifecycle from the base class.
        Observable.fromCallable(Callable {
                    if(logger.isDebugEnabled) {
                        StringBuilder("getting ").append(if(isVideo) "video" else "audio").append(" data for RecyclerView's adapter on Thread: ")
                                .append(Thread.currentThread().name)
                    }

                    if(isVideo) loadVideoCategories() else loadAudioCategories()
                })
                .compose(bindToLifecycle<List<CategoryViewModel>>())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<List<CategoryViewModel>> { list ->
                    if (logger.isDebugEnabled) {
                        StringBuilder("db query response of ").append(list.size).append(" items being handled, binding.categories currently: ")
                                .append(binding.categories).append(", adapter currently: ")
                                .append(binding.categoriesList.adapter).append(", Thread: ")
                                .append(Thread.currentThread().name)
                    }
                    // binding.categories is a nullable binding property, so it is checked before
                    // use instead of being assumed set.
                    if (binding.categories != null) {
                        // Setting value directly is valid here only because observeOn puts this
                        // callback on the main thread.
                        binding.categories!!.value = list
                    } else if (logger.isWarnEnabled) {
                        logger.error("onCreateView().onDataLoaded()", StringBuilder()
                                .append("db query response of ").append(list.size)
                                .append(" items received; binding.categories is null").toString(), Throwable())
                    }
                }, Action1<Throwable> { e ->
                    logger.error("onCreateView().onDataLoaded()", "db query for categories failed", e)
                })

        return binding.root
    }

    /**
     * Builds audio categories: linked albums per category in sortOrderAudio order, then one
     * "other" group of albums picked by loadUncategorisedAlbums. It runs blocking queries and is
     * called only from the IO-thread callable.
     */
    private fun loadAudioCategories(): List<CategoryViewModel> {
        if (logger.isDebugEnabled) {
            StringBuilder("db query running on Thread: ").append(Thread.currentThread().name)
        }
        val app = getPlayerApplication()
        val ormLiteWrapper = app.databaseHelper
        // Selects only this artist's categories and sorts them ascending by sortOrderAudio, which
        // sets the order of the groups on screen.
        val queryBuilder = Component.getDao<Category, Int>(ormLiteWrapper, Category::class.java).queryBuilder()
        queryBuilder.where().eq("artistId", artistId)
        queryBuilder.orderBy("sortOrderAudio", true)
        val categories = queryBuilder.query()
        // This DAO is used only to refresh the album objects held by each category link.
        val dao: Dao<Album, Int> = Album.getDao(ormLiteWrapper)

        // Nested mapping: each link becomes a child or null, nulls are removed, and a category
        // with no children left becomes null and is removed as well. For example, a category with
        // three links, one of them to a missing album, yields two children, and a category whose
        // only link is dangling disappears.
        val categoryVms: MutableList<CategoryViewModel> = categories
                .map {
                    category ->
                    category.albumLookup.map {
                        albumInCategory ->
                        val refreshed = dao.refresh(albumInCategory.album)
                        if (logger.isDebugEnabled) {
                            StringBuilder("albumInCategory id ").append(category.id)
                                    .append(", position: ").append(albumInCategory.position)
                                    .append(", album: ").append(albumInCategory.album)
                        }
                        // refresh returns the number of rows it loaded, so 0 means the link names
                        // an album id with no album row. The link is then dropped.
                        if (refreshed == 0) {
                            if (logger.isWarnEnabled) logger.error("getAudioCategoriesFromDb()", StringBuilder()
                                    .append("albumInCategory for categoryId ").append(category.id)
                                    .append(" '").append(category.title)
                                    .append( "' referenced albumId which does not exist: ")
                                    .append(albumInCategory.album.id)
                                    .toString(), Throwable())
                            null
                        } else {
                            // Album art uses the thumbnail URL form, while video collections use
                            // the category form.
                            val albumImageUrl = getPlayerApplication().picassoImageLoader.toThumbnailUrl(albumInCategory.album.imageURLString)

                            if (logger.isDebugEnabled) {
                                StringBuilder()
                                        .append("album '").append(albumInCategory.album.name)
                                        .append("'s atLeastOneTrackOnBundles: ")
                                        .append(albumInCategory.album.atLeastOneTrackOnBundles)
                            }

                            // The free flag is true when freeTierState is ALL or SOME. The last
                            // argument here is false, whereas the other builders in this file pass
                            // null.
                            CategoryChildViewModel(
                                    albumInCategory.album.id,
                                    albumInCategory.album.name,
                                    albumInCategory.album.artistName,
                                    albumImageUrl,
                                    arrayOf(Album.FreeTierState.ALL, Album.FreeTierState.SOME)
                                            .contains(albumInCategory.album.freeTierState),
                                    albumInCategory.album.atLeastOneTrackOnBundles,
                                    false)
                        }
                    }.filterNotNull().let { if(it.isNotEmpty()) CategoryViewModel(category.title, it) else null }
                }.filterNotNull().toMutableList()

        // Computed even when the earlier categories are empty, so an artist with no categories can
        // still show an "other" group.
        val uncategorisedAlbums: List<CategoryChildViewModel> = loadUncategorisedAlbums(ormLiteWrapper)
        if (logger.isDebugEnabled) {
            StringBuilder("uncategorisedAlbums: ").append(uncategorisedAlbums.size)
        }
        // The "other" group is added only when it has albums, and it always comes after all sorted
        // categories.
        if (uncategorisedAlbums.isNotEmpty()) {
            val otherCategoryTitle = getPlayerApplication().applicationContext.getString(R.string.other_category_title)

            categoryVms.add(CategoryViewModel(
                    otherCategoryTitle,
                    uncategorisedAlbums))
            if (logger.isDebugEnabled) {
                StringBuilder("added 'other' category to categoryVms, containing ")
                        .append(uncategorisedAlbums.size).append(" albums.")
            }
        }

        return categoryVms
    }

    /**
     * Returns one child per album row picked by a query on this artist's albums left-joined to
     * AlbumsInCategory, where the link side requires category_id to be null. The artist column
     * here is "artist", while the category queries filter on "artistId".
     */
    private fun loadUncategorisedAlbums(ormLiteWrapper: DatabaseHelper): MutableList<CategoryChildViewModel> {
        val dao: Dao<Album, Int> = Component.getDao(ormLiteWrapper, Album::class.java)
        val queryBuilder: QueryBuilder<Album, Int> = dao.queryBuilder()
        val where_albums: Where<Album, Int> = queryBuilder.where()
        where_albums.eq("artist", artistId)

        val dao_albumsInCategory = Component.getDao<AlbumsInCategory, Int>(ormLiteWrapper, AlbumsInCategory::class.java)
        val queryBuilder_albumsInCategory = dao_albumsInCategory.queryBuilder()
        val where_albumsInCategory = queryBuilder_albumsInCategory.where()
        where_albumsInCategory.isNull("category_id")

        // ORMLite combines the joined builder's where clause with the album where clause, so both
        // conditions apply to the single query.
        queryBuilder.leftJoin(queryBuilder_albumsInCategory)
        val albums = queryBuilder.query()

        // No refresh is needed because the album fields come straight from the queried rows.
        val categoryChildVms: MutableList<CategoryChildViewModel> = albums.map {
            CategoryChildViewModel(
                    it.id,
                    it.name,
                    it.artistName,
                    getPlayerApplication().picassoImageLoader.toThumbnailUrl(it.imageURLString),
                    arrayOf(Album.FreeTierState.ALL, Album.FreeTierState.SOME).contains(it.freeTierState),
                    it.atLeastOneTrackOnBundles,
                    null
            )
        }.toMutableList()

        return categoryChildVms
    }

    /**
     * Video counterpart of loadAudioCategories: collections per category in sortOrderVideo order,
     * then an "other" group made of the collections from loadUncategorisedVideoCollections plus,
     * when present, a synthetic collection of uncollected videos.
     */
    private fun loadVideoCategories(): List<CategoryViewModel> {
        if (logger.isDebugEnabled) {
            StringBuilder("db query running on Thread: ").append(Thread.currentThread().name)
        }
        val app = getPlayerApplication()
        val ormLiteWrapper = app.databaseHelper

        val queryBuilder = Component.getDao<Category, Int>(ormLiteWrapper, Category::class.java).queryBuilder()
        queryBuilder.where().eq("artistId", artistId)
        queryBuilder.orderBy("sortOrderVideo", true)
        val categories = queryBuilder.query()
        if(logger.isDebugEnabled) {
            StringBuilder(" queried categories: ").append(categories.size)
        }

        // Used only to refresh the collection objects referenced by the category links.
        val dao = Component.getDao<VideoCollection, Int>(ormLiteWrapper, VideoCollection::class.java)

        // mapNotNull lets a category return null when none of its collections survive, so such a
        // category is dropped.
        val categoryVms = categories.mapNotNull {
            category ->
            if(logger.isDebugEnabled) {
                StringBuilder("  querying videoCollections for category '").append(category.title).append("'...")
            }
            // Each link whose collection id has no row refreshes 0 rows and becomes null, so it is
            // left out.
            val videoCollections = category.videoCollectionsLookup.mapNotNull {
                videoCollectionInCategory ->
                if(dao.refresh(videoCollectionInCategory.videoCollection) == 0) {
                    if(logger.isErrorEnabled) {
                        StringBuilder("videoCollectionInCategory for categoryId ").append(category.id).append(" '")
                                .append(category.title).append("' referenced videoCollectionId which does not exist: ")
                                .append(videoCollectionInCategory.videoCollection.id)
                        Throwable()
                    }
                    null
                } else {
                    val videoCollection = videoCollectionInCategory.videoCollection
                    // Collections carry no artist name, so that slot is null. The cover uses the
                    // category URL form.
                    CategoryChildViewModel(
                            videoCollection.id,
                            videoCollection.title,
                            null,
                            getPlayerApplication().picassoImageLoader.toCategoryUrl(videoCollection.imageUrl),
                            arrayOf(Album.FreeTierState.ALL, Album.FreeTierState.SOME)
                                    .contains(videoCollection.freeTierState),
                            videoCollection.atLeastOneVideoOnBundles,
                            null)
                }
            }

            // An empty result means every link was dangling or the category had none, and the
            // category is then omitted.
            videoCollections.let {
                if(it.isEmpty())
                    null
                else {
                    CategoryViewModel(
                            category.title,
                            it)
                }
            }
        }

        // Copied into a mutable list so the "other" group can be appended.
        val returnVms = categoryVms.toMutableList()
        if(logger.isDebugEnabled) {
            StringBuilder(" categories before checking for uncollected/uncategorised: ").append(returnVms.size)
        }

        val uncategorisedCollections = loadUncategorisedVideoCollections(ormLiteWrapper)
        if(logger.isDebugEnabled) {
            StringBuilder(" uncategorisedCollections: ").append(uncategorisedCollections.size)
                    .append(", now checking for uncollected videos...")
        }
        // This has to run before the emptiness check below because it may insert into
        // uncategorisedCollections. With zero uncategorised collections but three uncollected
        // videos, the list gains the synthetic entry, so the "other" group still appears.
        addUncollectedVideos(uncategorisedCollections, ormLiteWrapper)

        if (uncategorisedCollections.isNotEmpty()) {
            val otherCategoryTitle = getPlayerApplication().applicationContext.getString(R.string.other_category_title)

            returnVms.add(CategoryViewModel(
                    otherCategoryTitle,
                    uncategorisedCollections))
            if (logger.isDebugEnabled) {
                StringBuilder("added 'other' category to categoryVms, containing ")
                        .append(uncategorisedCollections.size).append(" videoCollections.")
            }
        }

        if(logger.isDebugEnabled) {
            StringBuilder("returning categories: ").append(returnVms.size)
        }
        return returnVms
    }

    /**
     * Mirrors loadUncategorisedAlbums for video collections: this artist's collections left-joined
     * to VideosCollectionsInCategory links, with the link's videoCollection_id required to be
     * null. Every selected row becomes a child.
     */
    private fun loadUncategorisedVideoCollections(ormLiteWrapper: DatabaseHelper): MutableList<CategoryChildViewModel> {
        val dao_videoCollections: Dao<VideoCollection, Int> = Component.getDao(ormLiteWrapper, VideoCollection::class.java)
        val queryBuilder_videoCollections: QueryBuilder<VideoCollection, Int> = dao_videoCollections.queryBuilder()
        val where_videoCollections: Where<VideoCollection, Int> = queryBuilder_videoCollections.where()
        where_videoCollections.eq("artistId", artistId)

        val dao_videoCollectionsInCategory = Component.getDao<VideoCollectionsInCategory, Int>(ormLiteWrapper, VideoCollectionsInCategory::class.java)
        val queryBuilder_videoCollectionsInCategory = dao_videoCollectionsInCategory.queryBuilder()
        val where_videoCollectionsInCategory = queryBuilder_videoCollectionsInCategory.where()
        where_videoCollectionsInCategory.isNull("videoCollection_id")

        // The join merges the link condition into the collection query, which is then run once.
        queryBuilder_videoCollections.leftJoin(queryBuilder_videoCollectionsInCategory)
        val videoCollections = queryBuilder_videoCollections.query()

        val categoryChildVms: MutableList<CategoryChildViewModel> = videoCollections.map {
            CategoryChildViewModel(
                    it.id,
                    it.title,
                    null,
                    getPlayerApplication().picassoImageLoader.toCategoryUrl(it.imageUrl),
                    arrayOf(Album.FreeTierState.ALL, Album.FreeTierState.SOME).contains(it.freeTierState),
                    it.atLeastOneVideoOnBundles,
                    null
            )
        }.toMutableList()

        return categoryChildVms
    }

    /**
     * Mutates the given list in place, adding at most one synthetic child that groups the videos
     * picked by a join of this artist's videos with collection links whose videoCollection_id is
     * null.
     */
    private fun addUncollectedVideos(uncategorisedCollections: MutableList<CategoryChildViewModel>, ormLiteWrapper: DatabaseHelper) {
        val dao_videos = Component.getDao<Video, Int>(ormLiteWrapper, Video::class.java)
        val queryBuilder_videos = dao_videos.queryBuilder()
        val where_videos = queryBuilder_videos.where()
        where_videos.eq("artistId", artistId)

        val dao_videosInCollection = Component.getDao<VideosInCollection, Int>(ormLiteWrapper, VideosInCollection::class.java)
        val queryBuilder_videosInCollection: QueryBuilder<VideosInCollection, Int> = dao_videosInCollection.queryBuilder()
        val where_videosInCollection: Where<VideosInCollection, Int> = queryBuilder_videosInCollection.where()
        where_videosInCollection.isNull("videoCollection_id")

        queryBuilder_videos.leftJoin(queryBuilder_videosInCollection)
        val videos = queryBuilder_videos.query()

        // With no matching videos nothing is added, so the caller's list is left unchanged.
        if (videos.size > 0) {
            val otherVideoCollectionTitle = getPlayerApplication().applicationContext
                    .getString(R.string.other_videoCollection_title_in_other_collection)

            // The synthetic collection counts as free if at least one of its videos is free.
            val anyFreeTier = videos.any { it.isFreeTier }
            // setBundleUniqueNames is called on each video before its bundleUniqueNames is read.
            // distinct removes repeats, so two videos both on bundle B contribute B once.
            val bundleUniqueNames = videos.flatMap {
                it.setBundleUniqueNames(ormLiteWrapper)
                it.bundleUniqueNames
            }.distinct()

            // -2 identifies the synthetic collection of videos that belong to no collection
            val vc = CategoryChildViewModel(
                    -2,
                    otherVideoCollectionTitle,
                    null,
                    artistImageUrl,
                    anyFreeTier,
                    bundleUniqueNames,
                    null
            )

            // Index 0 places the synthetic collection first in the "other" group, ahead of the
            // uncategorised collections.
            uncategorisedCollections.add(0, vc)
            if(logger.isDebugEnabled) {
                StringBuilder("added uncollectedVideos collection to uncategorisedCollections, now: ").append(uncategorisedCollections.size)
            }
        }
    }

    /**
     * Handles a child click. When the hosting activity is not a MusicPlayerActivity, nothing
     * happens.
     */
    override fun bindItem(viewClicked: View, categoryChildViewModel: CategoryChildViewModel) {
        if(logger.isDebugEnabled) {
            StringBuilder("child clicked: " ).append(categoryChildViewModel)
        }

        if(activity is MusicPlayerActivity) {
            val activity = activity as MusicPlayerActivity
            // Builds the path artist marker, artist id, type marker, child id. For artist 5 and
            // album 12 the elements are "__ARTIST__", "5", "__ALBUM__", "12". The synthetic
            // collection passes "-2" with the video collection marker.
            val albumId: String = IdParser.createMediaIdFromPath(
                null, arrayOf(
                "__ARTIST__",
                artistId.toString(),
                if(isVideoCategories()) "__VIDEOS_FOR_VIDEOCOLLECTION__" else "__ALBUM__",
                categoryChildViewModel.id.toString()
            ))
            if(logger.isDebugEnabled) {
                StringBuilder("navigating to browse category: '" ).append(albumId).append("'...")
            }
            // Passes the child's title and the current artist together with the built id so the
            // next browse screen can show them.
            activity.openBrowse(
                    albumId,
                    categoryChildViewModel.title,
                    getArtist(),
                    null
                    )
        }
    }

}
