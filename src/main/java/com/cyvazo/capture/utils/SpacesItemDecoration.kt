/*
 * Pads every RecyclerView item by one fixed amount on all four sides.
 */
package com.cyvazo.capture.utils

import android.graphics.Rect
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * mSpacing is applied in pixels. Adjacent items each add it, so the gap between two items is twice
 * mSpacing, while the list edges get it once.
 */
class SpacesItemDecoration(private val mSpacing: Int) : RecyclerView.ItemDecoration() {

    //-------------------------------------------------------------------------------------------
    // Item Decoration Overrides
    //-------------------------------------------------------------------------------------------

    override fun getItemOffsets(outRect: Rect, view: View, recyclerView: RecyclerView, state: RecyclerView.State?) {
        // Same spacing on all sides
        outRect.left = mSpacing
        outRect.top = mSpacing
        outRect.right = mSpacing
        outRect.bottom = mSpacing
    }
}
