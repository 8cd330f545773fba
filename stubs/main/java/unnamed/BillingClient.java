// Stand-in for the Play Billing 1.x client: no Play store here, so it answers unpaid (no purchases, a purchase flow ends without one); only test code may give it another Store.
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.List;

public abstract class BillingClient {

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponse {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** The store account on the device, as the client sees it. */
    public interface Store {
        List<Purchase> getPurchases(String skuType);

        /** Runs the purchase flow and reports its end to the listener. */
        void launchPurchase(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener);
    }

    /** No purchases, and a purchase flow ends without one. */
    public static final Store UNPAID = new Store() {
        @Override
        public List<Purchase> getPurchases(String skuType) {
            return Collections.emptyList();
        }

        @Override
        public void launchPurchase(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
            listener.onPurchasesUpdated(BillingResponse.OK, Collections.<Purchase>emptyList());
        }
    };

    private static Store store = UNPAID;

    public static void setStore(Store newStore) {
        store = newStore;
    }

    /**
     * The context is ignored; the Play Billing client uses it to bind to the Play Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener);

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new StoreClient(listener);
        }
    }

    private static final class StoreClient extends BillingClient {
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final PurchasesUpdatedListener listener;
        private boolean ready;

        StoreClient(PurchasesUpdatedListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isReady() {
            return ready;
        }

        @Override
        public void startConnection(final BillingClientStateListener stateListener) {
            // Ready at once, with OK posted to the main looper; the Play Billing client is ready
            // only after its service connects, and it can report a setup failure.
            ready = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onBillingSetupFinished(BillingResponse.OK);
                }
            });
        }

        @Override
        public void endConnection() {
            ready = false;
        }

        @Override
        public int launchBillingFlow(final Activity activity, final BillingFlowParams params) {
            if (!ready) {
                return BillingResponse.SERVICE_DISCONNECTED;
            }
            final Store flowStore = store;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    flowStore.launchPurchase(activity, params, listener);
                }
            });
            return BillingResponse.OK;
        }

        @Override
        public void queryPurchaseHistoryAsync(final String skuType, final PurchaseHistoryResponseListener historyListener) {
            if (!ready) {
                historyListener.onPurchaseHistoryResponse(BillingResponse.SERVICE_DISCONNECTED, null);
                return;
            }
            final Store queryStore = store;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    historyListener.onPurchaseHistoryResponse(BillingResponse.OK, queryStore.getPurchases(skuType));
                }
            });
        }
    }
}
