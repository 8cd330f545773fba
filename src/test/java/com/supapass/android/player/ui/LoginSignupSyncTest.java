/*
 * Tests LoginSignupSyncActivity's sign-up and log-in against a local content server, reaching the
 * screen's widgets through its data-binding objects. open builds the activity and finds two
 * bindings: the outer screen binding and the binding of the form inside it. type fills the form,
 * and state reads the model's SyncState so tests can wait on it with waitUntil from
 * BundlesSubscribeTest. The first test walks the whole path from the launcher through Settings and
 * back. It delivers activity results and drives lifecycle calls by hand, because Robolectric does
 * not switch activities on its own.
 */
package com.supapass.android.player.ui;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.supapass.android.player.MusicServiceHost;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServerRule;
import unnamed.ApiClientManager;
import unnamed.LoginSignupSyncActivityBinding;
import unnamed.ViewModelBinding;

import static com.supapass.android.player.ui.BundlesSubscribeTest.textShown;
import static com.supapass.android.player.ui.BundlesSubscribeTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-up / log-in / sync screen against the content-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupSyncTest {

    @Rule
    public final ContentServerRule serverRule = new ContentServerRule();

    private LoginSignupSyncActivity activity;
    private LoginSignupSyncActivityBinding screen;
    private ViewModelBinding fields;

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(LoginSignupSyncActivity.class, intent).setup().get();
        // Both bindings are found by position: screen on the first child of android.R.id.content,
        // fields on the first child of progressFrame. A change to either layout's nesting breaks
        // these lookups.
        screen = DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        fields = DataBindingUtil.getBinding(screen.progressFrame.getChildAt(0));
    }

    private void type(String email, String password, String confirm) {
        fields.emailEditText.setText(email);
        fields.passwordEditText.setText(password);
        // A null confirm leaves that field as it is; the log-in tests pass null.
        if (confirm != null) {
            fields.confirmEditText.setText(confirm);
        }
    }

    private LoginSignupSyncActivity.SyncState state() {
        return activity.getModel().getState().get();
    }

    private boolean statusShown(String text) {
        // Requires the status view to be visible and its whole text to equal the given text
        // exactly.
        return screen.statusMessage.getVisibility() == View.VISIBLE && text.equals(screen.statusMessage.getText().toString());
    }

    /**
     * From the launcher through Settings' log-in button; a sign-up refused for a bad field, then for the terms
     * box, then synced; back on "My passes" (the host stops and restarts the screens below) the artists show.
     */
    @Test
    public void signUpFromSettingsRefusesBadFieldAndMissingTermsThenMyPassesListsTheArtists() throws Exception {
        MusicServiceHost.bindForMediaBrowser();
        final ActivityController<MusicPlayerActivity> main = ShellStartTest.launch();
        main.get().findViewById(R.id.menu_item_settings).performClick();
        final Intent settingsIntent = shadowOf(main.get()).getNextStartedActivity();
        // Pausing and stopping the launcher by hand sends it to the background, as starting
        // Settings would; it is restarted at the end of the test.
        main.pause().stop();
        final ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
        settings.get().findViewById(R.id.settings_login).performClick();
        // Settings starts sign-in for a result; the intent is kept so receiveResult can hand the
        // result back below.
        final Intent signIn = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        settings.pause().stop();
        open(signIn);

        // The first click only switches the form to the sign-up fields; later clicks submit it.
        fields.signupButton.performClick();
        assertEquals(LoginSignupSyncActivity.SyncState.SHOWING_SIGNUP_FIELDS, state());
        waitUntil(() -> fields.termsCheckBox.isShown());
        assertFalse(fields.eulaCheckBox.isShown());
        // An email without "@" must be refused on the client: an error appears on emailLayout and
        // the state stays on the sign-up fields.
        type("new.fan-at-example.com", "newpass1", "newpass1");
        fields.signupButton.performClick();
        waitUntil(() -> fields.emailLayout.getError() != null);
        assertEquals(LoginSignupSyncActivity.SyncState.SHOWING_SIGNUP_FIELDS, state());

        type("new.fan@example.com", "newpass1", "newpass1");
        fields.signupButton.performClick();
        // A valid form without the terms box ticked is refused with the terms message, and no one
        // is signed in.
        waitUntil(() -> statusShown(activity.getString(R.string.login_signup_terms_required)));
        assertFalse(SupaPassPlayerApplication.getInstance().isUserLoggedIn());

        final List<String> progress = new ArrayList<>();
        // Every value the status text takes is recorded, so the passing "Artists loaded" message
        // can still be checked after later messages replace it.
        activity.getModel().getStatusText().addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                progress.add(activity.getModel().getStatusText().get());
            }
        });
        fields.termsCheckBox.performClick();
        fields.signupButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
        assertTrue(progress.toString(), progress.contains("Artists loaded"));
        assertEquals(View.VISIBLE, screen.syncStatusLayout.getVisibility());

        // The screen binding's own button closes the screen; its result code and intent are then
        // handed to Settings by hand.
        screen.signUpButton.performClick();
        assertTrue(activity.isFinishing());
        shadowOf(settings.get()).receiveResult(signIn, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // The restart and resume refresh Settings, which must now show the new account's email in
        // settings_user.
        settings.restart().resume();
        assertEquals("new.fan@example.com", ((TextView) settings.get().findViewById(R.id.settings_user)).getText().toString());

        settings.get().onBackPressed();
        // The launcher is brought back the same way, and its list must show both artists from the
        // new account's sync.
        main.restart().resume();
        waitUntil(() -> textShown(main.get().findViewById(R.id.list_view), "Blue Harbour")
                && textShown(main.get().findViewById(R.id.list_view), "Red Lanterns"));
    }

    @Test
    public void logInKnownUser() {
        open(null);
        type("fan@example.com", "secret123", null);
        fields.loginButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
        screen.logInButton.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(SupaPassPlayerApplication.getInstance().isUserLoggedIn());
        // After log-in and sync, the known user must have an active subscription for artist 1.
        assertTrue(SupaPassPlayerApplication.getInstance().hasActiveSubscription(1));
    }

    @Test
    public void wrongPasswordShowsServersRefusal() {
        open(null);
        type("fan@example.com", "wrong-password", null);
        fields.loginButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.LOGIN_INCORRECT);
        // The server's own refusal text is shown word for word in the status view.
        waitUntil(() -> statusShown("Incorrect email or password."));
        assertFalse(SupaPassPlayerApplication.getInstance().isUserLoggedIn());
    }

    @Test
    public void unreachableServerShowsNoConnectionAndRetryWorks() {
        final String apiUrl = PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.getInstance()).getString(ApiClientManager.PREF_API_BASE_URL, null);
        // Nothing listens on localhost port 1, so the log-in request cannot connect. commit()
        // writes synchronously, so the next request already reads the new URL; the real URL was
        // saved above to be written back.
        PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.getInstance()).edit().putString(ApiClientManager.PREF_API_BASE_URL, "http://localhost:1/api/").commit();
        open(null);
        type("fan@example.com", "secret123", null);
        fields.loginButton.performClick();
        waitUntil(() -> statusShown(activity.getString(R.string.error_no_connection)));
        assertFalse(SupaPassPlayerApplication.getInstance().isUserLoggedIn());

        PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.getInstance()).edit().putString(ApiClientManager.PREF_API_BASE_URL, apiUrl).commit();
        // The same typed credentials are sent again; only the URL has changed, so this shows that
        // retrying works without reopening the screen.
        fields.loginButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
        assertTrue(SupaPassPlayerApplication.getInstance().isUserLoggedIn());
    }
}
