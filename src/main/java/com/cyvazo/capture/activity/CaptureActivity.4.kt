package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.cyvazo.capture.R
import com.cyvazo.capture.utils.WeakHandler
import com.cyvazo.capture.view.StreamPreview
import io.nlopez.smartlocation.OnLocationUpdatedListener
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.Resolution
import net.lanvarel.nanoStream.streamer.nanoStream

// This file holds part 4 of 10 of the CaptureActivity class. It covers the
// resolution and bitrate selection, the audio and video mode switches, and the
// pause and resume handling. Members declared in other parts that this part
// uses are listed below, with their signatures:
//   private fun stopBroadCast()
//   private fun startBroadCast()
//   private fun customBroadcastDialog()
//   private fun displayUI()
//   class MyBitrateAdapter : ArrayAdapter<String>
//   private inner class StopBroadCastONCALLAsyncTask : AsyncTask<String, Void, String>
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {

    @JvmField
    val mUIHandler: WeakHandler = WeakHandler(Looper.getMainLooper())
    private var streamLib: nanoStream? = null
    private var serverUrl = ""
    private var streamName = ""

    private var isStreamStarted: Boolean? = false
    private var videoBitrate: Int = 0
    private lateinit var dataBitrateList: MutableList<String>
    private var surface: StreamPreview? = null // Capture Preview
    private lateinit var handler: Handler
    var comingFrom: Int? = null

    private var isBroadcastContinue: Boolean? = true
    var isAudioVideo: Boolean? = null
    var isStreamStoped: Boolean? = null
    private var videoResolution_value: String? = null
    private lateinit var broadcastReceiver: BroadcastReceiver
    private lateinit var connectionChangeReceiver: BroadcastReceiver
    private lateinit var incomingCallReceiver: BroadcastReceiver
    private var surfaceCover: RelativeLayout? = null
    private var titleTIP: TextInputLayout? = null
    private var videoImage: ImageView? = null
    private var audioImage: ImageView? = null
    private var audioBroadcastContent: RelativeLayout? = null
    private var spinner_bitrate: Spinner? = null
    private var spinner_bitrate_layout: RelativeLayout? = null
    private var rotateCamera: ImageView? = null
    private var myBitrateAdapter: MyBitrateAdapter? = null

    companion object {
        /**
         * Companion state is shared by every instance in the process, so a resolution picked in
         * one screen carries over to the next one.
         */
        var videoResolution: Resolution = Resolution(1280, 720)
        var usedVideoResolution: Resolution? = null
    }

    private lateinit var onClickListener: View.OnClickListener

    private var Enter_Video_Title: String? = null
    private var Enter_Audio_Title: String? = null

    private var audio_video: String? = null
    private var isStartStopClicked: Boolean = false

    private var mRunnablea: Runnable = Runnable {

    }

    // Maps the chosen resolution entry to a capture size and default bitrate
    private fun getWidthHieght(position: Int) {
        // Positions outside 0..5 leave the resolution and bitrate unchanged, but the bitrate list
        // is still rebuilt. Example: position 2 gives 768x432 at 1500000 bit/s labelled "480".
        // That size has no case in getUpdateBitrate, so it falls to the four-entry list with index
        // 2, "1.5 Mbit/s", selected.
        when (position) {
            0 -> {
                videoResolution = Resolution(1440, 1152)
                videoBitrate = 3000000
                videoResolution_value = "1080"
            }
            1 -> {
                videoResolution = Resolution(1080, 864)
                videoBitrate = 2500000
                videoResolution_value = "720"
            }
            2 -> {
                videoResolution = Resolution(768, 432)
                videoBitrate = 1500000
                videoResolution_value = "480"
            }
            3 -> {
                videoResolution = Resolution(540, 432)
                videoBitrate = 1000000
                videoResolution_value = "360"
            }
            4 -> {
                videoResolution = Resolution(320, 240)
                videoBitrate = 500000
                videoResolution_value = "288"
            }
            5 -> {
                videoResolution = Resolution(270, 216)
                videoResolution_value = "216"
                videoBitrate = 200000
            }
        }
        // Runs on the main looper so the list and adapter change on the UI thread. Every branch of
        // getUpdateBitrate sets videoBitrate again, so the value chosen above is replaced once
        // this runs.
        mUIHandler.post(object : Runnable {
            override fun run() {
                getUpdateBitrate(videoResolution)
            }
        })

    }

    // Rebuilds the bitrate choices offered for the given resolution
    private fun getUpdateBitrate(videoResolution: Resolution) {
        try {
            val myBitrate = videoResolution.width
            val myResolution = videoResolution.height

            // Matches on the exact width and height pair. Any other size, including the 1280x720
            // default, gets the four-entry list.
            when {
                myBitrate == 1440 && myResolution == 1152 -> {
                    // The adapter is told about the emptied list before the new labels are added.
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()

                    dataBitrateList.add("3 Mbit/s")
                    dataBitrateList.add("2.5 Mbit/s")
                    myBitrateAdapter?.setSelectedItem(0)
                    myBitrateAdapter?.notifyDataSetChanged()

                    videoBitrate = 3000000

                }
                myBitrate == 1080 && myResolution == 864 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("3 Mbit/s")
                    dataBitrateList.add("2.5 Mbit/s")
                    dataBitrateList.add("1.5 Mbit/s")
                    // Index 1 here is "2.5 Mbit/s", which matches the 2500000 set below. Keep each
                    // branch's selected index and videoBitrate in step when editing a list.
                    spinner_bitrate?.setSelection(1)
                    myBitrateAdapter?.notifyDataSetChanged()
                    videoBitrate = 2500000
                }
                myBitrate == 540 && myResolution == 432 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("1.5 Mbit/s")
                    dataBitrateList.add("1.0 Mbit/s")
                    spinner_bitrate?.setSelection(1)
                    myBitrateAdapter?.notifyDataSetChanged()
                    videoBitrate = 1000000
                    Log.e("TAG", " 540 videoResolution::height " + videoResolution.height +
                            " width :: " + videoResolution.width)
                }
                myBitrate == 320 && myResolution == 240 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("1.0 Mbit/s")

                    spinner_bitrate?.setSelection(1)
                    myBitrateAdapter?.setSelectedItem(1)
                    myBitrateAdapter?.notifyDataSetChanged()

                    videoBitrate = 500000
                }
                myBitrate == 270 && myResolution == 216 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("500 Kbit/s")
                    dataBitrateList.add("200 Kbit/s")
                    spinner_bitrate?.setSelection(1)
                    myBitrateAdapter?.notifyDataSetChanged()
                    videoBitrate = 200000
                }
                else -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("3 Mbit/s")
                    dataBitrateList.add("2.5 Mbit/s")
                    dataBitrateList.add("1.5 Mbit/s")
                    dataBitrateList.add("1.0 Mbit/s")
                    spinner_bitrate?.setSelection(2)
                    myBitrateAdapter?.notifyDataSetChanged()
                    videoBitrate = 1500000
                }
            }
        } catch (e: Exception) {

            // On any failure this uses the same four entries and the 1.5 Mbit/s default as the
            // else branch.
            dataBitrateList.clear()
            myBitrateAdapter?.notifyDataSetChanged()
            dataBitrateList.add("3 Mbit/s")
            dataBitrateList.add("2.5 Mbit/s")
            dataBitrateList.add("1.5 Mbit/s")
            dataBitrateList.add("1.0 Mbit/s")
            spinner_bitrate?.setSelection(2)
            myBitrateAdapter?.notifyDataSetChanged()

            videoBitrate = 1500000
        }

    }

    // Maps the selected bitrate label to bits per second
    private fun getBitrate(position: Int) {
        try {
            // The labels must match the strings added in getUpdateBitrate exactly. An unknown
            // label gives 1500000. A position past the end of the list throws, which the catch
            // also turns into 1500000. Example: "500 Kbit/s" gives 500000.
            val bitrate = dataBitrateList.get(position)

            if (bitrate == "3 Mbit/s")
                videoBitrate = 3000000
            else if (bitrate == "2.5 Mbit/s")
                videoBitrate = 2500000
            else if (bitrate == "1.5 Mbit/s")
                videoBitrate = 1500000
            else if (bitrate == "1.0 Mbit/s")
                videoBitrate = 1000000
            else if (bitrate == "500 Kbit/s")
                videoBitrate = 500000
            else if (bitrate == "200 Kbit/s")
                videoBitrate = 200000
            else
                videoBitrate = 1500000
        } catch (e: Exception) {
            Log.e("TAG", "getBitrate:: " + e.message)
            videoBitrate = 1500000
        }

    }

    /**
     * Switches to audio-only mode: the preview, resolution and bitrate controls, camera switch and
     * flash are hidden, and the mode flags are set to AUDIO and false.
     */
    fun audioselection() {
        findViewById<LinearLayout>(R.id.audioSelection).background = resources.getDrawable(R.drawable.round_corners_video)
        findViewById<LinearLayout>(R.id.videoSelection).background = resources.getDrawable(R.drawable.round_corners_audio)

        findViewById<TextView>(R.id.audioTitleHead).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.videoTitleHead).setTextColor(ContextCompat.getColor(this, R.color.un_selectionimage))

        findViewById<LinearLayout>(R.id.audioSelection).background = resources.getDrawable(R.drawable.round_corners_video)
        findViewById<LinearLayout>(R.id.videoSelection).background = resources.getDrawable(R.drawable.round_corners_audio)
        titleTIP?.hint = Enter_Audio_Title


        audioImage?.setColorFilter(ContextCompat.getColor(this, R.color.white))
        videoImage?.setColorFilter(ContextCompat.getColor(this, R.color.un_selectionimage))
        // surfaceCover, audioBroadcastContent, spinner_bitrate_layout and rotateCamera must be
        // bound before this is called, or the !! throws.
        surfaceCover!!.visibility = View.VISIBLE
        surface?.visibility = View.GONE
        audioBroadcastContent!!.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.INVISIBLE
        spinner_bitrate_layout!!.visibility = View.INVISIBLE
        rotateCamera!!.visibility = View.GONE
        findViewById<ImageView>(R.id.flashCamera).visibility = View.GONE
        audio_video = "AUDIO"
        isAudioVideo = false

    }

    /**
     * Shows the preview and the resolution and bitrate controls again, and sets the mode flags to
     * VIDEO and true.
     */
    fun videoselection() {
        findViewById<LinearLayout>(R.id.audioSelection).background = resources.getDrawable(R.drawable.round_corners_audio)
        findViewById<LinearLayout>(R.id.videoSelection).background = resources.getDrawable(R.drawable.round_corners_video)
        findViewById<TextView>(R.id.audioTitleHead).setTextColor(ContextCompat.getColor(this, R.color.un_selectionimage))
        findViewById<TextView>(R.id.videoTitleHead).setTextColor(ContextCompat.getColor(this, R.color.white))
        titleTIP?.hint = Enter_Video_Title
        audioImage?.setColorFilter(ContextCompat.getColor(this, R.color.un_selectionimage))
        videoImage?.setColorFilter(ContextCompat.getColor(this, R.color.white))
        surfaceCover!!.visibility = View.GONE
        surface?.visibility = View.VISIBLE
        audioBroadcastContent!!.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.VISIBLE
        spinner_bitrate_layout!!.visibility = View.VISIBLE
        audio_video = "VIDEO"
        isAudioVideo = true
    }

    fun getOnClickListener(): View.OnClickListener {
        return onClickListener
    }

    override fun onPause() {
        super.onPause()
        // isBroadcastContinue must not be null, or the !! throws. When it is false, the encoder is
        // stopped if it is running; otherwise the library is released. When it is true and a
        // stream has started, the stream is stopped through the on-call task instead.
        if (!isBroadcastContinue!!) {
            isBroadcastContinue = false
            handler.removeCallbacks(mRunnablea)
            if (streamLib != null) {
                if (streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                    stopBroadCast()
                } else {

                    if (isStartStopClicked) {
                        streamLib!!.release()
                        // Callers that set comingFrom to 1 or 2 get RESULT_OK back. Any other
                        // value, including null, opens the dashboard instead.
                        if (comingFrom == 1) {
                            setResult(Activity.RESULT_OK)
                            finish()
                            return
                        }
                        if (comingFrom == 2) {
                            setResult(Activity.RESULT_OK)
                            finish()
                            return
                        }
                        startActivity(Intent(this@CaptureActivity, DashBoardActivity::class.java))
                        finish()
                    } else {
                        streamLib!!.release()
                    }
                }
            } else if (isStartStopClicked) {
                if (comingFrom == 1) {
                    setResult(Activity.RESULT_OK)
                    finish()
                    return
                }
                if (comingFrom == 2) {
                    setResult(Activity.RESULT_OK)
                    finish()
                    return
                }
                startActivity(Intent(this@CaptureActivity, DashBoardActivity::class.java))
                finish()
            }
        } else if (isStreamStarted!!) {
            StopBroadCastONCALLAsyncTask().execute()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            // The phone-state receiver is registered only on SDK 19 and below. Failures here,
            // including an unassigned receiver, are caught.
            if (Build.VERSION.SDK_INT > 19) {
            } else {
                registerReceiver(incomingCallReceiver, IntentFilter("android.intent.action.PHONE_STATE"))
            }
        } catch (e: Exception) {
            Log.e("TAG", "")
        }
        // These registrations sit outside the try, so the lateinit receivers must be assigned
        // before the first onResume, or the access throws. All three registrations are repeated on
        // every resume.
        registerReceiver(connectionChangeReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        registerReceiver(broadcastReceiver, IntentFilter("android.location.PROVIDERS_CHANGED"))
        // This is the same exit path onPause takes once start/stop was clicked without continuing
        // the broadcast.
        if (!isBroadcastContinue!! && isStartStopClicked) {
            if (streamLib != null) streamLib!!.release()
            if (comingFrom == 1) {
                setResult(Activity.RESULT_OK)
                finish()
                return
            }
            if (comingFrom == 2) {
                setResult(Activity.RESULT_OK)
                finish()
                return
            }
            startActivity(Intent(this@CaptureActivity, DashBoardActivity::class.java))
            finish()
        }
        try {
            // While isStreamStoped is still null, its !! throws a NullPointerException that the
            // empty catch swallows, so the rest of onResume is skipped without any log.
            if (isBroadcastContinue!! && streamName.isNotEmpty() && serverUrl.isNotEmpty() && !isStreamStarted!!) {
                // A stopped stream that still has a name and URL brings the setup UI and dialog
                // back, and onResume returns before any restart.
                if (isStreamStoped!!) {
                    displayUI()
                    customBroadcastDialog()
                    return
                }
            }
            // The on-call stop task is launched first, then the broadcast is started again.
            if (isBroadcastContinue!! && `isStreamStoped`!!) {
                StopBroadCastONCALLAsyncTask().execute()
                startBroadCast()
            }
        } catch (ignored: Exception) {
        }
    }

}
