/*
 * Shows an artist's paged feed of VIP posts in a RecyclerView. When a subscription is required and
 * the user has none for the artist's channel, it shows a subscribe panel instead. loadArtist fills
 * channelId and themeColor from the arguments. onCreateView inflates the binding, and bindViews
 * then chooses between showSubscribeLayout and restoreArguments; the latter creates the adapter
 * once and attaches it. A subscription-status stream started in onCreate repeats that choice on
 * each distinct change until the lifecycle observable emits. The feedRequested flag is set by
 * loadFeed and cleared on stop, on hide and on each status update, so a feed view is logged at
 * most once per visible session.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.databinding.ObservableBoolean;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.FeedItemViewModel;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;
import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements FeedViewModel so the layout binding can read the two expansion flags through the
 * getters below.
 */
@SuppressWarnings("WeakerAccess")
public class ArtistFeedFragment extends SupaPassPlayerBaseFragment implements FeedViewModel {
    private final DebugLogger logger6 = new DebugLogger(this);

    /**
     * Exactly one of these two views is visible at a time. Both are looked up in bindViews and
     * must be set before showSubscribeLayout or restoreArguments runs, because both methods
     * dereference them.
     */
    private ViewGroup subscribeContainer;
    protected RecyclerView recyclerView;
    /**
     * Created lazily by restoreArguments and then reused for the life of this instance. Its state
     * is written out in onSaveInstanceState.
     */
    protected PagedAdapter adapter;
    protected ArtistColours themeColor = null;

    /**
     * When true, onCreate listens for subscription changes and bindViews gates the feed behind
     * hasActiveSubscription. When false, both steps are skipped and the feed is always shown.
     */
    protected boolean requireSubscription = true;
    /**
     * Copied from getArtistId in loadArtist. It is the channel passed to every
     * hasActiveSubscription check, so it must be set before bindViews or a status update runs.
     */
    protected Integer channelId;

    protected boolean feedRequested = false;

    /**
     * The layout reads these through the FeedViewModel getters. The constructor attaches an
     * analytics callback to the paywall flag.
     */
    public ObservableBoolean paywallTextExpanded = new ObservableBoolean(false);
    public ObservableBoolean secondaryExpanded = new ObservableBoolean(false);

    @Override
    public ObservableBoolean getPaywallTextExpanded() {
        return paywallTextExpanded;
    }

    @Override
    public ObservableBoolean getSecondaryExpanded() {
        return secondaryExpanded;
    }

    public ArtistFeedFragment() {
        // Registers the five argument keys this fragment uses in the argumentKeys list held by the
        // base fragment.
        argumentKeys.add("artist_id");
        argumentKeys.add("artist_name");
        argumentKeys.add("artist_primary_colour");
        argumentKeys.add("has_vip");
        argumentKeys.add("has_buzz");
        this.autoShowNoConnectivityError = true;

        // Sends the analytics event only when the flag becomes true; collapsing it sends nothing.
        // The callback is added once per instance, so it fires on every later change of this
        // field.
        this.paywallTextExpanded.addOnPropertyChangedCallback(new android.databinding.Observable.OnPropertyChangedCallback() {
            @Override
            public final void onPropertyChanged(android.databinding.Observable sender, int propertyId) {
                if (((ObservableBoolean) sender).get()) {
                    SupaPassPlayerApplication.getAnalytics().trackEvent(Analytics.AnalyticsEvent.paywall_text_expanded);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only subscription-gated feeds need to react to status changes.
        if (requireSubscription) {
            // takeUntil ends the stream when the lifecycle observable emits. distinctUntilChanged
            // drops repeated equal bundle ids. observeOn moves delivery to the main thread because
            // the handler changes view visibility.
            this.getPlayerApplication().getSubscriptionStatusObservable()
                    // stop listening for subscription changes when going away...
                    .takeUntil(this.getLifecycleObservable())
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Integer>() {
                        @Override
                        public final void onCompleted() {
                        }

                        @Override
                        public final void onError(Throwable error) {
                            // After onError the stream delivers nothing more, so later status
                            // changes go unseen until the fragment is created again.
                            if (logger6.isErrorEnabled())
                                logger6.log("UserSubscriptionStatusChanged subscriber.onError()", "error", error);
                        }

                        @Override
                        public final void onNext(Integer bundleId) {
                            // The emitted bundle id is used only for logging. The decision itself
                            // re-reads the subscription state for channelId.
                            handleSubscriptionStatus(bundleId);
                        }

                        // Clearing feedRequested first lets the next loadFeed count as a fresh
                        // feed view. The subscribed check here uses
                        // hasActiveSubscription, as does the initial gate in bindViews.
                        private void handleSubscriptionStatus(Integer bundleId) {
                            if (logger6.isDebugEnabled())
                                new StringBuilder("update to subscription status for bundleId ").append(bundleId)
                                        .append(", checking whether user now subscribed to channel...");

                            //only re-enter the flow to show bundles if subscribed. If un-subscribed, then they do not need to see the bundles.
                            feedRequested = false;
                            // Asks about this fragment's channel rather than the emitted bundle. A
                            // change to any bundle therefore re-evaluates which layout this
                            // channel should show.
                            if (getPlayerApplication().hasActiveSubscription(channelId)) {
                                if (logger6.isDebugEnabled())
                                    new StringBuilder("user is subscribed to a bundle for channel ").append(channelId)
                                            .append(", checking whether this fragment (").append(this).append(") is added...");

                                // If the fragment is not added, its views are left as they are;
                                // bindViews decides again the next time onCreateView runs.
                                if (ArtistFeedFragment.this.isAdded()) {
                                    if (logger6.isDebugEnabled())
                                        new StringBuilder("user is subscribed to a bundle for channel ").append(channelId)
                                                .append(" and this fragment (").append(this)
                                                .append(") is added, calling showFeed()... isInLayout(): ")
                                                .append(isInLayout());
                                    // Passing null means a newly created adapter starts without
                                    // restored state. An adapter that already exists is reattached
                                    // as is, keeping its loaded pages.
                                    restoreArguments(null);

                                } else {
                                    if (logger6.isDebugEnabled())
                                        new StringBuilder("user is subscribed to a bundle for channel ").append(channelId)
                                                .append(" but this fragment (").append(this)
                                                .append(") is not added, not re-rendering.");
                                }

                            } else {
                                if (logger6.isDebugEnabled())
                                    new StringBuilder("user is not subscribed to any bundle for channel ").append(channelId)
                                            .append(", calling showSubscribeLayout()...");
                                // Hides the list and shows the subscribe panel. It relies on the
                                // views found by bindViews.
                                showSubscribeLayout();
                            }
                        }
                    });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final boolean userVisibleHint = this.getUserVisibleHint();

        // Only the visible page loads on resume. A page shown later loads through
        // onNextPage.
        if (userVisibleHint)
            this.loadFeed();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag on stop lets the next onResume log a new feed view when the user
        // returns.
        this.feedRequested = false;
    }

    @Override
    @CallSuper
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only hiding clears the flag. Becoming visible loads nothing by itself; onResume or
        // onNextPage do that.
        if (!isVisibleToUser) {
            this.feedRequested = false;
        }
    }

    @CallSuper
    protected void loadFeed() {
        // Repeated calls from onResume and onNextPage log the feed view only once per
        // visible session.
        if (!this.feedRequested) {
            // The flag is set before the connectivity check, so one feed view is logged whether
            // online or offline, and a second call in the same session does nothing.
            this.feedRequested = true;

            final boolean connected = this.getPlayerApplication().getInternetAvailabilityChecker().isInternetAvailable();

            if (connected) {
                SupaPassPlayerApplication.logFeedView();

            } else {
                SupaPassPlayerApplication.logFeedView();
            }
        }
    }


    /**
     * ------------------------------------------------------------------------------------------
     * UI
     * ------------------------------------------------------------------------------------------
     **/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logger6.isDebugEnabled()) {
            new StringBuilder("called, this: ").append(this);
        }

        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated with attachToRoot false; the fragment framework adds the returned root to the
        // container.
        final FeedFragmentBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_feed, container, false);
        final ViewGroup rootView = (ViewGroup) binding.getRoot();

        final Artist artist = this.getArtist();
        binding.setArtist(artist);
        // Binding this fragment as FeedViewModel exposes the paywall and secondary expansion flags
        // to the layout.
        binding.setFeedViewModel(this);

        if (logger6.isDebugEnabled()) {
            new StringBuilder("set fragment_feed's artist to: ").append(this.artist.cleanName);
        }

        // bindViews must run after inflation, because it looks up rv_feed and the subscribe
        // container inside this root.
        this.bindViews(rootView, savedInstanceState);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(final Bundle out) {
        super.onSaveInstanceState(out);

        // The adapter is null while only the subscribe panel has been shown, and then there is no
        // list state to save.
        if (this.adapter != null) {
            this.adapter.saveState(out);
        }
    }

    @CallSuper
    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @CallSuper
    @Override
    protected final void loadArtist() {
        super.loadArtist();

        this.channelId = this.getArtistId();
        final String primaryColour = this.getArtistPrimaryColour();
        // A missing colour only logs an error and leaves themeColor unchanged, which is null
        // unless it was set earlier.
        if (primaryColour != null) {
            this.themeColor = ArtistColours.getInstance(primaryColour, this.getActivity());

        } else if (logger6.isErrorEnabled()) {
            logger6.log("setMemberVariablesFromArguments()", "getArgumentArtistPrimaryColour() returned null.");
        }
    }

    private void bindViews(final ViewGroup rootView, Bundle savedInstanceState) {
        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_feed);
        this.subscribeContainer = (ViewGroup) rootView.findViewById(R.id.layout_feed_subscribe_container);

        // Example: with requireSubscription true and hasActiveSubscription(channelId) false, the
        // subscribe panel appears and no adapter is created. Any other combination shows the feed,
        // and a new adapter restores its state from savedInstanceState.
        if (this.requireSubscription && !getPlayerApplication().hasActiveSubscription(this.channelId)) {
            this.showSubscribeLayout();

        } else {
            this.restoreArguments(savedInstanceState);
        }
    }

    private void showSubscribeLayout() {
        this.recyclerView.setVisibility(View.GONE);
        this.subscribeContainer.setVisibility(View.VISIBLE);
    }

    private void restoreArguments(Bundle savedInstanceState) {
        this.subscribeContainer.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
        // setHasFixedSize tells RecyclerView that adapter content changes do not change the
        // RecyclerView's own size.
        this.recyclerView.setHasFixedSize(true);

        // The adapter is created only once, so a subscription update that calls this method again
        // keeps the pages already loaded. savedInstanceState matters only on that first creation.
        if (this.adapter == null) {
            // The host reads the fragment's current values on every call, so the adapter sees a
            // later themeColor or artist change.
            this.adapter = createAdapter(new BundlesHost() {
                @Override
                @Nullable
                public final ArtistColours getBundleSource() {
                    return themeColor;
                }

                @Override
                public final Integer getArtistId() {
                    return ArtistFeedFragment.this.getArtistId();
                }

                @Override
                public final String getSubtitle() {
                    return ArtistFeedFragment.this.getArtistName();
                }
            }, savedInstanceState, this.getPlayerApplication().getApiClientManager());
        }
        this.recyclerView.setAdapter(this.adapter);
    }

    /**
     * Maps view type 0 to the VIP post layout and passes the progress, empty and no-more-items
     * resources. Subclasses can override this method to supply a different adapter.
     */
    protected PagedAdapter createAdapter(final BundlesHost bundlesHost, @Nullable final Bundle savedInstanceState, final ApiClientManager apiClientManager) {
        final Map<Integer, Integer> itemViewTypes = new HashMap<>();
        itemViewTypes.put(0, R.layout.item_vip_post);
        PagedAdapter adapter;
        adapter = new VipPostAdapter(this.getContext().getApplicationContext(), "FEED", itemViewTypes, R.layout.item_feed_progress, R.id.no_items, R.id.no_more_items, bundlesHost, savedInstanceState, apiClientManager.getApiClient());
        return adapter;
    }

    @MainThread
    @CallSuper
    @Override
    public final void onNextPage() {
        // Runs the base page handling first, then loadFeed, which logs a feed view only if
        // feedRequested is still false.
        super.onNextPage();

        this.loadFeed();
    }

    /**
     * Fetches VIP posts for the host's artist ten at a time. Each post becomes a FeedItemViewModel
     * that is bound to an item_vip_post binding.
     */
    final static class VipPostAdapter extends PagedRxAdapter {
        public VipPostAdapter(Context context, String tag, Map<Integer, Integer> viewTypes, Integer progressResId, Integer emptyResId, Integer noMoreItemsResId, BundlesHost bundlesHost, Bundle savedInstanceState, APIClientRetrofitInterface client) {
            super(context, tag, viewTypes, progressResId, emptyResId, noMoreItemsResId, bundlesHost, savedInstanceState, client);
        }

        @Nullable
        @Override
        protected final Observable<Response<PostListResponse>> getSourceDataObservable(int skip) {
            // Requests up to 10 posts after the first skip posts; for example, skip 20 asks for
            // posts 21 to 30.
            return this.mRetrofit.listVipPostsRx(mChannelContext.getArtistId(), skip, 10);
        }

        @Override
        protected final Parcelable toViewModel(Object item) {
            // The casts here and in bindDataBinding assume every item is a Post and every binding
            // is an ItemVipPostBinding. That matches the single view type registered in
            // createAdapter.
            return createViewModel((Post) item);
        }

        @Override
        public final void bindDataBinding(Parcelable viewModel, ViewDataBinding binding) {
            bindViewModel((FeedItemViewModel) viewModel, (ItemVipPostBinding) binding);
        }

        private void bindViewModel(final FeedItemViewModel viewModel, ItemVipPostBinding binding) {
            viewModel.bind(binding, this.mChannelContext);
        }

        private FeedItemViewModel createViewModel(Post post) {
            return FeedItemViewModel.create(this.context, post);
        }
    }

}
