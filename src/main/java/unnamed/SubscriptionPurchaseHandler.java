/*
 * Turns the outcome of one billing flow into local broadcasts, dialogs and callbacks. After a
 * successful purchase it may show the busy dialog and validates the receipts through
 * InAppPurchaseUtils. The validator's result then dismisses the dialog, goes to callbackSubscriber
 * and, when it is true and the artist now has an active subscription, triggers the
 * subscribe-success broadcast with the bundle name. Already-owned results open a dialog handled by
 * DialogButtonSubscriber. Cancellations are only recorded in analytics.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import java.util.List;

import rx.SingleSubscriber;

import unnamed.InAppPurchaseUtils.GenericRxDialogFragment;

/**
 * Handles the result of one purchase flow started by requestSubscriptionPurchase. Only response 0
 * and response 7 lead to further action. callbackSubscriber is reached only for 0: the
 * already-owned dialog is the answer for 7.
 */
final class SubscriptionPurchaseHandler extends SubscribeFragment.PurchaseUpdateHandler {
    final String productId;
    final UiUtils.ActivitySource activitySource;
    final Context context;
    final int artistId;
    final String purchaseSource;
    final String bundleName;
    /**
     * Gates the show broadcast and both dismiss broadcasts alike, so a busy dialog is dismissed
     * only when this handler asked for it.
     */
    final boolean showBusyDialog;
    /**
     * May be null; every use below checks it first.
     */
    final SingleSubscriber callbackSubscriber;

    SubscriptionPurchaseHandler(String productId, UiUtils.ActivitySource activitySource, Context context, int artistId, String purchaseSource, String bundleName, boolean showBusyDialog, SingleSubscriber callbackSubscriber) {
        this.productId = productId;
        this.activitySource = activitySource;
        this.context = context;
        this.artistId = artistId;
        this.purchaseSource = purchaseSource;
        this.bundleName = bundleName;
        this.showBusyDialog = showBusyDialog;
        this.callbackSubscriber = callbackSubscriber;
    }

    @Override
    public final void handlePurchasesUpdated(final int responseCode, final List<Purchase> updatedPurchases) {
        // Codes 0 and 1 are logged at debug level. Every other code, including 7, is logged as an
        // error before the branches below.
        if (responseCode == 0 || responseCode == 1) {
            if (SubscribeFragment.LOG.isDebugEnabled())
                new StringBuilder("productId '").append(productId).append("', responseCode: ").append(responseCode)
                        .append(" (ok: 0, USER_CANCELED: 1), updatedPurchases: ").append(updatedPurchases);
        } else {
            if (SubscribeFragment.LOG.isErrorEnabled())
                SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl()", "Google Play purchase failed, productId '" + productId + "', responseCode: " + responseCode + " ( USER_CANCELED: 1, SERVICE_UNAVAILABLE: 2, BILLING_UNAVAILABLE: 3, ITEM_UNAVAILABLE: 4, DEVELOPER_ERROR: 5, ITEM_ALREADY_OWNED: 7), updatedPurchases: " + updatedPurchases, new Throwable());
        }
        if (SubscribeFragment.LOG.isDebugEnabled())
            new StringBuilder(", activitySource: ").append(activitySource);
        if (responseCode == 0) {
            // A successful code with a null or empty list skips validation and the busy dialog.
            // Only the callback, if any, receives false.
            if (null != updatedPurchases && updatedPurchases.size() > 0) {
                // Captured by the observer below, which sends the dismiss and success broadcasts
                // from its callbacks.
                final LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(context);
                // shown under the same condition as it is dismissed
                if (showBusyDialog) {
                    broadcastMgr.sendBroadcast(new Intent("INTENT_ACTION_IAP_SHOW_BUSY_DIALOG"));
                }
                final SingleSubscriber observer;
                // The validator reports through this observer. Both of its outcomes dismiss the
                // busy dialog first and then inform the callback.
                observer =
                        new SingleSubscriber() {
                            @Override
                            public void onError(Throwable e) {
                                // On error no success broadcast is sent, and the callback receives
                                // the same Throwable.
                                if (SubscribeFragment.LOG.isErrorEnabled())
                                    SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl().validatePurchasesWithExamplecoAPI().onError()", "called.", e);
                                // close progress dialog
                                if (showBusyDialog) {
                                    final Intent intent = new Intent("INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG");
                                    intent.putExtra("INTENT_EXTRA_CALLER_DESC", "requestSubscriptionPurchase().onPurchasesUpdatedImpl().validatePurchasesWithExamplecoAPI().onError()");
                                    broadcastMgr.sendBroadcast(intent);
                                }
                                if (null != callbackSubscriber) {
                                    callbackSubscriber.onError(e);
                                }
                            }

                            @Override
                            public void onSuccess(Object o) {
                                a((Boolean) o);
                            }

                            // The order is dismiss, then callback, then the optional success
                            // broadcast. The dismiss broadcast is sent before the success dialog
                            // can be requested.
                            private void a(final Boolean result) {
                                if (SubscribeFragment.LOG.isDebugEnabled())
                                    new StringBuilder("called with boolean: ").append(result).append(". closeProgressDialog: ")
                                            .append(showBusyDialog);
                                // close progress dialog
                                if (showBusyDialog) {
                                    final Intent intent = new Intent("INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG");
                                    intent.putExtra("INTENT_EXTRA_CALLER_DESC", "requestSubscriptionPurchase().onPurchasesUpdatedImpl().validatePurchasesWithExamplecoAPI().onSuccess()");
                                    broadcastMgr.sendBroadcast(intent);
                                }
                                if (null != callbackSubscriber) {
                                    if (SubscribeFragment.LOG.isDebugEnabled())
                                        new StringBuilder("calling callbackSubscriber.onSuccess(").append(result).append(")...");
                                    callbackSubscriber.onSuccess(result);
                                }
                                // show success
                                if (result) {
                                    // Success is announced only if the validator returned true and
                                    // the application also reports an active subscription for this
                                    // artist. A true result without one still reaches the callback
                                    // but shows no dialog and logs no completion event.
                                    if (SupaPassPlayerApplication.getInstance().hasActiveSubscription(Integer.valueOf(artistId))) {
                                        SupaPassPlayerApplication.getInstance().logAnalyticsEvent(Analytics.AnalyticsEvent.paywall_subscribe_flow_completed);
                                        final Intent intent = new Intent("INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS");
                                        // bundleName may be null; ChannelFragmentAction then falls
                                        // back to the artist name.
                                        intent.putExtra("INTENT_EXTRA_IAP_SUBSCRIBE_SUCCESS_BUNDLE_NAME", bundleName);
                                        broadcastMgr.sendBroadcast(intent);
                                    }
                                }
                            }
                        };
                // The observer above receives the validation outcome for the updated purchases.
                InAppPurchaseUtils.Companion.validateIapReceipt(context, true, true, true, activitySource, updatedPurchases, artistId, purchaseSource, bundleName, productId, observer);
            } else {
                if (SubscribeFragment.LOG.isDebugEnabled())
                    new Throwable();
                if (callbackSubscriber != null) {
                    if (SubscribeFragment.LOG.isDebugEnabled())
                        new StringBuilder("callbackSubscriber set, calling observer.onSuccess(false)... Thread: ")
                                .append(Thread.currentThread().getName());
                    callbackSubscriber.onSuccess(false);
                }
            }
        } else if (responseCode == 7) {
            // The activity is checked now and fetched again when the runnable runs after the 100
            // delay.
            if (activitySource.getActivity() != null) {
                // run this after call returns so this method doesn't steal focus of this thread...
                UiUtils.postOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final SupaPassBaseActivity activity = (SupaPassBaseActivity) activitySource.getActivity();
                        // The dialog offers OK and a support button. DialogButtonSubscriber gets a
                        // null callback, so callbackSubscriber is never reached on this path.
                        GenericRxDialogFragment.Companion.show(activity.getSupportFragmentManager()
                                , context.getString(R.string.dialog_subscription_item_already_owned)
                                , null
                                , context.getString(android.R.string.ok)
                                , context.getString(R.string.dialog_subscription_invalid_support))
                                .subscribe(new DialogButtonSubscriber(SubscriptionPurchaseHandler.this, productId, context, activitySource, artistId, null));
                    }
                }, 100);
            } else {
                if (SubscribeFragment.LOG.isErrorEnabled())
                    SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl()", "called with ITEM_ALREADY_OWNED responseCode (" + responseCode + "), activitySource.getActivity() returned null so cannot prompt the user", new Throwable());
            }
        } else {
            // Every remaining code is logged and otherwise ignored, and callbackSubscriber is not
            // called. Only code 1 also records a cancellation event.
            if (SubscribeFragment.LOG.isDebugEnabled())
                new StringBuilder("called with non-OK responseCode (").append(responseCode)
                        .append("), not calling observer.onSuccess().");
            // user cancelled the purchase
            if (responseCode == 1) {
                SupaPassPlayerApplication.getInstance().logAnalyticsEvent(Analytics.AnalyticsEvent.paywall_subscribe_flow_cancelled);
            }
        }
    }
}
