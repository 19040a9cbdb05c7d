/*
 * Pauses Glide image requests while a RecyclerView is settling after a fling, and resumes them in
 * any other scroll state, idle or dragging.
 */
package com.cyvazo.capture.activity

import android.support.v7.widget.RecyclerView

import com.bumptech.glide.RequestManager

class GlideScrollListener(private var glide: RequestManager) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
       if(newState== RecyclerView.SCROLL_STATE_SETTLING){
            glide.pauseRequests()
        }else{
            glide.resumeRequests()
        }
    }
}
