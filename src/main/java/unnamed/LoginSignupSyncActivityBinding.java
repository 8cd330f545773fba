/*
 * Ties a sign-up, log-in and sync screen to an activity variable (id 1) and a view-model variable
 * (id 34), and to five observable values read from them: the state, the status text, two analytics
 * LiveData values, and the activity's buttons-enabled value. Setting a variable, or a change in an
 * observed value, ORs a bit into mDirtyFlags and asks for a rebind. executeBindings then takes and
 * clears the flags under the lock, derives view visibilities from the current SyncState, and
 * writes only the views whose source bits were dirty. Button taps return through onClick, which
 * forwards them to the activity when one is set.
 */
package unnamed;

import android.arch.lifecycle.LiveData;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.supapass.android.player.creativetrade.R;
import com.supapass.android.player.ui.LoginSignupActivityModel;
import com.supapass.android.player.ui.LoginSignupSyncActivity;

public final class LoginSignupSyncActivityBinding extends ViewDataBinding implements BindingClickListener.ClickCallback {
    
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Views in slots 11 to 14 are found only by id and are never bound, which is why the
     * constructor does not clear their tags as it does for slots 0 to 10.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * The -1 is overwritten by invalidateAll in the constructor before any bind can run.
     */
    private long mDirtyFlags = -1L;
    public final TextView analyticsText;
    public final ConstraintLayout insideScrollLayout;
    public final TextView logInErrorText;
    /**
     * Click listeners are built once in the constructor; executeBindings attaches them only on a
     * full invalidation (bit 0x80).
     */
    private final View.OnClickListener mCallback64;
    private final View.OnClickListener mCallback65;
    private final View.OnClickListener mCallback66;
    public final ProgressBar progressBar;
    public final FrameLayout progressFrame;
    public final AppCompatImageView logoImage;
    /**
     * Set through setVariable id 1 or setActivity. A null activity leaves the retry button
     * disabled, because a missing buttons-enabled value unboxes to false, and it makes taps do
     * nothing.
     */
    private LoginSignupSyncActivity mActivity;
    public final TextView signUpMessage;
    public final ConstraintLayout rootLayout;
    public final TextView signUpErrorText;
    /**
     * With a null view model, the state and status text read as null. A null state matches no
     * SyncState, so every state-driven view, statusMessage and syncStatusLayout are set GONE.
     */
    private LoginSignupActivityModel mViewModel;
    public final ConstraintLayout syncStatusLayout;
    public final AppCompatButton signUpButton;
    public final AppCompatButton retryButton;
    public final Toolbar toolbar;
    public final TextView statusMessage;
    public final AppCompatButton logInButton;
    
    static {
        sIncludes = null;
        (sViewsWithIds = new SparseIntArray()).put(R.id.inside_scroll_layout, 11);
        LoginSignupSyncActivityBinding.sViewsWithIds.put(R.id.logo_image, 12);
        LoginSignupSyncActivityBinding.sViewsWithIds.put(R.id.analytics_text, 13);
        LoginSignupSyncActivityBinding.sViewsWithIds.put(R.id.toolbar, 14);
    }
    
    public LoginSignupSyncActivityBinding(final DataBindingComponent dataBindingComponent, final View view) {
        // The 5 is the number of observable slots; local ids 0 to 4 match the cases in onFieldChange and the
        // updateRegistration calls.
        super(dataBindingComponent, view, 5);
        // The 15-slot array holds the root at 0, the bound views at 1 to 10 and the id-only views
        // at 11 to 14.
        final Object[] a = mapBindings(dataBindingComponent, view, 15, LoginSignupSyncActivityBinding.sIncludes, LoginSignupSyncActivityBinding.sViewsWithIds);
        this.syncStatusLayout = (ConstraintLayout)a[2];
        this.syncStatusLayout.setTag((Object)null);
        this.analyticsText = (TextView)a[13];
        this.signUpButton = (AppCompatButton)a[3];
        this.signUpButton.setTag((Object)null);
        this.logInButton = (AppCompatButton)a[4];
        this.logInButton.setTag((Object)null);
        this.retryButton = (AppCompatButton)a[9];
        this.retryButton.setTag((Object)null);
        this.insideScrollLayout = (ConstraintLayout)a[11];
        this.rootLayout = (ConstraintLayout)a[0];
        this.rootLayout.setTag((Object)null);
        this.progressFrame = (FrameLayout)a[1];
        this.progressFrame.setTag((Object)null);
        this.logoImage = (AppCompatImageView)a[12];
        this.progressBar = (ProgressBar)a[5];
        this.progressBar.setTag((Object)null);
        this.toolbar = (Toolbar)a[14];
        this.signUpMessage = (TextView)a[7];
        this.signUpMessage.setTag((Object)null);
        this.statusMessage = (TextView)a[10];
        this.statusMessage.setTag((Object)null);
        this.logInErrorText = (TextView)a[6];
        this.logInErrorText.setTag((Object)null);
        this.signUpErrorText = (TextView)a[8];
        this.signUpErrorText.setTag((Object)null);
        setRootTag(view);
        // The numbers 1 to 3 given here match the cases in onClick. executeBindings attaches
        // mCallback65 (1) to signUpButton, mCallback64 (2) to logInButton and mCallback66 (3) to
        // retryButton.
        this.mCallback64 = new BindingClickListener(this, 2);
        this.mCallback65 = new BindingClickListener(this, 1);
        this.mCallback66 = new BindingClickListener(this, 3);
        this.invalidateAll();
    }
    
    @Override
    public void invalidateAll() {
        synchronized (this) {
            // 0x80 is the full-invalidate bit. Every mask tested against source bits in
            // executeBindings includes it, so the next bind recomputes every expression and also
            // attaches the click listeners. Plain assignment loses no pending bits, since 0x80
            // already stands for all of them.
            this.mDirtyFlags = 128L;
        }
        this.requestRebind();
    }
    
    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }
    
    @Override
    public final boolean setVariable(final int n, final Object o) {
        // Returns false for any id other than 1 (activity) or 34 (view model). A matching id casts
        // o, so a value of the wrong type throws ClassCastException.
        boolean b = true;
        if (1 == n) {
            this.setActivity((LoginSignupSyncActivity)o);
        }
        else if (34 == n) {
            this.setViewModel((LoginSignupActivityModel)o);
        }
        else {
            b = false;
        }
        return b;
    }
    
    public final void setActivity(final LoginSignupSyncActivity mActivity) {
        // Bit 0x20 is only in mask 0xA8, so a new activity makes the next bind re-read the
        // buttons-enabled value and move slot 3's registration to it; no visibility depends on the
        // activity.
        this.mActivity = mActivity;
        synchronized (this) {
            this.mDirtyFlags |= 0x20L;
        }
        this.notifyPropertyChanged(1);
        super.requestRebind();
    }
    
    public final void setViewModel(final LoginSignupActivityModel mViewModel) {
        // Bit 0x40 is in masks 0xD7, 0xD3, 0xC1 and 0xC4, so a new view model recomputes every
        // state, status-text and analytics expression. It re-registers slots 0 and 2, and slots 1
        // and 4 whenever their branches run.
        this.mViewModel = mViewModel;
        synchronized (this) {
            this.mDirtyFlags |= 0x40L;
        }
        this.notifyPropertyChanged(34);
        super.requestRebind();
    }
    
    @Override
    protected final boolean onFieldChange(int n, Object object, int n2) {
        // Slot numbers come from the registration calls in executeBindings: 0 is the state, 1 the
        // analytics opt-in LiveData, 2 the status text, 3 the activity's buttons-enabled value and
        // 4 the analytics prompt LiveData. Each slot maps to one dirty bit, 0x1 to 0x10 in that
        // order.
        switch (n) {
            case 0: {
                return this.onChangeViewModelState(n2);
            }
            case 1: {
                return this.onChangeViewModelSignedIn(n2);
            }
            case 2: {
                return this.onChangeViewModelStatusText(n2);
            }
            case 3: {
                return this.onChangeActivityButtonsEnabled(n2);
            }
            case 4: {
                return this.onChangeViewModelFlag(n2);
            }
            default: {
                return false;
            }
        }
    }
    
    private boolean onChangeViewModelState(final int n) {
        // Only field id 0, a change of the whole value, marks the bit. Any other field id returns
        // false and leaves the flags unchanged; the four handlers below follow the same rule.
        if (n == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }
    
    private boolean onChangeViewModelSignedIn(final int n) {
        // Bit 0x2 falls in masks 0xD7 and 0xD3 but not 0xC1, so an opt-in change reruns only the
        // analytics and sync-status chain.
        if (n == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x2L;
                return true;
            }
        }
        return false;
    }
    
    private boolean onChangeViewModelStatusText(final int n) {
        // Bit 0x4 is only in 0xD7 and 0xC4. The state branch is skipped, so a status-text change
        // refreshes statusMessage and nothing else.
        if (n == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x4L;
                return true;
            }
        }
        return false;
    }
    
    private boolean onChangeActivityButtonsEnabled(final int n) {
        // Bit 0x8 is only in mask 0xA8, which touches just retryButton's enabled state.
        if (n == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x8L;
                return true;
            }
        }
        return false;
    }
    
    private boolean onChangeViewModelFlag(final int n) {
        // Bit 0x10 falls in the 0xD3 masks, recomputing the analytics prompt and the sync-status
        // layout.
        if (n == 0) {
            synchronized (this) {
                this.mDirtyFlags |= 0x10L;
                return true;
            }
        }
        return false;
    }
    
    // Each dirty-flag bit marks a source or an intermediate expression that has to be re-evaluated.
    @Override
    protected final void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // Flags are copied and cleared in one locked step. A change that arrives during the
            // bind therefore sets fresh bits for the next pass instead of being wiped out.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        final LoginSignupSyncActivity mActivity = this.mActivity;
        final LoginSignupActivityModel mViewModel = this.mViewModel;
        boolean retryEnabled;
        // 0xA8 is full (0x80), activity (0x20) and buttons-enabled (0x8). The value is registered
        // on slot 3 so that later changes reach onFieldChange, and safeUnbox turns a missing value
        // into false.
        if ((dirtyFlags & 0xA8L) != 0L) {
            ObservableValue<Boolean> buttonsEnabled;
            if (mActivity != null) {
                buttonsEnabled = mActivity.getButtonsEnabled();
            }
            else {
                buttonsEnabled = null;
            }
            updateRegistration(3, buttonsEnabled);
            retryEnabled = ViewDataBinding.safeUnbox(buttonsEnabled != null ? buttonsEnabled.get() : null);
        }
        else {
            retryEnabled = false;
        }
        int signUpMessageVisibility;
        int statusMessageVisibility;
        boolean signingUp;
        String statusText;
        boolean showingSignupFields;
        boolean syncFailed;
        LoginSignupSyncActivity.SyncState syncState;
        boolean syncing;
        int logInErrorTextVisibility;
        boolean waitingForAnalyticsOptIn;
        boolean loggingIn;
        // 0xD7 covers every view-model source. Values skipped in a branch keep placeholder
        // defaults that are never written to a view, since each setter at the end tests the same
        // mask that guarded its value.
        if ((dirtyFlags & 0xD7L) != 0L) {
            // 0xD3 is 0xD7 without the status text. The state is read whenever the analytics chain
            // reruns, not only when the state itself changed.
            if ((dirtyFlags & 0xD3L) != 0L) {
                ObservableValue<LoginSignupSyncActivity.SyncState> stateValue;
                if (mViewModel != null) {
                    stateValue = mViewModel.getState();
                }
                else {
                    stateValue = null;
                }
                updateRegistration(0, stateValue);
                if (stateValue != null) {
                    syncState = stateValue.get();
                }
                else {
                    syncState = null;
                }
                // 0xC1 is full, view model and state; only these bits require the per-state
                // booleans that feed the six state-driven views.
                final long stateFlags = dirtyFlags & 0xC1L;
                if (stateFlags != 0L) {
                    syncFailed = syncState == LoginSignupSyncActivity.SyncState.SYNC_FAILED;
                    signingUp = syncState == LoginSignupSyncActivity.SyncState.SIGNING_UP;
                    loggingIn = syncState == LoginSignupSyncActivity.SyncState.LOGGING_IN;
                    showingSignupFields = syncState == LoginSignupSyncActivity.SyncState.SHOWING_SIGNUP_FIELDS;
                    syncing = syncState == LoginSignupSyncActivity.SyncState.SYNCING;
                    if (stateFlags != 0L) {
                        // These extra bits record which side of an || was taken, so a later
                        // right-hand test runs only when the left side was false. For example,
                        // 0x1000 means the state is not SYNC_FAILED, which lets the USER_FAILED
                        // test below run.
                        if (syncFailed) {
                            dirtyFlags |= 0x2000L;
                        }
                        else {
                            dirtyFlags |= 0x1000L;
                        }
                    }
                    if ((dirtyFlags & 0xC1L) != 0L) {
                        if (signingUp) {
                            dirtyFlags = dirtyFlags | 0x80000000L | 0x80000000000L;
                        }
                        else {
                            dirtyFlags = dirtyFlags | 0x40000000L | 0x40000000000L;
                        }
                    }
                    if ((dirtyFlags & 0xC1L) != 0L) {
                        if (loggingIn) {
                            dirtyFlags |= 0x8000000000L;
                        }
                        else {
                            dirtyFlags |= 0x4000000000L;
                        }
                    }
                    if ((dirtyFlags & 0xC1L) != 0L) {
                        if (showingSignupFields) {
                            dirtyFlags |= 0x20000000000L;
                        }
                        else {
                            dirtyFlags |= 0x10000000000L;
                        }
                    }
                    if ((dirtyFlags & 0xC1L) != 0L) {
                        if (syncing) {
                            dirtyFlags |= 0x2000000000L;
                        }
                        else {
                            dirtyFlags |= 0x1000000000L;
                        }
                    }
                    // logInErrorText is shown only while the state is SIGNING_UP, and
                    // signUpMessage only while it is LOGGING_IN.
                    logInErrorTextVisibility = signingUp ? View.VISIBLE : View.GONE;
                    if (loggingIn) {
                        signUpMessageVisibility = View.VISIBLE;
                    }
                    else {
                        signUpMessageVisibility = View.GONE;
                    }
                }
                else {
                    // Reached when only an analytics LiveData changed (0x2 or 0x10 without 0x1,
                    // 0x40 or 0x80). The state-driven views are not rewritten then, so these
                    // placeholders never reach a view.
                    signingUp = false;
                    loggingIn = false;
                    showingSignupFields = false;
                    syncFailed = false;
                    syncing = false;
                    logInErrorTextVisibility = View.VISIBLE;
                    signUpMessageVisibility = View.VISIBLE;
                }
                // Computed whenever the state is read, because the analytics chain needs it even
                // when 0xC1 is clear.
                waitingForAnalyticsOptIn = syncState == LoginSignupSyncActivity.SyncState.SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN;
                if ((dirtyFlags & 0xD3L) != 0L) {
                    // 0x100000000 marks that the state is not waiting for opt-in, which lets the
                    // SYNCING test further down run as the right side of waitingForAnalyticsOptIn
                    // || syncing.
                    dirtyFlags = waitingForAnalyticsOptIn ? dirtyFlags | 0x200000000L : dirtyFlags | 0x100000000L;
                }
            }
            else {
                signingUp = false;
                loggingIn = false;
                showingSignupFields = false;
                syncFailed = false;
                syncState = null;
                syncing = false;
                logInErrorTextVisibility = View.VISIBLE;
                waitingForAnalyticsOptIn = false;
                signUpMessageVisibility = View.VISIBLE;
            }
            // 0xC4 is full, view model and status text.
            final long statusFlags = dirtyFlags & 0xC4L;
            if (statusFlags != 0L) {
                ObservableValue<String> statusTextValue;
                if (mViewModel != null) {
                    statusTextValue = mViewModel.getStatusText();
                }
                else {
                    statusTextValue = null;
                }
                updateRegistration(2, statusTextValue);
                if (statusTextValue != null) {
                    statusText = statusTextValue.get();
                }
                else {
                    statusText = null;
                }
                // A null text hides statusMessage, whether it comes from a null view model, a null
                // observable or a null value. An empty string still shows it.
                final boolean noStatusText = statusText == null;
                if (statusFlags != 0L) {
                    dirtyFlags = noStatusText ? dirtyFlags | 0x80000L : dirtyFlags | 0x40000L;
                }
                statusMessageVisibility = noStatusText ? View.GONE : View.VISIBLE;
            }
            else {
                statusMessageVisibility = View.VISIBLE;
                statusText = null;
            }
        }
        else {
            signUpMessageVisibility = View.VISIBLE;
            statusMessageVisibility = View.VISIBLE;
            signingUp = false;
            statusText = null;
            showingSignupFields = false;
            syncFailed = false;
            syncState = null;
            syncing = false;
            logInErrorTextVisibility = View.VISIBLE;
            waitingForAnalyticsOptIn = false;
            loggingIn = false;
        }
        boolean busy;
        final long busyFlags = dirtyFlags & 0xC1L;
        if (busyFlags != 0L) {
            // A sign-up or log-in in progress; this is combined with syncing below to decide
            // progressBar.
            busy = loggingIn || signingUp;
            if (busyFlags != 0L) {
                dirtyFlags = busy ? dirtyFlags | 0x2000000000000L : dirtyFlags | 0x1000000000000L;
            }
        }
        else {
            busy = false;
        }
        // failed ends up as SYNC_FAILED || USER_FAILED. The USER_FAILED test runs only when bit
        // 0x1000 shows the state was not SYNC_FAILED, and syncFailed is folded in further down.
        boolean failed = (dirtyFlags & 0x1000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.USER_FAILED;
        // Recomputes syncing for the analytics chain, because when 0xC1 is clear the earlier value
        // is only the false placeholder. Example: a prompt change alone (0x10) while the state is
        // SYNCING skips the per-state block, yet still gets syncing = true here.
        if ((dirtyFlags & 0x100000000L) != 0L) {
            syncing = syncState == LoginSignupSyncActivity.SyncState.SYNCING;
            if ((dirtyFlags & 0xC1L) != 0L) {
                if (syncing) {
                    dirtyFlags |= 0x2000000000L;
                }
                else {
                    dirtyFlags |= 0x1000000000L;
                }
            }
        }
        // showingFields becomes SHOWING_SIGNUP_FIELDS || SHOWING_LOGIN_FIELDS in the same way,
        // through bit 0x10000000000.
        boolean showingFields = (dirtyFlags & 0x10000000000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.SHOWING_LOGIN_FIELDS;
        final long failedFlags = dirtyFlags & 0xC1L;
        int retryButtonVisibility;
        if (failedFlags != 0L) {
            if (syncFailed) {
                failed = true;
            }
            if (showingSignupFields) {
                showingFields = true;
            }
            if (failedFlags != 0L) {
                if (failed) {
                    dirtyFlags |= 0x20000000L;
                }
                else {
                    dirtyFlags |= 0x10000000L;
                }
            }
            if ((dirtyFlags & 0xC1L) != 0L) {
                if (showingFields) {
                    dirtyFlags |= 0x8000000L;
                }
                else {
                    dirtyFlags |= 0x4000000L;
                }
            }
            // retryButton is visible only for SYNC_FAILED and USER_FAILED.
            retryButtonVisibility = failed ? View.VISIBLE : View.GONE;
        }
        else {
            retryButtonVisibility = View.VISIBLE;
            showingFields = false;
        }
        final long analyticsFlags = dirtyFlags & 0xD3L;
        boolean analyticsState;
        if (analyticsFlags != 0L) {
            // analyticsState is waitingForAnalyticsOptIn || syncing; its bit 0x800000 then allows
            // the prompt LiveData to be read.
            if (waitingForAnalyticsOptIn) {
                analyticsState = true;
            }
            else {
                analyticsState = syncing;
            }
            if (analyticsFlags != 0L) {
                if (analyticsState) {
                    dirtyFlags |= 0x800000L;
                }
                else {
                    dirtyFlags |= 0x400000L;
                }
            }
        }
        else {
            analyticsState = false;
        }
        boolean showAnalytics;
        // The prompt LiveData is registered on slot 4 only when analyticsState is true, so it is
        // first observed once the state reaches SYNCING or the opt-in wait. A null or false value
        // counts as not enabled.
        if ((dirtyFlags & 0x800000L) != 0L) {
            LiveData<Boolean> analyticsPromptEnabled;
            if (mViewModel != null) {
                analyticsPromptEnabled = mViewModel.getAnalyticsPromptEnabled();
            }
            else {
                analyticsPromptEnabled = null;
            }
            updateLiveDataRegistration(4, analyticsPromptEnabled);
            final Boolean promptEnabled = analyticsPromptEnabled != null ? analyticsPromptEnabled.getValue() : null;
            showAnalytics = Boolean.TRUE.equals(promptEnabled);
        }
        else {
            showAnalytics = false;
        }
        // callingUser is tested only when bit 0x1000000000 shows the state is not SYNCING. It
        // feeds signUpErrorText here and progressBar further down.
        boolean callingUser = (dirtyFlags & 0x1000000000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.CALLING_USER;
        // loginIncorrect is tested only when showingFields was false, and it becomes showingFields
        // || LOGIN_INCORRECT below; this starts the chain that decides progressFrame.
        boolean loginIncorrect = (dirtyFlags & 0x4000000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.LOGIN_INCORRECT;
        final long progressFlags = dirtyFlags & 0xC1L;
        boolean progressState;
        if (progressFlags != 0L) {
            // progressState is loggingIn || signingUp || syncing.
            if (busy) {
                progressState = true;
            }
            else {
                progressState = syncing;
            }
            if (progressFlags != 0L) {
                dirtyFlags = progressState ? dirtyFlags | 0x20000L : dirtyFlags | 0x10000L;
            }
        }
        else {
            progressState = false;
        }
        final long showAnalyticsFlags = dirtyFlags & 0xD3L;
        if (showAnalyticsFlags != 0L) {
            // showAnalytics becomes analyticsState && prompt enabled.
            if (!analyticsState) {
                showAnalytics = false;
            }
            if (showAnalyticsFlags != 0L) {
                dirtyFlags = showAnalytics ? dirtyFlags | 0x2000000L : dirtyFlags | 0x1000000L;
            }
        }
        else {
            showAnalytics = false;
        }
        final long errorFlags = dirtyFlags & 0xC1L;
        int signUpErrorTextVisibility;
        if (errorFlags != 0L) {
            if (showingFields) {
                loginIncorrect = true;
            }
            final boolean syncingOrCallingUser;
            if (syncing) {
                syncingOrCallingUser = true;
            }
            else {
                syncingOrCallingUser = callingUser;
            }
            if (errorFlags != 0L) {
                if (loginIncorrect) {
                    dirtyFlags |= 0x800L;
                }
                else {
                    dirtyFlags |= 0x400L;
                }
            }
            if ((dirtyFlags & 0xC1L) != 0L) {
                dirtyFlags = syncingOrCallingUser ? dirtyFlags | 0x200000000000L : dirtyFlags | 0x100000000000L;
            }
            // signUpErrorText is visible only for SYNCING and CALLING_USER.
            signUpErrorTextVisibility = syncingOrCallingUser ? View.VISIBLE : View.GONE;
        }
        else {
            signUpErrorTextVisibility = View.VISIBLE;
            loginIncorrect = false;
        }
        boolean showProgressFrame = true;
        boolean optInMissing;
        // The opt-in LiveData is read and registered on slot 1 only when showAnalytics is true.
        // optInMissing is true only for a null value, so a stored true or false both count as
        // answered.
        if ((dirtyFlags & 0x2000000L) != 0L) {
            LiveData<Boolean> analyticsOptIn;
            if (mViewModel != null) {
                analyticsOptIn = mViewModel.getAnalyticsOptIn();
            }
            else {
                analyticsOptIn = null;
            }
            updateLiveDataRegistration(1, analyticsOptIn);
            optInMissing = (analyticsOptIn != null ? analyticsOptIn.getValue() : null) == null;
        }
        else {
            optInMissing = false;
        }
        // callingUser is reused for progressBar as progressState || CALLING_USER; the CALLING_USER
        // test runs only when bit 0x10000 shows progressState was false. progressBar therefore
        // shows for LOGGING_IN, SIGNING_UP, SYNCING and CALLING_USER.
        if ((dirtyFlags & 0x10000L) != 0L) {
            callingUser = syncState == LoginSignupSyncActivity.SyncState.CALLING_USER;
        }
        // The chain extends loginIncorrect with || SIGNUP_EXISTS, then || SIGNUP_SERVER_ERROR,
        // then || LOGIN_SERVER_ERROR, then || EULA_REQUIRED. Each state test runs only if the bit
        // set after the previous step shows that step was false.
        boolean signupExists = (dirtyFlags & 0x400L) != 0L && syncState == LoginSignupSyncActivity.SyncState.SIGNUP_EXISTS;
        final long progressBarFlags = dirtyFlags & 0xC1L;
        int progressBarVisibility;
        if (progressBarFlags != 0L) {
            if (loginIncorrect) {
                signupExists = true;
            }
            if (progressState) {
                callingUser = true;
            }
            if (progressBarFlags != 0L) {
                if (signupExists) {
                    dirtyFlags |= 0x200000L;
                }
                else {
                    dirtyFlags |= 0x100000L;
                }
            }
            if ((dirtyFlags & 0xC1L) != 0L) {
                if (callingUser) {
                    dirtyFlags |= 0x200L;
                }
                else {
                    dirtyFlags |= 0x100L;
                }
            }
            progressBarVisibility = callingUser ? View.VISIBLE : View.GONE;
        }
        else {
            progressBarVisibility = View.VISIBLE;
            signupExists = false;
        }
        final long syncStatusFlags = dirtyFlags & 0xD3L;
        int syncStatusLayoutVisibility;
        if (syncStatusFlags != 0L) {
            // syncStatusLayout is visible only when all three hold: the state is SYNCING or
            // SYNC_SUCCESS_WAITING_FOR_ANALYTICS_OPT_IN, the prompt LiveData holds true, and the
            // opt-in LiveData holds null.
            if (!showAnalytics) {
                optInMissing = false;
            }
            if (syncStatusFlags != 0L) {
                dirtyFlags = optInMissing ? dirtyFlags | 0x8000000000000L : dirtyFlags | 0x4000000000000L;
            }
            if (!optInMissing) {
                syncStatusLayoutVisibility = View.GONE;
            }
            else {
                syncStatusLayoutVisibility = View.VISIBLE;
            }
        }
        else {
            syncStatusLayoutVisibility = View.VISIBLE;
        }
        boolean signupServerError = (dirtyFlags & 0x100000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.SIGNUP_SERVER_ERROR;
        final long signupServerErrorFlags = dirtyFlags & 0xC1L;
        if (signupServerErrorFlags != 0L) {
            if (signupExists) {
                signupServerError = true;
            }
            if (signupServerErrorFlags != 0L) {
                dirtyFlags = signupServerError ? dirtyFlags | 0x800000000000L : dirtyFlags | 0x400000000000L;
            }
        }
        else {
            signupServerError = false;
        }
        boolean loginServerError = (dirtyFlags & 0x400000000000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.LOGIN_SERVER_ERROR;
        final long loginServerErrorFlags = dirtyFlags & 0xC1L;
        if (loginServerErrorFlags != 0L) {
            if (signupServerError) {
                loginServerError = true;
            }
            if (loginServerErrorFlags != 0L) {
                dirtyFlags = loginServerError ? dirtyFlags | 0x8000L : dirtyFlags | 0x4000L;
            }
        }
        else {
            loginServerError = false;
        }
        final boolean eulaRequired = (dirtyFlags & 0x4000L) != 0L && syncState == LoginSignupSyncActivity.SyncState.EULA_REQUIRED;
        final long progressFrameFlags = dirtyFlags & 0xC1L;
        int progressFrameVisibility;
        if (progressFrameFlags != 0L) {
            // progressFrame ends up visible for SHOWING_SIGNUP_FIELDS, SHOWING_LOGIN_FIELDS,
            // LOGIN_INCORRECT, SIGNUP_EXISTS, SIGNUP_SERVER_ERROR, LOGIN_SERVER_ERROR and
            // EULA_REQUIRED, and gone for any other state or a null one.
            if (!loginServerError) {
                showProgressFrame = eulaRequired;
            }
            if (progressFrameFlags != 0L) {
                dirtyFlags = showProgressFrame ? dirtyFlags | 0x800000000L : dirtyFlags | 0x400000000L;
            }
            if (!showProgressFrame) {
                progressFrameVisibility = View.GONE;
            }
            else {
                progressFrameVisibility = View.VISIBLE;
            }
        }
        else {
            progressFrameVisibility = View.VISIBLE;
        }
        if ((dirtyFlags & 0xD3L) != 0L) {
            this.syncStatusLayout.setVisibility(syncStatusLayoutVisibility);
        }
        // The listeners are final fields, so they are attached only on a full invalidation.
        if ((dirtyFlags & 0x80L) != 0L) {
            this.signUpButton.setOnClickListener(this.mCallback65);
            this.logInButton.setOnClickListener(this.mCallback64);
            this.retryButton.setOnClickListener(this.mCallback66);
        }
        // All six of these views depend only on the state, so they are written whenever the full,
        // view-model or state bits were dirty.
        if ((dirtyFlags & 0xC1L) != 0L) {
            this.retryButton.setVisibility(retryButtonVisibility);
            this.progressFrame.setVisibility(progressFrameVisibility);
            this.progressBar.setVisibility(progressBarVisibility);
            this.signUpMessage.setVisibility(signUpMessageVisibility);
            this.logInErrorText.setVisibility(logInErrorTextVisibility);
            this.signUpErrorText.setVisibility(signUpErrorTextVisibility);
        }
        if ((dirtyFlags & 0xA8L) != 0L) {
            // The enabled state comes only from the activity's buttons-enabled value, separately
            // from the state-driven visibility set above.
            this.retryButton.setEnabled(retryEnabled);
        }
        if ((dirtyFlags & 0xC4L) != 0L) {
            this.statusMessage.setVisibility(statusMessageVisibility);
            TextViewBindingAdapter.setText(this.statusMessage, statusText);
        }
    }
    
    @Override
    public final void onClick(final int n, final View view) {
        // Case 1 (signUpButton) passes true and case 2 (logInButton) passes false to the same
        // activity method; case 3 (retryButton) passes the tapped view. With no activity set, a
        // tap does nothing.
        switch (n) {
            case 1: {
                final LoginSignupSyncActivity mActivity = this.mActivity;
                if (mActivity != null) {
                    mActivity.onClickSignUpOrLogIn(true);
                    return;
                }
                break;
            }
            case 2: {
                final LoginSignupSyncActivity mActivity = this.mActivity;
                if (mActivity != null) {
                    mActivity.onClickSignUpOrLogIn(false);
                    return;
                }
                break;
            }
            case 3: {
                final LoginSignupSyncActivity mActivity = this.mActivity;
                if (mActivity != null) {
                    mActivity.onClickRetry(view);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
}
