/*
 * Keeps a miniplayer fragment in step with the media session's playback. onCreate and onStart
 * connect the media browser. Once it connects, mediaBrowserCallback builds a MediaControllerCompat
 * from the session token, installs it on the activity and registers mediaControllerCallback. Each
 * state or metadata change then asks isPlaybackActive() whether to run showMiniPlayer or
 * hideMiniPlayer. onStop unregisters that callback and clears the activity's controller, so
 * onStart has to reconnect to the session itself when the browser stayed connected. Playback
 * errors raised by a list click open PlaybackErrorDialog, and visibility changes are pushed to
 * visibilityRelay.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.AlertDialog;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

/**
 * Base activity that can show a miniplayer fragment.
 */
public abstract class MiniPlayerBaseActivity extends ActionBarCastActivity implements MainContentFragment.MediaFragmentListener {

    /**
     * The logger name includes the concrete subclass, so output from each activity built on this
     * base can be told apart.
     */
    private final Logger log = new Logger("MiniPlayerBaseActivity(" + getClass().getSimpleName() + ")");
    /**
     * Used by hideMiniPlayer to report a call made while the activity is finishing or destroyed.
     */
    private final ErrorReporter errorReporter = new ErrorReporter(this, this.log);
    /**
     * Cached miniplayer. It is null until found by tag or created in showMiniPlayer, and
     * hideMiniPlayer sets it back to null after every hide, so the next show or hide looks it up
     * again through ensureMiniPlayerFragment.
     */
    private MiniPlayerFragment miniPlayerFragment;

    /**
     * Gets true after a show transaction and false after each hide, starting from false;
     * subclasses can read it to follow miniplayer visibility.
     */
    protected SyncCallback<Boolean> visibilityRelay = SyncCallback.createWithDefault(false);

    /**
     * Shared loggers whose debug level gates the output for fragment commits, miniplayer show/hide
     * and controller callbacks.
     */
    public static final Logger fragmentCommitLog = new Logger("fragmentCommit");
    public static final Logger miniPlayerLog = new Logger("miniPlayerHideShow");
    public static final Logger mediaCallbackLog = new Logger("trace.mediaCallback");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing this activity's callback makes a successful connect arrive in
        // mediaBrowserCallback.onConnected(), which is where the controller is created.
        mediaBrowser = getOrCreateMediaBrowser(this.mediaBrowserCallback);

        if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
            new StringBuilder("mediaBrowser set to response from getOrCreateMediaBrowser(): ").append(this.mediaBrowser);
        }

        // The controller, and with it any miniplayer decision, only exists after onConnected(), so
        // the connect is started as early as onCreate.
        connectMediaBrowser();
    }

    @Override
    public void onStart() {
        super.onStart();
        // If no browser is set at this point, one is fetched again so that the connect and
        // isConnected() calls below have an object to work on.
        if (mediaBrowser == null) {
            mediaBrowser = getOrCreateMediaBrowser(this.mediaBrowserCallback);

            if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder("mediaBrowser wasn't set, set it to response from getOrCreateMediaBrowser(): ").append(this.mediaBrowser);
            }

            if (this.log.isDebugEnabled()) {
                new StringBuilder("getOrCreateMediaBrowser() returned: ").append(mediaBrowser);
            }
        } else {
            if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                new StringBuilder("mediaBrowser was set: ").append(this.mediaBrowser);
            }
        }
        // A browser that is already connected is left alone here; the block below handles that
        // case.
        connectMediaBrowser();
        // A browser still connected from before (APPLICATION connect scope or a cached browser)
        // fires no onConnected() again, and onStop() dropped the controller.
        if (mediaBrowser.isConnected() && getMediaControllerCompat() == null) {
            try {
                connectToSession(mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                this.log.error("onStart()", "error from connectToSession()", e);
            }
        }
        // Caches a miniplayer that the fragment manager already holds, for example after a
        // configuration change, so a later hide can reach it.
        ensureMiniPlayerFragment();
    }

    /**
     * Starts a connection only when the browser reports it is not connected. browserConnected is
     * set before connect(), so it stays set even if connect() throws. Any Throwable from connect()
     * is swallowed, and it is logged unless its message names the connecting state.
     */
    private void connectMediaBrowser() {

        if (this.browserConnected) {
            if (this.log.isWarnEnabled()) {
                new Throwable();
            }
        }

        if (!mediaBrowser.isConnected()) {
            try {
                this.browserConnected = true;
                if (SupaPassPlayerApplication.mediaBrowserLog.isDebugEnabled()) {
                    new StringBuilder("calling mediaBrowser.connect() on mediaBrowser: ").append(this.mediaBrowser);
                }
                mediaBrowser.connect();
            } catch (Throwable e) {
                // a connect attempt while already connecting is not reported
                if (e.getMessage() == null || !e.getMessage().contains("state=CONNECT_STATE_CONNECTING")) {
                    if (this.log.isErrorEnabled()) {
                        this.log.error("connectToMediaBrowserIfNeeded()", "mediaBrowser.connect() threw", e);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On resume without active playback the miniplayer is hidden with no animation. Showing it
        // is left to connectToSession and the controller callbacks.
        if (!isPlaybackActive()) {
            hideMiniPlayer(null, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The callback is unregistered before the controller is cleared. Once the controller is
        // cleared it can no longer be reached to remove the callback.
        if (getMediaControllerCompat() != null) {
            getMediaControllerCompat().unregisterCallback(this.mediaControllerCallback);
        }

        // Clearing the controller makes getMediaControllerCompat() null, which is the condition
        // onStart checks to reconnect through connectToSession.
        MediaControllerCompat.setMediaController(MiniPlayerBaseActivity.this, null);
    }

    /**
     * Recomputes currentTrackIsOnline from the controller's current metadata, which is null when
     * no controller is set, then re-runs the error check. connectToSession calls it last, after
     * the new controller is installed.
     */
    public void updateErrorBarMargin() {
        if (this.log.isDebugEnabled()) {
            new Throwable();
        }
        this.currentTrackIsOnline = IdParser.isOnline(getCurrentMetadata());
        checkForUserVisibleErrors(false);
    }

    /**
     * Looks up the fragment by tag only when none is cached. The field stays null when the
     * fragment manager holds no miniplayer.
     */
    private void ensureMiniPlayerFragment() {
        if (this.miniPlayerFragment == null) {
            this.miniPlayerFragment = MiniPlayerFragment.findMiniPlayer(this);
        }
    }

    /**
     * Adds or unhides the miniplayer. It does nothing on a finishing or destroyed activity, and
     * nothing when the fragment is already added and visible. In that case visibilityRelay is not
     * called again.
     */
    public void showMiniPlayer(boolean animate, boolean resetViews) {
        if (miniPlayerLog.isDebugEnabled()) {
            new StringBuilder("called, animate: ").append(animate)
                    .append(", isFinishing(): ").append(isFinishing()).append(", mMiniPlayerFragment: ").append(this.miniPlayerFragment);
            new Throwable();
        }

        // isDestroyed() exists only from API 17, so older releases check isFinishing() alone; &&
        // binds tighter than ||.
        if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }

        ensureMiniPlayerFragment();

        // No miniplayer exists in the fragment manager yet, so a new one is created and added by
        // the transaction below.
        if (this.miniPlayerFragment == null) {
            this.miniPlayerFragment = new MiniPlayerFragment();
        }
        if (miniPlayerLog.isDebugEnabled()) {
            new StringBuilder("mMiniPlayerFragment.isAdded(): ").append(this.miniPlayerFragment.isAdded())
                .append(", mMiniPlayerFragment.isHidden(): ").append(this.miniPlayerFragment.isHidden())
                .append(", mMiniPlayerFragment.isInLayout(): ").append(this.miniPlayerFragment.isInLayout())
                .append(", mMiniPlayerFragment.isVisible(): ").append(this.miniPlayerFragment.isVisible())
                .append(", mMiniPlayerFragment.isDetached(): ").append(this.miniPlayerFragment.isDetached())
                .append(", mMiniPlayerFragment.isResumed(): ").append(this.miniPlayerFragment.isResumed());
        }

        if (!this.miniPlayerFragment.isAdded() || this.miniPlayerFragment.isHidden()) {

            // onMetadataChanged passes true, so the previous track's text, art and button are
            // blanked before the fragment slides back in.
            if (resetViews) {
                this.miniPlayerFragment.resetViews(); // set it to nothing
            }

            if (fragmentCommitLog.isDebugEnabled()) {
                new StringBuilder("beginning MiniPlayerFragment show transaction, animate: ").append(animate).append("...");
            }

            FragmentTransaction transaction = MiniPlayerFragment.getComponent(this).beginTransaction();


            if (animate) {
                // The four ids fill enter, exit, popEnter and popExit in that order.
                int[] slideAnims = MiniPlayerFragment.getSlideAnimations();
                transaction.setCustomAnimations(slideAnims[0], slideAnims[1], slideAnims[2], slideAnims[3]);
            }

            // The fragment is added only once. The tag is what findMiniPlayer searches for later.
            if (!this.miniPlayerFragment.isAdded()) {
                transaction.add(R.id.miniplayer_fragment_placeholder, this.miniPlayerFragment, "FRAGMENT_TAG_MINIPLAYER");
            }

            // commitAllowingStateLoss lets the show go through even after the activity's state was
            // saved; such a change may be missing after a restore.
            transaction.show(this.miniPlayerFragment).commitAllowingStateLoss();

            // Runs the commit now, so isAdded() and isHidden() already reflect the show if this
            // method or isMiniPlayerVisible() is called again right away.
            MiniPlayerFragment.getComponent(this).executePendingTransactions();

            this.visibilityRelay.call(true);
        } else {

            if (miniPlayerLog.isDebugEnabled()) {
                new StringBuilder("called but fragment already shown so doing nothing. (mMiniPlayerFragment.isAdded(): ")
                        .append(this.miniPlayerFragment.isAdded())
                        .append(", mMiniPlayerFragment.isHidden(): ").append(this.miniPlayerFragment.isHidden())
                        .append(", mMiniPlayerFragment.isVisible(): ").append(this.miniPlayerFragment.isVisible());
            }
        }
    }

    /**
     * True only for a cached fragment that is added and not hidden. Because hideMiniPlayer nulls
     * the cache, this returns false after any hide.
     */
    public final boolean isMiniPlayerVisible() {

        return this.miniPlayerFragment != null && this.miniPlayerFragment.isAdded()
                && !this.miniPlayerFragment.isHidden();
    }

    /**
     * Hides the given fragment, or the cached or tag-found one when the argument is null, and
     * returns quietly if there is none. No check is made on whether the fragment is already
     * hidden, so each call commits a hide and sends false to visibilityRelay.
     */
    public void hideMiniPlayer(MiniPlayerFragment fragment, boolean animate) {
        if (isFinishing() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            this.errorReporter.reportError("hideMiniPlayer()", "called when activity is closing", new Throwable());
            return;
        }

        if (fragment == null) {
            if (this.miniPlayerFragment == null) {
                ensureMiniPlayerFragment();
            }
            fragment = this.miniPlayerFragment;
        }

        if (fragment == null) {
            return;
        }

        if (this.log.isDebugEnabled()) {
            new StringBuilder("mMiniPlayerFragment.isAdded(): ").append(fragment.isAdded())
                    .append(", mMiniPlayerFragment.isHidden(): ").append(fragment.isHidden());
        }

        if (fragmentCommitLog.isDebugEnabled()) {
            new Throwable();
        }

        FragmentTransaction transaction = getFragmentManagerCompat().beginTransaction();

        if (animate) {
            transaction.setCustomAnimations(-1, R.anim.slide_out_from_top);
        }
        transaction.hide(fragment).commitAllowingStateLoss();

        // Dropping the cache makes the next show or hide find the fragment again by tag, and makes
        // isMiniPlayerVisible() return false.
        this.miniPlayerFragment = null;

        // notify observers
        visibilityRelay.call(false);
    }

    /**
     * Playback counts as active when a controller exists with both metadata and a playback state,
     * and that state is anything other than NONE or STOPPED. PAUSED, BUFFERING and ERROR therefore
     * all keep the miniplayer shown.
     */
    public final boolean isPlaybackActive() {
        MediaControllerCompat mediaController = getMediaControllerCompat();
        boolean playbackActive;
        if (mediaController == null || mediaController.getMetadata() == null
                || mediaController.getPlaybackState() == null) {
            if (this.log.isDebugEnabled()) {
                new StringBuilder("getSupportMediaController() returned null ('").append(mediaController)
                        .append("') or mediaController's metadata is null or playbackstate is null, returning false.");
            }
            playbackActive = false;
        } else {
            switch (mediaController.getPlaybackState().getState()) {
                case PlaybackStateCompat.STATE_NONE:
                case PlaybackStateCompat.STATE_STOPPED:
                    playbackActive = false;
                    break;
                default:
                    playbackActive = true;
            }

            if (this.log.isDebugEnabled()) {
                new StringBuilder("mediaController is set and has metadata and a playbackState of: ").append(mediaController.getPlaybackState())
                    .append("(").append(PlayerInfo.getPlaybackStateNames()).append(")");
                new Throwable();
            }
        }
        return playbackActive;
    }

    /** Called when the media session's state has changed */
    private final MediaControllerCompat.Callback mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public final void onPlaybackStateChanged(PlaybackStateCompat state) {
                    if (mediaCallbackLog.isDebugEnabled()) {
                        new StringBuilder("called with PlaybackStateCompat: ").append(state);
                    }

                    if (isPlaybackActive()) {
                        showMiniPlayer(true, false);
                    } else {
                        if (mediaCallbackLog.isDebugEnabled()) {
                            new StringBuilder("hiding controls because state is ").append(state.getState());
                        }
                        hideMiniPlayer(null, false);
                    }

                    if (mediaCallbackLog.isDebugEnabled()) {
                        new StringBuilder("called with state.getState(): ").append(state.getState())
                                .append(", isInternetAvailable(): ").append(getPlayerApplication().getInternetAvailabilityChecker().isInternetAvailable());
                        new Throwable();
                    }

                    // A dialog appears only when the extras hold both keys and the request source
                    // equals the list-click value. The string resource id travels in the fragment
                    // arguments under ERROR_MESSAGE_ID.
                    if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                        Bundle extras = state.getExtras();
                        if (extras != null) {
                            // only errors caused by a click in a UI list get a dialog
                            if (extras.containsKey("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE")
                                    && extras.containsKey("PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID")) {
                                String requestSource = extras.getString("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE");
                                if ("MEDIA_SESSION_CALLBACK_EXTRA_KEY_REQUEST_SOURCE_VALUE_UI_LIST_CLICK".equals(requestSource)) {
                                    int errorMessageId = extras.getInt("PLAYBACK_STATE_EXTRA_ERROR_STRING_RES_ID");
                                    PlaybackErrorDialog fragment = new PlaybackErrorDialog();
                                    Bundle args = new Bundle();
                                    args.putInt("ERROR_MESSAGE_ID", errorMessageId);
                                    fragment.setArguments(args);
                                    fragment.show(getSupportFragmentManager(), "dialogFragmentPlaybackError");
                                }
                            }
                        }
                    }
                }

                @Override
                public final void onMetadataChanged(MediaMetadataCompat metadata) {
                    if (mediaCallbackLog.isDebugEnabled()) {
                        new StringBuilder("called with metadata: ").append(metadata)
                                .append(metadata != null ? ", duration: " + metadata.getLong("android.media.metadata.DURATION") : "");
                    }

                    if (isPlaybackActive()) {
                        showMiniPlayer(true, true);
                    } else {
                        hideMiniPlayer(null, true);
                    }

                    currentTrackIsOnline = IdParser.isOnline(metadata);
                    checkForUserVisibleErrors(false);
                }
            };

    /**
     * A public static nested class, as a fragment the system may recreate must be. It expects
     * arguments holding an ERROR_MESSAGE_ID string resource, and its cancel button only dismisses
     * the dialog.
     */
    public static final class PlaybackErrorDialog extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());

            Bundle args = getArguments();
            adb.setMessage(args.getInt("ERROR_MESSAGE_ID"));

            adb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            return adb.create();
        }
    }

    /**
     * Connects to the media session once the media browser is connected, and subscribes the browse
     * fragments again: their onStart() found the browser that onStop() disconnected.
     */
    private final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public final void onConnected() {
            try {
                // The session token is read only here, after the browser reports it is connected.
                connectToSession(mediaBrowser.getSessionToken());
            } catch (RemoteException e) {
                if (MiniPlayerBaseActivity.this.log.isErrorEnabled()) {
                    MiniPlayerBaseActivity.this.log.error("mConnectionCallback.onConnected()", "error from connectToSession()", e);
                }
            }
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MainContentFragment) {
                    ((MainContentFragment) fragment).onSearchHidden();
                }
            }
        }
    };

    /**
     * The controller is set on the activity before isPlaybackActive() runs, because that method
     * reads getMediaControllerCompat().
     */
    private void connectToSession(MediaSessionCompat.Token token) throws RemoteException {
        // A new controller is built for every connect, including the reconnect from onStart.
        MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
        MediaControllerCompat.setMediaController(this, mediaController);
        mediaController.registerCallback(this.mediaControllerCallback);
        if (isPlaybackActive()) {
            showMiniPlayer(true, false);
        } else {
            hideMiniPlayer(null, true);
        }
        // dispatch the latest state from the MediaController to the miniplayer
        if (this.miniPlayerFragment != null) {
            this.miniPlayerFragment.refreshFromController();
        }

        // This runs after the controller is installed, so the online check reads the session's
        // current metadata.
        updateErrorBarMargin();
    }

    /**
     * Returns null when no controller is set on the activity or the controller has no metadata.
     */
    private MediaMetadataCompat getCurrentMetadata() {
        MediaMetadataCompat metadata = null;
        MediaControllerCompat mediaController = getMediaControllerCompat();
        if (mediaController != null) {
            metadata = mediaController.getMetadata();
        }
        return metadata;
    }

    @Override
    public final MediaBrowserCompat getMediaBrowser() {
        // Each call goes through getOrCreateMediaBrowser with this activity's connection callback
        // rather than reading the mediaBrowser field.
        return super.getOrCreateMediaBrowser(this.mediaBrowserCallback);
    }

    @Override
    protected final MediaBrowserCompat.ConnectionCallback getConnectionCallback() {
        return this.mediaBrowserCallback;
    }
}
