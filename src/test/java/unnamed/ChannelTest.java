/*
 * Robolectric tests that drive MusicPlayerActivity through an artist's channel screen, with a
 * content server supplied by a JUnit rule. Before each test the setup logs in, stores the auth
 * token, syncs the library and binds the media browser, so each test begins signed in and synced
 * unless it logs out itself. A test opens a channel by building the activity and tapping a row of
 * the root list, then finds the TabLayout, ViewPager and current page fragment by polling with the
 * shared await helper. The recursive view searches hasText and findRecycler look for text and
 * lists inside fragment layouts. Some tests edit the server catalog or the user before a sync or
 * user refresh, to check how tabs and bundles react.
 */
package unnamed;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.LoginSignupSyncActivity;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;


import contentserver.ContentServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.BrowseMusicTest.await;

/**
 * The channel's jobs: the tabs an artist's config gives, the More list of web pages, and settings with log-out;
 * the default tabs the artist's server flags give, and each artist's own Bundles tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
	/**
	 * Tests reach the server's JSON catalog through server.server().catalog() and edit it in
	 * place, which changes what the next sync or user fetch returns.
	 */
	@Rule
	public final ContentServerRule server = new ContentServerRule();

	private SupaPassPlayerApplication app;
	/**
	 * Set either by openRedLanterns or directly by a test; tapArtist, clickRow callers and the
	 * back-press steps all need it assigned first.
	 */
	private MusicPlayerActivity activity;

	@Before
	public void syncAndBind() throws Exception {
		app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
		ApiClientManager api = app.getApiClientManager();
		// A refused login throws inside execute, so setAuthToken is reached only with a real
		// authKey.
		api.setAuthToken(api.execute(api.getApiClient().logIn(new SignupRequest("fan@example.com", "secret123", null))).authKey);
		app.sync(true, null, null);
		MusicServiceHost.bindForMediaBrowser();
	}

	/** Starts the app and taps the "Red Lanterns" row of the root list; returns its channel. */
	private ChannelFragment openRedLanterns() throws Exception {
		// setup() takes the activity through create, start and resume, so the root list can be
		// populated before the tap.
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		return tapArtist(1);
	}

	/** Taps the artist's row of the root list on screen (Blue Harbour 0, Red Lanterns 1); returns its channel. */
	private ChannelFragment tapArtist(int row) throws Exception {
		ListView list = await(() -> (ListView) activity.findViewById(R.id.list_view));
		// The click waits until the adapter holds at least three rows, so the artist rows 0 and 1
		// are both bound.
		await(() -> list.getAdapter().getCount() > 2);
		// Builds a fresh row view from the adapter and clicks it directly, so the test goes
		// through the row's own click listener and not through ListView item clicks.
		list.getAdapter().getView(row, null, list).performClick();
		return await(() -> ChannelFragment.findChannelFragment(activity));
	}

	private static TabLayout tabsOf(ChannelFragment channel) throws Exception {
		// Yields null until the channel's view has been created, so await keeps retrying instead
		// of failing on a null view.
		return await(() -> channel.getView() != null ? (TabLayout) channel.getView().findViewById(R.id.tabs) : null);
	}

	private static String tabText(TabLayout tabs, int index) {
		// String.valueOf turns a missing description into the text "null", so a wrong tab fails
		// the assertEquals rather than throwing.
		return String.valueOf(tabs.getTabAt(index).getContentDescription());
	}

	@Test
	public void channelShowsTheConfiguredTabsInOrderUnderTheArtistColourAndSwipes() throws Exception {
		ChannelFragment channel = openRedLanterns();
		TabLayout tabs = tabsOf(channel);

		// Red Lanterns' tab config gives exactly five tabs; the order is checked index by index.
		assertEquals(5, tabs.getTabCount());
		assertEquals("Stream", tabText(tabs, 0));
		assertEquals("VIP", tabText(tabs, 1));
		assertEquals("Social", tabText(tabs, 2));
		assertEquals("Pages", tabText(tabs, 3));
		assertEquals("Info", tabText(tabs, 4));
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		// The cast requires the toolbar background to be a ColorDrawable; the colour is compared
		// as a fully opaque ARGB int.
		assertEquals(0xFFC8283C, ((ColorDrawable) toolbar.getBackground()).getColor());

		ViewPager pager = channel.getView().findViewById(R.id.viewpager);
		// Index 4 is the Info tab from the order asserted above; its page is an
		// ArtistVideoFragment.
		pager.setCurrentItem(4);
		Fragment info = await(() -> channel.getCurrentFragment() instanceof ArtistVideoFragment ? channel.getCurrentFragment() : null);
		assertTrue(await(() -> info.getView() != null && hasText(info.getView(), "Red Lanterns play warm guitar songs.")));
	}

	@Test
	public void withoutTabConfigTheInfoTabLeadsUntilTheUserSubscribesThenGoesLast() throws Exception {
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		TabLayout tabs = tabsOf(tapArtist(0));
		int count = tabs.getTabCount();
		// Blue Harbour (row 0) has no tab config, and before any subscription Info comes first and
		// Stream second.
		assertEquals("Info", tabText(tabs, 0));
		assertEquals("Stream", tabText(tabs, 1));

		JsonObject vip = new JsonObject();
		vip.addProperty("artistId", 2);
		vip.addProperty("bundleUniqueName", "vip");
		vip.addProperty("status", "ACTIVE");
		// Adds an ACTIVE subscription to the "vip" bundle of artist 2 for the first user in the
		// catalog.
		server.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("bundleSubscriptions").add(vip);
		ApiClientManager api = app.getApiClientManager();
		// Only the user is refetched and handed to setUser, with no full sync, so the tab reorder
		// must come from the user change alone.
		app.setUser(api.execute(api.getApiClient().getUser()).user);

		// count is read before the change, so this also requires the number of tabs to stay the
		// same while Info moves to the end.
		await(() -> "Info".equals(tabText(tabs, count - 1)));
		assertEquals("Stream", tabText(tabs, 0));
	}

	@Test
	public void withoutTabConfigTheServersFlagsGiveTheVipAndSocialTabs() throws Exception {
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		// Blue Harbour has no tab config; the server says it has a VIP feed and social posts
		TabLayout tabs = tabsOf(tapArtist(0));

		// Indexes 3 and 4 come from the default tab order for an artist without config.
		assertEquals("VIP", tabText(tabs, 3));
		assertEquals("Social", tabText(tabs, 4));
	}

	@Test
	public void eachArtistsBundlesTabListsThatArtistsBundles() throws Exception {
		// artists.get(0) is the artist opened through row 1; the BUNDLES tab is appended after its
		// five configured tabs, so it lands at index 5.
		server.server().catalog().getAsJsonArray("artists").get(0).getAsJsonObject().getAsJsonArray("tabs")
				.add(JsonParser.parseString("{\"type\": \"BUNDLES\", \"title\": \"\"}"));
		// setUp already synced the catalog without this tab, so a second sync is needed before the
		// activity is built.
		app.sync(true, null, null);
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		View redLanterns = openBundlesTab(tapArtist(1), 5);
		await(() -> hasText(redLanterns, "Gold"));

		activity.onBackPressed();
		// Waiting until the old channel is gone keeps findChannelFragment in the next tapArtist
		// from returning Red Lanterns' fragment.
		await(() -> ChannelFragment.findChannelFragment(activity) == null);
		// For Blue Harbour the bundles tab is at index 6, after its default tabs.
		View blueHarbour = openBundlesTab(tapArtist(0), 6);
		await(() -> hasText(blueHarbour, "VIP"));
		// The Gold bundle belongs to the other artist and must not appear in this list.
		assertFalse(hasText(blueHarbour, "Gold"));
	}

	private View openBundlesTab(ChannelFragment channel, int tab) throws Exception {
		tabsOf(channel).getTabAt(tab).select();
		// select() switches the pager; the fragment is taken only once the current page is really
		// a BundlesFragment.
		Fragment bundles = await(() -> channel.getCurrentFragment() instanceof BundlesFragment ? channel.getCurrentFragment() : null);
		// getView is null until the fragment's view is created, so await retries it.
		return await(bundles::getView);
	}

	private RecyclerView openPages(ChannelFragment channel) throws Exception {
		ViewPager pager = await(() -> channel.getView() != null ? (ViewPager) channel.getView().findViewById(R.id.viewpager) : null);
		// Index 3 is the Pages tab in Red Lanterns' configured order.
		pager.setCurrentItem(3);
		Fragment pages = await(() -> channel.getCurrentFragment() instanceof ListOfPagesFragment ? channel.getCurrentFragment() : null);
		RecyclerView list = await(() -> pages.getView() != null ? findRecycler(pages.getView()) : null);
		// clickRow only scans attached children, so this waits until both page rows are laid out.
		await(() -> list.getChildCount() == 2);
		return list;
	}

	/**
	 * Depth-first search that returns the first RecyclerView in pre-order, or null when the tree
	 * has none.
	 */
	private static RecyclerView findRecycler(View root) {
		if (root instanceof RecyclerView) {
			return (RecyclerView) root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				RecyclerView found = findRecycler(((android.view.ViewGroup) root).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void moreTabOpensAnUnlockedPageInTheWebViewAndBackReturnsToTheList() throws Exception {
		ChannelFragment channel = openRedLanterns();
		RecyclerView list = openPages(channel);
		Fragment pages = channel.getCurrentFragment();

		clickRow(list, "About");
		// The web page is shown as a child fragment inside the pages fragment's own container, not
		// as a new channel tab.
		Fragment web = await(() -> pages.getChildFragmentManager().findFragmentById(R.id.list_of_pages_fragment_container));
		assertTrue(web instanceof WebViewFragment);
		WebView webView = (WebView) web.getView();
		// Only the end of the URL is checked, so the test does not depend on the server's host and
		// port.
		assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/pages/about.html"));

		// The first back pops the child web fragment; the channel stays open.
		activity.onBackPressed();
		await(() -> pages.getChildFragmentManager().getFragments().isEmpty());
		assertNotNull(ChannelFragment.findChannelFragment(activity));

		// the next back leaves the channel for the artists list
		activity.onBackPressed();
		await(() -> ChannelFragment.findChannelFragment(activity) == null);
	}

	@Test
	public void aLockedPageOpensSignInForASignedOutUser() throws Exception {
		// setUp logged the user in, so logging out here is what makes the locked page ask for
		// sign-in.
		app.logout();
		ChannelFragment channel = openRedLanterns();
		RecyclerView list = openPages(channel);

		clickRow(list, "Terms");
		// The sign-in screen is launched as a separate activity, so the test reads the intent
		// Robolectric recorded instead of a fragment.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginSignupSyncActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Only rows currently attached to the RecyclerView are searched; a missing title fails the
	 * test with an AssertionError that names it.
	 */
	private static void clickRow(RecyclerView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (hasText(row, title)) {
				// the row's click target is the layout that holds its title
				((android.view.ViewGroup) row).getChildAt(0).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/**
	 * Depth-first: only a TextView whose whole text equals the given text matches, so partial text
	 * never does; views that are neither TextView nor ViewGroup give false.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView) {
			return text.contentEquals(((TextView) view).getText());
		}
		if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				if (hasText(((android.view.ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void aPageWithoutArgumentsTakesItsPageIdFromSavedState() {
		// The fragment is never attached; onCreate is called by hand with a state bundle and no
		// arguments.
		final ListOfPagesFragment page = new ListOfPagesFragment();
		final Bundle state = new Bundle();
		state.putInt("fragment_page_id", 7);

		page.onCreate(state);

		// onCreate copies the saved page id into a new arguments bundle, so getArguments() is not
		// null afterwards.
		assertEquals(7, page.getArguments().getInt("fragment_page_id"));
	}

	@Test
	public void settingsLogOutAsksFirstThenSignsTheUserOut() throws Exception {
		activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
		// The settings menu item only starts SettingsActivity; the test then builds that activity
		// from the captured intent itself.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_settings));
		Intent settingsIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

		settings.findViewById(R.id.settings_logout).performClick();
		// Idling the main looper runs the work posted by the click, so the dialog exists before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		// Before the dialog is confirmed, the user must still be signed in.
		assertTrue(app.isUserLoggedIn());

		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the positive button signs out and finishes the settings screen.
		assertFalse(app.isUserLoggedIn());
		assertTrue(settings.isFinishing());
	}
}
