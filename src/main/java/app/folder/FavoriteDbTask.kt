/*
 * Runs one favorites operation as a one-shot task: the caller builds it, fills the fields its
 * operation reads through the set methods, then calls execute. Execute runs the operation against
 * RecordStore on an IO thread and hands success, any records, the operation, taskId and extras to
 * the listener on the main thread, then drops the listener so it is answered at most once. TaskId
 * comes from a counter shared by all tasks, so a listener can match each answer to its request.
 */
package app.folder

import android.content.Context
import android.os.Bundle
import android.util.Pair
import app.hash.RecordStore
import app.hash.RecordStore.HistoryRecord
import com.norderel.imagedownloader.IDApplication
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs one of RecordStore's favorite calls off the main thread and answers the listener on the
 * main thread, with this task's id and the extras it was given.
 */
class FavoriteDbTask(
    private var listener: FavoriteListener?,
    private val operation: FavoriteOperation
) {
    interface FavoriteListener {
        fun onFavoriteResult(
            success: Boolean,
            records: List<HistoryRecord>?,
            operation: FavoriteOperation?,
            id: Long,
            data: Bundle?
        )
    }

    enum class FavoriteOperation {
        QUERY, QUERY_SINGLE, INSERT, DELETE, DELETE_SINGLE, UPDATE_FAVORITE_QUERY_TIME
    }

    /**
     * The stored value of key_current_favorite_sort_type: 0 name, 1 time, 2 type.
     */
    enum class SortType(val value: Int) {
        NAME(0), TIME(1), TYPE(2);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): SortType? = values().firstOrNull { it.value == value }
        }
    }

    companion object {
        /**
         * Starts at zero, so the first task gets id 1.
         */
        private val lastTaskId = AtomicLong()
    }

    val taskId: Long = lastTaskId.incrementAndGet()
    /**
     * Filled by the set methods; setUpdateParams replaces it whole.
     */
    private var record = HistoryRecord()
    private var sortType: SortType? = null
    private var ids: List<Long>? = null
    private var extras: Bundle? = null

    fun setQuery(type: String?, data: String?, sortType: SortType?) {
        record.type = type
        record.data = data
        this.sortType = sortType
    }

    /**
     * Leaves sortType untouched, so without setQuery a QUERY passes no sort order.
     */
    fun setQueryParams(type: String?, data: String?, extras: Bundle?) {
        record.type = type
        record.data = data
        this.extras = extras
    }

    fun setIds(ids: List<Long>?) {
        this.ids = ids
    }

    /**
     * Only title, data, type and time are set; other fields keep their earlier values.
     */
    fun setInsertParams(title: String?, data: String?, type: String?) {
        record.title = title
        record.data = data
        record.type = type
        record.time = System.currentTimeMillis()
    }

    fun setUpdateParams(id: Long, title: String?, data: String?, type: String?, queryTime: Long) {
        record = HistoryRecord(id, title, data, type, queryTime)
    }

    fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    /**
     * Names sort by title, times newest first, types by type and then title.
     */
    private fun sorts(): List<Pair<String, Boolean>> = when (sortType) {
        SortType.NAME -> listOf(Pair("title", true))
        SortType.TIME -> listOf(Pair("time", false))
        // Records of the same type are then ordered by title.
        SortType.TYPE -> listOf(Pair("type", true), Pair("title", true))
        null -> emptyList()
    }

    /**
     * Only the query operations return records. QUERY always reports success; QUERY_SINGLE
     * succeeds only when a record is found, giving a one-element list, else false with an empty
     * list.
     */
    private fun run(context: Context): kotlin.Pair<Boolean, List<HistoryRecord>?> = when (operation) {
        FavoriteOperation.QUERY -> true to RecordStore.queryRecords(context, record.type, sorts())
        FavoriteOperation.QUERY_SINGLE -> RecordStore.findRecord(context, record.type, record.data)
            .let { (it != null) to listOfNotNull(it) }
        FavoriteOperation.INSERT -> RecordStore.saveRecord(context, record) to null
        FavoriteOperation.DELETE -> RecordStore.deleteRecords(context, ids) to null
        FavoriteOperation.DELETE_SINGLE ->
            RecordStore.deleteRecord(context, record.type, record.data) to null
        FavoriteOperation.UPDATE_FAVORITE_QUERY_TIME -> RecordStore.touchRecord(context, record) to null
    }

    fun execute() {
        // The application context keeps the task from holding any activity.
        val context: Context = IDApplication.getInstance()
        // The coroutine is bound to no lifecycle; it runs to its end and calls the listener once.
        GlobalScope.launch(Dispatchers.Main) {
            val (success, records) = withContext(Dispatchers.IO) { run(context) }
            listener?.onFavoriteResult(success, records, operation, taskId, extras)
            listener = null
        }
    }
}
