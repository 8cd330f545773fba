/*
 * A data-binding adapter for showError on a TextInputEditText. It climbs the view parents to the
 * nearest TextInputLayout and sets or clears that layout's error text.
 */
package unnamed;

import android.databinding.BindingAdapter;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.view.ViewParent;

import com.supapass.android.player.creativetrade.R;

/**
 * Shows or clears the error of a form field on the TextInputLayout that holds it.
 */
public final class FieldErrorAdapters {
    private FieldErrorAdapters() {
    }

    @BindingAdapter("showError")
    public static void setShowError(TextInputEditText field, boolean showError) {
        ViewParent parent = field.getParent();
        while (parent != null && !(parent instanceof TextInputLayout)) {
            parent = parent.getParent();
        }
        // A field with no TextInputLayout above it is left unchanged. false clears the error by
        // setting null.
        if (parent != null) {
            ((TextInputLayout) parent).setError(showError ? field.getResources().getString(R.string.login_signup_field_invalid) : null);
        }
    }
}
