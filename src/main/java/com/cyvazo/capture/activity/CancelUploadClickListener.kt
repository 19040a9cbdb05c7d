package com.cyvazo.capture.activity

import android.support.v7.widget.RecyclerView
import android.view.View

internal class CancelUploadClickListener(
        private val activity: DashBoardActivity,
        private val adapter: DashBoardActivity.UploadImageDialogAdapter,
        private val holder: DashBoardActivity.UploadImageDialogAdapter.ViewHolder) : View.OnClickListener {

    /**
     * The listener is detached first so no later callback updates this row. If cancel or the
     * observer id fails, the row stays in the list. A second tap before the list has laid out
     * again finds no position and does nothing.
     */
    override fun onClick(view: View) {
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
        val listItem = activity.mUploadDataList.get(holder.adapterPosition)
        listItem.mObserver?.cleanTransferListener()
        try {
            activity.transferUtility?.cancel(listItem.mObserver?.id!!)

            activity.mUploadDataList.removeAt(holder.adapterPosition)
            adapter.notifyDataSetChanged()
            activity.uploadItemCount(listItem)
        } catch (ex: Exception) {

        }

    }

}
