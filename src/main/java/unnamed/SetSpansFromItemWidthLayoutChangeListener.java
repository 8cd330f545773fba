/*
 * Recomputes a RecyclerView grid's span count on each layout change, using a fixed item width and
 * the view's new width, through ViewBindings.setSpansFromWidth. An item width of zero or less is
 * never passed on. Instead it is logged as an error with a stack trace.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

final class SetSpansFromItemWidthLayoutChangeListener
        implements View.OnLayoutChangeListener {
    private final float itemWidth;

    public SetSpansFromItemWidthLayoutChangeListener(float itemWidth) {
        this.itemWidth = itemWidth;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (ViewBindings.INSTANCE.getLogger().isDebugEnabled()) {
            ViewBindings.INSTANCE.getLogger();
            new StringBuilder("called with left: ").append(left).append(" and right ").append(right)
                    .append(", itemWidth: ").append(itemWidth);
        }
        if (view != null) {
            // Attaching this listener to anything but a RecyclerView throws ClassCastException on
            // the first layout change.
            RecyclerView gridView = (RecyclerView) view;
            if (itemWidth > 0) {
                // The width comes from the new bounds: for example, left 0 and right 1080 give
                // 1080. The old bounds are not used.
                ViewBindings.INSTANCE.setSpansFromWidth(gridView, itemWidth, right - left);
            } else if (ViewBindings.INSTANCE.getLogger().isErrorEnabled()) {
                ViewBindings.INSTANCE.getLogger().error("SetSpansFromItemWidthLayoutChangeListener().onLayoutChange()",
                        "called with itemWidth 0",
                        new Throwable());
            }
        }
    }
}
