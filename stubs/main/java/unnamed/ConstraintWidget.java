// Stand-in for the constraint-layout solver's ConstraintWidget with the anchors and calls of the solver copy ModeLayout.
package unnamed;

public class ConstraintWidget extends Widget {
    public enum DimensionBehaviour {
        FIXED, WRAP_CONTENT, MATCH_CONSTRAINT, MATCH_PARENT
    }

    public final LayoutAnchor left = new LayoutAnchor(this, LayoutAnchor.AnchorType.LEFT);
    public final LayoutAnchor top = new LayoutAnchor(this, LayoutAnchor.AnchorType.TOP);
    public final LayoutAnchor right = new LayoutAnchor(this, LayoutAnchor.AnchorType.RIGHT);
    public final LayoutAnchor bottom = new LayoutAnchor(this, LayoutAnchor.AnchorType.BOTTOM);
    public final LayoutAnchor[] anchors = {left, top, right, bottom};
    private DimensionBehaviour horizontalDimensionBehaviour = DimensionBehaviour.FIXED;
    private DimensionBehaviour verticalDimensionBehaviour = DimensionBehaviour.FIXED;

    public DimensionBehaviour getHorizontalDimensionBehaviour() {
        return horizontalDimensionBehaviour;
    }

    public DimensionBehaviour getVerticalDimensionBehaviour() {
        return verticalDimensionBehaviour;
    }

    public boolean isAllowedInHelper() {
        return getVisibility() != android.view.View.GONE;
    }

    /**
     * Resets only the anchors; the solver's reset also clears the widget's position, size, parent
     * and dimension behaviours.
     */
    public void reset() {
        for (LayoutAnchor anchor : anchors) {
            anchor.reset();
        }
    }
}
