package android.databinding;

/**
 * The component the binding classes take; the app's bindings call only static adapters, so it has
 * no members.
 */
public interface DataBindingComponent {
}
