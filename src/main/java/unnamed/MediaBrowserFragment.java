/*
 * Shows the children of one media id, taken from a MediaBrowserCompat subscription, in a list,
 * grid, RecyclerView or ExpandableListView, with an optional artist hero image on top. init
 * subscribes, may start a Picasso load of the hero image, and may pre-inflate the root view;
 * onCreateView then uses that view, attaches the adapter and shows a spinner until browseCallback
 * fills the adapter. Three flags, mBrowserAdapterDataSet, repopulateAdapter and
 * mOnFragmentReadyForViewingCallPending, link the subscription callback, the image target, a
 * one-second timeout and the lifecycle methods so the listener's onFragmentReady runs at most once
 * per init that returned false. onStart resubscribes through onSearchHidden, onStop unsubscribes
 * and asks for a refill, and pull-to-refresh runs a sync on an io thread. FilteringAdapter turns
 * the flat child list into groups for the expandable case.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.networking.AuthenticationRESTException;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Base fragment which subscribes to the media browser for its media id and
 * shows the loaded children in a list.
 */
public abstract class MediaBrowserFragment extends BrowseListFragment {

    /**
     * Static so the static helpers addHeaderView2 and addFooterView2 can log; FRAMEWORK_LOG below
     * sends reports for failures in onChildrenLoaded and ensureAdapter.
     */
    protected static final DebugLogger LOG = new DebugLogger(MediaBrowserFragment.class.getSimpleName());
    protected static final ErrorReporter FRAMEWORK_LOG = new ErrorReporter(MediaBrowserFragment.class.getSimpleName(), LOG);

    private static final DebugLogger MEDIA_BROWSER_LOG = new DebugLogger(Level.FINE, "mediaBrowserWatch");

    /**
     * Picks where the hero image goes in onRootViewInflated: the parallax app bar on Lollipop and
     * later, a header of the expandable list on earlier versions.
     */
    protected final static boolean LOLLIPOP_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Per-instance logger; init and onCreate label it with the media id so output from several
     * fragments can be told apart.
     */
    private final DebugLogger log = new DebugLogger(Level.WARNING, this);

    /**
     * Key of the media browser subscription; init sets it from getContextualMediaId, and
     * getMediaId2 fills it lazily if it is read before init.
     */
    protected String mediaId;

    /**
     * Filled by loadArtist from the artist's background image URL; null or empty means no hero
     * image is loaded or awaited.
     */
    protected String artistHeroImageUrl = null;

    /** @see #init(Context, MainContentFragment.MediaFragmentListener, Activity, ViewGroup) */
    protected boolean loadHeroImage = false;

    /**
     * Set only after subscribe succeeds in subscribeToMediaBrowser. Cleared by onStop when it
     * unsubscribes, or when the listener has no browser.
     */
    private boolean mSubscribedToMediaBrowser = false;
    /**
     * True once onChildrenLoaded has filled the current adapter; reset to false whenever
     * ensureAdapter may have made a new one. It picks spinner visibility in onCreateView and lets
     * onArtistHeroImageLoaded send the ready callback.
     */
    private boolean mBrowserAdapterDataSet = false;
    /**
     * Set by onStop and before a pull-to-refresh sync so that the next delivery clears and refills
     * the adapter even though mBrowserAdapterDataSet is already true.
     */
    private boolean repopulateAdapter = false;
    /**
     * Set when init returns false; cleared by whichever of onChildrenLoaded, the hero timeout or
     * onArtistHeroImageLoaded sends onFragmentReady first.
     */
    private boolean mOnFragmentReadyForViewingCallPending = false;
    /**
     * Created only through ensureAdapter, so its class matches getAdapterClass; kept across view
     * re-creation so loaded items survive.
     */
    private BrowserAdapter<MediaBrowserCompat.MediaItem> mBrowserAdapter;

    /**
     * When true, onRootViewInflated uses R.id.expandable_list_view and casts the adapter to
     * ExpandableListAdapter instead of using R.id.list_view.
     */
    protected boolean useExpandableList = false;

    /**
     * Kept so onChildrenLoaded can make the footer and header visible once data is present.
     */
    private View mFooterView = null;
    private View headerView = null;
    /**
     * Set at the end of onCreateView; while it is null, a delivery fills the adapter but cannot
     * hide the loading indicator.
     */
    private View mRootView;
    /**
     * The refresh listener is attached only when this is found, so determineListType, reached only
     * from that listener, runs with it set.
     */
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Registered in onSearchHidden and unregistered in onStop, only when a media controller
     * exists; it passes changes on to the base callback and returns early on null metadata.
     */
    private final MediaControllerCompat.Callback metadataCallback = new MediaControllerCompat.Callback() {
        @Override
        public final void onMetadataChanged(final MediaMetadataCompat metadata) {
            if (log.isDebugEnabled()) {
                new StringBuilder("called with metadata: ").append(metadata)
                        .append(metadata != null? ", duration: "+metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION) : "")
                        .append(", calling super.onMetadataChanged(metadata)...");
            }
            super.onMetadataChanged(metadata);
            if (log.isDebugEnabled()) {
            }
            if (metadata == null) {
                return;
            }
        }
    };
    /**
     * Receives the children of the subscribed media id; the service may deliver more than once,
     * for example after a resubscribe or a sync.
     */
    private final MediaBrowserCompat.SubscriptionCallback browseCallback = new MediaBrowserCompat.SubscriptionCallback() {
        @Override
        public final void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
            try {
                MainContentFragment.logMessage("MediaBrowserFragment.onChildrenLoaded()", "called");
                if (log.isDebugEnabled()) {
                    final StringBuilder sb = new StringBuilder("called, parentId: ").append(parentId)
                            .append(", called with children count: ").append(children.size())
                            .append(", mBrowserAdapterDataSet: ").append(mBrowserAdapterDataSet)
                            .append(", repopulateAdapter: ").append(repopulateAdapter)
                            .append(", existing mBrowserAdapter: ").append(mBrowserAdapter)
                            .append(mBrowserAdapter != null ? ", count: " + mBrowserAdapter.getCount() : "")
                            .append(". Thread: ").append(Thread.currentThread().getName());
                    new Throwable();
                }
                // A delivery can arrive before onCreateView has made the adapter, so it is made
                // here with the application context and marked unfilled so the block below fills
                // it.
                if (mBrowserAdapter == null) {
                    if (mBrowserAdapterDataSet && log.isErrorEnabled()) {
                        new StringBuilder("parentId: ").append(parentId)
                                .append(", mBrowserAdapterDataSet is ").append(mBrowserAdapterDataSet)
                                .append(" but mBrowserAdapter is ").append(mBrowserAdapter).append(".");
                        new Throwable();
                    }
                    if (log.isDebugEnabled()) {
                    }
                    ensureAdapter(getPlayerApplication());
                    mBrowserAdapterDataSet = false;
                }
                // Fills only on the first delivery for this adapter or when a refill was asked
                // for; later deliveries leave the list as it is. Example: onStop sets
                // repopulateAdapter, onStart resubscribes, the new delivery clears the old items,
                // adds the new ones and resets the flag.
                if (!mBrowserAdapterDataSet || repopulateAdapter) {
                    repopulateAdapter = false;
                    if (log.isDebugEnabled()) {
                        new StringBuilder("mBrowserAdapterDataSet is false, setting with ").append(children.size()).append(" items ...");
                    }

                    // Clearing first keeps a refill from appending the new children after the old
                    // ones.
                    if (mBrowserAdapter.getCount() > 0) {
                        if (log.isDebugEnabled()) {
                        }
                        mBrowserAdapter.clear();
                    }

                    if (log.isDebugEnabled()) {
                        new StringBuilder("calling mBrowserAdapter.addAll() with ").append(children.size()).append(" items ...");
                    }

                    //noinspection unchecked
                    mBrowserAdapter.addAll(children);

                    if (log.isDebugEnabled()) {
                    }

                    if (mFooterView != null) {
                        if (log.isDebugEnabled()) {
                        }
                        mFooterView.setVisibility(View.VISIBLE);
                    }

                    if (headerView != null) {
                        if (log.isDebugEnabled()) {
                        }
                        headerView.setVisibility(View.VISIBLE);
                    }

                    if (log.isDebugEnabled()) {
                    }
                    // Called once after clear and addAll so the view redraws a single time with
                    // the full list.
                    mBrowserAdapter.notifyDataSetChanged();
                    if (log.isDebugEnabled()) {
                    }
                    mBrowserAdapterDataSet = true;
                }

                // Runs on every delivery, even when the fill was skipped, so the spinner goes away
                // whenever data has arrived.
                if (mRootView != null) {
                    final View viewById = mRootView.findViewById(R.id.media_browse_list_loading_in_progress);
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                }

                // The ready callback must reach the listener once per init3 that returned false.
                // It can come from here, from the timeout timer or from onArtistHeroImageLoaded.
                // Each of them clears mOnFragmentReadyForViewingCallPending before calling
                // onFragmentReady, so whichever runs first wins and the others do nothing.
                if (mOnFragmentReadyForViewingCallPending) {
                    // Waits for the image only when one was asked for, its URL is non-empty and no
                    // bitmap has arrived yet. Example: children arrive first and the image 300 ms
                    // later, so the timer is cancelled in onArtistHeroImageLoaded, which sends the
                    // ready callback; if the image came first, the bitmap is set and the else
                    // branch sends it at once.
                    if (loadHeroImage && artistHeroImageUrl != null && artistHeroImageUrl.length() != 0 && artistHeroImageBitmap == null && artistHeroImageDecodeLock != null) {
                        if (log.isDebugEnabled()) {
                            new StringBuilder("not calling onBrowserFragmentReadyForViewing(): mArtistHeroImageUrl: ").append(artistHeroImageUrl)
                                    .append(", mArtistHeroImageBitmap: '").append(artistHeroImageBitmap)
                                    .append("', mArtistHeroImageDecodeLock: '").append(artistHeroImageDecodeLock)
                                    .append("', artistHeroImagePicassoTarget: '").append(artistHeroImagePicassoTarget).append("'");
                        }
                        // Keeps at most one timer running when children are delivered twice while
                        // still waiting.
                        if (heroImageTimeoutSubscription != null) {
                            heroImageTimeoutSubscription.unsubscribe();
                            heroImageTimeoutSubscription = null;
                        }
                        // Emits once after 1000 ms on the main thread and then completes;
                        // onCompleted sends the ready callback if nothing else has. Example: an
                        // image that takes 3 s leaves the listener called at 1 s, and its later
                        // arrival only sets the bitmap, since the flag is already clear.
                        heroImageTimeoutSubscription = Observable.timer(1000, TimeUnit.MILLISECONDS)
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Subscriber() {
                                    @SuppressWarnings("unchecked")
                                    @Override
                                    public final void onCompleted() {
                                        // timeout reached
                                        if (log.isDebugEnabled()) {
                                            new StringBuilder("hero image timeout reached! mOnFragmentReadyForViewingCallPending: ").append(mOnFragmentReadyForViewingCallPending);
                                        }
                                        if (log.isDebugEnabled()) {
                                            new StringBuilder(" mArtistHeroImageUrl: ").append(artistHeroImageUrl)
                                                    .append(", mArtistHeroImageBitmap: '").append(artistHeroImageBitmap)
                                                    .append("', mArtistHeroImageDecodeLock: '").append(artistHeroImageDecodeLock)
                                                    .append("', artistHeroImagePicassoTarget: '").append(artistHeroImagePicassoTarget).append("'");
                                        }
                                        if (mOnFragmentReadyForViewingCallPending) {
                                            mOnFragmentReadyForViewingCallPending = false;
                                            if (log.isDebugEnabled()) {
                                            }
                                            getMediaFragmentListener().onFragmentReady(MediaBrowserFragment.this);
                                        }
                                    }

                                    // A timer failure is only logged and does not send the ready
                                    // callback.
                                    @Override
                                    public final void onError(final Throwable e) {
                                        if (log.isErrorEnabled()) {
                                            log.error("onChildrenLoaded().heroImageTimeoutSubscription.onError()", "exception", e);
                                        }
                                    }

                                    // The single emission is ignored; the work runs in
                                    // onCompleted, which follows it.
                                    @Override
                                    public final void onNext(final Object o) {
                                    }
                                });
                        if (log.isDebugEnabled()) {
                            new StringBuilder("started timer on hero image for ").append(parentId)
                                    .append(", will move to artist fragment if not loaded in 1000ms: ")
                                    .append(heroImageTimeoutSubscription);
                        }
                    } else {
                        if (log.isDebugEnabled()) {
                        }
                        // Cleared before the call so that a late image callback or timer finds
                        // nothing pending and does not call the listener a second time.
                        mOnFragmentReadyForViewingCallPending = false;
                        MainContentFragment.logMessage("MediaBrowserFragment.onChildrenLoaded()", "no need to wait for hero image, calling onFragmentReadyForViewing()...");
                        getMediaFragmentListener().onFragmentReady(MediaBrowserFragment.this);
                        if (log.isDebugEnabled()) {
                        }
                    }
                } else if (log.isWarnEnabled()) {
                    new Throwable();
                }
            } catch (final Throwable e) {
                // Any failure while filling or calling the listener is reported rather than
                // thrown, so it does not escape into the browser's callback dispatch.
                ErrorReporter.prepare();
                FRAMEWORK_LOG.report("onChildrenLoaded()", "error setting browserAdapter with MediaItems", e);
            }
            if (log.isDebugEnabled()) {
            }
        }

        // A failed load shows a long toast and asks the activity to check for errors the user
        // should see; no ready callback is sent from here.
        @Override
        public final void onError(final String id) {
            if (log.isErrorEnabled()) {
                log.error("fragment.subscriptionCallback.onError()", "err id: " + id, new Throwable());
            }
            Toast.makeText(getActivity(), R.string.error_loading_media, Toast.LENGTH_LONG).show();
            getActionBarCastActivity().checkForUserVisibleErrors(true);
        }
    };

    private final List<Object> pendingCallbacks = new ArrayList<>();

    /**
     * Built by init when an activity and container are given, and handed over exactly once by
     * getInflatedRootView.
     */
    private ViewGroup preInflatedView = null;
    private final ReentrantLock inflateLock = new ReentrantLock();

    /**
     * tryLock in loadArtistHeroImage keeps a second load from starting; the target's callbacks
     * release it. A ReentrantLock is owned by a thread, so the unlock only succeeds on the thread
     * that took the lock.
     */
    protected ReentrantLock artistHeroImageDecodeLock = new ReentrantLock();
    protected Bitmap artistHeroImageBitmap = null;
    /**
     * Holds the Picasso target while a load runs, since Picasso keeps targets only weakly;
     * non-null also means a load is in flight.
     */
    protected Target artistHeroImagePicassoTarget = null;
    protected ImageView heroImageView = null;
    /**
     * The one-second wait started in onChildrenLoaded; cancelled by onArtistHeroImageLoaded or by
     * a newer wait.
     */
    private Subscription heroImageTimeoutSubscription;

    /**
     * Returns true only when it subscribed during this call; false means the flag already said
     * subscribed. The first block clears the flag when the listener has no browser, so the
     * subscribe below runs; a browser that is not connected is only logged and the flag stays set.
     */
    @SuppressWarnings("unchecked")
    private boolean subscribeToMediaBrowser() {

        if (mSubscribedToMediaBrowser) {
            final MediaBrowserCompat existingMediaBrowser = getMediaFragmentListener().getBrowser();
            if (existingMediaBrowser == null) {
                if (log.isErrorEnabled()) {
                    log.error("subscribeToMediaBrowser()", "mSubscribedToMediaBrowser true but getMediaFragmentListener().getMediaBrowser(false) returned null", new Throwable());
                }
                mSubscribedToMediaBrowser = false;
            } else if (!existingMediaBrowser.isConnected()) {
                if (log.isErrorEnabled()) {
                    log.error("subscribeToMediaBrowser()", "mSubscribedToMediaBrowser true but mediaBrowser.isConnected() returned false", new Throwable());
                }
            }
        }

        if (log.isDebugEnabled()) {
            new StringBuilder("mSubscribedToMediaBrowser already: ").append(mSubscribedToMediaBrowser)
                    .append(", mMediaFragmentListener: ").append(getMediaFragmentListener());
        }
        if (!mSubscribedToMediaBrowser) {

            final MediaBrowserCompat mediaBrowser = getMediaFragmentListener().getMediaBrowser();

            if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder().append(getMediaId2()).append(": subscribeToMediaBrowser()");
                new StringBuilder("mediaBrowser.isConnected(): ").append(mediaBrowser.isConnected())
                        .append(", mediaBrowser: '").append(mediaBrowser).append("'");
            }

            // Any earlier subscription for this id is dropped first so the id is not left with two
            // callbacks.
            final String mId = getMediaId2();
            if (mId != null) {
                if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                    new StringBuilder().append(getMediaId2()).append(": subscribeToMediaBrowser()");
                    new StringBuilder("mediaId not null, unsubscribing mediaId '").append(mId)
                            .append("' from media browser...");
                }
                mediaBrowser.unsubscribe(mId);
            } else if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder().append(getMediaId2()).append(": subscribeToMediaBrowser()");
            }

            // Stays false if subscribe throws, so a later call tries again.
            mSubscribedToMediaBrowser = false; // will be overwritten to true if subscribe to mediaBrowser at end

            // (Re)subscribe to mediaBrowser with children callback to update UI:
            if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder().append(getMediaId2()).append(": subscribeToMediaBrowser()");
                new StringBuilder("(re?)subscribing to media browser, getMediaId(): '").append(getMediaId2())
                        .append("', mediaBrowser.isConnected(): ").append(mediaBrowser.isConnected()).append("...");
            }

            // Children for this id now arrive in browseCallback.onChildrenLoaded.
            mediaBrowser.subscribe(getMediaId2(), browseCallback);

            mSubscribedToMediaBrowser = true;
            return true;
        } else {
            if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder().append(getMediaId2()).append(": subscribeToMediaBrowser()");
            }
        }
        return false;
    }

    /**
     * Set loadHeroImage = true in the child class before calling this
     * method to start loading the artist hero image.
     *
     * @param container pass null to skip pre-inflating the root view
     */
    @Override
    public boolean init(final Context context, final MainContentFragment.MediaFragmentListener mediaFragmentListener, final Activity currentActivity, final ViewGroup container) {

        // getMediaId2 fills mediaId from getContextualMediaId here if it is still null; it is read
        // again after super.init below.
        log.setInstanceLabel(getMediaId2());

        if (log.isDebugEnabled()) {
            new Throwable();
        }

        boolean settingHeroImageAsync = false;

        if (log.isInfoEnabled()) {
            log.log(Level.INFO, "MediaBrowserFragment.init()", true, "init()", "called, calling super.init()... called with mediaFragmentListener: " + mediaFragmentListener);
        }
        MainContentFragment.logMessage("MediaBrowserFragment.init()", "called, calling super.init()... called with mediaFragmentListener: " + mediaFragmentListener);

        // Runs before mediaId is read and before the subscribe, so the base class has set up its
        // state first.
        super.init(context, mediaFragmentListener, currentActivity, container);

        MainContentFragment.logMessage("MediaBrowserFragment.init()", "super.init() returned.");

        mediaId = getContextualMediaId();
        if (log.isDebugEnabled()) {
            new StringBuilder("getArgumentContextualMediaId() returned: '").append(mediaId).append("'.");
        }

        MainContentFragment.logMessage("MediaBrowserFragment.init()", "calling subscribeToMediaBrowser()...");
        // True here means children will arrive asynchronously, which makes init return false.
        final boolean justSubscribed = subscribeToMediaBrowser();

        // Subclasses set loadHeroImage, and the URL through loadArtist, before this call;
        // otherwise no image load starts.
        if (loadHeroImage) {
            MainContentFragment.logMessage("MediaBrowserFragment.init()", "calling loadArtistHeroImage()...");
            settingHeroImageAsync = loadArtistHeroImage();
        }

        // pre-inflate the root view
        if (currentActivity != null && container != null) {
            final int rootViewLayoutId = getRootViewLayoutId();
            if (log.isDebugEnabled()) {
                new StringBuilder("calling getInflatedRootView(rootViewLayoutId: ").append(rootViewLayoutId).append(")...");
            }
            preInflatedView = inflateRootViewNow2(currentActivity.getLayoutInflater() /* inflater */, container, rootViewLayoutId);
        }

        if (log.isDebugEnabled()) {
            new StringBuilder("justSubscribed: ").append(justSubscribed).append(", mBrowserAdapter: ").append(mBrowserAdapter).append(", settingHeroImageAsync: ").append(settingHeroImageAsync);
        }

        // Returns true only when no subscription was just made, no adapter exists and no image is
        // loading. Example: a fresh subscribe gives false, and the listener later gets
        // onFragmentReady from one of the three paths.
        if (!justSubscribed && mBrowserAdapter == null && !settingHeroImageAsync) {
            MainContentFragment.logMessage("MediaBrowserFragment.init()", "done, nothing running async, returning true.");
            return true;
        }
        // Set before returning false so the first of the async paths to finish sends the ready
        // callback.
        mOnFragmentReadyForViewingCallPending = true;

        MainContentFragment.logMessage("MediaBrowserFragment.init()", "done, at least one async operation in progress, returning false.");
        return false;
    }

    /**
     * @return true if an async call is running to load the hero image */
    private boolean loadArtistHeroImage() {

        // Starts a load only when the URL is non-empty, no bitmap exists, no target is in flight
        // and the lock is free; otherwise it returns false and nothing new runs.
        if (artistHeroImageUrl != null && artistHeroImageUrl.length() > 0 && artistHeroImageBitmap == null && artistHeroImagePicassoTarget == null && artistHeroImageDecodeLock.tryLock()) {
            artistHeroImagePicassoTarget = new Target() {

                @Override
                public final void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                    if (log.isDebugEnabled()) {
                        new StringBuilder("fetchArtistHeroImageIntoTarget() completed with bitmap ").append(bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : "null");
                    }
                    // The bitmap is stored before the lock is released and before
                    // onArtistHeroImageLoaded runs. That way the method, and any later
                    // onRootViewInflated, can use it.
                    artistHeroImageBitmap = bitmap;
                    // Clearing the target and releasing the lock lets a later call start a new
                    // load.
                    artistHeroImagePicassoTarget = null;
                    artistHeroImageDecodeLock.unlock();

                    onArtistHeroImageLoaded();
                }

                @Override
                public final void onBitmapFailed(final Drawable errorDrawable) {
                    if (log.isDebugEnabled()) {
                    }
                    // On failure the bitmap stays null, but onArtistHeroImageLoaded still runs so
                    // the timer is cancelled and a waiting ready callback can go out.
                    artistHeroImagePicassoTarget = null;
                    artistHeroImageDecodeLock.unlock();

                    onArtistHeroImageLoaded();
                }

                @Override
                public final void onPrepareLoad(final Drawable placeHolderDrawable) {
                    if (log.isDebugEnabled()) {
                    }
                }
            };

            if (log.isDebugEnabled()) {
                new StringBuilder("calling fetchArtistHeroImageIntoTarget('").append(artistHeroImageUrl).append("')...");
            }
            final String whatMethodDoesThis = "MediaBrowserFragment.loadArtistHeroImage()";
            MainContentFragment.logMessage(whatMethodDoesThis, "calling picasso.fetchArtistHeroImageIntoTarget(anonymous Target which calls onArtistHeroImageLoaded())...");
            // Results come back through the target above.
            getPlayerApplication().getPicassoImageLoader().loadIntoTarget(artistHeroImageUrl, artistHeroImagePicassoTarget);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Label is quoted so an empty or null media id shows up plainly in log output.
        log.setInstanceLabel("'"+getContextualMediaId()+"'");
    }

    @Override
    public void onResume() {
        MainContentFragment.logMessage("MediaBrowserFragment.onResume()", "called");
        super.onResume();
        if (log.isInfoEnabled()) {
            log.info("onResume()", "done.");
        }
        logTimed("MediaBrowserFragment.onResume()", "done.");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Makes the adapter if needed, takes the pre-inflated or a new root view, wires the list to
     * the adapter and shows the spinner until data has been set.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        MainContentFragment.logMessage("MediaBrowserFragment.onCreateView()", "called");
        if (log.isInfoEnabled()) {
            new StringBuilder("called, ALWAYS_RECREATE_ADAPTER_ON_VIEW: false, mBrowserAdapter: ").append(mBrowserAdapter)
                    .append(", mSubscribedToMediaBrowser: ").append(mSubscribedToMediaBrowser)
                    .append(", mBrowserAdapterDataSet: ").append(mBrowserAdapterDataSet)
                    .append(", view container: ").append(container);
        }

        // The base view is not used; the root view returned below is made by this class.
        super.onCreateView(inflater, container, savedInstanceState);

        // Uses the application context so the adapter, which outlives the view, does not hold the
        // activity.
        if (mBrowserAdapter == null) {
            ensureAdapter(getActivity().getApplicationContext());
            mBrowserAdapterDataSet = false;
        }

        final int rootViewLayoutId = getRootViewLayoutId();

        if (log.isDebugEnabled()) {
            new StringBuilder("calling getInflatedRootView(rootViewLayoutId: ").append(rootViewLayoutId).append(")...");
        }
        final ViewGroup rootView = (ViewGroup) getInflatedRootView(inflater /* inflater */, container, rootViewLayoutId);

        MainContentFragment.logMessage("MediaBrowserFragment.onCreateView()", "calling onRootViewInflated(" + rootView + ")...");
        onRootViewInflated(rootView, inflater);
        MainContentFragment.logMessage("MediaBrowserFragment.onCreateView()", "onRootViewInflated(" + rootView + ") returned.");

        // Stored only after wiring, so a delivery that comes during onRootViewInflated leaves the
        // spinner alone.
        mRootView = rootView;

        final View mediaBrowseListLoadingInProgress = mRootView.findViewById(R.id.media_browse_list_loading_in_progress);

        // An adapter filled before the view existed, for example kept from an earlier view, hides
        // the spinner at once.
        if (!mBrowserAdapterDataSet) {
            if (mediaBrowseListLoadingInProgress != null) {
                mediaBrowseListLoadingInProgress.setVisibility(View.VISIBLE);
            }
        } else if (mediaBrowseListLoadingInProgress != null) {
            mediaBrowseListLoadingInProgress.setVisibility(View.GONE);
        }

        MainContentFragment.logMessage("MediaBrowserFragment.onCreateView()", "done.");

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MainContentFragment.logMessage("MediaBrowserFragment.onViewCreated()", "done.");
    }

    @Override
    public void onViewStateRestored(final Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The pre-inflated view is handed out once and the field cleared, so a later onCreateView,
     * after the view was destroyed, inflates a new one.
     */
    private final View getInflatedRootView(final LayoutInflater inflater, final ViewGroup container, final int rootViewLayoutId) {
        if (log.isDebugEnabled()) {
            new StringBuilder("called, container: ").append(container);
        }

        if (preInflatedView == null) {
            MainContentFragment.logMessage("MediaBrowserFragment.getInflatedRootView()", "preInflatedView not set, inflating now...");
            final ViewGroup inflateRootViewNow = inflateRootViewNow2(inflater, container, rootViewLayoutId);

            MainContentFragment.logMessage("MediaBrowserFragment.getInflatedRootView()", "inflateRootViewNow() returned.");
            return inflateRootViewNow;
        } else {
            final ViewGroup cachedPreInflatedView = preInflatedView;
            preInflatedView = null;
            return cachedPreInflatedView;
        }
    }

    /**
     * The container only supplies layout parameters; attaching is left to the fragment manager.
     */
    private static ViewGroup inflateRootViewNow2(final LayoutInflater inflater, final ViewGroup container, final int rootViewLayoutId) {
        MainContentFragment.logMessage("MediaBrowserFragment.inflateRootViewNow()", "called");
        return (ViewGroup) inflater.inflate(rootViewLayoutId, container, false /* attachToContainer */);
    }

    /**
     * Order matters: the header goes first, then the hero image, then the footer, and the adapter
     * last, because headers and footers added after the adapter have no effect on KitKat and
     * earlier. mBrowserAdapter must be non-null here, as onCreateView ensures. The return value is
     * not used by onCreateView.
     */
    private final View onRootViewInflated(final ViewGroup rootView, final LayoutInflater layoutInflater) {

        // Boxed from the int of getFooterLayoutId, so it is non-null in this call and the footer
        // branches below run.
        final Integer footerLayoutId = getFooterLayoutId();

        onInflateHeader(rootView, layoutInflater);

        // Before Lollipop the layout must hold R.id.expandable_list_view even when
        // useExpandableList is false, since the image is added as its header.
        if (loadHeroImage) {
            if (LOLLIPOP_OR_LATER) {
                final ViewGroup appBarLayout = (ViewGroup) rootView.findViewById(R.id.parallax_appbar);
                appBarLayout.setVisibility(View.VISIBLE);
            }
            if (log.isDebugEnabled()) {
                new StringBuilder("setting up hero image - url: ").append(artistHeroImageUrl);
            }
            if (artistHeroImageUrl != null && artistHeroImageUrl.length() > 0) {
                heroImageView = null;
                if (LOLLIPOP_OR_LATER) {
                    heroImageView = (ImageView) rootView.findViewById(R.id.artist_hero_image_parallax);
                } else {
                    final ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view);
                    // Adds the image only when the list has no header yet, so a second call on the
                    // same view does not stack images.
                    if (expandableListView.getHeaderViewsCount() == 0) {
                        heroImageView = new ImageView(getContext());
                        final Integer maxHeroImageDecodeSize = getPlayerApplication().getPicassoImageLoader().getScreenHeight();
                        // Full width and at most the screen height; both values are given, so
                        // setHeaderFooterView takes nothing from the view's own layout parameters.
                        setHeaderFooterView(true, heroImageView, expandableListView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, maxHeroImageDecodeSize);
                    } else if (log.isErrorEnabled()) {
                        log.error("onRootViewInflated()", "listView header already set: " + expandableListView.getHeaderViewsCount(), new Throwable());
                    }
                }
                if (heroImageView != null) {
                    // A bitmap that finished before the view existed is shown directly; otherwise
                    // Picasso loads straight into the view.
                    if (artistHeroImageBitmap != null) {
                        heroImageView.setImageBitmap(artistHeroImageBitmap);
                    } else {
                        getPlayerApplication().getPicassoImageLoader().loadHeroImage(artistHeroImageUrl, heroImageView);
                    }
                } else {
                    if (log.isDebugEnabled()) {
                        new Throwable();
                    }
                }
            }
        }

        if (!useExpandableList) {
            final ViewGroup listView = (ViewGroup) rootView.findViewById(R.id.list_view);
            // Without R.id.list_view the adapter is not attached and the method returns null.
            if (listView == null) {
                if (log.isErrorEnabled()) {
                    log.error("onRootViewInflated()",
                            "rootView.findViewById(R.id.list_view: 2132017459) returned null. rootView: " + rootView, new Throwable());
                }
                return null;
            }
            listView.setVisibility(View.VISIBLE);
            if (footerLayoutId != null) {
                // The footer is added before the adapter is set below. setHeaderFooterView logs
                // the reverse order because it has no effect on KitKat and earlier.
                if (listView instanceof AbsListView) {
                    // For a GridViewWithHeaderAndFooter an empty, hidden FrameLayout is also added
                    // as a header after the footer.
                    createFooterView(layoutInflater, footerLayoutId, rootView, (AbsListView) listView);
                    if (listView instanceof GridViewWithHeaderAndFooter) {
                        final FrameLayout footerView = new FrameLayout(getContext());
                        footerView.setVisibility(View.GONE);
                        ((GridViewWithHeaderAndFooter) listView).addHeaderView(footerView);
                    }
                } else if (listView instanceof RecyclerView) {
                    // RecyclerView has no header or footer support here, so the footer is skipped
                    // and only logged.
                    if (log.isWarnEnabled()) {
                        new StringBuilder("footerLayoutId is set and listView is of unexpected class, cannot set header/footer. listView: '").append(listView).append("', footerLayoutId: ").append(footerLayoutId);
                        new Throwable();
                    }
                } else if (log.isErrorEnabled()) {
                    log.error("onRootViewInflated()", "footerLayoutId is set and listView is of unexpected class, cannot set header/footer. listView: '" + listView + "', footerLayoutId: " +
                            footerLayoutId, new Throwable());
                }
            }
            final Object listViewAdapter;
            if (listView instanceof AbsListView) {
                listViewAdapter = ((AbsListView) listView).getAdapter();
            } else if (listView instanceof RecyclerView) {
                listViewAdapter = ((RecyclerView) listView).getAdapter();
            } else {
                if (log.isErrorEnabled()) {
                    log.error("onRootViewInflated()", "listView is of unexpected type, cannot check adapter: " + listView, new Throwable());
                }
                return null;
            }
            // The adapter is set only when the list holds a different one, so a view wired before
            // keeps its position. The cast needs the adapter to also be a ListAdapter or a
            // RecyclerView.Adapter matching the view.
            if (!mBrowserAdapter.equals(listViewAdapter)) {
                if (log.isDebugEnabled()) {
                    new StringBuilder("mBrowserAdapter set but is not set in the listView, setting it now: ").append(mBrowserAdapter).append(mBrowserAdapter != null ? ", count: " + mBrowserAdapter.getCount() : "");
                }
                if (listView instanceof AbsListView) {
                    ((AbsListView) listView).setAdapter((ListAdapter) mBrowserAdapter);
                } else if (listView instanceof RecyclerView){
                    ((RecyclerView) listView).setAdapter((RecyclerView.Adapter) mBrowserAdapter);
                }
            } else {
                if (log.isDebugEnabled()) {
                    new StringBuilder("mBrowserAdapter already set in the listView: ").append(mBrowserAdapter);
                }
            }
        } else {
            // The footer goes in before the adapter, following the order explained above.
            final ExpandableListView expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view);

            createFooterView(layoutInflater, footerLayoutId, rootView, expandableListView);
            expandableListView.setVisibility(View.VISIBLE);

            if (!mBrowserAdapter.equals(expandableListView.getAdapter())) {
                if (log.isDebugEnabled()) {
                    new StringBuilder("mBrowserAdapter is not set in the expandableListView, setting it now: ").append(mBrowserAdapter);
                }
                final ExpandableListAdapter expandableListAdapter = ((ExpandableListAdapter) mBrowserAdapter);
                expandableListView.setAdapter(expandableListAdapter);
                // Groups are expanded when there are at most two and collapsed otherwise, and only
                // when the adapter is first set. Example: two groups are both expanded, three are
                // all collapsed, and an adapter still empty at this point has zero groups, so
                // nothing changes.
                final boolean tooManyGroupsToExpandExceptFirst = expandableListAdapter.getGroupCount() > 2;
                for (int groupIndex = 0; groupIndex < expandableListAdapter.getGroupCount(); groupIndex++) {
                    if (!tooManyGroupsToExpandExceptFirst) {
                        expandableListView.expandGroup(groupIndex);
                    } else {
                        expandableListView.collapseGroup(groupIndex);
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    new StringBuilder("mBrowserAdapter already set in the expandableListView: ").append(mBrowserAdapter);
                }
            }
        }

        // Missing in some layouts, in which case pull-to-refresh is not offered.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        if (swipeRefreshLayout != null) {
            // Pulling down runs a full sync, and the subscriber in determineListType stops the
            // spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public final void onRefresh() {
                    getPlayerApplication().logAnalyticsEvent(Analytics.AnalyticsEvent.manual_sync_requested);
                    determineListType(getMediaId2());
                }
            });
            swipeRefreshLayout.setColorSchemeResources(R.color.global_channel_colour);
        }

        return rootView;
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (SupaPassPlayerApplication.OPTIONS_MENU_LOG.isDebugEnabled()) {
        }
        if (log.isDebugEnabled()) {
            new StringBuilder("called on MediaBrowserFragment for mediaId '").append(getMediaId2()).append("'...");
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The settings menu shows only at the root media id.
     */
    @Override
    public final boolean shouldShowSettingsMenu() {
        return IdParser.isRoot(getMediaId2());
    }

    /**
     * Replaces an adapter whose exact class differs from getAdapterClass, so even a subclass
     * counts as a mismatch and is reported. Callers set mBrowserAdapterDataSet to false after
     * this, since a new adapter is empty.
     */
    private void ensureAdapter(final Context context) {
        final Class<? extends BrowserAdapter> adapterClass = getAdapterClass();
        if (mBrowserAdapter != null && mBrowserAdapter.getClass() != adapterClass) {
            ErrorReporter.prepare();
            FRAMEWORK_LOG.report("createAdapter()", "mBrowserAdapter is already set, ALWAYS_RECREATE_ADAPTER_ON_VIEW is 'false', " +
                    "and mBrowserAdapter is not a '" + adapterClass + "' but: " + mBrowserAdapter, new Throwable());
            mBrowserAdapter = null;
        }

        if (mBrowserAdapter == null) {
            mBrowserAdapter = newAdapter(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the inflated footer, or null when no layout id is given or inflation yields nothing.
     */
    private final View createFooterView(final LayoutInflater layoutInflater, final Integer footerLayoutId, final ViewGroup rootView, final AbsListView listView) {
        if (footerLayoutId != null) {
            // Inflating against rootView gives the footer layout parameters without attaching it.
            // setHeaderFooterView relies on those parameters.
            final View footerView = layoutInflater.inflate(footerLayoutId /* resource */, rootView /* root */, false /* attachToRoot */);
            // setHeaderFooterView records it in mFooterView so onChildrenLoaded can make it
            // visible.
            if (footerView != null) {
                setHeaderFooterView(false, footerView, listView, null /* width */, null /*height*/);
            } else if (log.isErrorEnabled()) {
                log.error("onCreateView()", "footerView with mLayoutId '" + footerLayoutId + "' did not inflate");
            }
            return footerView;
        } else {
            if (log.isDebugEnabled()) {
                new StringBuilder("footerView set or footerLayoutId not set, footerLayoutId: ").append(footerLayoutId);
            }
        }
        return null;
    }

    /**
     * @param widthParam To keep existing value, set to null
     * @param heightParam To keep existing value, set to null
     */
    private void setHeaderFooterView(final boolean isHeader, final View footerView, final AbsListView listView, Integer widthParam, Integer heightParam) {

        // A null view is only logged and nothing is added.
        if (footerView != null) {
            if (listView.getAdapter() != null && log.isErrorEnabled()) {
                log.error("setHeaderFooterView()", "called when listView's adapter is already set, will not take effect <= KitKat", new Throwable());
            }

            // Null sizes are taken from the view's current layout parameters. Example: a footer
            // inflated as MATCH_PARENT by WRAP_CONTENT keeps both values, while the hero image
            // passes both sizes and reads neither.
            if (widthParam == null || heightParam == null) {
                final ViewGroup.LayoutParams initialLayoutParams = footerView.getLayoutParams();
                if (widthParam == null) {
                    widthParam = initialLayoutParams.width;
                }
                if (heightParam == null) {
                    heightParam = initialLayoutParams.height;
                }
            }
            // List children need AbsListView.LayoutParams, so the parameters are rebuilt in that
            // type.
            footerView.setLayoutParams(new AbsListView.LayoutParams(widthParam, heightParam));

            if (log.isDebugEnabled()) {
                new StringBuilder("set new ").append(isHeader ? "header" : "footer").append(" view's new layoutParams: '")
                        .append(footerView.getLayoutParams()).append("', setting as listView's ").append(isHeader ? "header" : "footer").append("...");
            }

            // The field is set even when the list type cannot take the view and the add is only
            // logged.
            if (isHeader) {
                addHeaderView2(listView, footerView);
                headerView = footerView;
            } else {
                addFooterView2(listView, footerView);
                mFooterView = footerView;
            }
        } else if (log.isErrorEnabled()) {
            log.error("setHeaderFooterView()", "called with null view", new Throwable());
        }
    }

    /**
     * Only ListView and GridViewWithHeaderAndFooter take headers here; any other AbsListView is
     * logged and left without it.
     */
    private static final void addHeaderView2(final AbsListView listView, final View headerView) {
        if (listView instanceof ListView) {
            ((ListView) listView).addHeaderView(headerView);
        } else if (listView instanceof GridViewWithHeaderAndFooter) {
            ((GridViewWithHeaderAndFooter) listView).addHeaderView(headerView);
        } else if (LOG.isErrorEnabled()) {
            LOG.error("addHeaderView()", "called with unexpected AbsListView type: " + listView);
        }
    }

    /**
     * Same rule as addHeaderView2, for footers.
     */
    private static final void addFooterView2(final AbsListView listView, final View footerView) {
        if (listView instanceof ListView) {
            ((ListView) listView).addFooterView(footerView);
        } else if (listView instanceof GridViewWithHeaderAndFooter) {
            ((GridViewWithHeaderAndFooter) listView).addFooterView(footerView);
        } else if (LOG.isErrorEnabled()) {
            LOG.error("addFooterView()", "called with unexpected AbsListView type: " + listView);
        }
    }

    /**
     * Subscribes again, through onSearchHidden, when the browser is already connected; if it is
     * not, nothing in this method subscribes. The options menu is set up and the screen is tracked
     * when visible.
     */
    @Override
    public void onStart() {
        if (log.isInfoEnabled()) {
            new StringBuilder("called. getMediaId(): '")
                    .append(getMediaId2()).append("', mBrowserAdapter: '")
                    .append(mBrowserAdapter).append(mBrowserAdapter != null ? ", count: " + mBrowserAdapter.getCount() : "")
                    .append("', mBrowserAdapterDataSet: '")
                    .append(mBrowserAdapterDataSet).append("', mSubscribedToMediaBrowser: '").append(mSubscribedToMediaBrowser).append("'");
        }
        // Fetched before super.onStart; the connection state is read after it.
        final MediaBrowserCompat mediaBrowser = getMediaFragmentListener().getMediaBrowser();

        super.onStart();

        if (mediaBrowser.isConnected()) {
            if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder("MediaBrowserFragment(").append(getMediaId2()).append(").onStart()");
            }
            // Subscribes if needed and registers the metadata callback.
            onSearchHidden();
        } else if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
            new StringBuilder("MediaBrowserFragment.onStart(").append(getMediaId2()).append(")");
        }

        if (log.isDebugEnabled()) {
            new StringBuilder().append(IdParser.isRoot(getMediaId2()) ? "showing" : "hiding").append(" options menu for MediaBrowserFragment for mediaId '").append(getMediaId2()).append("'");
        }
        setHasOptionsMenu(IdParser.isRoot(getMediaId2()));

        // Only tracks the screen when this fragment is the one the user sees.
        if (getUserVisibleHint()) {
            SupaPassPlayerApplication.trackScreenView();
        }
    }

    /**
     * Unsubscribes, removes the metadata callback and asks for a refill on the next delivery, so a
     * resubscribe in onStart replaces the list.
     */
    @Override
    public void onStop() {
        super.onStop();

        final MediaBrowserCompat mediaBrowser = getMediaFragmentListener().getBrowser(); // for matching with subscribe above

        if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
            new StringBuilder("MediaBrowserFragment(").append(getMediaId2()).append(").onStop()");
            new StringBuilder("getExistingMediaBrowser() returned: ").append(mediaBrowser);
        }

        // Unsubscribes only while connected, with a media id, and either in plain fragment mode or
        // in retain mode when not changing configuration; a rotation in retain mode keeps the
        // subscription and the flag.
        if (mediaBrowser != null && mediaBrowser.isConnected()) {

            if (getMediaId2() != null && (SupaPassPlayerApplication.fragmentMode == SupaPassPlayerApplication.FragmentMode.FRAGMENT ||
                    (SupaPassPlayerApplication.fragmentMode == SupaPassPlayerApplication.FragmentMode.FRAGMENT_RETAIN_ON_CONFIGURATION_CHANGE && !getActivity().isChangingConfigurations()))) {

                if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                    new StringBuilder("MediaBrowserFragment.onStop(").append(getMediaId2()).append(")");
                    new StringBuilder("calling mediaBrowser.unsubscribe(mediaId '").append(getMediaId2())
                            .append("') on mediaBrowser: ").append(mediaBrowser);
                }
                mediaBrowser.unsubscribe(getMediaId2());

                mSubscribedToMediaBrowser = false;
            }
        }

        if (getMediaController() != null) {
            getMediaController().unregisterCallback(metadataCallback);
        }
        // Set even when the subscription was kept, so any next delivery refills the adapter.
        repopulateAdapter = true;
    }

    /**
     * Runs a full sync for pull-to-refresh; the mediaId argument is not used. Offline it turns on
     * the automatic connectivity error and stops the spinner without syncing.
     */
    private void determineListType(final String mediaId) {

        if (log.isDebugEnabled()) {
            new StringBuilder("isInternetAvailable(): ").append(getPlayerApplication().getInternetAvailabilityChecker().isInternetAvailable());
        }
        if (getPlayerApplication().getInternetAvailabilityChecker().isInternetAvailable()) {
            // The sync makes the service deliver the children again, and that delivery replaces
            // the list.
            repopulateAdapter = true;
            // The sync runs on an io thread through subscribeOn; success emits one null item, and
            // any exception is passed to onError.
            final Observable observable = Observable.create(new Observable.OnSubscribe() {

                @Override
                public final void call(final Object subscriber) {
                    refreshMusic((Subscriber) subscriber);
                }

                private void refreshMusic(final Subscriber subscriber) {
                    try {
                        getPlayerApplication().sync(true /* refresh */, null, null);
                        subscriber.onNext(null);
                    } catch (final Throwable e) {
                        subscriber.onError(e);
                    }
                }
            });
            // Runs on the main thread through observeOn, so it may touch the refresh layout and
            // show toasts.
            final Subscriber doneSubscriber = new Subscriber() {
                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onNext(final Object refereshDoneAction) {
                    refreshDone();
                }

                @Override
                public final void onError(final Throwable e) {
                    // The spinner stops on any failure; an authentication failure also shows a
                    // toast and marks the user logged out, other failures are only logged.
                    swipeRefreshLayout.setRefreshing(false);
                    if (e != null && e instanceof AuthenticationRESTException) {
                        if (log.isWarnEnabled()) {
                        }
                        Toast.makeText(getContext().getApplicationContext(), R.string.toast_sync_auth_error, Toast.LENGTH_LONG).show();
                        getPlayerApplication().setLoggedIn(false, "auth fail during sync from pull-to-refresh");
                    } else if (log.isErrorEnabled()) {
                        log.error("refreshMusicAsync()", "sync on pull-down failed", e);
                    }
                }

                private void refreshDone() {
                    if (log.isDebugEnabled()) {
                    }
                    swipeRefreshLayout.setRefreshing(false);
                }
            };
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(doneSubscriber);
        } else {
            getActionBarCastActivity().setAutoShowNoConnectivityError(true);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Keeps the previous URL when there is no artist; the base loadArtist runs first so getArtist
     * has a value to read.
     */
    @Override
    protected final void loadArtist() {
        super.loadArtist();
        final Artist currentArtist = getArtist();
        if (currentArtist != null) {
            artistHeroImageUrl = currentArtist.backgroundImageURLString;
        }
    }

    /**
     * Cancels the timeout, shows the bitmap if both it and the image view exist, and sends the
     * ready callback only when the adapter is filled and a call is pending. If the children are
     * not there yet, onChildrenLoaded sends it later: at once when a bitmap arrived, or after the
     * one-second timer when the load failed and the bitmap is still null.
     */
    private void onArtistHeroImageLoaded() {
        if (log.isDebugEnabled()) {
            new StringBuilder("called.")
                    .append(" mOnFragmentReadyForViewingCallPending: ").append(mOnFragmentReadyForViewingCallPending)
                    .append(", heroImageTimeoutSubscription: ").append(heroImageTimeoutSubscription);
        }

        if (heroImageTimeoutSubscription != null) {
            if (log.isDebugEnabled()) {
                new StringBuilder("unsubscribing heroImageTimeoutSubscription: ").append(heroImageTimeoutSubscription);
            }
            heroImageTimeoutSubscription.unsubscribe(); // cancel timer
            heroImageTimeoutSubscription = null;
        }

        if (artistHeroImageBitmap != null && heroImageView != null) {
            heroImageView.setImageBitmap(artistHeroImageBitmap);
        }

        if (mBrowserAdapterDataSet) {
            if (log.isDebugEnabled()) {
                new StringBuilder("mBrowserAdapterDataSet is true, calling MediaFragmentListener.onFragmentReadyForViewing()... mOnFragmentReadyForViewingCallPending: ").append(mOnFragmentReadyForViewingCallPending);
            }
            if (!mOnFragmentReadyForViewingCallPending) {
                if (log.isDebugEnabled()) {
                    new Throwable();
                }
            }
            if (mOnFragmentReadyForViewingCallPending) {
                mOnFragmentReadyForViewingCallPending = false;
                // With no listener the pending flag is still cleared, so no later path calls it.
                if (getMediaFragmentListener() != null) {
                    MainContentFragment.logMessage("MediaBrowserFragment.onArtistHeroImageLoaded()", "mBrowserAdapterDataSet is true, calling MediaFragmentListener().onFragmentReadyForViewing()");
                    getMediaFragmentListener().onFragmentReady(this);
                    MainContentFragment.logMessage("MediaBrowserFragment.onArtistHeroImageLoaded()", "MediaFragmentListener().onFragmentReadyForViewing() returned.");
                }
            }
        }
    }

    /**
     * subscribeToMediaBrowser does nothing when a subscription is already in place. Both steps
     * are skipped while the fragment is detached.
     */
    @Override
    public final void onSearchHidden() {
        super.onSearchHidden();

        // Subscribing, or confirming a subscription already in place, is the work onStart relies
        // on when the browser is connected.
        if (!isDetached()) {
            subscribeToMediaBrowser();

            if (getMediaController() != null) {
                getMediaController().registerCallback(metadataCallback);
            }
        }
    }

    /**
     * The same fixed string is the tag find uses to look the fragment up.
     */
    @Override
    public final String getTitle() {
        return "supapassplayer_main_fragment_mediabrowser";
    }

    /**
     * Returns null when no fragment has that tag; a fragment of another type under the tag fails
     * the cast.
     */
    public static MediaBrowserFragment find(final FragmentActivity fragmentActivity) {
        return (MediaBrowserFragment) fragmentActivity.getSupportFragmentManager().findFragmentByTag("supapassplayer_main_fragment_mediabrowser");
    }

    /**
     * Lazy so callers that run before init, such as onCreate, still get the contextual id.
     */
    protected final String getMediaId2() {
        if (mediaId == null) {
            mediaId = getContextualMediaId();
        }
        return mediaId;
    }

    @Override
    public final String getSearchHint() {
        // No hint at the root; elsewhere the media id itself is the hint.
        return IdParser.isRoot(getMediaId2()) ? null : getMediaId2();
    }

    /**
     * Screen tracking runs only for fragments that are not the main one; for a main fragment the
     * call is logged as an error.
     */
    @Override
    public final void onNextPage() {
        super.onNextPage();
        if (!isMainFragment()) {
            final String screenName = updateTitle2();
            if (log.isDebugEnabled()) {
                new StringBuilder("tracking Google Analytics screen '").append(screenName).append("'...");
            }
            SupaPassPlayerApplication.trackScreenView();
        } else if (log.isErrorEnabled()) {
            log.error("onPageSelected()", "why is onPageSelected() called for a main fragment?", new Throwable());
        }
    }

    /**
     * @return layout id of the list footer
     */
    protected int getFooterLayoutId() {
        // Default footer; subclasses may return another layout id.
        return R.layout.media_list_footer_generic;
    }

    /**
     * Called first in onRootViewInflated, before the hero image and footer are added.
     */
    protected abstract void onInflateHeader(ViewGroup container, LayoutInflater inflater);

    /** @return must include a list view with id {@code R.id.list_view} or an {@link android.widget.ExpandableListView} with id {@code R.id.expandable_list_view}. */
    protected abstract int getRootViewLayoutId();

    /**
     * Returns the screen name that onNextPage tracks.
     */
    protected abstract String updateTitle2();

    /**
     * Called from ensureAdapter; the result should be of getAdapterClass, or the next
     * ensureAdapter call replaces it, and should also be the view's adapter type for the casts in
     * onRootViewInflated.
     */
    protected abstract BrowserAdapter newAdapter(Context context);

    protected abstract Class<? extends BrowserAdapter> getAdapterClass();

    /**
     * The calls onChildrenLoaded makes to refill the list: count, clear, addAll, then a single
     * change notification.
     */
    public interface BrowserAdapter<T> {

        int getCount();

        void addAll(Collection<? extends T> collection);

        void clear();

        void notifyDataSetChanged();
    }

    public void getArtistJson() {}

    public void clearSearchView() {}

    /**
     * Turns a flat list of media items into groups, using a Filter to decide which item starts a
     * group.
     */
    public abstract static class FilteringAdapter<T> extends ExpandableGroupAdapter<T, T> implements BrowserAdapter<T> {

        /**
         * Must be set before addAll, which calls it for every item.
         */
        private Filter filter;

        public final void setFilter(final Filter filter) {
            this.filter = filter;
        }

        @Override
        public void addAll(final Collection<? extends T> collection) {
            // Items before the first group are added with a null group. Example: [G1, a, b, G2, c]
            // gives G1 with a and b and G2 with c, while [a, G1] adds a under null and then G1.
            // Items are appended; clearing is left to the caller.
            T currentGroup = null;

            for (T object : collection) {

                if (this.filter.isGroup(object)) {
                    addGroup(object);
                    currentGroup = object;
                } else {
                    addChild(currentGroup, object);
                }
            }
        }

        /**
         * Gives subclasses the application singleton without needing a context.
         */
        protected static SupaPassPlayerApplication getApp() {
            return SupaPassPlayerApplication.getInstance();
        }
    }

    /**
     * Used by FilteringAdapter.addAll for each item in the order delivered.
     */
    public interface Filter<T> {

        /** @return true if the item starts a new group */
        boolean isGroup(T t);
    }
}
