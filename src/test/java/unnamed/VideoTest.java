/*
 * Robolectric tests of the artist's video screens and player against the content-server rule, with
 * ShadowVideoSurfaceView giving the player a surface. A test may first edit the server's catalog
 * JSON, then calls logInAndSync to fill the local database, then opens the activity and navigates.
 * Nothing advances by itself: settle and waitFor step the main looper, and waitFor also sleeps so
 * background work can finish. Checks read visible texts gathered from the window's view tree, the
 * current fragments and the ExoPlayer fragment's playback.
 */
package unnamed;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.j256.ormlite.dao.Dao;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.SubscribeActivity;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Video;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import contentserver.ContentServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video jobs against the content-server stand-in, from the artist's Video tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVideoSurfaceView.class)
public class VideoTest {
	/**
	 * JUnit makes a new test instance, and so a new rule, for each test method.
	 */
	@Rule
	public final ContentServerRule server = new ContentServerRule();

	private SupaPassPlayerApplication app;
	/**
	 * Set by openVideoTab or by the promo-video test; texts, tap, mainFragment and the other
	 * helpers read it, so they fail before one of those has run.
	 */
	private MusicPlayerActivity activity;

	@Before
	public void setUp() {
		app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
		MusicServiceHost.bindForMediaBrowser();
	}

	private void logInAndSync(String email, String password) throws Exception {
		ApiClientManager client = app.getApiClientManager();
		// The login runs through the client's execute, and its auth key is stored as the client's
		// token before the sync starts.
		AuthResponse auth = client.execute(client.getApiClient().logIn(new SignupRequest(email, password, null)));
		client.setAuthToken(auth.authKey);
		app.getSyncManager().syncAll(null, app.getDownloadHelper(), null, new ProgressObserver<LibrarySyncer.SyncStage>() {
			@Override
			public void onNext(LibrarySyncer.SyncStage stage) {
			}

			@Override
			public void onError(Throwable e) {
				// A sync failure is turned into an AssertionError instead of being ignored.
				throw new AssertionError(e);
			}

			@Override
			public void onCompleted() {
			}
		}, null);
	}

	/** Adds a video of artist 1 that is in no collection. */
	private void addLooseVideo() {
		JsonObject video = new JsonObject();
		video.addProperty("id", 303);
		video.addProperty("artistId", 1);
		video.addProperty("source", "supapass");
		video.addProperty("file", "clip.wav");
		video.addProperty("title", "Backstage");
		video.addProperty("isFreeTier", true);
		video.addProperty("createdAt", 1600000000);
		video.addProperty("updatedAt", 1600000000);
		video.add("bundleUniqueNames", new JsonArray());
		// Appended to the catalog's videos array; the test that uses it calls this before
		// logInAndSync, so the sync sees the video.
		server.server().catalog().getAsJsonArray("videos").add(video);
	}

	private void openVideoTab() throws Exception {
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		settle();
		Artist artist = Artist.getArtistById(app.getDatabaseHelper(), 1);
		// Opens the artist's video tab by a media id built from a two-part path, then waits for
		// the "Live" collection to be on screen.
		activity.openBrowse(IdParser.createMediaIdFromPath(null, new String[]{"__ARTIST_BY_VIDEOCOLLECTIONS__", "1"}),
				"Videos", artist, null);
		waitFor(() -> texts().contains("Live"));
	}

	/** Runs the main thread for a while, so loaders, network answers and the player move on. */
	private void settle() {
		// Five rounds of 20 ms move the paused main looper 100 ms in all, running each task that
		// falls due.
		for (int i = 0; i < 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private void waitFor(Callable<Boolean> condition) {
		try {
			// The 10 s deadline is wall-clock time; each failed check sleeps 10 ms in real time,
			// so network and loader threads can progress, then moves the main looper 20 ms.
			long end = System.currentTimeMillis() + 10000;
			while (!condition.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out; on screen: " + texts());
				}
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<>();
		// Texts come in depth-first view-tree order, which the list-order checks rely on.
		collectTexts(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collectTexts(View view, List<String> texts) {
		// A hidden or gone view prunes its whole subtree, so every collected text has only visible
		// ancestors up to the decor view.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons are TextViews, so their labels count; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	private static View findText(View view, String text) {
		// Matches exact text only, so "Live" does not find "Live at the Hall"; isShown drops views
		// under a hidden ancestor, and the first match in depth-first order wins.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the row or tile that shows the text. */
	private void tap(String text) {
		View view = findText(activity.getWindow().getDecorView(), text);
		assertNotNull("no '" + text + "' on screen: " + texts(), view);
		tap(view);
	}

	private void tap(View view) {
		// Climbs to the nearest ancestor with a click listener, such as the row or tile holding
		// the text; the view or one of its ancestors must have one.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		settle();
	}

	private Fragment mainFragment() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	private VideoExoPlayerFragment exoPlayerFragment() {
		return VideoExoPlayerFragment.findVideoFragment3(activity);
	}

	private void toggleViewMode() {
		BaseViewModeFragment fragment = (BaseViewModeFragment) mainFragment();
		// The toggle goes straight to the fragment's onOptionsItemSelected with a Robolectric menu
		// item instead of through the toolbar; the cast needs the main fragment to be a
		// BaseViewModeFragment.
		fragment.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_toggle_grid));
		settle();
	}

	/** Opens a video's detail screen as the list does once the user may watch it. */
	private void openDetail(int videoId) throws Exception {
		// Read from the local database, so this needs a finished sync that brought the video in.
		Video video = app.getDatabaseHelper().<Dao<Video, Integer>, Video>getDao(Video.class).queryForId(videoId);
		FeedItemDetailLaunchRequest request = new FeedItemDetailLaunchRequest();
		request.setArtistId(video.artistId);
		request.setListHeader(video.title);
		Artist artist = Artist.getArtistById(app.getDatabaseHelper(), video.artistId);
		request.setArtistName(artist.name);
		request.setArtistInfo(artist.themeColorHEXCode);
		request.setFeedItem(FeedItemViewModel.create(app, video));
		// Auto-play lets the tests wait for playing right after opening.
		request.setAutoPlay(true);
		activity.launch(request);
		settle();
	}

	/** The player plays the stream, or has played it to its end. */
	private boolean playing() {
		ExoPlayerLocalPlayback playback = exoPlayerFragment() != null ? (ExoPlayerLocalPlayback) exoPlayerFragment().getPlayback() : null;
		// An ended stream counts, since a short clip can reach its end between two polls of
		// waitFor.
		return playback != null && (playback.isPlaying() || playback.getExoPlayerState() == Player.STATE_ENDED);
	}

	@Test
	public void videoTabShowsCollectionsAsGridAndVideosUnderTheirCollectionsAsList() throws Exception {
		addLooseVideo();
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();

		List<String> grid = texts();
		// Collections show their video counts, singular for one; the video in no collection shows
		// under the default collection title.
		assertTrue(grid.toString(), grid.containsAll(List.of("Live", "2 videos", "Clips", "1 video",
				app.getString(R.string.default_video_collection_title))));

		toggleViewMode();
		waitFor(() -> texts().contains("Backstage"));

		List<String> list = texts();
		assertTrue(list.toString(), list.containsAll(List.of("Live at the Hall", "Studio Diary", "Embers (video)", "Backstage")));
		// containsAll has passed, so indexOf gives no -1 here and the order checks compare real
		// positions.
		assertTrue(list.indexOf("Live at the Hall") < list.indexOf("Embers (video)"));
		assertTrue(list.indexOf("Embers (video)") < list.indexOf("Backstage"));
	}

	@Test
	public void collectionOpensItsVideos() throws Exception {
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();

		// Exact matching means this taps the collection tile, not the video titled "Live at the
		// Hall".
		tap("Live");
		waitFor(() -> texts().contains("Studio Diary"));

		assertTrue(mainFragment() instanceof VideosCursorBindingBrowserFragment);
		assertTrue(texts().contains("Live at the Hall"));
		assertFalse(texts().contains("Embers (video)"));
	}

	@Test
	public void videoPlaysFromTheStreamUrlTheServerGives() throws Exception {
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();
		toggleViewMode();
		waitFor(() -> texts().contains("Live at the Hall"));

		tap("Live at the Hall");
		waitFor(this::playing);

		assertTrue(mainFragment() instanceof FeedItemDetailFragment);
		// The expected URL is the API URL with "api/" replaced: a base ending in api/ gives that
		// base ending in media/clip.wav.
		assertEquals(server.server().getApiUrl().replace("api/", "media/clip.wav"),
				((ExoPlayerLocalPlayback) exoPlayerFragment().getPlayback()).getPreparedUrl());
	}

	@Test
	public void lockedVideoOpensSubscribe() throws Exception {
		// The first catalog user loses all bundle subscriptions before the sync.
		server.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().add("bundleSubscriptions", new JsonArray());
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();
		toggleViewMode();
		waitFor(() -> texts().contains("Studio Diary"));

		tap("Studio Diary");
		// peek leaves the started intent in place for getNextStartedActivity to take below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

		assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(mainFragment() instanceof FeedItemDetailFragment);
	}

	@Test
	public void youTubeVideoPlaysInTheYouTubePlayer() throws Exception {
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();
		toggleViewMode();
		waitFor(() -> texts().contains("Embers (video)"));

		tap("Embers (video)");
		waitFor(() -> texts().contains("YouTube rl0video301 playing"));

		// The YouTube player sits as a tagged child fragment of the main fragment.
		assertTrue(mainFragment().getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO") instanceof YouTubePlayerFragment);
	}

	@Test
	public void fullscreenEntersAndLeaves() throws Exception {
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();
		openDetail(300);
		waitFor(this::playing);
		// Looked up before the toggle, so the same view is checked on entering and on leaving
		// fullscreen.
		View fullscreenLayout = activity.findViewById(R.id.activity_fullscreen_video_layout_container);

		tap(app.getString(R.string.media_controller_fullscreen));

		assertEquals(View.VISIBLE, fullscreenLayout.getVisibility());
		assertTrue(exoPlayerFragment().isFullscreen());
		assertNotNull(fullscreenLayout.findViewById(R.id.surface_view));

		if (findText(activity.getWindow().getDecorView(), app.getString(R.string.media_controller_exit_fullscreen)) == null) {
			// the controls hide while the video plays; a touch on the video shows them again
			exoPlayerFragment().showControls();
			settle();
		}
		tap(app.getString(R.string.media_controller_exit_fullscreen));

		assertFalse(exoPlayerFragment().isFullscreen());
		assertTrue(fullscreenLayout.getVisibility() != View.VISIBLE);
		// After leaving, the surface must be back under the player fragment's own view and shown.
		assertTrue(exoPlayerFragment().getView().findViewById(R.id.surface_view).isShown());
	}

	@Test
	public void streamThatFailsShowsTheErrorAndRetryPlays() throws Exception {
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();
		JsonObject video = server.server().catalog().getAsJsonArray("videos").get(0).getAsJsonObject();
		// Changed after the sync: the test expects a 404, so the stream's file is taken from the
		// server catalog when the video plays.
		video.addProperty("file", "missing.wav");

		openDetail(300);
		waitFor(() -> texts().contains(app.getString(R.string.video_streaming_error_http_404)));

		video.addProperty("file", "clip.wav");
		tap(app.getString(R.string.media_controller_retry));
		waitFor(this::playing);

		assertFalse(texts().contains(app.getString(R.string.video_streaming_error_http_404)));
	}

	@Test
	public void infoTabPlaysTheArtistsPromoVideo() throws Exception {
		JsonObject blueHarbour = server.server().catalog().getAsJsonArray("artists").get(1).getAsJsonObject();
		// A template URL; the expected prepared URL below puts the server base in place of the
		// placeholder and adds .mpd, for example a base ending in api/ gives that base ending in
		// media/promo-1.mpd.
		blueHarbour.addProperty("promoVideoUrl", "{base}media/promo-1");
		logInAndSync("listener@example.com", "listen456");
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		settle();
		Artist artist = Artist.getArtistById(app.getDatabaseHelper(), 2);
		Bundle extras = new Bundle();
		extras.putString("MEDIADESCRIPTION_EXTRA_ARTIST_JSON", artist.getJSONString());
		// Played as a browsable artist item; the test then waits for the channel screen with the
		// artist video tab current.
		activity.playMediaItem(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
				.setMediaId(IdParser.createMediaId("__ARTIST__", "2")).setTitle(artist.name).setExtras(extras).build(),
				MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
		waitFor(() -> mainFragment() instanceof ChannelFragment
				&& ((ChannelFragment) mainFragment()).getCurrentFragment() instanceof ArtistVideoFragment);
		ArtistVideoFragment info = (ArtistVideoFragment) ((ChannelFragment) mainFragment()).getCurrentFragment();

		tap(info.getView().findViewById(R.id.image_video_play_button_center));
		waitFor(this::playing);

		String promoUrl = server.server().getApiUrl().replace("api/", "media/promo-1.mpd");
		assertEquals(promoUrl, ((ExoPlayerLocalPlayback) exoPlayerFragment().getPlayback()).getPreparedUrl());
	}

	@Test
	public void streamTheServerRefusesShowsTheErrorView() throws Exception {
		server.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().add("bundleSubscriptions", new JsonArray());
		logInAndSync("fan@example.com", "secret123");
		openVideoTab();

		// Subscriptions were removed above, but openDetail goes straight to the detail screen, so
		// the failure is expected from the stream request itself: error state, no prepared URL and
		// a retry button.
		openDetail(302);
		waitFor(() -> texts().contains(app.getString(R.string.video_streaming_error_other)));

		assertEquals(PlaybackStateCompat.STATE_ERROR, ((ExoPlayerLocalPlayback) exoPlayerFragment().getPlayback()).getPlaybackState());
		assertNull(((ExoPlayerLocalPlayback) exoPlayerFragment().getPlayback()).getPreparedUrl());
		assertTrue(texts().contains(app.getString(R.string.media_controller_retry)));
	}
}
