// Stand-in for the header-decor library's StickyHeaderDecoration (the library is not served).
package unnamed;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws each section's header above its first item, and the current section's header at the top
 * of the list while its items scroll under it.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final StickyHeaderAdapter adapter;
    /**
     * Each header is bound once per id and then kept. The library's decoration has
     * clearHeaderCache to drop these; this one has no way to rebind a cached header.
     */
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    public StickyHeaderDecoration(StickyHeaderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && startsSection(position)) {
            outRect.top = getHeader(parent, position).getHeight();
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || adapter.getHeaderId(position) == StickyHeaderAdapter.NO_HEADER_ID || (i > 0 && !startsSection(position))) {
                continue;
            }
            View header = getHeader(parent, position);
            int top = child.getTop() - header.getHeight();
            canvas.save();
            // The top header stays pinned at 0 even while the next section's header scrolls into
            // it, so the two can overlap. The library's decoration pushes the pinned header up by
            // that overlap instead.
            canvas.translate(child.getLeft(), i == 0 ? Math.max(0, top) : top);
            header.draw(canvas);
            canvas.restore();
        }
    }

    private boolean startsSection(int position) {
        long headerId = adapter.getHeaderId(position);
        return headerId != StickyHeaderAdapter.NO_HEADER_ID && (position == 0 || adapter.getHeaderId(position - 1) != headerId);
    }

    private View getHeader(RecyclerView parent, int position) {
        long headerId = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            adapter.onBindHeaderViewHolder(holder, position);
            View header = holder.itemView;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams params = header.getLayoutParams();
            header.measure(ViewGroup.getChildMeasureSpec(widthSpec, 0, params != null ? params.width : ViewGroup.LayoutParams.MATCH_PARENT),
                    ViewGroup.getChildMeasureSpec(heightSpec, 0, params != null ? params.height : ViewGroup.LayoutParams.WRAP_CONTENT));
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headers.put(headerId, holder);
        }
        return holder.itemView;
    }
}
