/*
 * Supplies a ViewPager with one ImagePageFragment per media item, giving each its 1-based page
 * number, the total count, the source type and the key. Fragments passed to addFragment and
 * removeFragment form the live set. Setting selectedCount pushes the new value to every fragment
 * in that set, and findFragment maps a position to one of them. update swaps the data, and because
 * getItemPosition always answers POSITION_NONE, the pager rebuilds every page.
 */
package app.viewer

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import app.download.MediaItem
import com.norderel.imagedownloader.ViewerActivity

class ViewerPagerAdapter(fm: FragmentManager, private var items: MutableList<MediaItem>?): FragmentStatePagerAdapter(fm) {

    var selectedCount: Int = 0
        set(value) {
            field = value
            for(fragment in fragments) fragment.setSelectCount(value)
        }
    private var sourceType: ViewerActivity.ImageSource = ViewerActivity.ImageSource.FILE
    private var key: String? = null
    /**
     * Only fragments passed to addFragment are kept here. These receive count changes and can be
     * found by findFragment.
     */
    private val fragments: ArrayList<ImagePageFragment> = ArrayList()

    fun update(items: MutableList<MediaItem>?, sourceType: ViewerActivity.ImageSource?, key : String?) {
        this.items = items
        // A null source type falls back to FILE.
        this.sourceType = sourceType ?: ViewerActivity.ImageSource.FILE
        this.key = key
        this.notifyDataSetChanged()
    }

    override fun getCount() = items?.size ?: 0

    override fun getItem(position: Int): Fragment {
        val item = items?.get(position)
        // Pages are numbered from 1, so position 0 becomes index 1, and findFragment relies on
        // this by adding 1 back.
        val fragment = ImagePageFragment.newInstance(position + 1, count)
        fragment.mode = sourceType
        fragment.setPageKey(key)
        fragment.item = item
        fragment.setAdapter(this)
        return fragment
    }

    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    fun addFragment(fragment: ImagePageFragment?) {
        fragment?.let {
            fragments.add(it)
            it.setSelectCount(selectedCount)
        }
    }

    fun findFragment(position: Int): ImagePageFragment? {
        // Linear scan: position 2 matches the fragment with index 3, and null is returned if no
        // registered fragment matches.
        for(fragment in fragments) if (fragment.index == position + 1) return fragment
        return null
    }

    fun removeFragment(fragment: ImagePageFragment?) {
        fragment?.let { fragments.remove(it) }
    }

    fun clear() {
        // Clears the list in place, which also empties it for any caller still holding it, then
        // drops the reference so the count becomes 0.
        items?.clear()
        items = null
    }
}
