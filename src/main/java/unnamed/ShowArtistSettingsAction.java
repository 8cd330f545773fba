/*
 * An RxJava callback that opens the artist settings screen for each emitted Artist, using the
 * activity and title given at construction. Message and action text are always null, because the
 * only constructor sets them that way.
 */
package unnamed;

import android.app.Activity;

import com.supapass.android.player.ui.SettingsActivity;
import com.supapass.kit.database.model.Artist;

import rx.functions.Action1;

public final class ShowArtistSettingsAction
        implements Action1 {
    private final Activity activity;
    private final String title;
    private final CharSequence message;
    private final CharSequence actionText;

    public ShowArtistSettingsAction(Activity activity, String title) {
        this.activity = activity;
        this.title = title;
        this.message = null;
        this.actionText = null;
    }

    @Override
    public final void call(Object artist) {
        // An emitted value that is not an Artist fails the cast with a ClassCastException.
        SettingsActivity.showArtistSettings(this.activity, this.title, this.message, this.actionText, (Artist) artist);
    }
}
