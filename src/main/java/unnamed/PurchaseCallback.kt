/*
 * Billing setup listener that completes a Single. When setup finishes it emits the billing client,
 * and when the service disconnects it emits null. Subscribers must therefore handle a null client.
 */
package unnamed

import unnamed.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import rx.SingleSubscriber

class PurchaseCallback(private val resultSubscriber: SingleSubscriber<in BillingClient?>,
                               private val billingClient: BillingClient) : BillingClientStateListener {
    override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponseCode: Int) {
        resultSubscriber.onSuccess(billingClient)
    }

    override fun onBillingServiceDisconnected() {
        resultSubscriber.onSuccess(null)
    }
}
