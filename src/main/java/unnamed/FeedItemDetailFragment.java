/*
 * Shows one feed post in detail: a top area for the post's video or thumbnail, and a comment list
 * whose fixed header is the post body and comment entry. Arguments carry the post view model and
 * an autoplay flag, which loadArtist reads into fields. onCreateView then inflates the bindings,
 * builds a comments adapter and restores or creates the child video fragment under the tag
 * FRAGMENT_TAG_VIDEO. The fullscreen state, the adapter state and the unsent root comment are
 * written in onSaveInstanceState and read back in onCreate and onCreateView. Back presses first
 * leave fullscreen video, then ask before dropping unsent comment text.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.listviewitem.CommentView;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.android.player.ui.listviewitem.NewCommentEntryView;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import retrofit2.Response;
import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Acts as the host for its child video fragment through FullscreenVideoHost, and as the handler
 * that the unsent-comment dialog calls back through ActionBarCastActivity.
 */
public final class FeedItemDetailFragment extends MainContentFragment
	implements FullscreenVideoHost, ActionBarCastActivity.UnsentCommentHandler {

    static {
        // Runs once, when the class is first initialised and before any instance exists.
        VideoFullscreenHelper.initLogger();
    }

    /**
     * Class-level logger for the static helpers such as restoreVideoFragment and the nested
     * adapters, which have no instance logger to use.
     */
    private static final Logger classLogger = new Logger(Level.FINE, FeedItemDetailFragment.class.getSimpleName());
    private static final ErrorReporter classTagLogger = new ErrorReporter(FeedItemDetailFragment.class.getSimpleName(), classLogger);

    /**
     * Public and shared, so comment tracing across these adapters can be switched on under the
     * single "trace.comment" category.
     */
    public static final Logger commentTraceLogger = new Logger(Level.FINE, "trace.comment");

    /**
     * Fixed at PADDING_TOP, so in landscape the offset listener pads the scaled content, and the
     * layout listener never resizes the app bar.
     */
    private static final int scalingMode = ScalingMode.PADDING_TOP;

    /**
     * Read from the ARG_FEED_ITEM_VM argument in loadArtist. onCreateView, getTitle and the
     * adapter callbacks dereference it, so it must be set before the view is built.
     */
    private FeedItemViewModel feedItemViewModel;
    /**
     * Stays null when the artist has no primary colour, and every reader here copes with null.
     */
    private ArtistColours artistTheme;

    /**
     * Parsed from the string argument ARG_VIDEO_AUTOPLAY. exitFullscreen clears it, so the video
     * autoplays at most once per arguments value.
     */
    private boolean autoPlay;

    /**
     * Both bindings are kept across onCreateView calls on the same instance and are only inflated
     * again when either is null.
     */
    private FeedItemDetailBaseBinding rootBinding;
    private FeedItemBinding bottomBinding;

    private final Logger logger = new Logger(Level.FINE, this);
    private final ErrorReporter taggedLogger = new ErrorReporter(this, logger);

    /**
     * Three states: null means no fullscreen value was saved, while true or false is the state
     * read in onCreate. After the first onCreateView it is set to false.
     */
    private Boolean pendingFullscreen = null;

    public FeedItemDetailFragment() {

        // Define the set of arguments we know we expect.
        // each needs to be mapped to a member variable in
        // loadArtist().
        argumentKeys.add("ARG_FEED_ITEM_VM");
        // setVideoAutoPlay stores this value as the string "true" or "false", and loadArtist
        // parses it back.
        argumentKeys.add("ARG_VIDEO_AUTOPLAY");

    }

    @Override
	public final void onCreate(Bundle savedInstanceState) {

        if (logger.isTraceEnabled()) {
            new StringBuilder("called, savedInstanceState: ").append(savedInstanceState);
        }

        if (logger.isTraceEnabled()) {
            new StringBuilder("calling super('").append(super.getClass().getSimpleName())
                    .append("').onCreate()...");
        }

        super.onCreate(savedInstanceState);

        // Written by onSaveInstanceState across a configuration change.
        if (savedInstanceState != null && savedInstanceState.containsKey("ARG_VIDEO_FULLSCREEN")) {
            // Filled only when the activity was changing configurations at save time, because
            // onSaveInstanceState writes this key only in that case.
            pendingFullscreen = savedInstanceState.getBoolean("ARG_VIDEO_FULLSCREEN");
        }

        if (logger.isTraceEnabled()) {
            new StringBuilder("super('").append(super.getClass().getSimpleName())
                    .append("').onCreate() returned.");
        }

    }

    @Override
    public final void onStart() {

        super.onStart();

        // Connectivity changes arrive on the main thread, so onConnectivityChanged can touch views
        // directly.
        subscribeToConnectivity(AndroidSchedulers.mainThread());

    }

    @Override
    protected final void onConnectivityChanged(ApiClientManager.ClientStatus clientStatus) {

        if (logger.isDebugEnabled()) {
            new StringBuilder("called, mFeedItemViewModel: ")
                    .append(feedItemViewModel)
                    .append(", mRootBinding: ")
                    .append(rootBinding)
                    .append(", mBottomBinding: ")
                    .append(bottomBinding);
        }

        // Rebinds only once the model and both bindings exist. A change that arrives before
        // onCreateView just logs a warning with a stack trace.
        if (feedItemViewModel != null
                && rootBinding != null && rootBinding.includePostTop != null
                && bottomBinding != null) {

            // Re-running bindFeedItem refreshes the play button or the streaming error for the new
            // connection state.
            bindFeedItem(feedItemViewModel, rootBinding.includePostTop, bottomBinding);

        } else if (logger.isWarnEnabled()) {
            logger.log("connectivityObserver.onNext()",
                        "called when mFeedItemViewModel ('" + feedItemViewModel
                        + "') or mRootBinding (" + rootBinding
                        + ") or mBottomBinding ('" + bottomBinding
                        + "') is null, not calling bind()", new Throwable());
        }

    }

    @Override
	public final void onResume() {

        super.onResume();

        if (logger.isDebugEnabled()) {
            new StringBuilder("getArgumentListHeader(): ").append(getListHeader());
        }

        // Despite its name, this only asks VideoFullscreenHelper to apply its fullscreen handling
        // to this fragment on every resume.
        registerBus();

        Analytics.AnalyticsEvent event = null;

        if (feedItemViewModel != null) {

            // Only video, photos and blog posts map to an analytics event. For any other type
            // event stays null and nothing is logged.
            switch (feedItemViewModel.getPostType()) {

                case video:
                    event = Analytics.AnalyticsEvent.video_post_viewed;
                    break;
                case photos:
                    event = Analytics.AnalyticsEvent.gallery_post_viewed;
                    break;
                case blog:
                    event = Analytics.AnalyticsEvent.blog_post_viewed;
                    break;

                default:
                    break;

            }

            if (event != null) {
                getPlayerApplication().logAnalyticsEvent(event, feedItemViewModel.getPostId(), feedItemViewModel.getTitle());
            }

        } else if (logger.isWarnEnabled()) {
            logger.log("onResume()", "called when mFeedItemViewModel is null.", new Throwable());
        }

    }

    @Override
	public final void onPause() {

        super.onPause();

	}

    @Override
    public final void onStop() {

        super.onStop();

    }

    @Override
    public final void onDestroy() {

        boolean changingConfigurations = getActivity().isChangingConfigurations();

        if (logger.isDebugEnabled()) {
            new StringBuilder("getActivity().isChangingConfigurations(): ").append(changingConfigurations)
                .append(", VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE: true, RETAIN_FEED_ITEM_DETAIL_FRAGMENT_DURING_ORIENTATION_CHANGES: false");
        }

        if (commentTraceLogger.isDebugEnabled()) {
            new StringBuilder("getActivity().isChangingConfigurations(): ").append(changingConfigurations)
                .append(", VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE: true, RETAIN_FEED_ITEM_DETAIL_FRAGMENT_DURING_ORIENTATION_CHANGES: false");
        }

        // Clearing the adapter makes RecyclerView call onDetachedFromRecyclerView on it, which
        // unsubscribes any pending child-comment requests before the fragment goes away.
        rootBinding.feedItemDetailList.setAdapter(null);

        super.onDestroy();

    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {

        boolean changingConfigurations = getActivity().isChangingConfigurations();

        if (logger.isDebugEnabled()) {
            new StringBuilder("called, getActivity().isChangingConfigurations(): ").append(changingConfigurations)
                .append(", RETAIN_FEED_ITEM_DETAIL_FRAGMENT_DURING_ORIENTATION_CHANGES: false");
        }

        super.onSaveInstanceState(outState);

        if (logger.isDebugEnabled()) {
            new StringBuilder("super.onSaveInstanceState() set outstate to: ").append(outState);
        }

        // Fullscreen is saved only across a configuration change such as rotation. A save for any
        // other reason leaves pendingFullscreen null on recreation.
        if (changingConfigurations) {

            boolean isFullscreen = isFullscreen();
            outState.putBoolean("ARG_VIDEO_FULLSCREEN", isFullscreen);

        }

        // Lets the comments adapter write its own paging state into the same bundle. The adapter
        // is built again in onCreateView with that bundle as savedState.
        if (rootBinding != null) {
            if (rootBinding.feedItemDetailList != null) {
                RecyclerView.Adapter commentsAdapter = rootBinding.feedItemDetailList.getAdapter();
                if (commentsAdapter != null && commentsAdapter instanceof PagedAdapter) {
                    ((PagedAdapter)commentsAdapter).saveState(outState);
                }
            }
        }

        // Saves the root comment entry as a Parcelable. onCreateView restores it only when the
        // user is signed in for this artist.
        if (bottomBinding != null) {

            NewCommentEntryView commentEntry = bottomBinding.getCommentEntry();
            outState.putParcelable("SAVED_STATE_KEY_ROOT_COMMENT_ENTRY", commentEntry);

        }

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        if (logger.isTraceEnabled()) {
            new StringBuilder("onCreateView() called, mRootBinding: '").append(rootBinding)
                .append("', mBottomBinding: '").append(bottomBinding)
                .append("', ALWAYS_REINFLATE_FEED_ITEM_DETAIL_VIEW_IN_ONCREATEVIEW: false, savedInstanceState: ")
                .append(savedInstanceState);
        }

        super.onCreateView(inflater, parent, savedInstanceState);

        // True on a fresh instance. When the same instance reaches onCreateView again with its
        // bindings still set, the views, adapter and listeners are reused rather than rebuilt.
        boolean reinflateFeedItemDetailView = rootBinding == null || bottomBinding == null;

        if (reinflateFeedItemDetailView) {

            // Both layouts are inflated without attaching to parent. The bottom view later becomes
            // the list's header view instead of sitting in the root layout.
            rootBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_feed_item_detail, parent, false);

            if (logger.isDebugEnabled()) {
                new StringBuilder("DataBindingUtil.inflate(fragment_feed_item_detail) returned mRootBinding: ")
                        .append(rootBinding);
            }

            bottomBinding = DataBindingUtil.inflate(inflater, R.layout.include_post_bottom, parent, false);

            if (logger.isDebugEnabled()) {
                new StringBuilder("DataBindingUtil.inflate(include_post_bottom) returned mBottomBinding: ")
                        .append(bottomBinding);
            }

            // Lets the thumbnail resize to keep its aspect ratio inside the top area.
            rootBinding.includePostTop.thumbnail.setAdjustViewBounds(true);

            // Makes links in the post body clickable.
            bottomBinding.bodyText.setMovementMethod(LinkMovementMethod.getInstance());

            final CommentsPagedRxAdapter commentsAdapter;

            // Binds the model to both halves of the view, then sets the video play or error state,
            // which bindFeedItem also refreshes on each connectivity change.
            if (feedItemViewModel != null && rootBinding != null) {
                feedItemViewModel.bind(rootBinding.getRoot(), rootBinding.includePostTop, bottomBinding, getArtistId(), getListHeader(), artistTheme);
                bindFeedItem(feedItemViewModel, rootBinding.includePostTop, bottomBinding);
            }

            SupaPassPlayerApplication app = SupaPassPlayerApplication.getInstance();
            AppComponent appComponent = app.getAppComponent();
            APIClientRetrofitInterface apiClient = appComponent.getApiClient();

            // Maps view type 0 to the comment row layout. The header uses view type 3, passed to
            // the adapter constructors below.
            Map<Integer, Integer> layoutMap = new HashMap<>();
            layoutMap.put(0, R.layout.comment);

            // Each call reads the fragment's current state, so these callbacks see the latest
            // theme and model rather than values copied when the adapter was built.
            final CommentsAdapterCallbacks cb = new CommentsAdapterCallbacks() {

                @Override
                public final ArtistColours getBundleSource() {
                    return artistTheme;
                }

                @Override
                public final Integer getArtistId() {
                    return FeedItemDetailFragment.this.getArtistId();
                }

                @Override
                public final String getSubtitle() {
                    return FeedItemDetailFragment.this.getArtistName();
                }

                @Override
                public final ArtistColours getArtistColours() {
                    return artistTheme;
                }

                @Override
                public final Integer getSessionUserId() {
                    return getPlayerApplication().getSessionManager().getUserId();
                }

                @Override
                public final Integer getPostId() {
                    // Depends on feedItemViewModel being non-null for the whole life of the
                    // adapter.
                    return feedItemViewModel.getPostId();
                }

                @Override
                public final Post.PostType getPostType() {
                    return feedItemViewModel.getPostType();
                }

            };

            // A post with comment paging gets the network-backed paged adapter. Otherwise
            // SimpleCommentsAdapter is used, which never loads pages.
            if (feedItemViewModel.hasCommentsPaging()) {
                commentsAdapter = new CommentsPagedRxAdapter(
                    getPlayerApplication(),
                    "COMMENTS_FOR_POST_" + feedItemViewModel.getPostId(),
                    /* layoutMap: */     layoutMap,
                    /* pageSize: */      1,
                    /* progressId: */    R.layout.item_comments_progress,
                    /* progressBarId: */ R.id.progress,
                    /* noCommentsId: */  R.id.no_comments,
                    /* noMoreItems */    R.id.no_more_items,
                    /* callbacks: */     cb,
                    /* savedState: */    savedInstanceState,
                    /* apiClient: */     apiClient,
                    /* headerViewType: */ 3,
                    /* headerView: */    bottomBinding.getRoot()
                );
            } else {
                // SimpleCommentsAdapter is a subclass of CommentsPagedRxAdapter, so the field type
                // and the cast in onBackPressed hold for both choices.
                commentsAdapter = new SimpleCommentsAdapter(
                    getPlayerApplication(),
                    "COMMENTS_FOR_POST_" + feedItemViewModel.getPostId(),
                    /* layoutMap: */ layoutMap,
                    /* callbacks: */ cb,
                    /* savedState: */ savedInstanceState,
                    /* apiClient: */ apiClient,
                    /* headerViewType: */ 3,
                    /* headerView: */ bottomBinding.getRoot()
                );
            }

            // The adapter holds the post body as its header, so the body scrolls together with the
            // comments.
            rootBinding.feedItemDetailList.setAdapter(commentsAdapter);

            // The same adapter also serves as the comment listener of the bottom binding.
            bottomBinding.setCommentListener(commentsAdapter);

            // The comment entry is only set up for a user signed in for this artist, so signed-out
            // users get no entry object and nothing to restore.
            if (getPlayerApplication().isSignedInForArtist(getArtistId())) {

                NewCommentEntryView newCommentEntry = null;
                if (savedInstanceState != null
                        && savedInstanceState.containsKey("SAVED_STATE_KEY_ROOT_COMMENT_ENTRY")) {
                    newCommentEntry = savedInstanceState.getParcelable("SAVED_STATE_KEY_ROOT_COMMENT_ENTRY");
                }
                // Falls back to a fresh entry when no saved entry exists or the stored value is
                // null.
                if (newCommentEntry == null) {
                    newCommentEntry = new NewCommentEntryView(-1, 0, null);
                }

                bottomBinding.setCommentEntry(newCommentEntry);

                // Initialises the entry's views with application context and the adapter's
                // callbacks before the entry is linked to the adapter.
                NewCommentEntryView.defaultSetup.init(getContext().getApplicationContext(), commentsAdapter.getCallbacks(), bottomBinding.commentEntryBinding, false);

                newCommentEntry.setAdapter(commentsAdapter);

            }

        }

        // Runs on every onCreateView, including reuse. It either checks an existing child video
        // fragment against pendingFullscreen or, when none exists and autoPlay is set, creates
        // one.
        restoreVideoFragment(this, this.pendingFullscreen, autoPlay);

        // Resetting to false, not null, means later onCreateView calls compare the existing video
        // fragment against non-fullscreen.
        pendingFullscreen = false;

        // In landscape the video content is scaled with the app bar as it collapses.
        if (feedItemViewModel.getPostType() == Post.PostType.video
            && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Keeps the scaled content at least the minimum video height while the app bar
            // collapses.
            int minVideoHeight = getResources().getDimensionPixelSize(R.dimen.youtube_min_height);
            rootBinding.scaleContent.setMinimumHeight(minVideoHeight);

            // The offset listener is added only when the views were freshly inflated, so reused
            // views never collect duplicate listeners.
            if (reinflateFeedItemDetailView) {
                rootBinding.appBarLayout.addOnOffsetChangedListener(
                    new ScalingOffsetListener());
            }

            // Sizing waits for layout, because the coordinator's measured height is only known
            // after a layout pass.
            rootBinding.coordinatorLayout
                    .addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public final void onLayoutChange(View v, int left, int top,
                                                   int right, int bottom, int oldLeft, int oldTop,
                                                   int oldRight, int oldBottom) {

                            // The wrapper gets 80% of the coordinator's height, so a 1000px
                            // coordinator gives an 800px video area.
                            int videoHeight = (int) ((float) rootBinding.coordinatorLayout.getMeasuredHeight() * 0.8);

                            if (logger.isDebugEnabled()) {
                                new StringBuilder("landscape, mBinding.layoutFeedItemDetailLand.getMeasuredHeight(): ")
                                        .append(rootBinding.coordinatorLayout.getMeasuredHeight())
                                        .append(", set scaleContent's height to: ")
                                        .append(videoHeight)
                                        .append("px");
                            }

                            // With scalingMode fixed at PADDING_TOP only the wrapper's height is
                            // set, and the app bar keeps its own height.
                            rootBinding.contentWrapper.getLayoutParams().height = videoHeight;
                            if (scalingMode == ScalingMode.FULL_HEIGHT) {
                                rootBinding.appBarLayout.getLayoutParams().height = videoHeight;
                            }
                            // Removes itself after the first layout, so the height is set once for
                            // each onCreateView and later layouts don't override it.
                            rootBinding.coordinatorLayout.removeOnLayoutChangeListener(this);
                            rootBinding.contentWrapper.requestLayout();

                        }
                    });

        }

        return rootBinding.getRoot();

	}

    /**
     * Static and written against FullscreenVideoHost, so it uses only the host interface plus the
     * host's child fragment manager. The host must be a Fragment, or the cast fails.
     */
    private static void restoreVideoFragment(FullscreenVideoHost fullscreenVideoHost, Boolean setFullscreen, boolean autoPlay) {

        Fragment videoFragment = findVideoFragmentIn((Fragment) fullscreenVideoHost);
        if (classLogger.isDebugEnabled()) {
            new StringBuilder("videoFragmentFoundInFragmentManager: ")
                .append(videoFragment);
        }

        boolean foundVideoFragmentInstance = false;

        // An existing video fragment is left as it is. The saved fullscreen flag is only compared
        // with it, and a mismatch or wrong type is reported with a stack trace.
        if (videoFragment != null) {

            foundVideoFragmentInstance = true;

            // A null flag means nothing was saved, so no comparison is made.
            if (setFullscreen != null) {

                if (videoFragment instanceof FullscreenableVideo) {
                    FullscreenableVideo fsv = (FullscreenableVideo) videoFragment;
                    if (fsv.isFullscreen() != setFullscreen.booleanValue()) {
                        classTagLogger.report("onCreateViewSortVideoFragment()",
                                        "setFullscreen is '" + setFullscreen
                                        + "' but videoFragment.isFullscreen() returned '" + fsv.isFullscreen()
                                        + "' - should have been set in onStop().",
                                        new Throwable()
                        );
                    }
                } else {
                    classTagLogger.report("onCreateViewSortVideoFragment()",
                                    "videoFragment is not an instance of FullscreenableVideo: " + videoFragment,
                                    new Throwable()
                    );
                }

            }

        }

        // No fragment exists yet, so one is created only when autoplay was requested.
        if (!foundVideoFragmentInstance) {

            if (classLogger.isDebugEnabled()) {
                new StringBuilder("did not find savedVideoFragment in savedVideoFragmentInstance or savedInstanceState, or VideoExoPlayerFragment.RETAIN_FRAGMENT_DURING_ORIENTATION_CHANGE is false (true), autoPlay: ")
                    .append(autoPlay)
                    .append(", alwaysCreate: false");
            }

            if (autoPlay) {

                DownloadHelper.DownloadDisallowedReason reason = VideoExoPlayerFragment.checkStreamingAllowed(SupaPassPlayerApplication.getInstance(), false);
                if (reason == DownloadHelper.DownloadDisallowedReason.OK) {
                    if (classLogger.isTraceEnabled()) {
                        new StringBuilder("autoPlay or alwaysCreate is true and getDisallowVideoPlaybackReason() returns '")
                            .append(reason).append("', calling showSupaPassVideoPlayerFragment()...");
                    }
                    // Passes setFullscreen through unchanged, so a saved fullscreen state is
                    // applied to the new fragment and null leaves it as it is.
                    fullscreenVideoHost.getVideoFragment(autoPlay, setFullscreen, false);
                } else if (classLogger.isTraceEnabled()) {
                    new StringBuilder("autoPlay or alwaysCreate is true and getDisallowVideoPlaybackReason() returns '")
                        .append(reason).append("', not showing fragment.");
                }

                // Runs whether or not streaming was allowed. It clears autoPlay in the field and
                // in the arguments, so later view creations will not start playback again.
                fullscreenVideoHost.exitFullscreen();
            }

        }

    }

    /**
     * Does not change the video's fullscreen state. It only turns autoplay off here and in the
     * arguments read by loadArtist.
     */
    @Override
    public final void exitFullscreen() {
        autoPlay = false;
        setVideoAutoPlay(false);
    }

    /**
     * Called by the host on back. Returning true consumes the press, and false lets it go on as
     * usual.
     */
    @Override
    public final boolean onBackPressed() {

        boolean handled = false;

        // Check if they're in fullscreen.
        Fragment videoFragment = findVideoFragment();
        // Returns true when this fragment consumed the back press. Leaving fullscreen
        // video comes first. Otherwise unsent root-comment or reply text opens a confirmation
        // dialog.
        if (videoFragment != null && isFullscreen()) {

            // Remove fullscreen and show their UI.
            exitVideoFullscreen();

            handled = true;

        } else if (!handled) {

            boolean unsentContent = false;

            // An entry whose text is null or empty counts as nothing to lose.
            if (bottomBinding != null) {
                NewCommentEntryView commentEntry = bottomBinding.getCommentEntry();
                if (commentEntry != null && commentEntry.getText() != null && !commentEntry.getText().isEmpty()) {
                    unsentContent = true;
                }
            }

            // Reply entries are checked only when the root entry is empty. The cast covers both
            // adapter types built in onCreateView.
            if (!unsentContent) {
                if (rootBinding != null && rootBinding.feedItemDetailList != null) {
                    RecyclerView.Adapter commentsAdapter = rootBinding.feedItemDetailList.getAdapter();
                    if (commentsAdapter != null && ((CommentsPagedRxAdapter) commentsAdapter).hasChildComments()) {
                        unsentContent = true;
                    }
                }
            }

            // Shows the dialog and consumes the back press. If the user confirms, clearUnsent
            // repeats the back press.
            if (unsentContent) {

                new UnsentCommentDialogFragment().show(getActivity().getSupportFragmentManager(), "dialogFragmentUnsentComment");

                handled = true;

            }

        }

        return handled;

    }

    /**
     * Drops the comment and reply text not sent, then goes on with the back press that asked.
     */
    @Override
    public final void clearUnsent() {
        // Setting null text makes both checks in onBackPressed see no unsent content.
        if (bottomBinding != null && bottomBinding.getCommentEntry() != null) {
            bottomBinding.getCommentEntry().setText(null);
        }
        // Clears every reply entry that the paged adapter holds.
        if (rootBinding != null && rootBinding.feedItemDetailList.getAdapter() instanceof CommentsPagedRxAdapter) {
            for (CommentView comment : ((CommentsPagedRxAdapter) rootBinding.feedItemDetailList.getAdapter()).items) {
                comment.getReplyEntry().setText(null);
            }
        }
        // Re-sends back to the activity. With the text now cleared, onBackPressed here finds no
        // unsent content and returns false, so the back press goes through.
        getActivity().onBackPressed();
    }

    public final Fragment getCurrentFragment() {
        return findVideoFragment();
    }

    /**
     * Looks only in this fragment's child fragment manager, where addVideoFragmentToContainer adds
     * both video fragment kinds under this tag.
     */
    public final Fragment findVideoFragment() {
        return getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO");
    }

    private static Fragment findVideoFragmentIn(Fragment fragment) {
        return fragment.getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO");
    }

    /**
     * Static form for code that only holds the FullscreenVideoHost interface. It requires the host
     * to be a Fragment.
     */
    public static Fragment findVideoFragmentOf(FullscreenVideoHost fullscreenVideoHost) {
        return ((Fragment) fullscreenVideoHost).getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_VIDEO");
    }

    /**
     * Returns false when there is no video fragment, or when the fragment does not implement
     * FullscreenableVideo. The second case is also logged as a warning.
     */
    @Override
    public final boolean isFullscreen() {

        Fragment videoFragment = findVideoFragment();
        if (videoFragment != null) {

            if (videoFragment instanceof FullscreenableVideo) {

                FullscreenableVideo fs = (FullscreenableVideo) videoFragment;
                return fs.isFullscreen();

            } else if (logger.isWarnEnabled()) {
                logger.log("isVideoFullscreen()",
                               "findVideoFragment() returned Fragment which is not a FullscreenableVideo: " + videoFragment
                );
            }

        }

        return false;
    }

    /**
     * Does nothing unless a FullscreenableVideo is present and currently fullscreen.
     */
    private void exitVideoFullscreen() {

        Fragment videoFragment = findVideoFragment();
        if (videoFragment != null && videoFragment instanceof FullscreenableVideo) {
            FullscreenableVideo fullscreenableVideo = (FullscreenableVideo) videoFragment;
            if (fullscreenableVideo.isFullscreen()) {
                // The second argument asks the video to update the title as it leaves fullscreen.
                fullscreenableVideo.setFullscreen(false, true);
            }
        }

    }

    /**
     * Turns the fragment's arguments into fields: the artist theme, the post view model and the
     * autoplay flag.
     */
    @Override
    protected final void loadArtist() {

        super.loadArtist();

        String primaryColorStr = getArtistPrimaryColour();

        // A missing primary colour leaves artistTheme unchanged and logs a warning. The adapter
        // footer is then built without a tint colour.
        if (primaryColorStr != null) {
            artistTheme = ArtistColours.getInstance(primaryColorStr, getActivity());
        } else if (logger.isWarnEnabled()) {
            logger.log("setMemberVariablesFromArguments()",
                           "getArgumentArtistPrimaryColour() returned null.");
        }

        Bundle args = getArguments();
        if (args != null) {

            // A missing key leaves feedItemViewModel null, which onCreateView and getTitle do not
            // check for.
            feedItemViewModel = args.getParcelable("ARG_FEED_ITEM_VM");

            String autoPlayStr = args.getString("ARG_VIDEO_AUTOPLAY");
            // Boolean.parseBoolean is true only for "true", in any letter case, so "yes" or "1"
            // give false, as do null and "".
            if (autoPlayStr != null && autoPlayStr.length() > 0) {
                autoPlay = Boolean.parseBoolean(autoPlayStr);
            } else {
                autoPlay = false;
            }

        }

    }

    public final void setFeedItemViewModel(FeedItemViewModel model) {
        setParcelableArgument("ARG_FEED_ITEM_VM", model);
    }

    /**
     * Written as a string, because loadArtist reads this argument with getString.
     */
    public final void setVideoAutoPlay(boolean autoPlay) {
        setStringArgumentValue("ARG_VIDEO_AUTOPLAY", Boolean.valueOf(autoPlay).toString());
    }

    /**
     * Sets the top area's video state for video posts that have a source. For other posts, or a
     * video without a source, the play button and error view simply stay hidden.
     */
    private void bindFeedItem(FeedItemViewModel model, FeedItemVideoBinding topBinding, FeedItemBinding bottomBinding) {

        if (logger.isDebugEnabled()) {
            new StringBuilder("called, fivm: ").append(model).append(", topBinding: ").append(topBinding)
                    .append(", bottomBinding: ").append(bottomBinding);
        }

        // Both views start hidden, so a rebind after a connectivity change never shows a stale
        // play button or error.
        topBinding.playButton.setVisibility(View.GONE);
        topBinding.videoError.getRoot().setVisibility(View.GONE);

        switch (model.getPostType()) {

            case video:

                if (logger.isDebugEnabled()) {
                    new StringBuilder().append(model.getTitle()).append(": video with source: '").append(model.getSource())
                            .append("' url '").append(model.getVideoUrl()).append("'");
                }

                if (model.getSource() != null) {

                    boolean retryable = false;
                    CellularRetryClickListener clickListener = new CellularRetryClickListener();
                    DownloadHelper.DownloadDisallowedReason reason = VideoExoPlayerFragment.checkStreamingAllowed(getPlayerApplication(), false);

                    topBinding.videoContainer.setVisibility(View.VISIBLE);

                    // Streaming is allowed: the play button shows, and tapping anywhere on the top
                    // area runs the listener with retry off, which asks for a video without
                    // forcing cellular.
                    if (reason == DownloadHelper.DownloadDisallowedReason.OK) {
                        topBinding.playButton.setVisibility(View.VISIBLE);
                        topBinding.getRoot().setOnClickListener(clickListener);
                        topBinding.videoError.getRoot().setVisibility(View.GONE);
                        return;
                    }

                    topBinding.videoError.getRoot().setVisibility(View.VISIBLE);

                    Integer messageId = VideoExoPlayerFragment.getErrorMessageResId(reason);
                    if (messageId != null) {
                        topBinding.videoError.errorMessage.setText(messageId.intValue());
                        // Only the cellular-blocked reason can be retried. The button then offers
                        // to force playback on cellular, and the listener is armed for that.
                        if (reason == DownloadHelper.DownloadDisallowedReason.CELLULAR_DOWNLOAD_DISALLOWED) {
                            topBinding.videoError.retryButton.setText(R.string.video_stream_retry_force_play_on_cellular);
                            clickListener.enableRetry();
                            retryable = true;
                        }
                    } else {
                        if (logger.isWarnEnabled()) {
                            logger.log("bind()", "getVideoPlaybackReasonMessageId('" + reason + "') returned null",
                                    new Throwable());
                        }
                        // With no message resource for the reason, the error view shows blank
                        // text.
                        topBinding.videoError.errorMessage.setText("");
                    }

                    if (retryable) {
                        if (logger.isDebugEnabled()) {
                            new StringBuilder("DownloadDisallowedReason is '").append(reason)
                                    .append("', retryable: true, making includeVideoError's root clickable... background: ")
                                    .append(topBinding.videoError.getRoot().getBackground());
                        }
                        // Only the error view becomes tappable here. The top area's root listener
                        // is set only in the OK branch.
                        topBinding.videoError.getRoot().setOnClickListener(clickListener);
                        return;
                    }

                    if (logger.isDebugEnabled()) {
                        new StringBuilder("DownloadDisallowedReason is '").append(reason)
                                .append("', defaulting includeVideoError's root to not clickable... background: ")
                                .append(topBinding.videoError.getRoot().getBackground());
                    }

                    // For reasons that can't be retried, the retry text and the background are
                    // removed, so the error does not look tappable.
                    topBinding.videoError.retryButton.setText("");
                    topBinding.videoError.getRoot().setBackground(null);
                }
                break;

            default:
                break;

        }

    }

    /**
     * Creates or reuses the child video fragment for the post's source. It returns null when
     * streaming is not allowed (force relaxes the cellular check), the model or source is missing,
     * or the source is unknown.
     */
    @Override
    public final Fragment getVideoFragment(boolean autoPlay, final Boolean setFullscreen, final boolean force) {

        final Fragment videoFragment;

        if (VideoExoPlayerFragment.checkStreamingAllowed(getPlayerApplication(), force) == DownloadHelper.DownloadDisallowedReason.OK
                && feedItemViewModel != null && feedItemViewModel.getSource() != null) {

            int i = -1;
            // Only the sources "supapass" and "youtube" are recognised. Any other value keeps i at
            // -1 and gives null.
            switch (feedItemViewModel.getSource()) {
                case "supapass": i = 1; break;
                case "youtube": i = 0; break;
            }

            switch (i) {
                case 1:
                     videoFragment = showSupaPassVideoFragment(autoPlay, setFullscreen, force);
                     break;
                case 0:
                     videoFragment = showYoutubeFragment(autoPlay, setFullscreen);
                     break;
                default:
                    videoFragment = null;
            }

        } else {
            videoFragment = null;
        }

        return videoFragment;
    }

    /**
     * For SupaPass videos. A fragment found through the activity that is already added is
     * re-attached if detached and returned with none of its settings changed. A new fragment, or
     * one that is not added, is configured from the model and added here.
     */
    private VideoExoPlayerFragment showSupaPassVideoFragment(boolean autoPlay, Boolean fullscreen, boolean allowOnCellular) {

        if (logger.isDebugEnabled()) {
            new StringBuilder("called for '").append(feedItemViewModel.getTitle())
                .append(": video with source: '").append(feedItemViewModel.getSource())
                .append("', url: '").append(feedItemViewModel.getVideoUrl())
                .append("'");
        }

        // Searched for through the activity, not this fragment's child manager.
        VideoExoPlayerFragment videoFragment = VideoExoPlayerFragment.findVideoFragment3(getActionBarCastActivity());
        if (videoFragment == null) {

            if (logger.isDebugEnabled()) {
                new StringBuilder("VideoExoPlayerFragment.findInstance() returned null, creating new VideoExoPlayerFragment instance... current fragment: '")
                        .append(this)
                        .append("', orientation: ")
                        .append(getResources().getConfiguration().orientation)
                        .append(" (land: 2)");
            }

            MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled();

            videoFragment = new VideoExoPlayerFragment();

        } else {

            // An added fragment is returned early, so the autoplay, fullscreen and cellular
            // settings below apply only to new or not-yet-added fragments.
            if (videoFragment.isAdded()) {

                if (videoFragment.isDetached()) {

                    FragmentManager supportFragmentManager = childFragmentManager();

                    if (logger.isDebugEnabled()) {
                        new StringBuilder("VideoExoPlayerFragment.findInstance() returned '")
                                .append(videoFragment)
                                .append(", isAdded() returned true and isDetached() returned true, attaching fragment...");
                    }

                    if (MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled()) {
                        new StringBuilder("VideoExoPlayerFragment.findInstance() returned '")
                                .append(videoFragment)
                                .append(", isAdded() returned true and isDetached() returned true, attaching fragment...");
                    }

                    // Re-attaching rebuilds the view of a fragment that was detached but is still
                    // added.
                    supportFragmentManager.beginTransaction().attach(videoFragment).commit();

                } else {
                    if (logger.isDebugEnabled()) {
                        new StringBuilder("VideoExoPlayerFragment.findInstance() returned '")
                                .append(videoFragment)
                                .append(", isAdded() returned true and isDetached() returned false, doing nothing. isInLayout(): ")
                                .append(videoFragment.isInLayout());
                    }
                }

                if (logger.isDebugEnabled()) {
                    new StringBuilder("returning existing added and attached videoFragment: '")
                            .append(videoFragment)
                            .append("'. isInLayout(): ")
                            .append(videoFragment.isInLayout());
                }
                return videoFragment;

            } else {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("VideoExoPlayerFragment.findInstance() returned '")
                            .append(videoFragment)
                            .append(", isAdded() returned false, setting in place...");
                }

                if (MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled()) {
                    new StringBuilder("VideoExoPlayerFragment.findInstance() returned '")
                            .append(videoFragment)
                            .append(", isAdded() returned false, setting in place...");
                }
            }

        }

        // Each setting is made before the add transaction is committed, so the fragment has them
        // when it starts.
        videoFragment.setArtistId(getArtistId());
        videoFragment.setPostId(feedItemViewModel.getPostId());

        if (autoPlay) {
            videoFragment.setAutoPlay(true);
        }

        // Hands the post's saved playback position to the player, so it can resume from there.
        videoFragment.saveResumePosition(feedItemViewModel.getResumePosition());
        videoFragment.setTitle(feedItemViewModel.getTitle());
        videoFragment.setFeedItemViewModel(feedItemViewModel);

        // Only ever sets the flag to true, so a fragment that was already forced stays forced.
        if (allowOnCellular) {
            videoFragment.setBooleanArgumentValue("ARG_FORCE_PLAYBACK_ON_CELLULAR_DATA", true);
        }
        // Null leaves the fragment's fullscreen state untouched. The false second argument leaves
        // the title as it is.
        if (fullscreen != null) {
            videoFragment.setFullscreen(fullscreen.booleanValue(), false);
        }

        if (logger.isDebugEnabled()) {
            new StringBuilder("calling setVideoFragmentInLayout('")
                .append(videoFragment).append("')...");
        }

        addVideoFragmentToContainer(videoFragment);

        return videoFragment;
    }

    /**
     * Uses add, not replace, and always under FRAGMENT_TAG_VIDEO, the tag that findVideoFragment
     * and findVideoFragmentIn search for.
     */
    private void addVideoFragmentToContainer(Fragment videoFragment) {

        if (logger.isDebugEnabled()) {
            new StringBuilder("setting VideoFragment in video_fragment_containe using transaction.add(): ")
                    .append(videoFragment);
        }

        if (MiniPlayerBaseActivity.fragmentCommitLog.isDebugEnabled()) {
            new StringBuilder("setting VideoFragment '")
                .append(videoFragment)
                .append("' in FeedItemDetailFragment ('").append(this).append("')'s R.id.video_fragment_container ('")
                .append(rootBinding.getRoot().findViewById(R.id.video_fragment_container))
                .append("') using transaction.add(): ").append(videoFragment);
        }

        FragmentTransaction addVideoFragmentTransaction = childFragmentManager().beginTransaction();
        addVideoFragmentTransaction.add(R.id.video_fragment_container, videoFragment, "FRAGMENT_TAG_VIDEO");

        // A plain commit runs asynchronously, so a lookup by tag right after this call may not
        // find the fragment yet.
        addVideoFragmentTransaction.commit();

    }

    private FragmentManager childFragmentManager() {
        return getChildFragmentManager();
    }

    /**
     * Always builds a new YouTube fragment, starting at position 0 rather than a saved position.
     * Streaming was already checked in getVideoFragment.
     */
    private Fragment showYoutubeFragment(boolean autoPlay, Boolean fullscreen) {

        if (logger.isDebugEnabled()) {
            new StringBuilder("called with autoplay '").append(autoPlay).append("' for '")
                .append(feedItemViewModel.getTitle()).append(": video with source: '")
                .append(feedItemViewModel.getSource()).append("', url :'").append(feedItemViewModel.getVideoUrl()).append("'");
        }

        YouTubePlayerFragment mediaFragment = YouTubePlayerFragment.newInstance();
        mediaFragment.setYouTubeId(feedItemViewModel.getYouTubeId());
        mediaFragment.setAutoplay(autoPlay);
        mediaFragment.setResumePosition(Integer.valueOf(0));
        if (fullscreen != null) {
            mediaFragment.setFullscreen(fullscreen.booleanValue());
        }

        addVideoFragmentToContainer(mediaFragment);

        return mediaFragment;
    }

    @Override
    public final ActionBarCastActivity getActionBarCastActivity() {
        return super.getActionBarCastActivity();
    }

    /**
     * Named as a bus registration, but it only applies fullscreen handling through
     * VideoFullscreenHelper.
     */
    private void registerBus() {
        VideoFullscreenHelper.applyFullscreenOnResume(this);
    }

    @Override
    public final String getTitle() {
        return feedItemViewModel.getTitle();
    }

    @Override
    public final int getLayoutId() {
        return R.layout.fragment_feed_item_detail;
    }

    public final String getFragmentName() {
        return "supapassplayer_post_detail_fragment";
    }

    protected final int getMenuResourceId() {
        return 0;
    }

    protected final boolean shouldShowUpNavigation() {
        return true;
    }

    protected final boolean shouldShowActionBarTitle() {
        return false;
    }

    /**
     * Handles taps on the top area and on the retry view. enableRetry arms it only for the
     * cellular-blocked case.
     */
    final class CellularRetryClickListener implements View.OnClickListener {

        protected boolean retryable = false;

        private CellularRetryClickListener() {}

        @Override
        public final void onClick(View v) {
            // Rechecks at tap time: cellular is forced only if the reason is still the cellular
            // block. If the network changed, for example to Wi-Fi giving OK, the request goes
            // ahead without forcing.
            boolean allowCellular = retryable;
            if (retryable) {
                DownloadHelper.DownloadDisallowedReason reason = VideoExoPlayerFragment.checkStreamingAllowed(
                                                                                    getPlayerApplication(),
                                                                                    false
                );
                if (reason != DownloadHelper.DownloadDisallowedReason.CELLULAR_DOWNLOAD_DISALLOWED) {
                    allowCellular = false;
                }
            }
            // Always asks for autoplay. A null fullscreen leaves the fullscreen state as it is.
            getVideoFragment(true, null, allowCellular);
        }

        public final void enableRetry() {
            retryable = true;
        }

    }

    /**
     * Follows the collapsing app bar in landscape. verticalOffsetPx is 0 when the bar is fully
     * expanded and grows more negative as it collapses.
     */
    final class ScalingOffsetListener implements AppBarLayout.OnOffsetChangedListener {

        private ScalingOffsetListener() {}

        @Override
        public final void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffsetPx) {

            final View scalingContent = rootBinding.scaleContent;

            switch (scalingMode) {

                case ScalingMode.FULL_HEIGHT: {

                    // For example, a 600px app bar at offset -150 leaves 450px visible, and the
                    // content takes that height.
                    int visibleBottomOfAppBarLayoutHeight = appBarLayout.getHeight() + verticalOffsetPx;

                    // Sets the height and requests layout only when the value changes, which
                    // avoids a layout pass on every unchanged offset callback.
                    if (scalingContent.getLayoutParams().height != visibleBottomOfAppBarLayoutHeight) {

                        scalingContent.getLayoutParams().height = visibleBottomOfAppBarLayoutHeight;

                        if (logger.isDebugEnabled()) {
                            new StringBuilder("verticalOffsetPx: ").append(verticalOffsetPx)
                                .append(", visibleBottomOfAppBarLayoutHeight: ").append(visibleBottomOfAppBarLayoutHeight)
                                .append(", scalingContent.getLayoutParams().height: ").append(scalingContent.getLayoutParams().height)
                                .append(", setting new height of scalingContent to: ").append(visibleBottomOfAppBarLayoutHeight);
                        }

                        scalingContent.requestLayout();

                    }

                    break;
                }

                case ScalingMode.PADDING_TOP: {

                    // The top padding mirrors the collapse, so an offset of -120 gives 120px of
                    // top padding, and equal values cause no update.
                    if (scalingContent.getPaddingTop() != -verticalOffsetPx) {

                        if (logger.isDebugEnabled()) {
                            new StringBuilder("top padding of scalingContent: ").append(scalingContent.getPaddingTop())
                                .append(", verticalOffsetPx: ").append(verticalOffsetPx)
                                .append(", setting to: ").append(-verticalOffsetPx);
                        }

                        scalingContent.setPadding(0, -verticalOffsetPx, 0, 0);

                    }

                    break;
                }

                default: {
                    // Do nothing.
                }

            }

        }
    }

    /**
     * Plain int constants used in the switch statements above. values() returns a copy, so callers
     * can't change the shared array.
     */
    static final class ScalingMode {

        public static final int FULL_HEIGHT = 1;
        public static final int PADDING_TOP = 2;
        private static final int[] VALUES = {FULL_HEIGHT, PADDING_TOP};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ScalingMode() {}

    }

    /**
     * Static and public, so the fragment manager can recreate it without a reference to the detail
     * fragment. It reaches the handler through the activity instead.
     */
    public static final class UnsentCommentDialogFragment extends DialogFragment {

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Cancel only closes the dialog and keeps the text. Confirm passes through the
            // activity's unsent-comment handler to clearUnsent.
            builder.setMessage(R.string.dialog_unsent_comment)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                    }
                })
                .setPositiveButton(R.string.dialog_unsent_comment_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        FragmentActivity activity = getActivity();
                        // A dialog that is no longer attached, or whose activity is another type,
                        // does nothing on confirm.
                        if (activity != null && activity instanceof ActionBarCastActivity) {
                            ((ActionBarCastActivity) activity).getUnsentCommentHandler().clearUnsent();
                        }
                    }
                });
            return builder.create();

        }

    }

    /**
     * updateTitle controls whether the title is updated as well. This file passes true when
     * leaving fullscreen on back and false when applying a saved state.
     */
    public interface FullscreenableVideo {

        void setFullscreen(boolean setFullScreen, boolean updateTitle);
        boolean isFullscreen();

    }

    /**
     * Loads comments for the post page by page and turns each Comment into a CommentView. The post
     * body sits as the list header. It also tracks in-flight child-comment and reply requests by
     * parent comment id.
     */
    public static class CommentsPagedRxAdapter extends HeaderedDataBindingPagedRxAdapter<Response<CommentsPage>, Comment, CommentView, CommentsAdapterCallbacks, ViewDataBinding> {

        /**
         * Child-comment requests keyed by parent comment id. All of them are unsubscribed when the
         * adapter leaves its RecyclerView.
         */
        private final Map<Integer, Subscription> childSubscriptions = new HashMap<>();
        /**
         * Reply requests keyed by parent comment id. This map only tracks them, and detaching the
         * adapter leaves them untouched.
         */
        private final Map<Integer, Subscription> replySubscriptions = new HashMap<>();
        private final APIClientRetrofitInterface apiClient;
        private final SupaPassPlayerApplication application;

        @Override
        protected final CommentView toViewModel(Comment model) {
            return buildRootComment(model);
        }

        @Override
        public final void bindDataBinding(CommentView item, ViewDataBinding binding) {
            attachCommentBinding(item, (CommentItemBinding) binding);
        }

        @Override
        protected PagedAdapter.PageInfo toPageInfo(Object commentsPageRaw) {
            return parsePageInfo((Response<CommentsPage>) commentsPageRaw);
        }

        @Override
        protected final List<Comment> extractItems(Object body) {
            return extractComments((Response<CommentsPage>) body);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public CommentsPagedRxAdapter(SupaPassPlayerApplication app, String tag, Map<Integer, Integer> resourcesForCommentsViewTypes, Integer pageSize,
                               Integer progressViewResourceId, Integer progressViewId, Integer noItemsViewId, Integer noMoreItemsViewId, final CommentsAdapterCallbacks cb,
                               Bundle savedState, APIClientRetrofitInterface retrofit, Integer headerLayoutResource, View header) {

            super(tag, resourcesForCommentsViewTypes, pageSize, progressViewResourceId, progressViewId, noItemsViewId, noMoreItemsViewId, cb, savedState,
                    headerLayoutResource, header);

            this.apiClient = retrofit;
            this.application = app;
        }

        /**
         * The offset comes from the previous page's PageInfo. The request always asks for five
         * comments, whatever pageSize the adapter was given.
         */
        @Override
        protected Observable<Response<CommentsPage>> getPageObservable(int offset) {

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("calling mRetrofit.getCommentsForPostRx(postId: ").append(modelContext.getPostId())
                        .append(", offset: ").append(offset)
                        .append(", pageLimit: 5)...");
            }

            return apiClient.getCommentsForPostRx(modelContext.getPostId(), offset, 5);
        }

        @Override
        protected final PagedAdapter.FooterViewHolder createFooterHolder(View view, int viewType, Integer progressViewId, Integer noItemsViewId) {
            // The footer is tinted with the artist theme's primary colour, read through the
            // callbacks. The theme is null when the artist has no colour.
            ArtistColours colours = modelContext.getBundleSource();
            return new PagedAdapter.ThemedFooterViewHolder(view, viewType, progressViewId, noItemsViewId, colours != null ? colours.primaryColour : null);
        }

        /**
         * Each data-binding row holder is set up once, when created, with application context and
         * this adapter, before any comment is bound to it.
         */
        @Override
        public final BindingViewHolder<CommentView, CommentsAdapterCallbacks> createItemViewHolder(ViewGroup parent, int viewType) {
            BindingViewHolder<CommentView, CommentsAdapterCallbacks> holder = super.createItemViewHolder(parent, viewType);
            if (holder instanceof DataBindingViewHolder) {
                CommentView.defaultSetup.init(application.getApplicationContext(), this, (CommentItemBinding) ((DataBindingViewHolder) holder).getBinding());
            }
            return holder;
        }

        /**
         * Sets the binding's variables before CommentView.bind, so bind can use a fully set up
         * binding.
         */
        private void attachCommentBinding(CommentView commentView, CommentItemBinding commentBinding) {
            commentBinding.setCommentView(commentView);
            commentBinding.setCommentData(this);
            commentView.bind(this, commentBinding);
        }

        /**
         * Works out where the next page starts. A short page ends paging, and a full page takes
         * the next offset from the server.
         */
        protected PagedAdapter.PageInfo parsePageInfo(Response<CommentsPage> page) {

            PagedAdapter.PageInfo ret = new PagedAdapter.PageInfo();

            CommentsPage commentsPage = page.body();

            if (commentsPage != null && commentsPage.getPagination() != null) {

                // For example, with limit 5 and offset 10, a page of 3 items gives offset 13 and
                // no more pages, while a page of 5 takes pagination.next's offset.
                if (commentsPage.getItems().size() < commentsPage.getPagination().current.limit.intValue()) {
                    ret.offset = commentsPage.getPagination().current.offset.intValue() + commentsPage.getItems().size();
                    ret.hasMore = Boolean.FALSE;
                } else {
                    ret.offset = commentsPage.getPagination().next.offset;
                    ret.hasMore = Boolean.TRUE;
                }

            } else {
                // A response without a body or pagination yields null page info, not an empty one.
                ret = null;
            }

            return ret;
        }

        /**
         * Returns null, not an empty list, for a missing response or body.
         */
        private static List<Comment> extractComments(Response<CommentsPage> response) {
            if (response != null && response.body() != null) {
                return response.body().getItems();
            }

            return null;
        }

        /**
         * Returns null for a comment that should not be shown, and lowers the parent's child count
         * each time so the count matches what is listed. A comment with children is kept even when
         * it is empty or deleted, so its replies still have a parent.
         */
        public final CommentView buildCommentView(Comment model, CommentView parentCommentView) {

            final String debugLogPrefix = new StringBuilder().append((parentCommentView == null ? "root" : "child")).append(" comment returned for postId ").append(modelContext.getPostId())
                                                        .append((parentCommentView == null ? " " : " and parent commentId " + parentCommentView.getCommentId() + " "))
                                                        .toString();

            // An empty comment with no replies is dropped.
            if (model.getContent() == null && model.getChildren() == 0) {
                if (classLogger.isDebugEnabled()) {
                    new StringBuilder().append(debugLogPrefix).append("being filtered out due to null content. ").append(model);
                }
                if (parentCommentView != null) {
                    parentCommentView.decrementChildren();
                }
                return null;
            } else if ("Deleted comment".equals(model.getContent()) && model.getChildren() == 0) {
                // A deleted comment is dropped only when it has no replies.
                if (classLogger.isDebugEnabled()) {
                    new StringBuilder().append(debugLogPrefix).append("being filtered out due to content of 'Deleted comment'. ").append(model);
                }
                if (parentCommentView != null) {
                    parentCommentView.decrementChildren();
                }
                return null;
            }

            // A child must belong to this post, by its nid, and must point to its parent, by its
            // pid. Either mismatch drops it.
            if (parentCommentView != null) {

                if (model.getNid() != modelContext.getPostId().intValue()) {

                    if (classLogger.isWarnEnabled()) {
                        classLogger.log("sourceModelToViewModel()",
                                           debugLogPrefix + "was expected to have nid of the postId " + modelContext.getPostId() + " but its nid is: " + model.getNid() + ", excluding it. " + model
                        );
                    }
                    if (parentCommentView != null) {
                        parentCommentView.decrementChildren();
                    }
                    return null;

                }

                if (model.getPid() != parentCommentView.getCommentId()) {

                    if (classLogger.isWarnEnabled()) {
                        classLogger.log("sourceModelToViewModel()",
                                           debugLogPrefix + "was expected to have pid of its parent comment's id " + parentCommentView.getCommentId()
                                           + " but its pid is: " + model.getPid() + ", excluding it. " + model
                        );
                    }
                    if (parentCommentView != null) {
                        parentCommentView.decrementChildren();
                    }
                    return null;

                }

            } else {

                // Root comments only need to belong to this post.
                if (model.getNid() != modelContext.getPostId().intValue()) {

                    if (classLogger.isWarnEnabled()) {
                        classLogger.log("sourceModelToViewModel()",
                                           debugLogPrefix + "was expected to have nid of the postId " + modelContext.getPostId() + " but its nid is: " + model.getNid() + ", excluding it. " + model
                        );
                    }
                    if (parentCommentView != null) {
                        parentCommentView.decrementChildren();
                    }
                    return null;

                }

            }

            // Root comments sit at depth 0 with no parent id. A child sits one level below its
            // parent, so a reply to a depth-1 comment gets depth 2.
            int indentLevel;
            Integer parentCommentId;
            if (parentCommentView == null) {
                indentLevel = 0;
                parentCommentId = null;
            } else {
                indentLevel = parentCommentView.getDepth() + 1;
                parentCommentId = parentCommentView.getCommentId();
            }

            return new CommentView(model, indentLevel, parentCommentId);

        }

        private CommentView buildRootComment(Comment model) {
            return buildCommentView(model, null);
        }

        /**
         * Load errors are only logged, and only for a logged-in user.
         */
        @Override
        protected final void onSubscriberError(Throwable error) {

            if (application.isUserLoggedIn() && commentTraceLogger.isWarnEnabled()) {
                commentTraceLogger.log(
                        "CommentsPagedRxAdapter.onSubscriberError()",
                        "error loading comments for artist ", error
                );
            }

        }

        /**
         * The parent must already be in items, because indexOf matches it with equals. The
         * children are placed directly below it.
         */
        public final void addChildComments(CommentView parent, List<CommentView> newChildren) {

            int parentIndex = items.indexOf(parent);

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("inserting ").append(newChildren.size()).append(" child comments under parent comment parentItemIdx '").append(parentIndex)
                    .append("'...");
            }

            items.addAll(parentIndex + 1, newChildren);

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("calling notifyItemRangeInserted(").append((parentIndex + 1) + 1).append(", ").append(newChildren.size()).append(")...");
            }

            // Adapter positions run one ahead of items because of the header: for a parent at
            // index 3, the children start at index 4, which is adapter position 5.
            notifyItemRangeInserted(parentIndex + 2, newChildren.size());

        }

        /**
         * Places one comment right after the index given, within items.
         */
        private void insertChildComment(int parentItemIdx, CommentView parentComment) {

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("inserting child comment under parent comment parentItemIdx '")
                    .append(parentItemIdx).append("'...");
            }

            items.add(parentItemIdx + 1, parentComment);

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("calling notifyItemRangeInserted(").append((parentItemIdx + 1) + 1).append(", 1)...");
            }

            // Adds 2 to turn the items index into an adapter position: 1 for the slot after the
            // parent and 1 for the header.
            notifyItemRangeInserted(parentItemIdx + 2, 1);

        }

        /**
         * Appends the comment at the end of the list, then refreshes the footer that follows it.
         */
        public final void setRootComment(CommentView rootComment) {

            items.add(rootComment);

            // The +1 for the header and the -1 for the last index cancel out, so this is
            // itemCount() unchanged.
            int newItemAdapterIdx = itemCount() + 1 - 1;

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("after adding new root comment id ").append(rootComment.getCommentId()).append(" to the end of mItems, getmItemsSize(): ").append(itemCount())
                    .append(", getHeaderItemCount(): 1, getItemCount(): ").append(getItemCount())
                    .append(", newItemAdapterIdx: ").append(newItemAdapterIdx);
            }

            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("calling notifyItemInserted(").append(newItemAdapterIdx).append(")...");
            }
            notifyItemInserted(newItemAdapterIdx);

            // Redraw the footer after the new item.
            if (hasHeader()) {

                if (commentTraceLogger.isDebugEnabled()) {
                    new StringBuilder("requesting footer redraw by calling notifyItemChanged(").append(newItemAdapterIdx + 1).append(") - isExtraLastItem(").append(newItemAdapterIdx + 1).append("): ").append(isExtraLastItem(newItemAdapterIdx + 1))
                        .append("...");
                }

                // The slot after the new item is the footer, so it is redrawn to reflect the
                // larger list.
                notifyItemChanged(newItemAdapterIdx + 1);

            }

        }

        /**
         * An unknown parent id gives -1, and the child is then ignored.
         */
        public final void addChildComment(int parentCommentId, CommentView childComment) {

            int parentItemIdx = indexOfCommentId(parentCommentId);

            if (parentItemIdx >= 0) {

                insertChildComment(parentItemIdx, childComment);

            }

        }

        /**
         * Linear scan that returns the first comment with this id, or null.
         */
        public final CommentView findCommentById(int id) {

            for (CommentView comment : items) {
                if (comment.getCommentId() == id) {
                    return comment;
                }
            }

            return null;

        }

        /**
         * Returns an index into items, not an adapter position. Callers add the header offset
         * themselves.
         */
        private int indexOfCommentId(int idToFind) {

            int commentItemIdx = 0;

            for (CommentView item: items) {
                if (item.getCommentId() == idToFind) {
                    return commentItemIdx;
                }
                commentItemIdx++;
            }

            return -1;

        }

        public final CommentsAdapterCallbacks getCallbacks() {
            return modelContext;
        }

        /**
         * A second put for the same parent id replaces the subscription stored before.
         */
        public final void putChildSubscription(Integer parentCommentId, Subscription childCommentSubscription) {
            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("storing subscription for parentCommentId ").append(parentCommentId);
            }
            childSubscriptions.put(parentCommentId, childCommentSubscription);
        }

        public final void removeChildSubscription(Integer parentCommentId) {
            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("clearing subscription for parentCommentId ").append(parentCommentId);
            }
            childSubscriptions.remove(parentCommentId);
        }

        public final boolean hasChildSubscription(Integer parentCommentId) {
            boolean has = childSubscriptions.containsKey(parentCommentId);
            if (commentTraceLogger.isDebugEnabled()) {
                new StringBuilder("subscription for parentCommentId ")
                        .append(parentCommentId)
                        .append(" exists: ").append(has);
            }
            return has;
        }

        /**
         * Unsubscribes every tracked child request and clears the map before the base class
         * handles the detach.
         */
        @Override
        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            if (childSubscriptions.size() > 0) {
                if (commentTraceLogger.isDebugEnabled()) {
                    new StringBuilder("childCommentSubscriptions contains ").append(childSubscriptions.size())
                            .append(" subscriptions to child comment HTTP requests, unsubscribing all...");
                }
                for (Subscription childCommentSubscription : childSubscriptions.values()) {
                    childCommentSubscription.unsubscribe();
                }
                childSubscriptions.clear();
            }
            super.onDetachedFromRecyclerView(recyclerView);
        }

        /**
         * Reply subscriptions are only recorded and removed through these three methods.
         */
        public final boolean hasReplySubscription(Integer parentCommentId) {
            return replySubscriptions.containsKey(parentCommentId);
        }

        public final void putReplySubscription(Integer parentCommentId, Subscription subscription) {
            replySubscriptions.put(parentCommentId, subscription);
        }

        public final void removeReplySubscription(Integer parentCommentId) {
            replySubscriptions.remove(parentCommentId);
        }

        /**
         * Despite the name, it reports whether any comment's reply entry holds non-empty text,
         * which onBackPressed treats as unsent content.
         */
        public final boolean hasChildComments() {

            boolean hasChildren = false;

            for (CommentView childComment : items) {

                if (childComment.getReplyEntry() != null && childComment.getReplyEntry().getText() != null && !childComment.getReplyEntry().getText().isEmpty()) {
                    hasChildren = true;
                    break;
                }

            }

            return hasChildren;

        }

        /**
         * Keeps comments that are still pending across a list refresh. Those the server has not
         * returned yet are appended again at the end.
         */
        @Override
        public final void setCommentItems(List<CommentView> newComments) {

            List<CommentView> pendingComments = new ArrayList<>();

            // Pending comments are collected first and removed in a second loop, so items is never
            // changed while it is being iterated.
            for (CommentView childComment : items) {
                if (childComment.isPending()) {
                    pendingComments.add(childComment);
                }
            }

            for (CommentView pending : pendingComments) {
                items.remove(pending);
            }

            // The base class applies the new list while the pending comments are out of it.
            super.setCommentItems(newComments);

            // A pending comment whose id now comes back from the server is not added again. For
            // example, pending id 42 missing from the new list is appended as a root comment.
            for (CommentView pending : pendingComments) {
                if (findCommentById(pending.getCommentId()) == null) {
                    setRootComment(pending);
                }
            }

        }

    }

    /**
     * For posts without comment paging. It never requests pages, and its page info is always null.
     */
    public static final class SimpleCommentsAdapter extends CommentsPagedRxAdapter {

        @Override
        protected final PagedAdapter.PageInfo toPageInfo(Object commentsPageRaw) {
            return parsePageInfo((Response<CommentsPage>) commentsPageRaw);
        }

        public SimpleCommentsAdapter(SupaPassPlayerApplication app, String tag, Map<Integer, Integer> layouts, final CommentsAdapterCallbacks cb, Bundle savedState, APIClientRetrofitInterface retrofit, Integer headerLayout, View header) {

            // Passes null for the page size and for every progress, empty and end-of-list view id,
            // since there is no paging to show.
            super(app, tag, layouts, null, null, null, null, null, cb, savedState, retrofit, headerLayout, header);

        }

        /**
         * An empty Observable finishes at once with no pages, so no comments are fetched from the
         * network.
         */
        @Override
        protected final Observable<Response<CommentsPage>> getPageObservable(int offset) {
            // No items will be paged in.
            return Observable.empty();
        }

        @Override
        protected final PagedAdapter.PageInfo parsePageInfo(Response<CommentsPage> page) {
            return null;
        }

    }

    /**
     * Puts one fixed header view at adapter position 0, with the header layout id as its view
     * type, whenever headerLayoutId is set. Item positions for the base adapter are then shifted
     * by one.
     */
    public static abstract class HeaderedDataBindingPagedRxAdapter<Response, SourceModel, VM extends Parcelable, ModelContext, VDB extends ViewDataBinding>
            extends BindingItemAdapter<Response, SourceModel, VM, ModelContext, VDB> {

        /**
         * The header is one existing View, which can only have one parent, so a single holder is
         * created and reused.
         */
        private BindingViewHolder cachedHeaderHolder = null;
        protected final Integer headerLayoutId;
        protected final View headerView;
        protected final long headerItemId;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
            bindItemIfNotHeader((BindingViewHolder) holder, position, payloads);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        public HeaderedDataBindingPagedRxAdapter(String tag, Map<Integer, Integer> resourcesForItemViewTypes, Integer pageSize, Integer progressViewResourceId, Integer progressViewId,
                                          Integer noItemsViewId, Integer noMoreItemsViewId, ModelContext callbacks, Bundle savedState,
                                          Integer headerLayoutId, View headerView) {
            super(tag, resourcesForItemViewTypes, pageSize, progressViewResourceId, progressViewId, noItemsViewId, noMoreItemsViewId, callbacks, savedState);

            this.headerLayoutId = headerLayoutId;
            this.headerView = headerView;
            // NO_ID is -1, so the header's id is -2, kept apart from "no id".
            this.headerItemId = RecyclerView.NO_ID - 1;

        }

        @Override
        public BindingViewHolder<VM, ModelContext> createItemViewHolder(ViewGroup parent, int viewType) {

            // Only the header's view type returns the cached holder. Every other type is built by
            // the base adapter.
            if (headerLayoutId != null && headerLayoutId.intValue() == viewType) {

                // Reuse the same header holder once it has been created.
                if (cachedHeaderHolder == null) {
                    cachedHeaderHolder = new BindingViewHolder<>(headerView, headerLayoutId);
                }
                return cachedHeaderHolder;

            } else {
                return super.createItemViewHolder(parent, viewType);
            }

        }

        protected boolean hasHeader() {
            return headerLayoutId != null;
        }

        /**
         * Adds one slot for the header.
         */
        @Override
        public int getItemCount() {
            int superCount = super.getItemCount();
            return headerLayoutId != null ? superCount + 1 : superCount;
        }

        @Override
        protected final VM getItemAt(int position) {

            if (headerLayoutId != null) {

                // Position 0 is the header, which has no view model, so null is returned.
                if (position == 0) {
                    return null;
                }

                if (position < 0 && classLogger.isWarnEnabled()) {
                    classLogger.log("HeaderedDataBindingPagedRxAdapter.getItem()", "called with negative position: " + position, new Throwable());
                }
                // Shifts past the header, so adapter position 1 reads the base item at 0.
                position = position - 1;
            }

            return super.getItemAt(position);
        }

        /**
         * The header's view type is its layout id, and other positions are shifted by one before
         * asking the base adapter.
         */
        @Override
        public int getItemViewType(int position) {

            int viewType;

            if (headerLayoutId != null) {

                if (position == 0) {
                    viewType = headerLayoutId;
                } else {
                    viewType = super.getItemViewType(position - 1);
                }

            } else {
                viewType = super.getItemViewType(position);
            }

            return viewType;
        }

        /**
         * Only position 0 is special-cased, returning the fixed header id.
         */
        @Override
        public long getItemId(int position) {

            long ret;

            if (headerLayoutId != null) {

                if (position == 0) {
                    ret = headerItemId;
                } else {
                    ret = super.getItemId(position);
                }

            } else {
                ret = super.getItemId(position);
            }

            return ret;

        }

        /**
         * The header holder wraps an already-bound view, so binding position 0 is skipped.
         */
        private void bindItemIfNotHeader(BindingViewHolder<VM, ModelContext> holder, int position, List<Object> payloads) {

            if (headerLayoutId != null && position == 0) {
                // The header is not bound.
                return;
            }
            super.onBindViewHolder(holder, position, payloads);

        }

    }

    /**
     * The context each comment adapter is given. onCreateView implements it with calls that read
     * the fragment's current post and artist state.
     */
    public interface CommentsAdapterCallbacks extends BundlesHost {

        Integer getPostId();
        Post.PostType getPostType();
        Integer getSessionUserId();
        ArtistColours getArtistColours();

    }

}
