/*
 * Callback interface for page scroll state changes, moves to the next or previous page, and page
 * load starts.
 */
package unnamed;

public interface PageChangeListener {
    void onPageScrollStateChanged(int state);
    void onNextPage();
    void onPrevPage();
    void onPageLoadStarted();
}
