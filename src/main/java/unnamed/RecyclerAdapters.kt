/*
 * Builds and updates RecyclerView adapters whose rows are data-binding layouts. bindAdapter
 * creates an adapter through createAdapter the first time it sees a non-empty list. After that it
 * pushes each new list into the existing adapter and refreshes it. createAdapter uses one layout
 * for every row and binds each entry, plus an optional shared context object, into that row's
 * binding.
 */
package unnamed

import android.databinding.ViewDataBinding
import android.support.v7.widget.RecyclerView

object RecyclerAdapters {

    fun <T> bindAdapter(recyclerView: RecyclerView, entries: List<T>?, layoutId: Int, entriesContext: Any?) {
        if (ViewBindings.logger.isDebugEnabled()) {
            ViewBindings.logger {
                "called with List size ${entries?.size}, adapter already: ${recyclerView.adapter}..."
            }
        }
        // With no adapter yet, a null or empty list sets nothing, so the first non-empty list
        // creates the adapter. An existing adapter is assumed to be a ListRecyclerAdapter, and any
        // other type makes the cast throw.
        if (recyclerView.adapter == null) {
            // set new adapter
            if (entries != null && entries.size > 0) {
                recyclerView.adapter = createAdapter(entries, layoutId, entriesContext)
            }
        } else {
            // update existing adapter
            (recyclerView.adapter as ListRecyclerAdapter<T, *, *>).setItems(entries)
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    fun <T> createAdapter(entries: List<T>, layoutId: Int, entriesContext: Any?) = object :
        BindingVHTypedRecyclerArrayAdapter<T, ViewDataBinding, Nothing>(entries) {
        // Every position reports the same view type, the layout id, so all rows share one layout.
        override fun resolveViewType(position: Int): Int? = layoutId
        override fun bind(entry: T, position: Int, dataBinding: ViewDataBinding) {
            if (ViewBindings.logger.isDebugEnabled()) {
                ViewBindings.logger {
                    "binding $entry of viewType $position to $dataBinding .data ..."
                }
            }
            // binding variable ids: 20 for the entry, 40 for its context
            dataBinding.setVariable(20, entry)
            // The context variable is only set when non-null, so with a null context the binding
            // keeps whatever value it already had for it.
            entriesContext?.also {
                dataBinding.setVariable(40, entriesContext)
            }
            // Runs the bindings now instead of on the next frame, so the row shows this entry as
            // soon as bind returns.
            dataBinding.executePendingBindings()
        }
    }
}
