/*
 * Turns the purchases found for one product into a support email draft. Both outcomes of the
 * lookup end in b: success passes the list and error passes null. In the null case the email still
 * opens, with empty token and order-id fields. b joins the tokens and order ids, fills the footer
 * template and launches the support email. It reads the activity, context, product id and artist
 * id from the parent DialogButtonSubscriber.
 */
package unnamed;

import com.squareup.phrase.Phrase;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.SettingsActivity;

import java.util.List;

import rx.SingleSubscriber;

final class ExistingPurchasesSubscriber extends SingleSubscriber {

    /**
     * The dialog handler that started the lookup; it supplies every value the email needs.
     */
    final DialogButtonSubscriber dialogButtonSubscriber;

    ExistingPurchasesSubscriber(DialogButtonSubscriber dialogButtonSubscriber) {
        this.dialogButtonSubscriber = dialogButtonSubscriber;
    }

    @Override
    public final void onSuccess(Object o) {
        a((List<Purchase>) o);
    }

    @Override
    public final void onError(Throwable e) {
        if (SubscribeFragment.LOG.isErrorEnabled())
            SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl().ITEM_ALREADY_OWNED.GenericRXDialogFragment.dialogSubscriber(neutral).createSingleToGetPurchasesForProduct.onError", e);
        // A failed lookup still offers the email: b treats null as no purchases, so both joined
        // fields stay empty.
        b(null);
    }

    private void a(List<Purchase> purchases) {
        // send support email with all data
        if (SubscribeFragment.LOG.isDebugEnabled())
            new StringBuilder("called with purchases: ").append(purchases);
        b(purchases);
    }

    private void b(List<Purchase> purchases) {
        // The activity source is raw-typed here, so the result is cast. A null activity means
        // there is nothing to launch the email from, and that case is only logged.
        final SupaPassBaseActivity activity = (SupaPassBaseActivity) dialogButtonSubscriber.activitySource.getActivity();
        if (null != activity) {
            // Both joined fields stay empty for a null or empty list.
            String allPurchaseTokens = "";
            String allPurchaseOrderIds = "";
            if (null != purchases && purchases.size() > 0) {
                StringBuilder purchaseTokens = null;
                StringBuilder purchaseOrderIds = null;
                // The first item seeds each builder, and every later item is preceded by " , ".
                // For example, tokens "t1" and "t2" become "t1 , t2", and order ids are joined the
                // same way.
                for (final Purchase purchase : purchases) {
                    final String purchaseToken = purchase.getPurchaseToken();
                    if (purchaseTokens == null) {
                        purchaseTokens = new StringBuilder(purchaseToken);
                    } else {
                        purchaseTokens.append(" , ");
                        purchaseTokens.append(purchaseToken);
                    }
                    final String purchaseOrderId = purchase.getOrderId();
                    if (purchaseOrderIds == null) {
                        purchaseOrderIds = new StringBuilder(purchaseOrderId);
                    } else {
                        purchaseOrderIds.append(" , ");
                        purchaseOrderIds.append(purchaseOrderId);
                    }
                }
                // Falls back to an empty string if a builder was never created.
                allPurchaseTokens = (null != purchaseTokens) ? purchaseTokens.toString() : "";
                allPurchaseOrderIds = (null != purchaseOrderIds) ? purchaseOrderIds.toString() : "";
            }
            // fill in the support email footer
            final String customizedStringToInputOnMailSender1 = Phrase.from(dialogButtonSubscriber.context.getString(R.string.subscription_invalid_support_email_footer_prefix))
                    .put("current_supapass_email", UserEmailHelper.getCurrentEmail(dialogButtonSubscriber.context))
                    .put("purchase_product_id", dialogButtonSubscriber.productId)
                    .put("purchase_tokens", allPurchaseTokens)
                    .put("purchase_order_ids", allPurchaseOrderIds)
                    .format().toString();
            // The footer above fills the template keys with the current email, the product id and
            // the two joined lists. It becomes the last argument, and the subject is a fixed
            // string resource. The artist id is boxed to Integer for this call.
            SettingsActivity.launchSupportEmail(activity
                    , Integer.valueOf(dialogButtonSubscriber.artistId)
                    , dialogButtonSubscriber.context.getString(R.string.item_already_owned_support_email_subject)
                    , null
                    , customizedStringToInputOnMailSender1);
        } else {
            if (SubscribeFragment.LOG.isErrorEnabled())
                SubscribeFragment.LOG.error("requestSubscriptionPurchase().onPurchasesUpdatedImpl().ITEM_ALREADY_OWNED.GenericRXDialogFragment.dialogSubscriber(neutral).createSingleToGetPurchasesForProduct.onSuccess()", "cannot launch support email because ActivitySource returned null: " + dialogButtonSubscriber.activitySource, new Throwable());
        }
    }
}
