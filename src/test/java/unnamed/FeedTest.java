/*
 * Drives the artist channel in Robolectric against the catalog JSON held by ContentServerRule,
 * checking the VIP and social feeds, a post's detail screen with paged comments and replies, and
 * sending comments. Each test first edits the catalog, through addToCatalog or by changing its
 * JSON directly, so the app fetches the changed data. It then signs in through the API client and
 * a full sync, launches MusicPlayerActivity and reaches a tab through showFeed. Results are polled
 * with waitUntil over recursive text searches of the view tree. openPost fills the feed field, so
 * a test must call it before reading that field.
 */
package unnamed;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.lopei.collageview.CollageView;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServerRule;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.supapass.android.player.ui.BundlesSubscribeTest.idle;
import static com.supapass.android.player.ui.BundlesSubscribeTest.waitUntil;

/**
 * The VIP feed, the social posts, a post's screen with its comments, and sending a comment,
 * against the content-server stand-in; a comment's date, a photos post's pictures and a poll's
 * choices.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private static final int POST_WITH_COMMENTS = 800;
    /**
     * Page index in the channel's ViewPager, passed to setCurrentItem by showFeed.
     */
    private static final int VIP_TAB = 1;
    /**
     * Page index of the social posts tab in the same ViewPager.
     */
    private static final int SOCIAL_TAB = 2;

    /**
     * Its server's catalog is a live JsonObject, so edits made before the app requests data show
     * up in the responses.
     */
    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    /**
     * Set by showFeed and read by detail and every string lookup, so showFeed must run before
     * those calls.
     */
    private MusicPlayerActivity activity;
    /**
     * Set only by openPost; a test that reads it without calling openPost gets null.
     */
    private RecyclerView feed;

    @Test
    public void subscribedFeedListsVipPostsTenAtATimeAndLoadsTheNextPage() throws Exception {
        // Adds twelve posts with ids 1000 to 1011, titled Diary 0 to Diary 11; the count of 15
        // later covers these plus the posts the catalog already holds for this artist.
        addToCatalog("vipPosts", 12, 1000, "{\"id\": %1$d, \"artistId\": 1, \"type\": \"blog\", \"title\": \"Diary %2$d\", \"body\": \"Day %2$d.\", \"createdAt\": 1601000000}");
        signIn("fan@example.com", "secret123");
        final RecyclerView list = showFeed(VIP_TAB, ArtistFeedFragment.class);

        // The adapter is attached after data arrives, so it is null-checked first; the extra row
        // after the ten posts is the one that later shows feed_no_more_items.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10 + 1);
        assertTrue(textShown(list, "New album coming"));

        // Bringing the last post row into view makes the list fetch the next page, which holds the
        // remaining five posts.
        list.scrollToPosition(10);
        waitUntil(() -> list.getAdapter().getItemCount() == 15 + 1);
        list.scrollToPosition(15);
        // With no further page, the trailing row switches to the no-more-items text.
        waitUntil(() -> textShown(list, activity.getString(R.string.feed_no_more_items)));
    }

    @Test
    public void withoutSubscriptionThePaywallShowsUntilTheSubscriptionArrives() throws Exception {
        // The first user's bundle subscriptions; removing entry 0 before signing in makes the sync
        // deliver a user without the subscription that opens the VIP feed.
        final JsonArray fanBundles = serverRule.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("bundleSubscriptions");
        final JsonElement gold = fanBundles.remove(0);
        signIn("fan@example.com", "secret123");
        final RecyclerView list = showFeed(VIP_TAB, ArtistFeedFragment.class);
        final View paywall = activity.findViewById(R.id.layout_feed_subscribe_container);

        // While unsubscribed, the list is hidden and the paywall container shows the paywall text
        // instead.
        assertEquals(View.GONE, list.getVisibility());
        assertTrue(textShown(paywall, activity.getString(R.string.feed_paywall)));

        // Puts the subscription back and refetches the user; setting the new user is expected to
        // unlock the feed in place, without reopening the screen.
        fanBundles.add(gold);
        final ApiClientManager api = SupaPassPlayerApplication.getInstance().getApiClientManager();
        SupaPassPlayerApplication.getInstance().setUser(api.execute(api.getApiClient().getUser()).user);

        waitUntil(() -> list.getVisibility() == View.VISIBLE && textShown(list, "New album coming"));
        assertEquals(View.GONE, paywall.getVisibility());
    }

    @Test
    public void socialTabListsPostsPageByPageWithWorkingLinks() throws Exception {
        // Social posts carry no id, so the template uses only %2$d; each body holds a URL for the
        // link check below.
        addToCatalog("socialPosts", 12, 0, "{\"artistId\": 1, \"body\": \"Photos %2$d at https://example.com/photos/%2$d\", \"network\": \"twitter\", \"account\": \"redlanterns\", \"createdAt\": 1601000000}");
        signIn("fan@example.com", "secret123");
        final RecyclerView list = showFeed(SOCIAL_TAB, SocialPostsFragment.class);

        // The first page holds ten posts plus the trailing row; the second brings the total to 14,
        // the twelve added plus those already in the catalog.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10 + 1);
        list.scrollToPosition(10);
        waitUntil(() -> list.getAdapter().getItemCount() == 14 + 1);

        // Scrolls back so the row holding Photos 0 is bound, since only bound rows are searched.
        list.scrollToPosition(2);
        waitUntil(() -> bodyWithText(list, "Photos 0") != null);
        final TextView body = bodyWithText(list, "Photos 0");
        final URLSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), URLSpan.class);
        // The URL in the body must become a URLSpan, and a movement method must be set so the span
        // reacts to taps.
        assertEquals("https://example.com/photos/0", links[0].getURL());
        assertNotNull(body.getMovementMethod());
    }

    @Test
    public void aPostOpensWithItsCommentsFiveAtATimeAndTheirReplies() throws Exception {
        // Adds six top-level comments, pid 0, with ids 950 to 955 on post 800, the post openPost
        // opens.
        addToCatalog("comments", 6, 950, "{\"id\": %1$d, \"nid\": 800, \"pid\": 0, \"uid\": 12, \"username\": \"listener\", \"content\": \"Comment %2$d\", \"children\": 0, \"created\": 1601000000}");
        final RecyclerView comments = openPost();

        // header, five comments, footer
        waitUntil(() -> comments.getAdapter().getItemCount() == 1 + 5 + 1);
        // Showing the last loaded comment fetches the next page, raising the count to seven: the
        // six added plus the catalog's own comment.
        comments.scrollToPosition(6);
        waitUntil(() -> comments.getAdapter().getItemCount() == 1 + 7 + 1);

        // Loading replies must insert the reply in the row directly after its parent, which the
        // adapter positions below confirm.
        commentRow(comments, "Can't wait!").loadRepliesText.performClick();
        waitUntil(() -> commentRow(comments, "Me neither.") != null);
        assertEquals(comments.getChildAdapterPosition(commentRow(comments, "Can't wait!").getRoot()) + 1,
                comments.getChildAdapterPosition(commentRow(comments, "Me neither.").getRoot()));
    }

    @Test
    public void aPageWithoutPaginationIsTheLast() throws Exception {
        final RecyclerView comments = openPost();
        final PostListResponse posts = new PostListResponse();
        posts.items = new ArrayList<>();
        final CommentsPage replies = new CommentsPage();
        replies.comments = new ArrayList<>();

        // toPageInfo must return null for a response with no pagination data, marking it as the
        // last page; feed is set by openPost above.
        assertNull(((PagedAdapter) feed.getAdapter()).toPageInfo(Response.success(posts)));
        assertNull(((PagedAdapter) comments.getAdapter()).toPageInfo(Response.success(replies)));
    }

    @Test
    public void aCommentShowsTheDayItWasWritten() throws Exception {
        final RecyclerView comments = openPost();

        // the catalog dates it 18 September 2020, 06:20 UTC
        assertTrue(commentRow(comments, "Can't wait!").dateText.getText().toString().matches("Sep 1[78], 2020 .*"));
    }

    @Test
    public void aPhotosPostShowsItsPicturesAndAPollItsChoices() throws Exception {
        // the catalog's poll, moved to this artist's feed after the photos post
        serverRule.server().catalog().getAsJsonArray("vipPosts").get(3).getAsJsonObject().addProperty("artistId", 1);
        signIn("fan@example.com", "secret123");
        final RecyclerView feed = showFeed(VIP_TAB, ArtistFeedFragment.class);
        // Four posts for the artist, the photos post and the moved poll among them, plus the
        // trailing row.
        waitUntil(() -> feed.getAdapter() != null && feed.getAdapter().getItemCount() == 4 + 1);

        // Brings the poll's card into view so card can find it among the bound children.
        feed.scrollToPosition(3);
        waitUntil(() -> card(feed, "Lighthouse: 3 votes") != null);
        assertTrue(textShown(card(feed, "Which song next?"), "Gulls: 2 votes"));
        // The photos post's collage comes from the card's data binding; the wait requires both
        // pictures placed and the second one's image loaded.
        final CollageView photos = ((ItemVipPostBinding) DataBindingUtil.getBinding(card(feed, "Tour photos"))).postBottom.collage;
        waitUntil(() -> photos.getChildCount() == 2 && ((ImageView) photos.getChildAt(1)).getDrawable() != null);
    }

    @Test
    public void deletedCommentsAreLeftOutUnlessTheyHaveReplies() throws Exception {
        // Comment 960 has no replies and, as the count below expects, is left out of the list.
        addToCatalog("comments", 1, 960, "{\"id\": %1$d, \"nid\": 800, \"pid\": 0, \"uid\": 12, \"username\": \"listener\", \"content\": \"Deleted comment\", \"children\": 0, \"created\": 1601000000}");
        // Comment 961 has the same text but one child, so it must stay listed.
        addToCatalog("comments", 1, 961, "{\"id\": %1$d, \"nid\": 800, \"pid\": 0, \"uid\": 12, \"username\": \"listener\", \"content\": \"Deleted comment\", \"children\": 1, \"created\": 1601000000}");
        // Reply 962 has pid 961, so it appears only after 961's replies are loaded and is not
        // counted among the top-level rows.
        addToCatalog("comments", 1, 962, "{\"id\": %1$d, \"nid\": 800, \"pid\": 961, \"uid\": 11, \"username\": \"fan\", \"content\": \"Still here\", \"children\": 0, \"created\": 1601000000}");
        final RecyclerView comments = openPost();

        // header, "Can't wait!" and the deleted comment with a reply, footer
        waitUntil(() -> comments.getAdapter().getItemCount() == 1 + 2 + 1);
        commentRow(comments, "Deleted comment").loadRepliesText.performClick();
        waitUntil(() -> commentRow(comments, "Still here") != null);
    }

    @Test
    public void aSignedInUserSendsACommentAndItShows() throws Exception {
        final RecyclerView comments = openPost();
        final CommentEntryBinding entry = rootEntry(comments);

        entry.editText.setText("Lovely news");
        entry.sendButton.performClick();

        waitUntil(() -> commentRow(comments, "Lovely news") != null);
        // The stored comment must carry the post's nid 800, pid 0 for a top-level comment, and the
        // signed-in user's uid 11.
        assertTrue(serverRule.server().catalog().getAsJsonArray("comments").toString().contains("\"nid\":800,\"pid\":0,\"uid\":11,\"username\":\"fan\",\"content\":\"Lovely news\""));
        // the entry on screen now, which the list may have bound anew since the send
        waitUntil(() -> rootEntry(comments).editText.getText().length() == 0);
    }

    @Test
    public void anEmptyCommentCannotBeSent() throws Exception {
        final RecyclerView comments = openPost();
        final CommentEntryBinding entry = rootEntry(comments);
        // Catalog comment count before both attempts; it must be unchanged at the end.
        final int stored = serverRule.server().catalog().getAsJsonArray("comments").size();

        // Whitespace-only text must not be sent; idle lets any request the click started run
        // before the next step.
        entry.editText.setText("   ");
        entry.sendButton.performClick();
        idle();
        // text with an emoji is refused by the entry, which then holds nothing to send
        entry.editText.setText("ok \uD83D\uDE00");
        entry.sendButton.performClick();
        idle();

        // The text set before the second send is not kept in the entry.
        assertEquals("", entry.editText.getText().toString());

        assertEquals(stored, serverRule.server().catalog().getAsJsonArray("comments").size());
    }

    @Test
    public void leavingWithUnsentTextAsksFirst() throws Exception {
        final RecyclerView comments = openPost();
        rootEntry(comments).editText.setText("Half a thought");

        // Pressing back with unsent text must show the dialog tagged dialogFragmentUnsentComment
        // and keep the detail screen open.
        activity.onBackPressed();
        idle();
        final FeedItemDetailFragment.UnsentCommentDialogFragment dialog = (FeedItemDetailFragment.UnsentCommentDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialogFragmentUnsentComment");
        assertNotNull(dialog);
        assertNotNull(detail());

        ((android.support.v7.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> detail() == null);
    }

    // ---- helpers

    static void signIn(String email, String password) throws Exception {
        // Logs in, stores the returned auth key so later calls are authorised, then runs a full
        // sync whose observer sets each delivered profile as the current user; the token must be
        // set before the sync.
        final SupaPassPlayerApplication app = SupaPassPlayerApplication.getInstance();
        final ApiClientManager api = app.getApiClientManager();
        api.setAuthToken(api.execute(api.getApiClient().logIn(new SignupRequest(email, password, null))).authKey);
        app.getSyncManager().syncAll(new ProgressObserver<UserProfile>() {
            @Override
            public void onNext(UserProfile user) {
                app.setUser(user);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }
        }, app.getDownloadHelper(), null, null, null);
    }

    /** Starts the app, opens the channel of Red Lanterns from the root list and swipes to the given tab. */
    private RecyclerView showFeed(int tab, Class<? extends ArtistFeedFragment> page) throws Exception {
        // The media browser host is bound before the activity is built. Row 1 of the root list is
        // built through the adapter and clicked directly. The method then waits for the channel
        // fragment's view, selects the tab and waits until the current page is of the expected
        // class with a view.
        MusicServiceHost.bindForMediaBrowser();
        activity = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        waitUntil(() -> activity.findViewById(R.id.list_view) != null && ((ListView) activity.findViewById(R.id.list_view)).getAdapter().getCount() > 2);
        final ListView artists = activity.findViewById(R.id.list_view);
        // the root list is in name order: Blue Harbour, then Red Lanterns
        artists.getAdapter().getView(1, null, artists).performClick();
        waitUntil(() -> ChannelFragment.findChannelFragment(activity) != null && ChannelFragment.findChannelFragment(activity).getView() != null);
        final ChannelFragment channel = ChannelFragment.findChannelFragment(activity);
        ((ViewPager) channel.getView().findViewById(R.id.viewpager)).setCurrentItem(tab);
        waitUntil(() -> page.isInstance(channel.getCurrentFragment()) && channel.getCurrentFragment().getView() != null);
        return (RecyclerView) channel.getCurrentFragment().getView().findViewById(R.id.rv_feed);
    }

    /** Signs the fan in and opens the first post of the feed by tapping its card. */
    private RecyclerView openPost() throws Exception {
        // Signs in and opens the VIP tab, then waits until the first card shows the first post,
        // clicks it and waits for the detail fragment's comments list to hold more than two rows.
        signIn("fan@example.com", "secret123");
        feed = showFeed(VIP_TAB, ArtistFeedFragment.class);
        waitUntil(() -> feed.getChildCount() > 1 && textShown(feed.getChildAt(0), "New album coming"));
        feed.getChildAt(0).performClick();
        waitUntil(() -> detail() != null && detail().getView() != null);
        final RecyclerView comments = (RecyclerView) detail().getView().findViewById(R.id.rv_feed_item_detail);
        waitUntil(() -> comments.getAdapter().getItemCount() > 2);
        return comments;
    }

    private FeedItemDetailFragment detail() {
        // Scans the activity's fragments for the detail screen; a null result means it is closed,
        // which tests use as a wait condition.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedItemDetailFragment) {
                return (FeedItemDetailFragment) fragment;
            }
        }
        return null;
    }

    /** The comment entry under the post, at the head of the comments list. */
    private static CommentEntryBinding rootEntry(RecyclerView comments) {
        // Scrolling to position 0 and idling makes the header the first bound child, so its
        // binding holds the entry.
        comments.scrollToPosition(0);
        idle();
        final FeedItemBinding header = DataBindingUtil.getBinding(comments.getChildAt(0));
        return header.commentEntryBinding;
    }

    /** Scrolls through the comments to the row showing the text. */
    private static CommentItemBinding commentRow(RecyclerView comments, String text) {
        // Rows are bound only near the scroll position, so each position is brought into view in
        // turn; if the text is never found, the list is left at its last position and null is
        // returned.
        for (int position = 0; position < comments.getAdapter().getItemCount(); position++) {
            comments.scrollToPosition(position);
            idle();
            for (int i = 0; i < comments.getChildCount(); i++) {
                final ViewDataBinding binding = DataBindingUtil.getBinding(comments.getChildAt(i));
                if (binding instanceof CommentItemBinding && textShown(binding.getRoot(), text)) {
                    return (CommentItemBinding) binding;
                }
            }
        }
        return null;
    }

    /** The card on screen that shows the text. */
    private static View card(RecyclerView feed, String text) {
        // Checks only the currently bound children, so callers scroll the card into view first.
        for (int i = 0; i < feed.getChildCount(); i++) {
            if (textShown(feed.getChildAt(i), text)) {
                return feed.getChildAt(i);
            }
        }
        return null;
    }

    private static TextView bodyWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final ViewDataBinding binding = DataBindingUtil.getBinding(list.getChildAt(i));
            // Only social post rows are matched, by a substring of their content view.
            if (binding instanceof SocialPostBinding && ((SocialPostBinding) binding).contentView.getText().toString().contains(text)) {
                return ((SocialPostBinding) binding).contentView;
            }
        }
        return null;
    }

    /** Appends count items to a catalog list, made from the JSON template (%1$d: id, %2$d: number). */
    private void addToCatalog(String list, int count, int firstId, String template) {
        final JsonArray items = serverRule.server().catalog().getAsJsonArray(list);
        // Example: firstId 950 and count 6 give ids 950 to 955 with numbers 0 to 5.
        for (int i = 0; i < count; i++) {
            items.add(JsonParser.parseString(String.format(template, firstId + i, i)));
        }
    }

    static boolean textShown(View root, String text) {
        final List<TextView> views = new ArrayList<>();
        collect(root, views);
        for (TextView view : views) {
            // isShown requires the view and all its ancestors to be visible, so hidden text never
            // counts; the match is on a substring.
            if (view.isShown() && view.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<TextView> into) {
        // Depth-first walk that gathers every TextView, subclasses included, under the root, the
        // root itself included.
        if (view instanceof TextView) {
            into.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
