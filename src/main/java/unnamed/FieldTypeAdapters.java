package unnamed;

import android.databinding.BindingAdapter;
import android.support.design.widget.TextInputEditText;
import android.text.InputType;

/**
 * Gives a form field the keyboard of its kind of content.
 */
public final class FieldTypeAdapters {
    private FieldTypeAdapters() {
    }

    /**
     * "email" asks for an e-mail address keyboard; other types leave the field as it is.
     */
    @BindingAdapter("fieldType")
    public static void setFieldType(TextInputEditText field, String fieldType) {
        if ("email".equals(fieldType)) {
            field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
    }
}
