/*
 * Adapts a cursor of video collections to a grid that has only one row type. Every position
 * reports view type 2, and the layout is the grid layout from the view-mode support. Binding goes
 * to that support's bindItem, with the row cast to ComponentRegistry. The row mapper passed to the
 * constructor decides what each cursor row becomes.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.databinding.ViewDataBinding;
import android.view.View;

final class GridRecyclerAdapter extends CursorRecyclerAdapter {
    final CursorBindingBrowserFragment.ViewModeSupport viewModeSupport;
    final Context context;
    final VideoCollectionsBrowserFragment.VideoCollectionCursorSupport cursorSupport;

    GridRecyclerAdapter(
            CursorBindingBrowserFragment.ViewModeSupport viewModeSupport,
            Context context,
            VideoCollectionsBrowserFragment.VideoCollectionCursorSupport cursorSupport,
            BaseOrmLiteCursorAdapter cursorAdapter
    ) {
        // The row mapper handed to the base class turns each cursor row into the rowData that
        // bindView later receives.
        super(cursorAdapter);
        this.viewModeSupport = viewModeSupport;
        this.context = context;
        this.cursorSupport = cursorSupport;
    }

    @Override
    public final void bindView(View itemView, ViewDataBinding dataBinding, int position, int viewType,
                               Object rowData, Cursor cursor) {
        // The cast assumes every row the mapper produces is a ComponentRegistry; any other row
        // type throws ClassCastException here.
        bindRow(itemView, dataBinding, position, (ComponentRegistry) rowData, cursor);
    }

    @Override
    public final int getLayoutForViewType(int viewType) {
        return viewModeSupport.getLayoutFor(BaseViewModeFragment.ViewMode.GRID);
    }

    private void bindRow(View itemView, ViewDataBinding dataBinding,
                         int position, ComponentRegistry rowData, Cursor cursor) {
        viewModeSupport
            .bindItem(itemView, dataBinding, position, rowData, cursor);
    }

    @Override
    public final int getItemViewType(int position) {
        return 2;
    }
}
