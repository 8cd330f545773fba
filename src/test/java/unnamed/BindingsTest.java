/*
 * Inflates the app's data-binding layouts in a context themed with AppTheme and checks both the
 * generated binding classes and what the bindings show. Each test inflates through DataBindingUtil
 * into a FrameLayout parent without attaching, then sets a model or view model. It calls
 * executePendingBindings before reading any view, so the bound values are applied. The mapping
 * test walks a table of layouts and their binding classes. The others check the login form's
 * two-way binding, a comment row as its state changes and an album row with and without a year.
 */
package unnamed;

import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.LoginSignupFieldsVM;
import com.supapass.android.player.ui.listviewitem.CommentView;
import com.supapass.kit.database.model.Album;
import com.supapass.kit.database.model.Artist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BindingsTest {
    /**
     * Both are rebuilt in setUp, so each test gets a fresh themed inflater and parent.
     */
    private LayoutInflater inflater;
    private FrameLayout parent;

    @Before
    public void setUp() {
        // Wrapping the application with AppTheme gives the inflated views the theme's attributes,
        // which the text colour check in commentRowShowsTheComment relies on.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        inflater = LayoutInflater.from(context);
        parent = new FrameLayout(context);
    }

    private <T extends ViewDataBinding> T inflate(int layoutId) {
        // The parent gives the root view FrameLayout layout params without adding it. The return
        // type is inferred at the call, so a layout whose binding is of another type fails with
        // ClassCastException at the assignment.
        return DataBindingUtil.inflate(inflater, layoutId, parent, false);
    }

    @Test
    public void mapperGivesEachLayoutItsBindingClass() {
        // Insertion order is kept, so the layouts are checked in the order listed and the first
        // wrong class stops the loop there.
        Map<Integer, Class<?>> expected = new LinkedHashMap<>();
        expected.put(R.layout.activity_login_signup, LoginSignupSyncActivityBinding.class);
        expected.put(R.layout.activity_subscribe, InAppProductsActivityBinding.class);
        expected.put(R.layout.bundle_detail, BundleDetailBinding.class);
        expected.put(R.layout.categories_list, CategoriesListBinding.class);
        expected.put(R.layout.categories_list_item_horizontal, BundleItemBinding.class);
        expected.put(R.layout.categories_list_item_vertical, CategoriesListItemVerticalBinding.class);
        expected.put(R.layout.categories_list_row, CategoriesListRowBinding.class);
        expected.put(R.layout.comment, CommentItemBinding.class);
        expected.put(R.layout.fragment_browse_list_grid, BrowseListGridBinding.class);
        expected.put(R.layout.fragment_channel, BrowseTabsBinding.class);
        expected.put(R.layout.fragment_comment_entry, PostCommentBinding.class);
        expected.put(R.layout.fragment_feed, FeedFragmentBinding.class);
        expected.put(R.layout.fragment_feed_item_detail, PostDetailPortraitBinding.class);
        expected.put(R.layout.fragment_info, InfoFragmentBinding.class);
        expected.put(R.layout.fragment_list_of_pages, ListOfPagesFragmentBinding.class);
        expected.put(R.layout.fragment_login_signup, ViewModelBinding.class);
        expected.put(R.layout.fragment_tab_bundles, FragmentTabBundlesBinding.class);
        expected.put(R.layout.iap_progress_dialog_fragment, SyncProgressBinding.class);
        expected.put(R.layout.include_post_bottom, FeedItemBinding.class);
        expected.put(R.layout.include_post_top, FeedItemVideoBinding.class);
        expected.put(R.layout.include_video_error, IncludeVideoErrorBinding.class);
        expected.put(R.layout.item_bundle, ItemBundleBinding.class);
        expected.put(R.layout.item_bundle_payment_plan, PlanOptionBinding.class);
        expected.put(R.layout.item_page, CategoryItemBinding.class);
        expected.put(R.layout.item_social_post, SocialPostBinding.class);
        expected.put(R.layout.item_vip_post, ItemVipPostBinding.class);
        expected.put(R.layout.search_item_album, AlbumItemBinding.class);
        expected.put(R.layout.search_item_header, SearchItemHeaderBinding.class);
        expected.put(R.layout.search_item_track, SearchItemTrackBinding.class);
        expected.put(R.layout.search_item_video, SearchItemVideoBinding.class);
        expected.put(R.layout.video_collection_header, VideoCollectionHeaderBinding.class);
        for (Map.Entry<Integer, Class<?>> entry : expected.entrySet()) {
            ViewDataBinding binding = inflate(entry.getKey());
            assertEquals(entry.getValue(), binding.getClass());
            // No variables are set, so this also checks that each binding applies its expressions
            // on null variables without throwing.
            binding.executePendingBindings();
        }

        // The merge layout binds the three views it adds to its parent.
        ConstraintLayout entryParent = new ConstraintLayout(parent.getContext());
        // A merge layout has no root of its own, so it must be inflated with attachToParent true
        // into a real parent.
        ViewDataBinding entry = DataBindingUtil.inflate(inflater, R.layout.comment_entry, entryParent, true);
        assertEquals(CommentEntryBinding.class, entry.getClass());
        // Three children on the ConstraintLayout show that the merge added its views directly,
        // with no wrapper.
        assertEquals(3, entryParent.getChildCount());

        // Adding the landscape qualifier to the running configuration makes the same layout id
        // resolve to its land variant, which has its own binding class.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(PostDetailLandscapeBinding.class, inflate(R.layout.fragment_feed_item_detail).getClass());
    }

    @Test
    public void loginFormShowsAndTakesTheFields() {
        // Only the three click callbacks are given empty bodies; the observable fields set below
        // belong to LoginSignupFieldsVM itself.
        LoginSignupFieldsVM viewModel = new LoginSignupFieldsVM() {
            @Override
            public void onLoginClick(View view) {
            }

            @Override
            public void onSignupClick(View view) {
            }

            @Override
            public void onForgotPasswordClick(View view) {
            }
        };
        Artist artist = new Artist();
        // The artist's name is read back from the marketing checkbox's text below.
        artist.name = "The Band";
        artist.eulaUrl = "http://localhost/eula";
        viewModel.getArtist().set(artist);
        viewModel.getEmail().set("fan@example.com");
        viewModel.getShowTickboxes().set(true);
        viewModel.getLoginAvailable().set(true);
        viewModel.getFieldsValid().set(true);
        // A one-element array lets the lambda record which view was tapped, because a local that
        // the lambda captures must be effectively final.
        final View[] disabledTap = new View[1];
        viewModel.setOnLoginDisabledClick(view -> disabledTap[0] = view);
        ViewModelBinding binding = inflate(R.layout.fragment_login_signup);
        binding.setViewModel(viewModel);
        // Every field is set before this first bind, so the form is checked in one known state.
        binding.executePendingBindings();

        assertEquals("fan@example.com", binding.emailEditText.getText().toString());
        assertEquals(View.GONE, binding.confirmLayout.getVisibility());
        assertTrue(binding.loginButton.isEnabled());
        assertTrue(binding.marketingCheckBox.getText().toString().contains("The Band"));

        // A change in the view model reaches the form, and typing reaches the view model.
        viewModel.getFieldsValid().set(false);
        // The EditText change reaches getPassword through the two-way binding, while the
        // fieldsValid change reaches the button only after executePendingBindings.
        binding.passwordEditText.setText("secret");
        binding.executePendingBindings();
        assertFalse(binding.loginButton.isEnabled());
        assertEquals("secret", viewModel.getPassword().get());
        // A tap on the disabled button goes to the view model's listener for it.
        binding.loginButton.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(binding.loginButton, disabledTap[0]);

        // Errors are keyed by the field's view; marking the email field sets an error on its
        // layout and leaves the password layout's error null.
        viewModel.getFieldErrors().put(binding.emailEditText, true);
        binding.executePendingBindings();
        assertNotNull(binding.emailLayout.getError());
        assertNull(binding.passwordLayout.getError());
    }

    @Test
    public void commentRowShowsTheComment() {
        Comment comment = new Comment();
        comment.uid = 7;
        comment.username = "listener";
        comment.content = "Great track";
        // Two children are what the link shows as "Show 2 replies".
        comment.children = 2;
        CommentView commentView = new CommentView(comment, 2, 1);
        CommentItemBinding binding = inflate(R.layout.comment);
        binding.setCommentView(commentView);
        binding.executePendingBindings();

        assertEquals("Great track", binding.titleText.getText().toString());
        assertEquals("listener", binding.userText.getText().toString());
        // Someone else's name is drawn in the theme's foreground colour.
        assertEquals(0xDE000000, binding.userText.getCurrentTextColor());
        assertEquals("Show 2 replies", binding.loadRepliesText.getText().toString());
        assertEquals(View.VISIBLE, binding.loadRepliesText.getVisibility());
        float indent = binding.getRoot().getResources().getDimension(R.dimen.comment_nesting_indent);
        // getDimension returns a float in pixels, and the padding is compared with its double
        // truncated once; with an indent of 16.5 that is 33, whereas 2 * (int) 16.5 would give 32.
        assertEquals((int) (indent * 2), binding.getRoot().getPaddingStart());

        // While the replies load, the progress bar takes the link's place, which keeps its space.
        commentView.setLoadingReplies(true);
        // setLoadingReplies changes the comment view, and the pending rebind applies it before the
        // two visibilities are read.
        binding.executePendingBindings();
        assertEquals(View.INVISIBLE, binding.loadRepliesText.getVisibility());
        assertEquals(View.VISIBLE, binding.progressBar.getVisibility());
    }

    @Test
    public void albumRowShowsNameAndYearOnlyWhenKnown() {
        Album album = new Album();
        album.name = "Live at Home";
        // year is an object field here, so it can be cleared to null below.
        album.year = 1999;
        AlbumItemBinding binding = inflate(R.layout.search_item_album);
        binding.setAlbum(album);
        binding.executePendingBindings();
        assertEquals("Live at Home", binding.nameView.getText().toString());
        assertEquals("1999", binding.yearView.getText().toString());
        assertEquals(View.VISIBLE, binding.yearView.getVisibility());

        album.year = null;
        // Assigning the field alone does not tell the binding anything; calling setAlbum again
        // marks it for rebinding with the same object.
        binding.setAlbum(album);
        binding.executePendingBindings();
        // INVISIBLE rather than GONE, so the row keeps the year's space when the year is unknown.
        assertEquals(View.INVISIBLE, binding.yearView.getVisibility());
    }
}
