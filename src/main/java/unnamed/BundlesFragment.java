/*
 * Shows one artist's bundles screen through BundleListLoader, with both the available list and the
 * current-subscriptions list, and handles taps on bundles. onCreateView builds the view without
 * forcing an API reload and hooks a RefreshListener to pull-to-refresh; the fragment itself serves
 * as lifecycle, lifecycle owner and click listener. A tap on a subscribed bundle with a Play Store
 * plan opens the store's subscription page, and a tap on a bundle not marked subscribed opens the
 * subscribe screen.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.arch.lifecycle.LifecycleOwner;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.creativetrade.R;
import com.trello.rxlifecycle.LifecycleProvider;
import com.trello.rxlifecycle.android.FragmentEvent;

import java.util.HashMap;
import java.util.logging.Level;

import kotlin.jvm.internal.Intrinsics;

import unnamed.InAppPurchaseUtils.BundleViewModel;

public final class BundlesFragment extends SupaPassPlayerBaseFragment implements BundleListLoader.BundleClickListener {
    private HashMap viewCache;
    private final Logger logger;

    /**
     * Static access to the private logger, used by RefreshListener and FirstLoadObserver.
     */
    public static final Logger getLogger(BundlesFragment fragment) {
        return fragment.logger;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        super.onCreateView(inflater, container, savedInstanceState);
        if (this.logger.isDebugEnabled()) {
            new StringBuilder("calling createBundlesListView(artistId: ").append(this.getArtistId()).append(")...");
        }

        BundleListLoader bundleListLoader = BundleListLoader.INSTANCE;
        LayoutInflater layoutInflater = this.getLayoutInflater();
        Intrinsics.checkExpressionValueIsNotNull(layoutInflater, "layoutInflater");
        LifecycleProvider<FragmentEvent> lifecycleProvider = (LifecycleProvider) this;
        LifecycleOwner lifecycleOwner = (LifecycleOwner) this;
        UiUtils.ActivitySource activitySource = new UiUtils.ActivitySource<>((Fragment) this);
        Integer artistId = this.getArtistId();
        // Throws if the fragment has no artist id.
        Intrinsics.checkExpressionValueIsNotNull(artistId, "argumentArtistId");

        // null keeps every bundle name, true also binds the subscriptions list, and false means a
        // held list is reused and any load does not force the API.
        FragmentTabBundlesBinding mBinding = bundleListLoader.createBundlesView(layoutInflater, lifecycleProvider, lifecycleOwner, activitySource, artistId.intValue(), null, true, (BundleListLoader.BundleClickListener) this, false);
        if (mBinding != null && mBinding.bundlesSwipeContainer != null) {
            // Each pull starts a reload through RefreshListener, which needs this binding to reach
            // the swipe container.
            mBinding.bundlesSwipeContainer.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) new RefreshListener(this, mBinding));
            mBinding.bundlesSwipeContainer.setColorSchemeResources(R.color.global_channel_colour);
        }

        if (mBinding != null) {
            return mBinding.getRoot();
        }
        return null;
    }

    /**
     * Only an explicit true counts as subscribed; a null flag goes to the subscribe screen like
     * false. A subscribed bundle with no Play Store plan does nothing on tap. The store link
     * carries the plan's sku and this app's package name.
     */
    @Override
    public final void onBundleClick(View view, BundleViewModel bundleViewModel) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(bundleViewModel, "bundleVM");
        if (this.logger.isDebugEnabled()) {
            new StringBuilder("called with bundleUniqueName ").append(bundleViewModel.getUniqueName()).append(" with subscribed: ")
                    .append(bundleViewModel.getSubscribed());
        }

        if (Intrinsics.areEqual(bundleViewModel.getSubscribed(), Boolean.valueOf(true))) {
            InAppPurchaseUtils.ProductViewModel playStorePlan = bundleViewModel.getPlayStorePlan();
            if (playStorePlan != null) {
                Context viewContext = view.getContext();
                Intrinsics.checkExpressionValueIsNotNull(viewContext, "view.context");
                Context applicationContext = viewContext.getApplicationContext();
                Intrinsics.checkExpressionValueIsNotNull(applicationContext, "view.context.applicationContext");
                String packageName = applicationContext.getPackageName();
                // Subscribed users manage their plan in the Play Store
                String link = "https://play.google.com/store/account/subscriptions?sku=" + playStorePlan.getSku() + "&package=" + packageName;
                FragmentActivity activity = this.getActivity();
                // Nothing opens when the fragment is no longer attached to an activity.
                if (activity != null) {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
                }

                return;
            }
        } else {
            Activity activity = (Activity) this.getActivity();
            Integer artistId = this.getArtistId();
            Intrinsics.checkExpressionValueIsNotNull(artistId, "argumentArtistId");
            SubscribeFragment.launchSubscribe(activity, bundleViewModel, artistId.intValue());
        }
    }

    private void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    public BundlesFragment() {
        // Each fragment gets its own logger.
        this.logger = new Logger(Level.FINE, this);
    }
}
