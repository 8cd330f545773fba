// Stand-in for the constraint-layout solver's Guideline widget, as the solver copy LayoutAnchor names it.
package unnamed;

public class Guideline extends Widget {
}
