package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.FeedTest.signIn;
import static unnamed.FeedTest.textShown;
import static unnamed.FeedTest.waitUntil;

/**
 * Issue 8's search in a channel: the synced library of the artist, filtered as the user types.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {
    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    @Test
    public void typingListsMatchingAlbumsTracksAndVideosUnderTheirHeaders() throws Exception {
        final SearchResultsFragment search = showSearch();
        final RecyclerView list = (RecyclerView) search.getView().findViewById(R.id.rv_search_results);

        search.setSearchString("li");

        waitUntil(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertTrue(textShown(list, "First Light"));
        assertTrue(textShown(list, "Headlights"));
        assertTrue(textShown(list, "Live at the Hall"));
        final StickyHeaderAdapter<SearchResultsFragment.StickyHeaderCursorAdapter.HeaderViewHolder> headers =
                (StickyHeaderAdapter<SearchResultsFragment.StickyHeaderCursorAdapter.HeaderViewHolder>) list.getAdapter();
        final List<String> titles = new ArrayList<>();
        for (int position = 0; position < 3; position++) {
            final SearchResultsFragment.StickyHeaderCursorAdapter.HeaderViewHolder header = headers.onCreateHeaderViewHolder(list);
            headers.onBindHeaderViewHolder(header, position);
            titles.add(header.titleView.getText().toString());
        }
        assertEquals(Arrays.asList("Albums", "Tracks", "Videos"), titles);
    }

    @Test
    public void aSearchThatMatchesNothingShowsNoResults() throws Exception {
        final SearchResultsFragment search = showSearch();
        final RecyclerView list = (RecyclerView) search.getView().findViewById(R.id.rv_search_results);

        search.setSearchString("zzz");

        waitUntil(() -> search.getView().findViewById(R.id.search_results_no_data_found).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private static SearchResultsFragment showSearch() throws Exception {
        signIn("fan@example.com", "secret123");
        final SearchResultsFragment search = SearchResultsFragment.newInstance(null, 1, "Red Lanterns", "#C8283C");
        MusicServiceHost.bindForMediaBrowser();
        Robolectric.buildActivity(MusicPlayerActivity.class).setup().get()
                .getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        return search;
    }
}
