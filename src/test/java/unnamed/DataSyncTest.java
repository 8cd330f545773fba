/*
 * Robolectric tests that run the application's sync manager against a content server supplied by a
 * JUnit rule and check the ORMLite database it fills. Most tests log in through the API client to
 * get a token, run syncAll with an observer that records each reported stage, then query tables
 * through the database helper's DAOs. Several tests edit the server's JSON catalog between two
 * syncs, to check that removed items are deleted, changed ones updated, and derived fields such as
 * free-tier state and artist flags recomputed. The last tests cover a refused password, a sync
 * without a token and an unreachable server.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Category;
import com.supapass.kit.database.model.ChannelBundle;
import com.supapass.kit.database.model.Playlist;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.database.model.TracksInBundle;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.database.model.VideoCollection;
import com.supapass.kit.database.model.VideosInCollection;
import com.supapass.kit.networking.AuthenticationRESTException;
import com.supapass.kit.networking.InternetUnavailableException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The data jobs against the content-server stand-in: log-in through the API client, the library
 * sync and its add / update / remove rules.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSyncTest {
	/**
	 * Tests edit this server's JSON catalog and user records in place between syncs.
	 */
	@Rule
	public final ContentServerRule server = new ContentServerRule();

	private SupaPassPlayerApplication app;
	private ApiClientManager apiClientManager;
	private DatabaseHelper db;

	@Before
	public void setUp() {
		app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
		apiClientManager = app.getApiClientManager();
		db = app.getDatabaseHelper();
	}

	/**
	 * A rejected login throws from execute, so the token is stored only after a successful login.
	 */
	private void logIn(String email, String password) throws Exception {
		AuthResponse auth = apiClientManager.execute(apiClientManager.getApiClient().logIn(new SignupRequest(email, password, null)));
		apiClientManager.setAuthToken(auth.authKey);
	}

	/**
	 * The list is filled by the observer as the sync reports stages; on error FAILED is appended
	 * and the exception still reaches the caller, as syncFailsWithoutTokenOrServer relies on.
	 */
	private LibrarySyncer.SyncStats sync(List<LibrarySyncer.SyncStage> stages) throws Exception {
		return app.getSyncManager().syncAll(null, app.getDownloadHelper(), null, new ProgressObserver<LibrarySyncer.SyncStage>() {
			@Override
			public void onNext(LibrarySyncer.SyncStage stage) {
				stages.add(stage);
			}

			@Override
			public void onError(Throwable e) {
				stages.add(LibrarySyncer.SyncStage.FAILED);
			}

			// Left empty, so COMPLETED appears in the stage list only if the sync reports it
			// through onNext.
			@Override
			public void onCompleted() {
			}
		}, null);
	}

	/**
	 * Returns every row of the table for the given model class.
	 */
	private <T> List<T> all(Class<T> type) throws Exception {
		return db.<Dao<T, ?>, T>getDao(type).queryForAll();
	}

	/**
	 * For each id, removes the first catalog entry with that id; ids that are not present are
	 * skipped.
	 */
	private static void removeFromCatalog(JsonArray list, int... ids) {
		for (int id : ids) {
			for (JsonElement item : list) {
				if (item.getAsJsonObject().get("id").getAsInt() == id) {
					list.remove(item);
					// Stops the scan right after the removal, so the loop never advances the
					// iterator of the array it has just changed.
					break;
				}
			}
		}
	}

	@Test
	public void syncFillsTheDatabaseFromTheServer() throws Exception {
		logIn("fan@example.com", "secret123");
		List<LibrarySyncer.SyncStage> stages = new ArrayList<>();

		sync(stages);

		// The last recorded stage must be COMPLETED, which also rules out a FAILED stage at the
		// end.
		assertEquals(LibrarySyncer.SyncStage.COMPLETED, stages.get(stages.size() - 1));
		assertTrue(stages.containsAll(Arrays.asList(LibrarySyncer.SyncStage.CALLED_USER, LibrarySyncer.SyncStage.FETCHED_ARTISTS,
				LibrarySyncer.SyncStage.FETCHED_ALBUMS_AND_TRACKS, LibrarySyncer.SyncStage.FETCHED_VIDEOS, LibrarySyncer.SyncStage.FETCHED_CATEGORIES)));
		assertEquals(2, all(Artist.class).size());
		assertEquals(3, all(Album.class).size());
		// Track 112 is download-only and is left out
		assertEquals(8, all(Track.class).size());
		assertNull(Track.getById(db, 112));
		assertEquals(4, all(Video.class).size());
		assertEquals(3, all(VideoCollection.class).size());
		assertEquals(3, all(Category.class).size());
		assertEquals(3, all(ChannelBundle.class).size());
		// The comparison depends on the order in which setBundleUniqueNames fills the list.
		assertEquals(Arrays.asList("gold", "members"), new ArrayList<>(trackBundles(102)));
	}

	/**
	 * Loads the track and fills its bundle names from the link table; a track that is not stored
	 * makes this throw.
	 */
	private List<String> trackBundles(int trackId) throws Exception {
		Track track = Track.getById(db, trackId);
		track.setBundleUniqueNames(db);
		return track.bundleUniqueNames;
	}

	@Test
	public void syncDerivesAlbumAndCollectionState() throws Exception {
		logIn("fan@example.com", "secret123");
		sync(new ArrayList<>());

		Album firstLight = Album.getById(db, 10);
		assertEquals(Album.FreeTierState.SOME, firstLight.getFreeTierState());
		// Copying into a TreeSet sorts the names, so the check does not depend on the order of the
		// album's set.
		assertEquals(Arrays.asList("gold", "members"), new ArrayList<>(new java.util.TreeSet<>(firstLight.getAtLeastOneTrackOnBundles())));
		// Album 20 has no artist name and tracks by two artists
		assertEquals(app.getString(com.supapass.android.player.creativetrade.R.string.various_artists), Album.getById(db, 20).artistName);

		VideoCollection live = db.<Dao<VideoCollection, Integer>, VideoCollection>getDao(VideoCollection.class).queryForId(400);
		// The collection's artist id is filled in during the sync.
		assertEquals(Integer.valueOf(1), live.artistId);
		assertEquals(Album.FreeTierState.SOME, live.getFreeTierState());
		List<VideosInCollection> links = db.<Dao<VideosInCollection, Integer>, VideosInCollection>getDao(VideosInCollection.class)
				.queryBuilder().orderBy("videoSortOrder", true).where().eq("videoCollection_id", 400).query();
		assertEquals(Arrays.asList(300, 302), Arrays.asList(links.get(0).video.id, links.get(1).video.id));

		Artist redLanterns = Artist.getArtistById(db, 1);
		assertTrue(redLanterns.hasVideoCollections);
		assertTrue(redLanterns.hasAudioCategories);
		// These three artist flags are computed by the sync from the artist's collections,
		// categories and bundles.
		assertTrue(redLanterns.hasPurchaseableBundles);
	}

	@Test
	public void secondSyncRemovesWhatTheServerNoLongerHasAndUpdatesTheRest() throws Exception {
		logIn("fan@example.com", "secret123");
		sync(new ArrayList<>());

		JsonObject catalog = server.server().catalog();
		removeFromCatalog(catalog.getAsJsonArray("albums"), 11);
		// Track 112 was never stored, so only three stored tracks go: 8 − 3 = 5, as asserted
		// below.
		removeFromCatalog(catalog.getAsJsonArray("tracks"), 100, 110, 111, 112);
		removeFromCatalog(catalog.getAsJsonArray("videos"), 301);
		removeFromCatalog(catalog.getAsJsonArray("collections"), 401);
		removeFromCatalog(catalog.getAsJsonArray("categories"), 501);
		removeFromCatalog(catalog.getAsJsonArray("bundles"), 601);
		// albums.get(0) is album 10, whose renamed title is checked after the second sync.
		catalog.getAsJsonArray("albums").get(0).getAsJsonObject().addProperty("name", "First Light (Deluxe)");

		LibrarySyncer.SyncStats stats = sync(new ArrayList<>());

		assertNull(Album.getById(db, 11));
		assertNull(Track.getById(db, 110));
		assertNull(Track.getById(db, 100));
		assertEquals(5, all(Track.class).size());
		// The link rows of a removed track are deleted as well, not only the track row.
		assertEquals(0, db.<Dao<TracksInBundle, Integer>, TracksInBundle>getDao(TracksInBundle.class).queryForEq("track_id", 111).size());
		assertEquals(3, all(Video.class).size());
		assertEquals(2, all(VideoCollection.class).size());
		assertEquals(2, all(Category.class).size());
		assertEquals(2, all(ChannelBundle.class).size());
		// After the removals, track 102 is linked to the gold bundle only.
		assertEquals(Arrays.asList("gold"), trackBundles(102));
		assertEquals("First Light (Deluxe)", Album.getById(db, 10).name);
		assertEquals(1, stats.albumsDeleted);
		assertEquals(0, stats.albumsAdded);
		assertEquals(1, stats.tracksRemoved);
	}

	@Test
	public void syncTakesACategoryWithoutAlbumsAndATrackWithoutBundles() throws Exception {
		logIn("fan@example.com", "secret123");
		JsonObject catalog = server.server().catalog();
		// Removing albumIds and bundleUniqueNames must not stop the sync; the table counts stay at
		// 3 and 8.
		catalog.getAsJsonArray("categories").get(1).getAsJsonObject().remove("albumIds");
		catalog.getAsJsonArray("tracks").get(0).getAsJsonObject().remove("bundleUniqueNames");
		List<LibrarySyncer.SyncStage> stages = new ArrayList<>();

		sync(stages);

		assertEquals(LibrarySyncer.SyncStage.COMPLETED, stages.get(stages.size() - 1));
		assertEquals(3, all(Category.class).size());
		assertEquals(8, all(Track.class).size());
	}

	@Test
	public void syncRemovesArtistsTheUserNoLongerFollows() throws Exception {
		logIn("fan@example.com", "secret123");
		sync(new ArrayList<>());
		JsonArray subscriptions = server.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("channelSubscriptions");
		// Dropping the second channel subscription removes artist 2, and with it its album 20,
		// videos, collections, categories and bundles.
		subscriptions.remove(1);

		LibrarySyncer.SyncStats stats = sync(new ArrayList<>());

		assertEquals(1, all(Artist.class).size());
		assertNull(Album.getById(db, 20));
		assertEquals(0, Video.getVideosForArtist(db.getDao(Video.class), 2).size());
		assertEquals(0, VideoCollection.getVideoCollectionsForArtist(db.getDao(VideoCollection.class), 2).size());
		assertEquals(0, Category.getCategoriesForArtist(db.getDao(Category.class), 2).size());
		assertEquals(0, ChannelBundle.getBundlesForArtist(db.getDao(ChannelBundle.class), 2).size());
		assertEquals(1, stats.artistsRemoved);
	}

	@Test
	public void favouriteChangedOfflineIsPushedByTheNextSync() throws Exception {
		logIn("fan@example.com", "secret123");
		sync(new ArrayList<>());
		ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// With no active network the favourite cannot reach the server and is kept locally as
		// unsynced.
		shadowOf(connectivityManager).setActiveNetworkInfo(null);
		app.getSyncManager().setFavourite2(101, true);
		// The saved NetworkInfo is restored before the sync, otherwise the sync would run with no
		// connection.
		shadowOf(connectivityManager).setActiveNetworkInfo(network);

		sync(new ArrayList<>());

		JsonObject serverPlaylist = apiClientManager.execute(apiClientManager.getApiClient().getPlaylist("favourites")).getAsJsonObject();
		assertEquals(101, serverPlaylist.getAsJsonArray("tracks").get(0).getAsJsonObject().get("trackId").getAsInt());
		Playlist favourites = Playlist.getOneByName(db.getDao(Playlist.class), "favourites");
		assertEquals(Arrays.asList(101), favourites.trackIds);
		// After the push, the local playlist holds track 101 and no track is left marked as
		// unsynced.
		assertTrue(favourites.notSyncedTrackIds.isEmpty());
	}

	@Test
	public void wrongPasswordIsRefusedByTheServer() throws Exception {
		try {
			logIn("fan@example.com", "wrong-password");
			fail();
		} catch (AuthenticationRESTException e) {
			assertEquals(Integer.valueOf(401), e.getStatusCode());
			assertTrue(e.getResponseBody().contains("Incorrect email or password."));
		}
		// The exception comes before setAuthToken, so no token is kept.
		assertFalse(apiClientManager.hasAuthToken());
	}

	@Test
	public void syncFailsWithoutTokenOrServer() throws Exception {
		List<LibrarySyncer.SyncStage> stages = new ArrayList<>();
		try {
			// Without a token the server answers 401, and the observer must have recorded FAILED
			// last.
			sync(stages);
			fail();
		} catch (AuthenticationRESTException e) {
			assertEquals(Integer.valueOf(401), e.getStatusCode());
		}
		assertEquals(LibrarySyncer.SyncStage.FAILED, stages.get(stages.size() - 1));

		logIn("fan@example.com", "secret123");
		// Stopping the server after a successful login isolates the missing-connection case from
		// the auth case.
		server.server().stop();
		try {
			sync(new ArrayList<>());
			fail();
		} catch (InternetUnavailableException expected) {
			// an unreachable server counts as no connection
		}
	}
}
