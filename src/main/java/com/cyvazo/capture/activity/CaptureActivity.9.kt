package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.view.StreamPreview
import io.nlopez.smartlocation.OnLocationUpdatedListener
import net.lanvarel.nanoStream.streamer.AspectRatio
import net.lanvarel.nanoStream.streamer.NanostreamEvent
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.Rotation
import net.lanvarel.nanoStream.streamer.RotationHelper
import net.lanvarel.nanoStream.streamer.nanoStream

/**
 * One activity class serves as the stream event listener, the location listener and the preview
 * touch handler.
 */
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener,
    OnLocationUpdatedListener,
    View.OnTouchListener {

    private var videoQuality: String? = null
    private var connection_status: String? = null
    private var current_bitrate: String? = null
    private var videoAspectRatio: AspectRatio? = null
    /**
     * Must be set before the first type 2 event arrives, because the statistics branch unwraps it
     * outside any try block.
     */
    private var isAudioVideo: Boolean? = null
    private var orientation: CustomOrientationEventListener? = null
    private var streamLib: nanoStream? = null
    private var surface: StreamPreview? = null
    private var textView_connection: TextView? = null
    private var textView_quality: TextView? = null
    private var textView_up_link: TextView? = null
    /**
     * Colour values for the good, medium and low tiers, shared by the bitrate, connection and
     * quality labels.
     */
    private var speed_high: Int? = null
    private var speed_medium: Int? = null
    private var speed_low: Int? = null
    private val BUFFER_FILLNESS_BAD_THRESHOLD: Double
    private val BUFFER_FILLNESS_MEDIUM_THRESHOLD: Double
    private val OUTPUT_BITRATE_BAD_THRESHOLD: Int
    private val OUTPUT_BITRATE_MEDIUM_THRESHOLD: Int
    /**
     * Each list holds at most five samples and is averaged before the label is chosen.
     */
    private val dataQualityList = mutableListOf<Long>()
    private val dataConnectionList = mutableListOf<Double>()
    /**
     * When set, this overrides the averages: connection shows "No connection" and quality shows
     * "bad".
     */
    private var isInternetConnectionGone = false

    @SuppressLint("NewApi")
    inner class NotificationRunable(val m_event: NanostreamEvent) : Runnable {

        override fun run() {

            var emuEvent = m_event.GetType()

            // Type 2 events carry the bitrate, buffer and quality statistics
            if (emuEvent != 2) {
                try {
                    runOnUiThread(NotificationRunableUiTask(this))
                } catch (e: Exception) {
                    Log.e("TAG", "NotificationRunable: ${e.message}")
                }
                Toast.makeText(
                    applicationContext, m_event.GetDescription(), Toast.LENGTH_SHORT
                ).show()

            } else {
                if (emuEvent != 0 && isAudioVideo!!) {
                    // ConnectionSpeed Yellow/Red/Green
                    try {

                        // Param1 divided by 1000 is what the label shows as kbps. For example,
                        // 850000 gives 850, which takes the medium colour, and 1200000 gives 1200,
                        // which takes the high colour.
                        var current_bitrate_var = m_event.GetParam1() / 1000
                        current_bitrate = current_bitrate_var.toString()
                        if (current_bitrate_var >= 1000) {
                            textView_up_link?.setTextColor(speed_high!!)

                        } else if (current_bitrate_var >= 750) {
                            textView_up_link?.setTextColor(speed_medium!!)
                        } else if (current_bitrate_var <= 750) {
                            textView_up_link?.setTextColor(speed_low!!)
                        }
                        textView_up_link?.setText("$current_bitrate" + "kbps")

                    } catch (e: Exception) {
                    }

                    //Connection Stable/Unstable/BAD
                    try {
                        // Param2 is scaled by 100.0, so 75 becomes 0.75, which keeps the value
                        // fractional for the threshold comparison.
                        var buffer_fillness_var = m_event.GetParam2() / 100.0
                        val rv_size = dataConnectionList.size
                        // Up to five samples are appended; after that the list size stays at five.
                        if (rv_size < 5) {
                            dataConnectionList.add(buffer_fillness_var)
                        } else {
                            try {
                                dataConnectionList.removeAt(rv_size - 1)
                            } catch (e: Exception) {
                                Log.e("TAG", "rv list ${e.message}")
                            }
                            dataConnectionList.add(buffer_fillness_var)
                        }
                        try {
                            val list_size = dataConnectionList.size
                            // Mean of the held samples. For example, 0.8 and 0.6 give 0.7. The
                            // list is never empty here because a sample was just added.
                            buffer_fillness_var = 0.0
                            for (i in 0..list_size - 1) {
                                buffer_fillness_var += dataConnectionList[i]
                            }
                            buffer_fillness_var /= list_size
                        } catch (e: Exception) {
                        }
                        if (isInternetConnectionGone) {
                            connection_status = "No connection"
                            textView_connection?.setTextColor(speed_low!!)
                        } else if (buffer_fillness_var >= BUFFER_FILLNESS_BAD_THRESHOLD) {
                            connection_status = "stable"
                            textView_connection?.setTextColor(speed_high!!)
                        } else if (buffer_fillness_var <= BUFFER_FILLNESS_BAD_THRESHOLD) {
                            connection_status = "bad"
                            textView_connection?.setTextColor(speed_low!!)
                        } else if (buffer_fillness_var >= BUFFER_FILLNESS_MEDIUM_THRESHOLD) {
                            connection_status = "unstable"
                            textView_connection?.setTextColor(speed_medium!!)
                        } else if (buffer_fillness_var <= BUFFER_FILLNESS_MEDIUM_THRESHOLD) {
                            connection_status = "stable"
                            textView_connection?.setTextColor(speed_high!!)
                        }
                        textView_connection?.setText(connection_status)
                    } catch (e: Exception) {
                    }

                    // Video Quality (streaming)
                    try {
                        // Param3 divided by 1000 is averaged like the buffer samples.
                        var video_quality_var = m_event.GetParam3() / 1000
                        val rv_size = dataQualityList.size
                        if (rv_size < 5) {
                            dataQualityList.add(video_quality_var)
                        } else {
                            try {
                                dataQualityList.removeAt(rv_size - 1)
                            } catch (e: Exception) {
                                Log.e("TAG", "rv qa list ${e.message}")
                            }
                            dataQualityList.add(video_quality_var)
                        }
                        try {
                            val list_size = dataQualityList.size
                            video_quality_var = 0
                            for (i in 0..list_size - 1) {
                                video_quality_var += dataQualityList[i]
                            }
                            // This is Long division, so the mean truncates. For example, 900, 1100
                            // and 1150 give 3150 / 3 = 1050.
                            video_quality_var /= list_size
                        } catch (e: Exception) {
                        }
                        if (isInternetConnectionGone) {
                            videoQuality = "bad"
                            textView_quality?.setTextColor(speed_low!!)
                        } else if (video_quality_var <= OUTPUT_BITRATE_BAD_THRESHOLD) {
                            videoQuality = "bad"
                            textView_quality?.setTextColor(speed_low!!)
                        } else if (video_quality_var <= OUTPUT_BITRATE_MEDIUM_THRESHOLD) {
                            videoQuality = "medium"
                            textView_quality?.setTextColor(speed_medium!!)
                        } else if (video_quality_var > OUTPUT_BITRATE_MEDIUM_THRESHOLD) {
                            videoQuality = "good"
                            textView_quality?.setTextColor(speed_high!!)
                        }
                        textView_quality?.setText(videoQuality)
                    } catch (e: Exception) {
                    }
                }
            }
        }

    }

    @SuppressLint("StaticFieldLeak")
    inner class CamerainitAsync : AsyncTask<String, String, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            runOnUiThread(runnable)
            return null
        }
    }

    /**
     * Locks the activity and the encoder to the nearest of four device orientations, but only
     * while the encoder is running.
     */
    private inner class CustomOrientationEventListener(context: Context, rate: Int) :
        OrientationEventListener(context, rate) {
        private var lastChanged: Int = 0
        private var lastScreenOrientation: Int = 0

        override fun onOrientationChanged(orientation: Int) {
            if (streamLib != null && streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                var screenOrientation = -1
                // Each band spans 20 degrees either side of 90, 180, 270 and 0/360. Angles between
                // bands, including ORIENTATION_UNKNOWN (-1) when the device lies flat, leave
                // screenOrientation at -1.
                if (orientation > 70 && orientation < 110) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                } else if (orientation > 160 && orientation < 200) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                } else if (orientation > 250 && orientation < 290) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else if (orientation > 340 && orientation <= 360 || orientation >= 0 && orientation < 20) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
                // Work is done only when the snapped orientation differs from the last one seen,
                // so small tilts inside a band cause no calls to the encoder.
                if (screenOrientation != lastScreenOrientation) {
                    val rotation: Rotation? = RotationHelper.getRotation(screenOrientation, false)
                    val currentOrientation = resources.configuration.orientation
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        lastChanged = 0
                    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        lastChanged = 0
                    }
                    if (rotation != null && lastChanged == 0) {
                        lastChanged = 1
                        // Preview rotation, stream rotation and aspect ratio each sit in their own
                        // try block, so a failure in one still lets the others run.
                        try {
                            if (streamLib != null) {
                                try {
                                    streamLib!!.setPreviewRotation(rotation)
                                } catch (e: Exception) {
                                    Log.e("TAG", "setPreviewRotation: ${e.message}")
                                }
                                try {
                                    val streamRotated = streamLib!!.setStreamRotation(rotation)
                                    Log.e("TAG", "setStreamRotation: $streamRotated")
                                } catch (e: Exception) {
                                    Log.e("TAG", "setStreamRotation: ${e.message}")
                                }
                                try {
                                    val configuration = resources.configuration.orientation
                                    // The ratio follows the current configuration rather than the
                                    // sensor angle: 3:4 for portrait and 4:3 for landscape.
                                    if (configuration == Configuration.ORIENTATION_PORTRAIT) {
                                        videoAspectRatio = AspectRatio.RATIO_3_4
                                    } else if (configuration == Configuration.ORIENTATION_LANDSCAPE) {
                                        videoAspectRatio = AspectRatio.RATIO_4_3
                                    }
                                    val aspectRatioSet = streamLib!!.setAspectRatio(videoAspectRatio)
                                    Log.e("TAG", "setAspectRatio: $aspectRatioSet")
                                } catch (e: Exception) {
                                    Log.e("TAG", "setAspectRatio: ${e.message}")
                                }
                            }
                        } catch (e: IllegalStateException) {
                            Log.e("TAG", "Camera rotate failed", e)
                        }
                    }
                    // This is recorded even when the value is -1, so returning into any band
                    // counts as a change.
                    lastScreenOrientation = screenOrientation
                }
            }
        }
    }

    private inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        /**
         * Returning true marks each event as handled, so every scaleFactor is relative to the
         * previous event rather than accumulated.
         */
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (streamLib != null && streamLib!!.hasZoom()) {
                pinch2Zoom(detector.scaleFactor)
            }
            return true
        }
    }

    private inner class GestureListener : GestureDetector.OnGestureListener {

        /**
         * Tap coordinates are in preview pixels, so the preview's width and height are passed
         * along with them. This requires surface to be set.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (streamLib != null) {
                streamLib!!.setFocusArea(
                    300,
                    300,
                    1f,
                    e.x.toInt(),
                    e.y.toInt(),
                    surface!!.width,
                    surface!!.height,
                    1000
                )
            }
            return true
        }

        override fun onShowPress(e: MotionEvent) {
        }

        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return false
        }

        /**
         * A long press locks focus on the pressed area instead of only setting it once.
         */
        override fun onLongPress(e: MotionEvent) {
            if (streamLib != null) {
                streamLib!!.setFocusLockArea(
                    300,
                    300,
                    1f,
                    e.x.toInt(),
                    e.y.toInt(),
                    surface!!.width,
                    surface!!.height,
                    1000
                )
            }

        }

        override fun onFling(
            e1: MotionEvent, e2: MotionEvent,
            velocityX: Float, velocityY: Float
        ): Boolean {
            return false
        }

        override fun onDown(e: MotionEvent): Boolean {
            return false
        }

    }

    /**
     * Spinner adapter that styles each row with the Lato Regular font and leaves the title text
     * empty.
     */
    open class MyAdapter(context: Context, resource: Int, var list: List<String>) :
        ArrayAdapter<String>(context, resource, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return getCustomView(position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return getCustomView(position, convertView, parent)
        }

        /**
         * A new row is inflated on every call, and convertView is not reused. The position must be
         * non-null and within the list.
         */
        fun getCustomView(position: Int?, convertView: View?, parent: ViewGroup?): View? {

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(com.cyvazo.capture.R.layout.row_spinner, parent, false)
            val tvLanguage = view?.findViewById<View>(com.cyvazo.capture.R.id.spinnerValue) as TextView
            val tvLanguage_re = view?.findViewById<View>(com.cyvazo.capture.R.id.titlespinner) as TextView
            Font.Lato_Regular.apply(context, tvLanguage)
            Font.Lato_Regular.apply(context, tvLanguage_re)
            tvLanguage.setText(list[position!!])
            tvLanguage_re.setText("")
            return view
        }
    }

    /**
     * Same row layout and styling as MyAdapter, used for the bitrate choices.
     */
    open class MyBitrateAdapter(context: Context, resource: Int, var list: List<String>) :
        ArrayAdapter<String>(context, resource, list) {
        private var selectedItem: Int? = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return getCustomView(position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return getCustomView(position, convertView, parent)
        }

        fun getCustomView(position: Int?, convertView: View?, parent: ViewGroup?): View? {

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(com.cyvazo.capture.R.layout.row_spinner, parent, false)
            val tvLanguage = view?.findViewById<View>(com.cyvazo.capture.R.id.spinnerValue) as TextView
            val tvLanguage_re = view?.findViewById<View>(com.cyvazo.capture.R.id.titlespinner) as TextView
            Font.Lato_Regular.apply(context, tvLanguage)
            Font.Lato_Regular.apply(context, tvLanguage_re)

            tvLanguage.setText(list[position!!])
            tvLanguage_re.setText("")

            return view
        }

        fun setSelectedItem(selectedItem: Int) {
            this.selectedItem = selectedItem
        }
    }

}
