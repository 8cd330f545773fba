// Stand-in for the constraint-layout solver's Helper widget: the children that the solver copy ModeLayout lines up.
package unnamed;

public class LayoutHelper extends ConstraintWidget {
    protected ConstraintWidget[] children = new ConstraintWidget[4];
    protected int childCount;
    protected ConstraintWidget container;

    public void add(ConstraintWidget widget) {
        if (childCount == children.length) {
            children = java.util.Arrays.copyOf(children, childCount * 2);
        }
        children[childCount++] = widget;
    }

    public ConstraintWidget getWidget() {
        return container;
    }

    public void layoutItems(int orientation) {
    }

    public void applyMode() {
    }

    public void layoutChildren(LinearSystem system) {
    }
}
