// Stand-in for the constraint-layout solver's resolution node of one anchor, as the solver copy LayoutAnchor names it.
package unnamed;

public class ResolutionNode extends ResolutionAnchor {
    final LayoutAnchor anchor;

    public ResolutionNode(LayoutAnchor anchor) {
        this.anchor = anchor;
    }
}
