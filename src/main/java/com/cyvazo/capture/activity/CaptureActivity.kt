package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.support.annotation.NonNull
import android.support.design.widget.TextInputLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.utils.WeakHandler
import com.cyvazo.capture.view.StreamPreview
import com.cyvazo.reporter.R

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import java.util.ArrayList
import java.util.Locale

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings
import net.lanvarel.nanoStream.streamer.AspectRatio
import net.lanvarel.nanoStream.streamer.Logging
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.Resolution
import net.lanvarel.nanoStream.streamer.Rotation
import net.lanvarel.nanoStream.streamer.nanoStream

@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {
    val mUIHandler = WeakHandler(Looper.getMainLooper())
    var myPreferences: MyPreferences? = null
    var progressDialog: ProgressDialog? = null
    // Stream settings
    private var serverUrl = ""
    private var streamName = ""
    private val authUser = ""
    private val authPassword = ""
    private val sendRtmp:Boolean = true
    private var recordMp4:Boolean = true
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    private var locationManager: LocationManager? = null
    private var locationCheck:Boolean = true
    private var phonePermission:Boolean = true
    private var mp4FilePath = ""
    private var streamVideo = true
    private var streamAudio = true
    private var isStreamStarted:Boolean? = false
    private val abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE
    private var videoBitrate = 1500000
    private val videoFramerate = 25
    private val videoKeyFrameInterval = 2
    private val videoSourceType = nanoStream.VideoSourceType.INTERNAL_BACK
    private val useAutoFocus = true
    private var videoAspectRatio = AspectRatio.RATIO_4_3
    private val audioChannels = 2
    private val audioBitrate = 64000
    private val audioSamplerate = 44100
    private val dataBitrateList = ArrayList<String>()
    private val handler = Handler()
    var comingFrom:Int? = 0
    private lateinit var surfaceCover: RelativeLayout
    private lateinit var linearLayout:LinearLayout
    var relative_layout_up_link:RelativeLayout? = null
    private var audioBroadcastContent:RelativeLayout? = null
    private var spinner_bitrate_layout:RelativeLayout? = null
    private lateinit var textView_quality: TextView
    private lateinit var textView_up_link: TextView
    private lateinit var textView_connection:TextView
    private lateinit var spinner_bitrate: Spinner
    lateinit var titleData: TextView
    private lateinit var descriptionData: TextView
    lateinit var email: AppCompatEditText
    private lateinit var password: AppCompatEditText
    private lateinit var audioImage:ImageView
    private lateinit var videoImage:ImageView
    private lateinit var titleTIP: TextInputLayout
    private lateinit var descTIP: TextInputLayout
    private lateinit var surface: StreamPreview
    private var useTorch:Boolean = false
    private var rotateCamera:ImageView? = null
    private var prevRotation = Rotation.ROTATION_0
    private var streamRotation = Rotation.ROTATION_0
    private var rotateCameraValue:Int = 1
    private lateinit var broadcast_id:String
    private var orientation: CustomOrientationEventListener? = null
    private lateinit var closePage:ImageView
    /**
     * Compared case-insensitively against "video" and "audio" throughout. Any other value,
     * including null, takes the non-video branches.
     */
    private var audio_video:String? = null
    private var ic_flash_new_on_svg:VectorDrawableCompat? = null
    private var ic_flash_new_off_svg:VectorDrawableCompat? = null
    private var myBitrateAdapter:MyBitrateAdapter? = null
    private lateinit var audioBroadcast:ImageView
    private var valuetime:Long = 0L
    private var isBroadcastContinue:Boolean? = false
    private lateinit var bottomUp: Animation
    private lateinit var bottomDown: Animation
    private lateinit var startLive:Button
    private var appPermissions:CheckAppPermissions? = null
    private val NETWORK_ALERT = 4
    private var authKey:String? = null
    var isAudioVideo:Boolean ? = false
    var alertInfoBroadcast:AlertDialog? = null
    private var alertStopBroadcast:AlertDialog? = null
    var title_value:String? = ""
    var isStreamStoped:Boolean ? = false
    private var Enter_Video_Title:String? = null
    private var Enter_Audio_Title:String? = null
    private var streamLib:nanoStream? = null
    var abcSettings:AdaptiveBitrateControlSettings? = null
    private var logSettings:Logging.LogSettings? = null
    private var videoResolution_value:String? = "480"
    private var current_bitrate = ""
    private var connection_status = "stable"
    private var isDefaultOrientationLandscape:Boolean = false
    private var videoQuality = "Good"
    private val BUFFER_FILLNESS_BAD_THRESHOLD = 0.1
    private val BUFFER_FILLNESS_MEDIUM_THRESHOLD = 0.075
    private val OUTPUT_BITRATE_BAD_THRESHOLD = 200
    private val OUTPUT_BITRATE_MEDIUM_THRESHOLD = 500
    private val dataQualityList :MutableList<Long> = ArrayList()
    private val dataConnectionList :MutableList<Double>  = ArrayList()
    private var isEnterNetConnectionGone:Boolean = false
    private var isInternetConnectionGone:Boolean = false
    private var selectedVBitrate:String? = "1.5 Mbit/s"
    private var backCount:Int = 0
    private var mZoomRatios:List<Int>? = null
    private var speed_high:Int? = null
    private var speed_low:Int? = null
    private var speed_medium:Int? = null

    val onClickListener = View.OnClickListener { view ->
        when (view.id) {

            R.id.flashCamera -> toggleTorchlight()

            R.id.rotateCamera -> {
                // The step is advanced before flipCamera, so flipCamera and the next stream init
                // see the new camera position.
                rotateCameraValue ++
                flipCamera()
            }

            R.id.info -> showPopUpInfo()

            R.id.startLive -> {
                if (CommonApiConfig.isNetworkAvailable(this@CaptureActivity)) {
                    if (audio_video.equals("video",true)){
                        // Orientation is locked before starting: landscape for video, portrait
                        // otherwise. The running stream then keeps one layout.
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }else{
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

                    // The same button toggles. A running encoder is closed, and anything else,
                    // including a missing streamLib, starts a broadcast.
                    if (streamLib != null) {
                        if (!streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                            isStartStopClicked = true
                            startBroadCast()
                        } else {
                            closeBroadcast()
                        }
                    } else {
                        isStartStopClicked = true
                        startBroadCast()
                    }
                } else {
                    displayMessage(CommonApiConfig.networkDown,this@CaptureActivity)
                }
            }
            R.id.closePage -> {
                // comingFrom decides the exit. 1 reports cancel to the caller, 2 reports OK, and
                // any other value opens the dashboard instead of returning.
                if (comingFrom == 1){
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                }else if (comingFrom == 2){
                    setResult(Activity.RESULT_OK)
                    finish()
                }else{
                    startActivity(Intent(this@CaptureActivity, DashBoardActivity::class.java))
                    finish()
                }
            }

            R.id.audioSelection -> audioselection()

            R.id.audioTitleHead -> audioselection()

            R.id.audioImage -> audioselection()

            R.id.videoSelection -> videoselection()

            R.id.videoImage -> videoselection()

            R.id.videoTitleHead -> videoselection()
        }
    }

    var smartLocation:SmartLocation? = null
    private lateinit var provider: LocationGooglePlayServicesProvider

    private var mLat:String? = null
    private var mLon:String? = null
    private var mCountryName:String? = null
    private var mCountryCode:String? = null
    private var mRegion:String? = null
    private var mCity:String? = null

    override fun onLocationUpdated(location:Location) {
        try{
            mLat = java.lang.Double.toString(location.latitude)
            mLon = java.lang.Double.toString(location.longitude)

            if (mLat != null && mLon != null){
                // Reverse geocoding is used only when both GPS and network providers are
                // available. Otherwise LocationAPIAsyncTask runs instead.
                if (provider.isGpsProviderAvailable && provider.isNetworkProviderAvailable){
                    SmartLocation.with(this@CaptureActivity).geocoding()
                            .reverse(location, onReverseData)
                }else {
                    LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }catch (e:Exception){
            locationData()
        }
    }

    private var mStartBroadCastAsyncTask:StartBroadCastAsyncTask? = null
    private inner class StartBroadCastAsyncTask:AsyncTask<String, Void, String>(){
        /**
         * No background work is done here. The pass through the thread pool only defers the start
         * calls, which run in onPostExecute on the main thread.
         */
        override fun doInBackground(vararg params: String?): String? {
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            if (streamLib != null){
                try{
                    streamLib!!.setViewZoom(1f,1f)
                    streamLib!!.startStream()
                    streamLib!!.startBufferCapture()
                    streamLib!!.startBitrateCapture()
                } catch (e:Exception){
                    closeBroadcast()
                }
            }
        }
    }

    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        try {
            if (view?.id == R.id.linear_main_layout_id){
                // The main layout feeds only pinch zoom. Other views also get tap and fling
                // gestures.
                scaleGestureDetector!!.onTouchEvent(event)
            }else{
                gestureDetector!!.onTouchEvent(event)
                scaleGestureDetector!!.onTouchEvent(event)
            }
        }catch (e:Exception){

        }
        // Returning false leaves the touch unconsumed, so the view's own handling still runs.
        return false
    }

    val runnable = object : Runnable {
        override fun run() {
            initStreamLib_async()
        }
    }

    var mRunnablea: Runnable = object : Runnable {
        override fun run() {
            // Elapsed time is measured from valuetime, which must hold a start timestamp here. For
            // example, 3,725,000 ms shows as 01:02:05.
            val millis = System.currentTimeMillis() - valuetime
            val seconds = millis / 1000 % 60
            val minutes = millis / 60000 % 60
            val hour = millis / 3600000
            if (audio_video.equals("audio",true)){
                findViewById<TextView>(R.id.timerData).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.audioTimer).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.timerData).text = String.format("%02d:%02d:%02d", hour, minutes, seconds)
            findViewById<TextView>(R.id.audioTimer).text = String.format("%02d:%02d:%02d", hour, minutes, seconds)
            // Removing the pending tick before posting the next one keeps exactly one timer tick
            // queued, even when this runnable is also posted from onResume or the connectivity
            // receiver.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000)
        }
    }

    private var streamData:ArrayList<String>? = null
    private var mStopBroadCastAsyncTask:StopBroadCastAsyncTask? = null
    inner class StopBroadCastAsyncTask:AsyncTask<String, Void, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            try{
                isStreamStoped = true
                progressDialog = ProgressDialog(this@CaptureActivity)
                progressDialog!!.setCancelable(false)
                progressDialog!!.setMessage("please wait...")
                progressDialog!!.show()
            }catch (e:Exception){
            }
        }
        override fun doInBackground(vararg params: String?): String? {
            // Stopping only happens while RUNNING, so a second stop on an already stopped encoder
            // is skipped. callDisconnectLive runs in every case, including after a failed stop.
            try {
                if (streamLib != null && streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                    streamLib!!.stopStream()
                    streamLib!!.stopBitrateCapture()
                    streamLib!!.stopBufferCapture()
                }
            }catch (e:Exception){

            }
            callDisconnectLive()
            return null
        }
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try{
                if (progressDialog != null){
                    progressDialog!!.dismiss()
                }
            }catch (e:Exception){

            }

            try{
                // A result Intent is returned and the screen finished only when streamData was
                // filled. Otherwise the activity stays open with the dialog dismissed.
                if (streamData != null){
                    val data = Intent()
                    data.putExtra("streamData",streamData)
                    setResult(Activity.RESULT_OK,data)
                    finish()
                }
            }catch (e:Exception){

            }
        }
    }

    private var isStartStopClicked = false
    private var displayRotation:Int = 0

    private fun initStreamLib_async() {
        try {
            if (streamLib == null) {
                streamLib = nanoStream()
            }
            streamLib!!.initialize(this@CaptureActivity, findViewById(R.id.streamPreview), this@CaptureActivity)

            //setup stream parameters
            streamLib!!.setVideoParameters(videoResolution.width, videoResolution.height, AspectRatio.RATIO_16_9,
                    videoBitrate.toLong(), 0,
                    videoFramerate, videoKeyFrameInterval, videoSourceType, null,
                    false)

            streamLib!!.setAudioParameters(AudioChannels.STEREO, audioBitrate, audioSamplerate, AudioSource.MIC)

            // The RTMP target is the server URL and the broadcast id joined with a single slash.
            // Both must be set before this runs, because broadcast_id is lateinit.
            streamLib!!.setRtmpParameters(serverUrl + "/" + broadcast_id, "", "")

            //setup ABC settings; pass null if you don't want to customize these parameters
             abcSettings = AdaptiveBitrateControlSettings(AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_ON_BANDWIDTH, 15L, 0.75)

            streamLib!!.setAbcSettings(abcSettings)

            //setup log settings; pass null if you dont want to customize these parameters
            logSettings = Logging.LogSettings(Logging.LogMode.ALWAYS, Logging.LogTarget.LOGCAT)

            streamLib!!.setLogSettings(logSettings)

            //initialize the streamer
            streamLib!!.setupStreamer()

            try{
                // rotateCameraValue is expected in 1..4 and selects rotation and zoom per camera
                // step. Video mode also depends on whether the device's natural orientation is
                // landscape. This block must finish before setStreamRotation below reads
                // streamRotation.
                when (rotateCameraValue){
                    1 ->{
                        if (audio_video.equals("video",true)){
                            if (isDefaultOrientationLandscape){
                                streamLib!!.setViewZoom(1f,1f)
                                streamRotation = Rotation.ROTATION_270
                            }else{
                                streamRotation = Rotation.ROTATION_0
                                streamLib!!.setViewZoom(1f,2f)
                            }
                        }else{
                            streamLib!!.setViewZoom(1f,1f)
                            streamRotation = Rotation.ROTATION_270
                        }
                    }
                    2 ->{
                        if (audio_video.equals("video",true)){
                            if (isDefaultOrientationLandscape){
                                streamLib!!.setViewZoom(1f,2f)
                                streamRotation = Rotation.ROTATION_180
                            }else {
                                streamRotation = Rotation.ROTATION_90
                                streamLib!!.setViewZoom(1f, 1f)
                            }
                        }else{
                            streamRotation = Rotation.ROTATION_180
                        }
                    }
                    3 ->{
                        if (audio_video.equals("video",true)){
                            if (isDefaultOrientationLandscape){
                                streamLib!!.setViewZoom(1f,1f)
                                streamRotation = Rotation.ROTATION_90
                            }else{
                                streamRotation = Rotation.ROTATION_180
                                streamLib!!.setViewZoom(1f,2f)
                            }
                        }else{
                            streamLib!!.setViewZoom(1f,1f)
                            streamRotation = Rotation.ROTATION_90
                        }
                    }
                    4 ->{
                        if (audio_video.equals("video",true)){
                            if (isDefaultOrientationLandscape){
                                streamLib!!.setViewZoom(1f,2f)
                                streamRotation = Rotation.ROTATION_0
                            }else {
                                streamRotation = Rotation.ROTATION_270
                                streamLib!!.setViewZoom(1f, 1f)
                            }
                        }else{
                            streamRotation = Rotation.ROTATION_270
                        }
                        // Resetting to 0 closes the 1..4 cycle, because the rotate click
                        // increments before flipping. While the value is 0, no branch matches, so
                        // streamRotation keeps its previous value.
                        rotateCameraValue = 0
                    }
                }
            }catch (e:Exception){

            }

            streamLib!!.setStreamRotation(streamRotation)

            //start video preview
            streamLib!!.startPreview()

            //start streaming
            if (isStartStopClicked){
                mStartBroadCastAsyncTask = StartBroadCastAsyncTask()
                mStartBroadCastAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } catch (e: Exception) {
            // Any setup failure destroys the instance and nulls it, so the next call builds a
            // fresh nanoStream instead of reusing a half-initialised one.
            if (streamLib != null) {
                streamLib!!.destroy()
            }
            streamLib = null
        }
    }

    fun getDeviceRotation(activity: Activity): Int {
        val display = activity.windowManager.defaultDisplay
        // This returns one of the Surface.ROTATION_* constants, 0 to 3.
        return display.rotation
    }

    fun flipCamera() {
        if (streamLib != null) {
            streamLib!!.switchCamera()
        }

        if (audio_video.equals("video",true)){
            // Flash visibility depends on the parity of the camera step, and video and audio modes
            // use opposite parity. When the button is hidden, the torch flag is cleared so the
            // next toggle starts from off.
            if (rotateCameraValue == 1 || rotateCameraValue == 3){
                useTorch = false
                findViewById<ImageView>(R.id.flashCamera).visibility = View.GONE
            }else{
                findViewById<ImageView>(R.id.flashCamera).visibility = View.VISIBLE
            }
        }else{
            if (rotateCameraValue == 2 || rotateCameraValue == 4){
                useTorch = false
                findViewById<ImageView>(R.id.flashCamera).visibility = View.GONE
            }else{
                findViewById<ImageView>(R.id.flashCamera).visibility = View.VISIBLE
            }
        }
    }

    fun toggleTorchlight() {
        if (streamLib != null) {
            val cameraDevice = streamLib!!.currentCameraDevice
            if (cameraDevice != null) {
                // The drawable shown is the opposite of the torch state: the "on" icon while the
                // torch is off, and vice versa.
                if (useTorch) {
                    useTorch = false
                    cameraDevice.enableTorch(false)
                    findViewById<ImageView>(R.id.flashCamera).setImageDrawable(ic_flash_new_on_svg)
                } else {
                    useTorch = true
                    cameraDevice.enableTorch(true)
                    findViewById<ImageView>(R.id.flashCamera).setImageDrawable(ic_flash_new_off_svg)
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        try{
            if (handler != null){
                handler.removeCallbacks(mRunnablea)
            }
            // A running encoder is fully stopped and dropped on pause, and the elapsed time is
            // kept in valuetime for resume.
            if (isStreamStarted!!){
                if (streamLib != null && streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                    streamLib!!.pausePreview()
                    // Subtracting the stored start time from now turns it into the elapsed span.
                    // For example, start 1,000,000 and pause at 1,600,000 leaves 600,000 ms. The
                    // resume path subtracts again to turn the span back into a shifted start time.
                    valuetime = System.currentTimeMillis() - valuetime
                    streamLib!!.stopStream()
                    streamLib!!.stopBufferCapture()
                    streamLib!!.stopBitrateCapture()
                    streamLib = null
                }
            }
        }catch (e:Exception){
        }
    }

    var onReverseData: OnReverseGeocodingListener = object : OnReverseGeocodingListener {
        override fun onAddressResolved(original: Location, results: MutableList<Address>?) {
            // An empty result list falls back to LocationAPIAsyncTask.
            if (results!!.size > 0){
                try{
                    val address = results[0]
                    val fcLatitude = address.latitude
                    val fcLongitude = address.longitude
                    val texted: List<Address>?
                    texted = Geocoder(this@CaptureActivity, Locale.getDefault()).getFromLocation(fcLatitude, fcLongitude, 1)

                    if (texted != null && texted.isNotEmpty()){
                        if (myPreferences == null){
                            myPreferences = MyPreferences.instance(applicationContext)
                        }

                        // Each preference write has its own try, so one missing field doesn't stop
                        // the remaining fields from being saved.
                        try{
                            if (myPreferences != null)
                                myPreferences!!.fc_lat = fcLatitude.toString()
                        }catch (e:Exception){

                        }
                        try{
                            if (myPreferences != null)
                                myPreferences!!.fc_lng = fcLongitude.toString()
                        }catch (e:Exception){

                        }

                        try{
                            if (myPreferences != null){
                                myPreferences!!.country_Code = address.countryCode
                            }
                            if (myPreferences != null){
                                myPreferences!!.fc_cCode = address.countryCode
                            }
                        }catch (e:java.lang.Exception){

                        }

                        try{
                            if (myPreferences != null){
                                myPreferences!!.fc_countryName  = texted[0].countryName
                            }
                        }catch (e:java.lang.Exception){

                        }
                        try{

                            var addressData:String? = null
                            var addressData2:String? = null
                            try{
                                addressData = texted[0].getAddressLine(1)
                            }catch (e:java.lang.Exception){

                            }
                            try{
                                addressData2 = texted[0].getAddressLine(0)
                            }catch (e:java.lang.Exception){

                            }
                            if (addressData != null){
                                if (myPreferences != null){
                                    myPreferences!!.fc_cityName = addressData+", "+texted[0].locality
                                }
                            }else if (addressData2 != null){
                                if (myPreferences != null){
                                    myPreferences!!.fc_cityName = (texted[0].getAddressLine(0)+", "+texted[0].locality)
                                }
                            }else{
                                if (myPreferences != null){
                                    myPreferences!!.fc_cityName = texted[0].locality
                                }
                            }

                        }catch (e:java.lang.Exception){

                        }
                        try{
                            if (myPreferences != null){
                                myPreferences!!.fc_stateName = texted[0].adminArea
                            }
                        }catch (e:java.lang.Exception){

                        }
                    }
                }catch (e:Exception){
                }
            }else{
                LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>() {

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: String?): String? {
            return null
        }
    }

    override fun onResume() {
        super.onResume()
        try{
            if (audio_video.equals("audio",true)){
                // Audio mode shows the audio panel and hides the camera surface cover on every
                // resume.
                audioBroadcastContent!!.visibility = View.VISIBLE
                surfaceCover!!.visibility = View.GONE
            }
            if (streamLib != null) {
                setupSurfaceCallback()
            }

            // Both phone-state and location permission gate everything below. Without them, only
            // the permission check runs.
            if (isRequestPermissionGranted()){
                locationCheck = true
                phonePermission = true
            }else{
                locationCheck = false
                phonePermission = false
            }

            if (locationCheck) {

                if (isStreamStarted!!){
                    if (streamLib != null && streamLib!!.hasState(nanoStream.EncoderState.COMPLETE)) {
                        streamLib!!.stopStream()
                        streamLib!!.stopBufferCapture()
                        streamLib!!.stopBitrateCapture()
                        streamLib = null
                        initStreamLib_async()
                        // This reverses the onPause subtraction. For example, a stored span of
                        // 600,000 at resume time 2,000,000 gives a start of 1,400,000, so the
                        // timer carries on from 10 minutes instead of restarting at zero.
                        valuetime = System.currentTimeMillis() - valuetime
                    }
                    closeDataManager()
                    disconnectCallReceiver.isBroadcastContinue = false
                    handler.postDelayed(mRunnablea, 1000)
                }

                // The first resume skips the location fetch. Every later resume fetches again.
                if (skipFirstTime){
                    locationData()
                }
                skipFirstTime = true

                // Receivers are registered on each resume that passes the permission check.
                isViewFlagOn = true
                registerReceiver(broadcastReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))

                val connectivityFilter = IntentFilter()
                connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                registerReceiver(connectionChangeReceiver, connectivityFilter)

                val phoneStateFilter = IntentFilter()
                phoneStateFilter.addAction("android.intent.action.PHONE_STATE")
                registerReceiver(incomingCallReceiver, phoneStateFilter)

            }else{
                appPermissions!!.performPermissionCheck()
            }
        }catch (e:Exception){

        }
    }

    private inner class CustomOrientationEventListener(context: Context) : OrientationEventListener(context) {

        override fun onOrientationChanged(orientation: Int) {
            // The angle bands are 70–110, 160–200, 250–290 and 340–20, and the gaps between them
            // ignore intermediate tilts. The stream rotation changes only while the encoder is
            // RUNNING, and displayRotation records the last band handled so the same band isn't
            // reapplied.
            if(orientation > 70 && orientation < 110) {
                if (audio_video.equals("video",true)){
                    if (isDefaultOrientationLandscape){
                        if ( displayRotation == Surface.ROTATION_270){
                            if (rotateCameraValue != 2){
                                rotateCameraValue = 2
                                if (streamLib != null) {
                                    if ( streamLib!!.hasState(nanoStream.EncoderState.RUNNING)){
                                        streamLib!!.setStreamRotation(Rotation.ROTATION_180)
                                        streamLib!!.setViewZoom(1f,2f)
                                    }
                                }
                            }
                            displayRotation = 0
                        }
                    }
                }
            }else if(orientation > 160 && orientation < 200)
            {
                if (audio_video.equals("video",true)){
                    if (isDefaultOrientationLandscape){
                    }else{
                        if ( displayRotation == Surface.ROTATION_0){
                            if (rotateCameraValue != 2){
                                rotateCameraValue = 2
                                if (streamLib != null) {
                                    if ( streamLib!!.hasState(nanoStream.EncoderState.RUNNING)){
                                        streamLib!!.setStreamRotation(Rotation.ROTATION_180)
                                        streamLib!!.setViewZoom(1f,2f)
                                    }
                                }
                            }
                            displayRotation = 1
                        }
                    }
                }
            }else if(orientation > 250 && orientation < 290)
            {
                if (audio_video.equals("video",true)){
                    if (isDefaultOrientationLandscape){
                        if ( displayRotation == Surface.ROTATION_0){
                            if (rotateCameraValue != 4){
                                rotateCameraValue = 4
                                if (streamLib != null) {
                                    if ( streamLib!!.hasState(nanoStream.EncoderState.RUNNING)){
                                        streamLib!!.setStreamRotation(Rotation.ROTATION_270)
                                        streamLib!!.setViewZoom(1f,1f)
                                    }
                                }
                            }
                            displayRotation = 2
                        }
                    }
                }
            }else if( orientation > 340 || orientation < 20)
            {
                if (audio_video.equals("video",true)){
                    if (isDefaultOrientationLandscape){
                    }else{
                        if ( displayRotation == Surface.ROTATION_270){
                            if (rotateCameraValue != 4){
                                rotateCameraValue = 4
                                if (streamLib != null) {
                                    if ( streamLib!!.hasState(nanoStream.EncoderState.RUNNING)){
                                        streamLib!!.setViewZoom(1f,1f)
                                        streamLib!!.setStreamRotation(Rotation.ROTATION_270)
                                    }
                                }
                            }
                            displayRotation = 3
                        }
                    }
                }
            }
        }
    }

    private val ACCESS_CALL_STATE = "android.permission.READ_PHONE_STATE"
    private val ACCESS_LOCATION = "android.permission.ACCESS_COARSE_LOCATION"
    private var skipFirstTime:Boolean = false

    private fun isRequestPermissionGranted() : Boolean {
        return ContextCompat.checkSelfPermission(this@CaptureActivity,ACCESS_CALL_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this@CaptureActivity,ACCESS_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    override fun onBitrateUpdated(bitrate: Int) {
        try{
            if (bitrate > 0){
                val  bitrate_string:String = "Video Bitrate: "+bitrate/1024+" Kbps"
                current_bitrate = bitrate_string
                runOnUiThread{textView_connection?.text = bitrate_string}
                // Integer division rounds down before the thresholds, which are in Kbps. For
                // example, 300,000 gives 292, which reads as stable, while 150,000 gives 146,
                // below 200, which reads as unstable.
                val bitrate_kbps = bitrate / 1024
                if (bitrate_kbps < OUTPUT_BITRATE_BAD_THRESHOLD){
                    connection_status = "unstable"
                }else if (bitrate_kbps < OUTPUT_BITRATE_MEDIUM_THRESHOLD){
                    connection_status = "stable"
                }else{
                    connection_status = "stable"
                }
            }

        }catch (e:Exception){

        }
    }

    open class MyBitrateAdapter(context: Context, private val spinner_bitrate: Spinner, dataBitrateList: List<String>) : ArrayAdapter<String>(context, R.layout.simple_spinner_item, dataBitrateList) {
        @SuppressLint("SetTextI18n")
        override fun getDropDownView(position: Int, convertView: View?, @NonNull parent: ViewGroup): View {

            val view = super.getDropDownView(position, convertView, parent)

            val tv = view as TextView

            tv.text = getItem(position)

            // Set the text color of spinner item
            tv.setTextColor(ResourcesCompat.getColor(context.resources,R.color.colorPrimary,context.theme))

            // If this item is selected item
            if (position == spinner_bitrate.selectedItemPosition) {
                tv.background = ResourcesCompat.getDrawable(context.resources, R.drawable.drop_down_selection_item_gradient_bg,context.theme)
                tv.setTextColor(Color.WHITE)
            }else{
                tv.background = ResourcesCompat.getDrawable(context.resources, R.drawable.drop_down_item_gradient_bg,context.theme)
            }

            // Padding values are raw pixels, not dp.
            tv.setPadding(30,10,30,10)

            // Return the modified view
            return tv
        }
    }

    private val incomingCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try{
                // Any phone-state broadcast marks the broadcast as interrupted. The intent
                // contents aren't inspected.
                isBroadcastContinue = true
            }catch (e:Exception){

            }
        }
    }

    val disconnectCallReceiver = DisconnectCallReceiver (this@CaptureActivity)

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try{
                // This reacts to provider changes and refetches location only once GPS is on. A
                // null locationManager throws here and is swallowed.
                val isGPSEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                if (isGPSEnabled!!){
                    locationData()
                }
            }catch (e:Exception){

            }
        }
    }

    private var isViewFlagOn:Boolean? = false
    private val connectionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try{
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
                // Losing connectivity shows NETWORK_ALERT and stops the timer ticks while a stream
                // is started. Regaining it removes the alert and restarts the ticks.
                if (activeNetwork != null && activeNetwork.isAvailable && activeNetwork.isConnected) {
                    isInternetConnectionGone = false
                    removeDialog(NETWORK_ALERT)

                    try{
                        if (isStreamStarted!!) {
                            handler.post(mRunnablea)
                            isEnterNetConnectionGone = true
                        }

                    }catch (e:Exception) {
                    }
                }else {
                    isInternetConnectionGone = true
                    showDialog(NETWORK_ALERT)

                    try{
                        if (isStreamStarted!!) {
                            valuetime = System.currentTimeMillis()
                            handler.removeCallbacks(mRunnablea)
                        }
                    }catch (e:Exception) {
                    }
                }
            }catch (e:Exception){
            }
        }
    }

    override fun onBackPressed() {
        try {
            if (comingFrom == 1) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }else if (comingFrom == 2) {
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                startActivity(Intent(this@CaptureActivity, DashBoardActivity::class.java))
                finish()
            }
        }catch (e:Exception){
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Passing null removes every pending callback and message, including the timer tick,
            // so nothing runs against the destroyed views.
            handler.removeCallbacksAndMessages(null)
            val view = findViewById<StreamPreview>(R.id.streamPreview)
            if (streamLib != null) {
                view.setStreamLib(null, null)
                streamLib = null
            }

            // Each unregister has its own try, because unregistering a receiver that isn't
            // registered throws IllegalArgumentException, and that must not skip the later
            // cleanup.
            try{
                unregisterReceiver(incomingCallReceiver)
            }catch (e:Exception){
            }

            try{
                unregisterReceiver(disconnectCallReceiver)
            }catch (e:Exception){
            }

            try{
                closeDataManager()
            }catch (e:Exception){
            }

        }catch (e:Exception){
        }
    }

    var isShouldStop:Boolean? = null

    override fun audioLevelUpdated(level: Float) {

        try{
            // Any level reading above 92 ends the broadcast. Setting comingFrom to 3 makes later
            // close or back presses take the dashboard branch.
            if (level > 92.00) {
                isShouldStop = true
                // The close is posted to the main thread because it touches dialogs and views.
                runOnUiThread {
                    try {
                        comingFrom = 3
                        closeBroadcast()
                    }catch (e:Exception){
                    }
                }
            }
        }catch (e:Exception){
        }
    }

    companion object {
        /**
         * The companion fields are shared by every instance of this activity, so a change to the
         * resolution applies to the next init in any instance.
         */
        var videoResolution = Resolution(1080, 1920)
        var usedVideoResolution: Resolution? = null
    }

}
