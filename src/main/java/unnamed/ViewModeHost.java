package unnamed;

/**
 * A browse screen that shows its items as a list or as a grid.
 */
public interface ViewModeHost {

    enum ViewMode {
        LIST,
        GRID
    }
}
