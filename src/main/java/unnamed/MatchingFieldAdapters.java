package unnamed;

import android.databinding.BindingAdapter;
import android.support.design.widget.TextInputEditText;

/**
 * Makes a field that repeats another, such as a password confirmation, take the same input as it.
 */
public final class MatchingFieldAdapters {
    private MatchingFieldAdapters() {
    }

    @BindingAdapter("matchingField")
    public static void setMatchingField(TextInputEditText field, TextInputEditText matchedField) {
        field.setInputType(matchedField.getInputType());
        field.setTransformationMethod(matchedField.getTransformationMethod());
    }
}
