package unnamed

import unnamed.Single
import unnamed.Func1

/**
 * Ignores its input and always returns the same source Single.
 */
private class SingleMapper<T, R>(private val source: Single<InAppPurchaseHelper.BillingSummary>) : Func1<T, Single<InAppPurchaseHelper.BillingSummary>> {

    override fun call(t: T?) = source
}
