package unnamed;

import android.databinding.BindingAdapter;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;

/**
 * Sets up the text fields of the log-in / sign-up form.
 */
public final class InputFieldAdapters {
    private InputFieldAdapters() {
    }

    /**
     * One line of text per field.
     */
    @BindingAdapter("setUpField")
    public static void setUpField(TextInputEditText field) {
        field.setSingleLine(true);
    }

    /**
     * The typed password is masked.
     */
    @BindingAdapter("setUpPasswordField")
    public static void setUpPasswordField(TextInputEditText field) {
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
}
