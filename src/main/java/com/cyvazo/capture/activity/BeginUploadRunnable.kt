/*
 * Runnable that calls the activity's beginUpload with the task's item, which must be non-null.
 */
package com.cyvazo.capture.activity

internal class BeginUploadRunnable(private val activity: DashBoardActivity, private val task: DashBoardActivity.BeginUploadAsyncTask) : Runnable {
    override fun run() {
        activity.beginUpload(task.mItem!!)
    }
}
