/*
 * Shared, stateless dialog button listener that only dismisses the clicked dialog.
 */
package com.cyvazo.capture.activity

import android.content.DialogInterface

internal object DismissDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.dismiss()
    }

}
