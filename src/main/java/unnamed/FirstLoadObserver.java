/*
 * Watches the full bundle list for one pull-to-refresh. It counts deliveries and does nothing on
 * the first; on the second it turns the swipe spinner off and unregisters itself, so later list
 * changes no longer touch that refresh. The RefreshListener it holds gives access to the
 * fragment's logger and to the binding's swipe container.
 */
package unnamed;

import android.arch.lifecycle.Observer;

import kotlin.jvm.internal.Intrinsics;

import android.support.v4.widget.SwipeRefreshLayout;

import java.util.List;

import unnamed.InAppPurchaseUtils.BundleViewModel;

// Stops the refresh spinner once the reloaded bundles arrive; the first emission is the current value
public final class FirstLoadObserver implements Observer<List<BundleViewModel>> {
    private int callCount;
    final BundleListLoader loader;
    final RefreshListener listener;

    FirstLoadObserver(BundleListLoader loader, RefreshListener listener) {
        this.loader = loader;
        this.listener = listener;
    }

    @Override
    public final void onChanged(List<BundleViewModel> bundleVMs) {
        onBundlesChanged(bundleVMs);
    }

    private void onBundlesChanged(List<BundleViewModel> bundleVMs) {
        ++this.callCount;
        if (this.callCount > 1) {
            if (BundlesFragment.getLogger(listener.fragment).isDebugEnabled()) {
                BundlesFragment.getLogger(listener.fragment);
                new StringBuilder("allBundlesVMs updated callCount ").append(this.callCount).append("!: '").append(bundleVMs)
                        .append("' Calling swipeContainer.setRefreshing(false)...");
                new Throwable();
            }

            SwipeRefreshLayout swipeContainer = listener.binding.bundlesSwipeContainer;
            Intrinsics.checkExpressionValueIsNotNull(swipeContainer, "binding.bundlesSwipeContainer");
            swipeContainer.setRefreshing(false);
            // Removed from getAllBundles, the same LiveData RefreshListener added it to, so the
            // count never goes past two.
            BundleListLoader.getAllBundles().removeObserver(this);
        }
    }
}
