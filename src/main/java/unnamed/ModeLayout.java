/*
 * Constraint-layout helper that places one of its own edges at the extreme of the matching edge
 * across its children, with mode choosing the edge: 0 left, 1 top, 2 right, 3 bottom. layoutItems
 * collects each included child's resolution node for that edge into pendingItems and links it to
 * the helper's node. applyMode must run after that: it takes the smallest child value for modes 0
 * and 2 or the largest for modes 1 and 3, and resolves the helper's edge there. layoutChildren
 * expresses the same ordering as solver constraints. showAll includes every child; when it is
 * false, only children whose isAllowedInHelper is true take part.
 */
package unnamed;

import java.util.ArrayList;

public final class ModeLayout extends LayoutHelper {
    /**
     * Values outside 0 to 3 make layoutItems and applyMode return early, and layoutChildren then
     * adds only the four edge variables.
     */
    private int mode = 0;

    public final void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Filled by layoutItems and read by applyMode; cleared by reset and at the start of each
     * collection pass.
     */
    private ArrayList<ResolutionAnchor> pendingItems = new ArrayList<>(4);

    private boolean showAll = true;

    public final void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }

    @Override
    public final void reset() {
        super.reset();
        this.pendingItems.clear();
    }

    @Override
    public final void layoutItems(int orientation) {
        // Nothing is collected without a container, or when the container lacks dimension flag 2.
        if(this.container == null) {
            return;
        }
        if(!((WidgetContainer) this.container).hasDimensionFlag(2)) {
            return;
        }

        ResolutionAnchor modeNode;
        switch(this.mode) {
            case 0: {
                modeNode = this.left.getResolutionNode();
                break;
            }
            case 1: {
                modeNode = this.top.getResolutionNode();
                break;
            }
            case 2: {
                modeNode = this.right.getResolutionNode();
                break;
            }
            case 3: {
                modeNode = this.bottom.getResolutionNode();
                break;
            }
            default: {
                return;
            }
        }

        // After the helper's mode node gets its type, two other edges are resolved to no anchor at
        // offset 0: right and bottom for modes 0 and 1, left and top for modes 2 and 3.
        modeNode.setType(5);
        switch(this.mode) {
            case 0:
            case 1: {
                this.right.getResolutionNode().resolveTo((ResolutionAnchor)null, 0.0F);
                this.bottom.getResolutionNode().resolveTo((ResolutionAnchor)null, 0.0F);
                break;
            }
            default: {
                this.left.getResolutionNode().resolveTo((ResolutionAnchor)null, 0.0F);
                this.top.getResolutionNode().resolveTo((ResolutionAnchor)null, 0.0F);
            }
        }

        // Clearing first keeps repeated layout passes from piling up nodes from earlier passes.
        this.pendingItems.clear();

        for(int i = 0; i < this.childCount; ++i) {
            ConstraintWidget child = this.children[i];
            if(this.showAll || child.isAllowedInHelper()) {
                ResolutionAnchor resolutionNode;
                switch(this.mode) {
                    case 0: {
                        resolutionNode = child.left.getResolutionNode();
                        break;
                    }
                    case 1: {
                        resolutionNode = child.top.getResolutionNode();
                        break;
                    }
                    case 2: {
                        resolutionNode = child.right.getResolutionNode();
                        break;
                    }
                    case 3: {
                        resolutionNode = child.bottom.getResolutionNode();
                        break;
                    }
                    default: {
                        resolutionNode = (ResolutionAnchor)null;
                    }
                }

                if(resolutionNode != null) {
                    this.pendingItems.add(resolutionNode);
                    // Each collected child node gets the helper's mode node added as a target, and
                    // the same nodes are kept for applyMode to read their values.
                    resolutionNode.addTarget(modeNode);
                }
            }
        }
    }

    @Override
    public final void applyMode() {
        // The starting value is Float.MAX_VALUE for the min-taking modes 0 and 2 and 0 for the
        // max-taking modes 1 and 3, so in modes 1 and 3 the result is never below 0.
        float extremeValue = Float.MAX_VALUE;
        ResolutionAnchor containerAnchor;
        switch(this.mode) {
            case 0: {
                containerAnchor = this.left.getResolutionNode();
                break;
            }
            case 1: {
                containerAnchor = this.top.getResolutionNode();
                extremeValue = 0.0F;
                break;
            }
            case 2: {
                containerAnchor = this.right.getResolutionNode();
                break;
            }
            case 3: {
                containerAnchor = this.bottom.getResolutionNode();
                extremeValue = 0.0F;
                break;
            }
            default: {
                return;
            }
        }

        int size = this.pendingItems.size();
        ResolutionAnchor extremeAnchor = (ResolutionAnchor)null;

        for(int i = 0; i < size; ++i) {
            ResolutionAnchor child = this.pendingItems.get(i);
            // If any collected node is not yet in state 1, the method returns and the helper stays
            // unresolved for this pass. With no collected nodes, the loop is skipped and the edge
            // resolves to a null target at the starting value. Example: child values 10, 40 and 25
            // give 40 in mode 1 and 10 in mode 0, each paired with that child's target.
            if(child.state != 1) {
                return;
            }

            switch(this.mode) {
                case 0:
                case 2: {
                    if(child.value < extremeValue) {
                        extremeValue = child.value;
                        extremeAnchor = child.target;
                    }
                    break;
                }
                default: {
                    if(child.value > extremeValue) {
                        extremeValue = child.value;
                        extremeAnchor = child.target;
                    }
                }
            }
        }

        // The solver's metrics counter is bumped only when a metrics object is installed.
        if(LinearSystem.getMetrics() != null) {
            LinearSystem.getMetrics().count += 1L;
        }

        // The result goes to the mode's own edge and, through the switch below, to one cross edge:
        // top for 0, left for 1, bottom for 2, right for 3.
        containerAnchor.target = extremeAnchor;
        containerAnchor.value = extremeValue;
        containerAnchor.resolve();
        switch(this.mode) {
            case 0: {
                this.top.getResolutionNode().resolveTo(extremeAnchor, extremeValue);
                break;
            }
            case 1: {
                this.left.getResolutionNode().resolveTo(extremeAnchor, extremeValue);
                break;
            }
            case 2: {
                this.bottom.getResolutionNode().resolveTo(extremeAnchor, extremeValue);
                break;
            }
            case 3: {
                this.right.getResolutionNode().resolveTo(extremeAnchor, extremeValue);
            }
        }

    }

    @Override
    public final void layoutChildren(LinearSystem system) {
        // The anchors are placed so that the index equals the mode number, which lets
        // anchors[this.mode] pick the helper's edge.
        this.anchors[0] = this.left;
        this.anchors[2] = this.right;
        this.anchors[1] = this.top;
        this.anchors[3] = this.bottom;

        // Solver variables for all four edges are created before the mode check, so the solver
        // gets them even for an out-of-range mode.
        for(int i = 0; i < this.anchors.length; ++i) {
            this.anchors[i].solverVariable = system.createObjectVariable(this.anchors[i]);
        }

        if(this.mode >= 0 && this.mode < 4) {
            LayoutAnchor parentAnchor = this.anchors[this.mode];
            boolean useAtLeast;
            int i = 0;

            // true when any included child stretches along the mode's direction
            while(true) {
                if(i >= this.childCount) {
                    useAtLeast = false;
                    break;
                }

                ConstraintWidget child = this.children[i];
                if((this.showAll || child.isAllowedInHelper()) && ((this.mode == 0 || this.mode == 1) && child.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || (this.mode == 2 || this.mode == 3) && child.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT)) {
                    useAtLeast = true;
                    break;
                }

                ++i;
            }

            // A FIXED size in the dimension tested for this mode turns useAtLeast off, whatever
            // the children's behaviour.
            if(this.mode != 0 && this.mode != 1
                    ? this.getWidget().getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED
                    : this.getWidget().getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.FIXED) {
                useAtLeast = false;
            }

            for(int j = 0; j < this.childCount; ++j) {
                ConstraintWidget child = this.children[j];
                if(this.showAll || child.isAllowedInHelper()) {
                    // Each included child's edge gets a fresh solver variable, stored back on its
                    // anchor, before the ordering constraint uses it.
                    SolverVariable childVariable = system.createObjectVariable(child.anchors[this.mode]);
                    child.anchors[this.mode].solverVariable = childVariable;
                    // Modes 1 and 3 keep the edge at or past every child, as applyMode takes the
                    // largest; modes 0 and 2 keep it at or before every child, as it takes the
                    // smallest. Both pass useAtLeast through.
                    if(this.mode != 0 && this.mode != 2) {
                        system.addGreaterThan(parentAnchor.solverVariable, childVariable, useAtLeast);
                    }
                    else {
                        system.addGreaterThan(childVariable, parentAnchor.solverVariable, useAtLeast);
                    }
                }
            }

            // Each mode adds a margin-0 constraint tying a cross-axis edge to the mode edge and,
            // only when useAtLeast is false, a second constraint to a container edge; the returns
            // just end the method early.
            if(this.mode == 0) {
                system.addConstraint(this.top.solverVariable, this.left.solverVariable, 0, 6);
                if(!useAtLeast) {
                    system.addConstraint(this.left.solverVariable, this.container.top.solverVariable, 0, 5);
                    return;
                }
            }
            else if(this.mode == 1) {
                system.addConstraint(this.left.solverVariable, this.top.solverVariable, 0, 6);
                if(!useAtLeast) {
                    system.addConstraint(this.left.solverVariable, this.container.left.solverVariable, 0, 5);
                    return;
                }
            }
            else if(this.mode == 2) {
                system.addConstraint(this.bottom.solverVariable, this.right.solverVariable, 0, 6);
                if(!useAtLeast) {
                    system.addConstraint(this.right.solverVariable, this.container.bottom.solverVariable, 0, 5);
                    return;
                }
            }
            else if(this.mode == 3) {
                system.addConstraint(this.right.solverVariable, this.bottom.solverVariable, 0, 6);
                if(!useAtLeast) {
                    system.addConstraint(this.right.solverVariable, this.container.right.solverVariable, 0, 5);
                }
            }

        }
    }

    /**
     * Returning true lets this helper be counted by another helper whose showAll is false.
     */
    @Override
    public final boolean isAllowedInHelper() {
        return true;
    }
}
