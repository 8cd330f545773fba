/*
 * Builds an artist's purchasable bundles and plans from the server's answer, reads the user's
 * subscription purchases from the store's billing client, and sends their receipts to the server
 * for checking. Companion is a static front: it forwards purchase reading and receipt checking to
 * InAppPurchaseHelper and turns bundle view models into JSON and back with one shared Gson.
 * buildIapProductsSingle fills a BillingSummary with BundleViewModel and ProductViewModel objects,
 * which the UI reads for prices, cheapest-plan titles and yearly savings. getPurchases yields the
 * Purchase list that validateIapReceipt turns into receipts. GenericRxDialogFragment wraps an
 * alert as a Single that emits the pressed button.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.databinding.ObservableBoolean;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.google.gson.Gson;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.networking.IapReceiptRequest;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import retrofit2.Response;
import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The bundles and payment plans of an artist, the store purchases and the server's receipt check.
 */
public final class InAppPurchaseUtils {

    private InAppPurchaseUtils() {
    }

    public static final class Companion {
        private static final Gson gson = new Gson();

        private Companion() {
        }

        public static String serializeBundle(BundleViewModel bundleViewModel) {
            return gson.toJson(bundleViewModel);
        }

        /**
         * Gson neither writes nor reads the transient expanded field, so a restored bundle starts
         * with expanded null, and getExpanded creates a collapsed one on first use.
         */
        public static BundleViewModel deserializeBundle(String json) {
            return gson.fromJson(json, BundleViewModel.class);
        }

        public static Single<List<Purchase>> getPurchases(Context context) {
            return InAppPurchaseHelper.getPurchases(context);
        }

        public static void validateIapReceipt(Context context, boolean addNewIapPayment, boolean reactivateExistingPaymentPlan, boolean reactivateExistingIapPayment, UiUtils.ActivitySource activitySource, List<Purchase> purchases, int artistId, String purchaseSource, String bundleName, String productId, SingleSubscriber<? super Boolean> resultSubscriber) {
            InAppPurchaseHelper.validateIapReceipt(context, addNewIapPayment, reactivateExistingPaymentPlan, reactivateExistingIapPayment, activitySource, purchases, artistId, purchaseSource, bundleName, productId, resultSubscriber);
        }
    }

    /**
     * One purchasable bundle of an artist with its payment plans.
     */
    public static final class BundleViewModel {
        private final String uniqueName;
        private final String title;
        private final String description;
        private final String imageUrl;
        private final List<ProductViewModel> plans;
        /**
         * Null means not known yet; isOpenForPurchase treats only Boolean.TRUE as subscribed, so a
         * null value still counts as open.
         */
        private Boolean subscribed;
        private transient ObservableBoolean expanded;

        public BundleViewModel(String uniqueName, String title, String description, String imageUrl, List<ProductViewModel> plans) {
            this.uniqueName = uniqueName;
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
            this.plans = plans;
        }

        public String getUniqueName() {
            return uniqueName;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public List<ProductViewModel> getPlans() {
            return plans;
        }

        public Boolean getSubscribed() {
            return subscribed;
        }

        public void setSubscribed(Boolean subscribed) {
            this.subscribed = subscribed;
        }

        /**
         * plans must not be null; bundles made by buildIapProductsSingle always hold at least one
         * plan, so for them only subscribed decides.
         */
        public boolean isOpenForPurchase() {
            return !Boolean.TRUE.equals(subscribed) && !plans.isEmpty();
        }

        /**
         * The plan sold through the store, whose subscription the store manages.
         */
        public ProductViewModel getPlayStorePlan() {
            // Plans are checked in list order and the first one with a SKU wins; null when no plan
            // has one.
            for (ProductViewModel plan : plans) {
                if (plan.getSku() != null) {
                    return plan;
                }
            }
            return null;
        }

        public String getCheapestPlanTitle() {
            ProductViewModel cheapest = null;
            for (ProductViewModel plan : plans) {
                // Plans are compared by monthly-equivalent price, and the strict < keeps the
                // earlier plan on a tie. A monthly plan of 4,990,000 micros against a yearly one
                // of 49,990,000 (49,990,000 / 12 = 4,165,833) picks the yearly plan.
                if (cheapest == null || plan.getMonthlyPriceMicros() < cheapest.getMonthlyPriceMicros()) {
                    cheapest = plan;
                }
            }
            if (cheapest == null) {
                return null;
            }
            // The result is the formatted price, " / ", then the lower-cased period text from
            // formatDurationPeriod.
            return cheapest.getPriceWithCurrencySymbol() + " / " + cheapest.getSubscriptionPeriodFriendly().toLowerCase();
        }

        public ObservableBoolean getExpanded() {
            // Created lazily because the field is transient: neither the constructor nor Gson sets
            // it.
            if (expanded == null) {
                expanded = new ObservableBoolean(false);
            }
            return expanded;
        }

        public void toggleExpanded() {
            // Reads the current value, then sets its opposite, so views bound to the
            // ObservableBoolean are notified of each toggle.
            getExpanded().set(!getExpanded().get());
        }

        @Override
        public String toString() {
            return "BundleViewModel{uniqueName='" + uniqueName + "', subscribed=" + subscribed + ", plans=" + plans + '}';
        }
    }

    /**
     * One payment plan of a bundle, sold in the store under its SKU.
     */
    public static final class ProductViewModel {
        private final String sku;
        private final String bundleUniqueName;
        private final String bundleName;
        /**
         * Millionths of a currency unit: 4,990,000 is 4.99.
         */
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        /**
         * ISO 8601 durations; the code compares them as literal strings such as "P1M" and "P1Y".
         */
        private final String subscriptionPeriodISO;
        private final String freeTrialPeriodISO;

        public ProductViewModel(String sku, String bundleUniqueName, String bundleName, long priceAmountMicros, String priceCurrencyCode, String subscriptionPeriodISO, String freeTrialPeriodISO) {
            this.sku = sku;
            this.bundleUniqueName = bundleUniqueName;
            this.bundleName = bundleName;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.subscriptionPeriodISO = subscriptionPeriodISO;
            this.freeTrialPeriodISO = freeTrialPeriodISO;
        }

        public String getSku() {
            return sku;
        }

        public String getBundleUniqueName() {
            return bundleUniqueName;
        }

        public String getBundleName() {
            return bundleName;
        }

        public String getSubscriptionPeriodISO() {
            return subscriptionPeriodISO;
        }

        public String getSubscriptionPeriodFriendly() {
            return SubscribeFragment.formatDurationPeriod(SupaPassPlayerApplication.getInstance(), subscriptionPeriodISO);
        }

        public boolean hasFreeTrial() {
            // An empty string counts as no free trial, as null does.
            return freeTrialPeriodISO != null && !freeTrialPeriodISO.isEmpty();
        }

        public String getFreeTrialDescription() {
            // SubscribeFragment.setArtistJson is called only when a trial period is set; otherwise
            // the result is null.
            return hasFreeTrial() ? SubscribeFragment.setArtistJson(freeTrialPeriodISO) : null;
        }

        public String getPriceWithCurrencySymbol() {
            // The number format follows the device's default locale, while the symbol comes from
            // the currency code; Currency.getInstance throws for an unknown code. With 4,990,000
            // micros and "USD", a US locale gives "$4.99".
            final NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format(priceAmountMicros / 1000000d);
        }

        long getMonthlyPriceMicros() {
            // Only "P1Y" is divided by 12; any other period string is returned as is.
            return "P1Y".equals(subscriptionPeriodISO) ? priceAmountMicros / 12 : priceAmountMicros;
        }

        /**
         * For a yearly plan, what it saves against paying a monthly plan of the same bundle for a
         * year; null when there is no saving.
         */
        public String formatYearlySavingMessage(Context context, SubscribeFragment presenter, List<ProductViewModel> plans) {
            // Non-yearly plans and a null plan list give no message.
            if (!"P1Y".equals(subscriptionPeriodISO) || plans == null) {
                return null;
            }
            for (ProductViewModel plan : plans) {
                // Only a monthly plan that costs more over twelve months than this yearly plan
                // counts; the first such plan in list order gives the message.
                if ("P1M".equals(plan.subscriptionPeriodISO) && plan.priceAmountMicros * 12 > priceAmountMicros) {
                    // the saving itself is rounded down: 16.45% reads 16%
                    final long savingPercent = (plan.priceAmountMicros * 12 - priceAmountMicros) * 100 / (plan.priceAmountMicros * 12);
                    // Monthly 4,990,000 micros gives 59,880,000 a year; yearly 49,990,000 saves
                    // 9,890,000, and 989,000,000 / 59,880,000 = 16.5, stored as 16.
                    return context.getString(R.string.plan_yearly_saving, savingPercent);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return "ProductViewModel{sku='" + sku + "', period='" + subscriptionPeriodISO + "'}";
        }
    }

    /**
     * An alert whose chosen button (DialogInterface.BUTTON_*) is the Single's value.
     */
    public static final class GenericRxDialogFragment extends DialogFragment {
        /**
         * Set by show just before the fragment is shown; a fragment re-created from saved state is
         * a new instance with this field null, so its buttons then emit nothing.
         */
        private SingleSubscriber<? super Integer> buttonSubscriber;

        public static final class Companion {
            private Companion() {
            }

            public static Single<Integer> show(final FragmentManager fragmentManager, final CharSequence message, final CharSequence title, final CharSequence positiveButton, final CharSequence neutralButton) {
                // Nothing is shown until the Single is subscribed, and each subscription shows its
                // own dialog. Closing the dialog without a button calls no listener, so the Single
                // then emits nothing.
                return Single.create(new Single.OnSubscribe<Integer>() {
                    @Override
                    public void call(SingleSubscriber<? super Integer> subscriber) {
                        // The texts travel as arguments so that onCreateDialog can read them when
                        // the dialog is built.
                        final Bundle args = new Bundle();
                        args.putCharSequence("message", message);
                        args.putCharSequence("title", title);
                        args.putCharSequence("positive", positiveButton);
                        args.putCharSequence("neutral", neutralButton);
                        final GenericRxDialogFragment dialogFragment = new GenericRxDialogFragment();
                        dialogFragment.setArguments(args);
                        dialogFragment.buttonSubscriber = subscriber;
                        dialogFragment.show(fragmentManager, "GenericRxDialogFragment");
                    }
                });
            }

            /**
             * Without an activity the result is an error Single and no dialog is shown; otherwise
             * both resource ids are resolved through that activity.
             */
            public static Single<Integer> showMessage(UiUtils.ActivitySource<? extends SupaPassBaseActivity> activitySource, int messageResId, int buttonResId) {
                final SupaPassBaseActivity activity = activitySource.getActivity();
                if (activity == null) {
                    return Single.error(new IllegalStateException("no activity to show the message in"));
                }
                return show(activity.getSupportFragmentManager(), activity.getString(messageResId), null, activity.getString(buttonResId), null);
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Guards the case where the fragment was re-created and no subscriber was
                    // attached.
                    if (buttonSubscriber != null) {
                        buttonSubscriber.onSuccess(which);
                    }
                }
            };
            final Bundle args = getArguments();
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setMessage(args.getCharSequence("message"))
                    .setTitle(args.getCharSequence("title"))
                    .setPositiveButton(args.getCharSequence("positive"), onButton);
            // The neutral button is added only when its text was given; the positive button is
            // always set.
            if (args.getCharSequence("neutral") != null) {
                builder.setNeutralButton(args.getCharSequence("neutral"), onButton);
            }
            return builder.create();
        }
    }

    /**
     * Loads an artist's bundles and plans from the server, reads the store's purchases and has the
     * server check their receipts.
     */
    public static final class InAppPurchaseHelper {
        public static final DebugLogger logger = new DebugLogger(Level.FINE, InAppPurchaseHelper.class.getName());

        private InAppPurchaseHelper() {
        }

        /**
         * What the server offers for one artist.
         */
        public static final class BillingSummary {
            private final boolean productsAvailableInSupaPassDb;
            /**
             * buildIapProductsSingle never asks the store, so there it is always null.
             */
            private final Boolean matchingProductsAvailableInGooglePlay;
            private final List<BundleViewModel> bundleViewModels;

            public BillingSummary(boolean productsAvailableInSupaPassDb, Boolean matchingProductsAvailableInGooglePlay, List<BundleViewModel> bundleViewModels) {
                this.productsAvailableInSupaPassDb = productsAvailableInSupaPassDb;
                this.matchingProductsAvailableInGooglePlay = matchingProductsAvailableInGooglePlay;
                this.bundleViewModels = bundleViewModels;
            }

            public boolean getProductsAvailableInSupaPassDb() {
                return productsAvailableInSupaPassDb;
            }

            public Boolean getMatchingProductsAvailableInGooglePlay() {
                return matchingProductsAvailableInGooglePlay;
            }

            public List<BundleViewModel> getBundleViewModels() {
                return bundleViewModels;
            }

            @Override
            public String toString() {
                return "BillingSummary{productsAvailableInSupaPassDb=" + productsAvailableInSupaPassDb + ", bundleViewModels=" + bundleViewModels + '}';
            }
        }

        /**
         * The paid, active bundles of the artist with their active plans. The store is not asked
         * for its products, so matchingProductsAvailableInGooglePlay stays null.
         */
        public static Single<BillingSummary> buildIapProductsSingle(final Context context, UiUtils.ActivitySource activitySource, final int artistId, boolean forceLoadFromApi) {
            // The API call blocks inside the callable, which runs on the io scheduler; any
            // exception it throws reaches the subscriber as onError.
            return Single.fromCallable(new Callable<BillingSummary>() {
                @Override
                public BillingSummary call() throws Exception {
                    final SupaPassPlayerApplication app = SupaPassPlayerApplication.getInstance();
                    final Response<ChannelBundlesResponse> response = app.getApiClientManager().getApiClient().getChannelIAPBundlesAndPlans(artistId).toBlocking().first();
                    final ChannelBundlesResponse bundlesResponse = response.body();
                    // A null body, a null bundle list or an empty one all give false with a null
                    // bundle list, so callers must handle that null.
                    if (bundlesResponse == null || bundlesResponse.getBundles() == null || bundlesResponse.getBundles().isEmpty()) {
                        return new BillingSummary(false, null, null);
                    }
                    final List<BundleViewModel> bundleViewModels = new ArrayList<>();
                    for (BundleInfo bundle : bundlesResponse.getBundles()) {
                        // Only bundles that are both PAID and ACTIVE and have a plan list are
                        // kept.
                        if (!"PAID".equals(bundle.getAccessTypeCode()) || !"ACTIVE".equals(bundle.getStatus()) || bundle.getPlans() == null) {
                            continue;
                        }
                        final List<ProductViewModel> plans = new ArrayList<>();
                        for (PlanInfo plan : bundle.getPlans()) {
                            if ("ACTIVE".equals(plan.getStatus())) {
                                plans.add(new ProductViewModel(plan.getSku(), bundle.getUniqueName(), bundle.getTitle(), plan.getPriceAmountMicros(), plan.getPriceCurrencyCode(), plan.getSubscriptionPeriod(), plan.getFreeTrialPeriod()));
                            }
                        }
                        // A bundle whose plans are all inactive is dropped, so every kept bundle
                        // has at least one plan.
                        if (!plans.isEmpty()) {
                            bundleViewModels.add(new BundleViewModel(bundle.getUniqueName(), bundle.getTitle(), bundle.getDescription(), bundle.getImageUrl(), plans));
                        }
                    }
                    // True even when filtering left the list empty, since the server did return
                    // bundles.
                    return new BillingSummary(true, null, bundleViewModels);
                }
            }).subscribeOn(Schedulers.io());
        }

        /**
         * The store's subscription purchases; empty when it returns none.
         */
        public static Single<List<Purchase>> getPurchases(Context context) {
            // One client is built per getPurchases call and is shared by the connection step and
            // the query step.
            final BillingClient billingClient = BillingClient.newBuilder(context).setListener(PurchasesResponseLogger.INSTANCE).build();
            return Single.create(new Single.OnSubscribe<BillingClient>() {
                @Override
                public void call(SingleSubscriber<? super BillingClient> subscriber) {
                    // The client reaches flatMap through the subscriber handed to
                    // PurchaseCallback.
                    billingClient.startConnection(new PurchaseCallback(subscriber, billingClient));
                }
            }).flatMap(new Func1<BillingClient, Single<List<Purchase>>>() {
                @Override
                public Single<List<Purchase>> call(final BillingClient connectedClient) {
                    return Single.create(new Single.OnSubscribe<List<Purchase>>() {
                        @Override
                        public void call(SingleSubscriber<? super List<Purchase>> subscriber) {
                            // Asks for the purchase history of subscriptions; the raw cast makes
                            // the typed subscriber fit PurchasesQueryCallback's parameter.
                            connectedClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchasesQueryCallback((SingleSubscriber) subscriber));
                        }
                    });
                }
            }).map(new Func1<List<Purchase>, List<Purchase>>() {
                @Override
                public List<Purchase> call(List<Purchase> purchases) {
                    // A null result becomes an empty list, so callers can iterate without a null
                    // check.
                    return purchases != null ? purchases : Collections.<Purchase>emptyList();
                }
            }).doAfterTerminate(new Action0() {
                @Override
                public void call() {
                    // Runs after success or error, so the connection ends in both cases.
                    billingClient.endConnection();
                }
            });
        }

        /**
         * Sends the purchases' receipts to the server. When it accepts them, the user it returns,
         * with the subscriptions they bought, becomes the app's user and true is emitted.
         */
        public static void validateIapReceipt(Context context, boolean addNewIapPayment, boolean reactivateExistingPaymentPlan, boolean reactivateExistingIapPayment, UiUtils.ActivitySource activitySource, List<Purchase> purchases, int artistId, String purchaseSource, String bundleName, String productId, final SingleSubscriber<? super Boolean> resultSubscriber) {
            // Each purchase becomes one receipt of its original JSON and signature, in the list's
            // order; purchases must not be null.
            final List<IapReceiptRequest.Receipt> receipts = new ArrayList<>();
            for (Purchase purchase : purchases) {
                receipts.add(new IapReceiptRequest.Receipt(purchase.getOriginalJson(), purchase.getSignature()));
            }
            final IapReceiptRequest request = new IapReceiptRequest(artistId, productId, bundleName, purchaseSource, addNewIapPayment, reactivateExistingPaymentPlan, reactivateExistingIapPayment, receipts);
            final SupaPassPlayerApplication app = SupaPassPlayerApplication.getInstance();
            // The request runs on the io scheduler and the result is delivered on the main thread,
            // where setUser and resultSubscriber are called.
            Single.fromCallable(new Callable<UserResponse>() {
                @Override
                public UserResponse call() throws Exception {
                    return app.getApiClientManager().execute(app.getApiClientManager().getApiClient().validateIapReceipt(request));
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new SingleSubscriber<UserResponse>() {
                        @Override
                        public void onSuccess(UserResponse userResponse) {
                            // Accepted only when both the response and its user are non-null;
                            // otherwise false is emitted and the app's user stays as it was.
                            final boolean accepted = userResponse != null && userResponse.user != null;
                            if (accepted) {
                                app.setUser(userResponse.user);
                            }
                            resultSubscriber.onSuccess(accepted);
                        }

                        @Override
                        public void onError(Throwable error) {
                            // The failure is logged when error logging is on, then passed to
                            // resultSubscriber unchanged.
                            if (logger.isErrorEnabled()) {
                                logger.error("validateIapReceipt()", "receipt check failed", error);
                            }
                            resultSubscriber.onError(error);
                        }
                    });
        }
    }
}
