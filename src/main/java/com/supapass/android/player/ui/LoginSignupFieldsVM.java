/*
 * Holds the form state as observable values that a layout can bind to, plus a map of per-field
 * error flags keyed by each field's view. Every visibility, availability and validity flag starts
 * false, so nothing is offered until a subclass switches it on. The text fields and tick boxes
 * start with no value. The three button actions are abstract and supplied by the hosting screen.
 * The two disabled-click listeners are plain fields that the host may set, for buttons that still
 * report taps while disabled.
 */
package com.supapass.android.player.ui;

import android.databinding.BaseObservable;
import android.view.View;

import com.supapass.kit.database.model.Artist;

import unnamed.LiveMap;
import unnamed.ObservableValue;

/**
 * The state of the log-in / sign-up form: the typed fields, the tick boxes, which buttons are
 * offered and the per-field errors. The screen that hosts the form supplies the button actions.
 */
public abstract class LoginSignupFieldsVM extends BaseObservable {
    /**
     * Text fields and tick boxes start as null, so readers must treat null as empty or unticked.
     */
    private final ObservableValue<String> email = new ObservableValue<>();
    private final ObservableValue<String> password = new ObservableValue<>();
    private final ObservableValue<String> confirmPassword = new ObservableValue<>();
    private final ObservableValue<Boolean> emailTickboxChecked = new ObservableValue<>();
    private final ObservableValue<Boolean> marketingTickboxChecked = new ObservableValue<>();
    private final ObservableValue<Boolean> eulaTickboxChecked = new ObservableValue<>();
    private final ObservableValue<Boolean> termsTickboxChecked = new ObservableValue<>();
    private final ObservableValue<Boolean> showTickboxes = new ObservableValue<>(false);
    private final ObservableValue<Boolean> showEmailTickbox = new ObservableValue<>(false);
    private final ObservableValue<Boolean> loginAvailable = new ObservableValue<>(false);
    private final ObservableValue<Boolean> loginDisabled = new ObservableValue<>(false);
    private final ObservableValue<Boolean> signupAvailable = new ObservableValue<>(false);
    private final ObservableValue<Boolean> signupDisabled = new ObservableValue<>(false);
    private final ObservableValue<Boolean> confirmVisible = new ObservableValue<>(false);
    private final ObservableValue<Boolean> fieldsValid = new ObservableValue<>(false);
    private final ObservableValue<Artist> artist = new ObservableValue<>();
    /**
     * A true entry marks a field whose error is shown. Keying by the field's view lets each input
     * look up its own flag.
     */
    private final LiveMap<View, Boolean> fieldErrors = new LiveMap<>();
    /**
     * Listeners for taps on the log-in or sign-up button while it is disabled; they stay null
     * unless a host sets them.
     */
    private View.OnClickListener onLoginDisabledClick;
    private View.OnClickListener onSignupDisabledClick;

    /**
     * Sign-up is offered in this app.
     */
    public static boolean isSignupVisible() {
        return true;
    }

    /**
     * Called with the tapped view; the subclass decides whether to switch modes, validate or send.
     */
    public abstract void onLoginClick(View view);

    public abstract void onSignupClick(View view);

    public abstract void onForgotPasswordClick(View view);

    public ObservableValue<String> getEmail() {
        return email;
    }

    public ObservableValue<String> getPassword() {
        return password;
    }

    public ObservableValue<String> getConfirmPassword() {
        return confirmPassword;
    }

    public ObservableValue<Boolean> getEmailTickboxChecked() {
        return emailTickboxChecked;
    }

    public ObservableValue<Boolean> getMarketingTickboxChecked() {
        return marketingTickboxChecked;
    }

    public ObservableValue<Boolean> getEulaTickboxChecked() {
        return eulaTickboxChecked;
    }

    public ObservableValue<Boolean> getTermsTickboxChecked() {
        return termsTickboxChecked;
    }

    public ObservableValue<Boolean> getShowTickboxes() {
        return showTickboxes;
    }

    public ObservableValue<Boolean> getShowEmailTickbox() {
        return showEmailTickbox;
    }

    public ObservableValue<Boolean> getLoginAvailable() {
        return loginAvailable;
    }

    public ObservableValue<Boolean> getLoginDisabled() {
        return loginDisabled;
    }

    public ObservableValue<Boolean> getSignupAvailable() {
        return signupAvailable;
    }

    public ObservableValue<Boolean> getSignupDisabled() {
        return signupDisabled;
    }

    public ObservableValue<Boolean> getConfirmVisible() {
        return confirmVisible;
    }

    public ObservableValue<Boolean> getFieldsValid() {
        return fieldsValid;
    }

    public ObservableValue<Artist> getArtist() {
        return artist;
    }

    public LiveMap<View, Boolean> getFieldErrors() {
        return fieldErrors;
    }

    public View.OnClickListener getOnLoginDisabledClick() {
        return onLoginDisabledClick;
    }

    public void setOnLoginDisabledClick(View.OnClickListener listener) {
        onLoginDisabledClick = listener;
    }

    public View.OnClickListener getOnSignupDisabledClick() {
        return onSignupDisabledClick;
    }

    public void setOnSignupDisabledClick(View.OnClickListener listener) {
        onSignupDisabledClick = listener;
    }
}
