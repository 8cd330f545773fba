/*
 * Holds the app-wide services: onCreate builds the API client manager, database helper, image
 * loader, player configuration and library syncer, and the offline download helper if its key can
 * be set up. It restores the signed-in user from the default shared preferences, where setUser
 * keeps it. Other code reaches it through the static instance set in onCreate, so the static
 * getters work only after onCreate has run. Rx subjects publish changes of the user, the bundle
 * subscription count, the login status, the playing flag and finished library syncs. The access
 * gates weigh the user's active bundle subscriptions and the free-tier flags read from the
 * database; when they refuse, they open the sign-in or subscribe screens.
 */
package com.supapass.android.player;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.support.v4.media.MediaMetadataCompat;
import android.view.View;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.supapass.android.player.config.model.Tab;
import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.LoginSignupSyncActivity;
import com.supapass.kit.database.model.Artist;
import com.supapass.kit.database.model.Track;
import com.supapass.kit.database.model.Video;
import com.supapass.kit.networking.APIClientRetrofitInterface;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import rx.Observable;
import rx.SingleSubscriber;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import unnamed.AccessType;
import unnamed.ActionBarCastActivity;
import unnamed.IdParser;
import unnamed.BundleSubscription;
import unnamed.InAppPurchaseUtils;
import unnamed.Analytics;
import unnamed.ApiClientManager;
import unnamed.AppComponent;
import unnamed.AppComponentImpl;
import unnamed.ArtistColours;
import unnamed.DatabaseHelper;
import unnamed.DatabaseHelperProvider;
import unnamed.ContextOfflineStorageProvider;
import unnamed.DebugLogger;
import unnamed.DownloadHelper;
import unnamed.LibrarySyncer;
import unnamed.Logger;
import unnamed.PicassoImageLoader;
import unnamed.PlayerConfiguration;
import unnamed.ProgressObserver;
import unnamed.SubscribeFragment;
import unnamed.SupaPassBaseActivity;
import unnamed.UiUtils;
import unnamed.SyncCallback;
import unnamed.UserCallback;
import unnamed.UserProfile;
import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class SupaPassPlayerApplication extends Application implements DatabaseHelperProvider {

    public enum MediaBrowserScope {ACTIVITY, ACTIVITY_RETAIN_ON_CONFIGURATION_CHANGE, APPLICATION}

    public enum FragmentMode {FRAGMENT, FRAGMENT_RETAIN_ON_CONFIGURATION_CHANGE}

    /**
     * DIALOG turns on the purchase flow's prompt flag in startSubscriptionPurchase; NONE turns it
     * off.
     */
    public enum PurchasePrompt {DIALOG, NONE}

    /** What handleResultThen does after the sign-in screen: nothing more, or the purchase that asked for it. */
    public static final int THEN_NOTHING = 0;
    public static final int THEN_PURCHASE = 1;

    public static MediaBrowserScope mediaBrowserConnectScope = MediaBrowserScope.ACTIVITY;
    public static MediaBrowserScope mediaBrowserInstanceScope = MediaBrowserScope.ACTIVITY;
    public static FragmentMode fragmentMode = FragmentMode.FRAGMENT;

    public static final Logger logger = new Logger(Level.INFO, "SupaPassPlayerApplication");
    public static final Logger themeLog = new Logger("theme");
    public static final Logger headerLog = new Logger("header");
    public static final Logger connectivityLog = new Logger("connectivity");
    public static final DebugLogger mediaBrowserLog = new DebugLogger("mediaBrowser");
    public static final DebugLogger OPTIONS_MENU_LOG = new DebugLogger("optionsMenu");
    public static final Logger playerLogger = new Logger("player");
    public static final Logger imageLogger = new Logger("image");
    public static final Logger searchLogger = new Logger("search");
    public static final Logger navigationLogger = new Logger("navigation");
    public static final DebugLogger trackLogger = new DebugLogger("track");
    public static final DebugLogger subscriptionLogger = new DebugLogger("subscription");
    public static final DebugLogger traceLog = new DebugLogger("trace");

    /**
     * Holds the offline download key as Base64 text without line breaks.
     */
    private static final String PREF_DOWNLOAD_KEY = "download_key";
    /** The signed-in user as a sign-in or a sync last told it, and whose library the last sync brought. */
    private static final String PREF_USER = "user";
    /**
     * Holds the uid, as text, of the user whose library the last completed sync brought; isOnline
     * compares the current uid against it.
     */
    private static final String PREF_LIBRARY_SYNCED_FOR = "library_synced_for";

    private static SupaPassPlayerApplication instance;

    /**
     * Starts at FALSE and keeps its latest value, which isPlaying reads; the publish subjects
     * below deliver only emissions made after subscribing.
     */
    private final BehaviorSubject<Boolean> playingChanges = BehaviorSubject.create(Boolean.FALSE);
    /**
     * Emits the signed-in user's number of bundle subscriptions each time the user is set.
     */
    private final PublishSubject<Integer> bundleChanges = PublishSubject.create();
    /**
     * Emits the new user, or a bare Object when signed out.
     */
    private final PublishSubject<Object> userChanges = PublishSubject.create();
    /**
     * Emits 1 for signed in and 0 for signed out.
     */
    private final PublishSubject<Integer> loginStatusChanges = PublishSubject.create();
    private UserProfile user;
    private final SessionManager sessionManager = new SessionManager();
    /**
     * Emits the sync stats of each completed sync; the music service reloads its browsed lists on
     * it.
     */
    private final PublishSubject<Object> artistListReloaded = PublishSubject.create();
    private final Analytics analytics = new Analytics();
    private Integer lastSetThemeId;
    private ApiClientManager apiClientManager;
    private DatabaseHelper databaseHelper;
    private LibrarySyncer syncManager;
    private DownloadHelper downloadHelper;
    private PicassoImageLoader imageLoader;
    private PlayerConfiguration playerConfiguration;
    private AppComponent appComponent;
    private ArtistColours artistColours;

    /**
     * Null until onCreate has run.
     */
    public static SupaPassPlayerApplication getInstance() {
        return instance;
    }

    /**
     * Needs onCreate to have run, since it reads the instance's field.
     */
    public static Analytics getAnalytics() {
        return instance.analytics;
    }

    public static void trackScreenView() {
        logger.log("trackScreenView");
    }

    public static void logFeedView() {
        logger.log("logFeedView");
    }

    public static void onFeedRequested() {
        logger.log("onFeedRequested");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().build());
        apiClientManager = new ApiClientManager(this);
        // The user saved as JSON by setUser; with nothing saved, Gson returns null and the app
        // starts signed out.
        user = new Gson().fromJson(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_USER, null), UserProfile.class);
        // The database helper, image loader and API client manager must exist before the syncer
        // and the download helper, which are given them.
        databaseHelper = new DatabaseHelper(this);
        imageLoader = new PicassoImageLoader(this);
        playerConfiguration = new PlayerConfiguration(getString(R.string.app_name));
        appComponent = new AppComponentImpl(this);
        // On each loaded user, setUser runs first so getUserUid already gives the new uid when it
        // is stored as synced; the stats are emitted last. For uid "abc", "abc" is stored and
        // isOnline then returns false.
        syncManager = new LibrarySyncer(databaseHelper, imageLoader, apiClientManager, new UserCallback() {
            @Override
            public void onUserLoaded(UserProfile user, LibrarySyncer.SyncStats syncStats) {
                setUser(user);
                PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.this).edit().putString(PREF_LIBRARY_SYNCED_FOR, String.valueOf(getUserUid())).apply();
                artistListReloaded.onNext(syncStats);
            }
        }, analytics, getString(R.string.various_artists), SyncCallback.<LibrarySyncer.SyncStage>create());
        // Built after the syncer because the helper is given it.
        downloadHelper = createDownloadHelper();
        if (downloadHelper != null) {
            // Each change of the API client's connection status is passed on to the download
            // helper.
            apiClientManager.getClientStatus().observeChanges().subscribe(status -> downloadHelper.onConnectivityChanged());
            IntentFilter mountFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            mountFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mountFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
            mountFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media mount broadcasts carry a file: URI of the mount point, and a filter with no
            // data scheme would not match them.
            mountFilter.addDataScheme("file");
            registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any mount, unmount, removal or eject makes the helper recheck its storage.
                    downloadHelper.onMountChangeNotified();
                    downloadHelper.onStorageChanged();
                }
            }, mountFilter);
        }
    }

    /**
     * Offline downloads are encrypted with a key kept in the settings. A new key makes the files of an
     * old one unreadable, so they are deleted when a key is created.
     */
    private DownloadHelper createDownloadHelper() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String storedKey = preferences.getString(PREF_DOWNLOAD_KEY, null);
        try {
            SecretKey key;
            if (storedKey != null) {
                // A stored key is decoded back into AES key bytes; a first run generates one and
                // saves it.
                key = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
            } else {
                key = KeyGenerator.getInstance("AES").generateKey();
                preferences.edit().putString(PREF_DOWNLOAD_KEY, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP)).apply();
            }
            ContextOfflineStorageProvider offlineStorage = new ContextOfflineStorageProvider(this);
            // The fifth argument is true exactly when this call generated the key.
            return new DownloadHelper(syncManager, apiClientManager, offlineStorage, key, storedKey == null,
                    offlineStorage, apiClientManager.getClientStatus(), getClientSessionId());
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            // Without a key, offline downloads stay off: the helper is null,
            // isOfflineFeatureEnabled is false and no connectivity or mount listeners are
            // registered.
            logger.error("createDownloadHelper()", "offline downloads are off", e);
            return null;
        }
    }

    // theme

    public boolean applyThemeToActivity(Activity activity, Integer forceThemeResId) {
        return false;
    }

    public Integer getLastSetThemeId() {
        return lastSetThemeId;
    }

    public Integer getAppManifestThemeId() {
        // The theme declared for the application in the manifest.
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
        // Only a sign-in screen that ended OK, was opened for a purchase and left a token resumes
        // it; the extras hold the arguments startSubscriptionPurchase packed, and the prompt is
        // read back from its enum name.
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

    public ApiClientManager.ClientStatus getInternetAvailabilityChecker() {
        return apiClientManager.getClientStatus();
    }

    /**
     * Whether the app still serves the library only online, until a sync completes for the signed-in
     * user (in this run or an earlier one): a downloaded file plays once the library is synced, with or
     * without a connection.
     */
    public boolean isOnline() {
        // Example: user "abc" whose library last synced for "abc" gives false, so the local
        // library is used. With no user the uid becomes the text "null", which matches only if a
        // sync also completed with no user.
        return !String.valueOf(getUserUid()).equals(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_LIBRARY_SYNCED_FOR, null));
    }

    public String getClientSessionId() {
        // Null is passed to the download helper as the client session id.
        return null;
    }

    // services

    public DatabaseHelper getDatabaseHelper() {
        return databaseHelper;
    }

    public LibrarySyncer getSyncManager() {
        return syncManager;
    }

    /** A blocking full library sync (pull-to-refresh); it throws what the sync throws. */
    @SuppressWarnings("unchecked")
    public void sync(boolean refresh, Object progress, Object callback) throws Exception {
        // Both Object arguments must be ProgressObserver instances or null, or the cast throws
        // ClassCastException; refresh is not passed on.
        getSyncManager().syncAll((ProgressObserver<UserProfile>) callback, getDownloadHelper(), null, (ProgressObserver<LibrarySyncer.SyncStage>) progress, null);
    }

    public DownloadHelper getDownloadHelper() {
        return downloadHelper;
    }

    public boolean isOfflineFeatureEnabled() {
        return downloadHelper != null;
    }

    public PicassoImageLoader getPicassoImageLoader() {
        return imageLoader;
    }

    public PlayerConfiguration getPlayerConfiguration() {
        return playerConfiguration;
    }

    public AppComponent getAppComponent() {
        return appComponent;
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
            // Null also when the artist is not in the database or cannot be read.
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

    public void logAnalyticsEvent(Analytics.AnalyticsEvent event) {
        analytics.logEvent(event);
    }

    public void logAnalyticsEvent(Analytics.AnalyticsEvent event, Integer id, String title) {
        // The id and the title are not passed on; the event is logged as by the single-argument
        // overload.
        analytics.logEvent(event);
    }

    public void onDataRequested() {
    }

    // user and subscriptions

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * The signed-in session. (Context already has a getUserId(), the system user's, so the app's
     * user id is asked of the session.)
     */
    public final class SessionManager {
        /**
         * The signed-in user's id, as comments name their authors; null when signed out.
         */
        public Integer getUserId() {
            return user != null ? user.id : null;
        }
    }

    public boolean isUserLoggedIn() {
        // Being signed in depends only on the client manager holding an auth token, not on whether
        // a user is stored.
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
        // When watchers get 0, the token and the user are already gone, so isUserLoggedIn and
        // getUserUid in a watcher give false and null.
        apiClientManager.setAuthToken(null);
        setUser(null);
        setLoggedIn(false, "logout");
    }

    public String getUserUid() {
        return user != null ? user.uid : null;
    }

    public boolean isSignedInForArtist(Integer artistId) {
        // The artist does not matter: any signed-in user counts.
        return isUserLoggedIn();
    }

    public Observable<Integer> getLoginStatusObservable() {
        return loginStatusChanges;
    }

    /**
     * The signed-in user as the server last sent it, with their bundle subscriptions; kept in the
     * settings across a restart, as the auth token is.
     */
    public void setUser(UserProfile user) {
        this.user = user;
        // A null user removes the saved JSON, so the next start is signed out.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PREF_USER, user != null ? new Gson().toJson(user) : null).apply();
        userChanges.onNext(user != null ? user : new Object());
        // Emits 0 when signed out or when the user has no subscription list.
        bundleChanges.onNext(user != null && user.bundleSubscriptions != null ? user.bundleSubscriptions.size() : 0);
    }

    private List<BundleSubscription> getActiveBundleSubscriptions(Integer artistId) {
        final List<BundleSubscription> active = new ArrayList<>();
        if (user != null && user.bundleSubscriptions != null) {
            for (BundleSubscription subscription : user.bundleSubscriptions) {
                // Only subscriptions whose status is exactly "ACTIVE" count; a null artistId
                // accepts every artist's subscriptions.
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

    public Observable<Object> getUserChanges() {
        return userChanges;
    }

    public Observable<Object> getArtistListReloaded() {
        return artistListReloaded;
    }

    public List<String> getUserSubscribedBundleNames(String channelCleanName) {
        Integer artistId = null;
        try {
            // If several artists share the clean name the last one read wins; when none matches or
            // the read fails, the list is empty.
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

    public boolean isUserSubscribedToBundle(Integer artistId, Collection<String> bundleNames) {
        for (BundleSubscription subscription : getActiveBundleSubscriptions(artistId)) {
            // Null bundle names never match, so such an item is only reachable through the free
            // tier.
            if (bundleNames != null && bundleNames.contains(subscription.bundleUniqueName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Buys the plan sku through the store; a signed-out user signs in first and the purchase goes
     * on from handleResultThen. A purchase that ends without one is told to the user.
     */
    public void startSubscriptionPurchase(SupaPassBaseActivity activity, Integer artistId, String bundleUniqueName, String bundleName, String sku, PurchasePrompt prompt) {
        if (!isUserLoggedIn()) {
            final Bundle thenExtras = new Bundle();
            // The purchase arguments go into a bundle with the keys handleResultThen reads, so
            // they outlive the sign-in screen.
            thenExtras.putInt("artistId", artistId);
            thenExtras.putString("bundleUniqueName", bundleUniqueName);
            thenExtras.putString("bundleName", bundleName);
            thenExtras.putString("sku", sku);
            thenExtras.putString("prompt", prompt.name());
            LoginSignupSyncActivity.startForResult(activity, THEN_PURCHASE, thenExtras);
            return;
        }
        final UiUtils.ActivitySource<SupaPassBaseActivity> activitySource = new UiUtils.ActivitySource<>(activity);
        // The activity's class name is passed as the screen that asked, and prompt DIALOG sets the
        // prompt flag.
        SubscribeFragment.requestSubscriptionPurchase(activitySource, sku, activity.getClass().getSimpleName(), bundleName, artistId, prompt == PurchasePrompt.DIALOG, new SingleSubscriber<Boolean>() {
            @Override
            public void onSuccess(Boolean purchased) {
                // A purchase that ended without buying and a failed one show the same message; a
                // failure is logged too.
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
        // Nothing opens when the view is not inside such an activity.
        final Activity activity = UiUtils.findActionBarCastActivity(view);
        if (activity == null) {
            return;
        }
        if (!isUserLoggedIn()) {
            // THEN_NOTHING: after signing in, handleResultThen does nothing more.
            LoginSignupSyncActivity.startForResult(activity, THEN_NOTHING, null);
        } else {
            SubscribeFragment.launchSubscribeWithUniqueNames(activity, null, artistId);
        }
    }

    // access gates: null means refused (a sign-in or subscribe prompt is shown instead)

    /**
     * A subscriber to one of the track's bundles plays it as PAID; anyone plays a free-tier track
     * at their own level. Otherwise the sign-in or subscribe path opens and null refuses.
     */
    public AccessType checkAudioTrackPlaybackAllowed(View view, int artistId, Integer trackId, String title, Collection<String> bundleNames) {
        // A subscription wins first; a track that cannot be read counts as not free.
        if (isUserSubscribedToBundle(artistId, bundleNames)) {
            return AccessType.PAID;
        }
        Track track = null;
        try {
            track = Track.getById(getDatabaseHelper(), trackId);
        } catch (SQLException e) {
            logger.error("checkAudioTrackPlaybackAllowed()", "could not read track " + trackId, e);
        }
        // Only an isFreeTier of TRUE opens the free tier; null or false falls through to the
        // locked prompt.
        if (track != null && Boolean.TRUE.equals(track.isFreeTier)) {
            return isUserLoggedIn() ? AccessType.REGISTERED : AccessType.ANONYMOUS;
        }
        onLockedItemClicked(view, artistId);
        return null;
    }

    /**
     * The same gate for a video.
     */
    public AccessType checkVideoPlaybackAllowed(View view, int artistId, Number videoId, String title, Collection<String> bundleNames) {
        if (isUserSubscribedToBundle(artistId, bundleNames)) {
            return AccessType.PAID;
        }
        Video video = null;
        try {
            // The video is read through its DAO by the id's int value.
            video = getDatabaseHelper().<Dao<Video, Integer>, Video>getDao(Video.class).queryForId(videoId.intValue());
        } catch (SQLException e) {
            logger.error("checkVideoPlaybackAllowed()", "could not read video " + videoId, e);
        }
        if (video != null && Boolean.TRUE.equals(video.isFreeTier)) {
            return isUserLoggedIn() ? AccessType.REGISTERED : AccessType.ANONYMOUS;
        }
        onLockedItemClicked(view, artistId);
        return null;
    }

    /**
     * The gate of a channel's paid features, such as offline downloads: signed in with an active
     * subscription on the channel.
     */
    public AccessType checkLoggedInAndSubscribed(View view, Integer artistId) {
        // Both a token and an active subscription on this channel are needed; either missing opens
        // the prompt.
        if (isUserLoggedIn() && hasActiveSubscription(artistId)) {
            return AccessType.PAID;
        }
        onLockedItemClicked(view, artistId);
        return null;
    }

    // player

    /**
     * The miniplayer's play gate: a streamed track needs a connection, and a track that is not
     * exempt passes the same access check as a tap in a list. FALSE refuses.
     */
    public Boolean requestPlayback(View view, MediaMetadataCompat metadata) {
        // A track that IdParser marks as online cannot play without internet; the activity is
        // asked to show its errors and playback is refused.
        if (Boolean.TRUE.equals(IdParser.isOnline(metadata)) && !getInternetAvailabilityChecker().isInternetAvailable()) {
            final ActionBarCastActivity activity = UiUtils.findActionBarCastActivity(view);
            if (activity != null) {
                activity.checkForUserVisibleErrors(false);
            }
            return Boolean.FALSE;
        }
        final String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        final Integer trackId = IdParser.parseTrackId(mediaId);
        // Media that is not a track, or that is marked exempt, plays without a check.
        if (trackId == null || Boolean.TRUE.equals(IdParser.isPlaybackExempt(mediaId))) {
            return Boolean.TRUE;
        }
        try {
            final Track track = Track.getById(getDatabaseHelper(), trackId);
            if (track == null) {
                // A track missing from the database is allowed.
                return Boolean.TRUE;
            }
            // The track's bundle names are loaded from the database before the gate reads them.
            track.setBundleUniqueNames(getDatabaseHelper());
            return checkAudioTrackPlaybackAllowed(view, track.artistId, trackId, track.name, track.bundleUniqueNames) != null;
        } catch (SQLException e) {
            logger.error("requestPlayback()", "could not read track " + trackId, e);
            // A database read failure also lets playback go on.
            return Boolean.TRUE;
        }
    }

    public boolean isPlaying() {
        return Boolean.TRUE.equals(playingChanges.getValue());
    }

    public void setPlaying(boolean playing) {
        // Emits only on a change, so subscribers never see the same value twice in a row.
        if (playing != isPlaying()) {
            playingChanges.onNext(playing);
        }
    }

    public Observable<Boolean> getPlayingChanges() {
        return playingChanges;
    }
}
