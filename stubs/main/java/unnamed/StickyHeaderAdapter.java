// Stand-in for the header-decor library's StickyHeaderAdapter (the library is not served).
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
    long NO_HEADER_ID = -1L;

    /**
     * Items with one header id share one header; NO_HEADER_ID means no header.
     */
    long getHeaderId(int position);

    T onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(T viewHolder, int position);
}
