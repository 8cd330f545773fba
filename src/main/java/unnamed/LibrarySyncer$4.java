package unnamed;

import com.j256.ormlite.dao.Dao;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;
import com.supapass.kit.database.model.VideosInCollection;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-artist task that links videos to their collections and saves the collections.
 */
final class LibrarySyncer$4 implements Callable<Void> {
	final LibrarySyncer syncer;
	final Dao<VideosInCollection, ?> videosInCollectionDao;
	final List<VideoCollection> collections;
	final Artist artist;
	final Dao<Video, Integer> videoDao;
	final AtomicInteger nonEmptyCollections;
	final Dao<VideoCollection, Integer> videoCollectionDao;
	final LibrarySyncer.SyncStats stats;
	final boolean cacheImages;

	LibrarySyncer$4(LibrarySyncer syncer, Dao<VideosInCollection, ?> videosInCollectionDao, List<VideoCollection> collections,
			Artist artist, Dao<Video, Integer> videoDao, AtomicInteger nonEmptyCollections,
			Dao<VideoCollection, Integer> videoCollectionDao, LibrarySyncer.SyncStats stats) {
		this.syncer = syncer;
		this.videosInCollectionDao = videosInCollectionDao;
		this.collections = collections;
		this.artist = artist;
		this.videoDao = videoDao;
		this.nonEmptyCollections = nonEmptyCollections;
		this.videoCollectionDao = videoCollectionDao;
		this.stats = stats;
		// This constructor always enables image caching.
		this.cacheImages = true;
	}

	@Override
	public final Void call() throws Exception {
		// Add items to the video collections and insert/update them in one batch
		videosInCollectionDao.callBatchTasks(new LibrarySyncer$4$1(this));

		return null;
	}
}
