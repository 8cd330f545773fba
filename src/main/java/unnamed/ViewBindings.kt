/*
 * Data-binding adapters for layout attributes. They fill RecyclerViews from lists or LiveData,
 * share recycled view pools, pick a grid span count from an item width, and set HTML text, image
 * URLs, tints, ratios and widths on views. Lists reach RecyclerAdapters in two ways: once per
 * binding through setEntries, or on each LiveData change through EntriesObserver and bindAdapter.
 * Span sizing runs from autoSpanByItemWidth through setSpansFromWidth to setSpanCount, with a
 * layout-change listener kept in a view tag. The shared state is the logger and a process-wide map
 * of named view pools.
 */
package unnamed

import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import android.content.Context
import android.databinding.BindingAdapter
import android.databinding.DataBindingUtil
import android.databinding.ViewDataBinding
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.text.HtmlCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.supapass.android.player.SupaPassPlayerApplication
import com.supapass.android.player.creativetrade.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.HashMap
import java.util.logging.Level

import kotlin.math.floor

object ViewBindings {
    /**
     * Shared by every adapter here and by RecyclerAdapters. The isDebugEnabled checks around each
     * use skip building messages when that level is off.
     */
    @JvmStatic
    val logger = DebugLogger(Level.FINE, "Bindings.kt")

    /**
     * Replaces the adapter on every call with a new one built from a mutable copy of the list, and
     * a null list gives an empty adapter. This differs from bindAdapter, which sets no adapter for
     * an empty list. Because requireAll is false, an unset layout arrives as 0 and an unset
     * context as null.
     */
    @BindingAdapter("entries", "layout", "entriesContext", requireAll = false)
    @JvmStatic
    fun <T> setEntries(recyclerView: RecyclerView, entries: List<T>?, layoutId: Int, entriesContext: Any?) {
        if (logger.isDebugEnabled()) {
            logger {
                "called with layoutId $layoutId, rv: $recyclerView, lm: ${recyclerView.layoutManager}, ${entries?.size} entries"
            }
        }
        recyclerView.adapter = RecyclerAdapters.createAdapter(entries?.toMutableList() ?: ArrayList(), layoutId, entriesContext)
    }

    /**
     * Each call registers a new EntriesObserver, which uses its own fixed row layout. LiveData
     * delivers the current value and later changes only while lifecycleOwner is at least started,
     * and it drops the observer when the owner is destroyed.
     */
    @BindingAdapter("entries", "lifecycleOwner", "entriesContext", requireAll = false)
    @JvmStatic
    fun <T> observeEntries(recyclerView: RecyclerView, entries: LiveData<List<T>>?, lifecycleOwner: LifecycleOwner?, entriesContext: Any?) {
        if (logger.isDebugEnabled()) {
            logger {
                "called with layoutId 2130968622, rv: $recyclerView, lm: ${recyclerView.layoutManager}, ${entries?.value?.size} entries"
            }
        }
        // With no entries or no owner there is nothing to observe yet.
        if (entries != null && lifecycleOwner != null) {
            entries.observe(lifecycleOwner, EntriesObserver(recyclerView, entriesContext))
        }
    }

    @JvmStatic
    @BindingAdapter("fragment")
    fun addDividerDecoration(rv: RecyclerView, fragment: Fragment?) {
        // The divider needs the fragment's context, so none is added before the fragment is set.
        fragment?.let { rv.addItemDecoration(DividerItemDecoration(it.context, DividerItemDecoration.VERTICAL)) }
    }

    /**
     * Pools live as long as this object, across screens. Keys join view id and name, so id 7 with
     * name "rows" gives "7_rows". Only views with the same id and name share a pool, and views
     * without an id all use id -1.
     */
    private val recycledViewPools = HashMap<String, RecyclerView.RecycledViewPool>()

    /**
     * The first RecyclerView to bind a key creates its pool, and later ones with that key reuse
     * it.
     */
    @JvmStatic
    @BindingAdapter("rvRecycledViewPoolName")
    fun <T> setSharedRecycledViewPool(rv: RecyclerView, rvRecycledViewPoolName: String) {
        val poolName = "${rv.id}_$rvRecycledViewPoolName"
        var pool = recycledViewPools.get(poolName)
        if (pool == null) {
            pool = RecyclerView.RecycledViewPool()
            recycledViewPools.put(poolName, pool)
            if (logger.isDebugEnabled()) {
                logger {
                    "created pool named '$poolName': $pool"
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger {
                    "sharing pool named '$poolName': $pool"
                }
            }
        }
        rv.setRecycledViewPool(pool)
    }

    /**
     * Takes no attribute value: any use of rvFixedSize marks the RecyclerView as fixed size.
     */
    @JvmStatic
    @BindingAdapter("rvFixedSize")
    fun <T> setFixedSize(rv: RecyclerView) {
        rv.setHasFixedSize(true)
    }

    /**
     * Needs a GridLayoutManager, and the cast throws otherwise. The count is only written when it
     * differs from the current one.
     */
    private fun setSpanCount(recyclerView: RecyclerView, spanCount: Int) {
        (recyclerView.layoutManager as GridLayoutManager).let { glm ->
            if (glm.spanCount != spanCount) {
                if (logger.isDebugEnabled()) {
                    logger {
                        "recyclerView.width: ${recyclerView.width}, changing spanCount from ${glm.spanCount} to $spanCount..."
                    }
                }
                glm.spanCount = spanCount
            }
        }
    }

    /**
     * Uses the current laid-out width, which is 0 before the first layout.
     */
    private fun setSpansForItemWidth(recyclerView: RecyclerView, itemWidth: Float) {
        setSpansFromWidth(recyclerView, itemWidth, recyclerView.width.toFloat())
    }

    /**
     * Spans are the whole number of items that fit in the width minus horizontal padding. For
     * example, width 1000, padding 20 + 20 and item width 300 give floor(960 / 300) = 3 spans.
     * Width 250 gives floor(210 / 300) = 0, which is logged and raised to 1.
     */
    @JvmStatic
    fun setSpansFromWidth(recyclerView: RecyclerView,
                                   itemWidth: Float,
                                   width: Float) {
        val paddingHorizontal = recyclerView.paddingLeft + recyclerView.paddingRight
        val availableForItems: Float = width - paddingHorizontal
        val spans = floor(availableForItems / itemWidth).toInt()
        if (spans <= 0) {
            if (logger.isErrorEnabled()) {
                logger.error("setSpansFromWidth()",
                        "calculated <1 spans: $spans. sidePadding: $paddingHorizontal, availableWidth: $availableForItems, itemWidth: $itemWidth",
                        Throwable())
            }
        }
        setSpanCount(recyclerView, if (spans > 0) spans else 1)
    }

    /**
     * Needs a GridLayoutManager. A positive item width installs a layout-change listener for that
     * width and sets spans at once if the view already has a width. A width of 0 or less switches
     * to one column and removes any listener.
     */
    @JvmStatic
    @BindingAdapter("autoSpanByItemWidth")
    fun autoSpanByItemWidth(recyclerView: RecyclerView, itemWidth: Float) {
        if (logger.isDebugEnabled()) {
            logger {
                "called with itemWidth: $itemWidth, recyclerView.width: ${recyclerView.width}, recyclerView.measuredWidth: ${recyclerView.measuredWidth}"
            }
        }
        // Guards the division below: an itemWidth of 0 or less never reaches setSpansFromWidth.
        if (itemWidth > 0f) {
            (recyclerView.layoutManager as GridLayoutManager).let { glm ->
                if (logger.isDebugEnabled()) {
                    logger {
                        "existing glm.spanCount: ${glm.spanCount}"
                    }
                }
                // The view tag keeps at most one listener per view and lets the else branch find
                // it for removal. A later call replaces the existing listener with one for the
                // new itemWidth.
                recyclerView.getTag(R.id.view_tag_grid_recyclerview_auto_span_setting_listener)?.let { oldListener ->
                    recyclerView.removeOnLayoutChangeListener(oldListener as SetSpansFromItemWidthLayoutChangeListener?)
                }
                if (logger.isDebugEnabled()) {
                    logger {
                        "adding new SetSpansFromItemWidthLayoutChangeListener to recycleView $recyclerView..."
                    }
                }
                val listener = SetSpansFromItemWidthLayoutChangeListener(itemWidth)
                recyclerView.addOnLayoutChangeListener(listener)
                recyclerView.setTag(R.id.view_tag_grid_recyclerview_auto_span_setting_listener, listener)
                // Before the first layout the width is 0, which would give 0 spans and an error
                // log, so the immediate computation waits for a measured width.
                if (recyclerView.width > 0) {
                    setSpansForItemWidth(recyclerView, itemWidth)
                }
            }
        } else {
            // single-column list display for values <= 0
            setSpanCount(recyclerView, 1)
            recyclerView.getTag(R.id.view_tag_grid_recyclerview_auto_span_setting_listener)?.let { listener ->
                recyclerView.removeOnLayoutChangeListener(listener as SetSpansFromItemWidthLayoutChangeListener?)
                // Clearing the tag stops a later call from trying to remove a listener that is
                // already gone.
                recyclerView.setTag(R.id.view_tag_grid_recyclerview_auto_span_setting_listener, null)
            }
        }
    }

    /**
     * A null ratio does nothing. The string is written into existing ConstraintLayout params, and
     * for any other parent only an error is logged.
     */
    @JvmStatic
    @BindingAdapter("constraintLayoutDimensionRatio")
    fun setDimensionRatio(view: View, constraintDimensionRatio: String?) {
        constraintDimensionRatio?.let {
            val layoutParams = view.layoutParams
            if (layoutParams is ConstraintLayout.LayoutParams) {
                layoutParams.dimensionRatio = constraintDimensionRatio
            } else {
                if (logger.isErrorEnabled()) {
                    logger.error("constraintLayoutDimensionRatio()",
                            "constraintDimensionRatio called on view which is not a child of ConstraintLayout, layoutParams: $layoutParams",
                            Throwable())
                }
            }
        }
    }

    /**
     * Null or empty text leaves the current text unchanged. Otherwise the text is parsed as HTML
     * in legacy mode, and LinkMovementMethod makes its links respond to taps.
     */
    @JvmStatic
    @BindingAdapter("htmlText")
    fun setHtmlText(textView: TextView, text: String?) {
        if (!text.isNullOrEmpty()) {
            textView.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
            textView.movementMethod = LinkMovementMethod.getInstance()
        } else {
            if (logger.isWarnEnabled()) {
                logger { "called with null text for view: $textView" }
            }
        }
    }

    /**
     * A null colour leaves the background untouched; otherwise the view's current background is
     * tinted.
     */
    @JvmStatic
    @BindingAdapter("backgroundTint")
    fun setBackgroundTint(view: View, colour: Int?) {
        if (ViewBindings.logger.isDebugEnabled()) {
            ViewBindings.logger {
                "called with '$colour'"
            }
        }

        colour?.let {
            UiUtils.tintDrawable(view.background, colour)
        }
    }

    @JvmStatic
    @BindingAdapter("imgUrl")
    fun loadImage(imageView: ImageView, url: String?) {
        loadImageWithPriority(imageView, url, Picasso.Priority.HIGH)
    }

    /**
     * A null or empty URL clears the image, so a reused view stops showing an earlier picture.
     * Otherwise the application's image loader loads into the view. Its callback only logs, and a
     * false return is logged as a warning.
     */
    private fun loadImageWithPriority(imgView: ImageView, url: String?, priority: Picasso.Priority) {
        if (!url.isNullOrEmpty()) {
            val imgUtilities = SupaPassPlayerApplication.getInstance().picassoImageLoader
            imgUtilities.loadImageWithPriority(url,
                    imgView,
                    "databinding for view: $imgView",
                    priority,
                    object : Callback {
                        override fun onSuccess() {
                            if (logger.isDebugEnabled()) {
                                logger {
                                    "success loading url: '$url'"
                                }
                            }
                        }

                        override fun onError() {
                            if (logger.isErrorEnabled()) {
                                logger.error("asyncImageSrc().loadIntoImageView().onError()", "error loading url: '$url'", Throwable())
                            }
                        }
                    }).let { loadSuccess ->
                if (!loadSuccess && logger.isWarnEnabled()) {
                    logger {
                        "loadIntoImageView() returned false for view: $imgView and url: '$url' priority: $priority"
                    }
                }
            }
        } else {
            imgView.setImageDrawable(null)
        }
    }

    /**
     * Takes no attribute value; the background drawable is resolved against the view's theme.
     */
    @JvmStatic
    @BindingAdapter("padlockBackground")
    fun setPadlockBackground(imageView: View) {
        imageView.background = ResourcesCompat.getDrawable(imageView.resources, R.drawable.ic48padlock_background, imageView.context.theme)
    }

    /**
     * Inflates one item_bundle_payment_plan row per entry straight into the layout, without a
     * RecyclerView. Earlier children are removed first, so rebinding replaces rows instead of
     * adding to them, and a null list leaves the layout empty. Each row gets the view model when
     * present, its own entry and the whole list.
     */
    @JvmStatic
    @BindingAdapter("bundleEntries", "paymentPlansViewModel")
    fun <T> inflateEntries(layout: ViewGroup, entries: List<T>?, paymentPlansViewModel: Any?) {
        if (logger.isDebugEnabled()) {
            logger {
                "called with layoutId 2130968667, $entries entries, and entriesContext: $paymentPlansViewModel"
            }
        }

        layout.removeAllViews()
        entries?.let {
            (layout.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).let { inflater ->
                for (i in entries.indices) {
                    val entry = entries[i]
                    val dataBinding: ViewDataBinding = DataBindingUtil.inflate(inflater, R.layout.item_bundle_payment_plan, layout, true)
                    // binding variable ids: 23 for the view model, 20 for the entry, 22 for all entries
                    paymentPlansViewModel?.let {
                        dataBinding.setVariable(23, paymentPlansViewModel)
                    }
                    dataBinding.setVariable(20, entry)
                    dataBinding.setVariable(22, entries)
                }
            }
        }
    }

    /**
     * Handles Float values for android:layout_width by truncating them to whole pixels, so 120.7f
     * becomes 120. Reassigning the params makes the view lay out again.
     */
    @JvmStatic
    @BindingAdapter("android:layout_width")
    fun setLayoutWidth(view: View, width: Float) {
        val layoutParams = view.layoutParams
        layoutParams.width = width.toInt()
        view.layoutParams = layoutParams
    }

    /**
     * LiveData observer that hands each new list, as a mutable copy, to
     * RecyclerAdapters.bindAdapter with the categories_list_row layout. The first non-empty list
     * creates the adapter, and later lists update it in place. A null list is passed on as null.
     */
    class EntriesObserver<T>(
        private val recyclerView: RecyclerView,
        private val entriesContext: Any?
    ) : Observer<List<T>> {

        private val layoutId: Int = R.layout.categories_list_row

        private fun bindEntries(entries: List<T>?) {
            RecyclerAdapters.bindAdapter(
                    recyclerView,
                    entries?.toMutableList(),
                    layoutId,
                    entriesContext)
        }

        override fun onChanged(entries: List<T>?) {
            bindEntries(entries)
        }
    }
}
