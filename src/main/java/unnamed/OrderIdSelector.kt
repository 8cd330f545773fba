/*
 * Function that maps a Purchase to its order id string.
 */
package unnamed

import unnamed.Purchase

internal object OrderIdSelector : Function1<Purchase, String> {
    override fun invoke(purchase: Purchase) = purchase.orderId
}
