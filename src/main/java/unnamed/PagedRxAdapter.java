/*
 * Base for list adapters that page through a REST API with RxJava. The base adapter asks
 * getPageObservable for the page at an offset. This class gets that request from the subclass's
 * getSourceDataObservable and turns any response with a status of 300 or more into an error. Each
 * successful Retrofit response is then read through its PagedResponse body: toPageInfo derives the
 * next offset and whether more pages follow, and extractItems returns the items. Load errors are
 * only logged, and the footer's progress takes the artist's primary colour from the channel
 * context.
 */
package unnamed;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import com.supapass.android.player.SupaPassPlayerApplication;
import com.supapass.android.player.creativetrade.R;
import com.supapass.kit.networking.APIClientRetrofitInterface;
import com.supapass.kit.networking.RESTException;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

/**
 * The first type parameter is the Retrofit response wrapping a PagedResponse of SourceModel. VM is
 * the parcelable view model and VDB is the row's data binding type.
 */
abstract class PagedRxAdapter<PageableRetrofitResponse extends retrofit2.Response<? extends PagedResponse<SourceModel>>, SourceModel, VM extends Parcelable, VDB extends ViewDataBinding>
        extends BindingItemAdapter {
    private static final Logger LOG = new Logger(Level.FINE, ArtistFeedFragment.class);

    protected final BundlesHost mChannelContext;
    protected final APIClientRetrofitInterface mRetrofit;
    protected final Context context;

    @Override
    protected final PagedAdapter.PageInfo toPageInfo(Object data) {
        return extractPageInfo((retrofit2.Response) data);
    }

    @Override
    protected final List extractItems(Object data) {
        // May return null when the response or its body is null; see getItems2.
        return getItems2((retrofit2.Response) data);
    }

    /**
     * Returns the request for one page starting at offset. Its responses go through the status
     * check in getPageObservable before the base adapter reads them.
     */
    protected abstract Observable<PageableRetrofitResponse> getSourceDataObservable(int offset);

    public PagedRxAdapter(Context context,
                          String cacheKeyPrefix,
                          Map<Integer, Integer> viewTypeLayouts,
                          Integer pageLayoutId,
                          Integer emptyViewResId,
                          Integer endViewResId,
                          BundlesHost channelContext, Bundle savedInstanceState,
                          APIClientRetrofitInterface retrofit) {
        // R.id.progress is passed for every subclass, while the other layout and view ids come
        // from the caller.
        super(cacheKeyPrefix, viewTypeLayouts, 1, pageLayoutId,
                R.id.progress, emptyViewResId, endViewResId,
                channelContext, savedInstanceState);

        this.mChannelContext = channelContext;
        this.mRetrofit = retrofit;
        this.context = context;
    }

    @Override
    protected final Observable<PageableRetrofitResponse> getPageObservable(final int offset) {
        if (LOG.isDebugEnabled()) {
            new StringBuilder("calling getSourceDataObservable(), artistId: ").append(mChannelContext.getArtistId())
                    .append(", offset: ").append(offset).append(", pageLimit: 10...");
        }
        // Each response is checked as it is emitted, so a failed status surfaces as an error on
        // this observable rather than as a page.
        return getSourceDataObservable(offset)
                .map(new Func1<PageableRetrofitResponse, PageableRetrofitResponse>() {
                    @Override
                    public PageableRetrofitResponse call(PageableRetrofitResponse response) {
                        return validateResponse(response);
                    }

                    private PageableRetrofitResponse validateResponse(PageableRetrofitResponse response) {
                        if (LOG.isDebugEnabled()) {
                            new StringBuilder("sourceDataObservable(artistId: ").append(mChannelContext.getArtistId())
                                    .append(", offset: ").append(offset)
                                    .append(", pageLimit: 10) returned response: ").append(response);
                        }
                        if (response.code() < 300) {
                            return response;
                        } else {
                            // A status of 300 or above is thrown as a RESTException with the
                            // response's code and message, which ends the page with an error.
                            throw Exceptions.propagate(new RESTException(response.code(), response.message()));
                        }
                    }
                });
    }

    @Override
    protected final PagedAdapter.FooterViewHolder createFooterHolder(View itemView, int viewType, Integer progressViewId, Integer noItemsViewId) {
        // The footer's progress is tinted with the primary colour of the channel context's bundle
        // source, which is null when the artist has no colour.
        ArtistColours colours = mChannelContext.getBundleSource();
        return new PagedAdapter.ThemedFooterViewHolder(itemView, viewType, progressViewId, noItemsViewId, colours != null ? colours.primaryColour : null);
    }

    /*
    * Convert from API request response metadata to PageInfo metadata
    * */
    private static PagedAdapter.PageInfo extractPageInfo(retrofit2.Response response) {
        PagedAdapter.PageInfo outData = new PagedAdapter.PageInfo();

        PagedResponse body = (PagedResponse) response.body();
        if (body != null && body.getPagination() != null) {
            // Worked example: with a current offset of 20 and a limit of 10, a body of 7 items
            // gives offset 27 and hasMore false. A body of 10 items gives the pagination's next
            // offset and hasMore true.
            if (body.getItems().size() < body.getPagination().current.limit) {
                //fewer items than the page limit: this was the last page
                outData.offset = body.getPagination().current.offset + body.getItems().size();
                //noinspection WrapperTypeMayBePrimitive
                outData.hasMore = Boolean.FALSE;
            } else {
                //a full page: continue at the next offset
                outData.offset = body.getPagination().next.offset;
                //noinspection WrapperTypeMayBePrimitive
                outData.hasMore = Boolean.TRUE;
            }
        } else {
            // A response with no body or no pagination yields null PageInfo rather than an empty
            // one, so no further page is asked for.
            outData = null;
        }

        return outData;
    }

    /**
     * Returns the body's own item list. When the response or its body is null, it returns null
     * rather than an empty list.
     */
    private static List getItems2(retrofit2.Response response) {
        List list;
        if (response != null
                && response.body() != null) {
            list = ((PagedResponse) response.body()).getItems();
        } else {
            list = null;
        }
        return list;
    }

    @Override
    protected final void onSubscriberError(Throwable e) {
        // Errors are only written to the log, and only when the application has logging enabled
        // and the logger accepts errors. Nothing is rethrown or shown to the user.
        if (SupaPassPlayerApplication.getInstance().isLoggingEnabled()) {
            if (LOG.isErrorEnabled()) {
                LOG.error("SPPagedRxAdapter(" + getClass().getSimpleName() + ").onSubscriberError()",
                        "error loading data for artist '" + mChannelContext.getSubtitle() + "' id " + mChannelContext.getArtistId() + ": " + e.getMessage(),
                        e);
            }
        }
    }
}
