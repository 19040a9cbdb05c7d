package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatEditText
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.view.StreamPreview
import io.nlopez.smartlocation.OnLocationUpdatedListener
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.nanoStream
import org.json.JSONObject

@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener,
    View.OnTouchListener {

    private var streamLib: nanoStream? = null
    private var surface: StreamPreview? = null
    private var isStreamStarted: Boolean? = null
    private var startLive: Button? = null
    private var closePage: ImageView? = null
    internal var progressDialog: ProgressDialog? = null
    internal var titleData: TextView? = null
    private var descriptionData: TextView? = null
    internal var email: AppCompatEditText? = null
    private var password: AppCompatEditText? = null
    private var rotateCamera: ImageView? = null
    private var audio_video: String? = null
    private var spinner_bitrate_layout: RelativeLayout? = null
    private var audioBroadcastContent: RelativeLayout? = null
    private var audioBroadcast: ImageView? = null
    private var linearLayout: LinearLayout? = null
    internal var myPreferences: MyPreferences? = null
    private var titleTIP: TextInputLayout? = null
    private var descTIP: TextInputLayout? = null
    private var isEnterNetConnectionGone: Boolean = false
    private var valuetime: Long = 0
    private val handler: Handler? = Handler()
    internal var isStreamStoped: Boolean? = null
    private var isViewFlagOn: Boolean? = null
    private var bottomDown: Animation? = null

    private lateinit var mRunnablea: Runnable

    private fun getFrontCameraId(): Int {
        // Below API 22 the legacy Camera index is returned; from API 22 on, the camera2 id string
        // is parsed as an Int instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            val ci = Camera.CameraInfo()
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, ci)
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i
            }
        } else {
            try {
                val cManager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraId = cManager.cameraIdList!!
                Log.e("TAG", "length : " + cameraId.size)
                for (cid in cameraId) {
                    val characteristics = cManager.getCameraCharacteristics(cid)
                    Log.e("TAG", "characteristics : " + characteristics)
                    val cOrientation = characteristics.get(CameraCharacteristics.LENS_FACING)
                    // toInt() throws on a non-numeric camera id. The catch below swallows it, so
                    // such a device returns -1 as if it had no front camera.
                    if (cOrientation == CameraCharacteristics.LENS_FACING_FRONT) return cid.toInt()
                }
            } catch (e: Exception) {
            }
        }
        return -1 // No front-facing camera found
    }

    internal fun hideViewsWhenBroadCastStarted() {

        // The method can run after the Activity is torn down, when the findViewById calls below
        // would no longer reach live views.
        if (isDestroyed) return
        progressDialog?.dismiss()


        // A null audio_video matches neither "video" nor "audio". It takes the else branch here
        // but is treated as non-audio below, so the timer is still shown.
        if (audio_video.equals("video", ignoreCase = true)) {
            findViewById<ImageView>(R.id.flashCamera).visibility = View.VISIBLE
            if (rotateCamera != null){
                rotateCamera!!.visibility = View.VISIBLE
            }
            if (titleData != null) titleData!!.visibility = View.GONE
            if (descriptionData != null) descriptionData!!.visibility = View.GONE
        }else {
            if (titleData != null) titleData!!.visibility = View.VISIBLE
            if (descriptionData != null) descriptionData!!.visibility = View.VISIBLE
        }

        if (closePage != null)
            closePage!!.visibility = View.GONE

        isStreamStarted = true
        if (startLive != null) startLive!!.setText("Stop Broadcast")
        findViewById<LinearLayout>(R.id.videoSelection).visibility= View.GONE
        findViewById<LinearLayout>(R.id.audioSelection).visibility= View.GONE
        if (titleTIP != null) titleTIP!!.visibility = View.GONE
        if (descTIP != null) descTIP!!.visibility = View.GONE
        findViewById<ImageView>(R.id.info).visibility = View.VISIBLE

        if (!audio_video.equals("audio", ignoreCase = true)) {
            findViewById<TextView>(R.id.timerData).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.info).visibility = View.GONE
            findViewById<TextView>(R.id.timerData).visibility = View.INVISIBLE
            if (closePage != null) closePage!!.setColorFilter(resources.getColor(R.color.white))
        }


        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.GONE
        // Non-null assertion: spinner_bitrate_layout must be assigned before this runs, or this
        // throws NullPointerException.
        spinner_bitrate_layout!!.visibility = View.GONE

        // Saves the start time that the timer counts from. Removing any pending run first keeps
        // the timer runnable queued at most once. mRunnablea is lateinit and must be set before
        // either show/hide method runs.
        if (!isEnterNetConnectionGone) {
            valuetime = System.currentTimeMillis()
            handler?.removeCallbacks(mRunnablea)
            handler?.postDelayed(mRunnablea, 1000L)
            isEnterNetConnectionGone = false
        }
        if (audioBroadcast != null) {
            audioBroadcast!!.alpha = 1.0f
        }
        // Non-null assertion: audioBroadcastContent must be assigned before this runs.
        audioBroadcastContent!!.setBackgroundColor(resources.getColor(R.color.trans))

        // The title and description labels are filled from the email and password fields.
        if (titleData != null) titleData!!.text = email?.text.toString()

        if (descriptionData != null) descriptionData!!.text = password?.text.toString()



        // Three seconds after the broadcast starts, the control panel slides out and is hidden.
        // This posted block is never cancelled, so it runs even if the stream stops sooner.
        handler?.postDelayed({
            if (linearLayout != null) {
                linearLayout!!.startAnimation(bottomDown)
            }
            if (linearLayout != null) {
                linearLayout!!.visibility = View.INVISIBLE
            }
            isViewFlagOn = false
        }, 3000)
    }

    private fun hideViewWhenBroadcastNoStart() {

        findViewById<ImageView>(R.id.info).visibility = View.GONE

        // Resets the resolution spinner to its third entry. The spinner must hold at least three
        // items.
        findViewById<Spinner>(R.id.spinnerResolution_).setSelection(2)

        if (linearLayout != null) {
            linearLayout!!.visibility = View.VISIBLE
        }

        if (!audio_video.equals("audio", ignoreCase = true)) {
            findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.VISIBLE
            spinner_bitrate_layout!!.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.flashCamera).visibility = View.GONE
            if (rotateCamera != null) rotateCamera!!.visibility = View.GONE
            if (titleData != null) titleData!!.visibility = View.GONE
            if (descriptionData != null) descriptionData!!.visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.GONE
            spinner_bitrate_layout!!.visibility = View.GONE
        }

        if (closePage != null) closePage!!.visibility = View.VISIBLE
        if (titleData != null) titleData!!.visibility = View.GONE
        if (descriptionData != null) descriptionData!!.visibility = View.GONE
        findViewById<TextView>(R.id.audioTimer).visibility = View.INVISIBLE
        isStreamStoped = false
        if (startLive != null) startLive!!.setText("Start Broadcast")
        // Stops the timer runnable before the labels are reset to 00:00:00, so a pending tick
        // cannot overwrite them.
        handler?.removeCallbacks(mRunnablea)
        findViewById<TextView>(R.id.timerData).text = String.format("%02d:%02d:%02d", 0, 0, 0)
        findViewById<TextView>(R.id.audioTimer).text = String.format("%02d:%02d:%02d", 0, 0, 0)

        findViewById<TextView>(R.id.timerData).visibility = View.GONE
        findViewById<TextView>(R.id.audioTimer).visibility = View.GONE
    }

    private fun releaseCamera() {
        var canvas: Canvas? = null

        try {
            // The stop task is started before the streamer is released. Any failure in the release
            // steps is swallowed by the catch below.
            StopBroadCastONCALLAsyncTask().execute()
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false

                if (surface != null && surface!!.holder != null)
                    // lockCanvas returns null when the surface is not ready. The clear is then
                    // skipped, and the unlock call's failure is caught.
                    canvas = surface!!.holder?.lockCanvas()

                if (canvas != null) {
                    // Clearing with CLEAR mode wipes the last frame left on the preview after the
                    // stream ends.
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
                }


                if (surface != null && surface!!.holder != null)
                    surface!!.holder?.unlockCanvasAndPost(canvas)
            }
        } catch (e: Exception) {
        }

        // This is kept in a separate try, so the orientation reset and dialog dismissal still
        // happen if the release above throws.
        try {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (progressDialog != null)
                progressDialog!!.dismiss()
        } catch (e: Exception) {
        }
    }

    // Fetches the device's location details and stores them in the preferences
    @SuppressLint("StaticFieldLeak")
    private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            // "-1" marks a failed request, and onPostExecute checks for it.
            var s = "-1"
            try {
                s = CommonApiConfig.getResFromUrlOkHttpGetWithOut(CommonApiConfig.getLocationAPI())
            } catch (e: Exception) {
            }
            return s
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            val userObject: JSONObject
            val jsonObjectResponse: JSONObject
            try {
                // Fields are read from the response body as sent, with no parsing beyond JSON.
                if (result.equals("-1", ignoreCase = true)) {
                    return
                }
                userObject = JSONObject(result)
                jsonObjectResponse = JSONObject(result)
            } catch (e: Exception) {
                return
            }
            // Each field is stored in its own try, so a missing key skips only that preference. If
            // myPreferences is null, nothing is stored.
            try {
                myPreferences?.fc_lat = userObject.getString("lat")
            } catch (e: Exception) {
            }
            try {
                myPreferences?.fc_lng = jsonObjectResponse.getString("lon")
            } catch (e: Exception) {
            }
            try {
                // The same country code is written to two separate preferences.
                myPreferences?.country_Code = jsonObjectResponse.getString("country_code")
                myPreferences?.fc_cCode = jsonObjectResponse.getString("country_code")
            } catch (e: Exception) {
            }
            try {
                myPreferences?.fc_countryName = jsonObjectResponse.getString("country_name")
            } catch (e: Exception) {
            }
            try {
                myPreferences?.fc_cityName = jsonObjectResponse.getString("city")
            } catch (e: Exception) {
            }
            try {
                myPreferences?.fc_stateName = jsonObjectResponse.getString("region")
            } catch (e: Exception) {
            }
        }
    }

}
