/*
 * Shows account and download settings. onCreate reads the optional artist and message extras that
 * showArtistSettings and showError put on the launching intent, and onResume fills in the
 * signed-in user's email or a not-signed-in note and swaps the log-out and log-in buttons. A
 * parsed artist narrows removeDownloads to that one artist; without one, null goes to the sync
 * manager instead of a list. Removal runs on a background thread and reports back through a status
 * text on the UI thread. Log-out goes through a confirmation dialog.
 */
package com.supapass.android.player.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import rx.Subscriber;
import unnamed.DownloadHelper;
import unnamed.Logger;
import unnamed.SupaPassBaseActivity;
import unnamed.UserEmailHelper;

/**
 * Settings: the signed-in user with log-out (log-in for a signed-out one), and removing downloads, for all
 * artists or, when opened through showArtistSettings, for one artist. showError opens it with an error message.
 */
public class SettingsActivity extends SupaPassBaseActivity {

    /**
     * One static logger at FINE level, shared by all instances.
     */
    private static final Logger log = new Logger(Level.FINE, SettingsActivity.class.getSimpleName());

    private static final String EXTRA_TITLE = "EXTRA_SETTINGS_TITLE";
    private static final String EXTRA_MESSAGE = "EXTRA_SETTINGS_MESSAGE";
    private static final String EXTRA_ARTIST_JSON = "EXTRA_SETTINGS_ARTIST_JSON";

    /**
     * The artist from the intent, or null when the extra is absent or cannot be parsed.
     */
    private Artist artist;

    /**
     * The layout id is set in the constructor so the base activity has it before any lifecycle
     * method runs.
     */
    public SettingsActivity() {
        rootLayoutId = R.layout.activity_settings;
    }

    /**
     * The artist must be non-null, since its JSON string is what travels in the intent, and
     * onCreate rebuilds it.
     */
    public static void showArtistSettings(Activity activity, String title, CharSequence message, CharSequence actionText, Artist artist) {
        activity.startActivity(new Intent(activity, SettingsActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_ARTIST_JSON, artist.getJSONString()));
    }

    /**
     * The error's message is used only when no message is given; String.valueOf turns a null error
     * message into the text "null".
     */
    public static void showError(Activity activity, String title, CharSequence message, CharSequence actionText, Throwable error) {
        activity.startActivity(new Intent(activity, SettingsActivity.class)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message != null ? message : String.valueOf(error.getMessage())));
    }

    public static void launchSupportEmail(Activity activity, Integer artistId, String subject, String cc, String body) {
        // ACTION_SENDTO with a mailto: URI limits the handlers to email apps, addressed to the
        // support address from resources.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.support_email)))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        // The CC extra takes an array, so a single address is wrapped; a null cc adds none.
        if (cc != null) {
            intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        }
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String artistJson = getIntent().getStringExtra(EXTRA_ARTIST_JSON);
        if (artistJson != null) {
            // A parse failure is logged and leaves artist null, so the screen then behaves as the
            // all-artists settings.
            try {
                artist = Artist.createFromJSON(artistJson);
            } catch (Exception e) {
                log.error("onCreate()", "bad artist extra", e);
            }
        }
        final CharSequence message = getIntent().getCharSequenceExtra(EXTRA_MESSAGE);
        final TextView messageView = findViewById(R.id.settings_message);
        messageView.setText(message);
        // A null message hides the view rather than leaving an empty gap.
        messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);

        findViewById(R.id.settings_logout).setOnClickListener(v ->
                new LogoutConfirmDialogFragment().show(getSupportFragmentManager(), "dialogFragmentLogoutConfirm"));
        // Starting log-in with THEN_NOTHING; onResume's showUser refreshes the view when this
        // screen comes back.
        findViewById(R.id.settings_login).setOnClickListener(v ->
                LoginSignupSyncActivity.startForResult(this, SupaPassPlayerApplication.THEN_NOTHING, null));
        findViewById(R.id.settings_remove_downloads).setOnClickListener(v -> removeDownloads());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Run on every resume so a log-in or log-out done elsewhere shows once the user returns.
        showUser();
    }

    @Override
    public void applyActionBar(ActionBar actionBar) {
        final String title = getIntent().getStringExtra(EXTRA_TITLE);
        // A missing title extra falls back to the default settings title.
        actionBar.setTitle(title != null ? title : getString(R.string.settings_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void showUser() {
        final SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
        final boolean loggedIn = application.isUserLoggedIn();
        ((TextView) findViewById(R.id.settings_user)).setText(loggedIn
                ? UserEmailHelper.getCurrentEmail(this) : getString(R.string.settings_not_signed_in));
        findViewById(R.id.settings_logout).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
        findViewById(R.id.settings_login).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
    }

    /**
     * Deletes the downloads of the artist this screen was opened for, or of all artists, on the sync thread's
     * terms: LibrarySyncer marks the albums online and the download helper removes their files.
     */
    private void removeDownloads() {
        final SupaPassPlayerApplication application = SupaPassPlayerApplication.getInstance();
        // The one-element list holds the screen's artist; null stands for no artist.
        final List<Artist> artists = artist != null ? Collections.singletonList(artist) : null;
        final TextView status = findViewById(R.id.settings_downloads_status);
        // The in-progress text is set on the UI thread before the work starts.
        status.setText(R.string.settings_removing_downloads);
        // The sync call runs on its own named thread; its callbacks may arrive off the UI thread,
        // so each one posts its text change through runOnUiThread.
        new Thread(() -> application.getSyncManager().setArtistsOffline(artists, application.getDownloadHelper(),
                new Subscriber<DownloadHelper.MoveProgress>() {
                    @Override
                    public void onCompleted() {
                        runOnUiThread(() -> status.setText(R.string.settings_downloads_removed));
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A null error message shows as "null".
                        runOnUiThread(() -> status.setText(String.valueOf(e.getMessage())));
                    }

                    // Progress steps are ignored; only completion or failure changes the status
                    // text.
                    @Override
                    public void onNext(DownloadHelper.MoveProgress progress) {
                    }
                }, new DownloadHelper.MoveProgress()), "SettingsRemoveDownloads").start();
    }

    /**
     * Asks before signing out; OK signs the user out and closes the settings screen.
     */
    public static class LogoutConfirmDialogFragment extends DialogFragment {

        /**
         * The framework recreates dialog fragments through a public no-argument constructor.
         */
        public LogoutConfirmDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.settings_logout_confirm)
                    .setPositiveButton(R.string.settings_logout, (dialog, which) -> {
                        // Signs out first, then finishes the host only when it is a
                        // SettingsActivity.
                        SupaPassPlayerApplication.getInstance().logout();
                        if (getActivity() instanceof SettingsActivity) {
                            getActivity().finish();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }
    }
}
