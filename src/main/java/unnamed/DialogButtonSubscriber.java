/*
 * Handles the button pressed in the already-owned dialog that SubscriptionPurchaseHandler shows
 * for response code 7. The neutral button starts a lookup of this product's purchases, and
 * ExistingPurchasesSubscriber turns the result into a support email. The positive button does
 * nothing, and any other id is logged. An early unsubscribe and clickCount make the handling run
 * once; later calls only log. The optional callback receives false after the first handled call.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import rx.SingleSubscriber;

final class DialogButtonSubscriber extends SingleSubscriber {
    final SubscriptionPurchaseHandler subscriptionPurchaseHandler;
    final String productId;
    final Context context;
    final UiUtils.ActivitySource activitySource;
    final int artistId;
    final SingleSubscriber callbackSubscriber;

    DialogButtonSubscriber(SubscriptionPurchaseHandler subscriptionPurchaseHandler, String productId, Context context, UiUtils.ActivitySource activitySource, int artistId, SingleSubscriber callbackSubscriber) {
        this.subscriptionPurchaseHandler = subscriptionPurchaseHandler;
        this.productId = productId;
        this.context = context;
        this.activitySource = activitySource;
        this.artistId = artistId;
        this.callbackSubscriber = callbackSubscriber;
    }

    /**
     * Counts onSuccess calls on this instance: call 1 is handled, and call 2 or later is only
     * logged as an error.
     */
    private int clickCount = 0;

    @Override
    public final void onSuccess(Object o) {
        a((Integer) o);
    }

    private void a(final Integer which) {
        // just in case something still calls it twice
        unsubscribe();
        clickCount++;
        if (SubscribeFragment.LOG.isDebugEnabled())
            new StringBuilder("call ").append(clickCount).append(" - button pressed: ").append(which);
        if (clickCount > 1) {
            if (SubscribeFragment.LOG.isErrorEnabled())
                SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl().ITEM_ALREADY_OWNED.GenericRXDialogFragment.dialogSubscriber", "single called " + clickCount + " times!", new Throwable());
        } else {
            // A null button id skips the button handling but still falls through to the callback
            // below.
            if (which != null) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    // look up the purchases of this product for the support email
                    if (SubscribeFragment.LOG.isDebugEnabled())
                        new StringBuilder("subscribing to createSingleToGetPurchasesForProduct(productId: ").append(productId)
                                .append(")...");
                    // ExistingPurchasesSubscriber keeps this instance and reads its activity
                    // source, context, product id and artist id when it builds the email.
                    SubscribeFragment.getPurchasesForProduct(context, productId).subscribe(new ExistingPurchasesSubscriber(this));
                } else if (which == DialogInterface.BUTTON_POSITIVE) {
                    // do nothing
                } else {
                    if (SubscribeFragment.LOG.isErrorEnabled())
                        SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl().ITEM_ALREADY_OWNED.GenericRXDialogFragment.dialogSubscriber", "unexpected dialog button pressed: " + which + " not Dialog.BUTTON_POSITIVE: " + DialogInterface.BUTTON_POSITIVE + " or Dialog.BUTTON_NEUTRAL " + DialogInterface.BUTTON_NEUTRAL + " (Dialog.BUTTON_NEGATIVE is: " + DialogInterface.BUTTON_NEGATIVE + ")");
                }
            }
            // The callback gets false for every first call, whichever button was pressed, and it
            // is not told the outcome of the purchases lookup.
            if (null != callbackSubscriber) {
                callbackSubscriber.onSuccess(false);
            }
        }
    }

    /**
     * Errors from the dialog Single are only logged, and the callback is not notified.
     */
    @Override
    public final void onError(Throwable e) {
        if (SubscribeFragment.LOG.isErrorEnabled())
            SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl().ITEM_ALREADY_OWNED.GenericRXDialogFragment.dialogOnError", e);
    }
}
