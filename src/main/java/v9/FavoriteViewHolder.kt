/*
 * Holds the views of one favourite row, wires the row root and the delete button to the listeners
 * passed in, and writes the title, data and index into them. Views missing from the layout are
 * looked up as null, and their bind calls then do nothing.
 */
package v9

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norderel.imagedownloader.R
import com.norderel.imagedownloader.ui.WiseImageButton
import com.norderel.imagedownloader.ui.WiseRelativeLayout

class FavoriteViewHolder(rootView: WiseRelativeLayout, listener: View.OnClickListener?,
    deleteListener: View.OnClickListener?) : RecyclerView.ViewHolder(rootView) {
    private val rootView: WiseRelativeLayout = rootView
    private val titleView: TextView? = rootView.findViewById(R.id.id_favorite_title_textview)
    private val dataView: TextView? = rootView.findViewById(R.id.id_favorite_data_textview)
    private val deleteButton: WiseImageButton? = rootView.findViewById(R.id.id_favorite_item_delete_button)

    init {
        // setup callback
        rootView.setOnClickListener(listener)
        deleteButton?.setOnClickListener(deleteListener)
    }

    /**
     * The index goes into both the root and the delete button, so whichever view is clicked
     * carries the row position.
     */
    fun bindIndex(index: Int) {
        rootView.setIndex(index)
        deleteButton?.setIndex(index)
    }

    fun bindData(data: String?) {
        dataView?.setText(data)
    }

    fun bindTitle(title: String?) {
        titleView?.setText(title)
    }
}
