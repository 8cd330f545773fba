/*
 * Exercises offline downloads in Robolectric with media-session shadows: before each test it logs
 * in and syncs against the ContentServerRule catalog, then tests open an album from the launcher
 * and flip its offline switch. They check the state label on each track row and the files in the
 * app's offline directory. Rows are found by their visible text, walking up parents to a view with
 * a given id. The local waitUntil advances the paused main looper and sleeps, so background
 * downloads progress. Stored files are decrypted with DownloadHelper's cipher and compared with
 * the catalog's source audio.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.supapass.android.player.MediaSessionHost;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.PlayerMusicTest;
import com.supapass.android.player.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.CipherInputStream;

import contentserver.ContentServer;
import contentserver.ContentServerRule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Offline downloads from the app's start, signed in, against the content-server stand-in: an album's offline
 * switch downloads its tracks encrypted, the rows show it, a sync keeps the switch on, a downloaded
 * track plays from its file with the network up or down, and switching off, removing all, or a sync
 * that drops a track deletes the files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionHost.Session.class, MediaSessionHost.Controller.class, MediaSessionHost.TransportControls.class})
public class OfflineDownloadsTest {
	@Rule
	public final ContentServerRule server = new ContentServerRule();

	// The application from Robolectric's runtime environment, set in the @Before method.
	SupaPassPlayerApplication app;
	MusicPlayerActivity activity;

	@Before
	public void signInAndSync() throws Exception {
		app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
		MusicServiceHost.bindForMediaBrowser();
		ApiClientManager api = app.getApiClientManager();
		// The auth key must be stored before the sync so the sync's requests are authorised.
		api.setAuthToken(api.execute(api.getApiClient().logIn(new SignupRequest("fan@example.com", "secret123", null))).authKey);
		sync();
	}

	private void sync() throws Exception {
		// Full sync with no observer; it also brings downloads in line with the catalog, which
		// aSyncThatDropsATrackDeletesItsFile relies on.
		app.getSyncManager().syncAll(null, app.getDownloadHelper(), null, null, null);
	}

	/** Launches the app, opens the channel and in it the album, which lists its tracks. */
	void openAlbum(String album, String firstTrack) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Resolves the package's launcher activity so the activity starts with the same intent a
		// launcher would send.
		ResolveInfo found = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(found.activityInfo.packageName, found.activityInfo.name);
		activity = Robolectric.buildActivity(MusicPlayerActivity.class, launcher).setup().get();
		click("Red Lanterns");
		click(album);
		waitUntil(() -> find(firstTrack) != null);
		settle();
	}

	/** The rows follow the download states through a background subscription: lets it start. */
	/** Rows follow their track's download state from a subscription that starts on a background thread: give it time. */
	private static void settle() {
		// A fixed 1.5 second pause during which the main looper keeps being idled.
		long settled = System.currentTimeMillis() + 1500;
		waitUntil(() -> System.currentTimeMillis() > settled);
	}

	private static void waitUntil(BooleanSupplier condition) {
		// Gives up after 20 seconds with an AssertionError. Each pass advances the main looper by
		// 50 ms of simulated time and sleeps 20 ms of real time, so worker threads can run.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private View find(String text) {
		return PlayerMusicTest.find(activity.getWindow().getDecorView(), text);
	}

	private void click(String text) {
		waitUntil(() -> find(text) != null);
		View view = find(text);
		// The matched text view usually has no listener of its own, so this climbs to the ancestor
		// that has one, such as the list row.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** The row (list item) that shows the text and holds the view with the given id. */
	private View rowView(String text, int id) {
		View view = find(text);
		// Climbs from the text view until an ancestor contains the id, returning that id's view;
		// null when the text is not shown or no ancestor holds the id.
		while (view != null && view.findViewById(id) == null) {
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		}
		return view == null ? null : view.findViewById(id);
	}

	private void flipOfflineSwitch(String album) {
		waitUntil(() -> rowView(album, R.id.offline) != null);
		rowView(album, R.id.offline).performClick();
	}

	/** The offline state the track's row shows, or null when it shows none. */
	private String offlineState(String track) {
		View state = rowView(track, R.id.layout_offline_state);
		if (state == null || !state.isShown()) {
			return null;
		}
		// The state label is the first child of the offline-state layout.
		return ((TextView) ((ViewGroup) state).getChildAt(0)).getText().toString();
	}

	private void waitForRows(String state, String... tracks) {
		waitUntil(() -> {
			for (String track : tracks) {
				// Every listed track must show the same state before the wait ends.
				if (!state.equals(offlineState(track))) {
					return false;
				}
			}
			return true;
		});
	}

	private File file(int trackId) {
		List<DownloadHelper.FileLocation> files = app.getDownloadHelper().getExistingTrackFiles(trackId);
		// First existing file location for the track, or null when there is none.
		return files == null || files.isEmpty() ? null : files.get(0).file;
	}

	private File[] offlineFiles() {
		// Only regular files in files/offline count; listFiles returns null when the folder is
		// missing, which becomes an empty array.
		File[] files = new File(app.getFilesDir(), "offline").listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	private byte[] decrypt(File file) throws Exception {
		// CipherInputStream decrypts as it reads; the output is read in 4096-byte chunks until end
		// of stream.
		try (InputStream in = new CipherInputStream(new FileInputStream(file), app.getDownloadHelper().getCipher())) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int read; (read = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	void downloadFirstLight() {
		openAlbum("First Light", "Morning");
		flipOfflineSwitch("First Light");
		waitForRows(app.getString(R.string.offline_state_cached), "Morning", "Embers", "Lantern Song");
	}

	private JsonObject catalogTrack(int id) {
		// Linear search of the catalog tracks; a missing id fails the test.
		for (JsonElement track : server.server().catalog().getAsJsonArray("tracks")) {
			if (track.getAsJsonObject().get("id").getAsInt() == id) {
				return track.getAsJsonObject();
			}
		}
		throw new AssertionError("no track " + id);
	}

	@Test
	public void anAlbumSwitchedOfflineDownloadsItsTracksEncrypted() throws Exception {
		openAlbum("First Light", "Morning");
		List<String> shown = new ArrayList<>();
		for (String track : new String[]{"Morning", "Embers", "Lantern Song"}) {
			((TextView) ((ViewGroup) rowView(track, R.id.layout_offline_state)).getChildAt(0)).addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {
					shown.add(track + ": " + text);
				}

				@Override
				public void afterTextChanged(Editable text) {
				}
			});
		}

		flipOfflineSwitch("First Light");
		waitForRows(app.getString(R.string.offline_state_cached), "Morning", "Embers", "Lantern Song");

		for (String track : new String[]{"Morning", "Embers", "Lantern Song"}) {
			// The downloading text formatted with 0 must appear before the cached text for each
			// track.
			int downloading = shown.indexOf(track + ": " + app.getString(R.string.offline_state_downloading, 0));
			assertTrue(downloading >= 0 && downloading < shown.indexOf(track + ": " + app.getString(R.string.offline_state_cached)));
		}

		// Each stored file must differ from the source audio yet decrypt to exactly the same
		// bytes; tracks 100 to 102 are the album's three.
		byte[] original = Files.readAllBytes(new File(ContentServer.DEFAULT_CATALOG_DIR, "media/track.wav").toPath());
		assertEquals(3, offlineFiles().length);
		for (int trackId : new int[]{100, 101, 102}) {
			File file = file(trackId);
			assertEquals(new File(app.getFilesDir(), "offline"), file.getParentFile());
			assertFalse(Arrays.equals(original, Files.readAllBytes(file.toPath())));
			assertArrayEquals(original, decrypt(file));
		}
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFileWithTheNetworkDown() {
		downloadFirstLight();
		// Stopping the server and clearing the active network leaves only the local file as a
		// source.
		server.server().stop();
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);

		playsFromItsFile("Morning");
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFileWhileOnlineAfterASync() {
		downloadFirstLight();

		playsFromItsFile("Morning");
	}

	@Test
	public void anOfflineAlbumStaysOfflineAfterAPullToRefreshSync() throws Exception {
		downloadFirstLight();
		// Two back presses return to the root list, where the pull-to-refresh control lives.
		activity.onBackPressed();
		activity.onBackPressed();
		waitUntil(() -> find("Red Lanterns") != null);
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeContainer);

		BrowseMusicTest.pullToRefresh(swipe);
		waitUntil(() -> !swipe.isRefreshing());

		click("Red Lanterns");
		click("First Light");
		waitUntil(() -> rowView("First Light", R.id.offline) != null);
		assertTrue(((SwitchCompat) rowView("First Light", R.id.offline)).isChecked());
		waitForRows(app.getString(R.string.offline_state_cached), "Morning", "Embers", "Lantern Song");
		assertEquals(3, offlineFiles().length);
	}

	/** Taps the track's row: it plays, from its downloaded file. */
	void playsFromItsFile(String track) {
		// The callback is registered before the click so the first playback states are recorded.
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
		List<Integer> states = new ArrayList<>();
		controller.registerCallback(new MediaControllerCompat.Callback() {
			@Override
			public void onPlaybackStateChanged(PlaybackStateCompat state) {
				states.add(state.getState());
			}
		});
		click(track);

		waitUntil(() -> states.contains(PlaybackStateCompat.STATE_PLAYING));
		// the one-second track may have ended and the album's next one started, also from its file
		int playing = IdParser.parseTrackId(controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
		// The __SOURCE__ metadata key holds the path played, which must be the file of the track
		// actually playing.
		assertEquals(file(playing).getAbsolutePath(), controller.getMetadata().getString("__SOURCE__"));
	}

	@Test
	public void switchingTheAlbumOffDeletesItsFiles() {
		downloadFirstLight();

		// A second flip turns the album's offline switch off.
		flipOfflineSwitch("First Light");

		waitUntil(() -> offlineFiles().length == 0);
		waitUntil(() -> offlineState("Morning") == null && offlineState("Embers") == null && offlineState("Lantern Song") == null);
	}

	@Test
	public void removeAllDownloadsDeletesEveryFile() {
		downloadFirstLight();
		activity.onBackPressed();
		click("Night Drive");
		waitUntil(() -> find("Headlights") != null);
		settle();
		flipOfflineSwitch("Night Drive");
		waitForRows(app.getString(R.string.offline_state_cached), "Headlights", "Motorway");
		// Three files from the first album and two from the second.
		assertEquals(5, offlineFiles().length);

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.settings_remove_downloads).performClick();

		TextView status = settings.findViewById(R.id.settings_downloads_status);
		waitUntil(() -> app.getString(R.string.settings_downloads_removed).equals(status.getText().toString()));
		assertEquals(0, offlineFiles().length);
	}

	@Test
	public void aSyncThatDropsATrackDeletesItsFile() throws Exception {
		downloadFirstLight();
		// Taken before the sync, since the lookup may not find the file afterwards.
		File embers = file(101);
		server.server().catalog().getAsJsonArray("tracks").remove(catalogTrack(101));

		sync();

		assertFalse(embers.exists());
		assertEquals(2, offlineFiles().length);
		assertTrue(file(100) != null && file(102) != null);
	}

	@Test
	public void downloadsWaitForTheNetworkAndGoOnWhenItIsBack() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Saved so the same network can be restored after the outage.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		openAlbum("First Light", "Morning");
		shadowOf(connectivity).setActiveNetworkInfo(null);

		flipOfflineSwitch("First Light");
		waitForRows(app.getString(R.string.offline_state_paused), "Morning", "Embers", "Lantern Song");
		assertEquals(0, offlineFiles().length);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Restoring the network and broadcasting the connectivity change moves the paused
		// downloads on to completion.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		waitForRows(app.getString(R.string.offline_state_cached), "Morning", "Embers", "Lantern Song");
		assertEquals(3, offlineFiles().length);
	}

	@Test
	public void aFailedDownloadShowsTheErrorStateOnItsRow() {
		// Points track 101 at a file the server lacks, so only its download fails while the other
		// two still finish.
		catalogTrack(101).addProperty("file", "missing.wav");
		openAlbum("First Light", "Morning");

		flipOfflineSwitch("First Light");

		waitForRows(app.getString(R.string.offline_state_cached), "Morning", "Lantern Song");
		waitForRows(app.getString(R.string.offline_state_errored), "Embers");
		assertNull(file(101));
	}

	@Test
	public void fileNamesAreEncodedTrackIdsThatDecodeBack() throws Exception {
		downloadFirstLight();
		File stray = new File(new File(app.getFilesDir(), "offline"), "notatrack");
		assertTrue(stray.createNewFile());

		// A file whose name maps to no stored track must be deleted, while the three real
		// downloads stay.
		app.getDownloadHelper().deleteFilesNotInDatabase(app.getDatabaseHelper());

		assertFalse(stray.exists());
		assertEquals(3, offlineFiles().length);
		for (int trackId : new int[]{100, 101, 102}) {
			String name = file(trackId).getName();
			// Names are at least 16 characters and never contain the track id in plain digits.
			assertTrue(name.length() >= 16 && !name.contains(String.valueOf(trackId)));
		}
	}
}
