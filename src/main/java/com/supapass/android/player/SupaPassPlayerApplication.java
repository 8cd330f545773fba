package com.supapass.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;

import com.supapass.android.player.config.model.Tab;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.LoginSignupSyncActivity;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import rx.Observable;
import rx.SingleSubscriber;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import unnamed.AccessType;
import unnamed.BundleSubscription;
import unnamed.InAppPurchaseUtils;
import unnamed.Analytics;
import unnamed.ApiClientManager;
import unnamed.AppComponent;
import unnamed.AppComponentImpl;
import unnamed.ArtistColours;
import unnamed.DatabaseHelper;
import unnamed.DatabaseHelperProvider;
import unnamed.DebugLogger;
import unnamed.DownloadHelper;
import unnamed.LibrarySyncer;
import unnamed.Logger;
import unnamed.PicassoImageLoader;
import unnamed.PlayerConfiguration;
import unnamed.SubscribeFragment;
import unnamed.SupaPassBaseActivity;
import unnamed.UiUtils;
import unnamed.UserProfile;
import unnamed.UrlBuilder;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SupaPassPlayerApplication extends Application implements DatabaseHelperProvider {

    public enum MediaBrowserScope {ACTIVITY, ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE, APPLICATION}

    public enum FragmentMode {FRAGMENT, FRAGMENT_RETAIN_ON_CONFIGURATION_CHANGE}

    public enum PurchasePrompt {DIALOG, NONE}

    /** What handleResultThen does after the sign-in screen: nothing more, or the purchase that asked for it. */
    public static final int THEN_NOTHING = 0;
    public static final int THEN_PURCHASE = 1;

    public static MediaBrowserScope mediaBrowserConnectScope = MediaBrowserScope.ACTIVITY;
    public static MediaBrowserScope mediaBrowserInstanceScope = MediaBrowserScope.ACTIVITY;
    public static FragmentMode fragmentMode = FragmentMode.FRAGMENT;

    public static final Logger logger = new Logger(Level.INFO, "SupaPassPlayerApplication");
    public static final Logger appLog = logger;
    public static final Logger themeLog = new Logger("theme");
    public static final Logger headerLog = new Logger("header");
    public static final Logger connectivityLog = new Logger("connectivity");
    public static final DebugLogger mediaBrowserLog = new DebugLogger("mediaBrowser");
    public static final DebugLogger MEDIA_BROWSER_LOG = mediaBrowserLog;
    public static final DebugLogger OPTIONS_MENU_LOG = new DebugLogger("optionsMenu");
    public static final Logger playerLogger = new Logger("player");
    public static final Logger imageLogger = new Logger("image");
    public static final Logger searchLogger = new Logger("search");
    public static final Logger navigationLogger = new Logger("navigation");
    public static final DebugLogger trackLogger = new DebugLogger("track");
    public static final DebugLogger subscriptionLogger = new DebugLogger("subscription");
    public static final DebugLogger traceLog = new DebugLogger("trace");

    private static SupaPassPlayerApplication instance;

    private final BehaviorSubject<Boolean> playingChanges = BehaviorSubject.create(Boolean.FALSE);
    private final PublishSubject<Integer> bundleChanges = PublishSubject.create();
    private final PublishSubject<Object> userChanges = PublishSubject.create();
    private final PublishSubject<Integer> loginStatusChanges = PublishSubject.create();
    private UserProfile user;
    private final PublishSubject<Object> artistListReloaded = PublishSubject.create();
    private final Analytics analytics = new Analytics();
    private Integer lastSetThemeId;
    private ApiClientManager apiClientManager;
    private DatabaseHelper databaseHelper;
    private LibrarySyncer syncManager;
    private DownloadHelper downloadHelper;
    private PicassoImageLoader imageLoader;
    public PicassoImageLoader imgUtilities;
    private UrlBuilder urlBuilder;
    private PlayerConfiguration playerConfiguration;
    private AppComponent appComponent;
    private ArtistColours artistColours;

    public static SupaPassPlayerApplication getInstance() {
        return instance;
    }

    public static SupaPassPlayerApplication getServices() {
        return instance;
    }

    public static SupaPassPlayerApplication getSupaPassPlayerApplication() {
        return instance;
    }

    public static SupaPassPlayerApplication getCollectionStore() {
        return instance;
    }

    public static Analytics getAnalytics() {
        return instance.analytics;
    }

    public static void trackScreenView() {
        logger.debug("trackScreenView");
    }

    public static void logFeedView() {
        logger.debug("logFeedView");
    }

    public static void onFeedRequested() {
        logger.debug("onFeedRequested");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());
        apiClientManager = new ApiClientManager(this);
        databaseHelper = new DatabaseHelper(this);
        imageLoader = new PicassoImageLoader(this);
        imgUtilities = imageLoader;
        playerConfiguration = new PlayerConfiguration(getString(R.string.app_name));
        appComponent = new AppComponentImpl(this);
    }

    // theme

    public boolean applyThemeToActivity(Activity activity, Integer forceThemeResId) {
        return false;
    }

    public Integer getLastSetThemeId() {
        return lastSetThemeId;
    }

    public Integer getAppManifestThemeId() {
        return getApplicationInfo().theme;
    }

    public boolean isArtistColouringDisabled() {
        return false;
    }

    public ArtistColours getArtistColours() {
        return artistColours;
    }

    /**
     * Goes on with what was asked before the sign-in screen (request 13) once it ends signed in.
     */
    public void handleResultThen(Activity activity, int resultCode, int thenCode, Bundle thenExtras) {
        if (resultCode == Activity.RESULT_OK && thenCode == THEN_PURCHASE && isUserLoggedIn()) {
            startSubscriptionPurchase((SupaPassBaseActivity) activity, thenExtras.getInt("artistId"), thenExtras.getString("bundleUniqueName"),
                    thenExtras.getString("bundleName"), thenExtras.getString("sku"), PurchasePrompt.valueOf(thenExtras.getString("prompt")));
        }
    }

    // network

    public ApiClientManager getApiClientManager() {
        return apiClientManager;
    }

    public APIClientRetrofitInterface getApiClient() {
        return apiClientManager.getApiClient();
    }

    public ApiClientManager.ClientStatus getInternetStatus() {
        return apiClientManager.getClientStatus();
    }

    public ApiClientManager.ClientStatus getInternetAvailabilityChecker() {
        return getInternetStatus();
    }

    public ApiClientManager.ClientStatus internetAvailabilityChecker() {
        return getInternetStatus();
    }

    public ApiClientManager.ClientStatus getNetworkMonitor() {
        return getInternetStatus();
    }

    public ApiClientManager.ClientStatus getConnectivity() {
        return getInternetStatus();
    }

    public ApiClientManager.ClientStatus getConnectivityChecker() {
        return getInternetStatus();
    }

    public ApiClientManager.ClientStatus getConnectivityMonitor() {
        return getInternetStatus();
    }

    public boolean isOnline() {
        return getInternetStatus().isInternetAvailable();
    }

    public boolean isConnected() {
        return isOnline();
    }

    public String getClientSessionId() {
        return null;
    }

    // services

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public DatabaseHelper getOrmLiteWrapper() {
        return databaseHelper;
    }

    public LibrarySyncer getSyncManager() {
        return syncManager;
    }

    public void sync(boolean refresh, Object progress, Object callback) throws Exception {
    }

    public DownloadHelper getDownloadHelper() {
        return downloadHelper;
    }

    public DownloadHelper getDownloadHandler() {
        return downloadHelper;
    }

    public boolean isOfflineFeatureEnabled() {
        return downloadHelper != null;
    }

    public PicassoImageLoader getImageLoader() {
        return imageLoader;
    }

    public PicassoImageLoader getDisplayConfig() {
        return imageLoader;
    }

    public PicassoImageLoader getPicassoImageLoader() {
        return imageLoader;
    }

    public PicassoImageLoader getArtworkLoader() {
        return imageLoader;
    }

    public UrlBuilder getUrlBuilder() {
        return urlBuilder;
    }

    public UrlBuilder getImageUrls() {
        return urlBuilder;
    }

    public PlayerConfiguration getPlayerConfiguration() {
        return playerConfiguration;
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    public SupaPassPlayerApplication getSettings() {
        return this;
    }

    public boolean isLoggingEnabled() {
        return false;
    }

    /**
     * The artist's configured channel tabs, as the last sync stored them; null for the default tabs.
     */
    public List<Tab> getTabs(int artistId) {
        try {
            final Artist artist = Artist.getArtistById(getDatabaseHelper(), artistId);
            return artist != null ? artist.tabs : null;
        } catch (SQLException e) {
            logger.error("getTabs()", "could not read artist " + artistId, e);
            return null;
        }
    }

    public boolean hidesFavouritesTab() {
        return false;
    }

    public String getRestrictToChannelCleanName() {
        return null;
    }

    // analytics

    public void trackEvent(Analytics.AnalyticsEvent event) {
        analytics.logEvent(event);
    }

    public void trackEvent(Analytics.AnalyticsEvent event, Integer id, String title) {
        analytics.logEvent(event);
    }

    public void logEvent(Analytics.AnalyticsEvent event) {
        analytics.logEvent(event);
    }

    public void logMediaEvent(Analytics.AnalyticsEvent event, Integer id, String title) {
        analytics.logEvent(event);
    }

    public void logAnalyticsEvent(Analytics.AnalyticsEvent event) {
        analytics.logEvent(event);
    }

    public void logAnalyticsEvent(Analytics.AnalyticsEvent event, Integer id, String title) {
        analytics.logEvent(event);
    }

    public void onDataRequested() {
    }

    // user and subscriptions

    public SupaPassPlayerApplication getSessionManager() {
        return this;
    }

    public boolean isSignedIn() {
        return isUserLoggedIn();
    }

    public boolean isUserLoggedIn() {
        return apiClientManager != null && apiClientManager.hasAuthToken();
    }

    /**
     * Tells the login-status watchers; the auth token itself is kept by the ApiClientManager.
     */
    public void setLoggedIn(boolean loggedIn, String reason) {
        logger.log("setLoggedIn()", loggedIn + ": " + reason);
        loginStatusChanges.onNext(loggedIn ? 1 : 0);
    }

    /**
     * Signs the user out: the auth token and the user go, and the login-status watchers are told.
     */
    public void logout() {
        apiClientManager.setAuthToken(null);
        setUser(null);
        setLoggedIn(false, "logout");
    }

    public String getUserUid() {
        return user != null ? user.uid : null;
    }

    public boolean isSignedInForArtist(Integer artistId) {
        return isUserLoggedIn();
    }

    public Observable<Integer> getLoginStatusObservable() {
        return loginStatusChanges;
    }

    /**
     * The signed-in user as the server last sent it, with their bundle subscriptions.
     */
    public void setUser(UserProfile user) {
        this.user = user;
        userChanges.onNext(user != null ? user : new Object());
        bundleChanges.onNext(user != null && user.bundleSubscriptions != null ? user.bundleSubscriptions.size() : 0);
    }

    private List<BundleSubscription> getActiveBundleSubscriptions(Integer artistId) {
        final List<BundleSubscription> active = new ArrayList<>();
        if (user != null && user.bundleSubscriptions != null) {
            for (BundleSubscription subscription : user.bundleSubscriptions) {
                if ("ACTIVE".equals(subscription.status) && (artistId == null || artistId.equals(subscription.artistId))) {
                    active.add(subscription);
                }
            }
        }
        return active;
    }

    public Observable<Integer> getSubscriptionStatusObservable() {
        return bundleChanges;
    }

    public Observable<Integer> getSubscriptionChanges() {
        return bundleChanges;
    }

    public Observable<Integer> getBundleChanges() {
        return bundleChanges;
    }

    public Observable<Object> getUserChanges() {
        return userChanges;
    }

    public Observable<Object> getArtistListReloaded() {
        return artistListReloaded;
    }

    public List<String> getUserSubscribedBundleNames(String channelCleanName) {
        Integer artistId = null;
        try {
            for (Artist artist : Artist.getAll(getDatabaseHelper())) {
                if (channelCleanName.equals(artist.cleanName)) {
                    artistId = artist.id;
                }
            }
        } catch (SQLException e) {
            logger.error("getUserSubscribedBundleNames()", "could not read artists", e);
        }
        final List<String> names = new ArrayList<>();
        if (artistId != null) {
            for (BundleSubscription subscription : getActiveBundleSubscriptions(artistId)) {
                names.add(subscription.bundleUniqueName);
            }
        }
        return names;
    }

    public boolean hasActiveSubscription(Integer artistId) {
        return !getActiveBundleSubscriptions(artistId).isEmpty();
    }

    public boolean isSubscribedToArtist(Integer artistId) {
        return hasActiveSubscription(artistId);
    }

    public boolean isSubscribedToArtist(int artistId, Collection<String> bundles) {
        return isUserSubscribedToBundle(artistId, bundles);
    }

    public boolean isChannelSubscribed(Integer artistId) {
        return isSubscribedToArtist(artistId);
    }

    public boolean isUserSubscribedToChannel(Integer artistId) {
        return isSubscribedToArtist(artistId);
    }

    public boolean isSubscribedToBundleForChannel(Integer artistId) {
        return isSubscribedToArtist(artistId);
    }

    public boolean isUserSubscribedToBundle(Integer artistId, Collection<String> bundleNames) {
        for (BundleSubscription subscription : getActiveBundleSubscriptions(artistId)) {
            if (bundleNames != null && bundleNames.contains(subscription.bundleUniqueName)) {
                return true;
            }
        }
        return false;
    }

    public boolean containsMedia(Integer artistId, Collection<String> bundleNames) {
        return isUserSubscribedToBundle(artistId, bundleNames);
    }

    public boolean isSubscribedToChannelBundle(int artistId, ArrayList<String> bundleNames) {
        return isUserSubscribedToBundle(artistId, bundleNames);
    }

    /**
     * Buys the plan sku through the store; a signed-out user signs in first and the purchase goes
     * on from handleResultThen. A purchase that ends without one is told to the user.
     */
    public void startSubscriptionPurchase(SupaPassBaseActivity activity, Integer artistId, String bundleUniqueName, String bundleName, String sku, PurchasePrompt prompt) {
        if (!isUserLoggedIn()) {
            final Bundle thenExtras = new Bundle();
            thenExtras.putInt("artistId", artistId);
            thenExtras.putString("bundleUniqueName", bundleUniqueName);
            thenExtras.putString("bundleName", bundleName);
            thenExtras.putString("sku", sku);
            thenExtras.putString("prompt", prompt.name());
            LoginSignupSyncActivity.startForResult(activity, THEN_PURCHASE, thenExtras);
            return;
        }
        final UiUtils.ActivitySource<SupaPassBaseActivity> activitySource = new UiUtils.ActivitySource<>(activity);
        SubscribeFragment.requestSubscriptionPurchase2(activitySource, sku, activity.getClass().getSimpleName(), bundleName, artistId, prompt == PurchasePrompt.DIALOG, new SingleSubscriber<Boolean>() {
            @Override
            public void onSuccess(Boolean purchased) {
                if (!purchased) {
                    InAppPurchaseUtils.GenericRxDialogFragment.Companion.showMessage(activitySource, R.string.dialog_subscription_not_purchased, android.R.string.ok).subscribe();
                }
            }

            @Override
            public void onError(Throwable error) {
                logger.error("startSubscriptionPurchase()", "purchase of " + sku + " failed", error);
                InAppPurchaseUtils.GenericRxDialogFragment.Companion.showMessage(activitySource, R.string.dialog_subscription_not_purchased, android.R.string.ok).subscribe();
            }
        });
    }

    /**
     * A signed-out user is asked to sign in; a signed-in one is shown the artist's bundles.
     */
    public void onLockedItemClicked(View view, Integer artistId) {
        final Activity activity = UiUtils.findActionBarCastActivity(view);
        if (activity == null) {
            return;
        }
        if (!isUserLoggedIn()) {
            LoginSignupSyncActivity.startForResult(activity, THEN_NOTHING, null);
        } else {
            SubscribeFragment.launchSubscribeWithUniqueNames(activity, null, artistId);
        }
    }

    // access gates: null means refused (a sign-in or subscribe prompt is shown instead)

    public AccessType checkAudioTrackPlaybackAllowed(View view, int artistId, Integer trackId, String title, Collection<String> bundleNames) {
        return null;
    }

    public AccessType checkVideoPlaybackAllowed(View view, int artistId, Number videoId, String title, Collection<String> bundleNames) {
        return null;
    }

    public AccessType checkLoggedInAndSubscribedToChannel(View view, int artistId, Number itemId, String title, Collection<String> bundleNames) {
        return null;
    }

    public AccessType checkLoggedInAndSubscribed(View view, Integer artistId) {
        return null;
    }

    // player

    /**
     * Playback needs a signed-in user: when signed out it is refused and the sign-in screen opens.
     */
    public Boolean requestPlayback(View view, MediaMetadataCompat metadata) {
        if (isUserLoggedIn()) {
            return Boolean.TRUE;
        }
        final Activity activity = UiUtils.findActionBarCastActivity(view);
        if (activity != null) {
            LoginSignupSyncActivity.startForResult(activity, THEN_NOTHING, null);
        }
        return Boolean.FALSE;
    }

    public boolean isPlaying() {
        return Boolean.TRUE.equals(playingChanges.getValue());
    }

    public void setPlaying(boolean playing) {
        if (playing != isPlaying()) {
            playingChanges.onNext(playing);
        }
    }

    public Observable<Boolean> getPlayingChanges() {
        return playingChanges;
    }
}
