/*
 * Func1 that ignores its argument and always returns the billing-summary Single given to the
 * constructor.
 */
package unnamed

import unnamed.InAppPurchaseUtils.InAppPurchaseHelper
import rx.Single
import rx.functions.Func1

internal class SingleMapper<T, R>(private val source: Single<InAppPurchaseHelper.BillingSummary>) : Func1<T, Single<InAppPurchaseHelper.BillingSummary>> {

    override fun call(t: T?) = source
}
