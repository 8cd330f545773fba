/*
 * Function that maps a Purchase to its purchase token string.
 */
package unnamed

import unnamed.Purchase

internal object PurchaseTokenSelector : Function1<Purchase, String> {
    override fun invoke(purchase: Purchase) = purchase.purchaseToken
}
