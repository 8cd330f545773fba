// Stand-in for the constraint-layout solver's LinearSystem: collects the variables and constraints ModeLayout adds; solves nothing.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class LinearSystem {
    public static final class Metrics {
        public long count;
    }

    private static Metrics metrics;
    private final List<Object[]> constraints = new ArrayList<>();

    public static Metrics getMetrics() {
        return metrics;
    }

    public SolverVariable createObjectVariable(Object anchor) {
        // A new variable each call; the solver reuses each anchor's own variable.
        return new SolverVariable(SolverVariable.Type.UNRESTRICTED);
    }

    public void addGreaterThan(SolverVariable a, SolverVariable b, boolean atLeast) {
        constraints.add(new Object[]{">=", a, b, atLeast});
    }

    public void addConstraint(SolverVariable a, SolverVariable b, int margin, int strength) {
        constraints.add(new Object[]{"=", a, b, margin, strength});
    }
}
