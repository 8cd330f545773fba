/*
 * Single subscriber that closes the given fragment's progress dialog once a purchase request
 * finishes, on success or on failure. On success it logs the Boolean result and then dismisses the
 * dialog. On error it dismisses the dialog first and then logs the throwable at error level. A
 * null fragment, or a fragment without a dialog, is accepted, and nothing is dismissed then.
 */
package unnamed

import unnamed.InAppPurchaseUtils.InAppPurchaseHelper
import rx.SingleSubscriber

class ProgressDialogCloser(private val dialogFragment: IapProgressDialogFragment?) : SingleSubscriber<Boolean>() {

    override fun onSuccess(result: Boolean?) = onPurchaseResult(result)

    private fun onPurchaseResult(result: Boolean?) {
        if (InAppPurchaseHelper.logger.isDebugEnabled()) {
            InAppPurchaseHelper.logger { "requestProductPurchase() returned with result: ${result!!}" }
        }

        dialogFragment?.dialog.let { progressDialog ->
            if (InAppPurchaseHelper.logger.isDebugEnabled()) {
                InAppPurchaseHelper.logger { "closing IapProgressDialogFragment... progressDialog: $progressDialog" }
            }
            progressDialog?.dismiss()
        }
    }

    override fun onError(throwable: Throwable) {
        dialogFragment?.dialog.let { progressDialog ->
            if (InAppPurchaseHelper.logger.isDebugEnabled()) {
                InAppPurchaseHelper.logger { "closing IapProgressDialogFragment... progressDialog: $progressDialog" }
            }
            progressDialog?.dismiss()
        }
        if (InAppPurchaseHelper.logger.isErrorEnabled()) {
            InAppPurchaseHelper.logger.error("SubscriptionNotAppliedDialogFragment.retry.requestProductPurchase().onError()",
                    "requestProductPurchase() threw error: $throwable", throwable)
        }
    }
}
