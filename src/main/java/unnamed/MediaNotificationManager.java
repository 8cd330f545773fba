/*
 * Builds, posts and keeps current the single media playback notification, id 412, for a
 * MusicService, and turns taps on its buttons, which arrive as broadcasts at onReceive, back into
 * playback commands. createAndLaunchNotification reads state and metadata from a
 * MediaControllerCompat. createNotification fills one long-lived builder and passes the result
 * straight to an observer, and launchNotification posts it, in the foreground only while playing,
 * buffering or connecting. After the first build, the controller callback repeats this on each
 * state or relevant metadata change, and calls cancelNotification on stop, none or error. Album
 * art arrives later and is patched into the same builder, guarded by three URL fields and a static
 * lock taken only with tryLock.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.design.R;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;

import com.supapass.android.player.MusicService;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.ui.MusicPlayerActivity;
import com.squareup.picasso.Picasso;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Keeps track of a notification and updates it automatically for a given
 * MediaSession.
 */
public final class MediaNotificationManager extends BroadcastReceiver {

    /**
     * Broadcast actions for the notification's buttons and its delete intent. The same strings
     * build the PendingIntents in the constructor, the IntentFilter in createAndLaunchNotification
     * and the cases in onReceive, so a change must be made in all three or taps stop arriving.
     */
    private static final String ACTION_PAUSE = "com.supapass.android.player.pause";
    private static final String ACTION_PLAY = "com.supapass.android.player.play";
    private static final String ACTION_PREV = "com.supapass.android.player.prev";
    private static final String ACTION_NEXT = "com.supapass.android.player.next";
    private static final String ACTION_STOP_CAST = "com.supapass.android.player.stop_cast";
    private static final String ACTION_DELETE = "com.supapass.android.player.delete";

    /**
     * Channel id used both when the channel is created on Android O and later and by every
     * builder, so the two always match.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.supapass.android.player.MUSIC_CHANNEL_ID";

    /**
     * Extras put on the content intent that opens MusicPlayerActivity: a fullscreen flag, and a
     * Bundle that carries the current MediaDescriptionCompat under its own key.
     */
    private static final String EXTRA_START_FULLSCREEN = "com.supapass.android.player.EXTRA_START_FULLSCREEN";
    private static final String BUNDLE_CURRENT_MEDIA_DESCRIPTION =
            "com.supapass.android.player.BUNDLE_CURRENT_MEDIA_DESCRIPTION";
    private static final String EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE =
            "com.supapass.android.player.EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE";

    /**
     * Sentinel that stands for "no icon URI" in the three bitmap URL fields, so they can be
     * compared with equals as non-null strings. fetchLargeIcon turns it back into null before
     * calling the image loader.
     */
    private static final String NULL_ALBUM_ART_URL = "NULL_ALBUM_ART_URL";

    /**
     * Key of a long metadata extra read in onMetadataChanged, followed by the two mask bits there
     * that trigger a rebuild.
     */
    private static final String METADATA_EXTRA_KEY_UPDATED_PROPERTIES_MASK = "METADATA_EXTRA_KEY_UPDATED_PROPERTIES_MASK";
    private static final long METADATA_UPDATED_PROPERTIES_MASK_DURATION = 2L;
    private static final long METADATA_UPDATED_PROPERTIES_MASK_ALBUM_ART_URL = 4L;

    /**
     * progressLogger is written only from the not-playing branch of applyPlaybackState.
     */
    private final Logger logger = new Logger(this);
    private final Logger progressLogger = new Logger("trace.notificationProgress");

    /**
     * The lock is static, so it is shared by every instance. It is only taken with tryLock, so no
     * caller ever waits for it. A caller that finds it held takes a fallback path: an immediate
     * rebuild in launchNotification, or a single re-post to the main thread after a fetch.
     */
    private final static ReentrantLock notificationNotifyLock = new ReentrantLock();

    /**
     * Owning service: source of the session token, context for intents and resources, and target
     * of startForeground, stopForeground, startService and onNotificationDeleted.
     */
    private final MusicService service;

    /**
     * Token the current controller was built from; updateMediaController compares the service's
     * token against it to decide whether the controller must be replaced.
     */
    private MediaSessionCompat.Token sessionToken;
    /**
     * Replaced together with transportControls whenever the token changes, so the commands sent
     * from onReceive go to the same session the controller watches.
     */
    private MediaControllerCompat mediaController;
    private MediaControllerCompat.TransportControls transportControls;

    /**
     * Last known state and metadata. createAndLaunchNotification refreshes both from the
     * controller, the callback overwrites them on changes, and createNotification refuses to build
     * while either is null.
     */
    private PlaybackStateCompat playbackState;
    private MediaMetadataCompat metadata;

    /**
     * Set by the first successful startForeground or notify and cleared by cancelNotification. It
     * gates cancelNotification and stale album art results, and decides in updateMediaController
     * whether a new controller gets the callback.
     */
    private boolean notificationLaunched = false;
    /**
     * True after startForeground until a non-foreground post, cancelNotification,
     * clearForegroundActive or a null-state applyPlaybackState clears it.
     */
    private boolean foregroundActive = false;
    /**
     * Guards against registering the controller callback or the broadcast receiver twice; both are
     * set on first launch and cleared on teardown.
     */
    private boolean controllerCallbackRegistered = false;
    private boolean receiverRegistered = false;
    /**
     * Album art bookkeeping: required is the URL the current metadata needs, inflight the URL a
     * fetch has been started for, and current the URL whose bitmap sits on the builder.
     * NULL_ALBUM_ART_URL fills in when there is no icon URI.
     */
    private String notificationRequiredBitmapUrl = null;
    private String notificationInflightBitmapUrl = null;
    private String notificationCurrentBitmapUrl = null;
    /**
     * The one builder reused by createNotification and by album art callbacks. It is null before
     * the first build and after cancelNotification, which makes the next build start from scratch
     * with fresh static settings.
     */
    private NotificationCompat.Builder previousNotificationBuilder = null;
    /**
     * Decoded from resources on first need and kept for the life of this object.
     */
    private Bitmap notificationPlaceholderBitmap = null;

    /**
     * Used for non-foreground posts, album art reposts and cancel, all under the id 412 that
     * startForeground uses, so every post replaces the same notification.
     */
    private final NotificationManager notificationManager;

    /**
     * Broadcast intents for the buttons and the delete action, created once in the constructor and
     * reused by every build.
     */
    private final PendingIntent pausePendingIntent;
    private final PendingIntent playPendingIntent;
    private final PendingIntent prevPendingIntent;
    private final PendingIntent nextPendingIntent;
    private final PendingIntent stopCastPendingIntent;
    private final PendingIntent deletePendingIntent;

    /**
     * Drawable ids picked once in the constructor from the white or black icon set. The inactive
     * variants mark skip buttons the session does not allow.
     */
    private final int pauseIcon;
    private final int playIcon;
    private final int skipForwardIcon;
    private final int skipForwardInactiveIcon;
    private final int skipBackIcon;
    private final int skipBackInactiveIcon;

    /**
     * Resolved from the theme's background attribute and applied with setColor to each new
     * builder.
     */
    private final int backgroundColor;

    /**
     * Constructor.
     *
     * @param service     Our MusicService
     * @throws RemoteException Throws an exception if the media controller can't be created.
     */
    public MediaNotificationManager(MusicService service) throws RemoteException {
        this.service = service;

        // Binds a controller before anything else reads it. sessionToken starts null, so this
        // always creates one here, and since notificationLaunched is still false the callback is
        // not registered yet.
        updateMediaController();

        // The channel has to exist before the first notification on it is posted.
        createNotificationChannel2(service.getApplicationContext());

        // Get the background color from a theme attribute
        TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = service.getTheme();
        // With resolveRefs true, references are followed, so typedValue.data holds the final value
        // rather than a resource reference.
        theme.resolveAttribute(R.attr.background, typedValue, true);
        backgroundColor = typedValue.data;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = service.getPackageName();
        // All six share request code 100 but differ by action, so each is a separate
        // PendingIntent. FLAG_CANCEL_CURRENT invalidates copies from an earlier instance, and
        // setPackage limits the broadcast to this app. They are immutable, as targetSdk 31+ requires.
        pausePendingIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PAUSE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        playPendingIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PLAY).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        prevPendingIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_PREV).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        nextPendingIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_NEXT).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        stopCastPendingIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_STOP_CAST).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        deletePendingIntent = PendingIntent.getBroadcast(service, 100, new Intent(ACTION_DELETE).setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Cancel all notifications.
        notificationManager.cancelAll();

        // Brightness of the status bar title text color, the V of HSV in the range 0 to 1, which
        // picks the icon set below.
        float v;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Fallback returned by getColor when the style has no text color.
            int textColor = -0x10000;
            int textAppearance = android.R.style.TextAppearance_StatusBar_EventContent_Title;
            android.content.res.TypedArray a = service.getTheme().obtainStyledAttributes(
                    textAppearance, new int[]{android.R.attr.textColor});
            textColor = a.getColor(0, textColor);
            float[] hsv = new float[3];
            Color.colorToHSV(textColor, hsv);
            v = hsv[2];
            if (logger.isDebugEnabled()) logger.log("TextAppearance_StatusBar_EventContent_Title textColor: int: " + textColor + ", v: " + v);
        }
        else {
            // On Lollipop and later the text color is not read; v is fixed at 1.0, so the white
            // icons are always chosen.
            v = 1.0f;
        }

        // Light notification text gets white icons, dark text gets black ones
        if (v > 0.5) {
            // The test is strictly above 0.5: a text brightness of 0.8 selects white icons, while
            // 0.3 or exactly 0.5 selects black ones.
            pauseIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_pause_white;
            playIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_play_white;
            skipForwardIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_forward_white;
            skipForwardInactiveIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_forward_white_inactive;
            skipBackIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_back_white;
            skipBackInactiveIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_back_white_inactive;
        }
        else {
            pauseIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_pause_black;
            playIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_play_black;
            skipForwardIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_forward_black;
            skipForwardInactiveIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_forward_black_inactive;
            skipBackIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_back_black;
            skipBackInactiveIcon = com.supapass.android.player.creativetrade.R.drawable.icon_notification_skip_back_black_inactive;
        }
    }

    /**
     * Refreshes state and metadata from the controller and, while playback is playing, buffering,
     * connecting or paused, builds the notification and posts it. On the first successful build it
     * also registers the controller callback and the button receiver, after which state and
     * metadata changes call back into this method. In any other state nothing is built and nothing
     * is torn down.
     */
    public final void createAndLaunchNotification() {

        // Read from the controller rather than trusting the field, which the callback may have set
        // from an earlier event.
        playbackState = mediaController.getPlaybackState();

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("called when mPlaybackState: " + (playbackState == null ? "null" : playbackState.getState()) +
                ", mNotificationLaunched: " + notificationLaunched + ", mForegroundNotificationActive: " + foregroundActive +
                ", replaceExisting: " + true + "...");

        // Only logs a warning with a stack trace when the flags disagree; nothing is corrected.
        if (!notificationLaunched && foregroundActive && SupaPassPlayerApplication.playerLogger.isWarnEnabled())
            SupaPassPlayerApplication.playerLogger.warn("createAndLaunchNotificationAndRegisterReceiver()", "mNotificationLaunched is: " + notificationLaunched +
                " but mForegroundNotificationActive is " + foregroundActive + "!", new Throwable());

        // Only build a notification while playing, paused, buffering or connecting
        if (playbackState != null && (
                playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                    playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING ||
                    playbackState.getState() == PlaybackStateCompat.STATE_CONNECTING ||
                    playbackState.getState() == PlaybackStateCompat.STATE_PAUSED)
            ) {
            // If this is null, createNotification returns without a notification; the observer is
            // then never called and nothing is registered.
            metadata = mediaController.getMetadata();

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("mPlaybackState is playing/buffering/connecting (" +
                    (playbackState == null ? "null" : playbackState.getState()) + ")" +
                    ", mNotificationLaunched: " + notificationLaunched + ", mForegroundNotificationActive: " +
                    foregroundActive + ", calling createNotification()...");

            // createNotification calls onNext and then onCompleted on this thread before starting
            // any album art fetch, so registration and launch happen before this method returns.
            createNotification(new ProgressObserver<Notification>() {
                @Override
                public void onNext(Notification notification) {

                    // A null notification only logs a warning; nothing is registered or posted.
                    if (notification != null) {
                        if (logger.isDebugEnabled())
                            logger.log("called with notification '" + notification + "', using " +
                                "in foreground service - Thread: " + Thread.currentThread().getName());

                        // Each registration happens once per launch cycle. The flags keep repeated
                        // calls from adding the callback or receiver again, and teardown clears
                        // them.
                        if (!controllerCallbackRegistered) {
                            mediaController.registerCallback(controllerCallback);
                            controllerCallbackRegistered = true;
                        }
                        if (!receiverRegistered) {
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(ACTION_NEXT);
                            filter.addAction(ACTION_PAUSE);
                            filter.addAction(ACTION_PLAY);
                            filter.addAction(ACTION_PREV);
                            filter.addAction(ACTION_STOP_CAST);
                            filter.addAction(ACTION_DELETE);
                            // From API 33 the receiver is registered as not exported, so other
                            // apps cannot send broadcasts to it.
                            if (Build.VERSION.SDK_INT >= 33) {
                                service.registerReceiver(MediaNotificationManager.this, filter, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                service.registerReceiver(MediaNotificationManager.this, filter);
                            }
                            receiverRegistered = true;
                        }

                        if (logger.isDebugEnabled())
                            logger.log("registered this MediaNotificationManager as a service's receiver, " +
                            "calling launchNotification('" + notification + "')...");

                        // A paused state reaches this call too; launchNotification then posts
                        // without foreground status.
                        launchNotification(notification);

                        if (logger.isDebugEnabled())
                            logger.log("done - notification launch complete.");
                    }
                    else if (logger.isWarnEnabled())
                        logger.warn("createAndLaunchNotificationAndRegisterReceiver().observer.onNext()",
                            "called with null notification, cannot set foreground service", new Throwable());
                }

                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable error) {
                }
            });
        } else {
            // Stopped, none and error states are torn down by the controller callback through
            // cancelNotification. Here any other state only logs.
            if (SupaPassPlayerApplication.playerLogger.isInfoEnabled()) {
                SupaPassPlayerApplication.playerLogger.info("called " +
                    "when mNotificationLaunched is '" + notificationLaunched + "' and state is not STATE_PLAYING/" +
                    "STATE_PAUSED/STATE_BUFFERING/STATE_CONNECTING (" + (playbackState == null ? "null" :
                    playbackState.getState()) + "), doing nothing. Maybe something should stop the notification?",
                    new Throwable());
            }
        }

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("done. mNotificationLaunched: '" + notificationLaunched +
                "' and mForegroundNotificationActive: '" + foregroundActive + "', replaceExisting: '" + true + "' and " +
                "mPlaybackState: " + (playbackState == null ? "null" : playbackState.getState()) + ".");
    }

    /**
     * Playing, buffering or connecting. Unlike the gate in createAndLaunchNotification it leaves
     * out paused, which is what makes a paused notification post without foreground status.
     */
    private boolean isPlaying() {
        return playbackState != null && (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
            playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING ||
            playbackState.getState() == PlaybackStateCompat.STATE_CONNECTING);
    }

    /**
     * Posts a built notification under id 412. While playing it calls startForeground and sets
     * both flags; otherwise it calls notify and clears foregroundActive. The post runs under the
     * static lock, so it cannot interleave with an album art repost from another thread.
     */
    private void launchNotification(final Notification notification) {

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("called with notification '" + notification + "'");

        // ReentrantLock.tryLock succeeds at once when the lock is free or already held by this
        // thread, so the else branch is reached only while another thread holds it.
        if (notificationNotifyLock.tryLock()) {
            try {
                if (isPlaying()) {
                    if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                        SupaPassPlayerApplication.playerLogger.log("currently playing/buffering/connecting, setting " +
                            "notification as foreground service...");

                    // startForeground both posts the notification and makes the service a
                    // foreground service. The id must stay 412 to match notify and cancel
                    // elsewhere.
                    service.startForeground(412, notification);

                    foregroundActive = true;
                    // The flags are set only after startForeground returns, so a throw from it
                    // leaves them unchanged.
                    notificationLaunched = true;
                }
                else {
                    if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                        SupaPassPlayerApplication.playerLogger.log("not currently playing/buffering/connecting (state: " +
                            (this.playbackState == null ? "null" : this.playbackState.getState()) + "), calling " +
                            "mNotificationManager.notify() but not setting service as foreground... " +
                            "notification: " + notification);

                    try {
                        // Any throwable from notify is logged, and notificationLaunched then keeps
                        // its old value.
                        notificationManager.notify(412, notification);
                        notificationLaunched = true;
                    } catch (Throwable t) {
                        Logger.ensureInitialized();
                        logger.error("Exception calling mNotificationManager.notify() for " +
                            "notification '" + notification + "'", t);
                    }

                    // foregroundActive is false even if notify() failed
                    foregroundActive = false;
                }

                if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                    SupaPassPlayerApplication.playerLogger.log((foregroundActive ? "" : "non-") + "foreground notification launched.");
            } finally {
                notificationNotifyLock.unlock();
            }
        } else {
            if (logger.isWarnEnabled())
                logger.warn("launchNotification()", "notificationNotifyLock is locked, not " +
                    "launched notification", new Throwable());

            // If the lock was busy and playback is active, a fresh notification is built and this
            // method is tried again. When not playing, the post is dropped with only a log.
            if (isPlaying()) {
                // createNotification calls onNext synchronously, so this retry runs straight away
                // on the same thread rather than after a delay.
                createNotification(new ProgressObserver<Notification>() {
                    @Override
                    public void onNext(Notification notificationToLaunch) {
                        launchNotification(notificationToLaunch);
                    }

                    @Override
                    public void onError(Throwable error) {
                        if (SupaPassPlayerApplication.playerLogger.isWarnEnabled())
                            SupaPassPlayerApplication.playerLogger.warn("launchNotification() wasLocked observer", "createNotification() " +
                                "errored", error);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
            }
            else if (logger.isDebugEnabled()) {
                logger.log("doing nothing", new Throwable());
            }
        }
    }

    /**
     * Tears the notification down if one was launched: resets album art state and the shared
     * builder, detaches the controller callback and the receiver, cancels id 412 and leaves the
     * foreground. Afterwards only a new createAndLaunchNotification call brings the notification
     * back, because the callback that would make that call is no longer registered.
     */
    public final void cancelNotification() {

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("mNotificationLaunched: " + notificationLaunched + ", mForegroundNotificationActive: " + foregroundActive, new Throwable());

        // Nothing happens when no notification was launched, even if foregroundActive is true.
        if (notificationLaunched) {
            notificationLaunched = false;
            // Clearing the URLs and the builder makes the next createNotification start a new
            // builder with the placeholder. Any album art result still on its way returns without
            // posting, as its checks need a launched notification and a builder.
            notificationCurrentBitmapUrl = null;

            previousNotificationBuilder = null;
            notificationRequiredBitmapUrl = null;

            mediaController.unregisterCallback(controllerCallback);
            controllerCallbackRegistered = false;
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered. That exception is swallowed, which leaves receiverRegistered unchanged
            // while the cancel above it has already run.
            try {
                notificationManager.cancel(412);
                service.unregisterReceiver(this);
                receiverRegistered = false;
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
            foregroundActive = false;

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("calling service.stopForeground(true)...");

            // The true argument also removes the notification attached to the foreground state.
            service.stopForeground(true);

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("done.");
        }
    }

    /**
     * Only resets the flag; it neither calls stopForeground nor touches the posted notification.
     */
    public final void clearForegroundActive() {

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("", new Throwable());

        foregroundActive = false;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The receiver is registered only for the six actions built in the constructor; any other
        // action matches no case and is ignored.
        switch (intent.getAction()) {
            case ACTION_PAUSE:
                // Play, pause and skip taps go to the session through the transport controls of
                // the current controller.
                transportControls.pause();
                break;
            case ACTION_PLAY:
                transportControls.play();
                break;
            case ACTION_NEXT:
                transportControls.skipToNext();
                break;
            case ACTION_PREV:
                transportControls.skipToPrevious();
                break;
            // Stop-cast is not a transport control: it starts MusicService with a command intent
            // that names CMD_STOP_CASTING in its extras.
            case ACTION_STOP_CAST: {
                Intent newIntent = new Intent(context, MusicService.class);
                newIntent.setAction("com.supapass.android.player.ACTION_CMD");
                newIntent.putExtra("CMD_NAME", "CMD_STOP_CASTING");
                if (MusicService.logger.isDebugEnabled())
                    MusicService.logger.log("Sending CMD_STOP_CASTING");
                service.startService(newIntent);
                break;
            }
            // Fired by the delete intent when the notification is dismissed, which setOngoing
            // allows only while not playing.
            case ACTION_DELETE: {
                if (service != null)
                    service.onNotificationDeleted();
                break;
            }
        }
    }

    /**
     * Update the state based on a change on the session token. Called from the constructor
     * and from the controller callback (see {@link MediaControllerCompat.Callback#onSessionDestroyed()})
     *
     * @throws RemoteException if the media controller can't be created
     */
    private void updateMediaController() throws RemoteException {
        // The controller is rebuilt only when the service's token differs from the one held, or
        // when none is held yet. An equal token leaves the controller, the transport controls and
        // the callback untouched.
        MediaSessionCompat.Token token = service.getSessionToken();
        if (sessionToken == null || !sessionToken.equals(token)) {
            // The callback comes off the old controller before it is replaced, so no events keep
            // arriving from the old session.
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
                controllerCallbackRegistered = false;
            }
            sessionToken = token;
            // The transport controls are taken from the new controller at once, so onReceive
            // drives the same session.
            mediaController = new MediaControllerCompat(service, sessionToken);
            transportControls = mediaController.getTransportControls();
            // The callback goes on the new controller only if a notification is launched, matching
            // the registration done in createAndLaunchNotification.
            if (notificationLaunched) {
                mediaController.registerCallback(controllerCallback);
                controllerCallbackRegistered = true;
            }
        }
    }

    /**
     * Builds the tap intent that opens MusicPlayerActivity in single-top mode with the fullscreen
     * extra and, when a description is given, the description wrapped in a Bundle.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(service, MusicPlayerActivity.class);
        // Gives the intent's extras this class's loader, so the parcelable description can be
        // unmarshalled.
        openUI.setExtrasClassLoader(getClass().getClassLoader());
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.putExtra(EXTRA_START_FULLSCREEN, true);
        if (description != null)
        {
            Bundle bundle = new Bundle();
            bundle.putParcelable(BUNDLE_CURRENT_MEDIA_DESCRIPTION, description);
            openUI.putExtra(EXTRA_CURRENT_MEDIA_DESCRIPTION_BUNDLE, bundle);
        }

        // Request code 100 with FLAG_CANCEL_CURRENT means each build replaces the previous
        // activity PendingIntent, so a tap delivers the description of the latest build. Activity
        // and broadcast PendingIntents are told apart by type, so sharing 100 with the button
        // intents does not clash.
        return PendingIntent.getActivity(service, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Fills the shared builder from the current state and metadata, builds the notification, and
     * passes it to observer.onNext then onCompleted on the calling thread. Only after that does it
     * decide whether album art must be fetched; if so, it starts an asynchronous load whose result
     * is patched into the builder and reposted. Nothing reaches the observer, not even onError,
     * when metadata or state is null.
     */
    private void createNotification(final ProgressObserver<Notification> observer)
    {
        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("called, mMetadata: '" + metadata + "', mPlaybackState: '" + playbackState + "'");

        if (metadata == null || playbackState == null) {
            if (SupaPassPlayerApplication.playerLogger.isWarnEnabled()) {
                SupaPassPlayerApplication.playerLogger.warn("createNotification()", "called when mMetadata or mPlaybackState " +
                    "are null: mMetadata: '" + metadata + "', mPlaybackState: '" + playbackState + "'", new Throwable());
            }

            return;
        }

        boolean notificationImageSet = false;
        String fetchAlbumArtFromUrl = null;

        // Reuses the builder from an earlier build if there is one, so the channel, style and
        // delete intent are set only once per launch cycle.
        NotificationCompat.Builder notificationBuilder = getPreviousBuilder();

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID);
            // Compact view shows only action index 1. This relies on the fixed order in which
            // actions are added below: previous at 0, play or pause at 1, next at 2.
            notificationBuilder.setColor(backgroundColor)
                .setSmallIcon(com.supapass.android.player.creativetrade.R.drawable.ic_notification)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setUsesChronometer(true)
                .setDeleteIntent(deletePendingIntent)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(new int[]{1})
                    .setMediaSession(sessionToken));

            // The builder lives on in this field until cancelNotification nulls it. Every later
            // createNotification and album-art callback works on this same instance.
            previousNotificationBuilder = notificationBuilder;

            if (logger.isDebugEnabled())
                logger.log("set mPreviousNotificationBuilder to " +
                    "new notificationBuilder: " + previousNotificationBuilder);
        } else {
            // The reused builder still holds the last build's actions, so the three are cleared
            // before being added again; without this each rebuild would append three more.
            notificationBuilder.mActions.clear();
        }

        // A skip button the session's actions do not allow gets the inactive icon and a null
        // intent, so it stays in place but does nothing when tapped.
        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0)
            notificationBuilder.addAction(skipBackIcon, service.getString(com.supapass.android.player.creativetrade.R.string.label_previous), prevPendingIntent);
        else
            notificationBuilder.addAction(skipBackInactiveIcon, service.getString(com.supapass.android.player.creativetrade.R.string.label_previous), null);

        addPlayPauseAction(notificationBuilder);

        if ((playbackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0)
            notificationBuilder.addAction(skipForwardIcon, service.getString(com.supapass.android.player.creativetrade.R.string.label_next), nextPendingIntent);
        else
            notificationBuilder.addAction(skipForwardInactiveIcon, service.getString(com.supapass.android.player.creativetrade.R.string.label_next), null);

        MediaDescriptionCompat description = metadata.getDescription();
        // Title, subtitle and album name come from the metadata. The content intent is rebuilt
        // every time, so it carries the current description.
        notificationBuilder.setContentIntent(createContentIntent(description)).setContentTitle(description.getTitle()).setContentText(description
            .getSubtitle()).setSubText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

        // Sets the time, the chronometer and the ongoing flag from the state before the build
        // below.
        applyPlaybackState(notificationBuilder);

        // Reset and then set from the icon URI, or to the sentinel when there is none, so this
        // always names what the current metadata needs.
        notificationRequiredBitmapUrl = null;

        if (description.getIconUri() != null)
        {
            notificationRequiredBitmapUrl = description.getIconUri().toString();
        }

        if (notificationRequiredBitmapUrl == null) {
            notificationRequiredBitmapUrl = NULL_ALBUM_ART_URL;
        }

        // if album art URL is the same as what's already set, don't fetch again
        if (notificationCurrentBitmapUrl != null && notificationCurrentBitmapUrl.equals(notificationRequiredBitmapUrl))
        {
            if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                SupaPassPlayerApplication.imageLogger.log("leaving previous largeIcon, which should be for url: " + notificationCurrentBitmapUrl);

            // On a match, the large icon already on the reused builder is kept and no fetch is
            // started.
            notificationImageSet = true;
        }

        // Otherwise the placeholder goes on now, so the notification posted below never shows art
        // from an earlier track while the new art loads.
        if (!notificationImageSet) {
            // Placeholder until the album art has been loaded
            if (notificationPlaceholderBitmap == null) {
                notificationPlaceholderBitmap = BitmapFactory.decodeResource(service.getResources(),
                    com.supapass.android.player.creativetrade.R.drawable.album_placeholder);
            }

            notificationBuilder.setLargeIcon(notificationPlaceholderBitmap);

            // While the placeholder notification is delivered, the current URL reads as the
            // sentinel, so a rebuild started from inside the observer for a track without art
            // finds a match and keeps the placeholder.
            notificationCurrentBitmapUrl = NULL_ALBUM_ART_URL;
        }

        if (logger.isDebugEnabled())
            logger.log("setting notificationBuilder from mediaDescriptionCompat: '" +
                IdParser.describe(description) + ", fetchAlbumArtFromUrl: " +
                "'" + notificationRequiredBitmapUrl + "'");

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("might need to get album art from URL in new thread; calling " +
                "notificationBuilder.build() on notificationBuilder '" + notificationBuilder + "'... Thread: " +
                Thread.currentThread().getName());

        final Notification notification = notificationBuilder.build();

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("used builder '" + notificationBuilder +
                "' to build new Notification: '" + notification + "'.");

        // The notification goes to the observer before any album art work, so it appears at once
        // with the kept art or the placeholder.
        observer.onNext(notification);
        observer.onCompleted();

        if (!notificationImageSet)
        {
            // Cleared after delivery. Until a fetch for the required URL succeeds, later builds
            // find no match and put the placeholder back on.
            notificationCurrentBitmapUrl = null;

            if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                SupaPassPlayerApplication.imageLogger.log("observer.onNext(notification) called, mNotificationRequiredBitmapUrl: '" +
                    notificationRequiredBitmapUrl + "', mNotificationInflightBitmapUrl: '" + notificationInflightBitmapUrl +
                    "', mNotificationCurrentBitmapUrl: '" + notificationCurrentBitmapUrl + "'");

            if (notificationCurrentBitmapUrl != null &&
                notificationCurrentBitmapUrl.equals(notificationRequiredBitmapUrl) &&
                notificationInflightBitmapUrl == null)
            {
                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                    SupaPassPlayerApplication.imageLogger.log("mNotificationCurrentBitmapUrl ('" + notificationCurrentBitmapUrl + "') " +
                        "already same as mNotificationRequiredBitmapUrl ('" + notificationRequiredBitmapUrl + "') and there's " +
                        "no request inflight. Not setting notification image.");

                return;
            }
            else {
                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                    SupaPassPlayerApplication.imageLogger.log("mNotificationCurrentBitmapUrl ('" + notificationCurrentBitmapUrl + "') " +
                        "is not " + "mNotificationRequiredBitmapUrl ('" + notificationRequiredBitmapUrl + "') or there's a " +
                        "request inflight...");

                // A fetch for the same URL is not started twice. Example: the state changes from
                // playing to paused while art for u is loading; the second build finds inflight
                // equal to the required u and returns, and the first fetch's result then updates
                // the builder.
                if (notificationInflightBitmapUrl != null && notificationInflightBitmapUrl.equals(notificationRequiredBitmapUrl)) {
                    if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                        SupaPassPlayerApplication.imageLogger.log("mNotificationRequiredBitmapUrl is the same as " +
                            "mNotificationInflightBitmapUrl: '" + notificationInflightBitmapUrl + "', request for this image " +
                            "inflight, doing nothing.");

                    return;
                }

                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                    SupaPassPlayerApplication.imageLogger.log("mNotificationInflightBitmapUrl is null or does not " +
                        "equal mNotificationRequiredBitmapUrl ('" + notificationRequiredBitmapUrl + "')...");

                fetchAlbumArtFromUrl = notificationRequiredBitmapUrl;
                final String fetchAlbumArtFromUrlFinal = fetchAlbumArtFromUrl;

                // Handles the loaded bitmap. It may run after later builds, so it rechecks the
                // shared fields before touching the builder.
                ProgressObserver<Bitmap> albumArtFetchObserver = new ProgressObserver<Bitmap>() {
                    @Override
                    public void onNext(Bitmap result) {
                        // Cleared first, so a later build may start another fetch for this URL
                        // whether or not this result is used.
                        notificationInflightBitmapUrl = null;

                        // A null bitmap is only logged, and the placeholder stays.
                        if (result != null)
                        {
                            final Bitmap bitmap = result;
                            // Read again here, as cancelNotification may have nulled the builder
                            // since the fetch began.
                            final NotificationCompat.Builder previousBuilder = getPreviousBuilder();

                            if (SupaPassPlayerApplication.imageLogger.isDebugEnabled()) {
                                SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                    ".observer(" + this + ").onNext()");
                                SupaPassPlayerApplication.imageLogger.log("mNotificationCurrentBitmapUrl: '" +
                                    notificationCurrentBitmapUrl + "', fetchAlbumArtFromUrlFinal: '" +
                                    fetchAlbumArtFromUrlFinal + "', mNotificationRequiredBitmapUrl: '" +
                                    notificationRequiredBitmapUrl + "', mNotificationLaunched: '" + notificationLaunched + "', " +
                                    "previousBuilder: '" + previousBuilder + "'...");
                            }

                            // The result is dropped if its URL is already shown, the notification
                            // was cancelled, there is no builder, or the track changed. Example:
                            // art for a is loading when metadata switches to track b; required
                            // becomes b, so a's bitmap arrives, fails the last check and is
                            // discarded.
                            if (notificationCurrentBitmapUrl != null && notificationCurrentBitmapUrl.equals(fetchAlbumArtFromUrlFinal) ||
                                !notificationLaunched  ||
                                previousBuilder == null ||
                                !notificationRequiredBitmapUrl.equals(fetchAlbumArtFromUrlFinal)) {

                                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled()) {
                                    SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                        ".observer(" + this + ").onNext()");
                                    SupaPassPlayerApplication.imageLogger.log("mNotificationCurrentBitmapUrl already set to fetchAlbumArtFromUrlFinal, " +
                                        "or mNotificationRequiredBitmapUrl is not fetchAlbumArtFromUrlFinal, " +
                                        "or mNotificationLaunched is not true ('" + notificationLaunched + ")', or previousBuilder is null " +
                                        "('" + previousBuilder + "') - not updating bitmap: " + fetchAlbumArtFromUrlFinal + ".");
                                }

                                return;
                            }

                            if (SupaPassPlayerApplication.imageLogger.isDebugEnabled()) {
                                SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                    ".observer(" + this + ").onNext()");
                                SupaPassPlayerApplication.imageLogger.log("updating notification by calling mPreviousNotificationBuilder('" +
                                    previousNotificationBuilder + "').setLargeIcon() " +
                                    "with bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + " from '" + fetchAlbumArtFromUrlFinal + "'. " +
                                    "Thread: " + Thread.currentThread().getName());
                            }

                            // Recorded before the notification is rebuilt, so a concurrent
                            // createNotification sees this URL as current and keeps the image
                            // instead of falling back to the placeholder.
                            notificationCurrentBitmapUrl = fetchAlbumArtFromUrlFinal;

                            // The bitmap is set on the shared builder even if the repost below
                            // cannot run now, so the next build from this builder already carries
                            // it.
                            previousBuilder.setLargeIcon(bitmap);

                            // tryLock keeps this from interleaving with launchNotification on
                            // another thread. On success the notification is rebuilt and reposted
                            // under id 412, which replaces the shown one and leaves foreground
                            // status as it is.
                            if (notificationNotifyLock.tryLock())
                            {
                                try {
                                    if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                                        SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");

                                    final Notification notification = previousNotificationBuilder.build();

                                    if (SupaPassPlayerApplication.imageLogger.isDebugEnabled()) {
                                        SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                        SupaPassPlayerApplication.imageLogger.log("calling mNotificationManager.notify('412', notification " +
                                            "built from mPreviousNotificationBuilder: '" + notification + "')...");
                                    }

                                    notificationManager.notify(412, notification);

                                    if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                                        SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onNext()");
                                } finally
                                {
                                    notificationNotifyLock.unlock();
                                }
                            } else
                            {
                                // When the lock is busy, the repost is tried once more on the main
                                // thread with no delay. If the lock is still held then, the repost
                                // is skipped with a warning, though the builder already has the
                                // bitmap for the next build.
                                UiUtils.postOnMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (notificationNotifyLock.tryLock())
                                        {
                                            try {
                                                // Checked again, because the builder may have been
                                                // cleared by cancelNotification before this runnable
                                                // runs.
                                                NotificationCompat.Builder builder = getPreviousBuilder();

                                                if (builder != null) {
                                                    builder.setLargeIcon(bitmap);

                                                    if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                                                        SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                                            ".observer(" + this + ").onNext().runnable");
                                                    notificationManager.notify(412, previousNotificationBuilder.build());
                                                }
                                            } finally
                                            {
                                                notificationNotifyLock.unlock();
                                            }
                                        } else
                                        {
                                            if (SupaPassPlayerApplication.imageLogger.isWarnEnabled())
                                                SupaPassPlayerApplication.imageLogger.warn("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                                    ".observer(" + this + ").onNext().runnable", "notificationNotifyLock is locked, " +
                                                    "current Thread: " + Thread.currentThread().getName());
                                        }
                                    }
                                }, 0L);
                            }

                        } else
                        {
                            if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                                SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                    ".observer(" + this + ").onNext()");
                        }
                    }

                    @Override
                    public void onCompleted() {
                        if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                            SupaPassPlayerApplication.imageLogger.log("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync()" +
                                ".observer(" + this + ").onCompleted()");

                        // onCompleted and onError also clear the inflight URL, so a failed load
                        // does not block a later fetch of the same URL.
                        notificationInflightBitmapUrl = null;
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (SupaPassPlayerApplication.imageLogger.isWarnEnabled())
                            SupaPassPlayerApplication.imageLogger.warn("createNotification().fetchAlbumArtBitmapFromURLIconSizeAsync().observer(" + this + ").onError()", "error from " +
                                "picasso on requesting '" + fetchAlbumArtFromUrlFinal + "'", t);

                        notificationInflightBitmapUrl = null;
                    }
                };

                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                    SupaPassPlayerApplication.imageLogger.log("mNotificationInflightBitmapUrl is different to mNotificationRequiredBitmapUrl, " +
                        "calling fetchAlbumArtBitmapFromURLIconSizeAsync('" + fetchAlbumArtFromUrlFinal + "')...");

                // Recorded before the load is requested, so a result the loader delivers during
                // the call clears it afterwards instead of being overwritten.
                notificationInflightBitmapUrl = fetchAlbumArtFromUrlFinal;
                fetchLargeIcon(notificationInflightBitmapUrl, albumArtFetchObserver);

                return;
            }
        }
        else {
            if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                SupaPassPlayerApplication.imageLogger.log("notificationImageSet is true. ('" +
                    notificationCurrentBitmapUrl + "') already same as mNotificationRequiredBitmapUrl ('" +
                    notificationRequiredBitmapUrl + "') and there's no request inflight. " +
                    "Not setting notification image.");

        }
    }

    /**
     * Plain accessor for the shared builder, which is null outside a launch cycle.
     */
    private NotificationCompat.Builder getPreviousBuilder() {
        return previousNotificationBuilder;
    }

    /**
     * Adds the middle action: pause while playing, buffering or connecting, and play in every
     * other state, including paused.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder)
    {
        String label;
        int icon;
        PendingIntent intent;
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("mPlaybackState is " + playbackState.getState() +
                    " - STATE_PLAYING, adding Pause icon to notification...");

           label = service.getString(com.supapass.android.player.creativetrade.R.string.label_pause);
            icon = pauseIcon;
            intent = pausePendingIntent;
        } else if (playbackState.getState() == PlaybackStateCompat.STATE_BUFFERING ||
                playbackState.getState() == PlaybackStateCompat.STATE_CONNECTING) {

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("mPlaybackState is " + playbackState.getState() +
                    " - STATE_BUFFERING or STATE_CONNECTING, adding Pause icon to notification...");

            label = service.getString(com.supapass.android.player.creativetrade.R.string.label_pause);
            icon = pauseIcon;
            intent = pausePendingIntent;
        } else {

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("mPlaybackState is " + playbackState.getState() +
                    " - not PLAYING, STATE_BUFFERING or STATE_CONNECTING, adding Play icon to notification...");

            label = service.getString(com.supapass.android.player.creativetrade.R.string.label_play);
            icon = playIcon;
            intent = playPendingIntent;
        }
        // Being the second action added, it lands at index 1, the one shown in compact view.
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Sets the time, the chronometer and the ongoing flag on the builder from playbackState. While
     * playing with a known position, the chronometer counts from a backdated time; in every other
     * case the time is now and is hidden.
     */
    private void applyPlaybackState(NotificationCompat.Builder builder)
    {
        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("called... mPlaybackState: " +
                (this.playbackState == null? "null" : this.playbackState.getState()) +
                " (" + PlayerInfo.getPlaybackStateNames() + "), " +
                "mNotificationLaunched: " + notificationLaunched +
                ", mForegroundNotificationActive: " + foregroundActive, new Throwable());

        // Unreachable through createNotification, which returns early on a null state. It exists
        // for direct callers, and it drops foreground status without removing the notification.
        if (playbackState == null) {

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("mPlaybackState is null or mNotificationLaunched is false, checking to see " +
                    "if there's a foreground notification (" + foregroundActive + ")...");

            if (foregroundActive) {

                if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                    SupaPassPlayerApplication.playerLogger.log("calling stopForeground(true)...");

                service.stopForeground(true);

                foregroundActive = false;
            }
            return;
        }

        // Both conditions are needed: a paused or buffering state, or a negative position, takes
        // the else branch.
        if (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING &&
            playbackState.getPosition() >= 0) {

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("calling setWhen()...");

            // When is backdated by playbackState.getPosition() milliseconds. With 30000 it is set 30 s in
            // the past. Negative values skip this branch and use the current time.
            builder
                .setWhen(System.currentTimeMillis() - playbackState.getPosition())
                .setShowWhen(true)
                .setUsesChronometer(true);

        } else {

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("playbackState (" + playbackState.getState() + ") not playing, calling " +
                    "setShowWhen(false) to hide playback position");

            if (progressLogger.isDebugEnabled())
                progressLogger.log("playbackState (" + playbackState.getState() + ") not playing, calling " +
                    "setShowWhen(false) to hide playback position");

            // The time is set to now, but with setShowWhen(false) and no chronometer it is not
            // displayed.
            builder
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setUsesChronometer(false);
        }

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("calling setOngoing(" + (playbackState.getState() ==
            PlaybackStateCompat.STATE_PLAYING) + ")...");
        // Ongoing only while playing, so a paused or buffering notification can be swiped away,
        // which fires the delete intent handled in onReceive.
        builder.setOngoing(playbackState.getState() == PlaybackStateCompat.STATE_PLAYING);

        if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
            SupaPassPlayerApplication.playerLogger.log("returning builder '" + builder + "'...");
    }

    /**
     * Loads the art for bitmapUrl through the service's image loader. Success goes to the
     * observer's onNext and onCompleted; failure logs and goes to the observer's onError before
     * delegating to the superclass.
     */
    private void fetchLargeIcon(final String bitmapUrl, final ProgressObserver<Bitmap> observer) {
        if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
            SupaPassPlayerApplication.imageLogger.log("called with bitmapurl '" + bitmapUrl + "'.");

        // Obtained from the service's dependencies on every call.
        PicassoImageLoader albumArtImageLoader = service.getDependencies().getPicassoImageLoader();

        final String url = bitmapUrl;
        // Each callback first reports to the observer and then hands on to the ForwardingTarget
        // superclass.
        PicassoImageLoader.ForwardingTarget target = new PicassoImageLoader.ForwardingTarget((byte) 0) {
            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

                if (SupaPassPlayerApplication.imageLogger.isWarnEnabled()) {
                    String drawableSize;
                    if (errorDrawable != null) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) errorDrawable;
                        drawableSize = " w: " + bitmapDrawable.getBitmap().getWidth() + " h: " +
                            bitmapDrawable.getBitmap().getHeight();
                    } else {
                        drawableSize = "null";
                    }
                    SupaPassPlayerApplication.imageLogger.warn("fetchAlbumArtBitmapFromURLForNotificationAsync()" +
                        ".onBitmapFailed()", "picasso returned error getting bitmap from url: '" +
                        url + "' and passed errorDrawable '" +
                        errorDrawable + drawableSize + "', calling .onNext(errorBitmap) then .onCompleted()... - Thread: " +
                        Thread.currentThread().getName());
                }

                // A null observer is tolerated; the failure is then only logged.
                if (observer != null) {
                    observer.onError(new Exception("picasso failed to load bitmap from url: '" + url + "'"));
                }

                super.onBitmapFailed(errorDrawable);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                    SupaPassPlayerApplication.imageLogger.log("called... placeHolderDrawable: " +
                        placeHolderDrawable);

                super.onPrepareLoad(placeHolderDrawable);
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
                    SupaPassPlayerApplication.imageLogger.log("calling observer (" + observer + ") with bitmap picasso loaded from url: '" + url +
                        "' - " + bitmap.getWidth() + "x" + bitmap.getHeight() + "... - Thread: " + Thread.currentThread().getName());

                // Success calls onNext then onCompleted; in createNotification's observer both
                // clear the inflight URL.
                if (observer != null) {
                    observer.onNext(bitmap);
                    observer.onCompleted();
                }

                super.onBitmapLoaded(bitmap, from);
            }
        };

        // Art for a track without an icon URI is requested with a null URL, not with the sentinel
        // string.
        String nulledBitmapUrl = bitmapUrl;
        if (NULL_ALBUM_ART_URL.equals(bitmapUrl))
                nulledBitmapUrl = null;

        if (SupaPassPlayerApplication.imageLogger.isDebugEnabled())
            SupaPassPlayerApplication.imageLogger.log("calling picassoImageDownloader.fetchNotificationLargeIconImageInto(nulledBitmapUrl: '" +
                nulledBitmapUrl + "')...");

        albumArtImageLoader.loadNotificationImage(nulledBitmapUrl, target);
    }

    /**
     * Reports whether this object last put the service in the foreground.
     */
    public final boolean isForegroundActive() {
        return foregroundActive;
    }

    /**
     * Reports whether a notification is currently launched by this object.
     */
    public final boolean isNotificationLaunched() {
        return notificationLaunched;
    }

    /**
     * Registered on the controller only while a notification is launched. It feeds state and
     * metadata changes back into createAndLaunchNotification or cancelNotification.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            // Stored here, though createAndLaunchNotification re-reads the state from the
            // controller anyway.
            playbackState = state;

            if (SupaPassPlayerApplication.playerLogger.isDebugEnabled())
                SupaPassPlayerApplication.playerLogger.log("Received new playback state: " + state + " (" + PlayerInfo.getPlaybackStateNames() + ")", new Throwable());

            // Stopped, none and error tear the notification down. Every other state rebuilds it,
            // and createAndLaunchNotification then ignores any state outside playing, paused,
            // buffering and connecting.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED || state.getState() == PlaybackStateCompat.STATE_NONE ||
                    state.getState() == PlaybackStateCompat.STATE_ERROR) {
                cancelNotification();
            } else {
                createAndLaunchNotification();
            }
        }

        @Override
        public final void onMetadataChanged(MediaMetadataCompat metadataIn) {
            MediaMetadataCompat oldMetadata = metadata;

            metadata = metadataIn;

            if (logger.isDebugEnabled())
                logger.log("Received new metadata " + metadataIn + ": " + IdParser.describeMetadata(metadataIn));

            boolean updateNotif = false;
            // A null mask is treated as a full update and always rebuilds.
            Long updateMask = UiUtils.getMetadataLong(metadataIn, METADATA_EXTRA_KEY_UPDATED_PROPERTIES_MASK);
            // Example: a mask of 6 has both bits, while 1 has neither (1 & 4 and 1 & 2 are both
            // 0), so 6 rebuilds and 1 is skipped; a mask of 2 alone also rebuilds.
            if (updateMask == null || (updateMask & METADATA_UPDATED_PROPERTIES_MASK_ALBUM_ART_URL) != 0L || (updateMask & METADATA_UPDATED_PROPERTIES_MASK_DURATION) != 0L) {
                updateNotif = true;
            }

            if (updateNotif) {
                if (logger.isDebugEnabled())
                    logger.log("Updating notification because METADATA_KEY_UPDATED_PROPERTIES_MASK " +
                        "(" + updateMask + ")" + (updateMask == null ? " was null" : " included ALBUM_ART (4) or duration (2)") + "...");

                createAndLaunchNotification();
            } else {
                // nothing to do
                if (logger.isDebugEnabled()) {
                    logger.log("skipping notification update because " +
                        "METADATA_KEY_UPDATED_PROPERTIES_MASK doesn't include ALBUM_ART/duration");
                }
            }
        }

        @Override
        public final void onSessionDestroyed() {
            // The session token may have changed, so the controller is rebuilt if needed. A
            // RemoteException is logged here.
            super.onSessionDestroyed();
            try {
                updateMediaController();
            } catch (RemoteException e) {
                Logger.ensureInitialized();
                logger.error("Exception updating media controller after session destroyed", e);
            }
        }
    };

    /**
     * Creates the channel on Android O and later; earlier versions have no channels and skip it.
     * It runs on each construction, and creating a channel whose id already exists does not fail.
     */
    private static void createNotificationChannel2(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = context.getString(com.supapass.android.player.creativetrade.R.string.notification_channel_name);
            String description = context.getString(com.supapass.android.player.creativetrade.R.string.notification_channel_description);
            // Low importance, so the channel shows its notifications without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.setDescription(description);
            // No launcher badge, and the full notification is shown on the lock screen.
            mChannel.setShowBadge(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }
}
