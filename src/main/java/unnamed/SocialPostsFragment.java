/*
 * A feed fragment that lists an artist's social posts in pages of ten. createAdapter builds a
 * SocialPostsAdapter that requests each page from the API client's listSocialPostsRx for the
 * channel context's artist. The adapter turns every SocialPost into a SocialPostViewModel and
 * binds it to a row whose text is then linkified. loadFeed starts the adapter loading at most
 * once, and onDestroyView clears the view cache after the base fragment's teardown. The nested
 * Companion holds the shared logger accessor and the adapter class.
 */
package unnamed;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.util.Linkify;
import android.view.View;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.listviewitem.SocialPostViewModel;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import rx.Observable;

public final class SocialPostsFragment extends ArtistFeedFragment {
    /**
     * Kept in a static field and exposed through getLog and Companion.getLogger, so the static
     * adapter methods can log.
     */
    private static final Logger LOG = new Logger(Level.FINE, "SocialPostsFragment.kt");
    public static final Companion Companion = new Companion((byte) 0);
    private HashMap viewCache;

    public static final Logger getLog() {
        return LOG;
    }

    @Override
    protected final PagedAdapter<?, ?, ?, ?> createAdapter(BundlesHost channelContext, Bundle savedInstanceState, ApiClientManager apiClientManager) {
        Map viewTypeLayouts = (Map) new HashMap();
        viewTypeLayouts.put(Integer.valueOf(0), Integer.valueOf(R.layout.item_social_post));
        // Must run while the fragment is attached, since getContext() is null otherwise and
        // getApplicationContext would throw.
        Context context = getContext();
        Context applicationContext = context.getApplicationContext();
        Integer pageLayoutId = Integer.valueOf(R.layout.item_feed_progress);
        Integer noItemsViewId = Integer.valueOf(R.id.no_items);
        Integer noMoreItemsViewId = Integer.valueOf(R.id.no_more_items);
        APIClientRetrofitInterface retrofit = apiClientManager.getApiClient();
        // SOCIAL is the cache key prefix handed to the base adapter.
        return (PagedAdapter) new SocialPostsFragment.Companion.SocialPostsAdapter(applicationContext, "SOCIAL", viewTypeLayouts, pageLayoutId, noItemsViewId, noMoreItemsViewId, channelContext, savedInstanceState, retrofit);
    }

    private void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    public SocialPostsFragment() {
        super();
        // Set so that this feed loads without requiring a subscription.
        this.requireSubscription = false;
    }

    @Override
    protected final void loadFeed() {
        // feedRequested makes this run once per fragment. If the adapter was still null on that
        // call, later calls do not start loading either.
        if (!this.feedRequested) {
            this.feedRequested = true;
            if (this.adapter != null) {
                this.adapter.startLoading();
            }
            // The application is told the feed was requested even when no adapter existed to
            // start.
            SupaPassPlayerApplication.onFeedRequested();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    public static final class Companion {
        public static final Logger getLogger() {
            return SocialPostsFragment.getLog();
        }

        private Companion() {
        }

        /**
         * Pages come from listSocialPostsRx. Each SocialPost becomes a SocialPostViewModel that is
         * bound to a SocialPostBinding row.
         */
        static final class SocialPostsAdapter extends PagedRxAdapter {
            @Override
            public final Parcelable toViewModel(Object model) {
                // Items from each page are cast to SocialPost, so an item of any other type throws
                // ClassCastException.
                return (Parcelable) toViewModel((SocialPost) model);
            }

            @Override
            public final void bindDataBinding(Parcelable viewModel, ViewDataBinding viewDataBinding) {
                bindViewModel((SocialPostViewModel) viewModel, (SocialPostBinding) viewDataBinding);
            }

            @Override
            protected final Observable<retrofit2.Response<SocialPostsResponse>> getSourceDataObservable(int offset) {
                if (getLogger().isDebugEnabled()) {
                    getLogger();
                    StringBuilder append = new StringBuilder().append("called, calling listBuzzPostsRx()... artistId: ");
                    append = append.append(this.mChannelContext.getArtistId())
                            .append(", offset: ").append(offset).append(", pageLimit: ").append(10).append("...");
                }

                // The page limit is fixed at 10. PagedRxAdapter then compares the returned item
                // count with the response's own limit to decide whether more pages follow.
                Observable<retrofit2.Response<SocialPostsResponse>> listSocialPostsRx = this.mRetrofit.listSocialPostsRx(this.mChannelContext.getArtistId(), offset, 10);
                return listSocialPostsRx;
            }

            @Override
            public final DataBindingViewHolder createDataBindingViewHolder(View v, int viewType) {
                // The channel context is set as presenter once, when the holder is created, and
                // not again on each rebind.
                DataBindingViewHolder vh = super.createDataBindingViewHolder(v, viewType);
                ViewDataBinding viewDataBinding = vh.getBinding();
                ((SocialPostBinding) viewDataBinding).setPresenter(this.mChannelContext);
                return vh;
            }

            private static SocialPostViewModel toViewModel(SocialPost post) {
                // Fields are copied from the post in constructor order: body, link, image,
                // network, account and creation time.
                return new SocialPostViewModel(
                        post.getBody(),
                        post.getLink(),
                        post.getImage(),
                        post.getNetwork(),
                        post.getAccount(),
                        post.getCreatedAt());
            }

            private static void bindViewModel(SocialPostViewModel viewModel, SocialPostBinding viewDataBinding) {
                if (getLogger().isDebugEnabled()) {
                    getLogger();
                    new StringBuilder().append("binding viewModel: ").append((Object) viewModel);
                }
                viewDataBinding.setViewModel(viewModel);
                // Bindings are run right away so that contentView already holds the new body text when
                // Linkify scans it. Otherwise links would be added to the previous row's text.
                viewDataBinding.executePendingBindings();
                if (getLogger().isDebugEnabled()) {
                    getLogger();
                    new StringBuilder().append("executePendingBindings() done, calling Linkify.addLinks() on contentView for: ").append(viewModel.getContent());
                }
                // Web URLs, email addresses and map addresses in the post text become clickable
                // links.
                Linkify.addLinks(viewDataBinding.contentView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
            }

            public SocialPostsAdapter(Context context,
                                      String cacheKeyPrefix,
                                      Map viewTypeLayouts,
                                      Integer pageLayoutId,
                                      Integer noItemsViewId,
                                      Integer noMoreItemsViewId,
                                      BundlesHost channelContext,
                                      Bundle instanceState,
                                      APIClientRetrofitInterface retrofit) {
                super(context,
                        cacheKeyPrefix,
                        viewTypeLayouts,
                        pageLayoutId,
                        noItemsViewId,
                        noMoreItemsViewId,
                        channelContext,
                        instanceState,
                        retrofit);
            }
        }

        /**
         * The byte argument is ignored; this constructor gives the outer class a non-private way
         * to build the single Companion.
         */
        public Companion(byte b) {
            this();
        }
    }
}
