/*
 * An RxJava callback that shows the error settings screen for each emitted Throwable, using the
 * activity and title given at construction. Message and action text are always null, because the
 * only constructor sets them so.
 */
package unnamed;

import android.app.Activity;

import com.supapass.android.player.ui.SettingsActivity;

import rx.functions.Action1;

public final class ShowErrorSettingsAction
        implements Action1 {
    private final Activity activity;
    private final String title;
    private final CharSequence message;
    private final CharSequence actionText;

    public ShowErrorSettingsAction(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
        this.message = null;
        this.actionText = null;
    }

    @Override
    public final void call(Object error) {
        // An emitted value that is not a Throwable fails the cast.
        SettingsActivity.showError(this.activity, this.title, this.message, this.actionText, (Throwable) error);
    }
}
