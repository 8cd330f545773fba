/*
 * Purchase-update listener that only logs. At debug level it writes the response code, the
 * item-already-owned constant beside it for comparison, and the purchase list. It keeps no state
 * and passes the purchases nowhere else.
 */
package unnamed

import unnamed.InAppPurchaseUtils.InAppPurchaseHelper
import unnamed.BillingClient
import unnamed.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

object OwnedItemsListener : PurchasesUpdatedListener {

    override fun onPurchasesUpdated(@BillingClient.BillingResponse billingResponseCode: Int, purchases: List<Purchase>?) {
        if (InAppPurchaseHelper.logger.isDebugEnabled()) {
            InAppPurchaseHelper.logger {
                "responseCode: $billingResponseCode (BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: ${BillingClient.BillingResponse.ITEM_ALREADY_OWNED}), purchases: $purchases"
            }
        }
    }
}
