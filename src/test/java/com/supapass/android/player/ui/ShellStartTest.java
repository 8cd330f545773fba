/*
 * Drives the app's launch path and checks what the user first sees. Each test starts from
 * launch(), which resolves the launcher intent, builds the activity from it and gives the main
 * looper a second to run its posted work. The server rule and the @Before bind run before that, so
 * the activity finds its settings and service ready. The network test then changes the shadow
 * connectivity state through setNetwork and broadcasts the change before each check on the bar.
 */
package com.supapass.android.player.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.creativetrade.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

import contentserver.ContentServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the launcher intent opens MusicPlayerActivity, whose media browser connects to
 * MusicService, and whose error bar follows the network.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

    /**
     * Before each test the rule stores the server's URL in the default shared preferences, so the
     * app's API client points at a local server when the activity starts.
     */
    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    @Before
    public void bindMusicService() {
        // Runs before either test builds the activity, so MusicServiceHost's binding is in place
        // when the activity's media browser connects.
        MusicServiceHost.bindForMediaBrowser();
    }

    static ActivityController<MusicPlayerActivity> launch() {
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Exactly one activity in this package must answer the launcher intent; none or two fails
        // the test here, before any activity is built.
        assertEquals(1, found.size());
        // The activity is still built as MusicPlayerActivity; the resolved component only goes
        // into the intent that it receives.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        final ActivityController<MusicPlayerActivity> activity = Robolectric.buildActivity(MusicPlayerActivity.class, launcher).setup();
        // One second of main looper time lets posted work, such as the browser's connect callback,
        // run before the tests read the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void launcherIntentStartsWithTitleAndConnectedMediaController() {
        final MusicPlayerActivity activity = launch().get();

        final Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.artists_title), toolbar.getTitle().toString());
        assertNotNull(activity.getBrowser());
        assertEquals(true, activity.getBrowser().isConnected());
        final MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        assertNotNull(controller);
        // Matching tokens show that the controller on the activity was built from the connected
        // browser's session.
        assertEquals(activity.getBrowser().getSessionToken(), controller.getSessionToken());
    }

    @Test
    public void errorBarShowsNoConnectionExactlyWhileTheNetworkIsDown() {
        final MusicPlayerActivity activity = launch().get();
        final View errorBar = activity.findViewById(R.id.errorbar);
        assertEquals(View.GONE, errorBar.getVisibility());

        setNetwork(activity, false);
        assertEquals(View.VISIBLE, errorBar.getVisibility());
        assertEquals(activity.getString(R.string.error_no_connection),
                ((TextView) activity.findViewById(R.id.error_message)).getText().toString());

        setNetwork(activity, true);
        assertEquals(View.GONE, errorBar.getVisibility());
    }

    private static void setNetwork(MusicPlayerActivity activity, boolean connected) {
        final ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is set before the broadcast, so a receiver that asks
        // ConnectivityManager sees the same state as the extra.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        // Runs the queued broadcast delivery; without it the visibility checks would still see the
        // old state.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
