package unnamed;

import android.databinding.ObservableArrayMap;

/**
 * An observable map that bindings register with, such as the form's field errors keyed by view.
 */
public class LiveMap<K, V> extends ObservableArrayMap<K, V> {
}
