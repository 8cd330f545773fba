/*
 * Tests the Bundles list, the subscribe screen and the purchase flow for one artist, against a
 * local content server and a replaceable billing store. Before each test the user is signed in:
 * signIn logs in through the API client, stores the token, syncs and binds the music service.
 * Afterwards unpaidStore resets the store. Tests that buy install a BillingClient.Store whose
 * launchPurchase answers the listener at once. They open SubscribeActivity from the Bundles list,
 * from a locked item or through openSubscribeScreen, then poll the view tree with waitUntil until
 * the expected dialog, text or started activity appears. textShown and waitUntil are static so the
 * other UI tests can reuse them.
 */
package com.supapass.android.player.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.android.billingclient.api.PurchasesUpdatedListener;

import contentserver.ContentServerRule;
import unnamed.BillingClient;
import unnamed.BillingFlowParams;
import unnamed.BundlesFragment;
import unnamed.InAppPurchaseUtils;
import unnamed.Purchase;
import unnamed.SignupRequest;
import unnamed.SubscribeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Bundles tab, the subscribe screen and the purchase flow against the content-server stand-in
 * and the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BundlesSubscribeTest {

    /**
     * Artist id given to the fragment, to the purchase helpers and to the subscription checks;
     * every test here works on this one artist.
     */
    private static final int BLUE_HARBOUR = 2;

    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    private SupaPassPlayerApplication app;

    @Before
    public void signIn() throws Exception {
        app = SupaPassPlayerApplication.getInstance();
        // Logs in synchronously through execute and keeps only the auth key; setAuthToken must
        // come before syncAll so the sync runs as this user.
        final String token = app.getApiClientManager().execute(app.getApiClientManager().getApiClient()
                .logIn(new SignupRequest("listener@example.com", "listen456", null))).authKey;
        app.getApiClientManager().setAuthToken(token);
        // Runs before any activity is built, so the screens open on data that is already synced.
        app.getSyncManager().syncAll(null, app.getDownloadHelper(), null, null, null);
        MusicServiceHost.bindForMediaBrowser();
    }

    @After
    public void unpaidStore() {
        // setStore is static, so without this reset a store installed by one test would stay in
        // place for the next.
        BillingClient.setStore(BillingClient.UNPAID);
    }

    @Test
    public void bundlesTabListsBundlesWithPlansAndOpensSubscribeScreen() {
        final ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        final MusicPlayerActivity activity = controller.get();
        final BundlesFragment fragment = new BundlesFragment();
        fragment.setArtistId(BLUE_HARBOUR);
        // commitNow attaches the fragment synchronously, so fragment.getView() exists when the
        // first wait reads it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        waitUntil(() -> textShown(fragment.getView(), "VIP"));
        assertTrue(textShown(fragment.getView(), "£2.99 / month"));

        // pull-to-refresh loads the plans again from the server
        for (com.google.gson.JsonElement bundle : serverRule.server().catalog().getAsJsonArray("bundles")) {
            // Edits the server's catalog in place: the first VIP plan goes to 3990000 micros. The
            // refreshed list must then read "£3.99 / month" instead of "£2.99 / month", which
            // shows the plans were loaded from the server a second time.
            if ("vip".equals(bundle.getAsJsonObject().get("uniqueName").getAsString())) {
                bundle.getAsJsonObject().getAsJsonArray("plans").get(0).getAsJsonObject().addProperty("priceAmountMicros", 3990000);
            }
        }
        final SwipeRefreshLayout swipe = findAll(fragment.getView(), SwipeRefreshLayout.class).get(0);
        // The spinner is turned on by hand, as a pull gesture would do. The wait below needs it
        // off again, which shows the refresh completed.
        swipe.setRefreshing(true);
        // The listener is called directly, taken by reflection because SwipeRefreshLayout offers
        // no getter for it.
        refreshListenerOf(swipe).onRefresh();
        waitUntil(() -> textShown(fragment.getView(), "£3.99 / month") && !swipe.isRefreshing());

        // Clicks the first row of every non-empty RecyclerView; one of those rows is expected to
        // be the VIP bundle, which opens SubscribeActivity.
        for (RecyclerView list : findAll(fragment.getView(), RecyclerView.class)) {
            if (list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
            }
        }
        // peek leaves the intent queued, so getNextStartedActivity below can still take it.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not start activities from intents, so the started intent is replayed
        // into a new SubscribeActivity by hand.
        final SubscribeActivity subscribe = Robolectric.buildActivity(SubscribeActivity.class, started).setup().get();
        waitUntil(() -> planButton(subscribe) != null);
        assertTrue(textShown(subscribe.getWindow().getDecorView(), "VIP"));
    }

    @Test
    public void unpaidStoreBuysNothingAndSaysSo() {
        final SubscribeActivity activity = openSubscribeScreen();
        planButton(activity).performClick();

        // No store is set here, so the purchase runs against the store left by unpaidStore after
        // each test; no purchase is made and the "not purchased" dialog shows.
        waitUntil(() -> dialogWithText(activity.getSupportFragmentManager(), activity.getString(com.supapass.android.player.creativetrade.R.string.dialog_subscription_not_purchased)) != null);
        assertFalse(app.hasActiveSubscription(BLUE_HARBOUR));
    }

    @Test
    public void paidPurchaseIsCheckedByServerAndSubscribes() {
        // The fake store keeps purchases in this list, so getPurchases returns the new purchase
        // once launchPurchase has added it.
        final List<Purchase> bought = new ArrayList<>();
        BillingClient.setStore(new BillingClient.Store() {
            @Override
            public List<Purchase> getPurchases(String skuType) {
                return bought;
            }

            @Override
            public void launchPurchase(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
                // Builds a purchase for the SKU the flow asked for and reports it at once with OK,
                // together with the whole list.
                bought.add(purchase(params.getSku(), "GPA.1234-5678", "token-paid"));
                listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, bought);
            }
        });
        final SubscribeActivity activity = openSubscribeScreen();
        final SubscribeFragment fragment = subscribeFragment(activity);
        // Records the lifecycle events of SubscribeFragment's child fragments; false limits this
        // to direct children. The expected ["shown", "gone"] means exactly one child, the busy
        // dialog, was resumed and later destroyed.
        final List<String> busyDialog = new ArrayList<>();
        fragment.getChildFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                busyDialog.add("shown");
            }

            @Override
            public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
                busyDialog.add("gone");
            }
        }, false);
        planButton(activity).performClick();

        final String success = String.format(activity.getString(com.supapass.android.player.creativetrade.R.string.subscribe_success), "VIP");
        // Waits for both the child's removal and the success dialog, because either one alone
        // could be true before the other has happened.
        waitUntil(() -> busyDialog.contains("gone") && dialogWithText(activity.getSupportFragmentManager(), success) != null);
        assertEquals(java.util.Arrays.asList("shown", "gone"), busyDialog);
        assertTrue(fragment.getChildFragmentManager().getFragments().isEmpty());
        // Reads the subscription back from the app, confirming that the checked purchase reached
        // the app's subscription state.
        assertTrue(app.isUserSubscribedToBundle(BLUE_HARBOUR, Collections.singletonList("vip")));

        final Dialog dialog = dialogWithText(activity.getSupportFragmentManager(), success);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void alreadyOwnedOffersSupportMailWithOrderId() {
        // The store already holds the monthly VIP plan under this order id. launchPurchase answers
        // ITEM_ALREADY_OWNED with a null list, so the order id in the mail below can only come
        // from getPurchases.
        final Purchase owned = purchase("blueharbour_vip_monthly", "GPA.9999-0001", "token-owned");
        BillingClient.setStore(new BillingClient.Store() {
            @Override
            public List<Purchase> getPurchases(String skuType) {
                return Collections.singletonList(owned);
            }

            @Override
            public void launchPurchase(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
                listener.onPurchasesUpdated(BillingClient.BillingResponse.ITEM_ALREADY_OWNED, null);
            }
        });
        final SubscribeActivity activity = openSubscribeScreen();
        planButton(activity).performClick();

        final String owned_message = activity.getString(com.supapass.android.player.creativetrade.R.string.dialog_subscription_item_already_owned);
        waitUntil(() -> dialogWithText(activity.getSupportFragmentManager(), owned_message) != null);
        ((AlertDialog) dialogWithText(activity.getSupportFragmentManager(), owned_message)).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        // The neutral button starts a chooser. Its EXTRA_INTENT holds the actual SENDTO mail
        // intent, whose text must quote the owned order id.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("GPA.9999-0001"));
        // Owning the item in the store does not by itself give the user an active subscription.
        assertFalse(app.hasActiveSubscription(BLUE_HARBOUR));
    }

    @Test
    public void lockedItemOpensBundleListAndOneSuccessDialogShows() {
        BillingClient.setStore(new BillingClient.Store() {
            @Override
            public List<Purchase> getPurchases(String skuType) {
                return Collections.emptyList();
            }

            @Override
            public void launchPurchase(Activity activity, BillingFlowParams params, PurchasesUpdatedListener listener) {
                listener.onPurchasesUpdated(BillingClient.BillingResponse.OK, Collections.singletonList(purchase(params.getSku(), "GPA.5555-0001", "token-list")));
            }
        });
        // Starts from a plain MusicPlayerActivity and passes its content view to
        // onLockedItemClicked for the artist.
        final MusicPlayerActivity launcher = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        app.onLockedItemClicked(launcher.getWindow().getDecorView().findViewById(android.R.id.content), BLUE_HARBOUR);
        waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        final SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitUntil(() -> textShown(activity.getWindow().getDecorView(), "VIP"));
        // Opened this way, the subscribe screen lists bundles first; clicking the first row of
        // each non-empty list shows the VIP plans.
        for (RecyclerView list : findAll(activity.getWindow().getDecorView(), RecyclerView.class)) {
            if (list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
            }
        }
        waitUntil(() -> planButton(activity) != null);

        planButton(activity).performClick();
        final String success = String.format(activity.getString(com.supapass.android.player.creativetrade.R.string.subscribe_success), "VIP");
        waitUntil(() -> dialogWithText(activity.getSupportFragmentManager(), success) != null);
        // One more looper turn after the first dialog appears gives any duplicate dialog time to
        // be added before the count.
        idle();
        int successDialogs = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && textShown(((DialogFragment) fragment).getDialog().getWindow().getDecorView(), success)) {
                successDialogs++;
            }
        }
        // Exactly one DialogFragment may show the success text.
        assertEquals(1, successDialogs);
    }

    // ---- helpers

    private SubscribeActivity openSubscribeScreen() {
        // Blocks on the purchase helper's Single to get the first bundle view model for the
        // artist, without any screen. launchSubscribe then starts SubscribeActivity from a fresh
        // MusicPlayerActivity.
        final InAppPurchaseUtils.BundleViewModel vip = InAppPurchaseUtils.InAppPurchaseHelper
                .buildIapProductsSingle(app, null, BLUE_HARBOUR, true).toBlocking().value().getBundleViewModels().get(0);
        final Activity launcher = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        SubscribeFragment.launchSubscribe(launcher, vip, BLUE_HARBOUR);
        waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        // Returns only once the plan button is visible, so callers can click it right away.
        final SubscribeActivity activity = Robolectric.buildActivity(SubscribeActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        waitUntil(() -> planButton(activity) != null);
        return activity;
    }

    private static SubscribeFragment subscribeFragment(SubscribeActivity activity) {
        // Searches only the activity's top-level fragments, not nested ones, and returns the first
        // SubscribeFragment.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SubscribeFragment) {
                return (SubscribeFragment) fragment;
            }
        }
        throw new AssertionError("no SubscribeFragment");
    }

    private static Purchase purchase(String sku, String orderId, String token) {
        try {
            // The JSON is built by concatenation, so orderId, sku and token go in unescaped; every
            // value passed here is plain text with no quotes.
            return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.supapass.android.player.creativetrade\",\"productId\":\"" + sku
                    + "\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"" + token + "\",\"autoRenewing\":true}", "signature");
        } catch (org.json.JSONException e) {
            // The Purchase constructor declares JSONException; a malformed string fails the test
            // here instead of being passed on.
            throw new AssertionError(e);
        }
    }

    /** The first plan's buy button ("price / period"). */
    private static Button planButton(Activity activity) {
        // Buttons are gathered depth-first, so the first visible one whose text contains " / " is
        // the first plan, e.g. "£2.99 / month". The method returns null until such a button
        // exists, which lets waitUntil poll for it.
        final List<Button> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, buttons);
        for (Button button : buttons) {
            if (button.isShown() && button.getText().toString().contains(" / ")) {
                return button;
            }
        }
        return null;
    }

    private static Dialog dialogWithText(FragmentManager fragmentManager, String text) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            // getDialog is null for a DialogFragment that has not created its dialog yet, so such
            // fragments are skipped; of the rest, only showing dialogs count.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null) {
                final Dialog dialog = ((DialogFragment) fragment).getDialog();
                if (dialog.isShowing() && textShown(dialog.getWindow().getDecorView(), text)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    /**
     * Matches any substring of a visible TextView. Button extends TextView, so button labels match
     * as well, and "VIP" matches any longer text containing it.
     */
    static boolean textShown(View root, String text) {
        final List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            if (view.isShown() && view.getText().toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        final List<T> views = new ArrayList<>();
        collect(root, type, views);
        return views;
    }

    private static SwipeRefreshLayout.OnRefreshListener refreshListenerOf(SwipeRefreshLayout swipe) {
        try {
            // Reads SwipeRefreshLayout's private mListener field by name; if the field cannot be
            // found or read, the test fails with AssertionError.
            final java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            return (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Depth-first and pre-order: a view is added before its children. A null root gives an empty
     * list, so callers can pass fragment.getView() before the view exists.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
        if (view == null) {
            return;
        }
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
    }

    public static void idle() {
        // Moves the paused main looper 10 ms forward in simulated time and runs every task due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Runs the main looper (and lets background work finish) until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // Ten-second wall-clock limit. The condition is checked first, so one already true returns
        // without idling. Each round runs 10 ms of looper time, then sleeps 20 ms of real time so
        // background threads can post their results, which allows at most about 500 rounds.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
