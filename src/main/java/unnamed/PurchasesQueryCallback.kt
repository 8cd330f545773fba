/*
 * Turns a purchase-history response into a Single value that never fails. OK passes the purchase
 * list through, and any other code emits null. A null result can therefore come from either a
 * non-OK code or an OK response without a list.
 */
package unnamed

import unnamed.InAppPurchaseUtils.InAppPurchaseHelper
import unnamed.BillingClient.BillingResponse
import unnamed.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import rx.SingleSubscriber

internal class PurchasesQueryCallback(private val resultSubscriber: SingleSubscriber<List<Purchase>?>) : PurchaseHistoryResponseListener {
    override fun onPurchaseHistoryResponse(@BillingResponse responseCode: Int, purchasesList: List<Purchase>?) {
        if (InAppPurchaseHelper.logger.isDebugEnabled()) {
            InAppPurchaseHelper.logger {
                "Google Play online returned with purchases, responseCode: $responseCode... Thread: ${Thread.currentThread().name}"
            }
        }

        if (responseCode == BillingResponse.OK) {
            resultSubscriber.onSuccess(purchasesList)
        } else {
            resultSubscriber.onSuccess(null)
        }
    }
}
