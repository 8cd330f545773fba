// Stand-in for the constraint-layout solver's ResolutionAnchor: an anchor position resolved against a target.
package unnamed;

import java.util.ArrayList;

public class ResolutionAnchor {
    int state;
    float value;
    ResolutionAnchor target;
    private int type;
    private final ArrayList<ResolutionAnchor> dependents = new ArrayList<>();

    public void setType(int type) {
        this.type = type;
    }

    public void resolveTo(ResolutionAnchor target, float value) {
        this.target = target;
        this.value = value;
        resolve();
    }

    public void addTarget(ResolutionAnchor dependent) {
        dependents.add(dependent);
    }

    public void resolve() {
        // Unlike the solver's, this computes no position and resolves no dependents.
        state = 1;
    }

    public void reset() {
        state = 0;
        target = null;
        value = 0;
        dependents.clear();
    }
}
