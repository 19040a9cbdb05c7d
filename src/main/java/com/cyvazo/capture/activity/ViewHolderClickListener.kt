package com.cyvazo.capture.activity

import android.view.View

// Saves the edited title and description into the previously selected item, then selects the clicked one.
internal class ViewHolderClickListener(
    private val activity: UploadResultActivity,
    private val holder: UploadResultActivity.UploadImageAdapter.ViewHolder
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Must run before prevSelectedPosition is reassigned, or the edits would go into the
        // clicked item; a null prevSelectedPosition throws here.
        activity.mUploadDataList.get(activity.prevSelectedPosition!!).mTitle =
            activity.editTextTitle?.getText().toString()
        activity.mUploadDataList.get(activity.prevSelectedPosition!!).mDescription =
            activity.editTextDescription?.getText()
                .toString()
        activity.prevSelectedPosition = holder.getAdapterPosition()

        activity.UpdateUI(activity.prevSelectedPosition!!)
    }
}
