/*
 * Shows database rows in a RecyclerView, loaded in the background through an ORMLite cursor
 * loader. A subclass supplies a ViewModeSupport, which gives the DAO, the prepared query, the
 * statement type, the loader id and the per-item binding. onCreateView inflates the layout, builds
 * one BaseOrmLiteCursorAdapter wrapped by a CursorRecyclerAdapter, and calls initLoader.
 * CursorLoaderCallbacks then creates a CursorQueryLoader, whose loadInBackground compiles the
 * query and returns a wrapped cursor. When loading finishes, the callbacks hand that cursor to the
 * cursor adapter and refresh the recycler adapter; on reset they detach it.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.databinding.ViewDataBinding
import android.os.Bundle
import android.support.v4.app.LoaderManager
import android.support.v4.content.Loader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.j256.ormlite.android.AndroidCompiledStatement
import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.PreparedQuery
import com.j256.ormlite.stmt.StatementBuilder
import com.j256.ormlite.support.DatabaseConnection
import com.supapass.kit.database.model.Album
import com.supapass.kit.database.model.VideoCollection
import java.sql.SQLException
import java.util.HashMap
import java.util.logging.Level
import unnamed.ViewModeHost.ViewMode

abstract class CursorBindingBrowserFragment<CursorData, MainDataType, VDB : ViewDataBinding> : BaseViewModeFragment(), GridContext {

    private val logger = Logger(Level.FINE, this)


    /**
     * Supplies everything the loader and adapters need: how to build the DAO and query, how to
     * compile the statement, which layout to use (this layout also serves as the loader id), and
     * how to bind one row.
     */
    interface CursorSupport<CursorData, MainDataType, VDB : ViewDataBinding> {
        val statementType: StatementBuilder.StatementType

        fun createQuery(ormLiteWrapperProvider: DatabaseHelperProvider, args: Bundle?): PreparedQuery<MainDataType>

        fun createDao(ormLiteWrapperProvider: DatabaseHelperProvider): Dao<MainDataType, *>

        /** Also used as the id of the loader. */
        val itemLayout: Int

        fun bindItem(itemView: View, dataBinding: VDB, itemIndex: Int, itemData: CursorData, cursor: Cursor)

        companion object {

            // Sets itemViewModel and planViewModel only on the two binding types it knows. Any
            // other binding is left untouched and logged as an error, with a fresh Throwable
            // attached so the log shows the caller's stack.
            fun <CursorData, MainDataType, VDB : ViewDataBinding> bindCategoryChildViewModel(
                    dataBinding: VDB,
                    vm: CategoryChildViewModel,
                    gridContext: GridContext) {

                if (dataBinding is CategoriesListItemVerticalBinding) {
                    dataBinding.itemViewModel = vm
                    dataBinding.planViewModel = gridContext

                } else if (dataBinding is BundleItemBinding) {
                    dataBinding.itemViewModel = vm
                    dataBinding.planViewModel = gridContext

                } else {
                    if (CursorBindingBrowserFragment.getLogger().isErrorEnabled) {
                        CursorBindingBrowserFragment.getLogger().error(
                                "CursorSupport.bindCategoryChildViewModel()",
                                "dataBinding is of unexpected type: " + dataBinding, Throwable())
                    }
                }
            }
        }
    }

    /**
     * Adds view modes to CursorSupport. cursorDataMode follows viewMode unless overridden, and
     * getLayoutFor turns a mode into the row layout used by the recycler adapter.
     */
    interface ViewModeSupport<CursorData, MainDataType, VDB : ViewDataBinding> : CursorSupport<CursorData, MainDataType, VDB> {
        val viewMode: ViewMode

        val cursorDataMode: ViewMode
            get() = viewMode

        fun getDefaultViewMode(): ViewMode = ViewMode.LIST

        fun getLayoutFor(viewMode: ViewMode): Int

        companion object {

            fun <CursorData, MainDataType, VDB : ViewDataBinding> currentViewMode(
                    support: ViewModeSupport<CursorData, MainDataType, VDB>): ViewMode? {
                return support.viewMode
            }

            /**
             * Only forwards to CursorSupport.bindCategoryChildViewModel, so both binding types are
             * handled in the same way.
             */
            fun <CursorData, MainDataType, VDB : ViewDataBinding> bindViewModel(
                    dataBinding: VDB,
                    vm: CategoryChildViewModel,
                    gridContext: GridContext) {

                CursorSupport.bindCategoryChildViewModel<CursorData, MainDataType, VDB>(dataBinding, vm, gridContext)
            }

        }
    }

    /**
     * Loader that runs the support's query. Its createDao and createQuery both hand the work to
     * cursorSupport, so the subclass alone decides the table and the query.
     */
    class CursorQueryLoader<CursorData, MainDataType, VDB : ViewDataBinding> constructor(context: Context?, ormLiteWrapperProvider: DatabaseHelperProvider, private val args: Bundle?,
                                                                       private val cursorSupport: CursorSupport<CursorData, MainDataType, VDB>) :
            IdColumnCursorLoader<MainDataType>(context, ormLiteWrapperProvider, args) {

        override fun createDao(ormLiteWrapperProvider: DatabaseHelperProvider): Dao<MainDataType, *> {
            return cursorSupport.createDao(ormLiteWrapperProvider)
        }

        override fun createQuery(ormLiteWrapperProvider: DatabaseHelperProvider, args: Bundle?): PreparedQuery<MainDataType> {
            return cursorSupport.createQuery(ormLiteWrapperProvider, args)
        }

        /**
         * Steps run in order: get the DAO, open a read-only connection for its table, compile the
         * query with the support's statement type, take the Android cursor, wrap it, then read its
         * count.
         */
        override fun loadInBackground(): Cursor? {

            val logger = CursorBindingBrowserFragment.getLogger()
            if (logger.isDebugEnabled) {
            }

            var result: Cursor? = null
            var preparedQuery: PreparedQuery<MainDataType>? = null

            val connLock: DatabaseConnection

            try {
                val dao: Dao<MainDataType, *> = this.obtainDao()
                // The connection is asked for by the DAO's table name and opened read-only.
                connLock = dao.connectionSource.getReadOnlyConnection(dao.tableName)
                preparedQuery = getQuery()


                if (logger.isDebugEnabled) {
                }

                // The !! throws a NullPointerException when getQuery returns null, and that
                // escapes the SQLException handler below.
                val compiledStatement = preparedQuery!!.compile(connLock, cursorSupport.statementType)

                // This cast only succeeds on the Android ORMLite backend, whose compiled statement
                // exposes the SQLite cursor directly.
                val aCompiled = compiledStatement as AndroidCompiledStatement
                val rawCursor: Cursor?
                rawCursor = aCompiled.cursor


                result = IdColumnCursorLoader.wrapIdCol(dao, rawCursor)



                if (logger.isDebugEnabled) {
                }

                // Reading count here makes the cursor run its query on the loader's background
                // thread, not later when the UI first touches it. It also throws if wrapIdCol
                // returned null.
                result!!.count

                if (logger.isDebugEnabled) {
                }


            } catch (e: SQLException) {
                if (logger.isErrorEnabled) {
                    logger.error("LoaderCallbacks.loadInBackground()", "error querying cursor ${this.cursor}. dao.getTableName(): '${this.dao.tableName}', getStatementType(): '${cursorSupport.statementType}', preparedQuery: '$preparedQuery", e)
                }

                // SQL failures are logged with the table, statement type and query, then rethrown
                // unchecked, so the load fails instead of returning a null cursor.
                throw RuntimeException(e)
            }


            return result
        }
    }

    /**
     * Connects a loader to one cursor adapter and its recycler adapter. Every loader it creates is
     * a CursorQueryLoader built from the bundle passed to initLoader.
     */
    internal class CursorLoaderCallbacks<CursorData, MainDataType, VDB : ViewDataBinding> constructor(
            private val context: Context,
            private val ormLiteWrapperProvider: DatabaseHelperProvider,
            private val cursorAdapter: BaseOrmLiteCursorAdapter<CursorData>,
            private val cursorRecyclerAdapter: CursorRecyclerAdapter<CursorData, VDB>,
            private val cursorSupport: CursorSupport<CursorData, MainDataType, VDB>) : LoaderManager.LoaderCallbacks<Cursor> {
        override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
            val logger = CursorBindingBrowserFragment.getLogger()

            if (logger.isDebugEnabled) {
            }

            val result: Loader<Cursor>

            try {
                result = CursorQueryLoader(context, ormLiteWrapperProvider, bundle, cursorSupport)

                if (logger.isDebugEnabled) {
                }
            } catch (e: Throwable) {

                // Any failure while building the loader is rethrown as a RuntimeException with its
                // cause kept.
                throw RuntimeException("could not create loader", e)
            }

            return result
        }

        private fun swapCursor(loader: Loader<Cursor>, data: Cursor?) {
            val logger = CursorBindingBrowserFragment.getLogger()

            if (logger.isDebugEnabled) {
            }

            // The cast requires the loader to be an OrmLiteCursorLoader. Its query travels with
            // the new cursor so the adapter can map rows with it.
            cursorAdapter.changeCursor(data, (loader as OrmLiteCursorLoader<CursorData>).query)

            if (logger.isDebugEnabled) {
            }

            // This must come after changeCursor, because the recycler adapter reads rows through
            // the cursor adapter and would otherwise rebind from the old cursor.
            cursorRecyclerAdapter.notifyDataSetChanged()

            if (logger.isDebugEnabled) {
            }
        }

        override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
            swapCursor(loader, data)
        }

        override fun onLoaderReset(loader: Loader<Cursor>) {
            if (CursorBindingBrowserFragment.getLogger().isDebugEnabled) {
            }

            // Detaches the cursor the loader is about to release, so the adapter stops reading it.
            cursorAdapter.changeCursor(null, null)
        }

    }


    /**
     * Reads headerColours, artistId and artistName on each call, so later changes to the fragment
     * are visible through it.
     */
    private val artistProvider: BundlesHost = object : BundlesHost {
        override fun getBundleSource(): ArtistColours? {
            return headerColours
        }

        override fun getArtistId(): Int? {
            return this@CursorBindingBrowserFragment.artistId
        }

        override fun getSubtitle(): String? {
            return this@CursorBindingBrowserFragment.artistName
        }
    }


    /**
     * Stays null until assigned; while it is null, clearViewCache does nothing.
     */
    private var cache: HashMap<Any, Any>? = null

    override fun getSubscriptionState(): ArtistColours = headerColours

    override fun isTwoPane(): Boolean = true

    override fun isShowingPadlock(): Boolean = true

    /**
     * The qualified super calls here and below pick GridContext's default implementations.
     */
    override fun isEnabledFor(viewMode: ViewMode): Boolean {
        return super<GridContext>.isEnabledFor(viewMode)
    }

    override fun clearViewCache() {
        if (cache != null) cache!!.clear()
    }

    override fun getAspectRatioText(): String = super<GridContext>.getAspectRatioText()

    override fun getItemSpacing(): Float {
        return super<GridContext>.getItemSpacing()
    }

    override fun getPadlockVisibility(videoCollection: VideoCollection, freeTierState: Album.FreeTierState): Int {
        return super<GridContext>.getPadlockVisibility(videoCollection, freeTierState)
    }

    override fun isGridEnabled(): Boolean = false

    override fun getTitle(): String = ""

    override fun getColumnCount(): Int = 0

    /**
     * Builds a new adapter on every read, using the application context. It throws if the fragment
     * has no context.
     */
    open val cursorAdapter: BaseOrmLiteCursorAdapter<CursorData>
        get() {
            val activityContext = context
            val appContext = activityContext!!.getApplicationContext()

            return BaseOrmLiteCursorAdapter<CursorData>(appContext)
        }


    abstract val viewModeSupport: ViewModeSupport<CursorData, MainDataType, VDB>

    /** Lets subclasses add their own arguments to the loader's bundle. */
    protected open fun restoreArguments(args: Bundle) {
    }

    /**
     * Also builds a new adapter on every read, wrapping a fresh cursorAdapter. So read it once and
     * pass that instance on, as onCreateView does.
     */
    open val cursorRecyclerAdapter: CursorRecyclerAdapter<CursorData, VDB>
        get() {
            val result: CursorRecyclerAdapter<CursorData, VDB>
            val viewModeSupport = viewModeSupport

            context!!.applicationContext

            result = object : CursorRecyclerAdapter<CursorData, VDB>(this@CursorBindingBrowserFragment.cursorAdapter) {
                override fun getItemViewType(position: Int): Int {

                    // Mode ViewMode.LIST gives type 1 and every other mode gives 2, so switching
                    // modes changes the view type the recycler sees.
                    return if (this@CursorBindingBrowserFragment.viewMode == ViewMode.LIST)
                        1
                    else
                        2

                }

                // Ignores viewType and asks the support for the fragment's current mode, so both
                // types resolve through getLayoutFor.
                override fun getLayoutForViewType(viewType: Int): Int {
                    return viewModeSupport.getLayoutFor(this@CursorBindingBrowserFragment.viewMode)
                }

                // Hands the adapter position to bindItem as itemIndex.
                override fun bindView(
                        itemView: View, dataBinding: VDB, position: Int, viewType: Int,
                        itemView_data: CursorData, cursor: Cursor) {

                    viewModeSupport.bindItem(itemView, dataBinding, position, itemView_data, cursor)
                }
            }

            return result
        }

    /**
     * The view that super returns is discarded. The returned view is the root of the inflated
     * binding, and the fragment serves as both its layoutPolicy and its viewModel.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        if (logger.isDebugEnabled) {

            val browsePath = contextualMediaId
        }

        super.onCreateView(inflater, container, savedInstanceState)


        val contentPanel =
                BrowseListGridBinding.inflate(inflater)

        contentPanel.layoutPolicy = this


        val recyclerAdapter = cursorRecyclerAdapter

        val vRecycler = contentPanel.recyclerView


        vRecycler.adapter = recyclerAdapter


        contentPanel.viewModel = this

        // Passes the recycler adapter's own cursorAdapter, so the loader fills the same adapter
        // the list reads. Reading the cursorAdapter property again would create a separate,
        // unattached one.
        initLoader(loaderManager, recyclerAdapter.cursorAdapter, recyclerAdapter)
        return contentPanel.getRoot()
    }


    protected fun initLoader(loaderManager: LoaderManager,
                             cursorAdapter: BaseOrmLiteCursorAdapter<CursorData>,
                             cursorRecyclerAdapter: CursorRecyclerAdapter<CursorData, VDB>) {

        // Because the row layout is also the loader id, two supports that share a layout would
        // share one loader.
        val loaderId = viewModeSupport.itemLayout


        if (logger.isDebugEnabled) {

            val existingLoader = this.loaderManager.getLoader<Any>(loaderId)

            if (logger.isDebugEnabled) {
            }
        }


        val args = Bundle()
        args.putInt("LOADER_BUNDLE_KEY_ARTIST_ID", artistId)

        // Runs after the artist id is stored, so a subclass can add keys or overwrite that one.
        restoreArguments(args)


        if (logger.isDebugEnabled) {
        }


        // The callbacks keep the application context. getPlayerApplication must return a
        // DatabaseHelperProvider, or this cast throws.
        val loaderCallbacks = CursorLoaderCallbacks(
                context!!.getApplicationContext(),
                getPlayerApplication() as DatabaseHelperProvider, cursorAdapter, cursorRecyclerAdapter, viewModeSupport)

        if (logger.isDebugEnabled) {
        }


        // If a loader with this id already exists, LoaderManager reuses it and only attaches the
        // new callbacks, so these args take effect only on first creation.
        val loader = loaderManager.initLoader<Cursor>(loaderId, args, loaderCallbacks)



        if (logger.isDebugEnabled) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Runs after super.onDestroyView; it empties the cache only if one was created.
        clearViewCache()
    }




    /**
     * Nested loader and callback classes have no fragment instance, so they log through this
     * shared logger instead of the per-instance one.
     */
    companion object {
        private val classLogger = Logger(Level.FINE, "CursorBindingBrowserFragment")

        fun getLogger(): Logger {
            return classLogger
        }

    }

}
