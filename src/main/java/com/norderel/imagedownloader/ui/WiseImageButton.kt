/*
 * An image button that also carries an integer index, starting at -1 until setIndex is called, and
 * reports it through IndexedLayout's getIndex.
 */
package com.norderel.imagedownloader.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import shapes.IndexedLayout

class WiseImageButton : AppCompatImageButton, IndexedLayout {
    private var index = -1
    override fun getIndex() = index
    fun setIndex(index: Int) { this.index = index }

    constructor(context: Context, attrs : AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs : AttributeSet?, defStyle : Int) : super(context, attrs, defStyle)
}
