/*
 * Runs a live-broadcast screen. The user picks audio or video mode, a resolution and a bitrate,
 * and enters a title and description; the activity registers the broadcast with the backend
 * through CommonApiConfig and then streams over RTMP with a nanoStream encoder. onCreate checks
 * permissions and then starts a location lookup and GetRtMpUrlAsyncTask, which stores the server
 * URL and stream key. The start button runs StartBroadCastAsyncTask; on success it builds and
 * starts the encoder through initBintu, CameraInitAsyncTask, initStreamLib and toggleStreaming.
 * Encoder events come back through onNanostreamEvent to NotificationRunnable, which switches the
 * layout and updates the uplink, connection and quality labels. Mutable fields such as streamLib,
 * isStreamStarted, isBroadcastContinue and isStartStopClicked are shared by the lifecycle
 * callbacks, which use them to decide whether to keep, stop or release the encoder and whether to
 * leave the screen.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.hardware.Camera
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.support.design.widget.TextInputLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.telephony.TelephonyManager
import android.text.Html
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.utils.WeakHandler
import com.cyvazo.capture.view.StreamPreview

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import java.io.File
import java.util.ArrayList
import java.util.Locale

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings
import net.lanvarel.nanoStream.streamer.AspectRatio
import net.lanvarel.nanoStream.streamer.AudioSettings
import net.lanvarel.nanoStream.streamer.Logging
import net.lanvarel.nanoStream.streamer.NanostreamEvent
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.NanostreamException
import net.lanvarel.nanoStream.streamer.Resolution
import net.lanvarel.nanoStream.streamer.Rotation
import net.lanvarel.nanoStream.streamer.RotationHelper
import net.lanvarel.nanoStream.streamer.VideoSettings
import net.lanvarel.nanoStream.streamer.nanoResults
import net.lanvarel.nanoStream.streamer.nanoStream
import net.lanvarel.nanoStream.streamer.nanoStreamSettings
import org.json.JSONObject

@Suppress("DEPRECATION", "UNUSED_VARIABLE")
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {
    /**
     * Created with the main looper. applyResolutionChoice posts the bitrate-list rebuild through
     * it and toggleCamera posts its front-camera toast through it, so both touch views on the UI
     * thread.
     */
    val mUIHandler = WeakHandler(Looper.getMainLooper())
    /**
     * Shared preference store. It supplies the auth token and the cached location in onCreate,
     * receives the fields that the geocoding and IP lookups resolve, and is wiped by setEmptyData
     * when the backend answers with id "10".
     */
    var myPreferences: MyPreferences? = null
    /**
     * Non-cancellable "Loading..." dialog built in onCreate. StartBroadCastAsyncTask and
     * StopBroadCastAsyncTask show it. It is dismissed by the error branches, by
     * hideViewsWhenBroadCastStarted once the encoder runs, by displayUI and by releaseCamera.
     */
    var progressDialog: ProgressDialog? = null
    // Stream settings
    private var serverUrl = ""
    /**
     * Stream key passed to setStreamName. It is filled the same way as serverUrl, from
     * data.streamKey of the RTMP details response.
     */
    private var streamName = ""
    private val authUser = ""
    private val authPassword = ""
    /**
     * Always handed to setSendRtmp, so every encoder built here is configured to send over RTMP.
     */
    private val sendRtmp:Boolean = true
    /**
     * Whether the encoder also writes an MP4 file. It only ever goes from true to false:
     * onRequestPermissionsResult clears it when storage permission is refused, and
     * configureNanostreamSettings clears it when the output folder cannot be made.
     */
    private var recordMp4:Boolean = true
    private var gestureDetector: GestureDetector? = null
    private var scaleGestureDetector: ScaleGestureDetector? = null
    private var locationManager: LocationManager? = null
    /**
     * Location and phone-state flags. onResume sets both from isRequestPermissionGranted, onCreate
     * uses them to choose which permissions to ask for, and onRequestPermissionsResult lowers each
     * one that was refused.
     */
    private var locationCheck:Boolean = true
    private var phonePermission:Boolean = true
    /**
     * Path of the MP4 the encoder records to, chosen by configureNanostreamSettings. deleteFile
     * removes that file after a successful on-call stop and in onDestroy.
     */
    private var mp4FilePath = ""
    /**
     * Stream flags read by configureNanostreamSettings. StartBroadCastAsyncTask resets both to
     * true on success and then clears streamVideo for an audio broadcast. A refused camera or
     * audio permission clears them, and the screen then closes.
     */
    private var streamVideo = true
    private var streamAudio = true
    /**
     * Set true only by hideViewsWhenBroadCastStarted and set false on release or stop. Back
     * handling, the timer, connectivity changes and onPause branch on it, always through !!, so it
     * must never hold null.
     */
    var isStreamStarted:Boolean? = false
        private set
    private val abcMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.QUALITY_DEGRADE
    /**
     * Video bitrate in bits per second. applyResolutionChoice, updateBitrateChoices and
     * applyBitrateChoice change it. The encoder only reads it in configureNanostreamSettings,
     * which runs only when initStreamLib builds a new instance.
     */
    private var videoBitrate = 1500000
    private val videoFramerate = 25
    private val videoKeyFrameInterval = 2
    private val videoSourceType = nanoStream.VideoSourceType.INTERNAL_BACK
    private val useAutoFocus = true
    /**
     * Aspect ratio for the first settings. The orientation listener later sets RATIO_3_4 in a
     * portrait configuration and RATIO_4_3 in landscape, and pushes the value to the running
     * encoder.
     */
    private var videoAspectRatio = AspectRatio.RATIO_4_3
    private val audioChannels = 2
    private val audioBitrate = 64000
    private val audioSamplerate = 44100
    /**
     * Backing list of myBitrateAdapter, shared with the adapter by reference. updateBitrateChoices
     * edits it in place and then notifies. applyBitrateChoice and the bitrate spinner listener
     * look up labels in it by spinner position.
     */
    private val dataBitrateList = ArrayList<String>()
    /**
     * Handler() with no looper binds to the thread that constructs the activity, which is the main
     * thread here. It runs the elapsed-time ticker, the delayed progress dismissal and the delayed
     * panel hides; onDestroy clears all of them.
     */
    private val handler = Handler()
    /**
     * Set from the "comingFrom" intent extra, default 0. Values 1 and 2 finish with a result so
     * the caller resumes. Any other value opens DashBoardActivity before finishing.
     */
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
    lateinit var titleInput: AppCompatEditText
    private lateinit var descriptionInput: AppCompatEditText
    private lateinit var audioImage:ImageView
    private lateinit var videoImage:ImageView
    private lateinit var titleTIP: TextInputLayout
    private lateinit var descTIP: TextInputLayout
    private lateinit var surface: StreamPreview
    private var useTorch:Boolean = false
    private var rotateCamera:ImageView? = null
    private var prevRotation = Rotation.ROTATION_0
    private var streamRotation = Rotation.ROTATION_0
    /**
     * Counts taps on the switch-camera button. onClickListener raises it before calling
     * flipCamera, which reads its parity.
     */
    private var rotateCameraValue:Int = 0
    /**
     * Backend id of the current broadcast, set from data.id when a start succeeds and sent by both
     * stop tasks. Because it is lateinit, a read before the first successful start throws inside
     * doInBackground, which then returns "-1".
     */
    private lateinit var broadcast_id:String
    /**
     * Created disabled in onCreate. NotificationRunnableUiTask enables it once the encoder reports
     * RUNNING, and the "No" button of the ended dialog disables it again.
     */
    private var orientationListener: CustomOrientationEventListener? = null
    private lateinit var closePage:ImageView
    /**
     * Mode string, "AUDIO" or "VIDEO", set by selectAudioMode and selectVideoMode. Every
     * comparison ignores case, and it is sent unchanged as the videoType form field.
     */
    private var audio_video:String? = null
    private var ic_flash_new_on_svg:VectorDrawableCompat? = null
    private var ic_flash_new_off_svg:VectorDrawableCompat? = null
    private var myBitrateAdapter:MyBitrateAdapter? = null
    private lateinit var audioBroadcast:ImageView
    /**
     * Millisecond timestamp that timerRunnable subtracts from the current time. It is set when the
     * live layout appears and when displayUI runs.
     */
    private var broadcastStartTime:Long = 0L
    /**
     * Marks an interruption as temporary. onUserLeaveHint and incomingCallReceiver set it true.
     * While it is true, onPause sends only the on-call stop and onStop keeps the encoder object.
     * closeBroadcast, the ended dialog, onRequestPermissionsResult and onDestroy clear it.
     */
    internal var isBroadcastContinue:Boolean? = false
    private lateinit var bottomUp: Animation
    private lateinit var bottomDown: Animation
    private lateinit var startLive:Button
    /**
     * Permission helper, created only from Android M on. onResume and onRequestPermissionsResult
     * dereference it with !!.
     */
    private var appPermissions:CheckAppPermissions? = null
    /**
     * Dialog id for the managed network alert. connectionChangeReceiver shows and removes it, and
     * onCreateDialog builds it.
     */
    private val NETWORK_ALERT = 4
    /**
     * User auth token read from preferences in onCreate. The start request passes it to
     * CommonApiConfig.getInstance, and GetRtMpUrlAsyncTask sends it with the RTMP details request.
     */
    private var authKey:String? = null
    var isVideoMode:Boolean ? = false
    /**
     * One slot shared by the info pop-up and the "Broadcast has ended" dialog. Each builder
     * dismisses whatever dialog is in the slot before replacing it.
     */
    var alertInfoBroadcast:AlertDialog? = null
    private var alertStopBroadcast:AlertDialog? = null
    var title_value:String? = ""
    /**
     * Set true when StopBroadCastAsyncTask begins and set false by hideViewWhenBroadcastNoStart.
     * onResume uses it to choose between showing the ended dialog and restarting.
     */
    var isStreamStopped:Boolean ? = false
    private var Enter_Video_Title:String? = null
    private var Enter_Audio_Title:String? = null
    /**
     * Encoder instance. It stays null until initStreamLib runs. Most release paths set it back to
     * null so that the next initStreamLib builds a new one from the current settings.
     */
    private var streamLib:nanoStream? = null
    var abcSettings:AdaptiveBitrateControlSettings? = null
    private var logSettings:Logging.LogSettings? = null
    /**
     * Resolution label sent as the "resolution" form field and shown by the info pop-up with "p"
     * appended, so "480" becomes "480p".
     */
    private var videoResolution_value:String? = "480"
    private var current_bitrate = ""
    /**
     * Last connection label shown in textView_connection: "stable", "unstable", "bad" or "No
     * connection".
     */
    private var connection_status = "stable"
    private var isDefaultOrientationLandscape:Boolean = false
    private var videoQuality = "Good"
    /**
     * Thresholds for the averaged buffer fill fraction, which is event parameter 2 divided by 100.
     * An average below 0.075 counts as stable, 0.1 or more as bad, and anything in between as
     * unstable.
     */
    private val BUFFER_FILLNESS_BAD_THRESHOLD = 0.1
    private val BUFFER_FILLNESS_MEDIUM_THRESHOLD = 0.075
    /**
     * Thresholds in the units of event parameter 3 divided by 1000. An average of 200 or less is
     * bad, up to 500 is medium, and above 500 is good.
     */
    private val OUTPUT_BITRATE_BAD_THRESHOLD = 200
    private val OUTPUT_BITRATE_MEDIUM_THRESHOLD = 500
    /**
     * Rolling windows holding the last five quality and buffer samples. NotificationRunnable drops
     * the oldest sample once five are held, then averages what remains.
     */
    private val dataQualityList :MutableList<Long> = ArrayList()
    private val dataConnectionList :MutableList<Double>  = ArrayList()
    /**
     * Set when connectivity returns during a live broadcast. hideViewsWhenBroadCastStarted then
     * keeps the existing start time instead of restarting the clock, and clears the flag.
     */
    private var isEnterNetConnectionGone:Boolean = false
    /**
     * Set while the device has no usable network. Statistics events then show "No connection" and
     * "bad" whatever the numbers are.
     */
    private var isInternetConnectionGone:Boolean = false
    /**
     * Bitrate label sent as the "bitrate" field for video broadcasts and shown in the info pop-up.
     * It follows the bitrate spinner.
     */
    private var selectedVBitrate:String? = "1.5 Mbit/s"
    /**
     * Back presses counted during a live broadcast, so a single press never stops it.
     */
    private var backCount:Int = 0
    /**
     * Zoom steps from the encoder, read in initStreamLib for video. Each value divided by 100 is
     * the zoom factor, so 150 means 1.5x.
     */
    private var mZoomRatios:List<Int>? = null
    /**
     * Colours for good, fair and poor readings. onCreate loads them and NotificationRunnable uses
     * them with !!.
     */
    private var speed_high:Int? = null
    private var speed_low:Int? = null
    private var speed_medium:Int? = null

    /**
     * Single click handler for every control wired in onCreate, dispatched by view id.
     */
    val onClickListener = View.OnClickListener { view ->
        when (view.id) {

            R.id.flashCamera -> toggleTorchlight()

            // The count is raised before flipCamera reads its parity.
            R.id.rotateCamera -> {
                rotateCameraValue ++
                flipCamera()
            }

            R.id.info -> showPopUpInfo()

            // The start/stop button acts only when a network is available. Before the request it
            // locks the orientation: landscape for video, portrait otherwise, and a null mode
            // counts as not video. It then starts a new broadcast, or asks for confirmation
            // through closeBroadcast while the encoder is running.
            R.id.startLive -> {
                if (CommonApiConfig.isNetworkAvailable(this@CaptureActivity)) {
                    if (audio_video.equals("video",true)){
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }else{
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }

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
                    // Without a network only a toast is shown and nothing else changes.
                    displayMessage(CommonApiConfig.networkDown,this@CaptureActivity)
                }
            }
            // Closing the screen: caller 1 gets RESULT_CANCELED, caller 2 gets RESULT_OK, and
            // anything else lands on DashBoardActivity.
            R.id.closePage -> {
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

            R.id.audioSelection -> selectAudioMode()

            R.id.audioTitleHead -> selectAudioMode()

            R.id.audioImage -> selectAudioMode()

            R.id.videoSelection -> selectVideoMode()

            R.id.videoImage -> selectVideoMode()

            R.id.videoTitleHead -> selectVideoMode()
        }
    }

    /**
     * Built once by locationData and reused for later single location updates.
     */
    var smartLocation:SmartLocation? = null
    /**
     * locationData assigns a new provider on every call that uses GPS.
     */
    private lateinit var provider: LocationGooglePlayServicesProvider

    /**
     * Location fields sent with the start request. onCreate loads them from preferences, and
     * onLocationUpdated overwrites latitude and longitude. The geocoding and IP lookups write only
     * to preferences, so city, region and country here keep the values loaded in onCreate. Null
     * values are sent as the text "null" through toString().
     */
    private var mLat:String? = null
    private var mLon:String? = null
    private var mCountryName:String? = null
    private var mCountryCode:String? = null
    private var mRegion:String? = null
    private var mCity:String? = null

    /**
     * SmartLocation callback for the single update requested in locationData. It stores the
     * coordinates as text and then resolves an address, either by reverse geocoding or by the
     * IP-based lookup task.
     */
    override fun onLocationUpdated(location:Location) {
        try{
            mLat = java.lang.Double.toString(location.latitude)
            mLon = java.lang.Double.toString(location.longitude)

            if (mLat != null && mLon != null){
                // Reverse geocoding is used only while GPS is available. Otherwise
                // LocationAPIAsyncTask runs instead.
                if (SmartLocation.with(this@CaptureActivity).location().state().isGpsAvailable){
                    SmartLocation.with(this@CaptureActivity).geocoding()
                            .reverse(location, onReverseData)
                }else {
                    LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }catch (e:Exception){
            // Any failure restarts the whole location lookup through locationData.
            locationData()
        }
    }

    /**
     * Latest start task. startBroadCast cancels it before launching the next one.
     */
    private var mStartBroadCastAsyncTask:StartBroadCastAsyncTask? = null
    /**
     * Registers a new broadcast with the backend and, on success, builds and starts the encoder.
     * doInBackground posts the form. onPostExecute reads summary.id and summary.description and
     * branches on the id.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class StartBroadCastAsyncTask : AsyncTask<String, Void, String>() {

        /**
         * Showing a window on a destroyed activity is not allowed, so the dialog is skipped in
         * that case.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            if (!this@CaptureActivity.isDestroyed)
                progressDialog?.show()
        }

        /**
         * Returns the raw response text. Every exception, including a network failure, is caught
         * and leaves "-1".
         */
        override fun doInBackground(vararg params: String): String {
            var res = "-1"
            try {

                // If the field is null, `titleInput?.text.toString()` yields the text "null", so
                // the "null" check also covers a missing field. A blank or "null" title becomes
                // "Untitled-" plus the formatted current date.
                if (!(titleInput?.text.toString().trim() != "" && !titleInput?.text.toString().trim().equals("null", ignoreCase = true)))
                    try {
                        // title_value keeps the title that was actually sent. Both info pop-ups
                        // fall back to it when the title field is empty.
                        title_value = "Untitled-" + CommonApiConfig.getDate(System.currentTimeMillis())
                    } catch (j :Exception){
                        title_value = "Untitled-*datetime*"
                    }
                else
                    title_value = titleInput?.text.toString()

                // Video broadcasts add the resolution and bitrate labels; audio broadcasts send
                // the same form without them. startTime and endTime both carry the moment of the
                // request.
                if(isVideoMode!!){
                    // If authKey or isVideoMode is unset, `!!` throws. The catch below then
                    // returns "-1".
                    res = CommonApiConfig.getInstance(authKey!!, true)
                            .getResFromUrlOkHttpPost(CommonApiConfig.startBroadCast(), CommonApiConfig.requestBody
                                    .addFormDataPart("title", title_value)
                                    .addFormDataPart("description", descriptionInput?.text.toString())
                                    .addFormDataPart("videoType", audio_video)
                                    .addFormDataPart("lat", mLat.toString())
                                    .addFormDataPart("lon", mLon.toString())
                                    .addFormDataPart("city", mCity.toString())
                                    .addFormDataPart("region", mRegion.toString())
                                    .addFormDataPart("countryName", mCountryName.toString())
                                    .addFormDataPart("countryCode", mCountryCode.toString())
                                    .addFormDataPart("startTime", "" + System.currentTimeMillis())
                                    .addFormDataPart("endTime", "" + System.currentTimeMillis())
                                    .addFormDataPart("isAlive", true.toString())
                                    .addFormDataPart("resolution", videoResolution_value)
                                    .addFormDataPart("bitrate", selectedVBitrate)
                                    .build()
                            )
                }else{
                    // Audio branch: the same fields as the video branch, without resolution and
                    // bitrate.
                    res = CommonApiConfig.getInstance(authKey!!, true)
                            .getResFromUrlOkHttpPost(CommonApiConfig.startBroadCast(), CommonApiConfig.requestBody
                                    .addFormDataPart("title", title_value)
                                    .addFormDataPart("description", descriptionInput?.text.toString())
                                    .addFormDataPart("videoType", audio_video)
                                    .addFormDataPart("lat", mLat.toString())
                                    .addFormDataPart("lon", mLon.toString())
                                    .addFormDataPart("city", mCity.toString())
                                    .addFormDataPart("region", mRegion.toString())
                                    .addFormDataPart("countryName", mCountryName.toString())
                                    .addFormDataPart("countryCode", mCountryCode.toString())
                                    .addFormDataPart("startTime", "" + System.currentTimeMillis())
                                    .addFormDataPart("endTime", "" + System.currentTimeMillis())
                                    .addFormDataPart("isAlive", true.toString())
                                    .build()
                            )
                }


            } catch (i :Exception){}
            return res
        }
        /**
         * Runs on the UI thread with the text returned by doInBackground.
         */
        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                if (result.equals("-1", ignoreCase = true) && result.equals("", ignoreCase = true)) {
                    progressDialog?.dismiss()
                    displayError(this@CaptureActivity)

                }else {
                    // A "-1" from a failed request is not a JSON object, so this constructor
                    // throws. The outer catch then dismisses the progress dialog and shows the
                    // error toast.
                    val res = JSONObject(result)

                    // If summary lacks a field, its default "0" stays, and a missing id leads to
                    // the else branch below.
                    var errorId = "0"
                    var errorMsg = "0"
                    try {
                        errorId = res.getJSONObject("summary").getString("id")
                    }catch (h :Exception){}
                    try {
                        errorMsg = res.getJSONObject("summary").getString("description")
                    }catch (h :Exception){}


                    when {

                        // On success the progress dialog stays up until the encoder reports it is
                        // running, when hideViewsWhenBroadCastStarted dismisses it.
                        errorId.equals("1") -> {
                            if(streamName!=null) {
                                // The stop tasks later send this id.
                                broadcast_id  = res.getJSONObject("data").getString("id")
                                streamVideo = true
                                streamAudio = true
                                if(audio_video.equals("audio", true)){
                                    streamVideo = false
                                }
                                // Any older encoder is released first. initStreamLib builds only
                                // when streamLib is null, and only a new build picks up the
                                // current mode, resolution and bitrate.
                                if(streamLib!=null){
                                    streamLib!!.release()
                                    streamLib = null
                                }
                                // Hands off to CameraInitAsyncTask, which runs initStreamLib on
                                // the UI thread.
                                initBintu()

                            }

                        }

                        // Id "28": the message is shown and the start button's orientation lock is
                        // set back to portrait.
                        errorId.equals("28", true) -> {
                            Toast.makeText(this@CaptureActivity, errorMsg, Toast.LENGTH_LONG).show()
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            progressDialog?.dismiss()
                        }

                        errorId.equals("6", true) -> try{
                            Toast.makeText(this@CaptureActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            progressDialog?.dismiss()
                        } catch (g:Exception ){}


                        // Id "10": the session is cleared and the user is sent to LoginActivity.
                        errorId.equals("10", true) -> try{
                            Toast.makeText(this@CaptureActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            progressDialog?.dismiss()
                            setEmptyData(myPreferences)
                        } catch (g:Exception ){}


                        else -> try{
                            Toast.makeText(this@CaptureActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            progressDialog?.dismiss()
                        } catch (g:Exception ){}


                    }
                }

            }catch (s :Exception){
                progressDialog?.dismiss()
                displayError(this@CaptureActivity)
            }
        }
    }

    /**
     * Touching the preview or the audio panel slides the control panel in for three seconds.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN) {
            synchronized(this) {
                slideUpDown(linearLayout!!)
            }
        }
        // Returning false leaves the event unconsumed, so the touched view's own handling still
        // runs.
        return false
    }

    /**
     * CameraInitAsyncTask posts this to the UI thread so that the encoder is built there.
     */
    val initStreamLibRunnable = object : Runnable {
        override fun run() {
            initStreamLib()
        }
    }

    /**
     * Ticker that reschedules itself every second until a removeCallbacks stops it. It computes
     * from broadcastStartTime instead of counting ticks, so a paused ticker catches up on its next
     * run.
     */
    var timerRunnable: Runnable = object : Runnable {
        override fun run() {
            // Elapsed time is measured from broadcastStartTime, which must hold a start timestamp
            // here. For example, 3,725,000 ms shows as 01:02:05.
            val millis = System.currentTimeMillis() - broadcastStartTime
            val seconds = millis / 1000 % 60
            val minutes = millis / 60000 % 60
            val hour = millis / 3600000
            // In audio mode the audio timer replaces the video timer. Both texts are updated in
            // either mode.
            if (audio_video.equals("audio",true)){
                findViewById<TextView>(R.id.timerData).visibility = View.INVISIBLE
                findViewById<TextView>(R.id.audioTimer).visibility = View.VISIBLE
            }
            findViewById<TextView>(R.id.timerData).text = String.format("%02d:%02d:%02d", hour, minutes, seconds)
            findViewById<TextView>(R.id.audioTimer).text = String.format("%02d:%02d:%02d", hour, minutes, seconds)
            // Removing first leaves exactly one pending copy, even when another post, such as the
            // one in connectionChangeReceiver, has queued this runnable again.
            handler.removeCallbacks(this)
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * Latest user stop task. stopBroadCast cancels it before launching the next one.
     */
    private var mStopBroadCastAsyncTask:StopBroadCastAsyncTask? = null
    /**
     * User stop of a live broadcast. It marks the stream stopped, pauses the timer and posts the
     * stop with broadcast_id; on id "1" it stops the encoder through toggleStreaming. When the
     * interruption is temporary and the user did not confirm a stop, it only releases the encoder.
     */
    @SuppressLint("StaticFieldLeak")
    inner class StopBroadCastAsyncTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            try{
                isStreamStopped = true
                handler.removeCallbacks(timerRunnable)
                // The progress dialog is skipped only for a temporary interruption that the user
                // did not confirm through closeBroadcast.
                if(!(isBroadcastContinue!!&&!isShouldStop!!))
                    if (progressDialog != null)
                        progressDialog?.show()
            } catch (g:Exception ){}
        }

        /**
         * Returns the raw response text, or "-1" when the request throws, including when
         * broadcast_id was never set.
         */
        override fun doInBackground(vararg params: String): String {
            var res = "-1"
            try {
                    res = CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.stopBroadCast(), CommonApiConfig.requestBody
                            .addFormDataPart("id", broadcast_id)
                            .build()
                    )

            } catch (i :Exception){}
            return res
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // Same condition as in onPreExecute. The server answer is ignored and the encoder
                // is released and nulled, so the next start builds a new one.
                if(isBroadcastContinue!!&&!isShouldStop!!){
                    if (streamLib != null) {
                        streamLib!!.release()
                        streamLib = null
                        isStreamStarted = false
                    }
                }else{

                    // The response is parsed only when the request produced text.
                    if (!result.equals("-1", ignoreCase = true)) {
                        val res = JSONObject(result)

                        val errorId = res.getJSONObject("summary").getString("id")

                        // On success toggleStreaming stops the running encoder, and the progress
                        // dialog is dismissed one second later.
                        if (errorId.equals("1", ignoreCase = true)) {
                            isStreamStarted = false
                            if(!this@CaptureActivity.isDestroyed) {
                                toggleStreaming()
                                if (handler != null)
                                    handler.postDelayed({
                                        progressDialog?.dismiss()
                                    }, 1000)

                            }
                        } else if(errorId.equals("10", true)){
                            // Id "10" clears the session and goes to LoginActivity, as in the
                            // start task.
                            try{Toast.makeText(this@CaptureActivity, res.getJSONObject("summary").getString("description"), Toast.LENGTH_SHORT).show()
                                setEmptyData(myPreferences)
                            } catch (g:Exception ){}

                        }

                    }else{
                        // When there is no response, the error is shown only if the interruption
                        // is not temporary.
                        if(!isBroadcastContinue!!)
                            displayError(this@CaptureActivity)
                    }
                }
            }catch (s :Exception){
                // A parse failure dismisses the dialog and shows the error, unless the
                // interruption is temporary.
                if(progressDialog!=null)
                    progressDialog!!.dismiss()
                if(!isBroadcastContinue!!){
                    displayError(this@CaptureActivity)
                }
            }

        }
    }

    /**
     * Set true whenever a start request is launched from the button or from continueBroadcast.
     * Once it is set, onPause, onResume and onRestart can close the screen instead of staying on
     * it.
     */
    private var isStartStopClicked = false
    private var displayRotation:Int = 0

    /*Init the StreamLib*/
    @SuppressLint("SourceLockedOrientationActivity")
    private fun initStreamLib() {
        // Builds the encoder only when none exists. The settings are fixed at this point.
        if (streamLib == null) {
            try {
                // The constructor checks the settings. A NanostreamException is shown as a toast
                // and leaves streamLib null.
                streamLib = nanoStream(this.configureNanostreamSettings())
                // skipped when the nanoStream instance could not be created or the video source is not supported
                if (streamLib != null && streamLib!!.videoSourceFormat != null) {
                    // Records, in the shared companion field, the size the camera source actually
                    // delivers.
                    usedVideoResolution = Resolution(
                            streamLib!!.videoSourceFormat.width,
                            streamLib!!.videoSourceFormat.height)

                    // Resizes the preview layout from the source dimensions. An exception here,
                    // such as a zero source height in the integer divisions, leaves the layout as
                    // it was.
                    try {
                        val surfaceViewWidth = surface?.width
                        val surfaceViewHeight = surface?.height

                        val vWidth = streamLib!!.videoSourceFormat.width
                        val vHeight = streamLib!!.videoSourceFormat.height

                        val widthRatio = surfaceViewWidth!! / vWidth
                        val heightRatio = surfaceViewHeight!! / vHeight

                        val aspectratio = vWidth / vHeight

                        val surfaceLayout = surface?.layoutParams

                        if (widthRatio > heightRatio) {
                            surfaceLayout?.width = surfaceViewHeight * aspectratio
                            surfaceLayout?.height = surfaceViewHeight
                        } else {
                            surfaceLayout?.width = surfaceViewWidth
                            surfaceLayout?.height = surfaceViewWidth / aspectratio
                        }

                        surface?.layoutParams = surfaceLayout
                    } catch (ex: Exception) {
                    }
                }
            } catch (e: NanostreamException) {
                // configuration contained error, e.g. no video/audio and no mp4 recording
                Toast.makeText(applicationContext, e.toString(),
                        Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
            }

            // init, device properties and rotation run only when construction succeeded. A failure
            // in init is toasted or ignored, and the steps below still run.
            if (streamLib != null) {
                try {
                    streamLib!!.init() //initialize video source etc.
                } catch (e: NanostreamException) {
                    Toast.makeText(applicationContext, e.toString(),
                            Toast.LENGTH_LONG).show()
                } catch (e: IllegalArgumentException) {
                } catch (e: Exception) {
                }

                // Inform nanoStream about the capabilities of this device
                streamLib!!.setDeviceProperties(CaptureApplication.deviceProperties)

                // The orientation is locked to the current one, and both rotations follow it:
                // portrait gives ROTATION_90 for preview and stream, landscape gives ROTATION_0.
                val orientation = this.resources.configuration.orientation
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    prevRotation = Rotation.ROTATION_90
                    streamRotation = Rotation.ROTATION_90
                    streamLib!!.setPreviewRotation(prevRotation)
                    streamLib!!.setStreamRotation(streamRotation)
                } else {
                    this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    prevRotation = Rotation.ROTATION_0
                    streamRotation = Rotation.ROTATION_0
                    streamLib!!.setPreviewRotation(prevRotation)
                    streamLib!!.setStreamRotation(streamRotation)
                }
                // Zoom steps are fetched only for video. pinch2Zoom does nothing while they are
                // null.
                if (streamVideo) {

                    mZoomRatios = streamLib!!.zoomRatios


                }

            }
            // The gesture detectors are created on the first build and reused by later encoder
            // instances. Until then onTouchEvent ignores gestures.
            if (!(scaleGestureDetector != null)) {
                scaleGestureDetector = ScaleGestureDetector(this, ScaleGestureListener())
            }
            if (!(gestureDetector != null)) {
                gestureDetector = GestureDetector(this, GestureListener())
            }
            // A freshly built encoder is not running, so this call starts it.
            toggleStreaming()
        }
    }

    /**
     * Returns the display's Surface.ROTATION_* constant for the given activity.
     */
    fun getDeviceRotation(activity: Activity): Int {
        return activity.windowManager.defaultDisplay.rotation
    }

    // handle camera switch button (front/back) click
    fun flipCamera() {
        // Switches between cameras through the encoder. Does nothing when there is no encoder.
        if (streamLib != null) {
            // Only an odd tap count switches the camera.
            if (rotateCameraValue % 2 != 0)
            {
                try {
                    streamLib!!.rotateCamera()
                } catch (e: NanostreamException) {
                    try {
                        // For a failed camera switch the library's own description is shown; every
                        // other code shows the exception message.
                        if (e.code == nanoResults.N_CAMERA_SWITCH_FAILED) {
                            Toast.makeText(applicationContext, nanoResults.GetDescription(nanoResults.N_CAMERA_SWITCH_FAILED), Toast.LENGTH_LONG).show()
                        } else
                            Toast.makeText(applicationContext, e.message,
                                    Toast.LENGTH_LONG).show()
                    } catch (iex: Exception) {
                    }

                }

            }
        }
    }

    /**
     * Flips the torch, then reads the state back, so the icon shows what the encoder reports
     * rather than what was asked for. Errors are ignored.
     */
    fun toggleTorchlight() {
        try {
            if (streamLib != null) {
                streamLib!!.toggleTorch(!streamLib!!.isTorchEnabled)
                if (streamLib!!.isTorchEnabled) {
                    findViewById<ImageView>(com.cyvazo.capture.R.id.flashCamera).
                            setImageDrawable(ic_flash_new_on_svg)
                } else {
                    findViewById<ImageView>(com.cyvazo.capture.R.id.flashCamera).
                            setImageDrawable(ic_flash_new_off_svg)
                }
            }
        } catch (roex: Exception) {
        }

    }

    /**
     * Decides what leaving the foreground does to the broadcast. Outside a temporary interruption
     * it stops a running broadcast, or releases an idle encoder and may close the screen. During a
     * temporary interruption it sends the on-call stop for a live broadcast.
     */
    override fun onPause() {
        super.onPause()
        if (!isBroadcastContinue!!) {
            isBroadcastContinue = false
            handler.removeCallbacks(timerRunnable)
            if (streamLib != null) {
                if (streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                    stopBroadCast()
                } else {

                    // After a start attempt, an idle encoder means the screen is done. The encoder
                    // is released and the screen closes with the route chosen by comingFrom;
                    // caller 1 gets RESULT_OK here.
                    if (isStartStopClicked) {
                        streamLib!!.release()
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
                        // Without a start attempt the encoder is released but the screen stays.
                        // streamLib keeps the released object until onStop sets it to null.
                        streamLib!!.release()
                    }
                }
            } else if (isStartStopClicked) {
                // There is no encoder but a start was attempted, so the screen closes the same
                // way.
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
            // A temporary interruption during a live broadcast ends it on the backend and releases
            // the encoder. onResume can then offer a new broadcast.
            StopBroadCastOnCallAsyncTask().execute()
        }
    }

    /**
     * Reverse-geocoding result from SmartLocation. It takes the first address, asks the platform
     * Geocoder again for those coordinates, and stores coordinates, country, city and state in
     * preferences. Each field has its own try, so one missing field does not stop the rest.
     */
    var onReverseData: OnReverseGeocodingListener = object : OnReverseGeocodingListener {
        override fun onAddressResolved(original: Location, results: MutableList<Address>?) {
            // An empty result falls back to the IP-based LocationAPIAsyncTask.
            if (results!!.size > 0){
                try{
                    val address = results[0]
                    val fcLatitude = address.latitude
                    val fcLongitude = address.longitude
                    val addresses: List<Address>? = Geocoder(this@CaptureActivity, Locale.getDefault()).getFromLocation(fcLatitude, fcLongitude, 1)

                    if (addresses != null && addresses.isNotEmpty()){
                        // Preferences are loaded here if they have not been set yet.
                        if (myPreferences == null){
                            myPreferences = MyPreferences.instance(applicationContext)
                        }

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

                        // The same country code is written to both country_Code and fc_cCode.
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
                                myPreferences!!.fc_countryName  = addresses[0].countryName
                            }
                        }catch (e:java.lang.Exception){

                        }
                        try{

                            var addressData:String? = null
                            var addressData2:String? = null
                            try{
                                addressData = addresses[0].getAddressLine(1)
                            }catch (e:java.lang.Exception){

                            }
                            try{
                                addressData2 = addresses[0].getAddressLine(0)
                            }catch (e:java.lang.Exception){

                            }
                            if (addressData != null){
                                if (myPreferences != null){
                                    myPreferences!!.fc_cityName = addressData+", "+addresses[0].locality
                                }
                            }else if (addressData2 != null){
                                if (myPreferences != null){
                                    myPreferences!!.fc_cityName = (addresses[0].getAddressLine(0)+", "+addresses[0].locality)
                                }
                            }else{
                                if (myPreferences != null){
                                    myPreferences!!.fc_cityName = addresses[0].locality
                                }
                            }

                        }catch (e:java.lang.Exception){

                        }
                        try{
                            if (myPreferences != null){
                                myPreferences!!.fc_stateName = addresses[0].adminArea
                            }
                        }catch (e:java.lang.Exception){

                        }
                    }
                }catch (e:Exception){
                }
            }else{
                // Same IP lookup fallback as in onLocationUpdated.
                LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
    }

    // Fetches the device's location details and stores them in the preferences
    @SuppressLint("StaticFieldLeak")
    private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>() {

        /**
         * Sends a GET to the location API without the user token. Returns the body, or "-1" on any
         * failure.
         */
        override fun doInBackground(vararg params: String): String {
            var s = "-1"
            try {
                s = CommonApiConfig.getResFromUrlOkHttpGetWithOut(CommonApiConfig.getLocationAPI())
            } catch (e: Exception) {
            }
            return s
        }

        /**
         * Copies lat, lon, country_code, country_name, city and region from the top level of the
         * response into preferences. Each key has its own try, so a missing key skips only that
         * field; a null myPreferences skips all of them.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            val userObject: JSONObject
            val jsonObjectResponse: JSONObject
            try {
                // A failed request or unparseable text leaves preferences unchanged.
                if (result.equals("-1", ignoreCase = true)) {
                    return
                }
                userObject = JSONObject(result)
                jsonObjectResponse = JSONObject(result)
            } catch (e: Exception) {
                return
            }
            try {
                myPreferences?.fc_lat = userObject.getString("lat")
            } catch (e: Exception) {
            }
            try {
                myPreferences?.fc_lng = jsonObjectResponse.getString("lon")
            } catch (e: Exception) {
            }
            try {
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

    /**
     * Rebuilds state on every return to the foreground: permission flags, the timer, a location
     * refresh and the broadcast receivers. It then decides whether to close the screen, show the
     * ended dialog or restart a broadcast.
     */
    override fun onResume() {
        super.onResume()
        try{
            // Audio mode hides the camera preview behind the audio panel.
            if (audio_video.equals("audio",true)){
                audioBroadcastContent!!.visibility = View.VISIBLE
                surfaceCover!!.visibility = View.GONE
            }

            // Both flags follow a single check of the phone-state and coarse-location permissions.
            if (isRequestPermissionGranted()){
                locationCheck = true
                phonePermission = true
            }else{
                locationCheck = false
                phonePermission = false
            }

            if (locationCheck) {

                // During a live broadcast the ticker resumes after one second, and the disconnect
                // receiver's own isBroadcastContinue field is cleared.
                if (isStreamStarted!!){
                    disconnectCallReceiver.isBroadcastContinue = false
                    handler.postDelayed(timerRunnable, 1000)
                }

                // The first resume after onCreate skips the lookup that onCreate already started.
                // Every later resume refreshes the location.
                if (skipFirstTime){
                    locationData()
                }
                skipFirstTime = true

            }else{
                // Missing permissions are requested again. Before Android M appPermissions is
                // null, and the surrounding try absorbs the resulting exception.
                appPermissions!!.performPermissionCheck()
            }
        }catch (e:Exception){

        }
        try {
            // The incoming-call receiver is registered only on KitKat and older. On newer versions
            // the first branch is empty.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            } else {
                registerReceiver(incomingCallReceiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            }
        } catch (e: Exception) {
            Log.e("TAG", "")
        }
        // These registrations sit outside the try. All three are repeated on every resume.
        registerReceiver(connectionChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerReceiver(broadcastReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        registerReceiver(disconnectCallReceiver, IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        // Returning after a start attempt, without a temporary interruption, closes the screen as
        // onPause does.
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
            // Back from a temporary interruption with server details present, no stream running
            // and a stop already begun: show the ended layout and let the user choose to restart.
            if (isBroadcastContinue!! && streamName.isNotEmpty() && serverUrl.isNotEmpty() && !isStreamStarted!!) {
                if (isStreamStopped!!) {
                    displayUI()
                    customBroadcastDialog()
                    return
                }
            }
            // Otherwise, a temporary interruption after a stop sends the on-call stop and starts a
            // fresh broadcast at once.
            if (isBroadcastContinue!! && isStreamStopped!!) {
                StopBroadCastOnCallAsyncTask().execute()
                startBroadCast()
            }
        } catch (ignored: Exception) {
        }
    }

    /**
     * Follows device tilt while the encoder runs. It requests the matching screen orientation and
     * pushes the new rotation and aspect ratio into the encoder.
     */
    private inner class CustomOrientationEventListener(context: Context, rate: Int) :
        OrientationEventListener(context, rate) {
        /**
         * lastChanged gates applying a rotation. lastScreenOrientation remembers the last mapped
         * orientation, so work happens only on a change.
         */
        private var lastChanged: Int = 0
        private var lastScreenOrientation: Int = 0

        /**
         * Sensor degrees map to orientations in windows: 71 to 109 is reverse landscape, 161 to
         * 199 reverse portrait, 251 to 289 landscape, and 341 to 360 or 0 to 19 portrait. Angles
         * between windows keep -1; for example, 45 gives -1.
         */
        override fun onOrientationChanged(orientation: Int) {
            if (streamLib != null && streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                var screenOrientation = -1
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
                // Work happens only when the mapped value differs from the previous one, including
                // a change to -1.
                if (screenOrientation != lastScreenOrientation) {
                    val rotation: Rotation? = RotationHelper.getRotation(screenOrientation, false)
                    val currentOrientation = resources.configuration.orientation
                    // Both branches reset lastChanged to 0, so in a portrait or landscape
                    // configuration any non-null rotation is applied.
                    if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                        lastChanged = 0
                    } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                        lastChanged = 0
                    }
                    if (rotation != null && lastChanged == 0) {
                        lastChanged = 1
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
                                    // The aspect ratio follows the configuration as read at this
                                    // moment: portrait gives 3:4 and landscape gives 4:3.
                                    val configuration = resources.configuration.orientation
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
                    // Recorded even when no rotation was applied.
                    lastScreenOrientation = screenOrientation
                }
            }
        }
    }

    /**
     * The two permissions that isRequestPermissionGranted checks on every resume.
     */
    private val ACCESS_CALL_STATE = android.Manifest.permission.READ_PHONE_STATE
    private val ACCESS_LOCATION = android.Manifest.permission.ACCESS_COARSE_LOCATION
    /**
     * False until the first onResume passes the location check.
     */
    private var skipFirstTime:Boolean = false

    /**
     * True only when both the phone-state and coarse-location permissions are granted.
     */
    private fun isRequestPermissionGranted() : Boolean {
        return ContextCompat.checkSelfPermission(this@CaptureActivity,ACCESS_CALL_STATE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this@CaptureActivity,ACCESS_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Spinner adapter that inflates a new row_spinner row for every position, in both the closed
     * and drop-down views. Each row shows the item text with an empty title.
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
         * convertView is ignored, so a new row is inflated on every call.
         */
        fun getCustomView(position: Int?, convertView: View?, parent: ViewGroup?): View? {

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(com.cyvazo.capture.R.layout.row_spinner, parent, false)
            val valueText = view?.findViewById<View>(com.cyvazo.capture.R.id.spinnerValue) as TextView
            val titleText = view?.findViewById<View>(com.cyvazo.capture.R.id.titlespinner) as TextView
            Font.Lato_Regular.apply(context, valueText)
            Font.Lato_Regular.apply(context, titleText)
            // position is always non-null here, because getView and getDropDownView pass their
            // non-null Int.
            valueText.setText(list[position!!])
            titleText.setText("")
            return view
        }
    }

    /**
     * Adapter behind the bitrate spinner. It holds dataBitrateList by reference, so in-place edits
     * followed by notifyDataSetChanged show up in the spinner.
     */
    open class MyBitrateAdapter(context: Context, resource: Int, var list: List<String>) :
        ArrayAdapter<String>(context, resource, list) {
        /**
         * Stored by setSelectedItem. getCustomView renders every row the same way.
         */
        private var selectedItem: Int? = -1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return getCustomView(position, convertView, parent)
        }

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View? {
            return getCustomView(position, convertView, parent)
        }

        /**
         * Builds rows the same way as MyAdapter.
         */
        fun getCustomView(position: Int?, convertView: View?, parent: ViewGroup?): View? {

            val inflater = LayoutInflater.from(context)
            val view = inflater.inflate(com.cyvazo.capture.R.layout.row_spinner, parent, false)
            val valueText = view?.findViewById<View>(com.cyvazo.capture.R.id.spinnerValue) as TextView
            val titleText = view?.findViewById<View>(com.cyvazo.capture.R.id.titlespinner) as TextView
            Font.Lato_Regular.apply(context, valueText)
            Font.Lato_Regular.apply(context, titleText)

            valueText.setText(list[position!!])
            titleText.setText("")

            return view
        }

        fun setSelectedItem(selectedItem: Int) {
            this.selectedItem = selectedItem
        }
    }

    /**
     * Any phone-state broadcast marks the interruption as temporary. It is registered only on
     * KitKat and older.
     */
    private val incomingCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try{
                isBroadcastContinue = true
            }catch (e:Exception){

            }
        }
    }

    /**
     * Receiver built with this activity. onResume registers it for phone-state changes each time,
     * and onDestroy unregisters it.
     */
    val disconnectCallReceiver = DisconnectCallReceiver (this@CaptureActivity)

    /**
     * Reacts to location providers being turned on or off. When GPS is enabled afterwards, a new
     * location lookup starts.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try{
                // A null locationManager makes the !! below throw, and the catch ignores it.
                val isGPSEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                if (isGPSEnabled!!){
                    locationData()
                }
            }catch (e:Exception){

            }
        }
    }

    /**
     * True while a slide-in is on screen and its hide is pending, so further taps do not restart
     * the cycle.
     */
    private var isViewFlagOn:Boolean? = false
    /**
     * Tracks connectivity. Gaining a network removes the alert and, during a live broadcast,
     * restarts the ticker and sets isEnterNetConnectionGone. Losing it shows the alert, flags the
     * statistics and pauses the ticker.
     */
    private val connectionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try{
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                val activeNetwork: NetworkInfo? = cm.activeNetworkInfo
                // Connected means there is an active network that is both available and connected.
                if (activeNetwork != null && activeNetwork.isAvailable && activeNetwork.isConnected) {
                    isInternetConnectionGone = false
                    removeDialog(NETWORK_ALERT)

                    try{
                        if (isStreamStarted!!) {
                            // Posting directly is safe because timerRunnable clears its queued
                            // copies before rescheduling.
                            handler.post(timerRunnable)
                            isEnterNetConnectionGone = true
                        }

                    }catch (e:Exception) {
                    }
                }else {
                    isInternetConnectionGone = true
                    // onCreateDialog builds the managed dialog once, and later losses show it
                    // again.
                    showDialog(NETWORK_ALERT)

                    try{
                        if (isStreamStarted!!) {
                            // Only the display stops. Elapsed time still counts from
                            // broadcastStartTime.
                            handler.removeCallbacks(timerRunnable)
                        }
                    }catch (e:Exception) {
                    }
                }
            }catch (e:Exception){
            }
        }
    }

    /**
     * During a live broadcast the first back press only counts, and the second opens the stop
     * confirmation. Otherwise the encoder is released and the screen closes as with the close
     * button, except that caller 1 gets RESULT_OK.
     */
    override fun onBackPressed() {
        if (isStreamStarted!!) {
            // Example: the first press makes backCount 1; the second resets it to 0 and calls
            // closeBroadcast.
            if (backCount >= 1) {
                backCount = 0
                closeBroadcast()
            } else {
                backCount++
            }
        } else {
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false
            }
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

    /**
     * Final cleanup of pending posts, receivers, the recorded file, geocoding and the encoder.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Clearing every pending post stops the ticker and the delayed hides from touching views
        // after destruction.
        handler.removeCallbacksAndMessages(null)

        // The unregister has its own try, because unregistering a receiver that isn't
        // registered throws IllegalArgumentException, and that must not skip the later
        // cleanup.
        try{
            unregisterReceiver(disconnectCallReceiver)
        }catch (e:Exception){
        }

        // These two receivers are unregistered without a try.
        unregisterReceiver(broadcastReceiver)
        unregisterReceiver(connectionChangeReceiver)
        isBroadcastContinue = false
        try {
            // Mirrors onResume, which registers the incoming-call receiver only on KitKat and
            // older.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                unregisterReceiver(incomingCallReceiver)
            }
        } catch (e: Exception) {
            Log.e("TAG", "stop call recive" + e.message)
        }

        // The recording at mp4FilePath is deleted when the screen goes away.
        deleteFile()
        if (Geocoder.isPresent()) {
            try {
                SmartLocation.with(this).geocoding().stop()
            } catch (e: Exception) {

            }

        }

        try {
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Set true by the Yes button of the stop confirmation. StopBroadCastAsyncTask uses it to tell
     * a user stop from a temporary interruption.
     */
    var isShouldStop:Boolean? = false

    /**
     * Shared by all instances. videoResolution is the size the next encoder is configured with;
     * usedVideoResolution is the size the last encoder's source reported.
     */
    companion object {
        /**
         * onCreate replaces this with 768 by 432, and each resolution choice replaces it again.
         */
        var videoResolution = Resolution(1080, 1920)
        var usedVideoResolution: Resolution? = null
    }

    /**
     * Builds the setup screen: views, icons, fonts, spinners and listeners. It reads the token and
     * the cached location, then either asks for missing permissions or starts the location and
     * RTMP lookups directly.
     */
    @SuppressLint("ClickableViewAccessibility", "ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // The screen stays on and full screen for the whole broadcast.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_camera_optimized)
        startLive = findViewById(R.id.startLive) as Button
        descriptionData =findViewById(R.id.descriptionData) as TextView
        titleData = findViewById(R.id.titleData) as TextView
        Font.Lato_Regular.apply(this,titleData)
        Font.Lato_Regular.apply(this,descriptionData)

        val mActivity: CaptureActivity = this@CaptureActivity
        // Set before any call to locationData, which reads it.
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Load animations
        bottomUp = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_up)
        bottomDown = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_down)

        // Instantiate speed colors
        speed_high = getResources().getColor(R.color.speed_high)
        speed_medium = getResources().getColor(R.color.speed_medium)
        speed_low = getResources().getColor(R.color.speed_low)

        // Instantiate rotate camera button
        rotateCamera = findViewById(R.id.rotateCamera) as ImageView
        spinner_bitrate_layout = findViewById(R.id.spinner_bitrate_layout) as RelativeLayout
        spinner_bitrate = findViewById(R.id.spinner_bitrate) as Spinner

        // Instantiate broadcast information elements
        relative_layout_up_link = findViewById(R.id.relative_layout_up_link) as RelativeLayout
        textView_up_link = findViewById(R.id.textView_up_link_value) as TextView
        Font.Lato_Regular.apply(this, textView_up_link)

        textView_connection = findViewById(R.id.textView_connection_value) as TextView
        Font.Lato_Regular.apply(this, textView_connection)

        textView_quality = findViewById(R.id.textView_quality_value) as TextView
        Font.Lato_Regular.apply(this, textView_quality)

        // Instantiate edit text fields for live streaming
        titleTIP = findViewById(R.id.titleTIP) as TextInputLayout
        descTIP = findViewById(R.id.descTIP) as TextInputLayout
        descriptionInput = findViewById(R.id.password) as AppCompatEditText
        titleInput = findViewById(R.id.email) as AppCompatEditText
        Font.Lato_Regular.apply(this, descriptionInput)
        Font.Lato_Regular.apply(this, titleInput)

        // Get color from resource for usage in EditText
        val color = mActivity.getResources().getColor(R.color.white)

        titleTIP?.setHintTextAppearance(color)
        descTIP?.setHintTextAppearance(color)
        val colorStateList = ColorStateList.valueOf(color)
        titleInput?.setSupportBackgroundTintList(colorStateList)
        descriptionInput?.setSupportBackgroundTintList(colorStateList)
        val ic_shape_switch_camera_svg = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_shape_switch_camera_svg,
            theme
        )

        // Apply image to rotate button
        rotateCamera?.setImageDrawable(ic_shape_switch_camera_svg)
        rotateCamera?.setOnClickListener(onClickListener)

        // Instantiate video stream surface
        surface = findViewById(R.id.surface) as StreamPreview
        linearLayout = findViewById(R.id.linearLayout) as LinearLayout
        surfaceCover = findViewById(R.id.surfaceCover) as RelativeLayout
        audioBroadcastContent = findViewById(R.id.audioBroadcastContent) as RelativeLayout
        audioBroadcast = findViewById(R.id.audioBroadcast) as ImageView
        // Touches on the preview and on the audio panel go to onTouch.
        surface?.setOnTouchListener(this)
        audioBroadcastContent?.setOnTouchListener(this)

        myPreferences = MyPreferences.instance(mActivity)
        // A stored auth token is required. A null token throws here, before the rest of the screen
        // is set up.
        authKey = myPreferences?.userAuthToken!!
        try {
            // A missing extra gives 0, the dashboard route. The value 1 is used only if reading
            // the intent throws.
            comingFrom = mActivity.getIntent().getIntExtra("comingFrom", 0)
        } catch (Ex: Exception) {
            comingFrom = 1
        }
        Enter_Audio_Title = mActivity.getResources().getString(R.string.Enter_Audio_Title);
        Enter_Video_Title = mActivity.getResources().getString(R.string.Enter_Video_Title);
        // Cached location from an earlier lookup, sent with the next start request.
        mLat = myPreferences?.fc_lat
        mLon = myPreferences?.fc_lng
        mCity = myPreferences?.fc_cityName
        mCountryName = myPreferences?.fc_countryName
        mCountryCode = myPreferences?.fc_cCode
        mRegion = myPreferences?.fc_stateName
        progressDialog = ProgressDialog(this@CaptureActivity)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage("Loading...")

        // Defaults that GetRtMpUrlAsyncTask overwrites with the per-user server and stream key.
        serverUrl = CommonApiConfig.SERVER_URL
        streamName = CommonApiConfig.STREAM_NAME

// Runtime permissions are only requested from Android M on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationData()
            getRtmpUrl()
        } else {
            appPermissions = CheckAppPermissions(this@CaptureActivity)
            // Collects whether any needed permission is missing. All missing ones are then
            // requested at once, and the lookups wait for onRequestPermissionsResult.
            var permissionsMissing = false

            if (streamVideo) {
                permissionsMissing = permissionsMissing or !appPermissions!!.checkCameraPermissions()
            }
            if (streamAudio) {
                permissionsMissing =
                    permissionsMissing or !appPermissions!!.checkRecordAudioPermission()
            }
            if (recordMp4) {
                permissionsMissing =
                    permissionsMissing or !appPermissions!!.checkWriteExternalStoragePermission()
            }
            if (locationCheck) {
                permissionsMissing = permissionsMissing or !appPermissions!!.checkLocationPermissions()
            }
            if (phonePermission) {
                permissionsMissing = permissionsMissing or !appPermissions!!.checkReadPhoneStatePermission()
            }
            if (permissionsMissing) {
                appPermissions!!.requestMissingPermissions()
            } else {
                locationData()
                getRtmpUrl()
            }
        }
// Check if natural orientation is landscape or portrait
        isDefaultOrientationLandscape =
            RotationHelper.getDeviceDefaultOrientation(this) == Configuration.ORIENTATION_LANDSCAPE

        // Created here but kept disabled until the encoder reports that it is running.
        orientationListener = CustomOrientationEventListener(this, SensorManager.SENSOR_DELAY_UI)
        orientationListener!!.disable()

        // Flash button images
        ic_flash_new_off_svg = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_flash_new_off_svg,
            theme
        )
        ic_flash_new_on_svg = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_flash_new_on_svg,
            theme
        ) as VectorDrawableCompat
        // The torch starts off, so the off icon is shown.
        findViewById<ImageView>(R.id.flashCamera).setImageDrawable(ic_flash_new_off_svg)
        findViewById<ImageView>(R.id.flashCamera).setOnClickListener(onClickListener)
        audioImage = findViewById(R.id.audioImage) as ImageView
        val audio_image = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_shape_record_audio_svg,
            theme
        )
        audioImage?.setImageDrawable(audio_image)

        videoImage = findViewById(R.id.videoImage) as ImageView
        val video_image = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_shape_record_icon_svg,
            theme
        )
        videoImage?.setImageDrawable(video_image)

        Font.Lato_Regular.apply(this, startLive)
        closePage = findViewById(R.id.closePage) as ImageView
        val closeIcon = VectorDrawableCompat.create(
            resources, R.drawable.ic_shape_close_white_svg, theme
        )
        closePage?.setImageDrawable(closeIcon)

        // Info button image
        val ic_info = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_info,
            theme
        )
        val info = findViewById<ImageView>(R.id.info)
        info?.setImageDrawable(ic_info)
        // The mode tabs, their icons and their labels all switch the mode.
        findViewById<LinearLayout>(R.id.videoSelection).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.audioSelection).setOnClickListener(onClickListener)
        audioImage?.setOnClickListener(onClickListener)
        videoImage?.setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.videoTitleHead).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.audioTitleHead).setOnClickListener(onClickListener)

        closePage?.setOnClickListener(onClickListener)
        startLive?.setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.info).setOnClickListener(onClickListener)

        findViewById<TextView>(R.id.audioTitleHead).requestFocus()
        // The order must match the position that applyResolutionChoice receives. Index 2 is
        // "480p", the default chosen below.
        val resolutionLabels = ArrayList<String>()
        resolutionLabels.add("1080p")
        resolutionLabels.add("720p")
        resolutionLabels.add("480p")
        resolutionLabels.add("360p")
        resolutionLabels.add("288p")
        resolutionLabels.add("144p")

        // Adapter for the resolution spinner rows
        val resolutionAdapter = object : ArrayAdapter<String>(
            this,
            R.layout.row_spinner,
            resolutionLabels
        ) {
            // The closed spinner shows the same row as the drop-down.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return getDropDownView(position, convertView, parent)
            }

            // A new row is inflated each time. onItemSelected sets the selected row's title and
            // colours later.
            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = layoutInflater.inflate(R.layout.row_spinner, parent, false)
                val resolutionText = view.findViewById(R.id.spinnerValue) as TextView
                resolutionText.text = resolutionLabels.get(position)
                Font.Lato_Regular.apply(this@CaptureActivity, resolutionText)
                return view
            }
        }
        findViewById<Spinner>(R.id.spinnerResolution_).setAdapter(resolutionAdapter)

        // Fires after layout for the initial selection, and again whenever the selected index
        // changes.
        findViewById<Spinner>(R.id.spinnerResolution_).setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            @SuppressLint("SetTextI18n")
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The spinner can report a selection without a view. In that case nothing here
                // runs, including applyResolutionChoice.
                if (view != null) {
                    var valueText: TextView =
                        view.findViewById(R.id.spinnerValue) as TextView
                    var titlespinner: TextView =
                        view.findViewById(R.id.titlespinner) as TextView
                    Font.Lato_Regular.apply(this@CaptureActivity, valueText)
                    Font.Lato_Regular.apply(this@CaptureActivity, titlespinner)
                    valueText.setTextColor(resources.getColor(R.color.white))
                    titlespinner.setTextColor(resources.getColor(R.color.white))
                    titlespinner.text= "Video Resolution"
                    view.setBackgroundColor(resources.getColor(R.color.trans))
                    applyResolutionChoice(position)
                    myBitrateAdapter?.notifyDataSetChanged()
                }
            }
        })
        // Index 2 is "480p". The listener fires with it once the spinner is laid out.
        findViewById<Spinner>(R.id.spinnerResolution_).setSelection(2)
        // The same 480p values are set directly so they hold before that first callback.
        videoResolution = Resolution(768, 432)
        videoResolution_value = "480"
        // Video is the starting mode.
        selectVideoMode()

        // Initial bitrate list: the same four labels as the default case of updateBitrateChoices.
        dataBitrateList.add("3 Mbit/s")
        dataBitrateList.add("2.5 Mbit/s")
        dataBitrateList.add("1.5 Mbit/s")
        dataBitrateList.add("1.0 Mbit/s")

        // The adapter shares dataBitrateList, so later rebuilds change what the spinner shows.
        myBitrateAdapter = MyBitrateAdapter(
            this,
            R.layout.row_spinner,
            dataBitrateList
        )
        spinner_bitrate?.adapter = myBitrateAdapter

        spinner_bitrate?.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            @SuppressLint("SetTextI18n")
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Same null-view rule as the resolution spinner, so applyBitrateChoice and
                // selectedVBitrate are skipped when no view is given.
                if (view != null) {
                    var valueText: TextView =
                        view.findViewById(R.id.spinnerValue) as TextView
                    var titlespinner: TextView =
                        view.findViewById(R.id.titlespinner) as TextView
                    Font.Lato_Regular.apply(this@CaptureActivity, valueText)
                    Font.Lato_Regular.apply(this@CaptureActivity, titlespinner)
                    valueText.setTextColor(resources.getColor(R.color.white))
                    titlespinner.setTextColor(resources.getColor(R.color.white))
                    titlespinner.text= "Bitrate"
                    // Sets videoBitrate from the label at this position in the current list.
                    applyBitrateChoice(position)
                    // Clears the row background.
                    view.setBackgroundColor(Color.TRANSPARENT)
                    // The label is stored even when applyBitrateChoice fell back to its default.
                    selectedVBitrate = dataBitrateList.get(position)
                }
            }
        })
        // 1500000 bit/s equals the "1.5 Mbit/s" entry at index 2. The bitrate spinner is never
        // moved from index 0 here, so its first callback passes 0 to applyBitrateChoice.
        videoBitrate= 1500000

    }

    // Maps the chosen resolution entry to a capture size and default bitrate
    private fun applyResolutionChoice(position: Int) {
        // Positions outside 0..5 leave the resolution and bitrate unchanged, but the bitrate list
        // is still rebuilt. Example: position 2 gives 768x432 at 1500000 bit/s labelled "480".
        // That size has no case in updateBitrateChoices, so it falls to the four-entry list with
        // index 2, "1.5 Mbit/s", selected.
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
                videoResolution_value = "144"
                videoBitrate = 200000
            }
        }
        // Runs on the main looper so the list and adapter change on the UI thread. Every branch of
        // updateBitrateChoices sets videoBitrate again, so the value chosen above is replaced once
        // this runs.
        mUIHandler.post(object : Runnable {
            override fun run() {
                updateBitrateChoices(videoResolution)
            }
        })

    }

    // Rebuilds the bitrate choices offered for the given resolution
    private fun updateBitrateChoices(videoResolution: Resolution) {
        // Each case matches one exact width and height from applyResolutionChoice. It rebuilds the
        // list, picks a default index and sets the bitrate that the label at that index names.
        // Example: 1080 by 864 offers three labels, selects index 1 ("2.5 Mbit/s") and sets
        // 2500000.
        try {
            val resWidth = videoResolution.width
            val resHeight = videoResolution.height

            when {
                resWidth == 1440 && resHeight == 1152 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()

                    dataBitrateList.add("3 Mbit/s")
                    dataBitrateList.add("2.5 Mbit/s")
                    // setSelection fires the spinner callback when the index changes, and the
                    // callback calls applyBitrateChoice on the new list.
                    spinner_bitrate?.setSelection(0)
                    myBitrateAdapter?.notifyDataSetChanged()

                    videoBitrate = 3000000

                }
                resWidth == 1080 && resHeight == 864 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("3 Mbit/s")
                    dataBitrateList.add("2.5 Mbit/s")
                    dataBitrateList.add("1.5 Mbit/s")
                    spinner_bitrate?.setSelection(1)
                    myBitrateAdapter?.notifyDataSetChanged()
                    videoBitrate = 2500000
                }
                resWidth == 540 && resHeight == 432 -> {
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
                resWidth == 320 && resHeight == 240 -> {
                    dataBitrateList.clear()
                    myBitrateAdapter?.notifyDataSetChanged()
                    dataBitrateList.add("1.0 Mbit/s")
                    dataBitrateList.add("500 Kbit/s")
                    spinner_bitrate?.setSelection(1)
                    // Only this case also records the selection in the adapter.
                    myBitrateAdapter?.setSelectedItem(1)
                    myBitrateAdapter?.notifyDataSetChanged()

                    videoBitrate = 500000
                }
                resWidth == 270 && resHeight == 216 -> {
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

            // The fallback matches the default case.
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
        // The spinner calls back only when the index changes (360p to 288p keeps index 1), so the
        // label sent and shown is taken from the new selection here.
        selectedVBitrate = spinner_bitrate.selectedItem as String?

    }

    // Maps the selected bitrate label to bits per second
    private fun applyBitrateChoice(position: Int) {
        try {
            // The labels must match the strings added in updateBitrateChoices exactly. An unknown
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
            Log.e("TAG", "applyBitrateChoice:: " + e.message)
            videoBitrate = 1500000
        }

    }

    /**
     * Switches the screen to audio-only setup. It highlights the audio tab, hides the camera
     * preview and the video controls, and records the mode.
     */
    fun selectAudioMode() {
        // In both mode switches the selected tab gets round_corners_video and the other tab gets
        // round_corners_audio.
        findViewById<LinearLayout>(R.id.audioSelection).background = resources.getDrawable(R.drawable.round_corners_video)
        findViewById<LinearLayout>(R.id.videoSelection).background = resources.getDrawable(R.drawable.round_corners_audio)

        findViewById<TextView>(R.id.audioTitleHead).setTextColor(ContextCompat.getColor(this, R.color.white))
        findViewById<TextView>(R.id.videoTitleHead).setTextColor(ContextCompat.getColor(this, R.color.un_selectionimage))

        findViewById<LinearLayout>(R.id.audioSelection).background = resources.getDrawable(R.drawable.round_corners_video)
        findViewById<LinearLayout>(R.id.videoSelection).background = resources.getDrawable(R.drawable.round_corners_audio)
        titleTIP?.hint = Enter_Audio_Title


        audioImage?.setColorFilter(ContextCompat.getColor(this, R.color.white))
        videoImage?.setColorFilter(ContextCompat.getColor(this, R.color.un_selectionimage))
        surfaceCover!!.visibility = View.VISIBLE
        surface?.visibility = View.GONE
        audioBroadcastContent!!.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.INVISIBLE
        spinner_bitrate_layout!!.visibility = View.INVISIBLE
        // selectVideoMode does not show the camera buttons hidden here again. They come back when
        // a video broadcast starts.
        rotateCamera!!.visibility = View.GONE
        findViewById<ImageView>(R.id.flashCamera).visibility = View.GONE
        // Uppercase; every reader compares ignoring case.
        audio_video = "AUDIO"
        isVideoMode = false

    }

    /**
     * Switches to video setup. It highlights the video tab, shows the preview and the resolution
     * and bitrate spinners, and records the mode.
     */
    fun selectVideoMode() {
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
        isVideoMode = true
    }

    /**
     * Feeds pinch scale changes into pinch2Zoom while the encoder supports zoom.
     */
    private inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            if (streamLib != null && streamLib!!.hasZoom()) {
                pinch2Zoom(detector.scaleFactor)
            }
            // Returning true makes the detector measure the next scale factor from this event, so
            // each call passes only the change since the last one.
            return true
        }
    }

    /**
     * Its background step only posts initStreamLibRunnable back to the UI thread, so the encoder
     * is always built on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class CameraInitAsyncTask : AsyncTask<String, String, Void>() {
        override fun doInBackground(vararg params: String): Void? {
            runOnUiThread(initStreamLibRunnable)
            return null
        }
    }

    /**
     * Runs when the screen returns from being stopped. Outside a temporary interruption, missing
     * server details either close the screen after a start attempt or trigger a new RTMP lookup.
     */
    override fun onRestart() {
        super.onRestart()
        if (!isBroadcastContinue!!) {
            if (serverUrl.length == 0 || streamName.length == 0) {
                if (isStartStopClicked) {
                    if (streamLib != null) {
                        streamLib!!.release()
                        streamLib = null
                        isStreamStarted = false
                    }
                    if (comingFrom == 1) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else if (comingFrom == 2) {
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        startActivity(Intent(this, DashBoardActivity::class.java))
                        finish()
                    }
                } else {
                    getRtmpUrl()
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Unless the broadcast continues, the library is released and set to null, so
        // initStreamLib builds a new instance on the next start.
        if (!isBroadcastContinue!!) {
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false
            }
        }
    }

    /**
     * Encoder callback. The event goes to the UI thread because NotificationRunnable updates
     * views. A null event throws at !!.
     */
    override fun onNanostreamEvent(event: NanostreamEvent?) {
        runOnUiThread(NotificationRunnable(event!!))
    }

    /**
     * Taps and pinches not consumed by a view reach the two gesture detectors, which exist only
     * after the first initStreamLib.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureDetector != null) {
            gestureDetector!!.onTouchEvent(event)
        }
        if (scaleGestureDetector != null) {
            scaleGestureDetector!!.onTouchEvent(event)
        }
        return true
    }

    /*Runs the camera init runnable through an AsyncTask*/
    private fun initBintu() {
        // Runs CameraInitAsyncTask on the thread pool, so it does not wait behind other AsyncTasks
        // on the serial executor.
        CameraInitAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Builds the encoder settings from the current fields. Bitrate, resolution, stream flags,
     * server URL and stream key are read only at this moment.
     */
    private fun configureNanostreamSettings(): nanoStreamSettings {
        // setup recording to MP4 file (optional)

        if (recordMp4) {
            var file: File
            var success = true
            try {
                val path = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                // The recording folder is FullStreamer under the public DCIM directory, created if
                // missing.
                val outputDir = File(path, "FullStreamer")
                if (!outputDir.exists()) {
                    success = outputDir.mkdirs()
                }
                if (success) {
                    // The first free name is used. Example: with Test.mp4 and Test_1.mp4 present,
                    // the loop ends on Test_2.mp4.
                    file = File(outputDir, "Test.mp4")
                    var i = 1
                    while (file.exists()) {
                        file = File(outputDir, "Test_$i.mp4")
                        i++
                    }

                    mp4FilePath = file.absolutePath
                } else {
                    // If the folder cannot be created, recording stays off for the rest of this
                    // activity.
                    recordMp4 = false
                }
            } catch (ex: Exception) {
                recordMp4 = false
            }

        }

        // choose adaptive bitrate control mode
        abcSettings = AdaptiveBitrateControlSettings(abcMode)
        if (abcSettings != null) {
            // The adaptive ceiling is one and a half times the chosen bitrate; for example,
            // 1500000 gives 2250000.
            abcSettings!!.SetMaximumBitrate((videoBitrate * 1.5).toInt())
        }

        // configure logging
        logSettings = Logging.LogSettings(Logging.LogLevel.ERROR, 0)

        // configure video settings
        val videoSettings = VideoSettings()

        videoSettings.setBitrate(videoBitrate)
        videoSettings.setFrameRate(videoFramerate)
        videoSettings.resolution = videoResolution

        videoSettings.videoSourceType
        videoSettings.videoSourceType = videoSourceType

        videoSettings.aspectRatio = videoAspectRatio

        videoSettings.keyFrameInterval = videoKeyFrameInterval
        videoSettings.useAutoFocus = useAutoFocus

        videoSettings.useTorch = useTorch

        // configure audio settings

        val audioSettings = AudioSettings()
        audioSettings.setBitrate(audioBitrate)
        audioSettings.setChannels(audioChannels)
        audioSettings.setSamplerate(audioSamplerate)

        // build up nanoStream configuration
        val config = nanoStreamSettings()

        // configure video stream
        config.setVideoSettings(videoSettings)
        // False for audio broadcasts, where StartBroadCastAsyncTask clears streamVideo.
        config.setHaveVideo(streamVideo)
        // The encoder draws its preview into the surface's holder.
        config.setPreviewHolder(surface!!.holder)

        // configure audio stream
        config.setAudioSettings(audioSettings)
        config.setHaveAudio(streamAudio)

        // additional configuration: ABC, logging, RTMP authentication, eventListener for onEvent notifications, ...

        config.setAbcSettings(abcSettings)
        config.setLogSettings(logSettings)
        config.setLicense(CommonApiConfig.NANOSTREAM_LICENSE)

        // RTMP server URL
        config.setStreamUrl(serverUrl)

        // RTMP stream name
        config.setStreamName(streamName)

        // optional RTMP authentication

        config.setAuthUser(authUser)
        config.setAuthPassword(authPassword)

        // RTMP set enabled/disabled
        config.setSendRtmp(sendRtmp)

        // pass reference to object that will receive events from nanoStream encoder
        config.setEventListener(this)

        // define MP4 file to record to
        config.setMp4Path(mp4FilePath)
        // A false recordMp4 turns recording off even when a path is set.
        config.setRecordMp4(recordMp4)
        return config
    }

    /*Toggle the camera streaming*/
    fun toggleStreaming() {
        // Starts the encoder when it is not running and stops it when it is.
        if (streamLib == null) {
            Toast.makeText(applicationContext,
                    "nanoStream failed to initialize", Toast.LENGTH_LONG).show()
            return
        }

        // start streaming
        if (!streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
            // An encoder that was stopped, or whose earlier init failed, is initialised again
            // before it starts.
            if (streamLib!!.hasState(nanoStream.EncoderState.STOPPED) // streaming was stopped before
                    || streamLib!!.hasState(nanoStream.EncoderState.CREATED)) // initialization failed before
            {
                try {
                    streamLib!!.init()
                } catch (en: NanostreamException) {
                    Toast.makeText(applicationContext, en.toString(), Toast.LENGTH_LONG).show()
                    // A failed init releases everything through releaseCamera and returns.
                    releaseCamera()
                    return
                } catch (e: Exception) {
                }

            }
            try {
                streamLib!!.start()
            } catch (en: NanostreamException) {
                Toast.makeText(applicationContext, en.toString(),
                        Toast.LENGTH_LONG).show()
                // A failed start also goes through releaseCamera, which ends the broadcast on the
                // backend.
                releaseCamera()
            } catch (e: Exception) {
            }

        } else
        {// stop streaming
            streamLib!!.stop()
        }
    }

    /*
   *
   * Method to setup the Zoom function on Camera
   * */
    fun pinch2Zoom(scaleFactor: Float) {
        // Moves the zoom to the step nearest the pinched target. Example: with steps 100, 120, 150
        // and 200 at index 1 (1.2x) and a scale of 1.3, the target is 1.56, and the upward search
        // stops at index 3 (2.0x).
        if (streamLib!!.hasZoom() && mZoomRatios != null) {
            val step = streamLib!!.zoom
            // Current factor times the pinch scale. A target of 1.0 or less changes nothing.
            var currentZoom = mZoomRatios!![step] / 100f

            // calculate pinch operation
            currentZoom *= scaleFactor

            // maximum/minimum pinch detected -> zoom in/out
            if (currentZoom > 1f) {
                // loop with current zoom step forward/backward until zoom is changed
                if (scaleFactor > 1) {

                    // When zooming in, the first step at or above the target is used.
                    for (i in step..mZoomRatios!!.size - 1) {
                        val zoomRatio = mZoomRatios!![i] / 100.0
                        if (zoomRatio >= currentZoom) {
                            streamLib!!.zoom = i
                            break
                        }
                    }
                } else {

                    // When zooming out, the search walks down to index 1 and takes the first step
                    // at or below the target. Example: at index 3 (2.0x) with a scale of 0.8, the
                    // target is 1.6 and index 2 (1.5x) is chosen.
                    for (i in step downTo 1) {
                        val zoomRatio = mZoomRatios!![i] / 100.0
                        if (zoomRatio <= currentZoom) {
                            streamLib!!.zoom = i
                            break
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks each permission again after the dialog and decides whether the screen can continue.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Empty arrays are a cancelled request (onResume asks again while onCreate's dialog is
        // still up), not a refusal: the answer to the dialog follows.
        if (grantResults.isEmpty()) return
        isBroadcastContinue = false
        when (requestCode) {

            // Each flag can only drop from true to false here.
            CheckAppPermissions.REQUEST_CODE -> {
                if (streamVideo)
                    streamVideo = appPermissions!!.checkCameraPermissions()
                if (streamAudio)
                    streamAudio = appPermissions!!.checkRecordAudioPermission()
                if (recordMp4)
                    recordMp4 = appPermissions!!.checkWriteExternalStoragePermission()
                if (locationCheck)
                    locationCheck = appPermissions!!.checkLocationPermissions()
                if (phonePermission)
                    phonePermission = appPermissions!!.checkReadPhoneStatePermission()

                // Camera and audio permissions are both required. Location only chooses between a
                // device update and the IP lookup.
                if (streamVideo && streamAudio) {
                    if (locationCheck) {
                        locationData()
                    } else {
                        LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    getRtmpUrl()
                } else {
                    Toast.makeText(this, "You need to enable the permissions", Toast.LENGTH_SHORT).show()
                    // A refusal closes the screen; caller 1 gets no explicit result here.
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

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }


    /**
     * Shows a retry toast when online and the network-down text when offline.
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


    /**
     * Confirmation before a user stop. Yes marks the stop as deliberate and runs the user stop
     * task.
     */
    private fun closeBroadcast() {
        val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder
                .setMessage("Do you want to stop the broadcast?")
                .setPositiveButton("Yes") { dialog, id ->
                    dialog.dismiss()
                    try {
                        progressDialog!!.dismiss()
                    } catch (e: Exception) {
                    }

                    isShouldStop = true
                    stopBroadCast()
                }
                .setNegativeButton("No") { dialog, id -> dialog.dismiss() }

        // Cleared as soon as the dialog opens, so even answering No leaves the interruption not
        // temporary.
        isBroadcastContinue = false
        alertStopBroadcast = alertDialogBuilder.create()
        alertStopBroadcast!!.dismiss()
        alertStopBroadcast!!.show()

    }


    private fun getRtmpUrl() {
        // authKey becomes params[0] in doInBackground.
        GetRtMpUrlAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, authKey)
    }

    /**
     * Starts a location lookup: a single device update when a Geocoder exists and GPS is on, and
     * the IP-based lookup otherwise.
     */
    fun locationData() {
        var isGPSEnabled: Boolean? = null
        if (locationManager != null) {
            isGPSEnabled = locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
        if (Geocoder.isPresent()) {
            // locationManager must already be set; a null value makes this !! throw.
            if (isGPSEnabled!!) {
                // We define a new provider to manage the Google Play Services location engine
                provider = LocationGooglePlayServicesProvider()
                provider!!.setCheckLocationSettings(true)
                // Create the SmartLocation library with the provider
                if (smartLocation == null) {
                    smartLocation = SmartLocation.Builder(this).logging(true).build()
                }
                // Asks for one update only; the result arrives in onLocationUpdated.
                smartLocation!!.location(provider).oneFix()
                        .start(this)
            } else {
                LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        } else {
            LocationAPIAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Leaving by the user's own action marks the interruption as temporary, so onPause and onStop
     * keep the setup instead of closing the screen.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        isBroadcastContinue = true
    }

    //slide bottom view when touch on view

    private fun slideUpDown(view: View) {
        // Shows the panel with the slide-up animation and hides it three seconds later. Does
        // nothing when the panel is already visible or a hide is pending.
        if (!isPanelShown(view)) {
            if (!isViewFlagOn!!) {
                isViewFlagOn = true
                view.startAnimation(bottomUp)
                view.visibility = View.VISIBLE
                if (handler != null) {
                    handler.postDelayed({
                        view.startAnimation(bottomDown)
                        view.visibility = View.INVISIBLE
                        isViewFlagOn = false
                    }, 3000)
                }
            }
        }
    }

    /**
     * Visible means exactly View.VISIBLE.
     */
    private fun isPanelShown(view: View): Boolean {
        return view.visibility == View.VISIBLE
    }

    private fun displayMessage(toastData: String, activity: Activity?) {
        try {
            Toast.makeText(activity, toastData, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }

    }

    /**
     * Cancels any earlier stop task before starting a new one. A cancelled AsyncTask skips
     * onPostExecute, so only the newest result updates the screen.
     */
    private fun stopBroadCast() {
        try {
            if (mStopBroadCastAsyncTask != null) {
                mStopBroadCastAsyncTask?.cancel(true)
            }
            mStopBroadCastAsyncTask = StopBroadCastAsyncTask()
            mStopBroadCastAsyncTask?.execute()
        } catch (e: Exception) {
            Log.e("TAG", "exception stop" + e.message)
        }

    }


    /**
     * AsyncTask to start broadcasting for user...
     */
    private fun startBroadCast() {
        // Start tasks are replaced the same way.
        try {
            if (mStartBroadCastAsyncTask != null) {
                mStartBroadCastAsyncTask?.cancel(true)
            }
            mStartBroadCastAsyncTask = StartBroadCastAsyncTask()
            mStartBroadCastAsyncTask?.execute()
        } catch (e: Exception) {

        }
    }


    /**
     * Clears the stored user details and token, opens LoginActivity, and finishes this activity
     * and the others of its affinity.
     */
    private fun setEmptyData(myPreferences: MyPreferences?) {
        try {
            myPreferences?.userId = ""
            myPreferences?.userAuthToken = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            ActivityCompat.finishAffinity(this)
        } catch (e: Exception) {
        }
    }


    /*
      call re broadcast
     */

    private fun continueBroadcast() {
        // Restarts broadcasting with the current title and description, like the start button. A
        // still-running encoder is first ended through the on-call stop.
        try {
            if (CommonApiConfig.isNetworkAvailable(this)) {
                if (audio_video.equals("video", ignoreCase = true)) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                if (streamLib != null) {

                    if (!streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                        isStartStopClicked = true
                        startBroadCast()
                    } else {
                        StopBroadCastOnCallAsyncTask().execute()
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


    /**
     * Dialog shown after a broadcast ends. Yes restarts with the same inputs. No returns to a
     * clean setup screen and fetches the RTMP details again.
     */
    private fun customBroadcastDialog() {
        val alertDialogBuilder = android.support.v7.app.AlertDialog.Builder(this)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setTitle("Broadcast has ended")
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
                    // orientationListener must be non-null when "No" is chosen.
                    orientationListener!!.disable()

                    // The RTMP details are fetched again before the next broadcast.
                    getRtmpUrl()
                    if (titleInput != null) {
                        if (titleInput!!.text != null)
                            titleInput!!.text!!.clear()
                    }
                    if (descriptionInput != null) {
                        if (descriptionInput!!.text != null)
                            descriptionInput!!.text!!.clear()
                    }
                    // Back to the setup layout, with 480p selected.
                    hideViewWhenBroadcastNoStart()

                }

        // Any open info dialog is replaced.
        if (alertInfoBroadcast != null) {
            alertInfoBroadcast!!.dismiss()
        }
        alertInfoBroadcast = alertDialogBuilder.create()
        alertInfoBroadcast?.show()
    }

    /**
     * Builds the managed network alert for NETWORK_ALERT. Other ids go to the default
     * implementation.
     */
    override fun onCreateDialog (id: Int): Dialog? {
        return if (id == NETWORK_ALERT) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(CommonApiConfig.networkDown)
            builder.setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            builder.create()
        } else {
            super.onCreateDialog(id)
        }
    }
    /**
     * Ended-state layout. It stops the ticker, zeroes both timers, dismisses the progress dialog,
     * shows the mode tabs and input fields, and copies the inputs into the title and description
     * labels.
     */
    private fun displayUI() {

        handler.removeCallbacks(timerRunnable)

        findViewById<TextView>(R.id.timerData).text  = String.format("%02d:%02d:%02d", 0, 0, 0)
        findViewById<TextView>(R.id.audioTimer).text  = String.format("%02d:%02d:%02d", 0, 0, 0)

        progressDialog?.dismiss()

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
        if (!audio_video.equals("audio", true))
        {

            findViewById<TextView>(R.id.timerData).visibility = View.VISIBLE
        }else{

            findViewById<ImageView>(R.id.info).visibility = View.GONE

            findViewById<TextView>(R.id.timerData).visibility = View.INVISIBLE
            closePage?.setColorFilter(resources.getColor(R.color.white))

        }

        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.VISIBLE

        spinner_bitrate_layout!!.visibility = View.VISIBLE

        // Resets the start time.
        broadcastStartTime     = System.currentTimeMillis()

             audioBroadcast?.alpha = 1f
        audioBroadcastContent!!.setBackgroundColor(resources.getColor(R.color.trans))

        // The title and description shown come from the title and description inputs.
        titleData?.text       = titleInput?.text.toString()
        descriptionData?.text = descriptionInput?.text.toString()

    }


    /**
     * Removes the recording at mp4FilePath if it exists. Errors are ignored.
     */
    fun deleteFile() {

        try {
            // A blank or whitespace-only path is skipped.
            if (mp4FilePath.trim() != "") {
                val file = File(mp4FilePath)
                if (file.exists()) file.delete()
            }
        } catch (e: Exception) {

        }

    }

    /**
     * Info pop-up for the current broadcast, showing title, description, resolution and bitrate,
     * with a close button.
     */
    @SuppressLint("SetTextI18n")
    private fun showPopUpInfo() {

        if(alertInfoBroadcast != null)
            alertInfoBroadcast?.dismiss()

        alertInfoBroadcast = AlertDialog.Builder(this).create()
        val view = View.inflate(this, R.layout.info_pop_up_customized, null)
        alertInfoBroadcast?.setView(view)

        alertInfoBroadcast?.setCancelable(true)

        if (alertInfoBroadcast?.window != null) {
            // Only the inflated layout's own background is visible.
            alertInfoBroadcast?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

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

        // A non-empty resolution label shows both the bitrate row and the resolution row.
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
            textView_resolution.text = videoResolution_value + "p"
        }else{
            textView_resolution_title.visibility = View.GONE
            textView_resolution.visibility = View.GONE
        }
        imageView_close.setImageDrawable(VectorDrawableCompat.create(resources,
                R.drawable.ic_shape_close_white_svg, theme))
        // isVideoMode must be set before this dialog opens, or this line throws. True labels the
        // dialog as video.
        if (isVideoMode!!) {
            textView_info.text = "Video Title"
        }else{
            textView_info.text = "Audio Title"
        }

        val description = descriptionInput?.text.toString().trim()
        if (description != "") {
            textView_details.text = description
        }else {
            textView_details.visibility = View.GONE
            textView_description_.visibility = View.GONE
            // Without a description the description rows are hidden, and the bitrate value gets
            // extra bottom padding.
            textView_bitrate_value.setPadding(15, 0, 0, 40)
        }

        val mTitle   = titleInput?.text.toString().trim()
        if (mTitle != "") {
            textView_title.text = mTitle
        }else {
            // When the title field is empty, the pop-up shows the title that was sent, such as the
            // generated "Untitled-" form.
            textView_title.text = (title_value)
        }

        imageView_close.setOnClickListener {
            alertInfoBroadcast!!.dismiss()
        }

        alertInfoBroadcast?.show()

    }


    /**
     * Variant of the info pop-up on a different layout. It cannot be cancelled; only its close
     * text dismisses it.
     */
    private fun showPopUpInfoCustomized() {

        if(alertInfoBroadcast != null)
            alertInfoBroadcast?.dismiss()

        alertInfoBroadcast = AlertDialog.Builder(this).create()
        val view = View.inflate(this, R.layout.info_pop_up_close, null)
        alertInfoBroadcast?.setView(view)

        alertInfoBroadcast?.setCancelable(false)


        val textView_info         = view.findViewById(R.id.textView_info) as TextView
        if (isVideoMode!!) {
            textView_info.text = "Video Title"
        }else{
            textView_info.text = "Audio Title"
        }
        val textView_details      = view.findViewById(R.id.textView_details) as TextView
        val textView_description_ = view.findViewById(R.id.textView_description_) as TextView

        val mTitle   = titleInput?.text.toString().trim()
        val description = descriptionInput?.text.toString().trim()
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




    /**
     * Switches the camera only when a front camera exists. Otherwise it posts a toast to the UI
     * thread.
     */
    private fun toggleCamera() {
        if(streamLib != null) {
            try {
                // -1 means no front camera was found.
                if (getFrontCameraId() == -1) {

                    mUIHandler.post(object : Runnable {
                        override fun run() {

                            displayMessage("Front camera is not available.", this@CaptureActivity)
                        }
                    })

                } else {
                    try {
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


    /**
     * Converts the display rotation into an ActivityInfo screen orientation, taking the device's
     * natural orientation into account. Example: rotation 90 with width greater than height is a
     * natural-portrait device turned sideways, which gives LANDSCAPE. Rotation 0 with width
     * greater than height is a natural-landscape device, which also gives LANDSCAPE.
     */
    private fun getScreenOrientation(): Int {
        val rotation = this.windowManager.defaultDisplay.rotation
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val orientation: Int
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                        || rotation == Surface.ROTATION_180) && height > width || (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {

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

    /**
     * Returns the index or id of the first front-facing camera, or -1.
     */
    private fun getFrontCameraId(): Int {
        // Below Android 5.1 the old Camera API gives indices. Newer versions read Camera2 ids and
        // parse them as integers.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            val ci = Camera.CameraInfo()
            for (i in 0 until Camera.getNumberOfCameras()) {
                Camera.getCameraInfo(i, ci)
                if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i
            }
        } else {
            try {
                val cManager = applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                val cameraIds = cManager.cameraIdList!!
                Log.e("TAG", "length : " + cameraIds.size)
                for (cid in cameraIds) {
                    val characteristics = cManager.getCameraCharacteristics(cid)
                    Log.e("TAG", "characteristics : " + characteristics)
                    val lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING)
                    // A non-numeric id throws, and the catch makes the method return -1.
                    if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) return cid.toInt()
                }
            } catch (e: Exception) {
            }
        }
        return -1 // No front-facing camera found
    }

    /**
     * Switches to the live layout once the encoder runs. It hides the setup controls, shows the
     * camera buttons for video, sets isStreamStarted, starts the ticker, and slides the panel away
     * after three seconds.
     */
    internal fun hideViewsWhenBroadCastStarted() {

        // Nothing is touched on a destroyed activity.
        if (isDestroyed) return
        progressDialog?.dismiss()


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

        // The only place where isStreamStarted becomes true.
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


        // Resolution and bitrate cannot be changed during a live broadcast.
        findViewById<RelativeLayout>(R.id.spinnerContent).visibility = View.GONE
        spinner_bitrate_layout!!.visibility = View.GONE

        // Saves the start time that the timer counts from, unless the timer already went on after
        // a network drop. Removing any pending run first keeps the timer runnable queued at most
        // once.
        if (!isEnterNetConnectionGone) {
            broadcastStartTime = System.currentTimeMillis()
            handler.removeCallbacks(timerRunnable)
            handler.postDelayed(timerRunnable, 1000L)
        }
        // Cleared so that the next start measures from a new time.
        isEnterNetConnectionGone = false
        if (audioBroadcast != null) {
            audioBroadcast!!.alpha = 1.0f
        }
        audioBroadcastContent!!.setBackgroundColor(resources.getColor(R.color.trans))

        // The title and description labels are filled from the title and description inputs.
        if (titleData != null) titleData!!.text = titleInput?.text.toString()

        if (descriptionData != null) descriptionData!!.text = descriptionInput?.text.toString()



        // The panel hides three seconds after the broadcast goes live.
        handler.postDelayed({
            if (linearLayout != null) {
                linearLayout!!.startAnimation(bottomDown)
            }
            if (linearLayout != null) {
                linearLayout!!.visibility = View.INVISIBLE
            }
            isViewFlagOn = false
        }, 3000)
    }

    /**
     * Back to setup. It shows the panel, restores the spinners for video, hides the live-only
     * controls, and resets the timers and the start button.
     */
    private fun hideViewWhenBroadcastNoStart() {

        findViewById<ImageView>(R.id.info).visibility = View.GONE

        // Resetting to index 2 fires the spinner listener if the index changes, which restores
        // 480p and its bitrate list.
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
        // Cleared so that onResume no longer treats a stop as pending.
        isStreamStopped = false
        if (startLive != null) startLive!!.setText("Start Broadcast")
        handler.removeCallbacks(timerRunnable)
        findViewById<TextView>(R.id.timerData).text = String.format("%02d:%02d:%02d", 0, 0, 0)
        findViewById<TextView>(R.id.audioTimer).text = String.format("%02d:%02d:%02d", 0, 0, 0)

        findViewById<TextView>(R.id.timerData).visibility = View.GONE
        findViewById<TextView>(R.id.audioTimer).visibility = View.GONE
    }

    /**
     * Failure cleanup. It ends the broadcast on the backend, releases the encoder, clears the
     * preview surface, resets to portrait and dismisses the progress dialog.
     */
    private fun releaseCamera() {
        var canvas: Canvas? = null

        try {
            StopBroadCastOnCallAsyncTask().execute()
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false

                // Drawing CLEAR over the whole canvas wipes the last preview frame.
                if (surface != null && surface!!.holder != null)
                    canvas = surface!!.holder?.lockCanvas()

                if (canvas != null) {
                    canvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR)
                }


                if (surface != null && surface!!.holder != null)
                    surface!!.holder?.unlockCanvasAndPost(canvas)
            }
        } catch (e: Exception) {
        }

        try {
            // Undoes the start button's orientation lock.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (progressDialog != null)
                progressDialog!!.dismiss()
        } catch (e: Exception) {
        }
    }

    /**
     * Handles one encoder event on the UI thread. Type 2 events update the statistics labels in
     * video mode. Any other type goes to NotificationRunnableUiTask, and its description is
     * toasted.
     */
    @SuppressLint("NewApi")
    inner class NotificationRunnable(val event: NanostreamEvent) : Runnable {

        override fun run() {

            var eventType = event.GetType()

            // Type 2 events carry the bitrate, buffer and quality statistics
            if (eventType != 2) {
                // runOnUiThread runs the task at once when already on the UI thread, so the layout
                // changes before the toast appears.
                try {
                    runOnUiThread(NotificationRunnableUiTask(this))
                } catch (e: Exception) {
                    Log.e("TAG", "NotificationRunnable: ${e.message}")
                }
                Toast.makeText(
                    applicationContext, event.GetDescription(), Toast.LENGTH_SHORT
                ).show()

            } else {
                // Statistics are shown only for video broadcasts.
                if (eventType != 0 && isVideoMode!!) {
                    // ConnectionSpeed Yellow/Red/Green
                    try {

                        // Example: a parameter of 1250000 gives 1250, shown as "1250kbps" in the
                        // fast colour. Values from 750 to 999 are medium, and below 750 slow.
                        var current_bitrate_var = event.GetParam1() / 1000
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
                        // Example: samples 5, 8, 10, 6 and 7 become 0.05 to 0.10. Their average,
                        // 0.072, is below 0.075, so the label reads "stable".
                        var buffer_fillness_var = event.GetParam2() / 100.0
                        val sampleCount = dataConnectionList.size
                        if (sampleCount < 5) {
                            dataConnectionList.add(buffer_fillness_var)
                        } else {
                            try {
                                dataConnectionList.removeAt(0)
                            } catch (e: Exception) {
                                Log.e("TAG", "rv list ${e.message}")
                            }
                            dataConnectionList.add(buffer_fillness_var)
                        }
                        try {
                            val list_size = dataConnectionList.size
                            buffer_fillness_var = 0.0
                            for (i in 0..list_size - 1) {
                                buffer_fillness_var += dataConnectionList[i]
                            }
                            buffer_fillness_var /= list_size
                        } catch (e: Exception) {
                        }
                        // A lost network overrides the averages.
                        if (isInternetConnectionGone) {
                            connection_status = "No connection"
                            textView_connection?.setTextColor(speed_low!!)
                        } else if (buffer_fillness_var < BUFFER_FILLNESS_MEDIUM_THRESHOLD) {
                            connection_status = "stable"
                            textView_connection?.setTextColor(speed_high!!)
                        } else if (buffer_fillness_var >= BUFFER_FILLNESS_BAD_THRESHOLD) {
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
                        // Averaged with whole-number division. Example: 400, 450, 520, 600 and 630
                        // sum to 2600, an average of 520, so the label reads "good".
                        var video_quality_var = event.GetParam3() / 1000
                        val sampleCount = dataQualityList.size
                        if (sampleCount < 5) {
                            dataQualityList.add(video_quality_var)
                        } else {
                            try {
                                dataQualityList.removeAt(0)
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

    /**
     * The UI part of a non-statistics encoder event. A status event (type 0) shows the streaming
     * state once the encoder runs, and the "Broadcast has ended" state once it has stopped. An
     * error event (type 3), such as the encoder refusing the licence, stops the broadcast
     * (broadcasts/stop) after the encoder call that raised it has returned. NotificationRunnable
     * toasts the event's description.
     */
    inner class NotificationRunnableUiTask(private val notificationRunnable: NotificationRunnable) : Runnable {

        override fun run() {
            val event = notificationRunnable.event
            if (event.GetType() == 3) {
                handler.post {
                    if (isStreamStarted!!) {
                        displayUI()
                        customBroadcastDialog()
                    }
                    // releaseCamera also sends the on-call stop, so an encoder error ends the
                    // broadcast on the backend as well.
                    if (streamLib != null) releaseCamera()
                }
            } else if (event.GetType() == 0 && streamLib != null) {
                if (streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
                    hideViewsWhenBroadCastStarted()
                    orientationListener?.enable()
                } else if (streamLib!!.hasState(nanoStream.EncoderState.STOPPED) && !isFinishing) {
                    displayUI()
                    customBroadcastDialog()
                }
            }
        }
    }

    /**
     * Handles tap-to-focus and long-press focus lock on the preview. The other gestures are not
     * handled.
     */
    private inner class GestureListener : GestureDetector.OnGestureListener {

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            if (streamLib != null) {
                // Sets a 300 by 300 focus area at the tap point, passing the surface size along
                // with the coordinates.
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

        override fun onLongPress(e: MotionEvent) {
            if (streamLib != null) {
                // Same area as a tap, but locked instead of a one-time focus.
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
     * Fetches the per-user RTMP server and stream key, with the auth token in a header.
     * initStreamLib reads serverUrl and streamName when it builds, so the per-user values take
     * effect only if this has succeeded before a start.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GetRtMpUrlAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var res = "-1"
            try {
                res = CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.rtMpUrl, params[0])

            } catch (i :Exception){}
            return res
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // Empty or failed responses leave the current values untouched.
                if (!result.equals("-1", ignoreCase = true) && !result.equals("", ignoreCase = true)) {


                    val res = JSONObject(result)
                    val summary =  res.getJSONObject("summary")
                    val errorId = summary.getString("id")
                    val errorMsg = summary.getString("description")
                    if (errorId.equals("1", true)) {
                         streamName = res.getJSONObject("data").getString("streamKey")
                         serverUrl = res.getJSONObject("data").getString("rtmpServerUrl")
                    }else if(errorId.equals("10", true)){
                        displayMessage(errorMsg, this@CaptureActivity)
                        setEmptyData(myPreferences)
                    }


                }
            }catch (s :Exception){}
        }
    }




    /**
     * Silent stop used for temporary interruptions, restarts and failures. It shows no progress
     * dialog, posts the stop with broadcast_id, and releases the encoder in finally whatever the
     * response.
     */
    @SuppressLint("StaticFieldLeak")
    internal inner class StopBroadCastOnCallAsyncTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // The ticker is paused here only if connectivity had returned during the broadcast.
            if(isEnterNetConnectionGone)
                handler.removeCallbacks(timerRunnable)
        }

        override fun doInBackground(vararg params: String): String {
            var res = "-1"
            try {
                res = CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.stopBroadCast(), CommonApiConfig.requestBody
                        .addFormDataPart("id", broadcast_id)
                        .build()
                )

            } catch (i :Exception){}
            return res
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {

                if (!result.equals("-1", ignoreCase = true)) {
                    val res = JSONObject(result)
                    val errorId = res.getJSONObject("summary").getString("id")
                    // On success the encoder is stopped and released, and its recording is
                    // deleted.
                    if (errorId.equals("1", ignoreCase = true)) {
                        isStreamStarted = false
                        toggleStreaming()
                        if(streamLib!=null) {
                            streamLib!!.release()
                            streamLib = null
                        }
                        deleteFile()

                    }else{
                        // Other ids show an error only outside a temporary interruption.
                        if(!isBroadcastContinue!!)
                            displayError(this@CaptureActivity)
                    }
                }
            }catch (s :Exception){
                if(progressDialog!=null)
                    progressDialog!!.dismiss()
                if(!isBroadcastContinue!!)
                    displayError(this@CaptureActivity)
            } finally {
                // Runs on every outcome, so this task always ends with the encoder released and
                // streamLib null.
                if(streamLib!=null) {
                    streamLib!!.release()
                    streamLib = null
                }
            }

        }
    }


    /**
     * Runs toggleCamera on a background thread. Its errors are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ToggleCameraAsync : AsyncTask<String, String, Void>() {

        override fun doInBackground(vararg params: String): Void? {
            try {

            toggleCamera()
        } catch (i :Exception){
            }
            return null
        }

    }
}
