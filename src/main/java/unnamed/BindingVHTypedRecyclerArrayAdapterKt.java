/*
 * Holds one static DebugLogger that BindingVHTypedRecyclerArrayAdapter reads through getLog()
 * while inflating item views.
 */
package unnamed;

public final class BindingVHTypedRecyclerArrayAdapterKt {
  private static final DebugLogger LOG = new DebugLogger("BindingVHTypedRecyclerArrayAdapter.kt");

  public static final DebugLogger getLog() {
    return LOG;
  }
}
