/*
 * Shows the subscribe-success dialog when a local subscribe-success broadcast arrives.
 * SubscribeFragment registers this receiver in onCreate and unregisters it in onDestroy. onReceive
 * reads the bundle name from the intent and falls back to the fragment's artist-name argument when
 * it is absent. It then formats the success text, shows a dialog and runs ClearCacheAction when
 * the dialog's Single succeeds; any failure is only logged. The static helper posts the
 * finish-activity broadcast, which SubscribeFragment routes to ReloadAction.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.supapass.android.player.creativetrade.R;

import unnamed.InAppPurchaseUtils.GenericRxDialogFragment;

final class ChannelFragmentAction extends BroadcastReceiver {
    /**
     * The fragment whose fragment manager, id, artist name and lifecycle the receiver reads on
     * every broadcast.
     */
    final SubscribeFragment subscribeFragment;
    /**
     * The only shown caller passes the application context. Resource strings and ClearCacheAction
     * use it instead of the fragment's own context.
     */
    final Context context;

    ChannelFragmentAction(SubscribeFragment subscribeFragment, Context context) {
        this.subscribeFragment = subscribeFragment;
        this.context = context;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        final FragmentManager fragmentManager;
        // Every Throwable from the manager lookup, the top-fragment check or the dialog show is
        // caught and logged, so a broadcast arriving at a bad moment never escapes onReceive.
        try {
            fragmentManager = subscribeFragment.getFragmentManager();
            // A bundle's detail is added over the bundle list in the same container, and both
            // receive the broadcast: only the fragment on top shows the dialog.
            if (fragmentManager != null && fragmentManager.findFragmentById(subscribeFragment.getId()) != subscribeFragment) {
                return;
            }
            // A null manager skips the top-fragment check above and lands here, where it is only
            // logged together with the lifecycle state and the caller description from the intent.
            if (fragmentManager != null) {
                if (SubscribeFragment.LOG.isDebugEnabled())
                    new StringBuilder("this: ").append(ChannelFragmentAction.this).append(". fragmentManager: ").append(fragmentManager)
                            .append("...");
                // fall back to the artist name when no bundle name was sent
                String bundleName = intent.getStringExtra("INTENT_EXTRA_IAP_SUBSCRIBE_SUCCESS_BUNDLE_NAME");
                if (null == bundleName) {
                    bundleName = subscribeFragment.getArtistName2();
                }
                // The formatted success string takes bundleName as its single argument, and OK is
                // the only button text passed. ClearCacheAction receives the dialog's result
                // through doOnSuccess.
                GenericRxDialogFragment.Companion.show(fragmentManager, String.format(this.context.getString(R.string.subscribe_success), bundleName)
                        , null
                        , this.context.getString(android.R.string.ok)
                        , null)
                        .doOnSuccess(new ClearCacheAction(this.context)).subscribe();
            } else {
                if (SubscribeFragment.LOG.isErrorEnabled())
                    SubscribeFragment.LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS).onReceive()", "this: " + ChannelFragmentAction.this + ", getFragmentManager() returned null, doing nothing. Lifecycle state: " + subscribeFragment.getLifecycle().getCurrentState()
                            + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"), new Throwable());
            }
        } catch (Throwable e) {
            if (SubscribeFragment.LOG.isErrorEnabled())
                SubscribeFragment.LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS).onReceive()", "error getting fragmentmanager and showing success dialog."
                        + " this: " + ChannelFragmentAction.this + ", lifecycle state: " + subscribeFragment.getLifecycle().getCurrentState() + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"), e);
        }
    }

    /**
     * SubscribeFragment subscribes to this action in onCreate and drops the subscription in
     * onDestroy, so only fragments between those two calls react to it.
     */
    static final void sendFinishActivityBroadcast(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("INTENT_ACTION_IAP_FINISH_ACTIVITY"));
    }

}
