package com.supapass.android.player.ui;

import android.arch.lifecycle.MutableLiveData;

import unnamed.ObservableValue;

/**
 * What the sign-in screen shows: the step it is at, a status line, and the analytics opt-in
 * question with its answer (null while unanswered).
 */
public class LoginSignupActivityModel {
    private final ObservableValue<LoginSignupSyncActivity.SyncState> state = new ObservableValue<>(LoginSignupSyncActivity.SyncState.SHOWING_LOGIN_FIELDS);
    private final ObservableValue<String> statusText = new ObservableValue<>();
    private final MutableLiveData<Boolean> analyticsPromptEnabled = new MutableLiveData<>();
    private final MutableLiveData<Boolean> analyticsOptIn = new MutableLiveData<>();

    public ObservableValue<LoginSignupSyncActivity.SyncState> getState() {
        return state;
    }

    public ObservableValue<String> getStatusText() {
        return statusText;
    }

    public MutableLiveData<Boolean> getAnalyticsPromptEnabled() {
        return analyticsPromptEnabled;
    }

    public MutableLiveData<Boolean> getAnalyticsOptIn() {
        return analyticsOptIn;
    }
}
