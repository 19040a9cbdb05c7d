package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.AppCompatEditText
import android.text.Html
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.Toast
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.nanoStream

@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {

    internal var email: AppCompatEditText? = null
    internal var isShouldStop: Boolean? = null
    internal var myPreferences: MyPreferences? = null
    internal var progressDialog: ProgressDialog? = null
    internal var comingFrom: Int? = null
    private var linearLayout: LinearLayout? = null
    private var provider: LocationGooglePlayServicesProvider? = null
    var smartLocation: SmartLocation? = null
    private var password: AppCompatEditText? = null
    private var audio_video: String? = null
    private var authKey: String? = null
    private var orientation: CustomOrientationEventListener? = null
    var alertInfoBroadcast: android.support.v7.app.AlertDialog? = null
    private var alertStopBroadcast: android.support.v7.app.AlertDialog? = null
    private var streamLib: nanoStream? = null
    private var locationManager: LocationManager? = null
    // back button press checking..
    private var backCount: Int = 0

    private var isStartStopClicked: Boolean = false


    private var recordMp4: Boolean = false
    private var phonePermission: Boolean = false
    private var streamVideo: Boolean = false
    private var streamAudio: Boolean = false
    private var locationCheck: Boolean = false
    private var isStreamStarted: Boolean? = null
    private var isBroadcastContinue: Boolean? = null
    private val handler = Handler()
    private var mStopBroadCastAsyncTask: StopBroadCastAsyncTask? = null
    private var mStartBroadCastAsyncTask: StartBroadCastAsyncTask? = null

    private var bottomUp: Animation? = null
    private var bottomDown: Animation? = null
    private var appPermissions: CheckAppPermissions? = null

    var mRunnablea: Runnable = object : Runnable {
        override fun run() {

            // Re-posts itself every 5000 ms, so once posted it repeats until it is removed from
            // the handler.
            handler.postDelayed(this, 5000)

        }

    }

    /**
     * Reverse-geocoding results are received here and discarded.
     */
    var onReverseData: OnReverseGeocodingListener = OnReverseGeocodingListener { _, _ -> }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private val connectionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    private val incomingCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }

    internal val disconnectCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
        }
    }


    /**
     * Each feature flag is rechecked only if it was requested, so a feature never asked for stays
     * false. Video and audio are both required; location and the other flags are optional.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        isBroadcastContinue = false
        when (requestCode) {

            23 -> {
                if (streamVideo)
                    streamVideo = appPermissions!!.checkCameraPermissions()
                if (streamAudio)
                    streamAudio = appPermissions!!.checkRecordAudioPermission()
                if (recordMp4)
                    recordMp4 = appPermissions!!.checkWriteExternalStoragePermission()
                if (locationCheck)
                    locationCheck = appPermissions!!.checkcLocation()
                if (phonePermission)
                    phonePermission = appPermissions!!.readPhone()

                if (streamVideo && streamAudio) {
                    if (locationCheck) {
                        locationData()
                    } else {
                        // Without location permission, LocationAPIAsyncTask runs instead of
                        // reading the device location, and the RTMP URL is still fetched.
                        LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    getRtmpUrl()
                } else {
                    Toast.makeText(this, "You need to enable the permissions", Toast.LENGTH_SHORT).show()
                    // Exit route depends on the caller. Value 1 finishes with no result, 2 returns
                    // RESULT_OK, and anything else, including null, opens the dashboard.
                    if (comingFrom == 1) {
                        finish()
                    } else if (comingFrom == 2) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    }else {
                        startActivity(Intent(this, DashBoardActivity::class.java))
                        finish()
                    }
                }
            }
        }

        // Called after the handling so the flags are already updated when any superclass logic
        // runs.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }


    /**
     * A null activity shows nothing. The message depends on connectivity, and toast failures are
     * swallowed.
     */
    private fun displayError(activity: Activity?) {
        if (activity != null) {
            if (CommonApiConfig.isNetworkAvailable(activity)) {
                try {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }

            } else {
                try {
                    Toast.makeText(activity, CommonApiConfig.getNetworkDown(), Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }

            }
        }
    }


    private fun closeBroadcast() {
        val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder
                .setMessage("Do you want to stop the broadcast?")
                .setPositiveButton("Yes") { dialog, id ->
                    dialog.dismiss()
                    try {
                        // progressDialog may be null or already gone. The exception is ignored so
                        // the stop still proceeds.
                        progressDialog!!.dismiss()
                    } catch (e: Exception) {
                    }

                    // Set before stopBroadCast() so the stop path can see that the user chose to
                    // stop.
                    isShouldStop = true
                    stopBroadCast()
                }
                .setNegativeButton("No") { dialog, id -> dialog.dismiss() }

        isBroadcastContinue = false
        alertStopBroadcast = alertDialogBuilder.create()
        // Dismissing the just-created dialog is a no-op before show().
        alertStopBroadcast!!.dismiss()
        alertStopBroadcast!!.show()

    }


    private fun getRtmpUrl() {
        GetRtMpUrlAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authKey)
    }

    fun locationData() {
        var isGPSEnabled: Boolean? = null
        if (locationManager != null) {
            isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        if (Geocoder.isPresent()) {
            // When a geocoder is present, locationManager must already be set, or unboxing the
            // null flag throws.
            if (isGPSEnabled!!) {
                // We define a new provider to manage the Google Play Services location engine
                provider = LocationGooglePlayServicesProvider()
                provider!!.setCheckLocationSettings(true)
                // Create the SmartLocation library with the provider
                if (smartLocation == null) {
                    smartLocation = SmartLocation.Builder(this).logging(true).build()
                }
                // oneFix() delivers a single update to onLocationUpdated and then stops.
                smartLocation!!.location(provider).oneFix()
                        .start(this)
            } else {
                LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // A null toggle or a receiver that was never registered throws here, and the exception
            // is swallowed.
            if (myPreferences?.callRestrictToggle!!) {
                unregisterReceiver(disconnectCallReceiver)
            }
        } catch (e: Exception) {

        }

        // These two are unregistered without a guard, so they must have been registered earlier or
        // this throws.
        unregisterReceiver(broadcastReceiver)
        unregisterReceiver(connectionChangeReceiver)
        isBroadcastContinue = false
        try {
            // incomingCallReceiver is unregistered only on API 19 and lower. A failure is logged,
            // not rethrown.
            if (Build.VERSION.SDK_INT <= 19) {
                unregisterReceiver(incomingCallReceiver)
            }
        } catch (e: Exception) {
            Log.e("TAG", "stop call recive" + e.message)
        }

        deleteFile()
        if (Geocoder.isPresent()) {
            try {
                SmartLocation.with(this).geocoding().stop()
            } catch (e: Exception) {

            }

        }

        try {
            // Releasing and clearing the reference makes later null checks treat the stream as
            // gone.
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false
            }
        } catch (e: Exception) {

        }

    }

    override fun onLocationUpdated(location: Location) {

        val smartLocation = SmartLocation.with(this)
        // Reverse geocoding runs only while GPS is available. Its result goes to onReverseData.
        if (smartLocation.location().state().isGpsAvailable) {
            smartLocation.geocoding().reverse(location, onReverseData)
        }

    }


    override fun onBackPressed() {
        // isStreamStarted must be non-null here. While streaming, the first press only counts and
        // the second opens the stop dialog. Example: press one gives backCount 1, press two shows
        // the dialog and resets backCount to 0.
        if (isStreamStarted!!) {
            if (backCount >= 1) {
                backCount = 0
                closeBroadcast()
            } else {
                backCount++
            }
        } else {
            // When not streaming, the encoder is released before leaving so it is not held past
            // this screen.
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false
            }
            super.onBackPressed()
            // Callers 1 and 2 both receive RESULT_OK. Any other value goes to the dashboard.
            if (comingFrom == 1) {
                setResult(Activity.RESULT_OK)
                finish()
            } else if (comingFrom == 2) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                startActivity(Intent(this@CaptureActivity, DashBoardActivity::class.java))
                finish()
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Marks that the user left the screen. The permission result, the dialogs and onDestroy
        // reset it to false.
        isBroadcastContinue = true
    }

    //slide bottom view when touch on view

    private fun slideUpDown(view: View) {
        if (!isPanelShown(view)) {
            // isViewFlagOn must be non-null before the first touch. While it is true, further
            // touches do not restart the animation.
            if (!isViewFlagOn!!) {
                isViewFlagOn = true
                view.startAnimation(bottomUp)
                view.visibility = View.VISIBLE
                if (handler != null) {
                    // Hides the panel 3000 ms after it appears and clears the flag so the next
                    // touch can show it again.
                    handler.postDelayed({
                        view.startAnimation(bottomDown)
                        view.visibility = View.INVISIBLE
                        isViewFlagOn = false
                    }, 3000)
                }
            }
        }
    }

    private var isViewFlagOn: Boolean? = null
    private fun isPanelShown(view: View): Boolean {
        return view.visibility == View.VISIBLE
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            // Serializes panel toggling on the activity instance.
            synchronized(this) {
                slideUpDown(linearLayout!!)
            }
        }
        // Returning false leaves the touch unconsumed, so other handlers still receive it.
        return false
    }

    private fun displayMessage(toastData: String, activity: Activity?) {
        try {
            Toast.makeText(activity, toastData, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }

    }

    private fun stopBroadCast() {
        try {
            if (mStopBroadCastAsyncTask != null) {
                // Any earlier task is cancelled with interruption before a new one starts, so only
                // the latest request is tracked.
                mStopBroadCastAsyncTask?.cancel(true)
            }
            mStopBroadCastAsyncTask = StopBroadCastAsyncTask()
            // execute() uses AsyncTask's serial executor, so start and stop tasks run one after
            // another. The RTMP URL task uses the thread pool instead.
            mStopBroadCastAsyncTask?.execute()
        } catch (e: Exception) {
            Log.e("TAG", "exception stop" + e.message)
        }

    }


    /**
     * AsyncTask to start broadcasting for user...
     */
    private fun startBroadCast() {
        try {
            if (mStartBroadCastAsyncTask != null) {
                mStartBroadCastAsyncTask?.cancel(true)
            }
            mStartBroadCastAsyncTask = StartBroadCastAsyncTask()
            mStartBroadCastAsyncTask?.execute()
        } catch (e: Exception) {

        }
    }


    private fun setEmptyData(myPreferences: MyPreferences?) {
        try {
            // User fields are blanked rather than removed before the login screen opens.
            myPreferences?.userId = ""
            myPreferences?.userAuthToken = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            // Finishes every activity below this one in the task, so back does not return to a
            // signed-out screen.
            ActivityCompat.finishAffinity(this)
        } catch (e: Exception) {
        }
    }


    /*
      call re broadcast
     */

    private fun continueBroadcast() {
        try {
            if (CommonApiConfig.isNetworkAvailable(this)) {
                // Only "video", in any letter case, gives landscape. Null or any other value gives
                // portrait.
                if (audio_video.equals("video", ignoreCase = true)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                if (streamLib != null) {

                    // isStartStopClicked is set only when no running encoder has to be stopped
                    // first.
                    if (!streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                        isStartStopClicked = true
                        startBroadCast()
                    } else {
                        // Both tasks go to the serial executor, so the stop finishes before the
                        // restart begins.
                        StopBroadCastONCALLAsyncTask().execute()
                        startBroadCast()
                    }
                } else {
                    isStartStopClicked = true
                    startBroadCast()
                }

            } else {
                displayMessage(CommonApiConfig.getNetworkDown(), this)
            }
        } catch (e: Exception) {

        }

    }


    private fun customBroadcastDialog() {
        val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle("Broadcast has ended")
        // Html.fromHtml turns the <br> into a line break in the dialog message.
        val text = "Do you want to start a new <br>broadcast with same title"
        alertDialogBuilder
                .setMessage(Html.fromHtml(text))
                .setPositiveButton("Yes") { dialog, id ->
                    try {
                        dialog.dismiss()
                        progressDialog!!.dismiss()
                        continueBroadcast()
                        isBroadcastContinue = false
                        if (alertInfoBroadcast != null) {
                            alertInfoBroadcast!!.dismiss()
                        }
                    } catch (e: Exception) {
                    }
                }
                .setNegativeButton("No") { dialog, id ->
                    isBroadcastContinue = false
                    dialog.dismiss()
                    if (alertInfoBroadcast != null) {
                        alertInfoBroadcast!!.dismiss()
                    }
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    // orientation must be non-null when "No" is chosen.
                    orientation!!.disable()

                    getRtmpUrl()
                    if (email != null) {
                        if (email!!.text != null)
                            email!!.text!!.clear()
                    }
                    if (password != null) {
                        if (password!!.text != null)
                            password!!.text!!.clear()
                    }
                    hideViewWhenBroadcastNoStart()

                }

        // Any earlier info dialog is dismissed before the field is replaced, so only one stays on
        // screen.
        if (alertInfoBroadcast != null) {
            alertInfoBroadcast!!.dismiss()
        }
        alertInfoBroadcast = alertDialogBuilder.create()
        alertInfoBroadcast?.show()
    }
}
