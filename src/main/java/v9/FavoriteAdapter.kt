/*
 * RecyclerView adapter that shows history records as favourite rows. Each row's root and delete
 * button are tagged with the row index, so the shared click listeners are handed a view that
 * carries its position. The list is kept by reference, so removeItem and release change the list
 * the caller passed in, and every change triggers a full notifyDataSetChanged.
 */
package v9

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.hash.RecordStore.HistoryRecord
import com.norderel.imagedownloader.R
import com.norderel.imagedownloader.ui.WiseRelativeLayout

class FavoriteAdapter(listener: View.OnClickListener?, deleteListener: View.OnClickListener?,
    data: MutableList<HistoryRecord>?) : RecyclerView.Adapter<FavoriteViewHolder>() {
    var items: MutableList<HistoryRecord>? = data
        private set
    private var onItemClickListener: View.OnClickListener? = listener
    private var onDeleteClickListener: View.OnClickListener? = deleteListener

    fun removeItem(item: HistoryRecord?) {
        if (item == null) {
            return
        }
        // remove drops the first equal record; no refresh happens when the record is absent or
        // items is null.
        if (items?.remove(item) == true) {
            notifyDataSetChanged()
        }
    }

    fun setItems(data: MutableList<HistoryRecord>?) {
        items = data
        notifyDataSetChanged()
    }

    /**
     * Shallow copy: the records are shared, but later removals from the adapter leave the returned
     * list intact.
     */
    fun copyItems(): MutableList<HistoryRecord> {
        val copy = ArrayList<HistoryRecord>()
        items?.forEach { record -> copy.add(record) }
        return copy
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    fun getItem(index: Int): HistoryRecord? {
        // A null list yields null, while an out-of-range index still throws from the list.
        return items?.get(index)
    }

    override fun onBindViewHolder(viewHolder: FavoriteViewHolder, index: Int) {
        val item = getItem(index)
        viewHolder.bindData(item?.data)
        viewHolder.bindTitle(item?.title)
        // The index is rebound on every bind because recycled holders would otherwise keep the
        // position of an earlier row.
        viewHolder.bindIndex(index)
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): FavoriteViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.id_favorite_item, parent, false)
        return FavoriteViewHolder(view as WiseRelativeLayout, onItemClickListener, onDeleteClickListener)
    }

    /**
     * Afterwards getItemCount reports zero and newly created holders get null listeners; clear
     * also empties the list the caller supplied.
     */
    fun release() {
        items?.clear()
        items = null
        onItemClickListener = null // force release this listener
        onDeleteClickListener = null // force release this listener
    }
}
