/*
 * Keeps one shared list of bundle view models for a single artist, plus a loading flag and an
 * error message, all as LiveData that the bundles screen binds to. createBundlesView inflates the
 * screen, starts a load unless this artist's list is already filled, and binds filtered views of
 * that list. loadBundleViewModels turns the purchase helper's BillingSummary into the list and a
 * message. Each bundle's subscribed flag is rewritten from the user's subscribed names after every
 * load and again whenever login or subscription state changes. The list is written with setValue,
 * which needs the main thread; the flag and message use postValue.
 */
package unnamed;

import android.arch.core.util.Function;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Transformations;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.trello.rxlifecycle.LifecycleProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;

import unnamed.InAppPurchaseUtils.BundleViewModel;

public final class BundleListLoader {
    /**
     * The single instance, handed to bindings as their view model; all state is static, so every
     * caller shares the same list, flag and message.
     */
    public static final BundleListLoader INSTANCE = new BundleListLoader();
    /**
     * INSTANCE is declared above, so static initialisation has already set it when this runs;
     * moving this line above it would pass null.
     */
    private static final Logger logger = new Logger(Level.FINE, BundleListLoader.INSTANCE);
    /**
     * Every bundle of the current artist, unfiltered; the lists shown on screen are derived from
     * it in getFilteredBundles.
     */
    private static final MutableLiveData<List<BundleViewModel>> allBundles = new MutableLiveData<>();
    /**
     * True while a load runs; set back to false on success, on failure, and when a held list is
     * reused.
     */
    private static final MutableLiveData<Boolean> loadingState = new MutableLiveData<>();
    /**
     * Text shown when there is nothing to list or no connection; null means no message.
     */
    private static final MutableLiveData<String> errorMessage = new MutableLiveData<>();
    /** The artist whose bundles the list holds or is loading. */
    private static int listArtistId;

    static {
        // Runs once, when the class is first loaded, after every field above is set. Subscription
        // values are mapped to null so the two streams can merge, and observing on the main thread
        // lets the observer call setValue on the list.
        SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(application, "supaPassPlayerApplication");
        // Re-applies the subscription flags whenever the login or subscription state changes
        application.getLoginStatusObservable()
                .mergeWith(application.getSubscriptionStatusObservable().map(NullMapper.INSTANCE))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(SubscriptionObserver.INSTANCE);
    }

    private BundleListLoader() {}

    /**
     * The names depend on the application's restrict-to-channel name. Without one this logs and
     * returns null, which applySubscriptionStatus reads as subscribed to nothing.
     */
    private static List<String> getSubscribedBundleNames() {
        SupaPassPlayerApplication supaPassPlayerApplication = SupaPassPlayerApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(supaPassPlayerApplication, "supaPassPlayerApplication");
        if (supaPassPlayerApplication.getRestrictToChannelCleanName() == null) {
            if (logger.isErrorEnabled()) {
                logger.log("getCurrentUserSubscribedBundleUniqueNames()", "supaPassPlayerApplication.restrictToChannelCleanName is null, IAP is not available for platform app");
            }

            return null;
        }
        return supaPassPlayerApplication.getUserSubscribedBundleNames(supaPassPlayerApplication.getRestrictToChannelCleanName());
    }

    /**
     * Loads at once when the connection is up. Otherwise it posts the no-internet message and,
     * only when a lifecycle is given, watches connectivity changes; each change that reports a
     * connection clears the message and runs a full load, until the bound lifecycle ends the
     * subscription. With a null lifecycle the message stays and no retry happens.
     */
    private static void loadBundlesWithInternetCheck(final Context context, final UiUtils.ActivitySource<SupaPassBaseActivity> activitySource, final int artistId, final boolean forceLoadFromApi, LifecycleProvider<?> lifecycle) {
        ApiClientManager.ClientStatus internetAvailabilityChecker = SupaPassPlayerApplication.getInstance().getInternetAvailabilityChecker();
        if (internetAvailabilityChecker.isInternetAvailable()) {
            loadBundleViewModels(context, activitySource, artistId, forceLoadFromApi);
            return;
        }
        errorMessage.postValue(context.getString(R.string.bundles_error_no_internet));
        if (lifecycle != null) {
            Intrinsics.checkExpressionValueIsNotNull(internetAvailabilityChecker, "internetAvailabilityChecker");
            // Retries the load as soon as the connection comes back
            internetAvailabilityChecker.observeChanges().observeOn(AndroidSchedulers.mainThread()).compose((Observable.Transformer) lifecycle.bindToLifecycle()).subscribe(new Action1() {
                @Override
                public final void call(Object o) {
                    onInternetStatusChanged((ApiClientManager.ClientStatus) o);
                }

                private void onInternetStatusChanged(ApiClientManager.ClientStatus status) {
                    if (BundleListLoader.getLogger().isDebugEnabled()) {
                        BundleListLoader.getLogger();
                        StringBuilder builder = new StringBuilder("internet status changed: ");
                        Intrinsics.checkExpressionValueIsNotNull(status, "it");
                        builder.append(status.isInternetAvailable());
                    }
                    Intrinsics.checkExpressionValueIsNotNull(status, "it");
                    // A change that reports no connection is ignored and the message stays.
                    if (status.isInternetAvailable()) {
                        BundleListLoader.getErrorMessage().postValue((String) null);
                        BundleListLoader.loadBundleViewModels(context, activitySource, artistId, forceLoadFromApi);
                    }
                }
            });
        }
    }

    /**
     * Posts loading true, asks the purchase helper for a BillingSummary of this artist's products
     * using the application singleton, and handles it on the main thread. The context passed in is
     * only used to resolve message strings. On success the flag turns false, a message is chosen
     * and the list is replaced; on error the flag turns false, the no-products message is posted
     * and the list keeps its old value.
     */
    public static void loadBundleViewModels(final Context context, UiUtils.ActivitySource<SupaPassBaseActivity> activitySource, int artistId, boolean forceLoadFromApi) {
        Intrinsics.checkParameterIsNotNull(context, "applicationContext");
        Intrinsics.checkParameterIsNotNull(activitySource, "activitySource");

        if (logger.isDebugEnabled()) {
            new StringBuilder("called, getting and subscribing to Single from createCheckPurchasesAndCreateInAppProductsViewModelsSingle() for artistId ")
                    .append(artistId).append("...");
        }

        loadingState.postValue(Boolean.valueOf(true));
        SupaPassPlayerApplication supaPassPlayerApplication = SupaPassPlayerApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(supaPassPlayerApplication, "SupaPassPlayerApplicatio\u2026paPassPlayerApplication()");
        InAppPurchaseUtils.InAppPurchaseHelper.buildIapProductsSingle((Context) supaPassPlayerApplication, activitySource, artistId, forceLoadFromApi)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public final void call(Throwable o) {
                        onLoadError((Throwable) o);
                    }

                    private void onLoadError(Throwable error) {
                        if (BundleListLoader.getLogger().isErrorEnabled()) {
                            BundleListLoader.getLogger().log("loadBundleViewModels().doOnError()", "error loading IAP details: " + error.getMessage(), error);
                        }

                        BundleListLoader.getLoadingState().postValue(Boolean.valueOf(false));
                        BundleListLoader.getErrorMessage().postValue(context.getString(R.string.dialog_subscription_no_products_db_msg));
                    }
                }).subscribe(new Action1() {
                    @Override
                    public final void call(Object o) {
                        onBillingSummary((InAppPurchaseUtils.InAppPurchaseHelper.BillingSummary) o);
                    }

                    private void onBillingSummary(InAppPurchaseUtils.InAppPurchaseHelper.BillingSummary summary) {
                        if (BundleListLoader.getLogger().isDebugEnabled()) {
                            BundleListLoader.getLogger();
                            new StringBuilder("checkPurchasesAndCreateInAppProductsViewModelsSingle emitted BillingSummary: '")
                                    .append(summary).append('\'');
                        }

                        BundleListLoader.getLoadingState().postValue(Boolean.valueOf(false));
                        MutableLiveData<String> errorMessageData = BundleListLoader.getErrorMessage();
                        // Example: products exist in the database, the store match is null and the
                        // list is empty. The first check passes, null is not false so the second
                        // passes too, the literal no-subscriptions text is posted, and the list is
                        // set to an empty list.
                        String message;
                        if (!summary.getProductsAvailableInSupaPassDb()) {
                            message = context.getString(R.string.dialog_subscription_no_products_db_msg);
                        } else if (Intrinsics.areEqual(summary.getMatchingProductsAvailableInGooglePlay(), Boolean.valueOf(false))) {
                            message = context.getString(R.string.dialog_subscription_no_products_store_msg);
                        } else {
                            List<BundleViewModel> bundleVMs = summary.getBundleViewModels();
                            // A null list leaves the message null, the same as a non-empty one.
                            message = bundleVMs != null && bundleVMs.isEmpty() ? "No subscriptions available to purchase" : null;
                        }
                        errorMessageData.postValue(message);
                        List<BundleViewModel> summaryBundleVMs = summary.getBundleViewModels();
                        if (summaryBundleVMs != null && !summaryBundleVMs.isEmpty()) {
                            // toMutableList gives a new list object to publish, while the view
                            // models inside are shared with the summary and get their flags set in
                            // place.
                            List bundleVMs = CollectionsKt.toMutableList((Collection) summary.getBundleViewModels());
                            BundleListLoader.refreshSubscriptions(bundleVMs);
                            if (BundleListLoader.getLogger().isDebugEnabled()) {
                                BundleListLoader.getLogger();
                                new StringBuilder("BillingSummary's bundleVMs is size ").append(summary.getBundleViewModels().size())
                                        .append(", posting to allBundlesVMs...");
                            }

                            // setValue delivers at once because this runs on the main thread, so
                            // observers get the list before the posted loading and message values
                            // arrive.
                            BundleListLoader.allBundlesSource().setValue(bundleVMs);
                            return;
                        }
                        if (BundleListLoader.getLogger().isDebugEnabled()) {
                            BundleListLoader.getLogger();
                        }

                        // A null or empty summary list publishes an empty list, which
                        // createBundlesView treats as not loaded, so the next view built loads
                        // again.
                        BundleListLoader.allBundlesSource().setValue(CollectionsKt.toMutableList((Collection) CollectionsKt.emptyList()));
                    }
                }, Actions.empty());
    }

    private static MutableLiveData<List<BundleViewModel>> allBundlesLiveData() {
        return allBundles;
    }

    /**
     * Sets each bundle's subscribed flag to whether its unique name is in the user's subscribed
     * names and returns true if any flag changed. A null names list marks every bundle false, and
     * a bundle whose flag is null always counts as changed. Example: names [a], bundles a=null and
     * b=false gives a=true, b untouched, result true.
     */
    private static boolean applySubscriptionStatus(List<BundleViewModel> bundleVMs) {
        List<String> userSubscribedToBundleUniqueNames = getSubscribedBundleNames();
        if (logger.isDebugEnabled()) {
            new StringBuilder("called, bundleVMs.size: ").append(bundleVMs.size())
                    .append(", userSubscribedToBundleUniqueNames: ").append(userSubscribedToBundleUniqueNames);
        }

        boolean subscriptionStatusUpdated = false;

        for (BundleViewModel bundle : bundleVMs) {
            boolean currentUserIsSubscribed = userSubscribedToBundleUniqueNames != null ? userSubscribedToBundleUniqueNames.contains(bundle.getUniqueName()) : false;
            if (!Intrinsics.areEqual(bundle.getSubscribed(), Boolean.valueOf(currentUserIsSubscribed))) {
                if (logger.isDebugEnabled()) {
                    new StringBuilder("changing bundle ").append(bundle.getUniqueName()).append(" .subscription from ").append(bundle.getSubscribed())
                            .append(" to ").append(currentUserIsSubscribed).append("...");
                }

                bundle.setSubscribed(Boolean.valueOf(currentUserIsSubscribed));
                subscriptionStatusUpdated = true;
            }
        }

        return subscriptionStatusUpdated;
    }

    /**
     * Applies the flags to the held list; with no list held it returns false and changes nothing.
     */
    private static boolean updateAllBundleSubscriptions() {
        boolean bundlesUpdated = false;
        if (allBundlesLiveData().getValue() != null) {
            Object value = allBundlesLiveData().getValue();
            if (value == null) {
                Intrinsics.throwNpe();
            }
            Intrinsics.checkExpressionValueIsNotNull(value, "getAllBundleVMsForCurrentChannel().value!!");

            bundlesUpdated = applySubscriptionStatus((List) value);
            if (bundlesUpdated) {
                // The view models were changed in place, so the same list is set again only to
                // make LiveData notify observers and re-run the filtered views; setValue
                // dispatches even when the reference is unchanged.
                allBundlesLiveData().setValue(allBundlesLiveData().getValue());
            }
        }

        return bundlesUpdated;
    }

    /**
     * With neither filter set, the source LiveData itself is returned. Otherwise switchMap builds
     * a fresh LiveData holding a filtered copy on every change of the source, so later flag
     * updates re-filter. Filters apply in order: the name list, where null keeps all, then the
     * subscribed flag, where null keeps all. A bundle whose flag is null matches neither true nor
     * false. Example: a=true, b=false, c=null with subscribed false gives [b].
     */
    private static MutableLiveData<List<BundleViewModel>> getFilteredBundles(final List<String> showOnlyBundleUniqueNames, final Boolean subscribed) {
        // This screen never hides bundles by name
        final List<String> hideBundleUniqueNames = null;
        if (logger.isDebugEnabled()) {
            new StringBuilder("called with hideBundleUniqueNames: '").append((Object) null)
                    .append("', showOnlyBundleUniqueNames: '").append(showOnlyBundleUniqueNames).append("' and subscribed: ").append(subscribed);
        }

        if (showOnlyBundleUniqueNames == null && subscribed == null) {
            return allBundlesLiveData();
        }
        return (MutableLiveData) Transformations.switchMap((LiveData) allBundlesLiveData(), new Function() {
            @Override
            public final Object apply(Object o) {
                return filter((List) o);
            }

            private MutableLiveData<List<BundleViewModel>> filter(List<BundleViewModel> bundles) {
                Intrinsics.checkExpressionValueIsNotNull(bundles, "bundles");
                List<BundleViewModel> notHiddenBundles = new ArrayList<>();
                for (BundleViewModel bundleVM : bundles) {
                    boolean hidden = hideBundleUniqueNames != null && !hideBundleUniqueNames.isEmpty()
                            && hideBundleUniqueNames.contains(bundleVM.getUniqueName());
                    if (!hidden) {
                        notHiddenBundles.add(bundleVM);
                    }
                }

                List<BundleViewModel> shownBundles = new ArrayList<>();
                for (BundleViewModel bundleVM : notHiddenBundles) {
                    if (showOnlyBundleUniqueNames == null || showOnlyBundleUniqueNames.contains(bundleVM.getUniqueName())) {
                        shownBundles.add(bundleVM);
                    }
                }

                List<BundleViewModel> matchingBundles = new ArrayList<>();
                for (BundleViewModel bundleVM : shownBundles) {
                    if (subscribed == null || Intrinsics.areEqual(bundleVM.getSubscribed(), subscribed)) {
                        matchingBundles.add(bundleVM);
                    }
                }

                List filteredBundles = CollectionsKt.toMutableList((Collection) matchingBundles);
                MutableLiveData<List<BundleViewModel>> liveDataFiltered = new MutableLiveData<>();
                if (BundleListLoader.getLogger().isDebugEnabled()) {
                    BundleListLoader.getLogger();
                    StringBuilder builder = new StringBuilder("filtered ");
                    List currentBundles = (List) BundleListLoader.allBundlesSource().getValue();
                    builder.append(currentBundles != null ? Integer.valueOf(currentBundles.size()) : null).append(" allBundlesVMs to ")
                            .append(filteredBundles.size()).append(" items with hideBundleUniqueNames: '").append(hideBundleUniqueNames)
                            .append("' and showOnlyBundleUniqueNames: '").append(showOnlyBundleUniqueNames).append("' and subscribed: ")
                            .append(subscribed);
                }

                // postValue, so the filtered list reaches the binding on a later main-thread turn,
                // not during this call.
                liveDataFiltered.postValue(filteredBundles);
                return liveDataFiltered;
            }
        });
    }

    /**
     * The available list, optionally limited by name, is always bound; the subscriptions list is
     * bound only when asked, otherwise the binding's subscribed list stays unset.
     */
    private static void showBundles(FragmentTabBundlesBinding mBinding, List<String> showOnlyAvailableBundlesWithUniqueNames, boolean showCurrentSubscriptionsList) {
        if (logger.isDebugEnabled()) {
            new StringBuilder("called with showOnlyAvailableBundlesWithUniqueNames: ").append(showOnlyAvailableBundlesWithUniqueNames)
                    .append(", showCurrentSubscriptionsList: ").append(showCurrentSubscriptionsList);
        }

        showAvailableBundles(mBinding, showOnlyAvailableBundlesWithUniqueNames);
        if (showCurrentSubscriptionsList) {
            showCurrentSubscriptions(mBinding);
        }
    }

    private static void showAvailableBundles(FragmentTabBundlesBinding mBinding, List<String> showOnlyAvailableBundlesWithUniqueNames) {
        mBinding.setBundles((LiveData) getFilteredBundles(showOnlyAvailableBundlesWithUniqueNames, Boolean.valueOf(false)));
    }

    private static void showCurrentSubscriptions(FragmentTabBundlesBinding mBinding) {
        mBinding.setSubscribedBundles((LiveData) getFilteredBundles(null, Boolean.valueOf(true)));
    }

    /**
     * Inflates a detail view with no parent and binds the given bundle and screen to it.
     */
    public static BundleDetailBinding inflateBundleDetail(LayoutInflater inflater, BundleViewModel bundleViewModel, SubscribeFragment layoutContext) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        Intrinsics.checkParameterIsNotNull(bundleViewModel, "bundleViewModel");
        Intrinsics.checkParameterIsNotNull(layoutContext, "layoutContext");
        BundleDetailBinding bundleDetailBinding = BundleDetailBinding.inflate(inflater);
        Intrinsics.checkExpressionValueIsNotNull(bundleDetailBinding, "BundleDetailBinding.inflate(inflater)");
        bundleDetailBinding.setBundleViewModel(bundleViewModel);
        bundleDetailBinding.setLayoutContext(layoutContext);
        return bundleDetailBinding;
    }

    /**
     * If a non-empty list of this artist is already held, no load starts and the loading flag is
     * cleared. Otherwise a load runs with the internet check. forceLoadFromApi only matters when a
     * load actually starts.
     */
    public final FragmentTabBundlesBinding createBundlesView(LayoutInflater inflater, LifecycleProvider<?> lifecycle, LifecycleOwner lifecycleOwner, UiUtils.ActivitySource<SupaPassBaseActivity> activitySource, int artistId, List<String> showOnly, boolean showCurrentSubscriptions, BundleClickListener bundleClickListener, boolean forceLoadFromApi) {
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        Intrinsics.checkParameterIsNotNull(lifecycleOwner, "lifecycleOwner");
        Intrinsics.checkParameterIsNotNull(activitySource, "activitySource");
        Intrinsics.checkParameterIsNotNull(bundleClickListener, "bundleClickListener");
        // The binding gets this loader as view model, the listener as tap handler and the
        // lifecycle owner, so its LiveData fields update while that owner is active.
        FragmentTabBundlesBinding mBinding = FragmentTabBundlesBinding.inflate(inflater);
        Intrinsics.checkExpressionValueIsNotNull(mBinding, "FragmentTabBundlesBinding.inflate(inflater)");
        mBinding.setViewModel(this);
        // Carries the show-subscriptions flag for the layout, not the state of any bundle.
        mBinding.setSubscribed(Boolean.valueOf(showCurrentSubscriptions));
        mBinding.setHandler(bundleClickListener);
        mBinding.setLifecycleOwner(lifecycleOwner);
        SupaPassPlayerApplication supaPassPlayerApplication = SupaPassPlayerApplication.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(supaPassPlayerApplication, "supaPassPlayerApplication");
        Context applicationContext = supaPassPlayerApplication.getApplicationContext();
        List<BundleViewModel> currentBundles = (List) allBundlesLiveData().getValue();
        // An empty list, or another artist's, counts as not loaded, so building a new view retries
        // after an earlier empty result.
        if (currentBundles != null && !currentBundles.isEmpty() && listArtistId == artistId) {
            if (logger.isDebugEnabled()) {
                StringBuilder builder = new StringBuilder("allBundlesVMs data already set - size: ");
                List<BundleViewModel> bundles = (List) allBundlesLiveData().getValue();
                builder.append(bundles != null ? Integer.valueOf(bundles.size()) : null);
            }

            loadingState.postValue(Boolean.valueOf(false));
        } else {
            Intrinsics.checkExpressionValueIsNotNull(applicationContext, "applicationContext");
            // the other artist's bundles leave the screen while this artist's load
            if (listArtistId != artistId) {
                // Example: with three bundles held for artist 7, a call for artist 9 empties the
                // list, records 9 and loads; a later call for 9 with bundles present reuses them
                // with no load.
                allBundles.setValue(new ArrayList<BundleViewModel>());
                listArtistId = artistId;
            }
            loadBundlesWithInternetCheck(applicationContext, activitySource, artistId, forceLoadFromApi, lifecycle);
        }

        // Bound after the load starts; the filtered views follow the list whenever it is set
        // later.
        showBundles(mBinding, showOnly, showCurrentSubscriptions);
        return mBinding;
    }

    /**
     * True if the available list has any item or, when the subscriptions list is shown, that list
     * has any. A null LiveData or a null value counts as empty. Example: available empty,
     * subscribed [x] and the flag false gives false.
     */
    public static boolean hasBundles(LiveData<List<BundleViewModel>> allBundles, LiveData<List<BundleViewModel>> subscribedBundles, boolean showCurrentSubscriptionsList) {
        if (allBundles != null && allBundles.getValue() != null) {
            List<BundleViewModel> bundles = allBundles.getValue();
            if ((bundles != null ? bundles.size() : 0) > 0) {
                return true;
            }
        }

        if (showCurrentSubscriptionsList && subscribedBundles != null && subscribedBundles.getValue() != null) {
            List<BundleViewModel> bundles = subscribedBundles.getValue();
            if ((bundles != null ? bundles.size() : 0) > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Public entry points used by the anonymous callbacks, the subscription observer and other
     * screens; they reach the same static state as the private methods.
     */
    public static boolean refreshSubscriptions(List bundleVMs) {
        return applySubscriptionStatus(bundleVMs);
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * The same LiveData as getAllBundles, returned as a raw type.
     */
    public static MutableLiveData allBundlesSource() {
        return allBundlesLiveData();
    }

    public static boolean updateSubscriptionStatus() {
        return updateAllBundleSubscriptions();
    }

    public static MutableLiveData<List<BundleViewModel>> getAllBundles() {
        return allBundles;
    }

    public static MutableLiveData<Boolean> getLoadingState() {
        return loadingState;
    }

    public static MutableLiveData<String> getErrorMessage() {
        return errorMessage;
    }

    /**
     * Receives a tap on a bundle row together with that bundle's view model; BundlesFragment
     * implements it.
     */
    public interface BundleClickListener {
        void onBundleClick(View view, BundleViewModel bundleViewModel);
    }
}
