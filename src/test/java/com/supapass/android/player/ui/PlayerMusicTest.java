/*
 * Plays music through the app's real screens after a sync. The media session, its controller, its
 * transport controls and audio output are replaced by the shadow classes in Config. signInAndStart
 * logs in through the API client, syncs and launches the main activity. click then walks the
 * visible view tree once for each text, so a test names its path, such as artist, album and track,
 * in the order it would be tapped. Playback is checked through the activity's
 * MediaControllerCompat, the notification through the shadow NotificationManager, and play logs
 * and favourites through the content server's data and the API.
 */
package com.supapass.android.player.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.supapass.android.player.AudioOutputHost;
import com.supapass.android.player.MediaSessionHost;
import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import contentserver.ContentServerRule;
import unnamed.ApiClientManager;
import unnamed.AuthResponse;
import unnamed.SignupRequest;

import static com.supapass.android.player.ui.BundlesSubscribeTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playing music from the app's start, after a sync against the content-server stand-in: the
 * session, the miniplayer, the notification, the full-screen player and favourites.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MediaSessionHost.Session.class, MediaSessionHost.Controller.class, MediaSessionHost.TransportControls.class,
        AudioOutputHost.class})
public class PlayerMusicTest {

    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    private SupaPassPlayerApplication app;
    private MusicPlayerActivity activity;

    @Before
    public void bindMusicService() {
        app = (SupaPassPlayerApplication) RuntimeEnvironment.getApplication();
        MusicServiceHost.bindForMediaBrowser();
    }

    private void signInAndStart(String email, String password) throws Exception {
        final ApiClientManager api = app.getApiClientManager();
        final AuthResponse auth = api.execute(api.getApiClient().logIn(new SignupRequest(email, password, null)));
        api.setAuthToken(auth.authKey);
        // The sync runs before launch, so the first screen already lists this user's synced
        // artists.
        app.getSyncManager().syncAll(null, app.getDownloadHelper(), null, null, null);
        activity = ShellStartTest.launch().get();
    }

    /** Waits for each text on screen in turn and clicks the row or button holding it. */
    private void click(String... texts) {
        for (String text : texts) {
            // Each text is waited for on its own, because every click can load the next screen
            // asynchronously.
            waitUntil(() -> clickableWith(activity.getWindow().getDecorView(), text) != null);
            clickableWith(activity.getWindow().getDecorView(), text).performClick();
        }
    }

    // Returns the first view in depth-first order that is shown, has a click listener and contains
    // a TextView with exactly this text. Because parents are tried before children, a whole row is
    // clicked rather than its label.
    private static View clickableWith(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view.hasOnClickListeners() && find(view, text) != null) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = clickableWith(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // Matches the whole text exactly, unlike BundlesSubscribeTest.textShown, which matches
    // substrings. Hidden subtrees are skipped, and null is returned when nothing matches.
    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private MediaControllerCompat controller() {
        return MediaControllerCompat.getMediaController(activity);
    }

    private int state() {
        final PlaybackStateCompat state = controller().getPlaybackState();
        // A controller with no playback state yet counts as STATE_NONE, so waits on state() can
        // start before playback does.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private String playingTitle() {
        return controller().getMetadata().getDescription().getTitle().toString();
    }

    private Notification notification() {
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Null while no notification is posted under id 412, so callers wait for it first.
        return shadowOf(manager).getNotification(412);
    }

    private void playFree() throws Exception {
        signInAndStart("fan@example.com", "secret123");
        // Artist, then album, then track; this test names the path as free to play for this user.
        click("Red Lanterns", "First Light", "Morning");
        waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void freeTrackPlaysWithMiniplayerAndNotification() throws Exception {
        playFree();

        assertEquals("Morning", playingTitle());
        final View miniplayer = activity.findViewById(R.id.miniplayer_fragment_placeholder);
        waitUntil(() -> find(miniplayer, "Morning") != null);
        assertNotNull(find(miniplayer, "Red Lanterns"));
        waitUntil(() -> notification() != null);
        // actions[1] is the play/pause action: its title reads Pause while playing and switches to
        // Play once paused, as the next test checks.
        assertEquals(activity.getString(R.string.label_pause), notification().actions[1].title.toString());
    }

    @Test
    public void pauseAndPlayFromMiniplayerAndNotification() throws Exception {
        playFree();
        final View button = activity.findViewById(R.id.miniplayer_button_container);

        button.performClick();
        waitUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        button.performClick();
        waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);

        waitUntil(() -> notification() != null);
        // Sending the action's PendingIntent takes the same path as a tap on the notification
        // button.
        notification().actions[1].actionIntent.send();
        waitUntil(() -> state() == PlaybackStateCompat.STATE_PAUSED);
        waitUntil(() -> activity.getString(R.string.label_play).equals(notification().actions[1].title.toString()));
        notification().actions[1].actionIntent.send();
        waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING);
        // Each change posts the notification again, on a channel that makes no sound.
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check reads the importance of whichever channel the current notification uses.
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel(notification().getChannelId()).getImportance());
    }

    @Test
    public void aPlayedTrackIsReportedToTheServerWhenTheNextStarts() throws Exception {
        playFree();
        // Nothing is logged while the first track plays; its log arrives only after skipping to
        // the next track.
        assertEquals(0, serverRule.server().getPlayLogs().size());

        controller().getTransportControls().skipToNext();

        waitUntil(() -> serverRule.server().getPlayLogs().size() == 1);
        // The first track played was "Morning", so its log must carry that track's id in the
        // server catalog, 100.
        assertEquals(100, serverRule.server().getPlayLogs().get(0).getAsJsonObject().get("trackId").getAsInt());
    }

    @Test
    public void nextPlaysTheAlbumsNextTrack() throws Exception {
        playFree();
        waitUntil(() -> notification() != null);

        // actions[2] skips to the next track; in this album "Embers" comes after "Morning".
        notification().actions[2].actionIntent.send();

        waitUntil(() -> "Embers".equals(playingTitle()) && state() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void miniplayerOpensTheFullScreenPlayerOnTheTrack() throws Exception {
        playFree();
        final View miniplayer = activity.findViewById(R.id.miniplayer_fragment_placeholder);
        waitUntil(() -> find(miniplayer, "Morning") != null);

        ((ViewGroup) miniplayer).getChildAt(0).performClick();

        // The miniplayer click starts FullScreenPlayerActivity at once, so the intent is read
        // without waiting.
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenPlayerActivity.class.getName(), started.getComponent().getClassName());
        final FullScreenPlayerActivity fullScreen = Robolectric.buildActivity(FullScreenPlayerActivity.class, started).setup().get();
        // line1 shows the current track's title and line2 its artist.
        assertEquals("Morning", ((TextView) fullScreen.findViewById(R.id.line1)).getText().toString());
        assertEquals("Red Lanterns", ((TextView) fullScreen.findViewById(R.id.line2)).getText().toString());
    }

    @Test
    public void lockedTrackWithoutSubscriptionDoesNotPlayAndOpensSubscribe() throws Exception {
        // This user is not subscribed to Blue Harbour, so tapping a track there opens
        // SubscribeActivity instead of playing it.
        signInAndStart("listener@example.com", "listen456");

        click("Blue Harbour", "Harbour", "Lighthouse");
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The test only checks that nothing is playing; the state may be NONE or any other state
        // except PLAYING.
        assertNotEquals(PlaybackStateCompat.STATE_PLAYING, state());
    }

    @Test
    public void streamRefusedByTheServerShowsThePlaybackErrorDialog() throws Exception {
        signInAndStart("fan@example.com", "secret123");
        // Cancels the user's first bundle subscription in the server's catalog after the sync. The
        // app still offers the track, but the server refuses its stream.
        final JsonObject fan = serverRule.server().catalog().getAsJsonArray("users").get(0).getAsJsonObject();
        fan.getAsJsonArray("bundleSubscriptions").get(0).getAsJsonObject().addProperty("status", "CANCELLED");

        click("Red Lanterns", "First Light", "Embers");

        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("dialogFragmentPlaybackError") != null);
        assertEquals(PlaybackStateCompat.STATE_ERROR, state());
        final DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogFragmentPlaybackError");
        // The dialog fragment holds the message's resource id in its arguments under
        // ERROR_MESSAGE_ID.
        assertEquals(R.string.error_media_not_subscribed, dialog.getArguments().getInt("ERROR_MESSAGE_ID"));
    }

    @Test
    public void heartAddsTheTrackToFavouritesAndASecondTapRemovesIt() throws Exception {
        signInAndStart("fan@example.com", "secret123");
        click("Blue Harbour", "Harbour");
        waitUntil(() -> find(activity.getWindow().getDecorView(), "Low Tide") != null);

        // The heart is found by climbing from the track title up to its row. The server's
        // favourites playlist must then contain the track's id, 200.
        favouriteOf("Low Tide").performClick();
        waitUntil(() -> serverFavourites().contains("200"));
        // Leaves the album so the favourites tab can be reached.
        back();
        openFavouritesTab();
        waitUntil(() -> find(activity.getWindow().getDecorView(), "Low Tide") != null);

        favouriteOf("Low Tide").performClick();
        waitUntil(() -> !serverFavourites().contains("200"));
        back();
        click("Blue Harbour");
        openFavouritesTab();
        // With no favourites left, this placeholder text is shown instead of the list.
        waitUntil(() -> find(activity.getWindow().getDecorView(), "Tap a heart to add a track here") != null);
        assertEquals(null, find(activity.getWindow().getDecorView(), "Low Tide"));
    }

    @Test
    public void aFavouriteOnTheUsersBundlePlaysFromTheFavouritesTab() throws Exception {
        signInAndStart("fan@example.com", "secret123");
        click("Red Lanterns", "First Light");
        waitUntil(() -> find(activity.getWindow().getDecorView(), "Embers") != null);
        favouriteOf("Embers").performClick();
        waitUntil(() -> serverFavourites().contains("101"));
        back();
        back();
        // The favourites tab is opened under Blue Harbour, yet the track saved from Red Lanterns
        // must be listed there and play.
        click("Blue Harbour");
        openFavouritesTab();
        waitUntil(() -> find(activity.getWindow().getDecorView(), "Embers") != null);

        click("Embers");

        waitUntil(() -> state() == PlaybackStateCompat.STATE_PLAYING && "Embers".equals(playingTitle()));
    }

    private void back() {
        // idle runs every posted task right after the back press, so the fragment change is
        // finished before the next lookup.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openFavouritesTab() {
        waitUntil(() -> activity.findViewById(R.id.tabs) != null);
        // The tab views sit inside the first child of R.id.tabs; the tab whose content description
        // equals the favourites label is clicked.
        final ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (activity.getString(R.string.channel_tab_favourites).contentEquals(tabs.getChildAt(i).getContentDescription())) {
                tabs.getChildAt(i).performClick();
            }
        }
    }

    private View favouriteOf(String track) {
        View row = find(activity.getWindow().getDecorView(), track);
        // Climbs parents until one holds the favourite wrapper; the track title must be on screen,
        // because a null from find would throw here.
        while (row.findViewById(R.id.layout_favourite_wrapper) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.layout_favourite_wrapper);
    }

    private String serverFavourites() {
        try {
            final ApiClientManager api = app.getApiClientManager();
            // The playlist is read from the server through the API, and track ids are checked as
            // substrings of its serialized JSON.
            final JsonElement playlist = api.execute(api.getApiClient().getPlaylist("favourites"));
            return playlist.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
