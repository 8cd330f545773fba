/*
 * Exercises music browsing from a started MusicPlayerActivity against data that the app synced
 * from a local content server. Before each test it logs in through the API client, keeps the auth
 * key, runs a sync and binds the music service. Tests that edit the server's catalog JSON sync
 * again before start(). Screens load in the background, so each check goes through await, which
 * advances the main looper and polls until a view, adapter or value is ready. The other helpers
 * then find the main fragment's views, rows and texts from there.
 */
package unnamed;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.supapass.android.player.AudioOutputHost;
import com.supapass.android.player.MediaSessionHost;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.kit.database.model.Artist;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
 * The music browsing jobs, from the app's start after a sync against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseMusicTest {
	/**
	 * A fresh server per test; tests edit its catalog JSON and then call app.sync, so that the app
	 * holds the changed data.
	 */
	@Rule
	public final ContentServerRule server = new ContentServerRule();

	private SupaPassPlayerApplication app;
	/**
	 * Set only by start(); the helpers that read the main fragment or call openBrowse need start()
	 * to have run first.
	 */
	private MusicPlayerActivity activity;

	@Before
	public void logInAndSync() throws Exception {
		app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
		ApiClientManager api = app.getApiClientManager();
		// The login request runs through execute and its result is used at once; its authKey
		// becomes the token for later calls, including the sync below.
		api.setAuthToken(api.execute(api.getApiClient().logIn(new SignupRequest("fan@example.com", "secret123", null))).authKey);
		// Syncs before any activity exists, so the first screen has data to read.
		app.sync(true, null, null);
		MusicServiceHost.bindForMediaBrowser();
	}

	/** Runs the main looper (and its clock) until the condition holds; background loads finish meanwhile. */
	static <T> T await(Callable<T> condition) throws Exception {
		// At most 200 rounds of 50 ms looper time, that is 10 s of looper clock, plus 20 ms of
		// real sleep each, about 4 s of wall time, pass before it fails.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			T value = condition.call();
			// Null and Boolean.FALSE both mean "not yet"; any other value, such as TRUE, a view or
			// a list, ends the wait and is returned to the caller.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The real sleep gives background threads, which the looper clock does not drive, time
			// to finish their loads.
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	private MusicPlayerActivity start() {
		// setup() takes the activity through create, start and resume, so its fragments are added.
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		return activity;
	}

	private Fragment mainFragment() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
	}

	/** The main fragment's view once it is shown, else null. */
	private <T extends View> T mainView(Class<? extends Fragment> type, int id) {
		Fragment fragment = mainFragment();
		// isInstance also guards the cast. While another fragment is still shown, or the new one
		// has no view yet, the null keeps await polling.
		return type.isInstance(fragment) && fragment.getView() != null ? (T) fragment.getView().findViewById(id) : null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static View findText(View view, String text) {
		// contentEquals compares the CharSequence as it is, so styled text matches too.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		// Depth-first, children in index order; the first match wins, so a text shown twice gives
		// the earlier view in that walk.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View clickableParent(View view) {
		// Climbs parent by parent until a clickable view; the precondition is that some ancestor
		// below the root is clickable.
		return view.isClickable() ? view : clickableParent((View) view.getParent());
	}

	private static List<String> titles(ListView list, int id) {
		List<String> titles = new ArrayList<>();
		// The list's adapter is expected to be a HeaderViewListAdapter; unwrapping it makes
		// positions count data rows only, without header or footer views.
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row, so rows off screen are read
			// too.
			titles.add(text(adapter.getView(i, null, list), id));
		}
		return titles;
	}

	@Test
	public void rootListShowsTheSyncedArtistsWithTheirImages() throws Exception {
		start();
		ListView list = await(() -> (ListView) mainView(ArtistsFragment.class, R.id.list_view));
		// The wrapped adapter's count also includes header and footer views, so more than two
		// means the two artist rows are there.
		await(() -> list.getAdapter().getCount() > 2);

		assertEquals(Arrays.asList("Blue Harbour", "Red Lanterns"), titles(list, R.id.artist_name));
		// Polls until the ListView has laid out its first visible row.
		View firstRow = await(() -> list.getChildAt(0));
		ImageView image = firstRow.findViewById(R.id.artist_image);
		// The artist image arrives after the row is shown, so its drawable is awaited too.
		assertNotNull(await(image::getDrawable));
	}

	@Test
	public void anArtistOpensItsPageWhoseStreamListsAlbumsWithTracksAndTheHeroImage() throws Exception {
		// Without audio categories the stream lists the albums themselves
		JsonArray categories = server.server().catalog().getAsJsonArray("categories");
		// Index 1 goes before index 0; removing 0 first would shift the second category down to
		// index 0.
		categories.remove(1);
		categories.remove(0);
		// Syncs again so that the app's data holds the edited catalog before the activity starts.
		app.sync(true, null, null);
		start();
		ListView list = await(() -> (ListView) mainView(ArtistsFragment.class, R.id.list_view));
		await(() -> list.getAdapter().getCount() > 2);
		View redLanterns = list.getAdapter().getView(1, null, list);

		redLanterns.performClick();
		ExpandableListView albums = await(() -> (ExpandableListView) activity.findViewById(R.id.expandable_list_view));
		// Returns the adapter itself rather than true, so the test keeps the instance that already
		// has groups.
		ExpandableListAdapter adapter = await(() -> albums.getExpandableListAdapter() != null && albums.getExpandableListAdapter().getGroupCount() > 0
				? albums.getExpandableListAdapter() : null);

		assertEquals(2, adapter.getGroupCount());
		View firstLight = adapter.getGroupView(0, true, null, albums);
		assertEquals("First Light", text(firstLight, R.id.title));
		// The first album's group shows its track count, three here.
		assertEquals("3 songs", text(firstLight, R.id.numberOfTracks));
		assertEquals("Morning", text(adapter.getChildView(0, 0, false, null, albums), R.id.title));
		// Group 1, child 1 is the second album's second track.
		assertEquals("Motorway", text(adapter.getChildView(1, 1, true, null, albums), R.id.title));
		// Two albums start expanded
		assertTrue(albums.isGroupExpanded(0) && albums.isGroupExpanded(1));
		ImageView hero = activity.findViewById(R.id.artist_hero_image_parallax);
		assertEquals(View.VISIBLE, ((View) hero.getParent()).getVisibility());
		assertNotNull(await(hero::getDrawable));
	}

	@Test
	public void anAlbumOpensWithItsHeaderAndTrackList() throws Exception {
		start();
		Artist redLanterns = Artist.getArtistById(app.getDatabaseHelper(), 1);
		activity.openBrowse(MediaCategories.mediaIdFor(1, redLanterns, MediaCategories.Type.AUDIO), "Red Lanterns", redLanterns, null);
		View album = await(() -> mainFragment() instanceof CategoriesFragment ? findText(mainFragment().getView(), "First Light") : null);

		clickableParent(album).performClick();
		RecyclerView list = await(() -> (RecyclerView) mainView(AlbumListFragment.class, R.id.list_view));
		await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);

		// Four items: the album header at position 0 followed by First Light's three tracks.
		assertEquals(4, list.getAdapter().getItemCount());
		View header = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals("First Light", text(header, R.id.title));
		assertEquals("2019", text(header, R.id.year));
		assertEquals("Embers", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.title));
		// Adapter position 2 is the second track, so its number reads 2.
		assertEquals("2", text(list.findViewHolderForAdapterPosition(2).itemView, R.id.track_number));
	}

	private static void removeFromList(JsonArray list, int value) {
		for (JsonElement item : list) {
			if (item.getAsInt() == value) {
				// Returning right after the removal keeps the loop from stepping the array's
				// iterator again after the array has changed; an absent value leaves the array as
				// it was.
				list.remove(item);
				return;
			}
		}
	}

	@Test
	public void theCategoriesScreenGroupsAlbumsByCategoryWithOther() throws Exception {
		// Night Drive leaves its category, so it is shown under "Other"
		JsonObject albumsCategory = server.server().catalog().getAsJsonArray("categories").get(0).getAsJsonObject();
		removeFromList(albumsCategory.getAsJsonArray("albumIds"), 11);
		// Syncs again so that the app's data holds the edited category.
		app.sync(true, null, null);
		start();

		activity.openBrowse(MediaCategories.mediaIdFor(1, Artist.getArtistById(app.getDatabaseHelper(), 1), MediaCategories.Type.AUDIO), "Red Lanterns",
				Artist.getArtistById(app.getDatabaseHelper(), 1), null);
		CategoriesFragment categories = await(() -> mainFragment() instanceof CategoriesFragment ? (CategoriesFragment) mainFragment() : null);
		// getBinding returns null until the fragment's view is inflated with its binding, which
		// keeps await polling.
		CategoriesListBinding binding = await(() -> categories.getView() != null ? (CategoriesListBinding) android.databinding.DataBindingUtil.getBinding(categories.getView()) : null);
		// The categories value stays null until the grouping has loaded.
		List<CategoryViewModel> groups = await(() -> binding.getCategories().getValue());

		assertEquals(2, groups.size());
		assertEquals("Albums", groups.get(0).getTitle());
		assertEquals(Arrays.asList("First Light"), childTitles(groups.get(0)));
		assertEquals("Other", groups.get(1).getTitle());
		assertEquals(Arrays.asList("Night Drive"), childTitles(groups.get(1)));
		// The list's adapter holds one item per group, two here.
		assertEquals(2, await(() -> binding.categoriesList.getAdapter()).getItemCount());
	}

	private static List<String> childTitles(CategoryViewModel category) {
		List<String> titles = new ArrayList<>();
		for (CategoryChildViewModel child : category.getChildren()) {
			titles.add(child.getTitle());
		}
		return titles;
	}

	@Test
	@Config(shadows = {MediaSessionHost.Session.class, MediaSessionHost.Controller.class, MediaSessionHost.TransportControls.class, AudioOutputHost.class})
	public void theFreeDownloadsBarOpensTheFreeTracksUnlockedWithoutHeartsAndOnePlays() throws Exception {
		start();

		await(() -> (View) mainView(ArtistsFragment.class, R.id.playlist_bar_free_tracks)).performClick();
		ListView list = await(() -> (ListView) mainView(FreeDownloadsFragment.class, R.id.list_view));
		// Waits until both free tracks are laid out as rows.
		await(() -> list.getChildCount() >= 2);

		assertEquals(Arrays.asList("Morning", "Low Tide"), titles(list, R.id.title));
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(View.GONE, row.findViewById(R.id.iv_favourite_false).getVisibility());
			assertEquals(View.GONE, row.findViewById(R.id.iv_padlock).getVisibility());
		}
		// findText searches only the rows that the list has laid out; its click plays that track.
		clickableParent(findText(list, "Low Tide")).performClick();
		MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
		// Both the playing state and the title must match, so playback of another track keeps the
		// wait going until it times out.
		await(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING
				&& "Low Tide".contentEquals(controller.getMetadata().getDescription().getTitle()));
	}

	@Test
	public void theMenuTogglesAGridScreenBetweenListAndGrid() throws Exception {
		start();
		// The videos screen is opened straight from its media id, without any clicks.
		activity.openBrowse("__ARTIST_BY_VIDEOCOLLECTIONS__/1", "Videos", Artist.getArtistById(app.getDatabaseHelper(), 1), null);
		RecyclerView rows = await(() -> mainView(VideoCollectionsBrowserFragment.class, R.id.rv_grid));
		BaseViewModeFragment videos = (BaseViewModeFragment) mainFragment();
		// The collections open as a grid of covers
		assertEquals(ViewModeHost.ViewMode.GRID, videos.getViewMode());
		// The grid row's binding class is kept so that the switch to list rows can be seen as a
		// change of class.
		Class<?> gridRow = await(() -> firstRowBinding(rows)).getClass();
		MenuItem toggle = new org.robolectric.fakes.RoboMenuItem(R.id.menu_item_toggle_grid);

		// Goes through the activity's own menu dispatch, as a tap on the item would.
		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, toggle);

		assertEquals(ViewModeHost.ViewMode.LIST, videos.getViewMode());
		// The mode is also kept in the fragment's arguments as the enum's name.
		assertEquals("LIST", videos.getArguments().getString("view_mode"));
		assertTrue(videos.getIsListState().get());
		// Polls until the rows are rebound with a binding class other than the grid's.
		await(() -> firstRowBinding(rows) != null && firstRowBinding(rows).getClass() != gridRow);

		activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, toggle);

		assertEquals(ViewModeHost.ViewMode.GRID, videos.getViewMode());
		assertEquals(gridRow, await(() -> firstRowBinding(rows) != null && firstRowBinding(rows).getClass() == gridRow ? gridRow : null));
	}

	private static ViewDataBinding firstRowBinding(RecyclerView list) {
		// Null while the list has no rows or its first row has no binding, which keeps await
		// polling.
		return list.getChildCount() > 0 ? DataBindingUtil.getBinding(list.getChildAt(0)) : null;
	}

	@Test
	public void pullToRefreshRunsASyncAndTheListShowsWhatChanged() throws Exception {
		start();
		ListView list = await(() -> (ListView) mainView(ArtistsFragment.class, R.id.list_view));
		await(() -> list.getAdapter().getCount() > 2);
		// The user no longer follows Blue Harbour
		server.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("channelSubscriptions").remove(1);
		SwipeRefreshLayout swipe = mainFragment().getView().findViewById(R.id.swipeContainer);

		pullToRefresh(swipe);
		// Waits for the sync that the listener started to finish.
		await(() -> !swipe.isRefreshing());

		// Polls until exactly one name is listed, since the list refreshes on its own time; the
		// outer assertEquals then checks which name it is.
		assertEquals(Arrays.asList("Red Lanterns"), await(() -> {
			List<String> names = titles(list, R.id.artist_name);
			return names.size() == 1 ? names : null;
		}));
	}

	/** What a pull-down gesture does: the spinner shows and the layout's listener runs. */
	static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
		// SwipeRefreshLayout has no public getter for its listener, so the private mListener field
		// is read by reflection.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// Turns the spinner on before calling the listener, as a real pull does, so the listener
		// finds it showing.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
	}

	@Test
	public void pullToRefreshOfflineShowsTheNoConnectionBarAndSyncsNothing() throws Exception {
		start();
		ListView list = await(() -> (ListView) mainView(ArtistsFragment.class, R.id.list_view));
		await(() -> list.getAdapter().getCount() > 2);
		server.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("channelSubscriptions").remove(1);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow ConnectivityManager reports that there is no
		// connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SwipeRefreshLayout swipe = mainFragment().getView().findViewById(R.id.swipeContainer);

		pullToRefresh(swipe);

		// Checked right after the call, with no looper idling, so the offline path must already
		// have turned the spinner off by then.
		assertFalse(swipe.isRefreshing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.errorbar).getVisibility());
		assertEquals(app.getString(R.string.error_no_connection), text(activity.findViewById(R.id.errorbar), R.id.error_message));
		// Two seconds of looper time give any queued sync a chance to land; both artists still
		// being listed shows that nothing was synced.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("Blue Harbour", "Red Lanterns"), titles(list, R.id.artist_name));
	}

	@Test
	public void pullToRefreshWithARejectedLogInSignsTheUserOut() throws Exception {
		start();
		await(() -> mainView(ArtistsFragment.class, R.id.list_view));
		// Replaces the token from the @Before login, so the server rejects the next sync.
		app.getApiClientManager().setAuthToken("expired");
		List<Integer> loginStatuses = new ArrayList<>();
		// Records each login status emitted after this subscription.
		app.getLoginStatusObservable().subscribe(loginStatuses::add);
		SwipeRefreshLayout swipe = mainFragment().getView().findViewById(R.id.swipeContainer);

		pullToRefresh(swipe);
		await(() -> !swipe.isRefreshing());

		assertEquals(app.getString(R.string.toast_sync_auth_error), ShadowToast.getTextOfLatestToast());
		// Exactly one status, 0, was emitted after subscribing.
		assertEquals(Arrays.asList(0), loginStatuses);
	}

	@Test
	public void browsePathsOpenTheirScreens() {
		assertEquals(ArtistsFragment.class, BaseFragment.getFragmentClass(IdParser.ROOT));
		assertEquals(ArtistAlbumsFragment.class, BaseFragment.getFragmentClass("__ARTIST__/1"));
		assertEquals(ArtistAlbumsFragment.class, BaseFragment.getFragmentClass("__ARTIST_BY_ALBUMS_TRACKS__/1"));
		assertEquals(CategoriesFragment.class, BaseFragment.getFragmentClass("__ARTIST_BY_AUDIO_CATEGORIES__/1"));
		assertEquals(CategoriesFragment.class, BaseFragment.getFragmentClass("__VIDEO_CATEGORIES__/1"));
		assertEquals(VideoCollectionsBrowserFragment.class, BaseFragment.getFragmentClass("__ARTIST_BY_VIDEOCOLLECTIONS__/1"));
		assertEquals(FavouritesFragment.class, BaseFragment.getFragmentClass("__PLAYLIST__/favourites"));
		assertEquals(FreeDownloadsFragment.class, BaseFragment.getFragmentClass("__FREE_TRACKS__"));
		// At two levels the second one decides
		assertEquals(AlbumListFragment.class, BaseFragment.getFragmentClass("__ARTIST__/1/__ALBUM__/10"));
		assertEquals(VideosCursorBindingBrowserFragment.class, BaseFragment.getFragmentClass("__ARTIST__/1/__VIDEOS_FOR_VIDEOCOLLECTION__/400"));
		// A track path, or a path that goes on to a third level, maps to no fragment class.
		assertNull(BaseFragment.getFragmentClass("__ARTIST__/1/__TRACK__/100"));
		assertNull(BaseFragment.getFragmentClass("__ARTIST__/1/__ALBUM__/10/__VIDEOS__/300"));
	}

	private RecyclerView openAlbum(int artistId, int albumId, int rows) throws Exception {
		// createMediaIdFromPath builds the id from type and id pairs, for example artist 1 and
		// album 10.
		activity.openBrowse(IdParser.createMediaIdFromPath(null, new String[]{"__ARTIST__", String.valueOf(artistId), "__ALBUM__", String.valueOf(albumId)}),
				null, Artist.getArtistById(app.getDatabaseHelper(), artistId), null);
		RecyclerView list = await(() -> (RecyclerView) mainView(AlbumListFragment.class, R.id.list_view));
		// The row count must match exactly, so the wait also makes sure that the positions read
		// later have been laid out.
		await(() -> list.getChildCount() == rows);
		return list;
	}

	private static int padlock(RecyclerView list, int position) {
		// findViewHolderForAdapterPosition returns null for rows that are not laid out, so callers
		// use positions that openAlbum waited for.
		return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_padlock).getVisibility();
	}

	@Test
	public void aTrackShowsThePadlockUnlessItIsFreeOrOnABundleTheUserHas() throws Exception {
		start();

		// Position 1 is Morning, the first track after the header, and position 2 is Embers.
		RecyclerView firstLight = openAlbum(1, 10, 4);
		assertEquals("Morning is free", View.GONE, padlock(firstLight, 1));
		assertEquals("Embers is on the fan's gold bundle", View.GONE, padlock(firstLight, 2));
		RecyclerView harbour = openAlbum(2, 20, 4);
		assertEquals("Lighthouse is on the vip bundle only", View.VISIBLE, padlock(harbour, 2));
	}

	@Test
	public void theAlbumOfflineSwitchStaysOnOnlyWhenTheUserMayDownload() throws Exception {
		start();

		RecyclerView harbour = openAlbum(2, 20, 4);
		SwitchCompat refused = harbour.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.offline);
		// A plain click toggles the switch on, so an unchecked switch afterwards means the app
		// turned it back off.
		refused.performClick();
		assertFalse("no subscription to Blue Harbour", refused.isChecked());
		// Opening another album replaces the main fragment, so a new list is returned.
		RecyclerView firstLight = openAlbum(1, 10, 4);
		SwitchCompat allowed = firstLight.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.offline);
		allowed.performClick();
		assertTrue("subscribed to Red Lanterns' gold bundle", allowed.isChecked());
	}
}
