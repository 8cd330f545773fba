package unnamed;

import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;
import com.supapass.kit.database.model.VideosInCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Runs inside callBatchTasks, so all link, collection and count writes below share one batch.
 */
final class LibrarySyncer$4$1 implements Callable<Void> {
	final LibrarySyncer$4 batch;

	LibrarySyncer$4$1(LibrarySyncer$4 batch) {
		this.batch = batch;
	}

	@Override
	public final Void call() throws Exception {
		int idx = 0;
		for (final VideoCollection videoCollection : batch.collections) {
			// idx is 1-based, so idx equal to the collection count marks the last collection.
			idx++;
			
			videoCollection.artistId = batch.artist.id;

			// A failed delete is only logged, and the collection is still processed.
			try {
				// Remove ALL video<->collection links related to this video collection
				DaoUtils.deleteByColumn(batch.videosInCollectionDao, "videoCollection_id", videoCollection.id);
			} catch (Throwable e) {
				if (batch.syncer.syncLogger.isErrorEnabled())
					batch.syncer.syncLogger.error("Could not delete from VideosInCollection where videoCollection id = " + videoCollection.id, e);
			}

			final Map<String, Integer> bundleOccurences = new HashMap<String, Integer>();
			final List<Video> videosInCollection = new ArrayList<Video>();
			int videoPosition = 0;
			int freeTierVideoCount = 0;
			for (final Integer videoId : videoCollection.items) {
				final Video video = batch.videoDao.queryForId(videoId);
				
				// Missing videos are skipped before videoPosition advances, so positions stay
				// contiguous. For items [5, 9, 7] with 9 missing, videos 5 and 7 get positions 0
				// and 1.
				if (video == null) {
					if (batch.syncer.syncLogger.isErrorEnabled())
						batch.syncer.syncLogger.error("Could not find video id '" + videoId + "' referenced in videoCollection id '" + videoCollection.id + "' title '" + videoCollection.title + "'", new Throwable());
					continue;
				}

				videosInCollection.add(video);

				final VideosInCollection vic = new VideosInCollection(video, videoCollection, videoPosition);
				batch.videosInCollectionDao.create(vic);

				// A null isFreeTier counts as not free.
				if (Boolean.TRUE.equals(video.isFreeTier))
					++freeTierVideoCount;

				// Bundle names must be set on the video before they are read below.
				video.setBundleUniqueNames(batch.syncer.dbHelper);
				if (video.bundleUniqueNames != null) {
					for (final String bundleUniqueName : video.bundleUniqueNames) {
						if (bundleOccurences.containsKey(bundleUniqueName)) {
							bundleOccurences.put(bundleUniqueName, bundleOccurences.get(bundleUniqueName) + 1);
						} else {
							bundleOccurences.put(bundleUniqueName, 1);
						}
					}
				}

				videoPosition++;
			}
			// This counts listed items, not found videos, so a collection whose videos are all
			// missing still counts as non-empty.
			if (videoCollection.items.size() > 0)
				batch.nonEmptyCollections.incrementAndGet();

			// The comparison uses found videos, not listed items. With 3 items, 1 missing and 2
			// free, the state is ALL. No found videos gives NONE.
			if (0 == freeTierVideoCount) {
				videoCollection.setFreeTierState(Album.FreeTierState.NONE);
			} else if (freeTierVideoCount == videosInCollection.size()) {
				videoCollection.setFreeTierState(Album.FreeTierState.ALL);
			} else {
				videoCollection.setFreeTierState(Album.FreeTierState.SOME);
			}

			// Only the keys are used, and HashMap order makes the order of the CSV unspecified.
			videoCollection.setAtLeastOneVideoOnBundlesCSV(CsvJoiner.join(bundleOccurences.keySet(), ","));

			// Insert/update the video collection itself
			final CreateOrUpdateStatus insertOrUpdateStatus = batch.videoCollectionDao.createOrUpdate(videoCollection);
			// Only newly created collections are counted; updates are not.
			if (true == insertOrUpdateStatus.isCreated()) {
				batch.stats.recordVideoCollectionAdded();
			}

			if (batch.cacheImages && batch.syncer.imageDownloader != null && videoCollection.imageUrl != null && videoCollection.imageUrl.length() > 0) {
				if (batch.syncer.imageSyncLogger.isDebugEnabled()) {
					final DebugLogger apiLogger = batch.syncer.imageSyncLogger;
					new StringBuilder("caching video collection image for artist '").append(batch.artist.name)
							.append("' (id ").append(batch.artist.id).append(")'s video collection '")
							.append(videoCollection.title).append("': ").append(videoCollection.imageUrl);
				}

				// Only the last collection gets the callback, so if that collection has no image
				// URL, no callback is attached at all.
				final Runnable onFinishedDownloadingLastImage = idx == batch.collections.size() ? new LibrarySyncer$4$1$1(this) : null;

				final String categorySizedUrl = batch.syncer.imageDownloader.toCategoryUrl(videoCollection.imageUrl);

				batch.syncer.imageDownloader.download(categorySizedUrl, ImageUrlLoader.Priority.HIGH,
						"sync precache - category sized cover for '" + batch.artist.name + "'s video collection id " + videoCollection.id + ": '" + videoCollection.title + "': " + videoCollection.imageUrl, onFinishedDownloadingLastImage);
			}
		}
		return null;
	}
}
