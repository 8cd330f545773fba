/*
 * Recycler adapter that holds its rows in a list and passes each bound row, with its view type
 * from getItemViewType, to the subclass's bindItem. The list given to the constructor is kept and
 * changed in place by clear, addAll and setItems. None of them notifies the RecyclerView, so
 * callers must do that after changing items.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

import kotlin.jvm.internal.Intrinsics;

public abstract class ListRecyclerAdapter<T, VH extends RecyclerView.ViewHolder, ModelContext> extends RecyclerView.Adapter<VH> {
  private List<T> items;
  private final Logger logger;

  public ListRecyclerAdapter() {
    this(new ArrayList<T>());
  }

  public ListRecyclerAdapter(List<T> items) {
    Intrinsics.checkParameterIsNotNull(items, "items");
    this.items = items;
    this.logger = new Logger(Level.FINE, this);
  }

  public final void clear() {
    this.items.clear();
  }

  public void addAll(Collection<? extends T> i) {
    Intrinsics.checkParameterIsNotNull(i, "i");
    items.addAll(i);
  }

  @Override public int getItemCount() {
    return items.size();
  }

  /** Does not notifyDataSetChanged()! */
  public final void setItems(List<T> items) {
    // Null or empty input clears the held list rather than replacing it.
    if(items == null || items.size() == 0) {
      this.items.clear();
      return;
    }

    if(this.items != null) {
      this.items.size();
      this.items.clear();
      // Copies the elements into the held list, so later changes to the argument do not reach the
      // adapter.
      this.items.addAll(items);
    } else {
      this.items = items;
    }
  }

  public abstract Integer resolveViewType(int position);

  @Override
  public final void onBindViewHolder(VH holder, int position) {
    Intrinsics.checkParameterIsNotNull(holder, "holder");
    T item = items.get(position);
    Integer viewType = getItemViewType(position);
    bindItem(holder, item, viewType);
  }

  public abstract void bindItem(
      VH holder, T item, int viewType);
}
