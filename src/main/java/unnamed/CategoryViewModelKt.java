/*
 * Holds the one shared logger that the category view model and listener code use for debug and
 * error messages.
 */
package unnamed;

public final class CategoryViewModelKt {
    private static final DebugLogger LOG = new DebugLogger("CategoryViewModel.kt");

    public static final DebugLogger getLog() {
        return LOG;
    }
}
