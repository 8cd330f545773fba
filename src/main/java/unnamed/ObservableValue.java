package unnamed;

import android.databinding.ObservableField;

/**
 * An observable field that bindings register with; getValue and setValue are the same as get and set.
 */
public class ObservableValue<T> extends ObservableField<T> {
    public ObservableValue() {
    }

    public ObservableValue(T value) {
        super(value);
    }

    public T getValue() {
        return get();
    }

    public void setValue(T value) {
        set(value);
    }
}
