/*
 * Robolectric tests that drive the music player activity against the content-server rule. Each
 * test starts with openSearch, which signs in, binds the media browser, opens the activity, clicks
 * the second artist row and then the search action. The test then sets a query on the toolbar's
 * SearchView. Results arrive asynchronously, so each check first polls with waitUntil for the
 * expected state of the results RecyclerView.
 */
package unnamed;

import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import com.supapass.android.player.AudioOutputHost;
import com.supapass.android.player.MediaSessionHost;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.FeedTest.signIn;
import static unnamed.FeedTest.textShown;
import static com.supapass.android.player.ui.BundlesSubscribeTest.waitUntil;

/**
 * Search in a channel: the synced library of the artist, filtered as the user types in
 * the channel's search field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionHost.Session.class, MediaSessionHost.Controller.class, MediaSessionHost.TransportControls.class,
        AudioOutputHost.class})
public class SearchResultsTest {
    // JUnit makes a new test instance, and with it a new rule, for each test method.
    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    @Test
    public void typingListsMatchingAlbumsTracksAndVideosUnderTheirHeaders() throws Exception {
        final MusicPlayerActivity activity = openSearch();

        type(activity, "li");

        final RecyclerView list = activity.findViewById(R.id.rv_search_results);
        // Item count and child count are both awaited: the adapter can already hold three results
        // before the RecyclerView has laid out their rows, and the text checks below look at the
        // list.
        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertTrue(textShown(list, "First Light"));
        assertTrue(textShown(list, "Headlights"));
        assertTrue(textShown(list, "Live at the Hall"));
        // Section headers are not child views of the list, so the test creates and binds a header
        // holder for each position itself through the adapter's StickyHeaderAdapter side; the cast
        // is unchecked.
        final StickyHeaderAdapter<SearchResultsFragment.StickyHeaderCursorAdapter.HeaderViewHolder> headers =
                (StickyHeaderAdapter<SearchResultsFragment.StickyHeaderCursorAdapter.HeaderViewHolder>) list.getAdapter();
        final List<String> titles = new ArrayList<>();
        // With one album, one track and one video matching "li", positions 0, 1 and 2 each fall in
        // a different section and give one title each.
        for (int position = 0; position < 3; position++) {
            final SearchResultsFragment.StickyHeaderCursorAdapter.HeaderViewHolder header = headers.onCreateHeaderViewHolder(list);
            headers.onBindHeaderViewHolder(header, position);
            titles.add(header.titleView.getText().toString());
        }
        assertEquals(Arrays.asList("Albums", "Tracks", "Videos"), titles);
    }

    @Test
    public void aTrackResultPlays() throws Exception {
        final MusicPlayerActivity activity = openSearch();
        type(activity, "head");
        final RecyclerView list = activity.findViewById(R.id.rv_search_results);
        // The query "head" should leave only the track, so the single child at index 0 is the row
        // clicked next.
        waitUntil(() -> list.getChildCount() == 1 && textShown(list, "Headlights"));

        list.getChildAt(0).performClick();

        final MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // The playback state can be null until the session publishes one, hence the null check
        // before reading it.
        waitUntil(() -> controller.getPlaybackState() != null && controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Headlights", controller.getMetadata().getDescription().getTitle().toString());
    }

    @Test
    public void aSearchThatMatchesNothingShowsNoResults() throws Exception {
        final MusicPlayerActivity activity = openSearch();

        type(activity, "zzz");

        waitUntil(() -> activity.findViewById(R.id.search_results_no_data_found).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_search_results)).getAdapter().getItemCount());
    }

    /** Starts the app, opens Red Lanterns from the artists list and taps the channel's search. */
    private static MusicPlayerActivity openSearch() throws Exception {
        signIn("fan@example.com", "secret123");
        // Bound before the activity is built, because setup() runs create, start and resume in one
        // call.
        MusicServiceHost.bindForMediaBrowser();
        final MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        // Waits until the artist list has more than two rows, so row 1, read next, exists.
        waitUntil(() -> activity.findViewById(R.id.list_view) != null && ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount() > 2);
        final ListView artists = activity.findViewById(R.id.list_view);
        // getView builds a fresh row outside the ListView, so the click reaches only a listener
        // set on the row itself, not the list's item-click listener.
        artists.getAdapter().getView(1, null, artists).performClick();
        waitUntil(() -> activity.findViewById(R.id.action_search) != null && activity.findViewById(R.id.action_search).isShown());
        activity.findViewById(R.id.action_search).performClick();
        waitUntil(() -> activity.findViewById(R.id.rv_search_results) != null);
        return activity;
    }

    // setQuery with submit false changes the text and fires the query-text listener but no submit,
    // as typing does.
    private static void type(MusicPlayerActivity activity, String text) {
        ((SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }
}
