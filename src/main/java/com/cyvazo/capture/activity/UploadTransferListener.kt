/*
 * Relays S3 TransferUtility callbacks for one UploadData row to the DashBoardActivity upload list.
 * Progress updates run on the UI thread and write a percentage and "X of Y" text into the row and
 * into the activity's shared progress bar. Completion starts UploadBroadCastAsyncTask on the
 * thread pool and marks the row done. Errors whose message contains 400 or 404 cancel the transfer
 * and remove the row. Every callback swallows its exceptions, so a failure leaves the row as it
 * was.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.os.AsyncTask

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.UploadData

internal class UploadTransferListener(
        private val activity: DashBoardActivity,
        private val adapter: DashBoardActivity.UploadImageDialogAdapter,
        private val listItem: UploadData) : TransferListener {

    override fun onStateChanged(id: Int, state: TransferState?) {
        try {
            // Only COMPLETED is acted on; every other state, including failure, leaves the row
            // unchanged.
            if (state == TransferState.COMPLETED) {
                val mUploadBroadCastAsyncTask = activity.UploadBroadCastAsyncTask(listItem)
                mUploadBroadCastAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                listItem.mCloseStatus = true
                listItem.mUploadStatus = activity.resources.getString(R.string.done)
                adapter.notifyDataSetChanged()
            }
        } catch (ex: Exception) {
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

        activity.runOnUiThread {
            try {
                val totalSize = activity.calculateProperFileSize(bytesTotal)
                val transferredSize = activity.calculateProperFileSize(bytesCurrent)
                // Multiplying before dividing in Long keeps small ratios from rounding to zero.
                // Example: 512000 of 2048000 bytes gives 51200000 / 2048000 = 25. A zero total
                // throws ArithmeticException, which the catch swallows.
                activity.progressBar_upload_status?.progress = (bytesCurrent * 100 / bytesTotal).toInt()
                listItem.mUploadStatus = transferredSize + " of " + totalSize
                listItem.mProgressViewStatus = (bytesCurrent * 100 / bytesTotal).toInt()
                adapter.notifyDataSetChanged()
            } catch (ax: Exception) {
            }
        }
    }

    override fun onError(id: Int, ex: Exception) {
        try {
            // A null message throws at the !! and is swallowed; otherwise the codes are matched
            // anywhere in the message text.
            if (ex.message!!.contains("400") || ex.message!!.contains("404")) {
                // Detaching first stops further callbacks from touching the row that is about to
                // be removed.
                listItem.mObserver?.cleanTransferListener()
                activity.transferUtility?.cancel(listItem.mObserver?.id!!)
                // Removes by object rather than by position, so rows added or removed since this
                // listener was created do not matter.
                activity.mUploadDataList.remove(listItem)
                adapter.notifyDataSetChanged()
            }
        } catch (ignored: Exception) {

        }

    }
}
