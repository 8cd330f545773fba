/*
 * Handles pull-to-refresh on the bundles screen. With a connection it starts a fresh load for the
 * fragment's artist and adds a FirstLoadObserver that stops the spinner when the new list lands.
 * Without one it stops the spinner at once and shows the no-internet toast. Nothing happens when
 * the fragment has no context or the binding has no loader.
 */
package unnamed;

import android.arch.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
  final BundlesFragment fragment;
  final FragmentTabBundlesBinding binding;

  RefreshListener(BundlesFragment fragment, FragmentTabBundlesBinding binding) {
    this.fragment = fragment;
    this.binding = binding;
  }

  @Override
  public final void onRefresh() {
    if (fragment.getContext() != null) {
      BundleListLoader bundleListLoader = binding.getViewModel();
      if (bundleListLoader != null) {
        ApiClientManager.ClientStatus internetAvailabilityChecker = SupaPassPlayerApplication.getInstance().getInternetAvailabilityChecker();
        Intrinsics.checkExpressionValueIsNotNull(internetAvailabilityChecker, "internetAvailabilityChecker");
        if (internetAvailabilityChecker.isInternetAvailable()) {
          if (BundlesFragment.getLogger(fragment).isDebugEnabled()) {
            BundlesFragment.getLogger(fragment);
          }

          Context context = fragment.getContext();
          if (context == null) {
            Intrinsics.throwNpe();
          }

          Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
          Context applicationContext = context.getApplicationContext();
          Intrinsics.checkExpressionValueIsNotNull(applicationContext, "context!!.applicationContext");
          UiUtils.ActivitySource activitySource = new UiUtils.ActivitySource<>((Fragment) fragment);

          Integer artistId = fragment.getArtistId();
          Intrinsics.checkExpressionValueIsNotNull(artistId, "argumentArtistId");

          // The load is started before the observer is added. Its result arrives on a later
          // main-thread turn, so the observer first receives the held list, skips it, and stops
          // the spinner on the reloaded one.
          BundleListLoader.loadBundleViewModels(applicationContext, activitySource, artistId.intValue(), false);
          // observe ties the observer to the fragment's lifecycle, so it is also dropped when the
          // fragment is destroyed.
          BundleListLoader.getAllBundles().observe((LifecycleOwner) fragment, new FirstLoadObserver(bundleListLoader, this));
          return;
        }

        if (BundlesFragment.getLogger(fragment).isDebugEnabled()) {
          BundlesFragment.getLogger(fragment);
        }

        SwipeRefreshLayout swipeContainer = binding.bundlesSwipeContainer;
        Intrinsics.checkExpressionValueIsNotNull(swipeContainer, "binding.swipeContainer");
        swipeContainer.setRefreshing(false);
        Context context = fragment.getContext();
        if (context == null) {
          Intrinsics.throwNpe();
        }

        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        // 0 is Toast's short duration.
        Toast.makeText(context.getApplicationContext(), R.string.bundles_error_no_internet, 0).show();
      }
    }
  }
}
