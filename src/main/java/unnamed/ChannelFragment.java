/*
 * Shows one artist's channel as a tabbed ViewPager whose pages are child fragments built by
 * FragmentCreator objects. init may run before the fragment is attached: it can inflate the layout
 * early and pre-create the stream page, and onCreateView later reuses both instead of building
 * them again. The list of creators comes from the artist's configured tabs when the application
 * has them, otherwise from the boolean arguments, and a subscription-status stream later moves the
 * info tab between the two ends of that list. The inner adapter names each page's fragment by its
 * creator id, so pages keep their fragments when the list is reordered. The class also stands
 * between its child media fragments and its own listener, relaying their calls upward.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.config.model.Tab;
import com.supapass.android.player.config.model.TabType;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Acts as its own pager's page-change listener and as the MediaFragmentListener handed to the
 * pre-created stream fragment's init, so that fragment's readiness report comes back through this
 * class.
 */
public final class ChannelFragment extends MainContentFragment implements ViewPager.OnPageChangeListener, MainContentFragment.MediaFragmentListener {
    private final Logger logger = new Logger(this);
    /**
     * Only ever goes from false to true; nothing resets it, so it lasts for the whole life of this
     * instance.
     */
    private boolean streamTabRendered = false;

    /**
     * Holds the stream creator whose fragment init pre-created; createStreamCreator hands it out
     * at most once and then clears it, so the pre-created fragment can end up in one adapter only
     * and later calls build fresh creators.
     */
    private StreamCreator streamTabCreator = null;

    /**
     * Layout inflated by init when it was given both an activity and a parent; onCreateView takes
     * it over and clears this field, so it serves a single view at most.
     */
    @Nullable
    private ViewGroup preInflatedRootView = null;

    /**
     * Tracks whether the artist has an active subscription; onCreate keeps it updated from the
     * application's subscription stream, onResume and onCreateView re-read it, and
     * createDefaultCreators reads it to decide whether the info tab goes first or last.
     */
    private final ObservableValue<Boolean> subscribedState = new ObservableValue<>(false);
    /**
     * Mirrors the application's playing flag, updated from its playing-changes stream and re-read
     * on resume and on view creation.
     */
    private final ObservableValue<Boolean> playingState = new ObservableValue<>(false);

    /**
     * Registers with the inherited argumentKeys list every argument key this class later reads,
     * including the spelling has_purcaseable_bundles, which the creator-building code uses in
     * exactly the same form.
     */
    public ChannelFragment() {
        argumentKeys.add("contextual_media_id");
        argumentKeys.add("has_stream");
        argumentKeys.add("has_video");
        argumentKeys.add("has_video_collections");
        argumentKeys.add("has_video_categories");
        argumentKeys.add("has_vip");
        argumentKeys.add("has_buzz");
        argumentKeys.add("has_purcaseable_bundles");
    }

    /**
     * Inflates the channel layout through data binding with attachToParent false, so the parent
     * only supplies layout parameters, and binds this fragment as the pager view model before
     * returning the root view; both init and onCreateView go through here.
     */
    private ViewGroup inflateRootView(LayoutInflater inflater,
                                      ViewGroup parent) {
        final BrowseTabsBinding rootView = DataBindingUtil.inflate(
                inflater,
                R.layout.fragment_channel, parent, false
        );
        rootView.setPagerViewModel(this);
        return (ViewGroup) rootView.getRoot();
    }

    /**
     * Prepares the fragment, possibly before it is attached, and returns whether it is ready to
     * show. The result is the base class' readiness, and when a stream page is prepared here it is
     * also ANDed with the stream fragment's own init result; for example super true and stream
     * false gives false, which also sets resultsVisible to true.
     */
    @Override
    public boolean init(final Context appContext,
                         final MediaFragmentListener listener,
                         @Nullable final Activity preInflateActivity,
                         @Nullable final ViewGroup preInflateParent) {
        logMessage("ChannelFragment.init()", "called, calling super.init()... called with MediaBrowserFragmentListener: " + listener);
        final boolean superReady = super.init(appContext, listener, preInflateActivity, preInflateParent);
        logMessage("ChannelFragment.init()", "super.init() returned.");
        setHasOptionsMenu(false);

        // Both values are needed to inflate early; onRootViewInflated then finds the pager and tab
        // views so they exist before onCreateView. Otherwise an error carrying a fresh Throwable
        // is logged for its stack trace, and onCreateView inflates the layout itself later.
        if (preInflateActivity != null && preInflateParent != null) {
            logMessage("ChannelFragment.init()", "res is false and preInflateActivity & preInflateParent are set, calling preInflateActivity.getLayoutInflater().inflate(R.layout.fragment_channel)..."
            );
            preInflatedRootView = inflateRootView(preInflateActivity.getLayoutInflater(), preInflateParent);
            logMessage("ChannelFragment.init()", "inflater.inflate(R.layout.fragment_channel) done");
            logMessage("ChannelFragment.init()", "calling onRootViewInflated()...");
            onRootViewInflated(this.preInflatedRootView);
            logMessage("ChannelFragment.init()", "onRootViewInflated() done.");
        } else {
            if (logger.isErrorEnabled()) {
                logger.error("init()", "preInflateActivity or preInflateParent are null, can't pre-inflate R.layout.fragment_channel.", new Throwable());
            }
        }

        boolean ready = superReady;
        // streamTabRendered is set by onFragmentReady once a MediaBrowserFragment reports ready,
        // so repeated init calls stop building new stream creators after that.
        if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_stream")) && !streamTabRendered) {
            // make the stream fragment creator if it has not been done yet.
            streamTabCreator = new StreamCreator(
                    1,
                    getStreamMediaContext(),
                    R.drawable.tab_icon_stream,
                    appContext.getString(R.string.channel_tab_stream)
            );
            // The creator keeps the fragment it builds here, and createStreamCreator later puts
            // this same creator into the adapter, so the pager's first request for the stream page
            // returns this already initialised fragment.
            logMessage("ChannelFragment.init()", "calling precreatedStreamFragmentCreator.precreateFragment()...");
            BrowseListFragment mediaBrowserFragment = streamTabCreator.precreateFragment(appContext);
            logMessage("ChannelFragment.init()", "calling mediaBrowserFragment.init()...");
            // Passing this fragment as listener routes the stream fragment's readiness report to
            // onFragmentReady below, which is what sets streamTabRendered.
            final boolean streamFragmentReady = mediaBrowserFragment.init(appContext, this, preInflateActivity, preInflateParent);
            logMessage("ChannelFragment.init()", "mediaBrowserFragment.init() returned, streamFragmentReady: " + streamFragmentReady);

            ready = streamFragmentReady && superReady;
        }
        if (logger.isInfoEnabled()) {
            new StringBuilder("done, returning ready: ").append(ready)
                    .append(". ARG_HAS_STREAM: ").append(getBooleanArgumentOrNull("has_stream"))
                    .append(", mStreamTabRendered: ").append(streamTabRendered)
                    .append(", superReady: ").append(superReady);
        }
        logMessage("ChannelFragment.init()", "done, returning " + ready + ".");
        resultsVisible = !ready;
        return ready;
    }

    /**
     * Subscriptions made here are tied to the fragment lifecycle through bindToLifecycle. Each
     * subscription-status emission is cast to an Integer bundle id, so an emission of any other
     * type throws a ClassCastException in onNext; errors and completion are ignored.
     */
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPlayerApplication().getSubscriptionStatusObservable().compose(bindToLifecycle()).subscribe(new Subscriber() {
            @Override
            public void onNext(final Object bundleId) {
                onBundleChanged((Integer) bundleId);
            }

            private void onBundleChanged(final Integer bundleId) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("change for bundleId ").append(bundleId)
                            .append(", current artist ").append(getArtistId());
                }

                // The bundle id is only logged and never compared with this artist; whatever
                // bundle changed, subscribedState is re-read for this artist through isSubscribed.
                subscribedState.set(isSubscribed());
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable e) {
            }
        });

        // The playing-changes stream is consumed as Action1<Boolean>, so each emitted value goes
        // straight into playingState.
        getPlayerApplication().getPlayingChanges().compose(bindToLifecycle()).subscribe((Action1<Boolean>) isPlaying -> {
            playingState.set(isPlaying);
        });
    }

    @Override
    public void onResume() {
        // Both states are read directly from the application before super.onResume, so they hold
        // current values on return whatever the streams delivered earlier.
        subscribedState.set(isSubscribed());
        playingState.set(getPlayerApplication().isPlaying());

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The pages leave with the view: the adapter detaches them, so the child fragment manager does
     * not put them back into the next view's pager beside the pages its new adapter adds.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewPager.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the search action only when getSearchHint returns non-null, which here means the
     * contextual_media_id argument is set; otherwise the item is hidden and searchView cleared so
     * later code sees no search view, and the same happens when the menu has no search item.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        if (searchMenuItem != null) {
            final String searchHint = getSearchHint();
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
            }
            if (searchHint == null) {
                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                }
                searchMenuItem.setVisible(false);
                searchView = null;
            } else {
                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                }
                searchMenuItem.setVisible(true);

                searchView = (SearchView) searchMenuItem.getActionView();
                // Closing clears the saved query and hides the results; returning false lets
                // SearchView carry out its normal close handling.
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        setSearchString(null);
                        hideSearchResults();
                        return false;
                    }
                });

                // Opening the search shows results scoped to this channel, with the artist id
                // taken from the contextual media id.
                searchView.setOnSearchClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Integer artistId = IdParser.extractArtistId(getContextualMediaId());
                        showSearchResults(
                                true, getContextualMediaId(),
                                artistId,
                                getArtistName(),
                                getArtistPrimaryColour()
                        );
                    }
                });

                // All four channels at 255 give opaque white, which tints the search close button.
                final int color = Color.argb(255, 255, 255, 255);
                ((ImageView) searchView.findViewById(android.support.design.R.id.search_close_btn)).setColorFilter(color);

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    // Submitting does nothing extra; returning false leaves SearchView's default
                    // submit handling in place.
                    @Override
                    public boolean onQueryTextSubmit(final String s) {
                        return false;
                    }

                    // Pushes each edit into the results fragment already held by the child manager
                    // under FRAGMENT_TAG_SEARCH_RESULTS, if any, and also saves it so the restore
                    // step below can reopen the search with the same text.
                    @Override
                    public boolean onQueryTextChange(final String newText) {
                        // inform fragment
                        final Fragment existingSearchResultsFragment = getChildManager()
                                .findFragmentByTag("FRAGMENT_TAG_SEARCH_RESULTS");

                        if (existingSearchResultsFragment != null) {
                            ((SearchResultsFragment) existingSearchResultsFragment).setSearchString(newText);
                        }

                        // save it so that we can re-open it in the same state
                        setSearchString(newText);
                        return false;
                    }
                });

                // When a non-empty query was saved, the results are reopened, the text is put back
                // with setQuery and false so it is not submitted, the view is expanded with
                // setIconified(false), and focus is then cleared so the restored field does not
                // hold input focus.
                final String oldSearchString = getSearchString();
                if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
                }
                if (oldSearchString != null && oldSearchString.length() > 0) {
                    final Integer artistId = IdParser.extractArtistId(getContextualMediaId());
                    showSearchResults(
                            true, getContextualMediaId(),
                            artistId,
                            getArtistName(),
                            getArtistPrimaryColour()
                    );
                    searchView.setQuery(oldSearchString, false);
                    searchView.setIconified(false);
                    searchView.clearFocus();
                }
            }
        } else {
            searchView = null;
            if (SupaPassPlayerApplication.logger.isDebugEnabled()) {
            }
        }
    }

    /**
     * Uses the view from init or inflates a new one, sets up the adapter and tabs, and subscribes
     * on the main thread to subscription changes that reorder the info tab. A new subscription is
     * added on every call, each tied to the lifecycle.
     */
    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        logMessage("ChannelFragment.onCreateView()", "called, preInflatedRootView: " + preInflatedRootView);
        super.onCreateView(inflater, container, savedInstanceState);
        // This must run before setupViewPagerAdapterAndTabs, whose default creator list places the
        // info tab from this value.
        subscribedState.set(isSubscribed());
        playingState.set(getPlayerApplication().isPlaying());
        
        final ViewGroup rootView;
        if (preInflatedRootView == null) {
            logMessage("ChannelFragment.onCreateView()", "preInflatedRootView null, calling inflater.inflate(R.layout.fragment_channel)...");
            rootView = inflateRootView(inflater, container);
            logMessage("ChannelFragment.onCreateView()", "inflater.inflate(R.layout.fragment_channel) done");
            logMessage("ChannelFragment.onCreateView()", "calling onRootViewInflated()...");
            onRootViewInflated(rootView);
            logMessage("ChannelFragment.onCreateView()", "onRootViewInflated() returned.");
        } else {
            // The view pre-inflated in init is handed out once and the field is cleared. A later
            // onCreateView, after the view was destroyed, inflates a fresh layout.
            rootView = preInflatedRootView;
            preInflatedRootView = null;
        }

        logMessage("ChannelFragment.onCreateView()", "calling setupViewPagerAdapterAndTabs()...");
        setupViewPagerAdapterAndTabs();
        logMessage("ChannelFragment.onCreateView()", "setupViewPagerAdapterAndTabs() returned.");

        // moves the info tab to the end or the front when the bundle subscription changes
        getPlayerApplication().getSubscriptionStatusObservable().compose(bindToLifecycle()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber() {
            @Override
            public void onNext(final Object bundleId) {
                onBundleChanged((Integer) bundleId);
            }

            private void onBundleChanged(final Integer bundleId) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("change for bundleId ").append(bundleId)
                            .append(", current artist ").append(getArtistId())
                            .append(", calling setupViewPagerAdapterAndTabs()...");
                }

                if (viewPager != null) {
                    final UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) viewPager.getAdapter();
                    if (existingAdapter != null) {

                        final boolean subscribed = isSubscribed();
                        if (logger.isDebugEnabled()) {
                        }

                        boolean movedTab = false;

                        // Only the two ends of the creator list are checked: subscribing moves an
                        // info tab from index 0 to the end, unsubscribing moves one from the end
                        // to index 0. For example [Info, Stream, Videos] becomes [Stream, Videos,
                        // Info] on subscribing. An info tab anywhere else, as a configured tab
                        // order can place it, stays where it is.
                        if (subscribed) {
                            final FragmentCreator firstFragmentCreator = existingAdapter.getCreator(0);
                            if (firstFragmentCreator instanceof InfoCreator) {
                                existingAdapter.fragmentCreators.remove(firstFragmentCreator);
                                existingAdapter.fragmentCreators.add(firstFragmentCreator);
                                movedTab = true;
                            }
                        } else {
                            final FragmentCreator lastFragmentCreator = existingAdapter.getCreator(existingAdapter.getCount() - 1);
                            if (lastFragmentCreator instanceof InfoCreator) {
                                existingAdapter.fragmentCreators.remove(lastFragmentCreator);
                                existingAdapter.fragmentCreators.add(0, lastFragmentCreator);
                                movedTab = true;
                            }
                        }

                        if (movedTab) {
                            if (logger.isDebugEnabled()) {
                                new StringBuilder("subscribed: ").append(subscribed)
                                        .append(", moved tab, calling existingAdapter.notifyDataSetChanged()...");
                            }
                            // notifyDataSetChanged makes the pager ask getItemPosition for each
                            // existing page; the adapter answers from the creator id in the
                            // fragment's tag, so fragments move with their creators rather than
                            // being rebuilt. setupWithViewPager then rebuilds the tabs from the
                            // adapter, which needs applyTabIcons again, and the pager jumps to
                            // page 0 without animation.
                            existingAdapter.notifyDataSetChanged();
                            tabLayout.setupWithViewPager(viewPager);
                            applyTabIcons();
                            viewPager.setCurrentItem(0, false);
                        } else {
                            if (logger.isDebugEnabled()) {
                                new StringBuilder("subscribed: ").append(subscribed).append(", not moved tab.");
                            }
                        }
                    }
                }
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(final Throwable e) {
            }
        });

        if (logger.isDebugEnabled()) {
            new StringBuilder("fragment at position 0: ").append(getFragmentAt(0));
        }
        logMessage("ChannelFragment.onCreateView()", "done.");
        return rootView;
    }

    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Caches the pager and tab views the rest of the class uses, registers this fragment for page
     * events, and colours the tab strip with the header primary colour unless the activity's
     * themedTabBackground is exactly TRUE; null counts as not themed.
     */
    private void onRootViewInflated(final ViewGroup rootView) {
        if (logger.isDebugEnabled()) {
            new StringBuilder("called, artistColours: ").append(headerColours);
        }
        logMessage("ChannelFragment.onRootViewInflated()", "called");
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        viewPager.addOnPageChangeListener(this);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        if (!Boolean.TRUE.equals(MusicPlayerActivity.themedTabBackground)) {
            tabLayout.setBackgroundColor(headerColours.primaryColour);
        }
        logMessage("ChannelFragment.onRootViewInflated()", "done.");
    }

    /**
     * Builds an adapter only when the pager has none, so a pager that already has one is left
     * alone. Tabs are linked to the pager only while the tab layout is still empty, and icons are
     * applied right after linking because setupWithViewPager is what creates the tabs.
     */
    private void setupViewPagerAdapterAndTabs() {
        if (logger.isDebugEnabled()) {
            new StringBuilder("called. mViewPager: ").append(viewPager);
        }
        logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "called");
        UpdatablePagerAdapter existingAdapter = (UpdatablePagerAdapter) viewPager.getAdapter();
        if (logger.isDebugEnabled()) {
            new StringBuilder("existingAdapter: ").append(existingAdapter);
        }
        if (existingAdapter == null) {
            logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "creating fragmentCreators...");
            final ArrayList<FragmentCreator> fragmentCreators = createFragmentCreators();
            logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "created fragmentCreators, creating new MyUpdatablePagerAdapter...");
            // The child fragment manager owns the pages, which is why getExistingFragment and
            // onSearchHidden look for them there.
            final UpdatablePagerAdapter pagerAdapter = new UpdatablePagerAdapter(getChildFragmentManager(), fragmentCreators);
            if (logger.isDebugEnabled()) {
                new StringBuilder("setting new MyUpdatablePagerAdapter (").append(pagerAdapter)
                        .append(") in mViewPager (").append(viewPager).append(")...");
            }
            logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "setting mViewPager's adapter...");
            viewPager.setAdapter(pagerAdapter);

            if (tabLayout.getTabCount() == 0) {
                logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "calling mTabLayout.setupWithViewPager(mViewPager)...");
                tabLayout.setupWithViewPager(viewPager);
                applyTabIcons();
            } else {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("mTabLayout.getTabCount(): ").append(tabLayout.getTabCount())
                            .append(", not setting with mViewPager again.");
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                new StringBuilder("mViewPager already has an adapter: ").append(existingAdapter);
            }
        }
        logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "done.");
    }

    /**
     * A non-null tab list from the application, even an empty one that yields no pages, decides
     * the pages; only a null list falls back to the argument flags.
     */
    private ArrayList<FragmentCreator> createFragmentCreators() {
        final SupaPassPlayerApplication application = getPlayerApplication();
        final List<Tab> tabs = application.getTabs(getArtistId().intValue());

        final ArrayList<FragmentCreator> fragmentCreators;
        if (tabs != null) {
            fragmentCreators = createCreatorsFromTabs(tabs);

        } else {
            fragmentCreators = createDefaultCreators();
        }
        return fragmentCreators;
    }

    /**
     * Follows the configured order. AUDIO, VIDEO, FAVOURITES and BUNDLES tabs are dropped unless
     * their argument is exactly TRUE, with null counting as false, while INFO, VIP, SOCIAL and
     * LIST are always added and other types are skipped. Favourites here does not consult
     * hidesFavouritesTab. Two tabs of one type give two creators with the same id, and id lookups
     * in the adapter match the first of them.
     */
    private ArrayList<FragmentCreator> createCreatorsFromTabs(final List<Tab> tabs) {
        final ArrayList<FragmentCreator> creators = new ArrayList<>();
        for (Tab tab : tabs) {
            FragmentCreatorBase creator = null;
            switch (tab.getType()) {
                case INFO:
                    creator = new InfoCreator();
                    break;
                case AUDIO:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_stream"))) {
                        creator = createStreamCreator();
                    }
                    break;
                case VIDEO:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_video"))) {
                        creator = createVideoCreator();
                    }
                    break;
                case VIP:
                    creator = new FeedCreator();
                    break;
                case SOCIAL:
                    creator = new SocialCreator();
                    break;
                case FAVOURITES:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_stream"))) {
                        creator = new StreamCreator(4, IdParser.createMediaId("__PLAYLIST__", "favourites"), R.drawable.tab_icon_playlist, getString(R.string.channel_tab_favourites));
                    }
                    break;
                case LIST:
                    creator = new MoreCreator(tab);
                    break;
                case BUNDLES:
                    if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_purcaseable_bundles"))) {
                        creator = new BundlesCreator();
                    }
                    break;
                default:
                    break;
            }

            if (creator != null) {
                creators.add(creator);
            }
        }
        return creators;
    }

    /**
     * Returns the creator init prepared, once, clearing the field so its pre-created fragment is
     * not given to a second adapter; otherwise a new creator with id 1 for the artist's audio
     * context, whose fragment is built only when the pager asks for it.
     */
    @NonNull
    private StreamCreator createStreamCreator() {
        if (streamTabCreator != null) {
            final StreamCreator creator = streamTabCreator;
            streamTabCreator = null;
            return creator;
        }

        return new StreamCreator(
                1,
                getStreamMediaContext(),
                R.drawable.tab_icon_stream,
                getString(R.string.channel_tab_stream)
        );
    }

    /**
     * Chooses the browse category with categories ahead of collections ahead of plain videos: both
     * flags TRUE gives __VIDEO_CATEGORIES__, only collections TRUE gives
     * __ARTIST_BY_VIDEOCOLLECTIONS__, and neither, including absent values, gives __VIDEOS__. The
     * media id is built from a path of that category and the artist id, and the creator id is 7.
     */
    @NonNull
    private StreamCreator createVideoCreator() {
        final Boolean hasVideoCategories = getBooleanArgumentOrNull("has_video_categories");
        final Boolean hasVideoCollections = getBooleanArgumentOrNull("has_video_collections");
        if (logger.isDebugEnabled()) {
            new StringBuilder("ARG_HAS_VIDEO_CATEGORIES: ").append(hasVideoCategories)
                    .append(", ARG_HAS_VIDEO_COLLECTIONS: ").append(hasVideoCollections);
        }

        String browsePathCategory;
        if (Boolean.TRUE.equals(hasVideoCategories)) {
            browsePathCategory = "__VIDEO_CATEGORIES__";

        } else if (Boolean.TRUE.equals(hasVideoCollections)) {
            browsePathCategory = "__ARTIST_BY_VIDEOCOLLECTIONS__";

        } else {
            // HAS_VIDEO or missing old values
            browsePathCategory = "__VIDEOS__";
        }

        if (logger.isDebugEnabled()) {
            new StringBuilder("creating StreamFragmentCreator with browsePathCategory '").append(browsePathCategory).append("'...");
        }
        return new StreamCreator(
                7, IdParser.createMediaIdFromPath(null, new String[]{browsePathCategory, getArtistId().toString()}),
                R.drawable.tab_icon_video,
                getString(R.string.channel_tab_videos));
    }

    /**
     * Builds the pages from argument flags in a fixed order: stream, videos, feed, social,
     * favourites, bundles, then info. Videos is the only page also added when its key is absent.
     * Example: has_stream TRUE, has_video absent, everything else false, favourites not hidden and
     * not subscribed gives [Info, Stream, Videos, Favourites].
     */
    private ArrayList<FragmentCreator> createDefaultCreators() {
        final ArrayList<FragmentCreator> fragmentCreators = new ArrayList<>();

        if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_stream"))) {
            fragmentCreators.add(createStreamCreator());
        } else {
            if (logger.isDebugEnabled()) {
                new StringBuilder("ARG_HAS_STREAM is not true, artistId: ").append(getArtistId());
            }
        }

        if (!hasArgument("has_video") ||
                Boolean.TRUE.equals(getBooleanArgumentOrNull("has_video"))) {
            // be open minded and add videos if has_video is true or not set:
            fragmentCreators.add(createVideoCreator());
        }

        if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_vip"))) {
            fragmentCreators.add(new FeedCreator());
        }

        if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_buzz"))) {
            fragmentCreators.add(new SocialCreator());
        }

        final SupaPassPlayerApplication application = getPlayerApplication();
        if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_stream"))) {
            if (!application.hidesFavouritesTab()) {
                fragmentCreators.add(new StreamCreator(
                        4,
                        IdParser.createMediaId("__PLAYLIST__", "favourites"),
                        R.drawable.tab_icon_playlist,
                        getString(R.string.channel_tab_favourites)
                ));
            }
        }

        if (Boolean.TRUE.equals(getBooleanArgumentOrNull("has_purcaseable_bundles"))) {
            fragmentCreators.add(new BundlesCreator());
        }

        final FragmentCreator infoCreator = new InfoCreator();

        // Subscribed users get info last and others first, the same two positions the subscription
        // observer in onCreateView moves it between.
        if (Boolean.TRUE.equals(subscribedState.get())) {
            fragmentCreators.add(infoCreator);
        } else {
            // not subscribed: the info tab goes first
            fragmentCreators.add(0, infoCreator);
        }
        return fragmentCreators;
    }

    /**
     * Audio media id for this artist, used by both the pre-created and the lazily built stream
     * tab.
     */
    private String getStreamMediaContext() {
        return MediaCategories.mediaIdFor(getArtistId(), getArtist(), MediaCategories.Type.AUDIO);
    }

    /**
     * Does nothing, not even content descriptions, when the toolbar colour is null. Tab i is
     * paired with creator i, which holds because setupWithViewPager creates one tab per page in
     * adapter order. A creator with icon 0 gets no icon, but every tab gets its creator's title as
     * content description; each icon is tinted after setIcon by reading it back from the tab.
     */
    private void applyTabIcons() {
        logMessage("ChannelFragment.setupViewPagerAdapterAndTabs()", "setting tab icons...");
        final Integer toolbarThemeForegroundColor = UiUtils.getToolbarNormalColour(
                getActivity()
        );

        if (logger.isDebugEnabled()) {
            new StringBuilder("toolbarThemeForegroundColor: ").append(toolbarThemeForegroundColor)
                    .append(toolbarThemeForegroundColor != null ? " (" + UiUtils.formatColour(toolbarThemeForegroundColor) + ")" : "");
        }
        if (toolbarThemeForegroundColor != null) {
            final PagerAdapter pagerAdapter = viewPager.getAdapter();
            if (pagerAdapter != null && pagerAdapter instanceof UpdatablePagerAdapter) {
                final List<FragmentCreator> fragmentCreators = ((UpdatablePagerAdapter) pagerAdapter).fragmentCreators;
                for (int pageIndex = 0; pageIndex < fragmentCreators.size(); pageIndex++) {
                    final FragmentCreator fragmentCreator = fragmentCreators.get(pageIndex);
                    final TabLayout.Tab tabAt = tabLayout.getTabAt(pageIndex);

                    final int iconRes = fragmentCreator.getIconRes();
                    if (iconRes != 0) {
                        tabAt.setIcon(
                                iconRes
                        );

                        if (logger.isDebugEnabled()) {
                            new StringBuilder("toolbarThemeForegroundColor: ").append(toolbarThemeForegroundColor)
                                    .append(toolbarThemeForegroundColor != null ? " (" + UiUtils.formatColour(toolbarThemeForegroundColor) + ")" : "");
                        }
                        final Drawable drawable = tabAt.getIcon();
                        if (logger.isDebugEnabled()) {
                            new StringBuilder("tinting tab icon ").append(pageIndex).append(" drawable '").append(drawable)
                                    .append("' with color: ").append(toolbarThemeForegroundColor)
                                    .append(toolbarThemeForegroundColor != null ? " (" + UiUtils.formatColour(toolbarThemeForegroundColor) + ")" : "");
                        }
                        getContext();
                        UiUtils.tintDrawable(
                                drawable,
                                toolbarThemeForegroundColor.intValue()
                        );
                    }
                    tabAt.setContentDescription(fragmentCreator.getTitle());
                }
            }
        }
    }

    /**
     * Looks up the channel fragment by TAG in the manager getComponent returns for the activity;
     * gives null when none is there, and a ClassCastException if a different fragment holds that
     * tag.
     */
    public static ChannelFragment findChannelFragment(final FragmentActivity hostActivity) {
        return (ChannelFragment) getComponent(hostActivity).findFragmentByTag(TAG);
    }

    /**
     * Also returned by getTitle.
     */
    private static final String TAG = "supapassplayer_channel_fragment";

    /**
     * Passes the hidden search on to every MediaBrowserFragment child; any null entries in the
     * list fail the instanceof test and are skipped.
     */
    @Override
    public void onSearchHidden() {
        super.onSearchHidden();
        final List<Fragment> childFragments = getChildFragmentManager().getFragments();
        if (childFragments != null) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("channel's childFragmentManager contains ").append(childFragments).append(" child fragments");
            }
            for (Fragment fragment : childFragments) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder(" child fragment: ").append(fragment);
                }
                if (fragment instanceof MediaBrowserFragment) {
                    ((MediaBrowserFragment) fragment).onSearchHidden();
                }
            }
        }
    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_channel;
    }

    @Override
    protected boolean isMainFragment() {
        return true;
    }

    @Override
    public boolean shouldShowSettingsMenu() {
        return false;
    }

    /**
     * Returns the fragment already created for the current page, or null when there is no pager,
     * no adapter, or the page's fragment does not exist yet; it never creates one.
     */
    public Fragment getCurrentFragment() {
        if (viewPager != null) {
            final UpdatablePagerAdapter adapter = (UpdatablePagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                return adapter.getExistingFragment(viewPager.getCurrentItem());
            }
        }
        return null;
    }

    /**
     * The id serves as the pager item id and as the suffix of the page fragment's tag, so it must
     * stay fixed for a creator and differ between creators in one adapter for reordering to find
     * the right fragment.
     */
    interface FragmentCreator {
        int getId();

        @DrawableRes
        int getIconRes();

        String getTitle();

        SupaPassPlayerBaseFragment createFragment();
    }


    /**
     * Same lookup as getCurrentFragment for any position, which must lie within [0, count) because
     * the adapter reads its creator list directly.
     */
    private Fragment getFragmentAt(int position) {
        if (viewPager != null) {
            final UpdatablePagerAdapter adapter = (UpdatablePagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                return adapter.getExistingFragment(position);
            }
        }
        return null;
    }

    /**
     * Uses the tab strip's measured height, which is 0 until the strip has been measured.
     */
    @Override
    public int getErrorViewTopMargin() {
        final int errorViewTopMargin = tabLayout.getMeasuredHeight();
        if (ActionBarCastActivity.errorBarLog.isDebugEnabled()) {
            new StringBuilder().append(getClass().getSimpleName()).append(".getErrorViewTopMargin()");
        }
        return errorViewTopMargin;
    }

    /**
     * Every existing page other than the new one that implements PageChangeListener gets
     * onPrevPage, then the new page gets onNextPage. For three pages and position 1, pages 0 and 2
     * get onPrevPage and page 1 gets onNextPage; pages not created yet get nothing.
     */
    @Override
    public void onPageSelected(final int position) {
        if (viewPager != null) {
            final UpdatablePagerAdapter adapter = (UpdatablePagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                for (int pageIndex = 0; pageIndex < adapter.getCount(); pageIndex++) {
                    if (pageIndex != position) {
                        final Fragment page = getFragmentAt(pageIndex);
                        if (logger.isDebugEnabled()) {
                            new StringBuilder("new page is NOT at position ").append(pageIndex).append(": ").append(page);
                        }
                        if (page instanceof PageChangeListener) {
                            ((PageChangeListener) page).onPrevPage();
                        }
                    }
                }
            }
        }
        final Fragment currentPage = getCurrentFragment();
        final Fragment newPage = getFragmentAt(position);
        if (logger.isDebugEnabled()) {
            new StringBuilder("called with position: ").append(position)
                    .append(" , fragment at position ").append(position)
                    .append(": ").append(newPage)
                    .append(", current fragment: ").append(currentPage);
        }
        if (newPage != null && newPage instanceof PageChangeListener) {
            ((PageChangeListener) newPage).onNextPage();
        }
    }

    /**
     * Runs for every scroll step, so the page at position, the first one displayed, gets
     * onPageLoadStarted many times during a single swipe.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        final Fragment newPage = getFragmentAt(position);
        if (newPage != null && newPage instanceof PageChangeListener) {
            ((PageChangeListener) newPage).onPageLoadStarted();
        }
    }

    /**
     * Once a drag or settle starts, meaning any state other than idle, the activity's automatic
     * no-connectivity error is switched off; the current page also receives every state change.
     */
    @Override
    public void onPageScrollStateChanged(final int state) {
        final Fragment currentFragment = getCurrentFragment();
        if (logger.isDebugEnabled()) {
            new StringBuilder("called with state: ").append(state)
                    .append(", currentFragment: ").append(currentFragment);
        }
        super.onPageScrollStateChanged(state);
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            final ActionBarCastActivity actionBarCastActivity = this.getActionBarCastActivity();
            if (actionBarCastActivity != null) {
                actionBarCastActivity.setAutoShowNoConnectivityError(false);
            }
        }

        if (currentFragment != null && currentFragment instanceof PageChangeListener) {
            ((PageChangeListener) currentFragment).onPageScrollStateChanged(state);
        }
    }

    /**
     * Same value as getContextualMediaId; getSearchHint returns it.
     */
    public String getMediaId() {
        return getContextualMediaId();
    }

    @Override
    public String getContextualMediaId() {
        if (logger.isDebugEnabled()) {
            new StringBuilder("ARG_CONTEXTUAL_MEDIA_ID: ").append(getStringArgument("contextual_media_id"));
        }
        return getStringArgument("contextual_media_id");
    }

    @Override
    public void setContextualMediaId(final String mediaId) {
        setStringArgumentValue("contextual_media_id", mediaId);
    }

    /**
     * This and the media browser methods below forward unchanged to this fragment's own listener,
     * so child fragments reach that listener through here.
     */
    @Override
    public void setHeaderColour(int primaryColour) {
        getMediaFragmentListener().setHeaderColour(primaryColour);
    }

    @Override
    public void setTitle2(final CharSequence title) {
        getMediaFragmentListener().setTitle2(title);
    }

    /**
     * Any MediaBrowserFragment child, not only the stream page, sets streamTabRendered. The report
     * passed upward names this fragment, not the child.
     */
    @Override
    public void onFragmentReady(final MainContentFragment mainContentFragment) {
        if (logger.isDebugEnabled()) {
            new StringBuilder("called with MainContentFragment: ").append(mainContentFragment);
        }
        if (mainContentFragment instanceof MediaBrowserFragment) {
            streamTabRendered = true;
        }

        logMessage("ChannelFragment.onFragmentReadyForViewing()", "calling MediaFragmentListener().onFragmentReadyForViewing()...");
        getMediaFragmentListener().onFragmentReady(this);
    }

    @Override
    public MediaBrowserCompat getBrowser() {
        return getMediaFragmentListener().getBrowser();

    }

    @Override
    public void playMediaItem(final MediaBrowserCompat.MediaItem media) {
        getMediaFragmentListener().playMediaItem(media);
    }

    @Override
    public MediaBrowserCompat getMediaBrowser() {
        return getMediaFragmentListener().getMediaBrowser();

    }

    @Override
    public MediaBrowserCompat getExistingMediaBrowser() {
        return getMediaFragmentListener().getExistingMediaBrowser();
    }

    @Override
    public String getSearchHint() {
        return getMediaId();
    }

    /**
     * Subscription check for this artist's id; both state fields and the tab reordering rely on
     * it.
     */
    private boolean isSubscribed() {
        return getPlayerApplication().hasActiveSubscription(getArtistId());
    }

    /**
     * The current page gets the back press first; only when it does not consume it does the base
     * class handle it.
     */
    @Override
    public boolean onBackPressed() {
        final Fragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment instanceof SupaPassPlayerBaseFragment
                && ((SupaPassPlayerBaseFragment) currentFragment).onBackPressed()) {
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * FragmentPagerAdapter over a creator list it shares with the outer class, which reorders
     * fragmentCreators in place and then notifies. FragmentPagerAdapter asks getItem only when the
     * child manager holds no fragment under the tag built from getItemId, and it detaches pages
     * rather than removing them when they leave.
     */
    final class UpdatablePagerAdapter extends FragmentPagerAdapter {
        private final List<FragmentCreator> fragmentCreators;

        UpdatablePagerAdapter(final FragmentManager fragmentManager,
                              final List<FragmentCreator> fragmentCreators) {
            super(fragmentManager);
            this.fragmentCreators = fragmentCreators;
        }

        /**
         * Builds a fresh fragment through the creator, or hands out the pre-created one when a
         * StreamCreator still holds it.
         */
        @Override
        public Fragment getItem(final int position) {
            final FragmentCreator creator = getCreator(position);
            if (logger.isDebugEnabled()) {
                new StringBuilder("called for position '").append(position)
                        .append("', calling creator.createFragment() on creator ").append(creator).append("...");
            }
            final Fragment result = creator.createFragment();
            return result;
        }

        /**
         * Both destroyItem overloads only log and defer to FragmentPagerAdapter.
         */
        @Override
        public void destroyItem(final ViewGroup container,
                                final int position,
                                final Object object) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("called for position '").append(position).append("': ").append(object);
                new Throwable();
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public void destroyItem(final View container,
                                final int position,
                                final Object object) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("called for position '").append(position).append("': ").append(object);
                new Throwable();
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            return fragmentCreators.size();
        }

        /**
         * Using the creator id instead of the position keeps a page's fragment tag tied to its
         * creator: the info page with id 5 keeps the tag ending in :5 whether it is first or last.
         */
        @Override
        public long getItemId(int position) {
            final FragmentCreator fragmentCreator = getCreator(position);

            final long result = fragmentCreator.getId();
            if (logger.isDebugEnabled()) {
                new StringBuilder("called for position '").append(position).append("', fragmentCreator: '")
                        .append(fragmentCreator).append("', id: ").append(result);
            }
            return result;
        }

        /**
         * Called when the host view is attempting to determine if an item's position
         * has changed. Returns {@link #POSITION_UNCHANGED} if the position of the given
         * item has not changed or {@link #POSITION_NONE} if the item is no longer present
         * in the adapter.
         * <p/>
         * <p>The default implementation assumes that items will never
         * change position and always returns {@link #POSITION_UNCHANGED}.
         *
         * @param object Object representing an item, previously returned by a call to
         * {@link #getItem(int)}.
         * @return object's new position index from [0, {@link #getCount()}),
         * {@link #POSITION_UNCHANGED} if the object's position has not changed,
         * or {@link #POSITION_NONE} if the item is no longer present.
         */
        @Override
        public int getItemPosition(final Object object) {

            // Maps an existing fragment to its creator's current index, so after the info creator
            // moves from index 0 to 2 its fragment answers 2 and is kept. Fragments that are not
            // base fragments, or whose tag id matches no creator, get POSITION_NONE, which makes
            // the pager drop them.
            final Integer position = getPositionForItem(object);
            if (position != null) {
                return position;
            }

            if (logger.isDebugEnabled()) {
                new StringBuilder("called for object '").append(object).append("', class '").append(object.getClass())
                        .append("' not found among ").append(fragmentCreators.size()).append(" items, returning: POSITION_NONE");
            }
            return POSITION_NONE;
        }

        private FragmentCreator getCreator(final int pos) {
            return fragmentCreators.get(pos);
        }

        /**
         * First creator with that id, or null when none has it.
         */
        private FragmentCreator findCreatorById(final int id) {
            for (FragmentCreator existingCreator : fragmentCreators) {
                if (existingCreator.getId() == id) {
                    return existingCreator;
                }
            }
            return null;
        }
        private Integer getPositionForItem(final Object object) {
            if (object instanceof SupaPassPlayerBaseFragment) {
                final SupaPassPlayerBaseFragment baseFragment = (SupaPassPlayerBaseFragment) object;
                final String fragmentTag = baseFragment.getTag();
                final FragmentCreator fragmentCreator = getCreatorByTag(fragmentTag);
                if (fragmentCreator != null) {
                    final Integer position = indexOfCreator(fragmentCreator);
                    return position;
                }
            }
            return null;
        }

        /**
         * Reads the id after the last colon, so android:switcher:123:7 gives 7; a tag with no
         * colon is parsed whole because lastIndexOf returns -1. An empty suffix gives null, and a
         * non-numeric one throws NumberFormatException, which is caught and logged before null is
         * returned.
         */
        private FragmentCreator getCreatorByTag(final String tag) {
            if (tag != null) {
                try {
                    final String idString = tag.substring(tag.lastIndexOf(':') + 1);
                    if (idString.length() > 0) {
                        final Integer id = Integer.parseInt(idString);
                        if (id != null) {
                            return findCreatorById(id);
                        }
                    }
                } catch (Throwable error) {
                    if (logger.isErrorEnabled()) {
                        logger.error("MyUpdatablePagerAdapter.getFragmentCreatorByFragmentTag()", "failed to parse tag '" + tag + "'", error);
                    }
                }
            }
            return null;
        }

        /**
         * indexOf compares with equals, which no creator class here overrides, so this matches the
         * very same creator object.
         */
        private Integer indexOfCreator(final FragmentCreator fragmentCreator) {
            final int index = fragmentCreators.indexOf(fragmentCreator);
            if (index >= 0) {
                return index;
            }
            return null;
        }

        /**
         * Rebuilds the tag FragmentPagerAdapter gave the page and asks the child fragment manager
         * for it, so it finds only fragments already created. The position must be in range
         * because getCreator reads the list directly.
         */
        final Fragment getExistingFragment(final int position) {
            if (logger.isDebugEnabled()) {
            }
            final FragmentCreator fragmentCreator = getCreator(position);
            if (logger.isDebugEnabled()) {
                new StringBuilder("FragmentCreator at pos ").append(position).append(": ").append(fragmentCreator);
            }
            if (fragmentCreator != null) {
                final long itemId = fragmentCreator.getId();
                final String fragmentName = makeFragmentName(viewPager.getId(), itemId);
                final Fragment existingFragment = ChannelFragment.this.getChildFragmentManager().findFragmentByTag(fragmentName);
                if (logger.isDebugEnabled()) {
                    new StringBuilder("called for pos ").append(position).append(", findFragmentByTag(").append(fragmentName)
                            .append(") found: ").append(existingFragment);
                }
                return existingFragment;
            } else {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("getFragmentCreatorByPosition(").append(position).append(") returned null");
                }
            }
            return null;
        }

        /**
         * Matches the tag format FragmentPagerAdapter itself uses, the prefix plus the pager view
         * id and the item id; any other format would make lookups here miss the pager's fragments.
         */
        private String makeFragmentName(final int viewId, final long id) {
            return "android:switcher:" + viewId + ":" + id;
        }
    }

    /**
     * Serves three tab kinds: the stream tab with id 1, favourites with id 4 and videos with id 7,
     * each with its own media context, icon and title. A pre-created fragment is held for one
     * newFragment call.
     */
    final class StreamCreator extends FragmentCreatorBase {
        private final String mediaContext;
        private final int iconRes;
        private final String titleText;
        private BrowseListFragment precreatedFragment = null;

        StreamCreator(final int id, final String mediaContext,
                      @DrawableRes final int iconRes, final String titleText) {
            super(id);
            this.mediaContext = mediaContext;
            this.iconRes = iconRes;
            this.titleText = titleText;
        }

        @Override
        protected String getDefaultTitle() {
            return titleText;
        }

        /**
         * Takes the pre-created fragment once and clears it; later calls build a new one with the
         * application context and true as the last argument, where precreateFragment passes false.
         */
        @Override
        public SupaPassPlayerBaseFragment newFragment() {
            final BrowseListFragment newMediaBrowserFragment;
            if (precreatedFragment == null) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("creating new Stream fragment for mediaContext '").append(mediaContext)
                            .append("'. channelFragment's mediaId: ").append(getMediaId());
                }
                newMediaBrowserFragment = MusicPlayerActivity.createBrowseListFragment(
                    getContext().getApplicationContext(),
                    null,
                    mediaContext,
                    getArtistName(),
                    getArtist(),
                    ChannelFragment.this,
                    true
                );
            } else {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("precreatedStreamFragment exists for mediaContext '").append(mediaContext)
                            .append("', using it. precreatedStreamFragment.getArgumentContextualMediaId: ")
                            .append(precreatedFragment.getContextualMediaId());
                }
                newMediaBrowserFragment = precreatedFragment;
                precreatedFragment = null;
            }
            if (logger.isDebugEnabled()) {
                new StringBuilder("for mediaContext '").append(mediaContext).append("' returning newMediaBrowserFragment: ")
                        .append(newMediaBrowserFragment);
            }
            return newMediaBrowserFragment;
        }

        public final int getIconRes() {
            return iconRes;
        }

        /**
         * Builds the fragment for mediaContext, with the last flag false, before the pager exists.
         * The result is kept for one later newFragment call.
         */
        public BrowseListFragment precreateFragment(Context appContext) {
            if (logger.isDebugEnabled()) {
                new StringBuilder("precreating new Stream fragment - mediaId ").append(getMediaId());
            }
            precreatedFragment = MusicPlayerActivity.createBrowseListFragment(
                    appContext,
                    null,
                    mediaContext,
                    getArtistName(),
                    getArtist(),
                    ChannelFragment.this,
                    false
            );
            return precreatedFragment;
        }
    }

    /**
     * Social tab, id 6; its fragment gets the artist's id, name, primary colour and artist object.
     */
    final class SocialCreator extends FragmentCreatorBase {
        SocialCreator() {
            super(6);
        }

        @Override
        protected String getDefaultTitle() {
            return getString(R.string.channel_tab_social);
        }

        @Override
        protected SupaPassPlayerBaseFragment newFragment() {
            if (logger.isDebugEnabled()) {
                new StringBuilder("creating new Buzz fragment - artistId ").append(getArtistId());
            }
            final SocialPostsFragment fragment = new SocialPostsFragment();
            fragment.setArtistId(getArtistId());
            fragment.setArtistName(getArtistName());
            fragment.setArtistPrimaryColour(getArtistPrimaryColour());
            fragment.setArtist(getArtist());
            return fragment;
        }

        public final int getIconRes() {
            return R.drawable.tab_icon_social;
        }
    }

    /**
     * Configured LIST tab, id 8; the tab's own title wins over the default when it is non-empty.
     */
    final class MoreCreator extends FragmentCreatorBase {
        MoreCreator(final Tab tab) {
            super(8, tab);
        }

        @Override
        protected String getDefaultTitle() {
            return getString(R.string.channel_tab_more);
        }

        @Override
        protected SupaPassPlayerBaseFragment newFragment() {
            if (logger.isDebugEnabled()) {
                new StringBuilder("creating new ListOfPagesFragment - artistId ").append(getArtistId());
            }
            final ListOfPagesFragment fragment = new ListOfPagesFragment();
            fragment.setArtistId(getArtistId());
            fragment.setArtistName(getArtistName());
            fragment.setArtistPrimaryColour(getArtistPrimaryColour());
            fragment.setArtist(getArtist());
            return fragment;
        }

        @Override
        public int getIconRes() {
            return R.drawable.tab_icon_more;
        }
    }

    /**
     * Bundles tab, id 9, whose fragment gets the same artist details as the social page.
     */
    final class BundlesCreator extends FragmentCreatorBase {
        BundlesCreator() {
            super(9);
        }

        @Override
        protected String getDefaultTitle() {
            return getString(R.string.channel_tab_bundles);
        }

        @Override
        protected SupaPassPlayerBaseFragment newFragment() {
            if (logger.isDebugEnabled()) {
                new StringBuilder("creating new bundles fragment - artistId ").append(getArtistId());
            }
            final BundlesFragment fragment = new BundlesFragment();
            fragment.setArtistId(getArtistId());
            fragment.setArtistName(getArtistName());
            fragment.setArtistPrimaryColour(getArtistPrimaryColour());
            fragment.setArtist(getArtist());
            return fragment;
        }

        public final int getIconRes() {
            return R.drawable.tab_icon_bundles;
        }
    }

    /**
     * Returns the artist's first configured tab of that type, or null when none matches or the
     * application has no tab list for the artist.
     */
    public static Tab findTab(TabType tabType, int artistId) {
        final List<Tab> feedTabs = SupaPassPlayerApplication.getInstance().getTabs(artistId);
        if (feedTabs != null) {
            for (Tab tab : feedTabs) {
                if (tab.getType() == tabType) {
                    return tab;
                }
            }
        }
        return null;
    }

    /**
     * Feed tab, id 3, used both for VIP config tabs and for the has_vip flag.
     */
    final class FeedCreator extends FragmentCreatorBase {
        FeedCreator() {
            super(3);
        }

        @Override
        protected String getDefaultTitle() {
            return getString(R.string.channel_tab_feed);
        }

        @Override
        protected SupaPassPlayerBaseFragment newFragment() {
            if (logger.isDebugEnabled()) {
                new StringBuilder("creating new Feed fragment - artistId ").append(getArtistId());
            }
            final ArtistFeedFragment fragment = new ArtistFeedFragment();
            fragment.setArtistId(getArtistId());
            fragment.setArtistName(getArtistName());
            fragment.setArtistPrimaryColour(getArtistPrimaryColour());
            fragment.setArtist(getArtist());
            return fragment;
        }

        @Override
        public int getIconRes() {
            return R.drawable.tab_icon_feed;
        }
    }

    /**
     * Info tab, id 5; the subscription handling in onCreateView finds it by class to move it. Its
     * page only receives the artist object.
     */
    final class InfoCreator extends FragmentCreatorBase {
        InfoCreator() {
            super(5);
        }

        @Override
        protected String getDefaultTitle() {
            return getString(R.string.channel_tab_info);
        }

        @Override
        protected SupaPassPlayerBaseFragment newFragment() {
            if (logger.isDebugEnabled()) {
                new StringBuilder("creating new Info fragment - artistId ").append(getArtistId());
            }
            final ArtistVideoFragment fragment = new ArtistVideoFragment();
            fragment.setArtist(getArtist());
            return fragment;
        }

        @Override
        public int getIconRes() {
            return R.drawable.tab_icon_info;
        }
    }

    /**
     * Common base: a fixed id, an optional config tab whose non-empty title replaces the default,
     * and a createFragment that builds through newFragment and then stamps the id as the
     * fragment's page id, so every page created through a creator carries its creator id.
     */
    abstract class FragmentCreatorBase implements ChannelFragment.FragmentCreator {
        final int id;
        final Tab tab;

        FragmentCreatorBase(final int id) {
            this(id, null);
        }

        FragmentCreatorBase(final int id,
                            final Tab tab) {
            this.id = id;
            this.tab = tab;
        }

        @Override
        public final int getId() {
            return id;
        }
        @Override
        public final String getTitle() {
            if (tab != null && !tab.getTitle().isEmpty()) {
                return tab.getTitle();
            } else {
                return getDefaultTitle();
            }
        }
        protected abstract String getDefaultTitle();
        protected abstract SupaPassPlayerBaseFragment newFragment();
        private final void setFragmentId(final SupaPassPlayerBaseFragment fragment) {
            fragment.setFragmentPageId(this.id);
        }
        @Override
        public final SupaPassPlayerBaseFragment createFragment() {
            final SupaPassPlayerBaseFragment fragment = newFragment();
            setFragmentId(fragment);
            return fragment;
        }
        
    }
}
