package unnamed;

/**
 * A CategoryListener that lays out a browse grid (BrowseListGridBinding's layout policy).
 */
public interface GridContext extends CategoryListener {

    default float getHorizontalPadding() {
        return getItemSpacing();
    }
}
