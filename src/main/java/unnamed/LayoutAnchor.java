package unnamed;

import android.view.View;

/** An anchor of a widget, which can be {@link #connect(LayoutAnchor, int,
 * int, int) connected} to an anchor of another widget. */
public final class LayoutAnchor {

    /** The available strength levels of the anchor.
     *
     * If you add another strength here, make sure to update the
     * {@link AnchorStrength#values} array! */
    public static final class AnchorStrength {

        /** The anchor has a strong strength. */
        public static final int STRONG = 1;
        /** The anchor has a weak strength. */
        public static final int WEAK = 2;
        /** The anchor has a fixed strength. */
        public static final int FIXED = 3;

        /** The possible anchor strength values. */
        private static final int[] values =
                new int[] { STRONG, WEAK, FIXED };

        /** This class can not be externally instantiated. */
        protected AnchorStrength() {}
    }

    /** The modes of a {@link LayoutAnchor}. */
    public static final class AnchorMode {

        /** The default mode. */
        public static final int NONE = 1;
        public static final int CONNECTED = 2;

        /** The possible anchor mode values. */
        private static final int[] values =
                new int[] { NONE, CONNECTED };

        /** This class can not be externally instantiated. */
        protected AnchorMode() {}
    }

    /** The types of anchors.
     *
     * If you change it here, make sure to update
     * {@link #isValidConnection(LayoutAnchor)}! */
    public enum AnchorType {
        NONE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        BASELINE,
        CENTER,
        CENTER_X,
        CENTER_Y
    }

    /** The resolution node of this anchor. */
    private ResolutionNode resolutionNode =
            new ResolutionNode(this);

    /** The solver variable of this anchor. */
    SolverVariable solverVariable;

    /** The opposing anchor of this anchor. */
    LayoutAnchor target;

    /** The margin of this anchor. */
    public int margin = 0;
    /** Stores the margin to use if the target widget's
     * visibility is {@link View#GONE}. */
    int goneMargin = -1;

    /** The strength of this anchor. */
    private int strength = AnchorStrength.STRONG;
    /** The mode of this anchor. */
    private int mode = AnchorMode.NONE;
    /** The connection type of this anchor. */
    private int type = 0;

    /** The attach type of this anchor. */
    final AnchorType anchorType;
    /** The widget that owns this anchor. */
    final Widget owner;

    /** Creates a new, completely detached anchor. */
    public LayoutAnchor(Widget owner, AnchorType anchorType) {
        // A new anchor starts with no target, margin 0, goneMargin -1 (unset), STRONG strength and
        // NONE mode.
        this.owner = owner;
        this.anchorType = anchorType;
    }

    /** Returns the resolution node of this anchor. */
    public final ResolutionNode getResolutionNode() {
        return resolutionNode;
    }

    /** Returns the solver variable of this anchor. */
    public final SolverVariable getSolverVariable() {
        return solverVariable;
    }

    /** Ensures the solver variable instance exists. */
    public final void ensureSolverVariable() {
        // An existing variable is reset and kept rather than replaced, so repeated calls keep the
        // same instance.
        if (solverVariable == null) {
            // Does not exist yet.
            solverVariable =
                    new SolverVariable(SolverVariable.Type.UNRESTRICTED);
            return;
        }
        solverVariable.reset();
    }

    /** Returns the owner widget. */
    public final Widget getOwner() {
        return owner;
    }

    /** Returns the attach type. */
    public final AnchorType getAnchorType() {
        return anchorType;
    }

    /** Returns the margin of this anchor's owner, if its
     * visibility is not {@link View#GONE}. */
    public final int getMargin() {
        // The owner-gone check comes first, so a gone owner always reports 0, even when goneMargin
        // is set.
        if (owner.getVisibility() == View.GONE)
            // Bound to the same point as its opposing anchor.
            return 0; // No shifting.
        // goneMargin applies only when it is 0 or more and the target's owner is gone. For
        // example, margin 8 and goneMargin 16 with a gone target gives 16. A goneMargin of -1
        // falls back to 8.
        if (goneMargin >= 0 && target != null
                && target.owner.getVisibility() == View.GONE)
            // Margin used when the target widget is gone.
            return goneMargin;
        return margin;
    }

    /** Returns anchor's strength. */
    public final int getStrength() {
        return strength;
    }

    /** @return the opposing anchor of the anchor. */
    public final LayoutAnchor getTarget() {
        return target;
    }

    /** @return if the anchor is connected to another anchor. */
    public final boolean isConnected() {
        return target != null;
    }

    /** Returns the connection type. */
    public final int getType() {
        return type;
    }

    /** Resets the anchor to its defaults. */
    public final void reset() {
        // Strength becomes WEAK here. A fresh anchor and a null-target connect both use STRONG
        // instead.
        target = null;
        margin = 0;
        goneMargin = -1;
        strength = AnchorStrength.WEAK;
        type = 0;
        mode = AnchorMode.NONE;
        resolutionNode.reset();
    }

    /** Connects the anchor to the target anchor.
     *
     * @param margin the margin of the connected anchor.
     * @param strength the strength of the connection.
     * @param type the type of the connection.
     * @return if the connection succeeded. */
    public final boolean connect(LayoutAnchor target, int margin,
            int strength, int type) {
        // Passes goneMargin -1 (unset) and keeps the validity check on.
        return connect(target, margin, -1, strength, type, false);
    }

    /** Connects the anchor to the target anchor.
     *
     * @param margin the margin of the connected anchor.
     * @param goneMargin the margin of the connected anchor
     *        if the target's visibility is {@link View#GONE}.
     * @param strength the strength of the connection.
     * @param type the type of the connection.
     * @param forceConnection whether to skip the validity check.
     * @return if the connection succeeded. */
    public final boolean connect(LayoutAnchor target, int margin,
            int goneMargin, int strength, int type,
            boolean forceConnection) {
        // A null target disconnects and always succeeds. Margin, goneMargin, strength and type
        // return to their disconnected values, and mode is left as it was.
        if (target == null) {
            this.target = null;
            this.margin = 0;
            this.goneMargin = -1;
            this.strength = AnchorStrength.STRONG;
            this.type = 2;
            return true;
        } // Disconnected.
        // When the check fails, nothing is changed. forceConnection connects even an incompatible
        // pair.
        if (!forceConnection && !isValidConnection(target)) {
            // Check for validity.
            return false;
        } this.target = target;
        // Zero or negative margins are stored as 0, so -5 becomes 0. goneMargin is stored as
        // given, so -1 stays unset.
        if (margin > 0) {
            this.margin = margin;
        } else { this.margin = 0; }
        this.goneMargin = goneMargin;
        this.strength = strength;
        this.type = type;
        return true;
    }

    /** Returns if the connection is valid or not. */
    private boolean isValidConnection(LayoutAnchor target) {
        if (target == null)
            // Invalid input.
            return false;
        final AnchorType targetType = target.getAnchorType();
        // Two anchors of the same type are always compatible, except BASELINE. A BASELINE pair
        // needs both owners to have a baseline.
        if (targetType == anchorType) {
            // Same anchor type; baselines need both widgets to have one.
            return (anchorType != AnchorType.BASELINE)
                    || (target.getOwner().hasBaseline()
                    && getOwner().hasBaseline());
        } switch (anchorType) {
            case CENTER: // Check if there is a compatible anchor.
                // CENTER accepts any other type except BASELINE, CENTER_X and CENTER_Y.
                return targetType != AnchorType.BASELINE
                        && targetType != AnchorType.CENTER_X
                        && targetType != AnchorType.CENTER_Y;
            case LEFT:
            case RIGHT: {
                boolean isCompatible = targetType == AnchorType.LEFT
                        || targetType == AnchorType.RIGHT;
                // A Guideline target also accepts CENTER_X for left and right anchors.
                if (target.getOwner() instanceof Guideline) {
                    isCompatible = isCompatible
                            || targetType == AnchorType.CENTER_X;
                } return isCompatible;
            }
            case TOP:
            case BOTTOM: { // Same but for top/bottom.
                boolean isCompatible = targetType == AnchorType.TOP
                        || targetType == AnchorType.BOTTOM;
                // A Guideline target also accepts CENTER_Y for top and bottom anchors.
                if (target.getOwner() instanceof Guideline) {
                    isCompatible = isCompatible
                            || targetType == AnchorType.CENTER_Y;
                } return isCompatible;
            }
            // These types connect only to their own type, which is handled above the switch.
            case BASELINE:
            case CENTER_X:
            case CENTER_Y:
            case NONE:
                return false; // No compatible anchors.
            // Reached only by an AnchorType constant with no case above.
            default: throw new AssertionError(anchorType.name());
        }
    }

    /** Returns "OWNER:ANCHORTYPE". */
    @Override
    public final String toString() {
        return owner.getDebugName()
                + ":" + anchorType.toString();
    }
}
