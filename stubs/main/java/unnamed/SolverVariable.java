// Stand-in for the constraint-layout solver's SolverVariable with the one-argument constructor the solver copies call.
package unnamed;

public class SolverVariable {
    public enum Type {
        UNRESTRICTED, CONSTANT, SLACK, ERROR, UNKNOWN
    }

    private final Type type;
    float computedValue;

    public SolverVariable(Type type) {
        this.type = type;
    }

    public void reset() {
        computedValue = 0;
    }
}
