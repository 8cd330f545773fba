/*
 * Takes the user from the sign-in form through to a synced library. A log-in or sign-up request
 * runs on an IO thread. On success it stores the auth token and marks the app logged in, then runs
 * the sync first up to the user call and then in full, writing each stage to the status line.
 * After the full sync it asks the analytics question if no answer is stored, then finishes with
 * RESULT_OK. Each step sets a SyncState in the model for the layout to follow, and all requests
 * share one subscription set that is cleared in onDestroy.
 */
package com.supapass.android.player.ui;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.support.v7.app.ActionBar;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.networking.AuthenticationRESTException;
import com.supapass.kit.networking.InternetUnavailableException;
import com.supapass.kit.networking.RESTException;

import java.util.concurrent.Callable;
import java.util.logging.Level;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import unnamed.ApiClientManager;
import unnamed.AuthResponse;
import unnamed.LibrarySyncer;
import unnamed.Logger;
import unnamed.LoginSignupSyncActivityBinding;
import unnamed.ObservableValue;
import unnamed.ProgressObserver;
import unnamed.SignupRequest;
import unnamed.SupaPassBaseActivity;
import unnamed.UserEmailHelper;
import unnamed.UserProfile;
import unnamed.ViewModelBinding;

/**
 * Sign-up and log-in against the content server, then the library sync with its progress, then
 * the analytics question. Started for result (request 13); the result carries back the then-code
 * and extras it was started with, for handleResultThen.
 */
public class LoginSignupSyncActivity extends SupaPassBaseActivity {

    /**
     * The step the screen is at; the layout follows it. The failure states are set together with a
     * status text built by describe.
     */
    public enum SyncState {
        SHOWING_SIGNUP_FIELDS,
        SHOWING_LOGIN_FIELDS,
        SIGNING_UP,
        LOGGING_IN,
        LOGIN_INCORRECT,
        SIGNUP_EXISTS,
        SIGNUP_SERVER_ERROR,
        LOGIN_SERVER_ERROR,
        EULA_REQUIRED,
        CALLING_USER,
        SYNCING,
        SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN,
        SYNC_FAILED,
        USER_FAILED
    }

    /**
     * Callers match onActivityResult against this code.
     */
    public static final int REQUEST_CODE = 13;
    private static final String EXTRA_THEN_CODE = "ACTIVITY_EXTRA_ON_RESULT_THEN_CODE";
    private static final String EXTRA_THEN_EXTRAS = "ACTIVITY_EXTRA_ON_RESULT_THEN_EXTRAS";
    /**
     * Key in the default shared preferences. Whether the key is present, not its value, decides
     * whether the question counts as answered.
     */
    private static final String PREF_ANALYTICS_OPT_IN = "analytics_opt_in";

    private static final Logger log = new Logger(Level.FINE, LoginSignupSyncActivity.class.getSimpleName());

    private final LoginSignupActivityModel model = new LoginSignupActivityModel();
    /**
     * False while a sync step runs; set back to true on both success and error.
     */
    private final ObservableValue<Boolean> buttonsEnabled = new ObservableValue<>(Boolean.TRUE);
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * The then-code and extras are handed back unchanged in the result on success, so the caller
     * can carry on with what it was doing.
     */
    public static void startForResult(Activity activity, int thenCode, Bundle thenExtras) {
        activity.startActivityForResult(new Intent(activity, LoginSignupSyncActivity.class)
                .putExtra(EXTRA_THEN_CODE, thenCode)
                .putExtra(EXTRA_THEN_EXTRAS, thenExtras), REQUEST_CODE);
    }

    @Override
    public void setDefaultContentView() {
        // Two bindings are set up. The outer screen is bound to this activity and the model, and
        // the form is inflated into progressFrame with its own FieldsViewModel. Both get the
        // lifecycle owner so LiveData values update their views.
        final LoginSignupSyncActivityBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_login_signup);
        binding.setLifecycleOwner(this);
        binding.setActivity(this);
        binding.setViewModel(model);
        final ViewModelBinding fields = DataBindingUtil.inflate(getLayoutInflater(), R.layout.fragment_login_signup, binding.progressFrame, true);
        fields.setViewModel(new FieldsViewModel(fields));
        fields.setLifecycleOwner(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The opt-in is set only when a stored answer exists. On a first sign-in it stays null,
        // meaning unanswered, and runStep then waits for the question after the sync.
        model.getAnalyticsPromptEnabled().setValue(Boolean.TRUE);
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(PREF_ANALYTICS_OPT_IN)) {
            model.getAnalyticsOptIn().setValue(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_ANALYTICS_OPT_IN, false));
        }
    }

    @Override
    public void onDestroy() {
        // Clearing unsubscribes any pending auth or sync request, so its callbacks cannot touch
        // the destroyed activity.
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void applyActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public ObservableValue<Boolean> getButtonsEnabled() {
        return buttonsEnabled;
    }

    public LoginSignupActivityModel getModel() {
        return model;
    }

    private void showFields(boolean signup) {
        model.getStatusText().set(null);
        model.getState().set(signup ? SyncState.SHOWING_SIGNUP_FIELDS : SyncState.SHOWING_LOGIN_FIELDS);
    }

    /**
     * The form: log-in fields first; the sign-up button first shows the sign-up fields (confirm
     * password and tick boxes), then sends them. A field that is not valid shows its error and
     * nothing is sent.
     */
    private final class FieldsViewModel extends LoginSignupFieldsVM {
        private final ViewModelBinding fields;

        /**
         * The host offers both log-in and sign-up and leaves the terms box unticked. The confirm
         * field starts hidden, so the form opens in log-in mode.
         */
        FieldsViewModel(ViewModelBinding fields) {
            this.fields = fields;
            getLoginAvailable().set(true);
            getSignupAvailable().set(true);
            getFieldsValid().set(true);
            getTermsTickboxChecked().set(false);
        }

        /**
         * The visibility of the confirm-password field doubles as the sign-up mode flag.
         */
        private boolean isShowingSignup() {
            return Boolean.TRUE.equals(getConfirmVisible().get());
        }

        private void setShowingSignup(boolean signup) {
            getConfirmVisible().set(signup);
            getShowTickboxes().set(signup);
            getShowEmailTickbox().set(signup);
            // Errors are cleared on every mode switch so that a stale confirm error does not carry
            // over.
            getFieldErrors().clear();
            showFields(signup);
        }

        private boolean validate(boolean signup) {
            final String email = getEmail().get();
            final String password = getPassword().get();
            getFieldErrors().put(fields.emailEditText, email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches());
            getFieldErrors().put(fields.passwordEditText, password == null || password.length() < 6);
            getFieldErrors().put(fields.confirmEditText, signup && (password == null || !password.equals(getConfirmPassword().get())));
            return !getFieldErrors().containsValue(Boolean.TRUE);
        }

        @Override
        public void onLoginClick(View view) {
            // In sign-up mode, the log-in button just switches back to the log-in fields without
            // sending. A log-in request carries null instead of tick boxes.
            if (isShowingSignup()) {
                setShowingSignup(false);
            } else if (validate(false)) {
                authenticate(false, getEmail().get(), new SignupRequest(getEmail().get(), getPassword().get(), null));
            }
        }

        @Override
        public void onSignupClick(View view) {
            // The first sign-up tap only reveals the sign-up fields; the second validates and
            // sends. Unset boxes count as false because Boolean.TRUE.equals(null) is false.
            if (!isShowingSignup()) {
                setShowingSignup(true);
            } else if (validate(true)) {
                final SignupRequest.EulaTickboxes tickboxes = new SignupRequest.EulaTickboxes();
                tickboxes.channelEulaAgreed = Boolean.TRUE.equals(getEulaTickboxChecked().get());
                tickboxes.supapassEulaAgreed = Boolean.TRUE.equals(getTermsTickboxChecked().get());
                tickboxes.channelMarketingOptIn = Boolean.TRUE.equals(getMarketingTickboxChecked().get());
                tickboxes.supapassMarketingOptIn = Boolean.TRUE.equals(getEmailTickboxChecked().get());
                authenticate(true, getEmail().get(), new SignupRequest(getEmail().get(), getPassword().get(), tickboxes));
            }
        }

        @Override
        public void onForgotPasswordClick(View view) {
            // the content server has no password reset
        }
    }

    /**
     * The answer to the analytics question (the two buttons of the prompt).
     */
    public void onClickSignUpOrLogIn(boolean optIn) {
        // The answer is stored first so later sign-ins skip the question. The screen finishes here
        // only if the sync already succeeded and was waiting. If the user answers earlier, runStep
        // finishes on its own.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_ANALYTICS_OPT_IN, optIn).apply();
        model.getAnalyticsOptIn().setValue(optIn);
        if (model.getState().get() == SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN) {
            finishSignedIn();
        }
    }

    /**
     * Retries the step that failed: the user call when there is no user yet, else the sync.
     */
    public void onClickRetry(View view) {
        // A failed user call is retried from the user call, which then goes on to the full sync.
        // Any other state, SYNC_FAILED included, retries only the full sync.
        if (model.getState().get() == SyncState.USER_FAILED) {
            callUser();
        } else {
            syncLibrary();
        }
    }

    private void authenticate(final boolean signup, final String email, final SignupRequest request) {
        model.getStatusText().set(null);
        model.getState().set(signup ? SyncState.SIGNING_UP : SyncState.LOGGING_IN);
        final ApiClientManager client = SupaPassPlayerApplication.getInstance().getApiClientManager();
        // The request runs on an IO thread and its result is delivered on the main thread, where
        // the model is updated.
        subscriptions.add(Single.fromCallable(new Callable<AuthResponse>() {
            @Override
            public AuthResponse call() throws Exception {
                return client.execute(signup ? client.getApiClient().signUp(request) : client.getApiClient().logIn(request));
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<AuthResponse>() {
            @Override
            public void onSuccess(AuthResponse response) {
                // If the server requires agreements, no token is stored. The user is not signed in
                // and stays at EULA_REQUIRED with a message.
                if (Boolean.TRUE.equals(response.userAgreementsRequired)) {
                    model.getStatusText().set(getString(R.string.login_signup_terms_required));
                    model.getState().set(SyncState.EULA_REQUIRED);
                    return;
                }
                // The token is stored on the client before callUser starts the sync.
                client.setAuthToken(response.authKey);
                UserEmailHelper.setCurrentEmail(LoginSignupSyncActivity.this, email);
                SupaPassPlayerApplication.getInstance().setLoggedIn(true, signup ? "signed up" : "logged in");
                callUser();
            }

            @Override
            public void onError(Throwable error) {
                log.error("authenticate()", "signup: " + signup, error);
                model.getStatusText().set(describe(error));
                // The checks run in this order. No connection gives a server-error state. An
                // authentication failure means an incorrect log-in, or a server error for sign-up.
                // HTTP 409 on sign-up means the account exists. Anything else is a server error.
                // Example: a sign-up answered with 409 ends at SIGNUP_EXISTS.
                if (error instanceof InternetUnavailableException) {
                    model.getState().set(signup ? SyncState.SIGNUP_SERVER_ERROR : SyncState.LOGIN_SERVER_ERROR);
                } else if (error instanceof AuthenticationRESTException) {
                    model.getState().set(signup ? SyncState.SIGNUP_SERVER_ERROR : SyncState.LOGIN_INCORRECT);
                } else if (signup && error instanceof RESTException && Integer.valueOf(409).equals(((RESTException) error).getStatusCode())) {
                    model.getState().set(SyncState.SIGNUP_EXISTS);
                } else {
                    model.getState().set(signup ? SyncState.SIGNUP_SERVER_ERROR : SyncState.LOGIN_SERVER_ERROR);
                }
            }
        }));
    }

    private void callUser() {
        // Stops the sync once the user call has been made; success then chains into the full sync.
        runStep(SyncState.CALLING_USER, SyncState.USER_FAILED, LibrarySyncer.SyncStage.CALLED_USER);
    }

    private void syncLibrary() {
        runStep(SyncState.SYNCING, SyncState.SYNC_FAILED, null);
    }

    /**
     * Runs the sync up to stopAt (all of it for null); each stage reached is shown as the status, in words.
     * Reaching the user call's end goes on to the full sync.
     */
    private void runStep(final SyncState running, final SyncState failed, final LibrarySyncer.SyncStage stopAt) {
        buttonsEnabled.set(false);
        model.getStatusText().set(null);
        model.getState().set(running);
        final SupaPassPlayerApplication app = SupaPassPlayerApplication.getInstance();
        // Each user profile is handed to the application as it arrives. Completion and errors are
        // ignored because the outcome comes through the Single.
        final ProgressObserver<UserProfile> userObserver = new ProgressObserver<UserProfile>() {
            @Override
            public void onNext(UserProfile user) {
                app.setUser(user);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }
        };
        final ProgressObserver<LibrarySyncer.SyncStage> stageObserver = new ProgressObserver<LibrarySyncer.SyncStage>() {
            @Override
            public void onNext(final LibrarySyncer.SyncStage stage) {
                // Stage names are looked up by ordinal, so the string array must list them in
                // SyncStage order. A stage beyond the end of the array throws.
                model.getStatusText().set(getResources().getStringArray(R.array.login_signup_sync_stages)[stage.ordinal()]);
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }
        };
        subscriptions.add(Single.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Runs on an IO thread; a null stopAt means the full sync.
                return app.getSyncManager().syncAll(userObserver, app.getDownloadHelper(), app.getRestrictToChannelCleanName(), stageObserver, stopAt);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SingleSubscriber<Object>() {
            @Override
            public void onSuccess(Object stats) {
                buttonsEnabled.set(true);
                // Example: after log-in, CALLING_USER reaches CALLED_USER, then syncLibrary runs
                // SYNCING. When that succeeds, the screen either asks the analytics question or
                // finishes.
                if (stopAt != null) {
                    syncLibrary();
                } else if (model.getAnalyticsOptIn().getValue() == null) {
                    model.getState().set(SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN);
                } else {
                    finishSignedIn();
                }
            }

            @Override
            public void onError(Throwable error) {
                log.error("runStep()", "step " + running + " failed", error);
                buttonsEnabled.set(true);
                model.getStatusText().set(describe(error));
                // The failed state passed in is what onClickRetry reads to choose which step to
                // repeat.
                model.getState().set(failed);
            }
        }));
    }

    private void finishSignedIn() {
        // The then-code falls back to THEN_NOTHING when the starting intent had none. The extras
        // are returned as they came, including null.
        setResult(RESULT_OK, new Intent()
                .putExtra(EXTRA_THEN_CODE, getIntent().getIntExtra(EXTRA_THEN_CODE, SupaPassPlayerApplication.THEN_NOTHING))
                .putExtra(EXTRA_THEN_EXTRAS, getIntent().getBundleExtra(EXTRA_THEN_EXTRAS)));
        finish();
    }

    /**
     * The server's own words for a refusal (its JSON "error", else its body), or no connection.
     */
    private String describe(Throwable error) {
        if (error instanceof InternetUnavailableException) {
            return getString(R.string.error_no_connection);
        }
        // Example: the body {"error":"Email taken"} gives "Email taken". A body that is not a JSON
        // object, or whose error value is not a plain value, throws and is caught, so the raw body
        // is returned. So is JSON without an error key. Any other throwable gives its message, or
        // "null" when it has none.
        if (error instanceof RESTException && ((RESTException) error).getResponseBody() != null) {
            final String body = ((RESTException) error).getResponseBody();
            try {
                final JsonObject json = new JsonParser().parse(body).getAsJsonObject();
                if (json.has("error")) {
                    return json.get("error").getAsString();
                }
            } catch (RuntimeException notJson) {
                // the body is the message
            }
            return body;
        }
        return String.valueOf(error.getMessage());
    }
}
