/*
 * Single source that starts a receipt validation each time it is subscribed. It hands the
 * purchases, payment plan id, provider type and context to InAppPurchaseHelper.validateIapReceipt
 * together with the subscriber, so the Boolean result reaches the subscriber from that call and
 * not from this class. Each subscription makes a new call with the same inputs. Only those four
 * values come from the constructor, and the remaining arguments are fixed fields.
 */
package unnamed

import unnamed.InAppPurchaseUtils.InAppPurchaseHelper
import android.content.Context
import unnamed.Purchase
import rx.Single
import rx.SingleSubscriber

class PurchaseValidationAction(private val context: Context,
                                       private val iapProviderType: UiUtils.ActivitySource<*>,
                                       private val purchasesList: List<Purchase>,
                                       private val paymentPlanId: Int
) : Single.OnSubscribe<Boolean> {
    /**
     * Fixed for every instance: nothing in the constructor or methods changes these six values,
     * and the three String values are always null.
     */
    private val addNewIapPayment: Boolean = true
    private val reactivateExistingPaymentPlan: Boolean = false
    private val reactivateExistingIapPayment: Boolean = true
    private val accessHandle: String? = null
    private val email: String? = null
    private val password: String? = null

    override fun call(resultSubscriber: SingleSubscriber<in Boolean>) {
        validatePurchases(resultSubscriber)
    }

    private fun validatePurchases(resultSubscriber: SingleSubscriber<in Boolean>) {
        if (InAppPurchaseHelper.logger.isDebugEnabled()) {
            InAppPurchaseHelper.logger { "validateIapReceipt() called..." }
        }

        InAppPurchaseHelper.validateIapReceipt(context,
                addNewIapPayment,
                reactivateExistingPaymentPlan,
                reactivateExistingIapPayment,
                iapProviderType,
                purchasesList,
                paymentPlanId,
                accessHandle,
                email, password, resultSubscriber)

        // Logged once validateIapReceipt returns; this method never calls the subscriber itself.
        if (InAppPurchaseHelper.logger.isDebugEnabled()) {
            InAppPurchaseHelper.logger {
                "called validatePurchasesWithSupaPassAPI() async with subscriber: $resultSubscriber."
            }
        }
    }
}
