/*
 * Keeps a local ORMLite database in step with a REST API. It covers a set of artists and their
 * bundles, albums, tracks, videos, video collections, categories, free tracks and a favourites
 * playlist. syncAll drives one pass under a lock shared by every instance: it fetches the user and
 * the artist list, then runs the per-artist stages in a fixed order and reports each finished
 * stage to the observers. Most stages delete stored rows the API no longer lists, then create or
 * update the rest, and the bundle map built early is reused to link tracks and videos to bundles.
 * Separate public methods record favourite changes and album offline flags in the db, keeping
 * offline favourite changes as pending ids for the next sync. runWithShutdown sets a flag that
 * makes later entry points return at once, and interrupts and waits for a running sync.
 */
package unnamed;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.TableUtils;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.AlbumsInCategory;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Category;
import com.supapass.kit.database.model.ChannelBundle;
import com.supapass.kit.database.model.FreeTrack;
import com.supapass.kit.database.model.Playlist;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.database.model.TracksInBundle;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;
import com.supapass.kit.database.model.VideoCollectionsInCategory;
import com.supapass.kit.database.model.VideosInBundle;
import com.supapass.kit.database.model.VideosInCollection;
import com.supapass.kit.exception.NoContentException;
import com.supapass.kit.networking.APIClientRetrofitInterface;
import com.supapass.kit.networking.AuthenticationRESTException;
import com.supapass.kit.networking.InternetUnavailableException;
import com.supapass.kit.networking.RESTException;
import com.supapass.kit.sync.PlaybackLogManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class LibrarySyncer {
	/**
	 * Public and static, and used in fetchUser to trace the /user response when trace logging is
	 * on.
	 */
	public static final Logger userIdLogger = new Logger("trace.userId");

	/**
	 * Static, so one sync at a time runs across all LibrarySyncer instances in the process, not
	 * one per instance. syncAll takes it with tryLock to run a pass, while syncAll's losing
	 * callers and runWithShutdown take it with lock and release it at once, purely to wait for the
	 * running pass.
	 */
	private static ReentrantLock syncLock = new ReentrantLock();
	/**
	 * Package-private because SyncThread, VideoCollectionsBatch and LastCollectionImageCallback
	 * log through it.
	 */
	final Logger syncLogger = new Logger(Level.INFO, this);
	/**
	 * Shares the sync logger; callers invoke the static ErrorReporter.prepare() before each report
	 * made through this instance.
	 */
	private final ErrorReporter errorReporter = new ErrorReporter(this, syncLogger);
	private final Logger favouritesLogger = new Logger("trace.favourite");

	/**
	 * Package-private because VideoCollectionsBatch reads it for its image-caching debug output.
	 */
	final Logger imageSyncLogger = new Logger("trace.syncImage");
	private final Logger albumArtLogger = new Logger("trace.albumArt");

	/**
	 * Volatile because runWithShutdown sets it on one thread while the sync, favourite and offline
	 * entry points read it on others. Nothing in this class sets it back to false.
	 */
	private volatile boolean shutdownRequested = false;
	/**
	 * Recorded after the connectivity check but before the auth check and all network stages, so a
	 * pass that fails later still moves this time forward.
	 */
	private long lastSyncTimeMillis = 0L;
	/**
	 * Set to true only on the success path of syncAll and never cleared, so it reports that at
	 * least one full pass has finished.
	 */
	private boolean syncCompleted = false;
	/**
	 * Non-null only while syncAll holds the lock. startSyncThread reads it to decide whether to
	 * start a thread, and runWithShutdown interrupts the thread it names.
	 */
	private volatile Thread syncThread = null;
	/**
	 * Holds the uid of the most recent user fetch, or null when that fetch gave no user; here it
	 * is read only by the favourite error log.
	 */
	private String lastUserId = null;
	/**
	 * Set from the version endpoint on each pass. A failed fetch leaves the value from an earlier
	 * pass, or null, and the value is only logged.
	 */
	private String apiVersion = null;
	/**
	 * Nulled at the start of each pass and set only on the success path. Callers that waited on a
	 * running sync return this, so they get null when that pass failed, was interrupted or stopped
	 * early.
	 */
	private SyncStats lastSyncStats = null;
	// Set when syncing starts, nulled once syncing is done
	private BehaviorSubject<SyncStage> currentSyncSubject = null;
	// Notified of every sync stage change
	SyncCallback<SyncStage> progressObserver;


	private final ApiClientManager clientSession;
	/**
	 * Taken once from clientSession when the syncer is built; every API call in this class goes
	 * through this instance.
	 */
	private final APIClientRetrofitInterface apiClient;
	final DatabaseHelper dbHelper;
	final ImageUrlLoader imageDownloader;
	private final Analytics syncEventListener;
	private final UserCallback syncSuccessListener;
	/**
	 * Created per instance on the same db helper, client status and client session as the syncer.
	 */
	private final PlaybackLogManager playbackLogManager;

	/**
	 * Assigned to an album's artist name when its tracks carry differing artist names; see the
	 * loop in syncAlbums.
	 */
	private final String variousArtistsName;

	static final Pattern youtubeUrlPattern = Pattern.compile("^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu\\.be))(\\/(?:[\\w\\-\\?\\&\\=]+v=|embed\\/v=|embed\\/|v\\/)?)([\\w\\-]+)(\\S+)?$");

	/**
	 * Stores its collaborators; the constructor makes no network or db call. The progressObserver
	 * argument becomes the field that notifyStatus calls for every stage, including FAILED.
	 */
	public LibrarySyncer(DatabaseHelper dbHelper, ImageUrlLoader imageDownloader, ApiClientManager clientSession, UserCallback syncSuccessListener, Analytics syncEventListener, String variousArtistsName, SyncCallback<SyncStage> progressObserver) {
		this.dbHelper = dbHelper;
		this.imageDownloader = imageDownloader;
		this.clientSession = clientSession;
		this.syncSuccessListener = syncSuccessListener;
		this.syncEventListener = syncEventListener;
		this.apiClient = clientSession.getApiClient();
		this.playbackLogManager = new PlaybackLogManager(dbHelper, clientSession.getClientStatus(), clientSession);
		this.variousArtistsName = variousArtistsName;
		this.progressObserver = progressObserver;
	}

	/**
	 * Starts a background sync (e.g. after the download storage changed); false if one is running.
	 */
	public final boolean sync(final DownloadHelper downloadHelper, final String restrictToArtistId) {
		// Same as startSyncAsync with isPlatformApp false; returns whether a new sync thread was
		// started.
		return startSyncAsync(false, downloadHelper, restrictToArtistId);
	}

	public final boolean startSyncAsync(final boolean isPlatformApp, final DownloadHelper downloadHelper, final String restrictToArtistId) {
		return startSyncThread(isPlatformApp, downloadHelper, restrictToArtistId);
	}

	/**
	 * syncThread is set by the new thread only after syncAll takes the lock. A thread that meets
	 * an already held lock waits in syncAll and returns the last stats rather than running a
	 * second pass.
	 */
	private boolean startSyncThread(final boolean isPlatformApp, final DownloadHelper downloadHelper, final String restrictToArtistId) {
		if (syncThread == null) {
			// The thread runs syncAll with no user or stage observers and no stop stage, so
			// progress reaches callers only through the progressObserver field.
			new SyncThread(this, false, downloadHelper, restrictToArtistId).start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The success values are reported in declaration order by syncAll. CALLED_USER and the
	 * playlist and free-track stages appear only with an auth token, and INITIATED_DOWNLOADS only
	 * when downloads are queued. FAILED goes to the Rx sinks through onError instead of onNext.
	 */
	public enum SyncStage {
		INITING,
		CALLED_USER,
		FETCHED_ARTISTS,
		FETCHED_BUNDLES,
		FETCHED_ALBUMS_AND_TRACKS,
		FETCHED_VIDEOS,
		FETCHED_CATEGORIES,
		FETCHED_USER_PLAYLISTS,
		FETCHED_USER_FREE_TRACKS,
		INITIATED_DOWNLOADS,
		COMPLETED,
		FAILED,
	}

	/**
	 * Reports a non-failure stage, so no throwable is passed on.
	 */
	private void notifyProgress(ProgressObserver<SyncStage> progressObserver, SyncStage status) {
		notifyStatus(progressObserver, status, null);
	}

	/**
	 * Fans one status out to three sinks: the per-call observer, the BehaviorSubject of the
	 * running pass, and the observer held in the field. The parameter shadows the field, so
	 * this.progressObserver below is the field. Each sink is skipped when null.
	 */
	private void notifyStatus(ProgressObserver<SyncStage> progressObserver, SyncStage status, Throwable throwable) {
		if (progressObserver != null) {
			if (syncLogger.isDebugEnabled()) {
				new StringBuilder("progressObserver is set, status is now: ").append(status);
			}
			// FAILED ends the Rx sinks with the throwable; every other stage is passed on as a
			// value.
			if (status == SyncStage.FAILED) {
				progressObserver.onError(throwable);
			} else {
				progressObserver.onNext(status);
			}
		}
		if (currentSyncSubject != null) {
			if (syncLogger.isDebugEnabled()) {
				new StringBuilder("currentSync is set, status is now: ").append(status);
			}
			if (status == SyncStage.FAILED) {
				currentSyncSubject.onError(throwable);
			} else {
				currentSyncSubject.onNext(status);
			}
		}
		// The field's callback gets every status as a plain value, FAILED included, and never sees
		// the throwable.
		if (this.progressObserver != null) {
			this.progressObserver.call(status);
		}
	}

	/**
	 * Gets list of artists from API and syncs with db
	 *
	 * @throws IOException
	 */
	public final SyncStats syncAll(@Nullable ProgressObserver<UserProfile> userProgressObserver, DownloadHelper downloadHelper, @Nullable String restrictToArtistId, ProgressObserver<SyncStage> progressObserver, @Nullable SyncStage stopAtStage) throws IOException, InternetUnavailableException, RESTException, SQLException {
		// Stays null if the pass throws before stats are created; an interrupted pass returns
		// whatever this holds at that point.
		SyncStats syncStats = null;

		// Checked before the lock, so after shutdown the method returns null at once instead of
		// waiting for a pass or returning the last stats.
		if (shutdownRequested) {
			if (syncLogger.isDebugEnabled()) {
				new StringBuilder("called when mRequestShutdown is ").append(shutdownRequested);
				new Throwable();
			}
			return null;
		}

		// The caller that wins the lock runs the pass. Any other caller falls to the else branch,
		// blocks until the pass ends, and returns lastSyncStats.
		if (syncLock.tryLock()) {
			try {
				// Published so runWithShutdown can interrupt this thread; the finally block clears
				// it before unlocking.
				syncThread = Thread.currentThread();
				lastSyncStats = null;

				// A fresh subject for each pass. The finally block completes and nulls it, so it
				// is non-null only during a pass.
				currentSyncSubject = BehaviorSubject.create();
				notifyProgress(progressObserver, SyncStage.INITING);

				Map<Integer, Map<String, ChannelBundle>> allBundles = null;
				// We record image URLs and only attempt to precache them after the entire sync is complete
				Map<String, String> preCacheImageUrls = new HashMap<>();

				// Connectivity is checked before any network call. The exception leaves through
				// the catch clause below, and the finally block still releases the lock.
				if (!getClientStatus().isConnected()) {
					notifyStatus(progressObserver, SyncStage.FAILED, new InternetUnavailableException());
					throw new InternetUnavailableException();
				}

				// Taken before the user, auth and network steps, so getLastSyncTime reports when
				// the latest pass started, not when it ended.
				this.lastSyncTimeMillis = System.currentTimeMillis();

				// For user-based apps, we should ensure we have user credentials before starting the sync
				if (!clientSession.hasAuthToken() && restrictToArtistId == null) {
					// Without a token the only allowed sync is for one named artist; otherwise the
					// pass stops here with a 401.
					throw new AuthenticationRESTException(Integer.valueOf(401), "syncAll() called for platform app when authtoken not set");
				}

				// Created only after the offline and auth checks, so failures before this point
				// return or throw with no stats.
				syncStats = new SyncStats();
				try {
					// The version is fetched by blocking on an Rx call. Any failure is logged and
					// ignored, and apiVersion keeps its earlier value.
					apiVersion = ((JsonElement) ((Response) apiClient.getVersionRx().toBlocking().first()).body()).getAsJsonObject().get("version").getAsString();
				} catch (Throwable throwable) {
					if (syncLogger.isErrorEnabled()) {
						syncLogger.error("syncAll()", "error getting api version", throwable);
					}
				}
				if (syncLogger.isDebugEnabled()) {
					new StringBuilder(" api version: ").append(apiVersion);
				}

				UserProfile user = null;
				String userId = null;
				// The user is fetched only with a token, so an artist-restricted sync without one
				// proceeds with user null.
				if (clientSession.hasAuthToken()) {
					user = fetchUser(userProgressObserver);
					if (user != null) {
						userId = user.uid;
						lastUserId = user.uid;
						SubscriptionLogger.log(user.bundleSubscriptions, "syncAll() ", syncLogger);
					} else {
						lastUserId = null;
					}
					notifyProgress(progressObserver, SyncStage.CALLED_USER);
				}
				// CALLED_USER is the only stop stage honoured: the pass returns here after the
				// user fetch, and the finally block still completes the observers and unlocks.
				// Waiting callers then get null, since lastSyncStats is not set. Other non-null
				// values are logged as errors and the full pass runs.
				if (stopAtStage == SyncStage.CALLED_USER) {
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" stopAtStage is ").append(stopAtStage).append(", returning now.");
					}
					return syncStats;
				} else if (stopAtStage != null) {
					if (syncLogger.isErrorEnabled()) {
						syncLogger.error("syncAll()", "stopAtStage '" + stopAtStage + "' not implemented", new Throwable());
					}
				}

				List<Artist> artists;

				// restrictToArtistId goes through the API's clean-name lookup, and it wins over
				// any user subscriptions.
				if (restrictToArtistId != null) {
					// Only syncing a single artist
					artists = fetchArtistsByName(restrictToArtistId);

				} else if (user != null) {
					// Only syncing artists the user is subscribed to
					if (user.channelSubscriptions != null && user.channelSubscriptions.size() > 0) {
						// A user with no channel subscriptions gets a null artist list.
						// syncArtists, syncBundles, syncAlbums, syncVideos and syncCategories
						// then each clear their whole table.
						artists = fetchArtistsByIds(user.channelSubscriptions);
					} else {
						artists = null;
					}

				} else {
					// Reached when there is no restrict value and the user fetch gave no user,
					// even with a token set.
					throw new AuthenticationRESTException(Integer.valueOf(401), "syncAll() called when restrictToArtistId is null and there's no user");
				}

				// Sync artists
				artists = syncArtists(syncStats, artists, restrictToArtistId == null);
				// syncArtists returns null for an empty or null list, and that null makes each
				// later stage clear its own table. The name map is rebuilt as a new object on
				// every pass, so a map already handed out by getArtistNames is left untouched.
				artistNames = new HashMap<>();
				if (artists != null) {
					for (Artist artist : artists) {
						artistNames.put(artist.id, artist.cleanName);
					}
				}

				notifyProgress(progressObserver, SyncStage.FETCHED_ARTISTS);

				// Get all bundles so we can save track and bundle relationships in tracksInBundleDao during album syncs
				allBundles = syncBundles(artists);

				notifyProgress(progressObserver, SyncStage.FETCHED_BUNDLES);

				// syncPurchaseableBundles catches every Throwable itself, so this step cannot
				// abort the pass.
				syncPurchaseableBundles(artists);

				// Sync albums and tracks
				syncAlbums(artists, preCacheImageUrls, allBundles, syncStats);

				// syncAlbums used allBundles to link tracks to the bundles stored by syncBundles,
				// so syncBundles must run first.
				notifyProgress(progressObserver, SyncStage.FETCHED_ALBUMS_AND_TRACKS);

				// Sync videos and video collections
				syncVideos(artists, preCacheImageUrls, allBundles, syncStats);

				// syncVideos also links videos through allBundles, and video collections are built
				// from the video rows it has just written.
				notifyProgress(progressObserver, SyncStage.FETCHED_VIDEOS);

				// Sync categories
				syncCategories(artists, syncStats);

				notifyProgress(progressObserver, SyncStage.FETCHED_CATEGORIES);

				// Playlists and free tracks are per user, so they are synced only with a token. A
				// playlist failure other than an interrupt is logged and the pass goes on, while a
				// free-track failure ends the pass.
				if (clientSession.hasAuthToken()) {
					// Sync playlists
					try {
						syncPlaylists(syncStats);
					} catch (InterruptedIOException e) {
						throw e;
					} catch (Throwable throwable) {
						if (syncLogger.isErrorEnabled()) {
							syncLogger.error("syncAll()", "syncPlaylists() errored for user " + userId + ", continuing with rest of sync", throwable);
						}
					}

					notifyProgress(progressObserver, SyncStage.FETCHED_USER_PLAYLISTS);

					syncFreeTracks(syncStats);

					notifyProgress(progressObserver, SyncStage.FETCHED_USER_FREE_TRACKS);
				}

				// Precache all the image URLs we noted along the way
				if (imageDownloader != null) {
					// Image URLs from the album and video stages are downloaded only now. The map
					// is keyed by URL, so a URL seen twice is queued once with the last
					// description stored for it.
					int total = preCacheImageUrls.size();
					int processedCount = 0;
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" queuing ").append(total).append(" images to be downloaded to warm the image cache...");
					}
					for (Map.Entry<String, String> imageUrl : preCacheImageUrls.entrySet()) {
						Runnable onCompleteCallback = null;
						// Only the entry that brings the count up to the total gets the completion
						// callback. With 3 URLs, processedCount reaches 3 on the third entry, in
						// HashMap order, and an empty map queues nothing.
						if (++processedCount == total) {
							onCompleteCallback = new Runnable() {
								@Override
								public final void run() {
									if (syncLogger.isDebugEnabled()) {
										new StringBuilder("synced last video image, stats:").append(imageDownloader.getStats());
									}
								}
							};
						}
						imageDownloader.download(imageUrl.getKey(), imageUrl.getValue(), onCompleteCallback);
					}
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" ").append(processedCount).append(" images queued to be downloaded to warm the image cache.");
					}
				}

				// Stale files are removed with any download helper. Outstanding downloads are
				// queued only with a token and a selected storage type.
				if (downloadHelper != null) {
					downloadHelper.deleteFilesNotInDatabase(dbHelper);

					if (clientSession.hasAuthToken() && downloadHelper.getSelectedStorageType() != null) {
						downloadOutstandingTracks(downloadHelper, syncStats);

						notifyProgress(progressObserver, SyncStage.INITIATED_DOWNLOADS);
					}
				}

				if (syncEventListener != null) {
					syncEventListener.logEvent(Analytics.AnalyticsEvent.sync_completed);
				}

				// The flag and lastSyncStats are published before the listener and the COMPLETED
				// stage, so code reacting to either sees the finished stats.
				this.syncCompleted = true;
				lastSyncStats = syncStats;
				if (syncSuccessListener != null) {
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder("calling syncSuccessListener.onSyncSuccess() (syncSuccessListener: ").append(syncSuccessListener).append(", user: ").append(user).append(")...");
					}
					// user can be null here, for an artist-restricted pass without a token.
					syncSuccessListener.onUserLoaded(user, syncStats);
				}

				notifyProgress(progressObserver, SyncStage.COMPLETED);

				if (syncLogger.isDebugEnabled()) {
					syncLogger.log("syncAll()", " done. Stats: " + syncStats.describe());
				}
				if (imageDownloader != null && syncLogger.isDebugEnabled()) {
					new StringBuilder(" done. Image downloader stats so far: ").append(imageDownloader.getStats());
				}
			} catch (InterruptedIOException e) {
				// An interrupt, as sent by runWithShutdown, is not rethrown. The observers hear
				// FAILED and the method returns the partly filled stats, while lastSyncStats stays
				// null.
				if (syncLogger.isDebugEnabled()) {
					syncLogger.log("syncAll()", "interrupted, mRequestShutdown: " + shutdownRequested);
				}
				notifyStatus(progressObserver, SyncStage.FAILED, e);
			} catch (RuntimeException | RESTException | IOException | InternetUnavailableException | SQLException e) {
				// Every other failure is reported as FAILED and then rethrown; SyncThread swallows
				// it when the pass runs on that thread.
				notifyStatus(progressObserver, SyncStage.FAILED, e);
				throw e;
			} finally {
				// The subject and thread fields are cleared before unlock, so a caller woken by
				// the unlock, or runWithShutdown, sees no running pass.
				if (progressObserver != null) {
					progressObserver.onCompleted();
				}
				currentSyncSubject.onCompleted();
				currentSyncSubject = null;
				syncThread = null;
				syncLock.unlock();
			}
		} else {
			// If sync isn't already running, we'll return immediately, but if it is running, we'll wait for it to finish before returning
			syncLock.lock();
			// Taking and releasing the lock only waits for the running pass; this caller does no
			// syncing.
			syncLock.unlock();
			// null if the pass just waited on failed, was interrupted or stopped at CALLED_USER.
			syncStats = lastSyncStats;
		}

		return syncStats;
	}


	/**
	 * Runs the /user request through the client session and forwards the user, or an IO or REST
	 * error, to the optional observer before returning or rethrowing. InternetUnavailableException
	 * is not caught, so the observer does not hear of it.
	 */
	private UserProfile fetchUser(ProgressObserver<UserProfile> progressObserver) throws IOException, RESTException, InternetUnavailableException {
		UserProfile user;
		try {
			user = clientSession.execute(apiClient.getUser()).user;
			if (userIdLogger.isTraceEnabled()) {
				new StringBuilder("response from /user: '").append(user).append("'");
			}
			if (progressObserver != null) {
				progressObserver.onNext(user);
			}
		} catch (IOException | RESTException e) {
			if (progressObserver != null) {
				progressObserver.onError(e);
			}
			throw e;
		}
		return user;
	}

	/**
	 * Fetches each subscribed artist with one request per id, in order. Null ids and null
	 * responses are logged and skipped, so the list can come back empty, and syncArtists then
	 * treats it as no artists.
	 */
	private List<Artist> fetchArtistsByIds(@Nullable List<Integer> ids) throws RESTException, IOException, InternetUnavailableException {
		if (ids == null) {
			return null;
		}

		List<Artist> artists = new ArrayList<>();
		for (Integer artistId : ids) {
			if (artistId != null) {
				Artist artist = clientSession.execute(apiClient.getArtist(artistId));
				if (artist != null) {
					artists.add(artist);
				} else if (syncLogger.isErrorEnabled()) {
					syncLogger.error("syncArtists()", "API returned null artist for id " + artistId, new Throwable());
				}
			} else if (syncLogger.isErrorEnabled()) {
				syncLogger.error("syncArtists()", "artistIds contains null entry", new Throwable());
			}
		}
		return artists;
	}

	/**
	 * Wraps the single clean name in a list. A null name is logged and skipped, giving an empty
	 * list.
	 */
	private List<Artist> fetchArtistsByName(@Nullable String cleanName) throws RESTException, IOException, InternetUnavailableException {
		ArrayList<String> names = new ArrayList<>();
		names.add(cleanName);
		return fetchArtistsByCleanNames(names);
	}

	private List<Artist> fetchArtistsByCleanNames(@Nullable List<String> cleanNames) throws RESTException, IOException, InternetUnavailableException {
		List<Artist> artists = new ArrayList<>();
		for (String artistCleanName : cleanNames) {
			if (artistCleanName != null) {
				Artist artist = clientSession.execute(apiClient.getArtist(artistCleanName));
				if (artist != null) {
					// Called on each artist before it is returned and stored.
					artist.onReceivedFromApi();
					artists.add(artist);
				} else if (syncLogger.isErrorEnabled()) {
					syncLogger.error("syncArtists()", "API returned null artist for artistCleanName " + artistCleanName, new Throwable());
				}
			} else if (syncLogger.isErrorEnabled()) {
				syncLogger.error("syncArtists()", "artistIds contains null entry", new Throwable());
			}
		}
		return artists;
	}

	/**
	 * Stores the given artists, deleting db artists that aren't among them. allArtists controls whether artist images are precached.
	 */
	private List<Artist> syncArtists(SyncStats syncStats, @Nullable List<Artist> artists, boolean allArtists) throws IOException, RESTException, InternetUnavailableException, SQLException {
		// No artists clears the Artist table and returns null, which tells each later stage to
		// clear its own table.
		if (artists == null || artists.size() == 0) {
			TableUtils.clearTable(dbHelper.getConnectionSource(), Artist.class);
			return null;
		}

		if (syncLogger.isTraceEnabled()) {
			new StringBuilder("apiClient.listUserArtists() returned ").append(artists.size()).append(" artists. Removing any db artists not in API response...");
		}

		// First get the list of all artists we have in the db, to prepare for deletions (ones not in the API response)
		final Dao<Artist, Integer> artistDao = dbHelper.getDao(Artist.class);
		// Stored artists found in the response are kept here so that flags computed by later
		// stages can be copied onto the fresh objects below.
		Map<Integer, Artist> existingArtists = new HashMap<>();
		final List<Artist> al = artistDao.queryForAll();
		if (al != null && al.size() > 0) {
			final Dao<Album, Integer> albumDao = dbHelper.getDao(Album.class);
			final Dao<Video, Integer> videoDao = dbHelper.getDao(Video.class);

			// A null id list makes every stored artist count as missing, so each is deleted with
			// its data.
			final List<Integer> listOfArtistIds = IdListUtils.getListOfIds(artistDao, artists);
			for (Artist dbArtist : al) {
				// Example: stored ids 1, 2, 3 and response ids 2, 4 delete 1 and 3 and count them
				// removed. Artist 2 is kept in existingArtists, and 4 is created below and counted
				// added.
				if (listOfArtistIds == null || !listOfArtistIds.contains(dbArtist.id)) {
					deleteArtistData(artistDao, dbArtist, albumDao, videoDao);
					syncStats.artistRemoved(dbArtist.id);
				} else {
					existingArtists.put(dbArtist.id, dbArtist);
				}
			}
		}

		// Now we create or update each artist
		for (Artist artist : artists) {
			if (artist == null) {
				continue;
			}

			Artist existingInDb = existingArtists.get(artist.id);
			if (existingInDb != null) {
				// These flags are computed by syncVideos and syncCategories, not taken from this
				// response. Copying the stored values keeps createOrUpdate from overwriting them
				// until those stages recompute them.
				artist.hasVideos = existingInDb.hasVideos;
				artist.hasVideoCategories = existingInDb.hasVideoCategories;
				artist.hasAudioCategories = existingInDb.hasAudioCategories;
			}

			Dao.CreateOrUpdateStatus status = artistDao.createOrUpdate(artist);
			if (status.isCreated()) {
				syncStats.artistAdded(artist.id);
			}

			// The main artist image is preloaded only on full syncs. The hero image is preloaded
			// for any streaming artist without audio categories.
			if (imageDownloader != null) {
				if (allArtists) {
					if (artist.imageURLString != null && artist.imageURLString.length() > 0) {
						imageDownloader.preloadArtistImage(artist.imageURLString);
					}
				}

				if (artist.backgroundImageURLString != null && artist.backgroundImageURLString.length() > 0) {
					// Boolean.TRUE.equals also handles null, so a newly created artist with no
					// stored flag gets its hero image preloaded.
					if (artist.hasStreamEnabled && !Boolean.TRUE.equals(artist.hasAudioCategories)) {
						imageDownloader.preloadArtistHeroImage(artist.backgroundImageURLString);
					}
				}
			}
		}

		return artists;
	}

	/**
	 * Deletes an artist together with its albums, tracks and videos
	 *
	 * @throws SQLException
	 */
	private void deleteArtistData(Dao<Artist, Integer> artistDao, Artist dbArtist, Dao<Album, Integer> albumDao, Dao<Video, Integer> videoDao) throws SQLException {
		// Deletes children before parents: albums with their tracks and bundle links, then videos
		// with their link rows, then the link rows of the artist's bundles, collections and
		// categories. Those rows and finally the artist row go last, so no link row is left
		// pointing at a deleted row.
		List<Album> al = Album.getAlbumsForArtist(albumDao, dbArtist.id);
		if (al != null && al.size() > 0) {
			for (Album album : al) {
				deleteAlbum(albumDao, album);
			}
		}
		List<Video> videos = Video.getVideosForArtist(videoDao, dbArtist.id);
		if (videos != null && videos.size() > 0) {
			for (Video video : videos) {
				VideosInBundle.deleteForVideoId(dbHelper.getDao(VideosInBundle.class), video.id);
				DaoUtils.deleteWhere(dbHelper.getDao(VideosInCollection.class), "video_id", video.id);
				videoDao.delete(video);
			}
		}
		// So are its bundles, video collections and categories, with their links
		for (ChannelBundle bundle : ChannelBundle.getBundlesForArtist(dbHelper.getDao(ChannelBundle.class), dbArtist.id)) {
			TracksInBundle.deleteForBundleId(dbHelper.getDao(TracksInBundle.class), bundle.getId());
			VideosInBundle.deleteForBundleId(dbHelper.getDao(VideosInBundle.class), bundle.getId());
		}
		for (VideoCollection videoCollection : VideoCollection.getVideoCollectionsForArtist(dbHelper.getDao(VideoCollection.class), dbArtist.id)) {
			DaoUtils.deleteWhere(dbHelper.getDao(VideosInCollection.class), "videoCollection_id", videoCollection.id);
		}
		for (Category category : Category.getCategoriesForArtist(dbHelper.getDao(Category.class), dbArtist.id)) {
			DaoUtils.deleteWhere(dbHelper.getDao(AlbumsInCategory.class), "category_id", category.id);
			DaoUtils.deleteWhere(dbHelper.getDao(VideoCollectionsInCategory.class), "category_id", category.id);
		}
		// One delete per table removes every bundle, video collection and category row whose
		// artistId matches.
		for (Class<?> table : new Class<?>[]{ChannelBundle.class, VideoCollection.class, Category.class}) {
			DaoUtils.deleteWhere(dbHelper.getDao(table), "artistId", dbArtist.id);
		}

		artistDao.delete(dbArtist);
	}

	/**
	 * Gets list of bundles for each artist from API and syncs with db
	 *
	 * @return the synced bundles of each artist, keyed by artist id and then by bundle unique name
	 * @throws SQLException
	 */
	private Map<Integer, Map<String, ChannelBundle>> syncBundles(List<Artist> artists) throws IOException, InternetUnavailableException, RESTException, SQLException {

		// The returned map is keyed by artist id, then bundle unique name; syncAlbums and
		// syncVideos look up link targets in it. With no artists the bundle table is cleared and
		// an empty map is returned.
		Map<Integer, Map<String, ChannelBundle>> bundles = new HashMap<>();

		if (artists == null || artists.size() == 0) {
			TableUtils.clearTable(dbHelper.getConnectionSource(), ChannelBundle.class);
			return bundles;
		}

		final Dao<ChannelBundle, Integer> bundleDao = dbHelper.getDao(ChannelBundle.class);
		final Dao<TracksInBundle, Integer> tracksInBundleDao = dbHelper.getDao(TracksInBundle.class);
		final Dao<VideosInBundle, Integer> videosInBundleDao = dbHelper.getDao(VideosInBundle.class);

		for (Artist artist : artists) {

			if (artist != null) {

				try {

					if (syncLogger.isDebugEnabled()) {
						new StringBuilder("calling listArtistCategories() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
					}
					// 404 is accepted for this call, and the code below treats a null response as
					// an artist with no bundles.
					ChannelBundlesResponse channelBundlesResponse = clientSession.executeAllowingCodes(apiClient.getChannelBundlesAndPlans(artist.id.intValue()), new int[]{404});

					List<BundleInfo> bundleInfos = null;
					if (channelBundlesResponse != null) {
						bundleInfos = channelBundlesResponse.getBundles();
					}
					if (bundleInfos == null) {
						bundleInfos = new ArrayList<>();
					}


					if (syncLogger.isTraceEnabled()) {
						new StringBuilder("API response for artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ").append(bundleInfos.size()).append(" bundles. Removing any db items not in API response...");
					}

					// Runs for each stored bundle just before it is deleted, removing its track
					// and video link rows first. SQL errors there are logged, not thrown, so the
					// bundle row is still deleted.
					final Action1<ChannelBundle> bundleDeleteCallback = new Action1<ChannelBundle>() {
						@Override
						public final void call(final ChannelBundle bundle) {
							// Delete all track and bundle relationships for this bundle
							try {
								TracksInBundle.deleteForBundleId(tracksInBundleDao, bundle.getId());
							} catch (SQLException e) {
								if (syncLogger.isErrorEnabled()) {
									syncLogger.error("syncBundles()", "TracksInBundle.deleteForBundleId(bundleId: " + bundle.getId() + ") errored", e);
								}
							}

							try {
								VideosInBundle.deleteForBundleId(videosInBundleDao, bundle.getId());
							} catch (SQLException e) {
								if (syncLogger.isErrorEnabled()) {
									syncLogger.error("syncBundles()", "VideosInBundle.deleteForBundleId(bundleId: " + bundle.getId() + ") errored", e);
								}
							}
						}
					};

					// Delete the db bundles of this artist that aren't in the API response
					List<Integer> bundleIds = null;

					if (channelBundlesResponse != null) {
						// With no response the id list stays null, and every stored bundle of this
						// artist is then deleted.
						bundleIds = channelBundlesResponse.getListOfBundleIds();
					}

					final List<ChannelBundle> existingBundlesForArtist = ChannelBundle.getBundlesForArtist(bundleDao, artist.id);
					// The stored bundles are the rows checked here; each whose id is not in
					// bundleIds is deleted after the callback clears its links.
					replaceMissingRecords(bundleDao, existingBundlesForArtist, bundleIds, bundleDeleteCallback, null);


					Map<String, ChannelBundle> artistBundles = new HashMap<>();
					for (BundleInfo bundleInfo : bundleInfos) {
						// AccessType.valueOf throws IllegalArgumentException for a code that names
						// no constant. That exception is not caught here and ends the whole pass.
						ChannelBundle bundle = new ChannelBundle(
								Integer.valueOf(bundleInfo.getId()),
								artist.id,
								bundleInfo.getUniqueName(),
								bundleInfo.getTitle(),
								bundleInfo.getDescription(),
								bundleInfo.getStatus(),
								AccessType.valueOf(bundleInfo.getAccessTypeCode())
						);

						bundleDao.createOrUpdate(bundle);
						if (bundle.getAccessTypeCode() == AccessType.PAID) {
							bundle.getStatus().equals("ACTIVE");
						}
						// Keyed by unique name, so two bundles with the same name leave only the
						// later one in the map.
						artistBundles.put(bundle.getUniqueName(), bundle);
					}
					bundles.put(artist.id, artistBundles);
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder("synced bundles, imageDownloader stats:").append(imageDownloader.getStats());
					}

				} catch (InternetUnavailableException ex) {
					// Loss of connectivity is rethrown without a report. InterruptedIOException is
					// caught before the general IOException clause, so an interrupt from shutdown
					// is not reported either.
					if (syncLogger.isWarnEnabled()) {
						new StringBuilder("InternetUnavailableException syncing bundles for artist '").append(artist.name).append("' (id ").append(artist.id).append(")");
					}
					throw ex;
				} catch (InterruptedIOException e) {
					throw e;
				} catch (IOException | RESTException | SQLException ex) {
					ErrorReporter.prepare();
					errorReporter.report("Exception syncing bundles for artist '" + artist.name + "' (id " + artist.id + ")", ex);
					throw ex;
				}
			}
		}

		return bundles;
	}

	/**
	 * For each artist, asks the in-app bundle endpoint whether any PAID, ACTIVE bundle has an
	 * ACTIVE plan, and stores that flag. Failures are reported per artist and the loop moves on,
	 * and the outer catch means this method never throws.
	 */
	private void syncPurchaseableBundles(List<Artist> artists) {

		if (artists == null || artists.size() == 0) {
			return;
		}

		final Dao<Artist, Integer> artistDao;

		try {

			artistDao = dbHelper.getDao(Artist.class);

			for (Artist artist : artists) {
				if (artist != null) {
					try {
						if (syncLogger.isDebugEnabled()) {
							new StringBuilder("calling getChannelIAPBundlesAndPlans() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
						}
						boolean hasPurchaseableBundles = false;
						// Blocks on the Rx call; any failure, including an empty body, lands in
						// the per-artist catch.
						ChannelBundlesResponse plansResponse = (ChannelBundlesResponse) ((Response) apiClient.getChannelIAPBundlesAndPlans(artist.id).toBlocking().first()).body();
						for (BundleInfo bundle : plansResponse.getBundles()) {
							// Stops at the first match. For bundles [FREE, PAID/ACTIVE with plans
							// INACTIVE and ACTIVE], the plan loop finds the second plan, breaks,
							// and the bundle loop breaks too.
							if (bundle.getAccessTypeCode().equals(AccessType.PAID.name()) && bundle.getStatus().equals("ACTIVE")) {
								if (bundle.getPlans() != null) {
									for (PlanInfo plan : bundle.getPlans()) {
										if (plan.getStatus().equals("ACTIVE")) {
											hasPurchaseableBundles = true;
											break;
										}
									}
								}
								if (hasPurchaseableBundles) {
									break;
								}
							}

						}
						// The null check comes first because the field is a Boolean and comparing
						// it with the primitive unboxes it. The column is written when the flag is
						// unknown or changed.
						if (artist.hasPurchaseableBundles == null || artist.hasPurchaseableBundles != hasPurchaseableBundles) {
							artist.hasPurchaseableBundles = hasPurchaseableBundles;
							// Raw SQL updates just this column, in the table named after the
							// class's simple name, with the row id bound as a string parameter.
							artistDao.updateRaw(
									"UPDATE " + Artist.class.getSimpleName() + " SET hasPurchaseableBundles = " + (hasPurchaseableBundles ? 1 : 0) + " WHERE id = ? ",
									"" + artist.id
							);
						}
					} catch (Throwable t) {
						ErrorReporter.prepare();
						errorReporter.reportFrom("syncPurchaseableBundlesAvailable()", "Exception checking for purchaseable plans for artist '" + artist.name + "' (id " + artist.id + ")", t);
					}
				}
			}
		} catch (Throwable t) {
			ErrorReporter.prepare();
			errorReporter.reportFrom("syncPurchaseableBundlesAvailable()", "Exception checking for purchaseable plans", t);
		}

	}

	/**
	 * Gets list of Albums for each Artist from API and syncs with db
	 *
	 * @throws IOException
	 * @throws RESTException
	 * @throws SQLException
	 */
	private void syncAlbums(List<Artist> artists, Map<String, String> preCacheImageUrls, Map<Integer, Map<String, ChannelBundle>> albumsRaw, SyncStats stats) throws IOException, InternetUnavailableException, RESTException, SQLException {

		// With no artists the album table is cleared; the third parameter holds the bundle map
		// returned by syncBundles.
		if (artists == null || artists.size() == 0) {
			TableUtils.clearTable(dbHelper.getConnectionSource(), Album.class);
			return;
		}

		final Dao<Album, Integer> albumDao = dbHelper.getDao(Album.class);
		for (Artist artist : artists) {
			if (artist == null) {
				continue;
			}

			try {
				// syncBundles stores an entry for every non-null artist, or throws before
				// syncAlbums runs.
				Map<String, ChannelBundle> bundles = albumsRaw.get(artist.id);
				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("calling listArtistAlbums() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
				}
				// 404 is accepted. A null response gives an empty album list and a null id list,
				// so every stored album of the artist is then deleted.
				AlbumList albumsListResponse = clientSession.executeAllowingCodes(apiClient.listArtistAlbums(artist.id), new int[]{404});
				List<Album> albums = null;
				if (albumsListResponse != null) {
					albums = albumsListResponse.getList();
				}
				if (albums == null) {
					albums = new ArrayList<>();
				}

				// Drop tracks flagged as downloads, then albums left without any tracks
				List<Album> albumsToRemove = new ArrayList<>();
				for (Album album : albums) {
					// Tracks flagged as downloads are removed from the album. An album left with
					// no tracks is counted as skipped and dropped from the list stored below.
					for (Track track : album.getTracksAsList()) {
						if (track.download) {
							album.tracks.remove(track);
						}
					}
					if (album.getTracksAsList().size() == 0) {
						albumsToRemove.add(album);
						stats.albumSkipped();
					}
				}

				// The deletion check below takes its ids from albumsListResponse, not from this
				// filtered list, so a skipped album already stored is not deleted by it.
				albums.removeAll(albumsToRemove);

				if (syncLogger.isTraceEnabled()) {
					new StringBuilder("artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ").append(albums.size()).append(" albums. Removing any db albums not in API response...");
				}
				final List<Album> existingAlbumsForArtist = Album.getAlbumsForArtist(albumDao, artist.id);
				if (existingAlbumsForArtist != null && existingAlbumsForArtist.size() > 0) {
					// A null id list makes every stored album of this artist count as missing.
					List<Integer> listOfAlbumIds = albumsListResponse != null ? albumsListResponse.getListOfIds(albumDao) : null;
					for (Album album : existingAlbumsForArtist) {
						if (listOfAlbumIds == null || !listOfAlbumIds.contains(album.id)) {
							deleteAlbum(albumDao, album);
							if (syncLogger.isDebugEnabled()) {
								new StringBuilder("  deleted db record for artist '").append(artist.name).append("' (id ").append(artist.id).append(")'s album '").append(album.name).append("'. syncStats.albumsAdded: ").append(stats.albumsAdded).append(", syncStats.albumsDeleted: ").append(stats.albumsDeleted);
							}
							stats.albumDeleted(artist.id);
						}
					}
				}

				for (Album album : albums) {
					album.artist = artist;
					// Holds the running artist name. It becomes variousArtistsName at the first
					// track whose name differs case-insensitively and stays that way. For tracks
					// "A", "a", "B" it goes "A", "A", then various artists.
					final String[] artistName = new String[1];

					Map<String, Integer> atLeastOneBundles = new HashMap<>();
					int freeCount = 0;

					boolean variousArtistsAlbum = false;
					for (Track track : album.tracks) {
						if (!variousArtistsAlbum) {
							// Tracks by differing artists make this a various artists album
							if (artistName[0] == null) {
								artistName[0] = track.artistName;
							} else if (!artistName[0].equalsIgnoreCase(track.artistName)) {
								artistName[0] = variousArtistsName;
								variousArtistsAlbum = true;
							}
						}

						if (Boolean.TRUE.equals(track.isFreeTier)) {
							freeCount++;
						}

						// Counts each bundle name over the album's tracks; only the key set is
						// used below. For tracks on [x] and [x, y] the map is {x=2, y=1}, giving
						// "x,y" in HashMap order.
						if (track.bundleUniqueNames != null) {
							for (String bundleUniqueName : track.bundleUniqueNames) {
								if (atLeastOneBundles.containsKey(bundleUniqueName)) {
									atLeastOneBundles.put(bundleUniqueName, atLeastOneBundles.get(bundleUniqueName) + 1);
								} else {
									atLeastOneBundles.put(bundleUniqueName, 1);
								}
							}
						}
					}

					// An artist name from the API is kept; only a missing one is filled from the
					// tracks.
					if (album.artistName == null) {
						album.artistName = artistName[0];
					}

					final Album.FreeTierState freeTierState;
					// Counts free tracks against the tracks left after filtering. For 5 tracks: 0
					// free gives NONE, 5 give ALL, 2 give SOME.
					if (freeCount == 0) {
						freeTierState = Album.FreeTierState.NONE;
					} else if (freeCount == album.tracks.size()) {
						freeTierState = Album.FreeTierState.ALL;
					} else {
						freeTierState = Album.FreeTierState.SOME;
					}

					album.setFreeTierState(freeTierState);

					album.setAtLeastOneTrackOnBundlesCSV(CsvJoiner.join(atLeastOneBundles.keySet(), ","));

					// The server sends no offlineSyncRequested; only updateAlbumOfflineRecord writes
					// it, so createOrUpdate keeps the stored value.
					for (Album existingInDb : existingAlbumsForArtist) {
						if (existingInDb.id.equals(album.id)) {
							album.offlineSyncRequested = existingInDb.offlineSyncRequested;
						}
					}

					// Only newly created rows count as added; updates are not counted.
					Dao.CreateOrUpdateStatus status = albumDao.createOrUpdate(album);
					if (status.isCreated()) {
						stats.albumAdded(artist.id);
					}

					try {
						// The first callback drops a track's bundle links. The second drops them
						// and recreates one link per bundle unique name using this artist's bundle
						// map. The third adds the given counts to the stats.
						final Dao<TracksInBundle, Integer> tracksInBundleDao = dbHelper.getDao(TracksInBundle.class);
						album.persistCollections(dbHelper, track -> {
							// Delete all track and bundle relationships for this track
							try {
								TracksInBundle.deleteForTrackId(tracksInBundleDao, track.id);
							} catch (SQLException e) {
								if (syncLogger.isErrorEnabled()) {
									syncLogger.error("syncBundles()", "TracksInBundle.deleteForTrackId(trackId: " + track.id + ") errored", e);
								}
							}
						}, track -> {
							// Delete all track and bundle relationships for this track
							try {
								TracksInBundle.deleteForTrackId(tracksInBundleDao, track.id);
							} catch (SQLException e) {
								if (syncLogger.isErrorEnabled()) {
									syncLogger.error("syncBundles()", "TracksInBundle.deleteForTrackId(trackId: " + track.id + ") errored", e);
								}
							}

							if (track.bundleUniqueNames != null) {
								for (String bundleUniqueName : track.bundleUniqueNames) {
									try {
										// The link target is the ChannelBundle object stored by
										// syncBundles under that unique name for this artist.
										tracksInBundleDao.create(new TracksInBundle(track, bundles.get(bundleUniqueName)));
									} catch (SQLException e) {
										ErrorReporter.prepare();
										errorReporter.report("Exception persisting tracksInBundleDao record for track " + track.id + " on bundle " + bundleUniqueName, e);
									}
								}
							}
						}, new Album.AlbumCallback() {
							@Override
							public final void callback(int added, int removed) {
								for (int i = 0; i < added; i++) {
									stats.trackAdded(artist.id);
								}
								for (int i = 0; i < removed; i++) {
									stats.trackRemoved(artist.id);
								}
							}
						});


					} catch (NoSuchFieldException e) {
						// Reflection errors from persistCollections are reported and the loop goes
						// on. The album row was already written above.
						ErrorReporter.prepare();
						errorReporter.report("Exception persisting albums for artist '" + artist.name + "' (id " + artist.id + ")", e);
					} catch (InvocationTargetException e) {
						ErrorReporter.prepare();
						errorReporter.report("Exception persisting albums for artist '" + artist.name + "' (id " + artist.id + ")", e);
					} catch (IllegalAccessException e) {
						ErrorReporter.prepare();
						errorReporter.report("Exception persisting albums for artist '" + artist.name + "' (id " + artist.id + ")", e);
					}

					// The thumbnail-sized art is downloaded now at high priority, while the
					// preview-sized URL goes into the precache map, to be downloaded after the
					// whole pass.
					if (imageDownloader != null) {
						if (album.imageURLString != null && album.imageURLString.length() > 0) {
							if (albumArtLogger.isTraceEnabled()) {
								new StringBuilder("sync precache - album art for artist '").append(artist.name).append("' (id ").append(artist.id).append(")'s album '").append(album.name).append("': ").append(album.imageURLString);
							}
							String baseId = "album art for '" + artist.name + "' (id " + artist.id + ")'s album '" + album.name + "'";
							imageDownloader.download(imageDownloader.toThumbnailUrl(album.imageURLString), ImageUrlLoader.Priority.HIGH, baseId + " - categoryGrid sized", null);
							preCacheImageUrls.put(imageDownloader.toPreviewUrl(album.imageURLString), baseId + " - full-screen sized");
						}
					}
				}

				// No albums left after filtering clears hasStreamEnabled, both on the object and
				// in the artist's row, through raw SQL that writes only that column.
				if (albums.size() == 0) {
					// Disable the audio icon from the artists list
					artist.hasStreamEnabled = false;

					dbHelper.getDao(Artist.class).updateRaw(
							"UPDATE " + Artist.class.getSimpleName() + " SET hasStreamEnabled = 0 WHERE id = ? ",
							"" + artist.id
					);
				}

			} catch (InternetUnavailableException e) {
				// Same error policy as syncBundles: connectivity loss and interrupts are rethrown
				// unreported, and other errors are reported and rethrown.
				if (syncLogger.isWarnEnabled()) {
					new StringBuilder("InternetUnavailableException syncing albums for artist '").append(artist.name).append("' (id ").append(artist.id).append(")");
				}
				throw e;
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException | RESTException | SQLException e) {
				ErrorReporter.prepare();
				errorReporter.report("Exception syncing albums for artist '" + artist.name + "' (id " + artist.id + ")", e);
				throw e;
			}
		}
	}

	/**
	 * Gets videos and video collections for each Artist from API and syncs with db
	 *
	 * @throws IOException
	 * @throws RESTException
	 * @throws SQLException
	 */
	private void syncVideos(List<Artist> artists, Map<String, String> precacheUrls, Map<Integer, Map<String, ChannelBundle>> bundles, SyncStats stats) throws IOException, InternetUnavailableException, RESTException, SQLException {

		// With no artists the video table is cleared. For each artist this removes stored videos
		// and collections the API no longer lists, upserts the rest with their bundle and
		// collection links, and updates the artist's video flags.
		if (artists == null || artists.size() == 0) {
			TableUtils.clearTable(dbHelper.getConnectionSource(), Video.class);
			return;
		}

		final Dao<Video, Integer> videoDao = dbHelper.getDao(Video.class);
		final Dao<VideoCollection, Integer> videoCollectionDao = dbHelper.getDao(VideoCollection.class);
		final Dao<VideosInCollection, Integer> videosInCollectionDao = dbHelper.getDao(VideosInCollection.class);

		for (final Artist artist : artists) {
			if (artist == null) {
				continue;
			}

			try {
				// Holds this artist's bundles from syncBundles, used below to link videos to
				// bundles by unique name.
				final Map<String, ChannelBundle> bundleList = bundles.get(artist.id);
				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("calling listArtistVideos() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
				}
				// 404 is accepted; a null response is treated as an artist with no videos and no
				// collections.
				VideoLibrary videoLibraryResponse = clientSession.executeAllowingCodes(apiClient.listArtistVideos(artist.id), new int[]{404});
				if (videoLibraryResponse == null) {
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder("listArtistVideos() for artist '").append(artist.name).append("' (id ").append(artist.id).append(") returned NULL.");
					}
				} else {
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder("listArtistVideos() for artist '").append(artist.name).append("' (id ").append(artist.id).append(") returned ").append(videoLibraryResponse.getVideos().size()).append(" videos and ").append(videoLibraryResponse.getVideoCollections().size()).append(" collections.");
					}
				}


				List<Video> videos = null;
				if (videoLibraryResponse != null) {
					videos = videoLibraryResponse.getVideos();
				}
				if (videos == null) {
					videos = new ArrayList<>();
				}

				// YouTube videos without a URL are left out
				List<Video> videosToRemove = new ArrayList<>();
				for (Video video : videos) {
					// For videos whose source is the first value tested here, the URL is cleared,
					// and a missing thumbnail is logged as NoContentException while the video is
					// kept.
					if ("supapass".equals(video.source)) {
						video.url = null;
						if (video.thumbnail == null || video.thumbnail.isEmpty()) {
							String message = "artist '" + artist.name + "' vip item id " + video.id + " titled '" + video.title + "' is a video with source '" + video.source + "' but no thumbnail";
							Logger.prepareReport();
							syncLogger.error(new NoContentException(message));
						}
					} else if ("youtube".equals(video.source) && (video.url == null || video.url.isEmpty())) {
						// YouTube videos without a URL are dropped and reported. They are
						// collected first and removed after the loop, so the list is not changed
						// while it is being iterated.
						videosToRemove.add(video);
						String message = "artist '" + artist.name + "' vip item id " + video.id + " titled '" + video.title + "' is a video with source '" + video.source + "' but has a null URL.";
						Logger.prepareReport();
						syncLogger.error(new NoContentException(message));
					}
				}
				for (Video video : videosToRemove) {
					videos.remove(video);
				}
				// A final alias of the filtered list for the anonymous batch callables below.
				final List<Video> okVideos = videos;

				final Dao<VideosInBundle, Integer> videosInBundleDao = dbHelper.getDao(VideosInBundle.class);

				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("API response for artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ").append(okVideos.size()).append(" videos. Removing any db Video items not in API response...");
				}

				List<Integer> listOfVideoIds = null;
				if (videoLibraryResponse != null) {
					// Ids come from the full response, so a video dropped above for a missing URL
					// is not deleted here if it is already stored.
					listOfVideoIds = videoLibraryResponse.getListOfVideoIds(videoDao);
				}

				final List<Video> existingVideosForArtist = Video.getVideosForArtist(videoDao, artist.id);

				final AtomicInteger removedCount = new AtomicInteger();
				// Runs before each stale video row is deleted and removes its bundle and
				// collection link rows. Any failure is logged so the deletion still goes ahead.
				final Action1<Video> onDeleteCallback = new Action1<Video>() {

					@Override
					public final void call(Video video) {
						try {
							VideosInBundle.deleteForVideoId(videosInBundleDao, video.id);
						} catch (Throwable t) {
							if (syncLogger.isErrorEnabled()) {
								syncLogger.error("Could not delete from VideosInBundle where video id = " + video.id, t);
							}
						}

						try {
							DaoUtils.deleteWhere(videosInCollectionDao, "video_id", video.id);
						} catch (Throwable t) {
							if (syncLogger.isErrorEnabled()) {
								syncLogger.error("Could not delete from VideosInCollection where video id = " + video.id, t);
							}
						}
					}
				};

				// deleteMissingRecords calls this second callback after each row it deletes, so it
				// counts removals both locally and in the stats.
				final Action1<Video> onCreateCallback = new Action1<Video>() {
					@Override
					public final void call(Video video) {
						removedCount.incrementAndGet();
						stats.videoRemoved();
					}
				};

				replaceMissingRecords(videoDao, existingVideosForArtist, listOfVideoIds, onDeleteCallback, onCreateCallback);

				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("Deleted ").append(removedCount.get()).append(" db videos not in API response.");
				}

				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("Adding/updating ").append(okVideos.size()).append(" videos in DB with their bundle relationships...");
				}

				try {
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" Deleting existing VideosInBundle relationship records for ").append(okVideos.size()).append(" videos...");
					}
					// Three batches run in order: clear each video's bundle links, upsert the
					// video rows, then recreate the links. An exception in one batch is logged by
					// the catch below, skips the batches after it, and leaves the pass running.
					videoDao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() {
							for (Video video : okVideos) {
								try {
									VideosInBundle.deleteForVideoId(videosInBundleDao, video.id);
								} catch (SQLException e) {
									if (syncLogger.isErrorEnabled()) {
										syncLogger.error("syncVideos()", " VideosInBundle.deleteForVideoId(trackId: " + video.id + ") errored", e);
									}
								}
							}
							return null;
						}
					});
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" Deleted existing VideosInBundle relationship records for ").append(okVideos.size()).append(" videos.");
					}
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" Creating/updating ").append(okVideos.size()).append(" Video records...");
					}
					videoDao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() throws SQLException {
							for (Video video : okVideos) {
								// A non-blank HTML body replaces the plain body before the row is
								// written.
								if (video.bodyHtml != null && !video.bodyHtml.trim().isEmpty()) {
									video.body = video.bodyHtml;
								}
								try {
									if (videoDao.createOrUpdate(video).isCreated()) {
										stats.videoAdded();
									}
								} catch (NullPointerException e) {
									// Videos that can't be persisted are skipped
								}
							}
							return null;
						}
					});
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" Created/updated ").append(okVideos.size()).append(" Video records.");
					}
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder(" Creating VideosInBundle records for ").append(okVideos.size()).append(" videos...");
					}
					videosInBundleDao.callBatchTasks(new Callable<Void>() {
						@Override
						public Void call() {
							for (Video video : okVideos) {
								for (String bundleUniqueName : video.bundleUniqueNames) {
									try {
										// The link target comes from this artist's bundle map,
										// keyed by the video's bundle unique name.
										videosInBundleDao.create(new VideosInBundle(video, bundleList.get(bundleUniqueName)));
									} catch (SQLException e) {
										ErrorReporter.prepare();
										errorReporter.report(" Exception persisting videosInBundleDao record for track " + video.id + " on bundle " + bundleUniqueName, e);
									}
								}
							}
							return null;
						}
					});
				} catch (Exception e) {
					if (syncLogger.isErrorEnabled()) {
						syncLogger.error("syncVideos()", "Exception updating db videos in batch mode", e);
					}
				}

				if (imageDownloader != null) {
					for (Video video : okVideos) {
						String thumbnail = video.thumbnail;
						// For a YouTube video the thumbnail is derived from its URL, replacing the
						// stored one. A URL the pattern does not match yields null, which is
						// logged below.
						if ("youtube".equals(video.source) && video.url != null && video.url.length() > 0) {
							thumbnail = youtubeThumbnailFromUrl(video.url);
						}
						// Category-sized thumbnails go into the precache map and are downloaded
						// only after the whole pass.
						if (thumbnail != null && thumbnail.length() > 0) {
							if (albumArtLogger.isTraceEnabled()) {
								new StringBuilder(" caching video thumbnail for artist '").append(artist.name).append("' (id ").append(artist.id).append(")'s ").append(video.source).append(" video '").append(video.title).append("': ").append(thumbnail);
							}
							precacheUrls.put(imageDownloader.toCategoryUrl(thumbnail),
									"sync precache - categoryGrid sized thumbnail for '" + artist.name + "'s " + video.source + " video id " + video.id + ": '" + video.title + "'"
											+ ("youtube".equals(video.source) ? " (YouTube url: '" + video.url + "')" : ""));
						} else if (syncLogger.isErrorEnabled()) {
							syncLogger.error("syncVideos()", " no thumbnail URL found for artist '" + artist.name + "' (id " + artist.id + ")'s " + video.source + " video '" + video.title + "'");
						}
					}
				}

				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("Added/updated ").append(okVideos.size()).append(" videos in DB.");
				}

				// The flag reflects the filtered videos. With none left it becomes false, and the
				// column is written only when the flag was unknown or changed.
				boolean newHasVideos = okVideos.size() > 0;
				if (artist.hasVideos == null || artist.hasVideos != newHasVideos) {
					artist.hasVideos = newHasVideos;
					dbHelper.getDao(Artist.class).updateRaw(
							"UPDATE " + Artist.class.getSimpleName() + " SET hasVideos = ? WHERE id = ? ",
							(newHasVideos ? "1" : "0"), "" + artist.id
					);
				}

				List<VideoCollection> videoCollections = null;
				if (videoLibraryResponse != null) {
					videoCollections = videoLibraryResponse.getVideoCollections();
				}
				if (videoCollections == null) {
					videoCollections = new ArrayList<>();
				}

				if (syncLogger.isTraceEnabled()) {
					new StringBuilder("API response for artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ").append(videoCollections.size()).append(" video collections. Removing any db items not in API response...");
				}

				List<Integer> listOfVideoCollectionIds = null;
				if (videoLibraryResponse != null) {
					listOfVideoCollectionIds = videoLibraryResponse.getListOfVideoCollectionIds(videoCollectionDao);
				}

				final List<VideoCollection> existingCollectionsForArtist = VideoCollection.getVideoCollectionsForArtist(videoCollectionDao, artist.id);

				// Stale collections have their link rows removed before the row is deleted, and
				// each deletion is counted in the stats.
				replaceMissingRecords(videoCollectionDao, existingCollectionsForArtist, listOfVideoCollectionIds, new Action1<VideoCollection>() {
					@Override
					public final void call(final VideoCollection videoCollection) {
						try {
							DeleteBuilder<VideosInCollection, Integer> videosInCollectionDeleteBuilder = videosInCollectionDao.deleteBuilder();
							videosInCollectionDeleteBuilder.where().eq("videoCollection_id", videoCollection.id);
							videosInCollectionDeleteBuilder.delete();
						} catch (Throwable t) {
							if (syncLogger.isErrorEnabled()) {
								syncLogger.error("Could not delete from VideosInCollection where videoCollection id = " + videoCollection.id, t);
							}
						}
					}
				}, new Action1<VideoCollection>() {
					@Override
					public final void call(VideoCollection videoCollection) {
						stats.videoCollectionRemoved();
					}
				});

				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("Updating ").append(videoCollections.size()).append(" video collections with their VideosInCollection relationships...");
				}

				// VideoCollectionsBatch increments this for each collection whose videoIds list is
				// non-empty, even if none of those videos are stored.
				final AtomicInteger collectionCount = new AtomicInteger();
				final List<VideoCollection> finalVideoCollections = videoCollections;
				try {
					// This batch needs the video rows upserted earlier, because queryForId only
					// links videos that are already stored.
					// Links each collection's videos in videoIds order, then writes the collection
					// with its artist, free tier state and bundle names.
					new VideoCollectionsTask(this, videosInCollectionDao, finalVideoCollections, artist, videoDao, collectionCount, videoCollectionDao, stats).call();
				} catch (Exception e) {
					if (syncLogger.isErrorEnabled()) {
						syncLogger.error("syncVideos()", "Exception updating db videoCollections and VideosInCollections in batch mode", e);
					}
				}
				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("Updated ").append(finalVideoCollections.size()).append(" video collections and VideosInCollection relationships.");
				}

				// If we fetch zero videoCollections but previously fetched some, need to update artist.hasVideoCollections
				boolean newHasVideoCollections = collectionCount.get() > 0;
				// The column is written only when the flag is unknown or changed.
				if (artist.hasVideoCollections == null || artist.hasVideoCollections != newHasVideoCollections) {
					artist.hasVideoCollections = newHasVideoCollections;
					dbHelper.getDao(Artist.class).updateRaw(
							"UPDATE " + Artist.class.getSimpleName() + " SET hasVideoCollections = ? WHERE id = ? ",
							(newHasVideoCollections ? "1" : "0"), "" + artist.id
					);
				}

			} catch (InternetUnavailableException e) {
				if (syncLogger.isWarnEnabled()) {
					new StringBuilder("InternetUnavailableException syncing videos for artist '").append(artist.name).append("' (id ").append(artist.id).append(")");
				}
				throw e;
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException | RESTException | SQLException e) {
				ErrorReporter.prepare();
				errorReporter.report("Exception syncing videos for artist '" + artist.name + "' (id " + artist.id + ")", e);
				throw e;
			}
		}
	}

	/**
	 * Gets list of categories from API and syncs with db
	 *
	 * @throws IOException
	 * @throws RESTException
	 * @throws SQLException
	 */
	private void syncCategories(List<Artist> artistIds, SyncStats stats) throws IOException, InternetUnavailableException, RESTException, SQLException {

		// The parameter holds artist objects despite its name. With no artists the category table
		// is cleared.
		if (artistIds == null || artistIds.size() == 0) {
			TableUtils.clearTable(dbHelper.getConnectionSource(), Category.class);
			return;
		}

		final Dao<Category, Integer> categoryDao = dbHelper.getDao(Category.class);
		final Dao<AlbumsInCategory, Integer> albumsInCategoryDao = dbHelper.getDao(AlbumsInCategory.class);
		final Dao<VideoCollectionsInCategory, Integer> videoCollectionsInCategoryDao = dbHelper.getDao(VideoCollectionsInCategory.class);
		dbHelper.getDao(Album.class);
		dbHelper.getDao(VideoCollection.class);

		for (Artist artist : artistIds) {
			if (artist == null) {
				continue;
			}

			try {
				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("calling listArtistCategories() for artist '").append(artist.name).append("' (id ").append(artist.id).append(")...");
				}
				// 404 is accepted; a null response is treated as an artist with no categories.
				ArtistCategoriesResponse categoriesResponse = clientSession.executeAllowingCodes(apiClient.listArtistCategories(artist.id), new int[]{404});
				List<Category> categories = null;
				if (categoriesResponse != null) {
					categories = categoriesResponse.getCategories();
				}
				if (categories == null) {
					categories = new ArrayList<>();
				}

				if (syncLogger.isTraceEnabled()) {
					new StringBuilder("API response for artist '").append(artist.name).append("' (id ").append(artist.id).append(") has ").append(categories.size()).append(" categories. Removing any db items not in API response...");
				}

				List<Integer> listOfCategoryIds = null;
				if (categoriesResponse != null) {
					listOfCategoryIds = categoriesResponse.getListOfCategoryIds();
				}


				final List<Category> existingCollectionsForArtist = Category.getCategoriesForArtist(categoryDao, artist.id);

				// Stale categories have their album and video-collection link rows removed before
				// the row is deleted, and each removal is counted in the stats.
				replaceMissingRecords(categoryDao, existingCollectionsForArtist, listOfCategoryIds, new Action1<Category>() {
					@Override
					public final void call(final Category category) {
						try {
							DeleteBuilder<AlbumsInCategory, Integer> albumsInCategoryDeleteBuilder = albumsInCategoryDao.deleteBuilder();
							albumsInCategoryDeleteBuilder.where().eq("category_id", category.id);
							albumsInCategoryDeleteBuilder.delete();
						} catch (Throwable t) {
							if (syncLogger.isErrorEnabled()) {
								syncLogger.error("Could not delete from AlbumsInCategory where category id = " + category.id, t);
							}
						}

						try {
							DeleteBuilder<VideoCollectionsInCategory, Integer> videoCollectionInCategoryDeleteBuilder = videoCollectionsInCategoryDao.deleteBuilder();
							videoCollectionInCategoryDeleteBuilder.where().eq("category_id", category.id);
							videoCollectionInCategoryDeleteBuilder.delete();
						} catch (Throwable t) {
							if (syncLogger.isErrorEnabled()) {
								syncLogger.error("Could not delete from VideoCollectionsInCategory where category id = " + category.id, t);
							}
						}

					}
				}, new Action1<Category>() {
					@Override
					public final void call(Category category) {
						stats.categoryRemoved();
					}
				});

				// These accumulate over all of the artist's categories and become true once any
				// link row is inserted.
				boolean newAudioCategories = false, newVideoCategories = false;
				for (Category category : categories) {
					category.artistId = artist.id;

					boolean hasAlbums = category.albumIds != null && category.albumIds.size() > 0;
					boolean hasVideoCollections = category.videoCollectionIds != null && category.videoCollectionIds.size() > 0;
					// A category with neither albums nor collections has its row deleted, if
					// stored, and is not counted in the stats. The link deletes below still run,
					// and no links are inserted for it.
					if (!hasAlbums && !hasVideoCollections) {
						// Delete the category if there's no content at all
						DeleteBuilder<Category, Integer> deleteBuilder = categoryDao.deleteBuilder();
						deleteBuilder.where().eq("id", category.id);
						deleteBuilder.delete();
					} else {
						// Update the category
						Dao.CreateOrUpdateStatus status = categoryDao.createOrUpdate(category);
						// Only newly created categories are counted.
						if (status.isCreated()) {
							stats.categoryAdded();
						}
					}

					// Remove existing associations
					try {
						DeleteBuilder<AlbumsInCategory, Integer> albumsInCategoryDeleteBuilder = albumsInCategoryDao.deleteBuilder();
						albumsInCategoryDeleteBuilder.where().eq("category_id", category.id);
						albumsInCategoryDeleteBuilder.delete();
					} catch (Throwable t) {
						if (syncLogger.isErrorEnabled()) {
							syncLogger.error("Could not delete from AlbumsInCategory where category id = " + category.id, t);
						}
					}

					try {
						DeleteBuilder<VideoCollectionsInCategory, Integer> videoCollectionsInCategoryDeleteBuilder = videoCollectionsInCategoryDao.deleteBuilder();
						videoCollectionsInCategoryDeleteBuilder.where().eq("category_id", category.id);
						videoCollectionsInCategoryDeleteBuilder.delete();
					} catch (Throwable t) {
						if (syncLogger.isErrorEnabled()) {
							syncLogger.error("Could not delete from VideoCollectionsInCategory where category id = " + category.id, t);
						}
					}

					// Insert new album and category relationships
					int albumSortOrder = 0;
					// Links follow the API's albumIds order. For [7, 3] the rows are album 7 at
					// sort order 0 and album 3 at sort order 1. The Album is only an id holder for
					// the link row.
					for (Integer albumId : hasAlbums ? category.albumIds : new ArrayList<Integer>()) {
						Album album = new Album();
						album.id = albumId;
						albumsInCategoryDao.create(new AlbumsInCategory(album, category, albumSortOrder++));
						newAudioCategories = true;
					}

					// Insert new videoCollection and category relationships
					int videoCollectionSortOrder = 0;
					for (Integer videoCollectionId : hasVideoCollections ? category.videoCollectionIds : new ArrayList<Integer>()) {
						VideoCollection videoCollection = new VideoCollection();
						videoCollection.id = videoCollectionId;
						videoCollectionsInCategoryDao.create(new VideoCollectionsInCategory(videoCollection, category, videoCollectionSortOrder++));
						newVideoCategories = true;
					}
				}

				Dao<Artist, Integer> artistDao = dbHelper.getDao(Artist.class);
				// The column is written only when the flag is unknown or changed, with the value
				// inlined and the id bound.
				if (artist.hasAudioCategories == null || artist.hasAudioCategories != newAudioCategories) {
					artist.hasAudioCategories = newAudioCategories;
					artistDao.updateRaw(
							"UPDATE " + Artist.class.getSimpleName() + " SET hasAudioCategories = " + (newAudioCategories ? 1 : 0) + " WHERE id = ? ",
							"" + artist.id
					);
				}

				if (artist.hasVideoCategories == null || artist.hasVideoCategories != newVideoCategories) {
					artist.hasVideoCategories = newVideoCategories;
					artistDao.updateRaw(
							"UPDATE " + Artist.class.getSimpleName() + " SET hasVideoCategories = " + (newVideoCategories ? 1 : 0) + " WHERE id = ? ",
							"" + artist.id
					);
				}

				if (syncLogger.isDebugEnabled()) {
					new StringBuilder("synced categories, imageDownloader stats:").append(imageDownloader.getStats());
				}
			} catch (InternetUnavailableException e) {
				if (syncLogger.isWarnEnabled()) {
					new StringBuilder("InternetUnavailableException syncing categories for artist '").append(artist.name).append("' (id ").append(artist.id).append(")");
				}
				throw e;
			} catch (InterruptedIOException e) {
				throw e;
			} catch (IOException | RESTException | SQLException e) {
				ErrorReporter.prepare();
				errorReporter.report("Exception syncing categories for artist '" + artist.name + "' (id " + artist.id + ")", e);
				throw e;
			}
		}
	}

	public final static String youtubeThumbnailUrl(String youtubeUrl) {
		// Returns null when no id can be taken from the URL, including for a null or empty URL.
		String videoId = extractYoutubeVideoId(youtubeUrl);
		if (videoId != null && videoId.length() > 0) {
			return buildYoutubeThumbnailUrl(videoId);
		}
		return null;
	}

	/**
	 * Extract YouTube Video ID from a YouTube video URL (youtube.com or youtu.be).
	 *
	 * @param youtubeUrl The URL from which the YouTube Video ID must be extracted from
	 * @return The ID of the YouTube video specified by youtubeUrl, or null if the URL isn't recognised
	 */
	@Nullable
	public final static String extractYoutubeVideoId(String youtubeUrl) {
		if (youtubeUrl != null && youtubeUrl.length() > 0) {
			Matcher matcher = youtubeUrlPattern.matcher(youtubeUrl);
			if (matcher.matches()) {
				return matcher.group(5);
			}
		}
		return null;
	}


	public final static String buildYoutubeThumbnailUrl(String youtubeId) {
		if (youtubeId != null && youtubeId.length() > 0) {
			// Builds the high-quality default thumbnail URL served from img.youtube.com for the
			// given id.
			return "https://img.youtube.com/vi/" + youtubeId + "/hqdefault.jpg";
		}
		return null;
	}

	private static String youtubeThumbnailFromUrl(String youtubeUrl) {
		// Both helpers return null for null or empty input, so an unmatched URL gives null here.
		return buildYoutubeThumbnailUrl(extractYoutubeVideoId(youtubeUrl));
	}

	/**
	 * Deletes the db records whose ids are not in apiResponseIds
	 *
	 * @throws SQLException
	 */
	private <T extends Component<ID>, ID> void replaceMissingRecords(Dao<T, ID> dao, List<T> fromApi, List<ID> apiResponseIds, Action1<T> onDeleteCallback, Action1<T> onCreateCallback) throws SQLException {
		// Compares each given row's id, read through its dao, with the response ids. Every caller
		// in this class passes stored rows as the list to check.
		deleteMissingRecords(dao, fromApi, (element, elementDao) -> element.getId(elementDao), apiResponseIds, onDeleteCallback, onCreateCallback);
	}

	private <T extends Component<?>, CompareType> void deleteMissingRecords(Dao<T, ?> dao, List<T> fromApi, IdExtractor<T, Dao<T, ?>, CompareType> extractIdFromFromDb, List<CompareType> apiResponseIds, Action1<T> onDeleteCallback, Action1<T> onCreateCallback) throws SQLException {
		// A null row list deletes nothing, while a null id list deletes every row given. For each
		// deleted row the first callback runs before the delete and the second after it. Example:
		// rows 1, 2, 3 with ids [2] delete 1 and 3.
		if (fromApi != null) {
			for (T thisRow : fromApi) {
				CompareType idToCompareAgainst = extractIdFromFromDb.extract(thisRow, dao);
				// contains uses equals, so boxed ids compare by value, not identity.
				if (apiResponseIds == null || !apiResponseIds.contains(idToCompareAgainst)) {
					if (onDeleteCallback != null) {
						onDeleteCallback.call(thisRow);
					}
					dao.delete(thisRow);
					if (syncLogger.isDebugEnabled()) {
						new StringBuilder("  deleted db record for '").append(thisRow.getClass().getSimpleName()).append("' id ").append((Object) thisRow.getId(dao)).append(" not in API response.");
					}

					if (onCreateCallback != null) {
						onCreateCallback.call(thisRow);
					}
				}
			}
		}
	}


	private static void deleteOfflineTracks(ArrayList<Track> tracksBeingRemoved, DownloadHelper downloadHelper, Subscriber<? super DownloadHelper.MoveProgress> deletingSubscriber, DownloadHelper.MoveProgress deletingProgress) {
		if (DownloadHelper.downloadLog.isTraceEnabled()) {
			new StringBuilder("checking if any of the passed ").append(tracksBeingRemoved.size()).append(" tracks need to be deleted by calling deleteEncryptedDownloads()...");
		}

		// Hands the tracks to the download helper with the subscriber and progress objects; a null
		// helper is only logged.
		if (downloadHelper != null) {
			downloadHelper.deleteDownloads(tracksBeingRemoved, deletingSubscriber, deletingProgress);
		} else {
			if (DownloadHelper.downloadLog.isErrorEnabled()) {
				DownloadHelper.downloadLog.error("syncManager.deleteOfflineTracks()", "called with null downloadHelper", new Throwable());
			}
		}
	}

	private void deleteAlbum(Dao<Album, Integer> albumDao, Album album) throws SQLException {
		// The tracks are read from the stored album. Each loses its bundle links, then its own
		// row, before the album row is deleted.
		ArrayList<Track> tracks = album.getTracksAsList();

		// Delete all track and bundle relationships for each track in this album, and the tracks themselves
		Dao<Track, Integer> trackDao = dbHelper.getDao(Track.class);
		Dao<TracksInBundle, Integer> tracksInBundleDao = dbHelper.getDao(TracksInBundle.class);
		for (Track track : tracks) {
			TracksInBundle.deleteForTrackId(tracksInBundleDao, track.id);
			trackDao.deleteById(track.id);
		}

		// Delete the album
		albumDao.delete(album);
	}

	/**
	 * Stores the user's free tracks, deleting db free tracks the API no longer lists.
	 */
	private void syncFreeTracks(final SyncStats stats) throws IOException, RESTException, InternetUnavailableException, SQLException {
		// 404 is accepted. A null list leaves a null id list, so every stored free track is
		// deleted and counted in freeTracksRemoved by the second callback.
		FreeTrackList freeTrackList = clientSession.executeAllowingCodes(apiClient.listFreeTracks(), new int[]{404});
		Dao<FreeTrack, Integer> freeTrackDao = dbHelper.getDao(FreeTrack.class);
		replaceMissingRecords(freeTrackDao, freeTrackDao.queryForAll(), freeTrackList != null ? freeTrackList.getListOfIds(freeTrackDao) : null, null, freeTrack -> stats.freeTracksRemoved++);
		// Upserts each listed free track, counting only new rows.
		if (freeTrackList != null && freeTrackList.getList() != null) {
			for (FreeTrack freeTrack : freeTrackList.getList()) {
				if (freeTrackDao.createOrUpdate(freeTrack).isCreated()) {
					stats.freeTracksAdded++;
				}
			}
		}
	}

	/**
	 * @throws SQLException
	 * @throws IOException
	 */
	private void syncPlaylists(SyncStats stats) throws SQLException, IOException {
		// Only the playlist named "favourites" is synced.
		syncPlaylist("favourites", stats);
	}

	/**
	 * Pushes tracks (un)favourited while offline up to the API, then brings the db playlist in line with the API's
	 *
	 * @throws SQLException
	 * @throws IOException
	 */
	private void syncPlaylist(String playlistName, SyncStats syncStats) throws SQLException, IOException {
		final Dao<Playlist, Integer> playlistDao = dbHelper.getDao(Playlist.class);
		// The playlist row is found by name. When there is none, the pending-push step is skipped
		// and the row is created below only if the API lists tracks.
		Playlist dbPlaylist = Playlist.getOneByName(playlistDao, playlistName);
		Collection<Integer> dbTrackIds = null;
		boolean dbNeedsToBeUpdated = false;

		if (dbPlaylist != null) {
			// dbTrackIds names the same collection object as dbPlaylist.trackIds, not a copy.
			dbTrackIds = dbPlaylist.trackIds;

			// First we have to clear out any local tracks that were (un)favourited
			// while offline and therefore haven't been sent to the API but we have a record of them in the db
			if (dbPlaylist.notSyncedTrackIds != null && dbPlaylist.notSyncedTrackIds.size() > 0) {

				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("SyncManager.syncPlaylist('").append(playlistName).append("')");
					new StringBuilder().append(dbPlaylist.notSyncedTrackIds.size()).append("unsynced track, syncing one by one...");
				}

				List<Integer> syncedTrackIds = new ArrayList<>();
				for (Integer trackId : dbPlaylist.notSyncedTrackIds) {
					Call<Void> call;
					// A pending id is pushed according to its current local state: present in the
					// playlist means add, absent means remove.
					if (dbTrackIds.contains(trackId)) {
						if (favouritesLogger.isTraceEnabled()) {
							new StringBuilder("SyncManager.syncPlaylist('").append(playlistName).append("')");
							new StringBuilder("calling retrofitClient.addToPlaylist() with unsyncedTrackId ").append(trackId).append("...");
						}
						call = apiClient.addToPlaylist(playlistName, trackId);
					} else {
						if (favouritesLogger.isTraceEnabled()) {
							new StringBuilder("SyncManager.syncPlaylist('").append(playlistName).append("')");
							new StringBuilder("calling retrofitClient.removeFromPlaylist() with unsyncedTrackId ").append(trackId).append("...");
						}
						call = apiClient.removeFromPlaylist(playlistName, trackId);
					}

					try {
						Response<Void> response = call.execute();

						// 200, 404 and 409 count as settled, so the id leaves the pending list.
						// Any other code leaves it pending for the next sync.
						if (response.code() == 200 || response.code() == 404 || response.code() == 409) {
							syncedTrackIds.add(trackId);
						}
					} catch (InterruptedIOException e) {
						// An interrupt propagates so shutdown can end the pass; other failures are
						// reported and the id stays pending.
						throw e;
					} catch (Throwable t) {
						ErrorReporter.prepare();
						errorReporter.report("Exception adding/removing trackId '" + trackId + "' from playlist '" + playlistName + "'", t);
					}
				}

				if (favouritesLogger.isTraceEnabled() && syncedTrackIds.size() > 0) {
					new StringBuilder("SyncManager.syncPlaylist('").append(playlistName).append("')");
					new StringBuilder("synced ").append(syncedTrackIds.size()).append("track favouritings up to API.");
				}

				boolean syncedTrackIdsRemoved = false;
				// Settled ids are removed after the loop because that loop iterates
				// notSyncedTrackIds. The row is rewritten only if one was actually removed.
				for (Integer trackId : syncedTrackIds) {
					if (dbPlaylist.notSyncedTrackIds.remove(trackId)) {
						syncedTrackIdsRemoved = true;
					}
				}
				if (syncedTrackIdsRemoved) {
					playlistDao.update(dbPlaylist);
				}
			}

		}

		// Any exception here propagates to syncAll, which logs it and carries on with the sync.
		Response<?> response = apiClient.getPlaylist(playlistName).execute();

		// Any status other than 200 is reported and the stored playlist is left as is.
		if (response.code() == 200) {

			JsonArray apiTrackIdsJsonArray = ((JsonElement) response.body()).getAsJsonObject().getAsJsonArray("tracks");
			List<Integer> apiTrackIds = new ArrayList<>();

			if (apiTrackIdsJsonArray != null && apiTrackIdsJsonArray.size() > 0) {
				for (JsonElement trackIdJsonElement : apiTrackIdsJsonArray) {
					try {
						// intValue keeps only the low 32 bits of the BigInteger, so an id beyond
						// the int range would be stored as a different number.
						BigInteger trackIdBI = trackIdJsonElement.getAsJsonObject().getAsJsonPrimitive("trackId").getAsBigInteger();
						if (trackIdBI != null) {
							apiTrackIds.add(Integer.valueOf(trackIdBI.intValue()));
						}
					} catch (Throwable t) {
						// Entries without a numeric trackId are skipped
					}

				}
			}

			// Example: stored [1, 2, 3] with 3 pending and API [1, 4]. Here 2 is removed and
			// counted unfavourited, while 3 is kept because it is still pending. Below, 4 is added
			// and counted favourited.
			if (dbPlaylist != null && dbPlaylist.trackIds != null && dbPlaylist.trackIds.size() > 0) {
				// Remove tracks from db if API doesn't contain them
				boolean trackIdsRemoved = false;
				// Iterates a copy so ids can be removed from trackIds during the loop.
				for (Integer trackId : new ArrayList<>(dbPlaylist.trackIds)) {
					if (!dbPlaylist.notSyncedTrackIds.contains(trackId)) {
						if (!apiTrackIds.contains(trackId)) {
							dbPlaylist.trackIds.remove(trackId);
							syncStats.trackUnfavourited();
							if (dbTrackIds != null) {
								dbTrackIds.remove(trackId);
							}
							trackIdsRemoved = true;
						}
					}
				}

				if (trackIdsRemoved) {
					playlistDao.update(dbPlaylist);
				}
			}

			// Add new tracks to the db if they're in API response but not in db
			if (apiTrackIds.size() > 0) {
				// A missing playlist row is created only when the API lists at least one track.
				if (dbPlaylist == null) {
					if (favouritesLogger.isTraceEnabled()) {
						new StringBuilder("SyncManager.syncPlaylist('").append(playlistName).append("')");
					}
					dbPlaylist = new Playlist();
					dbPlaylist.name = playlistName;
					dbNeedsToBeUpdated = true;
				}

				if (dbPlaylist.trackIds == null) {
					dbPlaylist.trackIds = new ArrayList<>();
				}

				if (dbPlaylist.notSyncedTrackIds == null) {
					dbPlaylist.notSyncedTrackIds = new ArrayList<>();
				}

				for (Integer trackId : apiTrackIds) {
					// Tracks already in the db, or with a pending unsynced change, are left alone
					if (!(dbTrackIds != null && dbTrackIds.contains(trackId)) && !(dbPlaylist.notSyncedTrackIds != null && dbPlaylist.notSyncedTrackIds.contains(trackId))) {
						dbPlaylist.trackIds.add(trackId);
						if (favouritesLogger.isTraceEnabled()) {
							new StringBuilder("SyncManager.syncPlaylist('").append(playlistName).append("')");
							new StringBuilder("added trackId ").append(trackId);
						}
						syncStats.trackFavourited();
						dbNeedsToBeUpdated = true;
					}
				}

				if (dbNeedsToBeUpdated) {
					// createOrUpdate because the row may not exist yet.
					playlistDao.createOrUpdate(dbPlaylist);
				}
			}
		} else {
			ErrorReporter.prepare();
			errorReporter.reportMessage("getPlaylist('" + playlistName + "') returned unexpected httpStatus '" + response.code() + "'");
		}
	}


	/**
	 * @return true once a sync has completed
	 */
	public final boolean isSyncCompleted() {
		return this.syncCompleted;
	}


	private ApiClientManager.ClientStatus getClientStatus() {
		return this.clientSession.getClientStatus();
	}

	public final void setFavourite2(final Integer trackId, final boolean isFavourite) {
		// Same as the three-argument form with no callback.
		setFavourite2(trackId, isFavourite, null);
	}

	/**
	 * The callback, if any, hears of the API's answer: onResponse for a settled change, onFailure otherwise.
	 */
	public final void setFavourite2(final Integer trackId, final boolean isFavourite, @Nullable final Callback<Void> callback) {
		if (favouritesLogger.isTraceEnabled()) {
			new StringBuilder("called with favourite: ").append(isFavourite).append(", trackId: ").append(trackId);
		}
		// After shutdown the change is dropped without touching the db or the API.
		if (shutdownRequested) {
			return;
		}

		if (trackId != null) {
			// Check online status
			ApiClientManager.ClientStatus client = getClientStatus();
			boolean isOnline = client.isConnected();
			// Offline, TRUE marks the track as pending for the next sync. Online, null leaves any
			// existing pending mark as it is.
			final Boolean setOfflineFavourite = (isOnline ? null : Boolean.TRUE);

			// Update DB to show the change (and, when offline, mark it as not yet synced to the API)
			try {
				// The db change is made first, on its own: a db failure is logged and the API call
				// still goes ahead.
				updateFavouriteRecord(trackId, isFavourite, setOfflineFavourite);
			} catch (Throwable e) {
				favouritesLogger.error("Could not update db to mark track favourite", e);
			}

			// If online, immediately call the API to update the playlist
			if (isOnline) {
				Observable<Response<Void>> rxCall;

				if (isFavourite) {
					rxCall = apiClient.addToPlaylistRx("favourites", trackId);
				} else {
					rxCall = apiClient.removeFromPlaylistRx("favourites", trackId);
				}

				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("creating observable... current Thread: ").append(Thread.currentThread().getName());
				}
				// The request runs on the io scheduler, so this method returns before the API
				// answers.
				rxCall.observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe(new ProgressObserver<Response<Void>>() {
					@Override
					public final void onNext(Response<Void> response) {
						if (favouritesLogger.isTraceEnabled()) {
							new StringBuilder("response code: ").append(response.code()).append(", called on Thread: ").append(Thread.currentThread().getName());
						}

						if (response == null) {
							onError(new RESTException(null, "response null"));
						} else if (response.code() == 200 || response.code() == 404 || response.code() == 409) {
							// On a settled status the callback receives onResponse with a null
							// Call. A pending mark left by an earlier failure is not cleared here,
							// and syncPlaylist handles it at the next sync.
							if (callback != null) {
								callback.onResponse(null, response);
							}

						} else {
							onError(new RESTException(Integer.valueOf(response.code()), response.message()));
						}


					}

					@Override
					public final void onCompleted() {
						if (favouritesLogger.isTraceEnabled()) {
							new StringBuilder("called on Thread: ").append(Thread.currentThread().getName());
						}
					}

					@Override
					public final void onError(Throwable e) {
						if (favouritesLogger.isTraceEnabled()) {
							new StringBuilder("called on Thread: ").append(Thread.currentThread().getName());
						}
						if (favouritesLogger.isErrorEnabled()) {
							favouritesLogger.error("Error calling " + (isFavourite ? "add to" : "remove from") + " playlist 'favourites' for track '" + trackId + "', mLastReturnedUserId: '" + lastUserId + "'. Thread: " + Thread.currentThread(), e);
						}

						// API call failed, update DB to set offline favouring (failedOnlineSync = true)
						try {
							// Re-applies the add or remove, which changes nothing if it is already
							// in place, and marks the track as pending so syncPlaylist pushes it
							// later.
							updateFavouriteRecord(trackId, isFavourite, Boolean.TRUE);
						} catch (Throwable throwable) {
							favouritesLogger.error("Could not update db to mark track favourite after API error", throwable);
						}

						if (callback != null) {
							callback.onFailure(null, e);
						}
					}
				});
				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("observable started, current Thread: ").append(Thread.currentThread().getName());
				}

			} else {
				// If we're offline, the update stays in the db and is pushed to the API at the next sync
				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("no internet. Current Thread: ").append(Thread.currentThread().getName());
				}
			}
		} else {
			errorReporter.report("setFavourite() called with null trackId", new Throwable());
		}
	}

	/**
	 * Removes offline downloads for each album of the given artists, or of every stored artist
	 * when the list is null. It does this by calling setAlbumOffline2 with false, and stops
	 * calling it once the subscriber has unsubscribed.
	 */
	public final boolean setArtistsOffline(List<Artist> artists, DownloadHelper downloadHelper, Subscriber<? super DownloadHelper.MoveProgress> deletingSubscriber, DownloadHelper.MoveProgress deletingProgress) {
		if (DownloadHelper.downloadLog.isTraceEnabled()) {
			new StringBuilder("called with offline: false, artists: ").append(artists == null ? "null" : (Object) Integer.valueOf(artists.size()));
		}
		if (shutdownRequested) {
			return false;
		}

		if (artists == null) {
			try {
				// On a query error the list stays null, and the method skips to the helper refresh
				// and the completion call.
				artists = Artist.getDao(this.dbHelper).queryForAll();
			} catch (SQLException e) {
				if (DownloadHelper.downloadLog.isErrorEnabled()) {
					DownloadHelper.downloadLog.error("SyncManager.setArtistsOffline()", "error querying db for list of artists", e);
				}
			}
		}

		boolean somethingChanged = false;

		if (artists != null && artists.size() > 0) {
			syncEventListener.logEvent(Analytics.AnalyticsEvent.remove_download_audio_all);
			for (Artist artist : artists) {
				if (artist != null) {
					if (DownloadHelper.downloadLog.isTraceEnabled()) {
						new StringBuilder("artist.albums: ").append(artist.albums == null ? "null" : (Object) Integer.valueOf(artist.albums.size()));
					}
					for (Album album : artist.albums) {
						if (deletingSubscriber == null || !deletingSubscriber.isUnsubscribed()) {
							boolean albumChanged = setAlbumOffline2(album.id, false, downloadHelper, deletingSubscriber, deletingProgress);
							if (!somethingChanged && albumChanged) {
								somethingChanged = true;
							}
						} else {
							if (DownloadHelper.downloadLog.isTraceEnabled()) {
								new StringBuilder("deletingSubscriber.isUnsubscribed(): ").append(deletingSubscriber.isUnsubscribed()).append(", not calling setAlbumOffline() on album: ").append(album);
								new Throwable();
							}
						}
					}
				} else {
					if (DownloadHelper.downloadLog.isErrorEnabled()) {
						DownloadHelper.downloadLog.error("SyncManager.setArtistOffline()", "called with null artist", new Throwable());
					}
				}
			}
		}

		if (downloadHelper != null) {
			// After the loop the helper's storage directories are queried again with both flags
			// true.
			downloadHelper.getOfflineStorageDirectories2(true, true);
		}

		if (deletingSubscriber != null) {
			if (DownloadHelper.downloadLog.isTraceEnabled()) {
				new StringBuilder(" done looping around artist's albums, calling deletingSubscriber.onCompleted()... Thread: ").append(Thread.currentThread().getName());
			}
			// The subscriber is completed once, after all artists are processed.
			deletingSubscriber.onCompleted();
		}

		return somethingChanged;
	}

	/**
	 * With isOffline true, the album's flag is written first and its tracks are then queued for
	 * download. With false, the downloads are deleted first and the flag cleared afterwards. The
	 * result is whatever queueDownloadsIfRequired reported; the removal branch leaves it false.
	 */
	public final boolean setAlbumOffline2(Integer albumId, boolean isOffline, DownloadHelper downloadHelper, Subscriber<? super DownloadHelper.MoveProgress> deletingSubscriber, DownloadHelper.MoveProgress deletingProgress) {
		if (DownloadHelper.downloadLog.isTraceEnabled()) {
			new StringBuilder("called with offline: ").append(isOffline).append(", albumId: ").append(albumId);
		}

		if (shutdownRequested) {
			return false;
		}

		Album album;
		boolean somethingChanged = false;

		if (albumId != null) {
			try {
				// Writing the flag before queueing also lets downloadOutstandingTracks pick the
				// album up in later syncs.
				if (isOffline) {
					// Update the DB with the albumOffline record
					album = updateAlbumOfflineRecord(albumId, isOffline);
				} else {
					album = Album.getById(dbHelper, albumId);
				}
				if (album != null) {
					if (downloadHelper != null) {
						if (isOffline) {
							// Adds the album's tracks to the download queue if required
							somethingChanged = downloadHelper.queueDownloadsIfRequired(album.getTracksAsList());
						} else {
							deleteOfflineTracks(album.getTracksAsList(), downloadHelper, deletingSubscriber, deletingProgress);
						}

						if (!isOffline) {
							// Update the DB with the albumOffline record
							if (deletingSubscriber == null || !deletingSubscriber.isUnsubscribed()) {
								updateAlbumOfflineRecord(albumId, isOffline);
							}
						}
					} else {
						if (DownloadHelper.downloadLog.isErrorEnabled()) {
							DownloadHelper.downloadLog.error("SyncManager.setAlbumOffline()", "called with offline: " + isOffline + ", albumId: " + albumId + " with null downloadHelper", new Throwable());
						}
					}

				} else {
					if (DownloadHelper.downloadLog.isErrorEnabled()) {
						DownloadHelper.downloadLog.error("SyncManager.setAlbumOffline()", "Album.getById(" + albumId + ") returned null", new Throwable());
					}
				}
			} catch (SQLException e) {
				if (DownloadHelper.downloadLog.isErrorEnabled()) {
					DownloadHelper.downloadLog.error("SyncManager.setAlbumOffline()", "could not query db for album id '" + albumId + "'", e);
				}
			}
		} else {
			if (DownloadHelper.downloadLog.isErrorEnabled()) {
				DownloadHelper.downloadLog.error("SyncManager.setAlbumOffline()", "called with null albumId", new Throwable());
			}
		}
		return somethingChanged;
	}

	/**
	 * Applies a favourite change to the playlist named "favourites".
	 */
	private void updateFavouriteRecord(Integer trackId, boolean favourite, Boolean setOfflineFavourite) throws SQLException {
		if (favouritesLogger.isTraceEnabled()) {
			new StringBuilder("Updating db record for track ").append(trackId).append(" to set favourite: ").append(favourite).append(" and setOfflineFavourite: ").append(setOfflineFavourite).append(". Thread: ").append(Thread.currentThread().getName());
		}
		this.updatePlaylistRecord("favourites", trackId, favourite, setOfflineFavourite);
	}

	/**
	 * @param addToPlaylist    TRUE to add, FALSE to remove
	 * @param failedOnlineSync TRUE to mark the track as not synced to the API, FALSE to clear that mark, null to leave it
	 * @throws SQLException
	 * @see #setFavourite2(Integer, boolean)
	 */
	private void updatePlaylistRecord(String playlistName, Integer trackId, boolean addToPlaylist, Boolean failedOnlineSync) throws SQLException {
		if (favouritesLogger.isTraceEnabled()) {
			new StringBuilder("called with playlistName: '").append(playlistName).append("', trackId: ").append(trackId).append(", add: ").append(addToPlaylist).append(", failedOnlineSync: ").append(failedOnlineSync);
		}


		// Loads the playlist by name or builds a new one, and fills in null id lists, so both
		// lists can be used without null checks below.
		final Dao<Playlist, Integer> playlistDao = dbHelper.getDao(Playlist.class);
		Playlist dbPlaylist = null;
		boolean dbNeedsToBeUpdated = false;

		dbPlaylist = Playlist.getOneByName(playlistDao, playlistName);

		if (dbPlaylist == null) {
			if (favouritesLogger.isTraceEnabled()) {
				new StringBuilder("playlistName: '").append(playlistName).append("' not in db, creating...");
			}
			dbPlaylist = new Playlist();
			dbPlaylist.name = playlistName;
			dbNeedsToBeUpdated = true;
		}

		if (dbPlaylist.trackIds == null) {
			dbPlaylist.trackIds = new ArrayList<>();
		}

		if (dbPlaylist.notSyncedTrackIds == null) {
			dbPlaylist.notSyncedTrackIds = new ArrayList<>();
		}

		// Adding an id already present, or removing one that is absent, changes nothing and only
		// logs a warning.
		if (addToPlaylist) {
			if (dbPlaylist.trackIds.contains(trackId)) {
				if (favouritesLogger.isWarnEnabled()) {
					new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
					new StringBuilder("track ").append(trackId).append(" already exists in playlist from db, not adding again.");
				}
			} else {
				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
					new StringBuilder("adding track ").append(trackId).append(" to playlist...");
				}

				dbPlaylist.trackIds.add(trackId);
				dbNeedsToBeUpdated = true;

			}
		} else {
			if (!dbPlaylist.trackIds.contains(trackId)) {
				if (favouritesLogger.isWarnEnabled()) {
					new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
					new StringBuilder("track ").append(trackId).append(" not already in playlist from db, cannot remove");
				}
			} else {
				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
					new StringBuilder("removing track ").append(trackId).append(" from playlist...");
				}

				// trackId has the static type Integer, so this calls remove(Object) and removes by
				// value, not by index.
				dbPlaylist.trackIds.remove(trackId);
				dbNeedsToBeUpdated = true;

			}
		}

		// TRUE adds the id to the pending list if it is not there, FALSE removes it, and null
		// leaves the list alone. Example: trackIds [5], adding 5 with TRUE leaves trackIds as it
		// is, adds 5 to the pending list, and writes the row.
		if (Boolean.TRUE.equals(failedOnlineSync)) {
			if (favouritesLogger.isTraceEnabled()) {
				new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
				new StringBuilder("failedOnlineSync is TRUE, checking track ").append(trackId).append(" is in notSyncedTrackIds...");
			}
			// Not synced to the API, add this trackId to notSyncedTrackIds list so it gets pushed up to the API at the next sync
			if (!dbPlaylist.notSyncedTrackIds.contains(trackId)) {
				dbPlaylist.notSyncedTrackIds.add(trackId);
				dbNeedsToBeUpdated = true;
			}
		} else {
			if (Boolean.FALSE.equals(failedOnlineSync)) {
				// Ensure the trackId is removed from the notSyncedTrackIds list
				if (favouritesLogger.isTraceEnabled()) {
					new StringBuilder("SyncManager.updatePlaylist('").append(playlistName).append("')");
					new StringBuilder("failedOnlineSync is FALSE, removing track ").append(trackId).append(" from notSyncedTrackIds...");
				}
				if (dbPlaylist.notSyncedTrackIds.contains(trackId)) {
					dbPlaylist.notSyncedTrackIds.remove(trackId);
					dbNeedsToBeUpdated = true;
				}
			}
		}


		// The row is written only when something changed; createOrUpdate covers a newly built
		// playlist.
		if (dbNeedsToBeUpdated) {
			playlistDao.createOrUpdate(dbPlaylist);
		}
	}

	/**
	 * Reads the album and writes only its offlineSyncRequested column through raw SQL, when that
	 * differs from the request. It returns the album with the value mirrored, or null when no
	 * album has that id.
	 */
	private Album updateAlbumOfflineRecord(Integer albumId, boolean isOffline) throws SQLException {
		Album album;
		Dao<Album, Integer> albumDao;
		albumDao = dbHelper.getDao(Album.class);

		album = Album.getById(albumDao, albumId);
		if (album != null) {
			// Example: a stored null with isOffline false gives Boolean.FALSE.equals(null) false,
			// so the column is set to 0.
			if (!Boolean.valueOf(isOffline).equals(album.offlineSyncRequested)) {
				if (DownloadHelper.downloadLog.isTraceEnabled()) {
					new StringBuilder("album.offlineSyncRequested: ").append(album.offlineSyncRequested).append(" and offline: ").append(isOffline).append(", updating...");
				}

				albumDao.updateRaw(
						"UPDATE " + Album.class.getSimpleName() + " SET offlineSyncRequested = ? WHERE id = ? ",
						"" + (isOffline ? 1 : 0), String.valueOf(albumId)
				);
				album.offlineSyncRequested = isOffline;

			} else {
				if (DownloadHelper.downloadLog.isTraceEnabled()) {
					new StringBuilder("album.offlineSyncRequested: ").append(album.offlineSyncRequested).append(" and offline: ").append(isOffline).append(" - no change.");
				}
			}

		} else {
			if (DownloadHelper.downloadLog.isErrorEnabled()) {
				DownloadHelper.downloadLog.error("SyncManager.updateAlbumDBRecordOffline()", "could not find album id '" + albumId + "'", new Throwable());
			}
		}
		return album;
	}


	/**
	 * Counters filled during one syncAll pass; describe() turns some of them into a summary line.
	 */
	public static final class SyncStats {
		/**
		 * Distinct ids of artists touched by artist, album or track changes, in first-seen order.
		 */
		public List<Integer> artistIds = new ArrayList<>();
		/**
		 * Set only by artistAdded and artistRemoved, and read by describe() only to decide whether
		 * to mention artist counts.
		 */
		public boolean hasChanges = false;
		public int artistsRemoved = 0;
		public int artistsAdded = 0;
		public int albumsDeleted = 0;
		public int albumsAdded = 0;
		public int albumsSkipped = 0;
		public int tracksRemoved = 0;
		public int tracksAdded = 0;
		public int videosRemoved = 0;
		public int videosAdded = 0;
		public int videoCollectionsRemoved = 0;
		public int videoCollectionsAdded = 0;
		public int categoriesRemoved = 0;
		public int categoriesAdded = 0;
		public int tracksFavourited = 0;
		public int tracksUnfavourited = 0;
		public int freeTracksAdded = 0;
		public int freeTracksRemoved = 0;
		public int freeTracksSkipped = 0;
		public int downloadsQueued = 0;


		public final void artistRemoved(Integer artistId) {
			this.artistsRemoved++;
			this.recordArtistId(artistId);
			hasChanges = true;
		}

		/**
		 * Ignores null ids and ids already listed, so each artist appears once.
		 */
		private void recordArtistId(Integer artistId) {
			if (artistId != null) {
				if (!artistIds.contains(artistId)) {
					artistIds.add(artistId);
				}
			}
		}


		public final void artistAdded(Integer artistId) {
			this.artistsAdded++;
			hasChanges = true;
			this.recordArtistId(artistId);
		}

		public final void albumDeleted(Integer artistId) {
			this.albumsDeleted++;
			this.recordArtistId(artistId);
		}

		public final void albumAdded(Integer artistId) {
			this.albumsAdded++;
			this.recordArtistId(artistId);
		}

		public final void albumSkipped() {
			this.albumsSkipped++;
		}

		public final void trackRemoved(Integer artistId) {
			this.tracksRemoved++;
			this.recordArtistId(artistId);
		}

		public final void trackAdded(Integer artistId) {
			this.tracksAdded++;
			this.recordArtistId(artistId);
		}

		public final void videoRemoved() {
			this.videosRemoved += 1;
		}

		public final void videoAdded() {
			this.videosAdded += 1;
		}

		public final void videoCollectionRemoved() {
			this.videoCollectionsRemoved += 1;
		}

		public final void videoCollectionAdded() {
			this.videoCollectionsAdded += 1;
		}

		public final void categoryRemoved() {
			this.categoriesRemoved += 1;
		}

		public final void categoryAdded() {
			this.categoriesAdded += 1;
		}

		public final void trackFavourited() {
			this.tracksFavourited++;
			// Passing null records no artist, so favourites change only the counter.
			this.recordArtistId(null);
		}

		public final void trackUnfavourited() {
			this.tracksUnfavourited++;
			this.recordArtistId(null);
		}

		public final void downloadQueued() {
			this.downloadsQueued++;
		}

		/**
		 * Builds separate clauses for artists, updated artists, favourites, free tracks and queued
		 * downloads, then chains them in that order with ", ". Example: 2 artists added, artistIds
		 * [1, 2, 3], 1 favourited and 4 downloads queued give "2 artists added, 3 artists updated,
		 * 1 track favourited, 4 downloads queued".
		 */
		public final String describe() {
			String description = null;
			String artistsDescription = null;

			if (this.hasChanges) {
				if (this.artistsAdded > 0) {
					artistsDescription = artistsAdded + " artists added";
					if (this.artistsRemoved > 0) {
						artistsDescription += " and " + artistsRemoved + " artists removed";
					}

				} else if (this.artistsRemoved > 0) {
					artistsDescription = artistsRemoved + " artists removed";
				}
			}

			String updated = null;
			if (artistIds.size() > 0) {
				if (artistIds.size() == 1) {
					updated = "1 artist updated";
				} else {
					updated = artistIds.size() + " artists updated";
				}
			}

			String favouritesDescription = null;
			if (tracksFavourited > 0 || tracksUnfavourited > 0) {
				if (tracksFavourited == 0) {
					favouritesDescription = tracksUnfavourited + " track" + (tracksUnfavourited != 1 ? "s" : "") + " un-favourited";
				} else if (tracksUnfavourited == 0) {
					favouritesDescription = tracksFavourited + " track" + (tracksFavourited != 1 ? "s" : "") + " favourited";
				} else {
					favouritesDescription = tracksFavourited + " track" + (tracksFavourited != 1 ? "s" : "") + " favourited, " + tracksUnfavourited + " un-favourited";
				}
			}

			String freeStuffDescription = null;
			if (freeTracksAdded > 0 || freeTracksRemoved > 0) {
				if (freeTracksAdded == 0) {
					freeStuffDescription = freeTracksRemoved + " free track" + (freeTracksRemoved != 1 ? "s" : "") + " removed";
				} else if (freeTracksRemoved == 0) {
					freeStuffDescription = freeTracksAdded + " free track" + (freeTracksAdded != 1 ? "s" : "") + " added";
				} else {
					freeStuffDescription = freeTracksAdded + " free track" + (freeTracksAdded != 1 ? "s" : "") + " added, " + freeTracksRemoved + " removed";
				}
			}

			String downloadsDescription = null;
			if (downloadsQueued > 0) {
				downloadsDescription = downloadsQueued + " downloads queued";
			}


			// The updated-artists count follows the added and removed counts in the same clause.
			if (updated != null) {
				if (artistsDescription == null) {
					artistsDescription = updated;
				} else {
					artistsDescription += ", " + updated;
				}
			}

			// Each step prefixes the text built so far to its own clause, or passes that text on
			// when its own clause is null.
			if (favouritesDescription != null) {
				if (artistsDescription != null) {
					favouritesDescription = artistsDescription + ", " + favouritesDescription;
				}
			} else {
				favouritesDescription = artistsDescription;
			}
			if (freeStuffDescription != null) {
				if (favouritesDescription != null) {
					freeStuffDescription = favouritesDescription + ", " + freeStuffDescription;
				}
			} else {
				freeStuffDescription = favouritesDescription;
			}
			if (downloadsDescription != null) {
				if (freeStuffDescription != null) {
					downloadsDescription = freeStuffDescription + ", " + downloadsDescription;
				}
			} else {
				downloadsDescription = freeStuffDescription;
			}

			description = downloadsDescription;

			// With every clause null the result is "no changes"; album, video and category counts
			// never appear.
			if (description == null) {
				description = "no changes";
			}
			return description;
		}
	}

	/**
	 * Queues the tracks of every stored album flagged for offline sync, counting each one queued.
	 * It starts the download thread and publishes queue statuses once, and only if something was
	 * queued. SQL errors are logged, not thrown.
	 */
	public final void downloadOutstandingTracks(final DownloadHelper downloadHelper, SyncStats syncStats) {
		boolean startDownloadThread = false;
		try {
			List<Album> albums = Album.getAll(dbHelper, Album.class);
			for (Album album : albums) {
				// Boolean.TRUE.equals treats a null flag as not requested.
				if (Boolean.TRUE.equals(album.offlineSyncRequested)) {

					if (DownloadHelper.downloadLog.isTraceEnabled()) {
						new StringBuilder(" album set to sync: ").append(album.name);
					}

					for (Track track : album.tracks) {
						if (downloadHelper.addToDownloadQueueIfRequired(track)) {
							if (syncStats != null) {
								syncStats.downloadQueued();
							}
							startDownloadThread = true;
						}
					}
				} else {
					if (DownloadHelper.downloadLog.isTraceEnabled()) {
						new StringBuilder(" album not set to sync: ").append(album.name);
					}
				}
			}

			if (startDownloadThread) {
				downloadHelper.startDownloadThreadIfNeeded();
				downloadHelper.publishQueuedStatuses();
			}
		} catch (SQLException e) {
			if (DownloadHelper.downloadLog.isErrorEnabled()) {
				DownloadHelper.downloadLog.error("syncManager.downloadOutstandingTracks()", "error looping around albums and calling downloadOfflineTracks(). db version: 22", e);
			}
		}
	}

	/**
	 * Stops any sync in progress, then runs the given callback.
	 */
	public final void runWithShutdown(Runnable callback) {
		// Set the flag before interrupting. Otherwise a new syncAll, setFavourite2 or offline
		// call could start during the wait. Nothing in this class clears the flag, so after this
		// call syncAll always returns null.
		shutdownRequested = true;
		// The playback log manager is shut down through its static method before any waiting.
		PlaybackLogManager.shutdown();
		// Stop the sync if it's in progress
		if (syncLock != null) {
			// The lock is static, so this also waits for a pass run by another instance, whose
			// thread this instance's syncThread does not name.
			if (syncLock.isLocked()) {
				// Read once into a local because the sync thread's finally block can null the
				// volatile field between the check and the interrupt.
				Thread thread = syncThread;
				if (thread != null) {
					// The interrupt makes blocking network I/O in the sync thread end with
					// InterruptedIOException. Each sync stage rethrows that exception without
					// reporting it, and syncAll treats it as a quiet failure.
					thread.interrupt();
				}
				// Wait for the sync thread to finish
				syncLock.lock();
				syncLock.unlock();
			}
		}
		// Runs on the caller's thread after any running pass has released the lock.
		callback.run();
	}

	public final void flushPlaybackLog() {
		// Flushes the playback log through the manager built in the constructor.
		playbackLogManager.flush();
	}

	public final PlaybackLogManager getPlaybackLogManager() {
		return playbackLogManager;
	}

	/**
	 * Start time of the latest pass that got past the connectivity check, or 0 before any.
	 */
	public final long getLastSyncTime() {
		return lastSyncTimeMillis;
	}

	/**
	 * Null until the first pass reaches the artist stage; each pass then assigns a new map.
	 */
	private Map<Integer, String> artistNames;
	public final Map<Integer, String> getArtistNames() {
		return artistNames;
	}

	/**
	 * Runs one syncAll pass on its own thread for startSyncThread.
	 */
	static final class SyncThread extends Thread {
		final LibrarySyncer syncer;
		final boolean forceSync;
		final String tag;
		final ProgressObserver<UserProfile> observer;
		final DownloadHelper downloadHelper;
		final String userId;
		final ProgressObserver<SyncStage> secondaryObserver;
		final LibrarySyncer.SyncStage stage;

		/**
		 * tag, both observers and stage are always null here, so syncAll runs without observers and
		 * without a stage.
		 */
		SyncThread(LibrarySyncer syncer, boolean forceSync, DownloadHelper downloadHelper, String userId) {
			this.syncer = syncer;
			this.forceSync = forceSync;
			this.tag = null;
			this.observer = null;
			this.downloadHelper = downloadHelper;
			this.userId = userId;
			this.secondaryObserver = null;
			this.stage = null;
		}

		@Override
		public final void run() {
			// Any Throwable from the pass is caught and dropped, so the outcome shows only through
			// the progress observer field, lastSyncStats and the getters.
			try {
				syncer.syncAll(observer, downloadHelper, userId, secondaryObserver, stage);
			} catch (Throwable e) {
				if (syncer.syncLogger.isInfoEnabled()) {
					final Logger logger = syncer.syncLogger;
				}
			}
		}
	}

	/**
	 * Holds what one artist's collection update needs. call() runs VideoCollectionsBatch inside an
	 * ORMLite batch on the link dao, so the link and collection writes go through one batch.
	 */
	static final class VideoCollectionsTask implements Callable<Void> {
		final LibrarySyncer syncer;
		final Dao<VideosInCollection, ?> videosInCollectionDao;
		final List<VideoCollection> collections;
		final Artist artist;
		final Dao<Video, Integer> videoDao;
		/**
		 * The same counter syncVideos reads afterwards to set hasVideoCollections.
		 */
		final AtomicInteger nonEmptyCollections;
		final Dao<VideoCollection, Integer> videoCollectionDao;
		final LibrarySyncer.SyncStats stats;
		/**
		 * Fixed to true by the constructor, so collection images are queued whenever a downloader
		 * and an image URL exist.
		 */
		final boolean cacheImages;

		VideoCollectionsTask(LibrarySyncer syncer, Dao<VideosInCollection, ?> videosInCollectionDao, List<VideoCollection> collections,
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
			this.cacheImages = true;
		}

		@Override
		public final Void call() throws Exception {
			// Add items to the video collections and insert/update them in one batch
			videosInCollectionDao.callBatchTasks(new VideoCollectionsBatch(this));

			// Batch errors propagate to syncVideos, which logs them and goes on with the artist.
			return null;
		}
	}

	/**
	 * Rebuilds each collection's links to its videos in videoIds order, then derives its free tier
	 * state and bundle names and upserts it.
	 */
	static final class VideoCollectionsBatch implements Callable<Void> {
		final VideoCollectionsTask batch;

		VideoCollectionsBatch(VideoCollectionsTask batch) {
			this.batch = batch;
		}

		@Override
		public final Void call() throws Exception {
			// Incremented before use, so the last collection has idx equal to the list size.
			int idx = 0;
			for (final VideoCollection videoCollection : batch.collections) {
				idx++;
				
				videoCollection.artistId = batch.artist.id;

				// Old links are cleared first so the positions written below start fresh at 0.
				try {
					// Remove ALL video<->collection links related to this video collection
					DaoUtils.deleteWhere(batch.videosInCollectionDao, "videoCollection_id", videoCollection.id);
				} catch (Throwable e) {
					if (batch.syncer.syncLogger.isErrorEnabled())
						batch.syncer.syncLogger.error("Could not delete from VideosInCollection where videoCollection id = " + videoCollection.id, e);
				}

				final Map<String, Integer> bundleOccurences = new HashMap<String, Integer>();
				final List<Video> videosInCollection = new ArrayList<Video>();
				int videoPosition = 0;
				int freeTierVideoCount = 0;
				// A video id with no stored row is logged and skipped without taking a position.
				// For [10, 11, 12] with 11 missing, 10 gets position 0 and 12 gets position 1.
				for (final Integer videoId : videoCollection.videoIds) {
					final Video video = batch.videoDao.queryForId(videoId);
					
					if (video == null) {
						if (batch.syncer.syncLogger.isErrorEnabled())
							batch.syncer.syncLogger.error("Could not find video id '" + videoId + "' referenced in videoCollection id '" + videoCollection.id + "' title '" + videoCollection.title + "'", new Throwable());
						continue;
					}

					videosInCollection.add(video);

					final VideosInCollection vic = new VideosInCollection(videoCollection, video, videoPosition);
					batch.videosInCollectionDao.create(vic);

					if (Boolean.TRUE.equals(video.isFreeTier))
						++freeTierVideoCount;

					// The video's bundle names are filled through the db helper before they are
					// read below.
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
				// Counts collections whose videoIds list is non-empty, even if none of those
				// videos were found.
				if (videoCollection.videoIds.size() > 0)
					batch.nonEmptyCollections.incrementAndGet();

				// Counts free videos against the videos found. With 3 found and 3 free the state
				// is ALL, and with none found it is NONE, since the zero check comes first.
				if (0 == freeTierVideoCount) {
					videoCollection.setFreeTierState(Album.FreeTierState.NONE);
				} else if (freeTierVideoCount == videosInCollection.size()) {
					videoCollection.setFreeTierState(Album.FreeTierState.ALL);
				} else {
					videoCollection.setFreeTierState(Album.FreeTierState.SOME);
				}

				// Only the set of bundle names is kept, joined in HashMap order.
				videoCollection.setAtLeastOneVideoOnBundlesCSV(CsvJoiner.join(bundleOccurences.keySet(), ","));

				// Insert/update the video collection itself
				final Dao.CreateOrUpdateStatus insertOrUpdateStatus = batch.videoCollectionDao.createOrUpdate(videoCollection);
				// Only newly created collections are counted.
				if (true == insertOrUpdateStatus.isCreated()) {
					batch.stats.videoCollectionAdded();
				}

				if (batch.cacheImages && batch.syncer.imageDownloader != null && videoCollection.imageUrl != null && videoCollection.imageUrl.length() > 0) {
					if (batch.syncer.imageSyncLogger.isDebugEnabled()) {
						final Logger apiLogger = batch.syncer.imageSyncLogger;
						new StringBuilder("caching video collection image for artist '").append(batch.artist.name)
								.append("' (id ").append(batch.artist.id).append(")'s video collection '")
								.append(videoCollection.title).append("': ").append(videoCollection.imageUrl);
					}

					// Only the last collection's download gets the callback, and only when that
					// collection has an image URL.
					final Runnable onFinishedDownloadingLastImage = idx == batch.collections.size() ? new LastCollectionImageCallback(this) : null;

					final String categorySizedUrl = batch.syncer.imageDownloader.toCategoryUrl(videoCollection.imageUrl);

					batch.syncer.imageDownloader.download(categorySizedUrl, ImageUrlLoader.Priority.HIGH,
							"sync precache - category sized cover for '" + batch.artist.name + "'s video collection id " + videoCollection.id + ": '" + videoCollection.title + "': " + videoCollection.imageUrl, onFinishedDownloadingLastImage);
				}
			}
			return null;
		}
	}

	/**
	 * Runs after the last collection image download and only logs the downloader's stats at info
	 * level.
	 */
	static final class LastCollectionImageCallback implements Runnable {
		final VideoCollectionsBatch batchTask;

		LastCollectionImageCallback(VideoCollectionsBatch batchTask) {
			this.batchTask = batchTask;
		}

		@Override
		public final void run() {
			if (batchTask.batch.syncer.syncLogger.isInfoEnabled()) {
				final Logger logger = batchTask.batch.syncer.syncLogger;
				new StringBuilder("synced last video collection image, stats:").append(batchTask.batch.syncer.imageDownloader.getStats());
			}
		}
	}
}
