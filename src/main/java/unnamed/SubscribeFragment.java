/*
 * Hosts the subscription screen for one artist. Static launchers look up the artist and pack its
 * details, plus either a serialized bundle or a list of bundle unique names, into an arguments
 * Bundle. That Bundle goes to an activity intent or to a fragment transaction. In onCreate the
 * fragment adopts the arguments from the host intent when none are set and retains itself. It then
 * listens for local broadcasts that show or dismiss a busy dialog, report subscribe success and
 * finish the host. onCreateView picks a detail view or a bundle list from the arguments.
 * requestSubscriptionPurchase builds a billing client for each purchase and passes its results to
 * SubscriptionPurchaseHandler, which sends the broadcasts above.
 */
package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.arch.lifecycle.Lifecycle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.supapass.android.player.ui.SubscribeActivity;
import com.supapass.kit.database.model.Artist;

import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import rx.Single;
import rx.SingleSubscriber;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import unnamed.InAppPurchaseUtils.BundleViewModel;
import unnamed.InAppPurchaseUtils.GenericRxDialogFragment;
import unnamed.InAppPurchaseUtils.ProductViewModel;

public class SubscribeFragment extends SupaPassPlayerBaseFragment implements BundleListLoader.BundleClickListener {

    // variables
    static final Logger LOG =  new Logger(Level.FINE, SubscribeFragment.class.getSimpleName());
    /**
     * A per-instance logger built from this fragment, used only by the view-creation methods.
     * Everything static uses LOG.
     */
    private final Logger fragmentLog = new Logger(Level.FINE, this);
    /**
     * Created in onCreate before any broadcast subscription is added. onDestroy unsubscribes it
     * and sets it back to null.
     */
    CompositeSubscription subscriptions = null;
    /**
     * Holds the dismiss-busy-dialog receiver so onDestroy can unregister that exact instance. Null
     * means it is not registered.
     */
    BroadcastReceiver dialogReceiver = null;
    /**
     * Holds the subscribe-success receiver (a ChannelFragmentAction) for the same unregister step
     * in onDestroy.
     */
    BroadcastReceiver subscribeReceiver = null;

    // helper methods

    /**
     * Creates a new prompt for showing subscriptions.
     */

    private static void showInFragmentManager(FragmentManager fragmentManager, final BundleViewModel detailsForBundleVM, final int artistId) {
        // Builds the arguments for one bundle's detail after the artist lookup and hands them to
        // OpenInAppProductsAction with the given manager. Nothing is shown if the artist is
        // missing.
        buildArgsAsync(detailsForBundleVM, artistId, null, new OpenInAppProductsAction(fragmentManager));
    }

    /**
     * Uses add rather than replace, so the new fragment sits on top of the one already in
     * frameLayoutId. ChannelFragmentAction relies on findFragmentById returning the top one. The
     * back stack entry lets back navigation pop it.
     */
    static final void showFragment(final FragmentManager fragmentManager, final int frameLayoutId, final Bundle args) {
        // create subscribe fragment
        final SubscribeFragment subscribeFragment = new SubscribeFragment();
        subscribeFragment.setArguments(args);
        // commit fragment add transaction
        MusicPlayerActivity.prepareTransaction(fragmentManager.beginTransaction())
                .add(frameLayoutId, subscribeFragment)
                .addToBackStack((String) null)
                .commit();
    }

    /**
     * The arguments carry the serialized bundle, so onCreateView in the started activity takes the
     * bundle-detail path.
     */
    public static void launchSubscribe(final Activity activity, final BundleViewModel detailsForBundleVM, final int artistId) {
        if (LOG.isDebugEnabled())
            new StringBuilder("calling buildArgsAsync()... called with detailsForBundleVM: '").append(detailsForBundleVM).append("'");
        // Runs only after the artist lookup succeeds with a non-null artist. The activity is
        // captured, and startActivity runs from the lookup's callback.
        buildArgsAsync(detailsForBundleVM, artistId, null, new Action1<Bundle>() {
            @Override
            public void call(Bundle arguments) {
                final Intent intent = new Intent(activity, SubscribeActivity.class);
                intent.putExtra("BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE", arguments);
                if (LOG.isDebugEnabled())
                    new StringBuilder("built args bundle, calling startActivity()... bundle: ").append(arguments);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The arguments carry no serialized bundle, so onCreateView takes the list path with these
     * names. A null or empty list is not stored at all.
     */
    public static void launchSubscribeWithUniqueNames(final Activity activity, final ArrayList<String> bundleUniqueNames, final int artistId) {
        if (LOG.isDebugEnabled())
            new StringBuilder("calling buildArgsAsync()... called with artistId ").append(artistId)
                    .append(" and bundleUniqueNames: ")
                    .append(bundleUniqueNames == null ? "null" : String.valueOf(bundleUniqueNames.size()));
        // The skip flag set in this callback is the value onCreateView later reads as isGift and
        // passes on as skipValidation.
        buildArgsAsync(null, artistId, bundleUniqueNames, new Action1<Bundle>() {
            @Override
            public void call(Bundle arguments) {
                final Intent intent = new Intent(activity, SubscribeActivity.class);
                // skip any existing receipt validation
                arguments.putBoolean("BUNDLE_KEY_SKIP_EXISTING_RECEIPT_VALIDATION", true);
                intent.putExtra("BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE", arguments);
                if (LOG.isDebugEnabled())
                    new StringBuilder("built args bundle, calling startActivity()... bundle: ").append(arguments);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The action is called only when the artist lookup emits a non-null artist. The outer catch
     * covers failures thrown while starting the lookup, and the inner catch covers building the
     * arguments or running the action. Both only log.
     */
    private static void buildArgsAsync(final BundleViewModel detailsForBundleVM, final int artistId, final ArrayList<String> bundleUniqueNames, final Action1<Bundle> showWithFragmentManagerAction) {
        // Lookup artist for details like avatar URI and name
        try {
            Artist.getArtistByIdRx(SupaPassPlayerApplication.getInstance(), artistId)
                    .subscribe(new Action1<Artist>() {
                        @Override
                        public void call(Artist artist) {
                            if (LOG.isDebugEnabled())
                                new StringBuilder("looked up artist ").append(artistId).append(": ").append(artist);
                            if (null != artist) {
                                try {
                                    if (LOG.isDebugEnabled())
                                        new StringBuilder("called with detailsForBundleVM: '").append(detailsForBundleVM)
                                                .append("', defining args...");
                                    final Bundle args = new Bundle();
                                    // Whether this key is present later decides which view
                                    // onCreateView builds.
                                    if (detailsForBundleVM != null)
                                        args.putString("BUNDLE_KEY_SHOW_DETAIL_FOR_BUNDLE_VM_JSON", InAppPurchaseUtils.Companion.serializeBundle(detailsForBundleVM));
                                    // An empty list is treated like null and left out, so the list
                                    // reader then receives null.
                                    if (bundleUniqueNames != null && bundleUniqueNames.size() > 0)
                                        args.putStringArrayList("BUNDLE_KEY_BUNDLE_UNIQUE_NAMES", bundleUniqueNames);
                                    args.putInt("ARG_ARTIST_ID", artistId);
                                    args.putString("ARG_ARTIST_NAME", artist.name);
                                    args.putString("ARG_ARTIST_AVATAR_URL", artist.imageURLString);
                                    args.putString("ARG_ARTIST_PRIMARY_COLOUR_STRING", artist.themeColorHEXCode);
                                    // The optional descriptions are stored only when set, and
                                    // readers get null for an absent key either way.
                                    if (null != artist.streamingDescription)
                                        args.putString("ARG_ARTIST_STREAMING_STRING", artist.streamingDescription);
                                    if (null != artist.vipDescription)
                                        args.putString("ARG_ARTIST_VIP_STRING", artist.vipDescription);
                                    if (null != artist.premiumDescription)
                                        args.putString("ARG_ARTIST_PREMIUM_STRING", artist.premiumDescription);
                                    if (LOG.isDebugEnabled())
                                        new StringBuilder("args defined in bundle, calling callback '").append(showWithFragmentManagerAction).append("'...");
                                    // Every key the fragment reads later is already in args at
                                    // this point. The action decides whether it becomes an intent
                                    // extra or fragment arguments.
                                    showWithFragmentManagerAction.call(args);
                                } catch (Throwable e) {
                                    if (LOG.isErrorEnabled())
                                        LOG.error("buildArgsAsync()", "error showing dialog", e);
                                }
                            } else {
                                if (LOG.isErrorEnabled())
                                    LOG.error("buildArgsAsync()", "found no artist with id " + artistId, new Throwable());
                            }
                        }
                    });
        } catch (Throwable e) {
            if (LOG.isErrorEnabled())
                LOG.error("show()", "error querying db for artist " + artistId, e);
        }
    }

    /**
     * Called when the fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must exist before the subscriptions are added below and before onDestroy unsubscribes
        // it.
        subscriptions = new CompositeSubscription();
        // without arguments, take them from the hosting activity's intent
        if (getArguments() == null) {
            // Only runs when no arguments were set, which is the activity path from the launchers.
            // The arguments then arrive nested under BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE in the
            // intent extras. If the intent has no extras, the arguments stay unset.
            final Intent intent = getActivity().getIntent();
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                final Bundle fragmentArgs = bundle.getBundle("BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE");
                if (LOG.isDebugEnabled())
                    new StringBuilder(" copying value of arg 'BUNDLE_KEY_PRODUCTS_PARAMS_BUNDLE' from Activty ")
                            .append(getActivity()).append(" to this Fragment's arguments: ").append(fragmentArgs);
                UiUtils.logBundle(LOG, fragmentArgs);
                setArguments(fragmentArgs);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                new StringBuilder("called, getArguments() bundle: ").append(getArguments());
                new Throwable();
            }
        }
        // save it across activity destruction
        setRetainInstance(true);
        super.onCreate(savedInstanceState);

        // add subscription for each intent broadcast
        final Context applicationContext = getContext().getApplicationContext();
        // Busy-dialog requests are delayed by 100 and then checked: the fragment must be added and
        // RESUMED. A request arriving in any other state is logged and dropped, with no retry.
        subscriptions.add(
                BroadcastObservables.fromLocalBroadcast(applicationContext, new IntentFilter("INTENT_ACTION_IAP_SHOW_BUSY_DIALOG"))
                        .subscribe(new Action1<Intent>() {
                            @Override
                            public void call(final Intent intent) {
                                // The state checks run when the runnable fires, not when the
                                // broadcast arrived. A fragment paused during the delay therefore
                                // skips the dialog.
                                UiUtils.postOnMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (isAdded()) {
                                                if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                                                    // The child manager is used, so the dialog belongs
                                                    // to this fragment. The dismiss path looks it up
                                                    // through this fragment as well.
                                                    FragmentManager fm = getChildFragmentManager();
                                                    if (fm != null) {
                                                        if (LOG.isDebugEnabled())
                                                            new StringBuilder("this: ").append(SubscribeFragment.this).append(", fm.isStateSaved(): ")
                                                                    .append(fm.isStateSaved())
                                                                    .append(", calling IapProgressDialogFragment.show(fragmentManager: ")
                                                                    .append(fm).append(")...");
                                                        // start dialog busy progress dialog, which is also the shield to prevent UI input
                                                        final IapProgressDialogFragment dialogFragment = IapProgressDialogFragment.Companion.show(fm);
                                                        // A null result from show is only logged, so the
                                                        // screen then has no busy dialog to block input.
                                                        if (null == dialogFragment && LOG.isErrorEnabled())
                                                            LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()", "this: " + SubscribeFragment.this
                                                                    + ", IapProgressDialogFragment.Companion.show() returned null. Lifecycle state: "
                                                                    + getLifecycle().getCurrentState()
                                                                    + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"), new Throwable());
                                                    } else {
                                                        if (LOG.isErrorEnabled())
                                                            LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()", "this: " + SubscribeFragment.this
                                                                    + ", getFragmentManager() returned null, doing nothing. Lifecycle state: "
                                                                    + getLifecycle().getCurrentState()
                                                                    + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"), new Throwable());
                                                    }
                                                } else {
                                                    if (LOG.isWarnEnabled()) {
                                                        new StringBuilder("this: ").append(SubscribeFragment.this)
                                                                .append(", isAdded() returned true but lifecycle state is not RESUMED: ('")
                                                                .append(getLifecycle().getCurrentState()).append("') so doing nothing. Caller: ")
                                                                .append(intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"));
                                                        new Throwable();
                                                    }
                                                }
                                            } else {
                                                if (LOG.isErrorEnabled())
                                                    LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()", "this: " + SubscribeFragment.this
                                                            + ", isAdded() returned false, doing nothing. Lifecycle state: "
                                                            + getLifecycle().getCurrentState()
                                                            + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"), new Throwable());
                                            }
                                        } catch (Throwable e) {
                                            if (LOG.isErrorEnabled())
                                                LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_SHOW_BUSY_DIALOG).onReceive()",
                                                        "error getting childFragmentManager and calling IapProgressDialogFragment.show(),"
                                                                + " this: " + SubscribeFragment.this + ", lifecycle state: " + getLifecycle().getCurrentState() + ", isAdded(): " + isAdded() + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                                        e);
                                        }
                                    }
                                }, 100);
                            }
                        })
        );
        // Every finish-activity broadcast is passed to ReloadAction with this fragment, for as
        // long as the subscription lives.
        subscriptions.add(
                BroadcastObservables.fromLocalBroadcast(applicationContext, new IntentFilter("INTENT_ACTION_IAP_FINISH_ACTIVITY"))
                        .subscribe(new ReloadAction(SubscribeFragment.this))
        );
        // local broadcast receivers, unregistered in onDestroy()
        final Context appContext = applicationContext;
        final LocalBroadcastManager broadcastMgr = LocalBroadcastManager.getInstance(appContext);
        // The receiver is assigned inline while it is registered, so the field holds the exact
        // instance onDestroy must unregister.
        broadcastMgr.registerReceiver(dialogReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Handled after the same delay as the show, so a dismiss never runs before it.
                UiUtils.postOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissBusyDialog(intent);
                    }
                }, 100);
            }

            private void dismissBusyDialog(Intent intent) {
                try {
                    if (LOG.isDebugEnabled())
                        new StringBuilder("SubscribeFragment.this: ").append(SubscribeFragment.this)
                                .append(", calling IapProgressDialogFragment.dismiss(this)...");
                    // Returns false when there was nothing to dismiss or dismissing failed. That
                    // case is logged as an error and not retried.
                    if (IapProgressDialogFragment.Companion.dismissExisting(SubscribeFragment.this)) {
                        if (LOG.isDebugEnabled())
                            new StringBuilder(" IapProgressDialogFragment.dismiss(this) returned ok. SubscribeFragment.this: ")
                                    .append(SubscribeFragment.this).append(".");
                    } else {
                        if (LOG.isErrorEnabled())
                            LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG).onReceive()", "this: " + this + ", IapProgressDialogFragment.Companion.dismiss() returned false. Lifecycle state: "
                                            + getLifecycle().getCurrentState()
                                            + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                    new Throwable());
                    }
                } catch (Throwable e) {
                    if (LOG.isErrorEnabled())
                        LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG).onReceive()",
                                "error getting fragmentmanager and calling IapProgressDialogFragment.dismiss()."
                                        + " this: " + this + ", lifecycle state: " + getLifecycle().getCurrentState() + ", caller: " + intent.getStringExtra("INTENT_EXTRA_CALLER_DESC"),
                                e);
                }
            }
        }, new IntentFilter("INTENT_ACTION_IAP_DISMISS_BUSY_DIALOG"));
        // The success receiver gets the application context for its strings and for
        // ClearCacheAction.
        broadcastMgr.registerReceiver(
                subscribeReceiver = new ChannelFragmentAction(SubscribeFragment.this, appContext)
                , new IntentFilter("INTENT_ACTION_IAP_SUBSCRIBE_SUCCESS"));
    }

    /**
     * Only closes a SubscribeActivity host. Any other host is logged and left running, as is the
     * case where there is no activity.
     */
    final void finishHostActivity() {
        // finish SubscribeActivity if this fragment was opened from there
        try {
            final Activity activity = getActivity();
            if (LOG.isDebugEnabled())
                new StringBuilder("this: ").append(SubscribeFragment.this).append(", getActivity(): ").append(activity);
            if (null != activity) {
                if (activity instanceof SubscribeActivity) {
                    // finish activity
                    activity.finish();
                } else {
                    if (LOG.isErrorEnabled())
                        LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_FINISH_ACTIVITY).onReceive()", "this: " + SubscribeFragment.this + ", getActivity() is not an SubscribeActivity: "
                                + activity, new Throwable());
                }
            } else {
                if (LOG.isErrorEnabled())
                    LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_FINISH_ACTIVITY).onReceive()", "this: " + SubscribeFragment.this + ", getActivity() returned null.", new Throwable());
            }
        } catch (Throwable e) {
            if (LOG.isErrorEnabled())
                LOG.error("onCreate().BroadcastReceiver(INTENT_ACTION_IAP_FINISH_ACTIVITY).onReceive()",
                        "error finishing activity."
                                + " this: " + SubscribeFragment.this + ", lifecycle state: " + getLifecycle().getCurrentState(),
                        e);
        }
    }

    @Override
    public void onDestroy() {
        if (LOG.isDebugEnabled())
            new StringBuilder("called for '").append(this).append("', onDestroyCompositeSubscription: ").append(subscriptions);
        // The null checks and resets mean a second onDestroy call neither unsubscribes nor
        // unregisters anything twice.
        if (null != subscriptions) {
            subscriptions.unsubscribe();
            subscriptions = null;
        }
        // getContext() must still return non-null here to reach the same LocalBroadcastManager
        // used in onCreate.
        final Context appContext = getContext().getApplicationContext();
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(appContext);
        if (null != dialogReceiver) {
            broadcastManager.unregisterReceiver(dialogReceiver);
            dialogReceiver = null;
        }
        if (null != subscribeReceiver) {
            broadcastManager.unregisterReceiver(subscribeReceiver);
            subscribeReceiver = null;
        }
        // Called after the cleanup, so no broadcast reaches this fragment while the superclass
        // tears it down.
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        final View result;
        if (fragmentLog.isDebugEnabled())
            new StringBuilder("called, view: '").append(getView()).append("', getActivity(): ").append(getActivity())
                    .append(", savedInstanceState: ").append(savedInstanceState);
        // let Fragment work
        super.onCreateView(inflater, container, savedInstanceState);
        // see which type
        final String detailsForBundleVMJSON = getArguments().getString("BUNDLE_KEY_SHOW_DETAIL_FOR_BUNDLE_VM_JSON");
        // The choice is made by key presence. Arguments from launchSubscribe carry the JSON and
        // get the detail view. Arguments from launchSubscribeWithUniqueNames lack it and get the
        // list.
        if (detailsForBundleVMJSON == null) {
            // The flag defaults to false unless launchSubscribeWithUniqueNames put it in.
            final boolean isGift = getArguments().getBoolean("BUNDLE_KEY_SKIP_EXISTING_RECEIPT_VALIDATION", false);
            // The unique names may be null when none were stored; createBundlesView receives that
            // value as is.
            result = createViewFromBundleNames(inflater, getArguments().getStringArrayList("BUNDLE_KEY_BUNDLE_UNIQUE_NAMES"), isGift);
        } else {
            final BundleViewModel detailsForBundleVM = InAppPurchaseUtils.Companion.deserializeBundle(detailsForBundleVMJSON);
            result = createViewFromDetails(inflater, detailsForBundleVM);
        }
        return result;
    }

    @Override
    public final void onBundleClick(View v, BundleViewModel bundleViewModel) {
        if (LOG.isDebugEnabled())
            new StringBuilder("click on '").append(bundleViewModel.getUniqueName()).append("'...");
        // getPlayerComponent returns the manager the clicked bundle's detail is shown in, and the
        // artist id is taken from this fragment's arguments.
        final FragmentManager fragmentManager = getPlayerComponent();
        if (LOG.isDebugEnabled())
            new StringBuilder("getSupportAwareFragmentManager() returned: '").append(fragmentManager).append("'...");
        showInFragmentManager(fragmentManager, bundleViewModel, getArguments().getInt("ARG_ARTIST_ID"));
    }

    // create view methods

    private View createViewFromBundleNames(LayoutInflater inflater, ArrayList<String> bundleUniqueNames, boolean skipValidation) {
        final View result;
        // load bundle details
        result = BundleListLoader.INSTANCE.createBundlesView(inflater, null, this, new UiUtils.ActivitySource<SupaPassBaseActivity>(this), getArguments().getInt("ARG_ARTIST_ID"), bundleUniqueNames, false, this, skipValidation).getRoot();
        return result;
    }

    private View createViewFromDetails(LayoutInflater inflater, BundleViewModel bundle) {


        final View result;
        if (fragmentLog.isDebugEnabled())
            new StringBuilder("called with bundle '").append(bundle).append("'");
        // populate views
        result = BundleListLoader.INSTANCE.inflateBundleDetail(inflater, bundle, this).getRoot();
        return result;
    }


    /**
     * Starts a purchase only when the host is a SupaPassBaseActivity and the network checker
     * reports a connection. Any other host does nothing, and a missing host is only logged at
     * debug level.
     */
    public final void startPurchase(final ProductViewModel selectedProduct) {
        final FragmentActivity activity = getActivity();
        if (LOG.isDebugEnabled())
            new StringBuilder("getActivity(): ").append(activity).append(". Thread: ")
                    .append(Thread.currentThread().getName());
        if (activity != null) {
            if (activity instanceof SupaPassBaseActivity) {
                if (SupaPassPlayerApplication.getInstance().getInternetAvailabilityChecker().isConnected()) {
                    // The artist id comes from the arguments, and the bundle name, unique name and
                    // SKU come from the selected product. The DIALOG prompt mode is always used.
                    SupaPassPlayerApplication.getInstance().startSubscriptionPurchase((SupaPassBaseActivity) getActivity(), Integer.valueOf(getArguments().getInt("ARG_ARTIST_ID")), selectedProduct.getBundleUniqueName(), selectedProduct.getBundleName(), selectedProduct.getSku(), SupaPassPlayerApplication.PurchasePrompt.DIALOG);
                } else {
                    // When offline, only a message with a cancel button is shown, and no purchase
                    // is attempted.
                    GenericRxDialogFragment.Companion.showMessage(new UiUtils.ActivitySource<SupaPassBaseActivity>(this), R.string.dialog_subscription_no_internet, android.R.string.cancel).subscribe();
                }
            }
        } else {
            if (LOG.isDebugEnabled()) {
                new StringBuilder("getActivity() returned null, this: '").append(this).append("'");
                new Throwable();
            }
        }
    }

    public final int getPrimaryColour() {
        // The colour is derived from the hex string argument that buildArgsAsync copied from the
        // artist.
        final ArtistColours colours = ArtistColours.getInstance(getArguments().getString("ARG_ARTIST_PRIMARY_COLOUR_STRING"), getContext().getApplicationContext());
        final int primaryColour = colours.primaryColour;
        return primaryColour;
    }

    // todo: below methods seem like they should be part of business logic, not UI layer here

    /**
     * Make visible the duration period ISO for display on screen.
     *
     * @return A String representation for display. Currently only supports "P1Y" year and "P1M" month
     * ISO-8601 periods; any other value is returned unchanged.
     */
    public static String formatDurationPeriod(final Context context, final String durationPeriodIso) {
        final String result;
        // The string switch throws NullPointerException for null input. Any value other than the
        // two cases, for example "P3M", is logged and returned unchanged.
        switch (durationPeriodIso) {
            case "P1Y":
                result = context.getString(R.string.duration_P1Y);
                break;
            case "P1M":
                result = context.getString(R.string.duration_P1M);
                break;
            default:
                if (LOG.isErrorEnabled())
                    LOG.error("formatPeriodString()", "unexpected periodIso of '" + durationPeriodIso + "'");
                result = durationPeriodIso;
        }
        return result;
    }

    /**
     * Parses an ISO-8601 period with java.time.Period.parse, which throws on malformed text, and
     * renders only its days or months. "P1W" gives 7 days and becomes "7 days", "P1M" becomes "1
     * month", and "P1Y2M" becomes "2 months" because years are ignored.
     */
    public static String setArtistJson(final String intervalIso) {
        final String result;
        // see which type of human-readable string to display
        // parse the ISO 8601 interval string
        final Period period = Period.parse(intervalIso);
        if (LOG.isDebugEnabled())
            new StringBuilder("parsed periodIso of '").append(intervalIso).append("' to: '").append(period).append("', toString: ")
                    .append(period.toString()).append("... days: ").append(period.getDays());
        // days take precedence over months
        final StringBuilder stringBuilder = new StringBuilder();
        // Days win when both are set, so "P1M3D" becomes "3 days". A period with only years, such
        // as "P1Y", has zero days and months, so it is logged and returned as given.
        if (period.getDays() != 0) {
            stringBuilder.append(period.getDays()).append(" day").append(period.getDays() == 1 ? "" : "s");
        } else if (period.getMonths() != 0) {
            stringBuilder.append(period.getMonths()).append(" month").append(period.getMonths() == 1 ? "" : "s");
        } else {
            if (LOG.isErrorEnabled())
                LOG.error("formatPeriodString()", "unexpected intervalIso of '" + intervalIso + "'");
            stringBuilder.append(intervalIso);
        }
        result = stringBuilder.toString();
        return result;
    }

    /**
     * Template for purchase results: the subclass handles the result in handlePurchasesUpdated,
     * then this base ends and drops the billing client that reported it.
     */
    public abstract static class PurchaseUpdateHandler implements PurchasesUpdatedListener {

        /**
         * Assigned by requestSubscriptionPurchase after the client is built. Null means there is
         * nothing to release.
         */
        private BillingClient billingClient;

        @Override
        public final void onPurchasesUpdated(final int responseCode, final List<Purchase> updatedPurchases) {
            // The subclass runs first, while the client is still connected. Setting the field to
            // null afterwards means a repeated callback does not end the client again.
            handlePurchasesUpdated(responseCode, updatedPurchases);
            // disconnect after each purchase since each purchase creates a new BillingClient here
            if (billingClient != null) {
                billingClient.endConnection();
                billingClient = null;
            }
        }

        abstract void handlePurchasesUpdated(final int responseCode, final List<Purchase> updatedPurchases);
    }

    /**
     * Each call builds its own billing client and handler. The flow starts only after setup
     * reports 0 and an activity is available. The result then reaches SubscriptionPurchaseHandler
     * through onPurchasesUpdated.
     */
    public static void requestSubscriptionPurchase(final UiUtils.ActivitySource<SupaPassBaseActivity> activitySource, final String productId, final String purchaseSource, final String bundleName, final int artistId, final boolean showBusyDialog, final SingleSubscriber<Boolean> callbackSubscriber) {
        SupaPassPlayerApplication.getInstance().logAnalyticsEvent(Analytics.AnalyticsEvent.paywall_subscribe_flow_started);
        final BillingClient.Builder billingClientBuilder;
        final Context context = SupaPassPlayerApplication.getInstance().getApplicationContext();
        billingClientBuilder = BillingClient.newBuilder(context);
        final PurchaseUpdateHandler onPurchasesUpdatedListener = new SubscriptionPurchaseHandler(productId, activitySource, context, artistId, purchaseSource, bundleName, showBusyDialog, callbackSubscriber);
        billingClientBuilder.setListener(onPurchasesUpdatedListener);
        // The listener must be set before build, so the handler only gets the client afterwards
        // through the next assignment. Its onPurchasesUpdated can then end the connection.
        final BillingClient billingClient = billingClientBuilder.build();
        ((PurchaseUpdateHandler) onPurchasesUpdatedListener).billingClient = billingClient;
        // subscription purchase flow for the product
        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setSku(productId)
                .setType("subs")
                .build();
        // Setup completes asynchronously, and the activity is fetched only at that point, since it
        // may be gone by then.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                // Any nonzero setup code ends the connection at once, and no flow is launched.
                if (billingResponseCode == 0) {
                    final SupaPassBaseActivity activity = activitySource.getActivity();
                    if (null != activity) {
                        final int billingFlowResponseCode = billingClient.launchBillingFlow(activity, flowParams);
                        if (LOG.isDebugEnabled())
                            new StringBuilder("called launchBillingFlow(flowParams: ").append(flowParams)
                                    .append("), returned billingFlowResponseCode: ").append(billingFlowResponseCode).append(")");
                        // A failed launch ends the connection here, because no purchase result
                        // will arrive to do it.
                        if (billingFlowResponseCode != 0) {
                            if (LOG.isErrorEnabled())
                                LOG.error("requestSubscriptionPurchase().onBillingSetupFinished()", "launchBillingFlow returned not-ok billingFlowResponseCode: " + billingFlowResponseCode + " (DEVELOPER_ERROR: 5)", new Throwable());
                            // disconnect so we don't leak...
                            billingClient.endConnection();
                        }
                    } else {
                        if (LOG.isErrorEnabled())
                            LOG.error("requestSubscriptionPurchase().onBillingSetupFinished()", " activitySource(" + activitySource + ").getActivity() returned null" + " can't call launchBillingFlow(). ActivitySource creator: " + activitySource.getCreatorStackTraceString(), new Throwable());
                    }
                } else {
                    // disconnect so we don't leak...
                    billingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // nothing to do on disconnect
            }
        });
    }

    /**
     * Keeps the purchases whose SKU equals productId exactly. For example, purchases of "a" and
     * "b" filtered for "a" leave one item. No match yields an empty list, not an error.
     */
    static Single<List<Purchase>> getPurchasesForProduct(Context context, String productId) {
        return InAppPurchaseUtils.Companion.getPurchases(context).map(purchases -> {
            if (LOG.isDebugEnabled())
                new StringBuilder("got purchases: ").append(purchases);
            // keep only the purchases of the given product
            final List<Purchase> productPurchases = new ArrayList<>();
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(productId)) {
                    productPurchases.add(purchase);
                }
            }
            return productPurchases;
        });
    }

    /**
     * Returns the artist name argument; ChannelFragmentAction uses it when a success broadcast
     * carries no bundle name.
     */
    public final String getArtistName2() {
        return getArguments().getString("ARG_ARTIST_NAME");
    }
}
