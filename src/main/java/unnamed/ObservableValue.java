package unnamed;

import android.databinding.ObservableField;

/**
 * An observable field that bindings register with.
 */
public class ObservableValue<T> extends ObservableField<T> {
    public ObservableValue() {
    }

    public ObservableValue(T value) {
        super(value);
    }
}
