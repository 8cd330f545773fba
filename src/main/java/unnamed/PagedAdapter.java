/*
 * Fills a list of view models page by page from an Rx source and shows it with one extra footer
 * row when a progress layout is given. Loading starts on attach or startLoading while the list is
 * empty, and after that only when the footer is bound. Each request runs on the io scheduler and
 * its result is handled on the main thread. The loading, hasMore and offset fields tie these paths
 * together: one request runs at a time, none follows a page that reports no more, and each starts
 * where the last page said. Subclasses turn responses into page info and models, and models into
 * view models.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Adapter over a server-paged list. Pages are requested one at a time from the offset the last
 * page gave, when the footer row comes into view. The footer shows progress while more may come,
 * then "no items" or "no more items". Items and paging state are saved under the tag.
 */
public abstract class PagedAdapter<Response, SourceModel, VM extends Parcelable, ModelContext>
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  /**
   * Built at FINE with this adapter as owner, so page logs go out under the subclass's name.
   */
  private final Logger logger = new Logger(Level.FINE, this);

  private final String tag;
  private final Map<Integer, Integer> viewTypeToLayout;
  /**
   * When null there is no footer row, and since only the footer asks for further pages, loading
   * stops after the first page.
   */
  private final Integer progressLayoutId;
  private final Integer progressViewId;
  private final Integer noItemsViewId;
  private final Integer noMoreItemsViewId;
  protected List<VM> items = new ArrayList<>();
  protected ModelContext modelContext;

  private int offset = 0;
  private boolean hasMore = true;
  private boolean loading = false;
  private Subscription pageSubscription;

  public PagedAdapter(String tag, Map<Integer, Integer> viewTypeToLayout, Integer pageSize,
      Integer progressLayoutId, Integer progressViewId, Integer noItemsViewId,
      Integer noMoreItemsViewId, ModelContext modelContext, Bundle savedState) {
    this.tag = tag;
    this.viewTypeToLayout = viewTypeToLayout;
    this.progressLayoutId = progressLayoutId;
    this.progressViewId = progressViewId;
    this.noItemsViewId = noItemsViewId;
    this.noMoreItemsViewId = noMoreItemsViewId;
    this.modelContext = modelContext;
    // State is restored only when the items key is present; offset and hasMore are read with it,
    // so a restored list continues from the saved offset.
    if (savedState != null && savedState.containsKey(tag + "_items")) {
      items = savedState.getParcelableArrayList(tag + "_items");
      offset = savedState.getInt(tag + "_offset");
      hasMore = savedState.getBoolean(tag + "_hasMore");
    }
  }

  protected abstract Observable<Response> getPageObservable(int offset);

  protected abstract PageInfo toPageInfo(Object response);

  protected abstract List<SourceModel> extractItems(Object response);

  /**
   * Returns null for a model that is not shown.
   */
  protected abstract VM toViewModel(SourceModel model);

  protected abstract void onSubscriberError(Throwable e);

  public abstract BindingViewHolder<VM, ModelContext> createViewHolder(View view, int viewType);

  protected abstract void bindViewHolder(BindingViewHolder<VM, ModelContext> viewHolder, int position);

  public void saveState(Bundle out) {
    out.putParcelableArrayList(tag + "_items", new ArrayList<Parcelable>(items));
    out.putInt(tag + "_offset", offset);
    out.putBoolean(tag + "_hasMore", hasMore);
  }

  /**
   * Loads the first page unless items are already there.
   */
  public void startLoading() {
    // A restored or already filled list is not loaded again.
    if (items.isEmpty()) {
      loadNextPage();
    }
  }

  private void loadNextPage() {
    // Footer binds repeat as the list redraws. The loading flag keeps them from starting a second
    // request while one is open, and a false hasMore stops all further requests.
    if (loading || !hasMore) {
      return;
    }
    loading = true;
    // Work runs on the io scheduler and results arrive on the main thread, so addPage and the
    // paging state it changes are handled there.
    pageSubscription = getPageObservable(offset)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Subscriber<Response>() {
          @Override
          public void onCompleted() {
            loading = false;
          }

          @Override
          public void onError(Throwable e) {
            // hasMore is left as it was, so after an error the next footer bind tries the same
            // offset again.
            loading = false;
            onSubscriberError(e);
          }

          @Override
          public void onNext(Response response) {
            addPage(response);
          }
        });
  }

  private void addPage(Response response) {
    // Models that convert to null are dropped: a page of 20 models with 2 hidden adds 18 items.
    PageInfo pageInfo = toPageInfo(response);
    List<SourceModel> models = extractItems(response);
    if (models != null) {
      for (SourceModel model : models) {
        VM viewModel = toViewModel(model);
        if (viewModel != null) {
          items.add(viewModel);
        }
      }
    }
    // Without page info nothing tells where a next page would start.
    hasMore = pageInfo != null && Boolean.TRUE.equals(pageInfo.hasMore);
    // The offset is kept when a page gives none, so a further request would start from the same
    // offset.
    if (pageInfo != null && pageInfo.offset != null) {
      offset = pageInfo.offset;
    }
    if (logger.isDebugEnabled()) {
      logger.log(new StringBuilder(tag).append(": ").append(items.size()).append(" items, next offset ").append(offset)
          .append(", hasMore: ").append(hasMore).toString());
    }
    notifyDataSetChanged();
  }

  protected VM getItemAt(int position) {
    return items.get(position);
  }

  public final int itemCount() {
    return items.size();
  }

  /**
   * Replaces the items but leaves offset and hasMore alone, so a later footer bind continues from
   * the old paging position.
   */
  public void setCommentItems(List<VM> newItems) {
    items.clear();
    items.addAll(newItems);
    notifyDataSetChanged();
  }

  public final boolean isExtraLastItem(int position) {
    // With three items and a footer the count is 4, so only position 3 is the extra row.
    return progressLayoutId != null && position == getItemCount() - 1;
  }

  @Override
  public int getItemCount() {
    return progressLayoutId != null ? items.size() + 1 : items.size();
  }

  /**
   * Items take view type 0; the footer takes its layout id.
   */
  @Override
  public int getItemViewType(int position) {
    // Positions past the items exist only when there is a footer, so progressLayoutId is not null
    // there.
    return position < items.size() ? 0 : progressLayoutId;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createItemViewHolder(parent, viewType);
  }

  public BindingViewHolder<VM, ModelContext> createItemViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // The footer is checked first because its view type is its layout id; any other type is looked
    // up in viewTypeToLayout.
    if (progressLayoutId != null && viewType == progressLayoutId) {
      return createFooterHolder(inflater.inflate(progressLayoutId, parent, false), viewType, progressViewId, noItemsViewId);
    }
    return createViewHolder(inflater.inflate(viewTypeToLayout.get(viewType), parent, false), viewType);
  }

  protected FooterViewHolder createFooterHolder(View view, int viewType, Integer progressViewId, Integer noItemsViewId) {
    return new FooterViewHolder(view, viewType, progressViewId, noItemsViewId);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    onBindViewHolder(holder, position, new ArrayList<>());
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
    if (holder instanceof PagedAdapter.FooterViewHolder) {
      // The footer coming into view asks for the next page.
      loadNextPage();
      ((FooterViewHolder) holder).showState(hasMore, items.isEmpty());
    } else {
      bindViewHolder((BindingViewHolder<VM, ModelContext>) holder, position);
    }
  }

  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    startLoading();
  }

  @Override
  public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
    // Unsubscribing drops the open request's result, and clearing loading lets a reattach request
    // again from the same offset.
    if (pageSubscription != null) {
      pageSubscription.unsubscribe();
      loading = false;
    }
    super.onDetachedFromRecyclerView(recyclerView);
  }

  /**
   * offset is where the next page starts and hasMore says whether there is one; either may be
   * null.
   */
  public static class PageInfo {
    public Integer offset;
    public Boolean hasMore;
  }

  public class FooterViewHolder extends BindingViewHolder<VM, ModelContext> {
    protected final View progress;
    private final View noItems;
    private final View noMoreItems;

    public FooterViewHolder(View itemView, int viewType, Integer progressViewId, Integer noItemsViewId) {
      super(itemView, viewType);
      progress = progressViewId != null ? itemView.findViewById(progressViewId) : null;
      noItems = noItemsViewId != null ? itemView.findViewById(noItemsViewId) : null;
      // The inner class reads noMoreItemsViewId from the adapter; any null id leaves its view
      // null, which setVisible skips.
      noMoreItems = noMoreItemsViewId != null ? itemView.findViewById(noMoreItemsViewId) : null;
    }

    /**
     * Progress shows while more may come; otherwise noItems shows for an empty list and
     * noMoreItems for a non-empty one.
     */
    void showState(boolean more, boolean empty) {
      setVisible(progress, more);
      setVisible(noItems, !more && empty);
      setVisible(noMoreItems, !more && !empty);
    }

    private void setVisible(View view, boolean visible) {
      if (view != null) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
      }
    }
  }

  public class ThemedFooterViewHolder extends FooterViewHolder {
    public ThemedFooterViewHolder(View itemView, int viewType, Integer progressViewId, Integer noItemsViewId, Integer colour) {
      super(itemView, viewType, progressViewId, noItemsViewId);
      // Tints only when a colour is given and the progress view is a ProgressBar.
      if (colour != null && progress instanceof ProgressBar) {
        ((ProgressBar) progress).setIndeterminateTintList(ColorStateList.valueOf(colour));
      }
    }
  }
}
