package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.WeakHandler

import io.nlopez.smartlocation.OnLocationUpdatedListener

import java.io.File

import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.nanoStream

@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {


    private val handler: Handler?
    private var progressDialog: ProgressDialog? = null
    private var descTIP: TextInputLayout? = null
    private var titleTIP: TextInputLayout? = null
    private var audioBroadcast: ImageView? = null
    private var audioBroadcastContent: RelativeLayout? = null
    private var spinner_bitrate_layout: RelativeLayout? = null
    private var descriptionData: TextView? = null
    private var titleData: TextView? = null
    val mUIHandler = WeakHandler(android.os.Looper.getMainLooper())


    private val NETWORK_ALERT: Int
    private var startLive: Button? = null
    private var mp4FilePath: String? = null


    private var valuetime: Long           = 0


    private var closePage: ImageView? = null

    private var isAudioVideo : Boolean? = null
    var title_value: String? = null
    private var videoResolution_value: String? = null
    private var selectedVBitrate: String? = null

    var mRunnablea: Runnable
    private var streamLib           : nanoStream?  = null
    private var rotateCamera        : ImageView? = null
    private var rotateCameraValue   : Int = 0
    private var audio_video         : String = ""

    var alertInfoBroadcast: AlertDialog? = null
     var email: AppCompatEditText? = null
    private var password: AppCompatEditText? = null

    override fun onCreateDialog (id: Int, bundle: Bundle?): Dialog? {
        // Only NETWORK_ALERT builds a custom dialog, a single OK alert showing the network-down
        // text. Every other id goes to the base class.
        return if (id == NETWORK_ALERT) {
            val builder1 = AlertDialog.Builder(this)
            builder1.setMessage(CommonApiConfig.networkDown)
            builder1.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder1.create()
        } else {
            super.onCreateDialog(id, bundle)
        }
    }
    private fun displayUI() {

        // Pending timer ticks are dropped first, so a tick already queued cannot overwrite the
        // 00:00:00 reset below.
        handler?.removeCallbacks(mRunnablea)

        findViewById<TextView>(R.id.timerData).text  = String.format("%02d:%02d:%02d", 0, 0, 0)
        findViewById<TextView>(R.id.audioTimer).text  = String.format("%02d:%02d:%02d", 0, 0, 0)

        progressDialog?.dismiss()

        // The match ignores case, so "VIDEO" also takes this branch.
        if(audio_video.equals("video", true)) {

            findViewById<ImageView>(R.id.flashCamera).visibility = View.VISIBLE
            rotateCamera?.visibility = View.VISIBLE
            titleData?.visibility = View.GONE
            descriptionData?.visibility = View.GONE

        }else{
            titleData?.visibility = View.VISIBLE
            descriptionData?.visibility = View.VISIBLE
        }
        closePage?.visibility = View.GONE
        startLive?.text = "STOP BROADCAST"
        findViewById<LinearLayout>(R.id.videoSelection).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.audioSelection).visibility = View.VISIBLE
        titleTIP?.visibility = View.VISIBLE
        descTIP?.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.info).visibility = View.GONE
        // Every mode other than "audio", including an empty string, shows the video timer.
        if (!audio_video.equals("audio", true))
        {

            findViewById<TextView>(R.id.timerData).visibility = View.VISIBLE
        }else{

            findViewById<ImageView>(R.id.info).visibility = View.GONE

            findViewById<TextView>(R.id.timerData).visibility = View.INVISIBLE
            closePage?.setColorFilter(resources.getColor(R.color.white))

        }

        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.VISIBLE

        // This layout must be bound before this runs; the !! throws otherwise.
        spinner_bitrate_layout!!.visibility = View.VISIBLE

        // Marks the broadcast start as epoch milliseconds.
        valuetime     = System.currentTimeMillis()

             audioBroadcast?.alpha = 1f
        audioBroadcastContent!!.setBackgroundColor(resources.getColor(R.color.trans))

        // The title and description shown come from the email and password fields.
        titleData?.text       = email?.text.toString()
        descriptionData?.text = password?.text.toString()

    }


    fun deleteFile() {

        try {
            // A null path throws inside the try and is swallowed, so the call does nothing. A
            // blank or whitespace-only path is skipped.
            if (mp4FilePath!!.trim() != "") {
                val file = File(mp4FilePath)
                if (file.exists()) file.delete()
            }
        } catch (e: Exception) {

        }

    }

    @SuppressLint("SetTextI18n")
    private fun showPopUpInfo() {

        // Any earlier info dialog is dismissed before the field is replaced, so at most one is
        // showing.
        if(alertInfoBroadcast != null)
            alertInfoBroadcast?.dismiss()

        alertInfoBroadcast = AlertDialog.Builder(this).create()
        val view = View.inflate(this, R.layout.info_pop_up_customized, null)
        alertInfoBroadcast?.setView(view)

        alertInfoBroadcast?.setCancelable(true)

        if (alertInfoBroadcast?.window != null) {
            // Colour 0 is fully transparent, so only the inflated layout's own background is
            // visible.
            alertInfoBroadcast?.window?.setBackgroundDrawable(ColorDrawable(0));

        }
        val imageView_close: ImageView      = view.findViewById(R.id.imageView_close) as ImageView

        val textView_info         = view.findViewById(R.id.textView_info) as TextView
        Font.Lato_Medium.apply(this, textView_info)
        val textView_title        = view.findViewById(R.id.textView_title) as TextView
        Font.Lato_Regular.apply(this, textView_title)
        val textView_details      = view.findViewById(R.id.textView_details) as TextView
        Font.Lato_Regular.apply(this, textView_details)
        val textView_description_ = view.findViewById(R.id.textView_description_) as TextView
        Font.Lato_Medium.apply(this, textView_description_)
        val textView_resolution_title = view.findViewById(R.id.textView_resolution_title) as TextView
        Font.Lato_Medium.apply(this, textView_resolution_title)
        val textView_resolution   = view.findViewById(R.id.textView_resolution) as TextView
        Font.Lato_Regular.apply(this, textView_resolution)
        val textView_bitrate_header = view.findViewById(R.id.textView_bitrate_header) as TextView
        val textView_bitrate_value = view.findViewById(R.id.textView_bitrate_value) as TextView

        Font.Lato_Regular.apply(this, textView_bitrate_header)
        Font.Lato_Regular.apply(this, textView_bitrate_value)

        // The bitrate row is keyed on the resolution value, not the bitrate, so both rows show or
        // hide together. A null resolution does not equal "", so it shows the rows too.
        if(!videoResolution_value.equals("", true)) {
            textView_bitrate_value.visibility = View.VISIBLE
            textView_bitrate_header.visibility = View.VISIBLE
            textView_bitrate_value.text = selectedVBitrate
        }else{
            textView_bitrate_header.visibility = View.GONE
            textView_bitrate_value.visibility = View.GONE
        }

        if(!videoResolution_value.equals("", true)) {
            textView_resolution_title.visibility = View.VISIBLE
            textView_resolution.visibility = View.VISIBLE
            // A value of "720" is shown as "720p".
            textView_resolution.text = videoResolution_value + "p"
        }else{
            textView_resolution_title.visibility = View.GONE
            textView_resolution.visibility = View.GONE
        }
        imageView_close.setImageDrawable(VectorDrawableCompat.create(resources,
                R.drawable.ic_shape_close_white_svg, theme))
        // isAudioVideo must be set before this dialog opens, or this line throws. True labels the
        // dialog as video.
        if (isAudioVideo!!) {
            textView_info.text = "Video Title"
        }else{
            textView_info.text = "Audio Title"
        }

        // When the trimmed description is empty, both description views are hidden and the bitrate
        // value gets 40px of bottom padding to fill the gap.
        val description = "" + (password?.text.toString()).trim()
        if (description != "") {
            textView_details.text = description
        }else {
            textView_details.visibility = View.GONE
            textView_description_.visibility = View.GONE
            textView_bitrate_value.setPadding(15, 0, 0, 40)
        }

        // An empty trimmed title falls back to title_value.
        val mTitle   = "" + (email?.text.toString()).trim()
        if (mTitle != "") {
            textView_title.text = mTitle
        }else {
            textView_title.text = (title_value)
        }

        imageView_close.setOnClickListener {
            alertInfoBroadcast!!.dismiss()
        }

        alertInfoBroadcast?.show()

    }


    private fun showPopUpInfoCustomized() {

        if(alertInfoBroadcast != null)
            alertInfoBroadcast?.dismiss()

        alertInfoBroadcast = AlertDialog.Builder(this).create()
        val view = View.inflate(this, R.layout.info_pop_up_close, null)
        alertInfoBroadcast?.setView(view)

        // The dialog cannot be dismissed by back or an outside tap; only the close text closes it.
        alertInfoBroadcast?.setCancelable(false)


        val textView_info         = view.findViewById(R.id.textView_info) as TextView
        if (isAudioVideo!!) {
            textView_info.text = "Video Title"
        }else{
            textView_info.text = "Audio Title"
        }
        val textView_details      = view.findViewById(R.id.textView_details) as TextView
        val textView_description_ = view.findViewById(R.id.textView_description_) as TextView

        val mTitle   = "" + (email?.text.toString()).trim()
        val description = "" + (password?.text.toString()).trim()
        if (description != "") {
            textView_details.text = description
        }else {
            textView_details.visibility = View.INVISIBLE
            textView_description_.visibility = View.GONE
        }

        val textView_title        = view.findViewById(R.id.textView_title) as TextView
        if (mTitle != "") {
            textView_title.text = mTitle
        }else {
            textView_title.text = (title_value)
        }

        val textView_close        = view.findViewById(R.id.textView_close) as TextView
        textView_close.setOnClickListener {

            alertInfoBroadcast!!.dismiss()

            }
        alertInfoBroadcast?.show()

    }




    private fun toggleCamera() {
        // Does nothing until the stream library has been created.
        if(streamLib != null) {
            try {
                // A result of -1 is treated as having no front camera, and the stream camera is
                // left unchanged.
                if (getFrontCameraId() == -1) {

                    // Posted to the main-looper handler so the message is shown on the UI thread.
                    mUIHandler.post(object : Runnable {
                        override fun run() {

                            displayMessage("Front camera is not available.", this@CaptureActivity)
                        }
                    })

                } else {
                    try {
                        // A rotation failure is only logged and never reaches the caller.
                        streamLib!!.rotateCamera()

                    } catch (e: java.lang.Exception) {

                        Log.e("TAG","ex:::: "+e.message)

                    }


                    val orientation = getScreenOrientation()
                    if (rotateCameraValue % 2 == 0) {
                        val remainder = rotateCameraValue % 2
                    }


                }
            } catch (e: Exception) {

            }


        }
    }


    private fun getScreenOrientation(): Int {
        val rotation = this.windowManager.defaultDisplay.rotation
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val orientation: Int
        // if the device's natural orientation is portrait:
        if ((rotation === Surface.ROTATION_0
                        || rotation === Surface.ROTATION_180) && height > width || (rotation === Surface.ROTATION_90
                        || rotation === Surface.ROTATION_270) && width > height) {

            orientation = when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 ->
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 ->
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {

            // The natural orientation is landscape here. A 1920x1200 tablet at ROTATION_0 maps to
            // LANDSCAPE, and the same tablet at ROTATION_90 maps to PORTRAIT.
            orientation = when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }
        return orientation

    }





}
