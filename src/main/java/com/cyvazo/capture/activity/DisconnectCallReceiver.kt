package com.cyvazo.capture.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager

/**
 * Phone-state receiver of CaptureActivity. A ringing or answered call while a broadcast is live
 * stops it through the activity's on-call stop (broadcasts/stop, encoder stopped and released);
 * isBroadcastContinue marks that call as handled until the phone is idle again.
 */
class DisconnectCallReceiver(private val activity: CaptureActivity) : BroadcastReceiver() {

    var isBroadcastContinue: Boolean = false

    override fun onReceive(context: Context, intent: Intent?) {
        val state = intent?.getStringExtra(TelephonyManager.EXTRA_STATE)
        if (state == TelephonyManager.EXTRA_STATE_IDLE) {
            isBroadcastContinue = false
        } else if (state != null && !isBroadcastContinue && activity.isStreamStarted == true) {
            isBroadcastContinue = true
            activity.isBroadcastContinue = true
            activity.StopBroadCastOnCallAsyncTask().execute()
        }
    }
}
