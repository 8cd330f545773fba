// Stand-in for the constraint-layout solver's ConstraintWidgetContainer with the optimization flags ModeLayout checks.
package unnamed;

public class WidgetContainer extends ConstraintWidget {
    private int dimensionFlags;

    public boolean hasDimensionFlag(int flag) {
        return (dimensionFlags & flag) == flag;
    }
}
