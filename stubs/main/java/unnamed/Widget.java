// Stand-in for the constraint-layout solver's widget (ConstraintWidget), as the solver copy LayoutAnchor names it.
package unnamed;

import android.view.View;

public class Widget {
    private int visibility = View.VISIBLE;
    private String debugName;

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public boolean hasBaseline() {
        return false;
    }

    public String getDebugName() {
        return debugName;
    }
}
