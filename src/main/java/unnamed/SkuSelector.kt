package unnamed

import unnamed.Purchase

internal object SkuSelector : Function1<Purchase, String> {
    /**
     * Selects the SKU string of a purchase.
     */
    override fun invoke(purchase: Purchase) = purchase.sku
}
