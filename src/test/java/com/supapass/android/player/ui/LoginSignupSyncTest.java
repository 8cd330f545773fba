package com.supapass.android.player.ui;

import android.app.Activity;
import android.databinding.DataBindingUtil;
import android.databinding.Observable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.database.model.Artist;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import contentserver.ContentServerRule;
import unnamed.ApiClientManager;
import unnamed.LoginSignupSyncActivityBinding;
import unnamed.ViewModelBinding;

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

    private void open() {
        activity = Robolectric.buildActivity(LoginSignupSyncActivity.class).setup().get();
        screen = DataBindingUtil.getBinding(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        fields = DataBindingUtil.getBinding(screen.progressFrame.getChildAt(0));
    }

    private void type(String email, String password, String confirm) {
        fields.emailEditText.setText(email);
        fields.passwordEditText.setText(password);
        if (confirm != null) {
            fields.confirmEditText.setText(confirm);
        }
    }

    private LoginSignupSyncActivity.SyncState state() {
        return activity.getModel().getState().get();
    }

    private boolean statusShown(String text) {
        return screen.statusMessage.getVisibility() == View.VISIBLE && text.equals(screen.statusMessage.getText().toString());
    }

    @Test
    public void signUpRefusesBadFieldThenSyncsWithProgress() throws Exception {
        open();
        fields.signupButton.performClick();
        assertEquals(LoginSignupSyncActivity.SyncState.SHOWING_SIGNUP_FIELDS, state());
        type("new.fan-at-example.com", "newpass1", "newpass1");
        fields.termsCheckBox.setChecked(true);
        fields.signupButton.performClick();
        waitUntil(() -> fields.emailLayout.getError() != null);
        assertEquals(LoginSignupSyncActivity.SyncState.SHOWING_SIGNUP_FIELDS, state());
        assertFalse(SupaPassPlayerApplication.getInstance().isUserLoggedIn());

        final List<String> progress = new ArrayList<>();
        activity.getModel().getStatusText().addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                progress.add(activity.getModel().getStatusText().get());
            }
        });
        type("new.fan@example.com", "newpass1", "newpass1");
        fields.signupButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
        assertTrue(progress.toString(), progress.contains("FETCHED_ARTISTS"));
        assertEquals(View.VISIBLE, screen.syncStatusLayout.getVisibility());

        screen.signUpButton.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(Artist.getAll(SupaPassPlayerApplication.getInstance().getDatabaseHelper()).isEmpty());
    }

    @Test
    public void logInKnownUser() {
        open();
        type("fan@example.com", "secret123", null);
        fields.loginButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
        screen.logInButton.performClick();
        assertTrue(activity.isFinishing());
        assertTrue(SupaPassPlayerApplication.getInstance().isUserLoggedIn());
        assertTrue(SupaPassPlayerApplication.getInstance().hasActiveSubscription(1));
    }

    @Test
    public void wrongPasswordShowsServersRefusal() {
        open();
        type("fan@example.com", "wrong-password", null);
        fields.loginButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.LOGIN_INCORRECT);
        waitUntil(() -> statusShown("Incorrect email or password."));
        assertFalse(SupaPassPlayerApplication.getInstance().isUserLoggedIn());
    }

    @Test
    public void unreachableServerShowsNoConnectionAndRetryWorks() {
        final String apiUrl = PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.getInstance()).getString(ApiClientManager.PREF_API_BASE_URL, null);
        PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.getInstance()).edit().putString(ApiClientManager.PREF_API_BASE_URL, "http://localhost:1/api/").commit();
        open();
        type("fan@example.com", "secret123", null);
        fields.loginButton.performClick();
        waitUntil(() -> statusShown(activity.getString(R.string.error_no_connection)));
        assertFalse(SupaPassPlayerApplication.getInstance().isUserLoggedIn());

        PreferenceManager.getDefaultSharedPreferences(SupaPassPlayerApplication.getInstance()).edit().putString(ApiClientManager.PREF_API_BASE_URL, apiUrl).commit();
        fields.loginButton.performClick();
        waitUntil(() -> state() == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
        assertTrue(SupaPassPlayerApplication.getInstance().isUserLoggedIn());
    }
}
