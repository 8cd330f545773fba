/*
 * Adapts a purchase-history response to a Single subscriber. Any response code other than OK fails
 * the subscriber with a Throwable naming that code. OK passes the purchase list through as the
 * success value. The error log gets a fresh Throwable, so it carries a stack trace before the
 * subscriber is failed.
 */
package unnamed

import unnamed.InAppPurchaseUtils.InAppPurchaseHelper
import unnamed.BillingClient
import unnamed.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import rx.SingleSubscriber

internal class PurchaseHistoryCallback(private val resultSubscriber: SingleSubscriber<List<Purchase>?>) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(
            @BillingClient.BillingResponse billingResponseCodeConstant: Int,
            purchasesList: List<Purchase>?) {
        // Only OK counts as success. Every other code, including item-already-owned, ends in
        // onError.
        if (billingResponseCodeConstant != BillingClient.BillingResponse.OK) {
            if (InAppPurchaseHelper.logger.isErrorEnabled()) {
                InAppPurchaseHelper.logger.error("createPurchaseHistoryAsyncSingle().onSubscribe()",
                        "billingClient.queryPurchaseHistoryAsync() returned responseCode '$billingResponseCodeConstant'",
                        Throwable())
            }
            resultSubscriber.onError(Throwable("billingClient.queryPurchaseHistoryAsync() returned responseCode '$billingResponseCodeConstant'"))
        } else {
            if (InAppPurchaseHelper.logger.isDebugEnabled()) {
                InAppPurchaseHelper.logger {
                    "billingClient.queryPurchaseHistoryAsync() returned responseCode '${billingResponseCodeConstant}' and purchasesList: '$purchasesList'"
                }
            }
            if (InAppPurchaseHelper.logger.isDebugEnabled()) {
                InAppPurchaseHelper.logger {
                    "passing purchasesList to singleSubscriber '$resultSubscriber'..."
                }
            }
            // The list may itself be null even with OK, and it is handed on unchanged.
            resultSubscriber.onSuccess(purchasesList)
        }
    }
}
