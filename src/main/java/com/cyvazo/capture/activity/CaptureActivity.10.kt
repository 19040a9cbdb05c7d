package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.pm.ActivityInfo
import android.os.AsyncTask
import android.os.Handler
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.widget.Toast
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import io.nlopez.smartlocation.OnLocationUpdatedListener
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.Resolution
import net.lanvarel.nanoStream.streamer.nanoStream
import org.json.JSONObject

/**
 * The companion values are shared by every instance of this activity. The default resolution is
 * 1080 wide by 1920 high.
 */
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {

   companion object {
        var videoResolution: Resolution = Resolution(1080, 1920)
        var usedVideoResolution: Resolution? = null

    }
    /**
     * These nullable Booleans are read with `!!`, which throws while they are unset. Inside the
     * task bodies that exception lands in the surrounding catch.
     */
    var isShouldStop: Boolean? =null

    lateinit var myPreferences: MyPreferences
    var email: AppCompatEditText?= null
    private var password: AppCompatEditText? = null
    var progressDialog: ProgressDialog? =null
    private var streamLib: nanoStream? = null
    private var serverUrl: String = ""
    private var streamName: String = ""
    private var streamVideo: Boolean = false
    private var streamAudio : Boolean = false
    private var broadcast_id :String?=null
    private var isStreamStarted : Boolean?=null
    private val handler: Handler?=null
    private var authKey :String?=null
    private var isBroadcastContinue :Boolean?= null
    var isAudioVideo :Boolean?= null
    private var audio_video :String?=null
    private  var mLat :String?=null
    private  var mLon :String?=null
    private  var mCity :String?=null
    private  var mRegion :String?=null
    private  var mCountryName :String?=null
    private  var mCountryCode :String?=null
    private var videoResolution_value: String?=null
    private var selectedVBitrate: String?=null
    private var isEnterNetConnectionGone :Boolean = false

    @SuppressLint("StaticFieldLeak")
    private inner class GetRtMpUrlAsyncTask : AsyncTask<String, Void, String>() {

        override// Do my network task here, pass in the string result to onPostExecute
        fun doInBackground(vararg params: String): String {
            // The "-1" sentinel stands for "no response". It is returned whenever the request
            // throws, and onPostExecute checks for it before parsing.
            var res = "-1"
            try {
                res = CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.rtMpUrl, params[0])

            } catch (i :Exception){}
            return res
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // The body is parsed only when a real response arrived, meaning neither the "-1"
                // sentinel nor an empty string.
                if (!result.equals("-1", ignoreCase = true) && !result.equals("", ignoreCase = true)) {


                    val res = JSONObject(result)
                    val resSummery =  res.getJSONObject("summary")
                    val errorId = resSummery.getString("id")
                    val errorMsg = resSummery.getString("description")
                    // A summary id of "1" means success. The stream key and RTMP server URL are
                    // then kept for the streamer. An id of "10" shows the server message and
                    // clears the stored preferences.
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

    @SuppressLint("StaticFieldLeak")
    private inner class StartBroadCastAsyncTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            if (!this@CaptureActivity.isDestroyed)
                progressDialog?.show()
        }

        override// Do my network task here, pass in the string result to onPostExecute
        fun doInBackground(vararg params: String): String {
            var res = "-1"
            try {

                // If the field is null, `email?.text.toString()` yields the text "null", so the
                // "null" check also covers a missing field. A blank or "null" title becomes
                // "Untitled-" plus the formatted current date.
                if (!(email?.text.toString().trim() != "" && !email?.text.toString().trim().equals("null", ignoreCase = true)))
                    try {
                        title_value = "Untitled-" + CommonApiConfig.getDate(System.currentTimeMillis())
                    } catch (j :Exception){
                        title_value = "Untitled-*datetime*"
                    }
                else
                    title_value = email?.text.toString()

                // The audio/video request also sends resolution and bitrate, while the other
                // request omits them. Both send startTime and endTime as the same current
                // timestamp.
                if(isAudioVideo!!){
                    // If authKey or isAudioVideo is unset, `!!` throws. The catch below then
                    // returns "-1".
                    res = CommonApiConfig.getInstance(authKey!!, true)
                            .getResFromUrlOkHttpPost(CommonApiConfig.startBroadCast(), CommonApiConfig.requestBody
                                    .addFormDataPart("title", title_value)
                                    .addFormDataPart("description", password?.text.toString())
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
                    res = CommonApiConfig.getInstance(authKey!!, true)
                            .getResFromUrlOkHttpPost(CommonApiConfig.startBroadCast(), CommonApiConfig.requestBody
                                    .addFormDataPart("title", title_value)
                                    .addFormDataPart("description", password?.text.toString())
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
        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                if (result.equals("-1", ignoreCase = true) && result.equals("", ignoreCase = true)) {
                    progressDialog?.dismiss()
                    displayError(this@CaptureActivity)

                }else {
                    val res = JSONObject(result)

                    // The defaults of "0" make a response without a summary id fall through to the
                    // else branch.
                    var errorId = "0"
                    var errorMsg = "0"
                    try {
                        errorId = res.getJSONObject("summary").getString("id")
                    }catch (h :Exception){}
                    try {
                        errorMsg = res.getJSONObject("summary").getString("description")
                    }catch (h :Exception){}


                    when {

                        errorId.equals("1") -> {
                            if(streamName!=null) {
                                broadcast_id  = res.getJSONObject("data").getString("id")
                                // Both tracks start enabled, and the "audio" videoType then
                                // switches video off.
                                streamVideo = true
                                streamAudio = true
                                if(audio_video.equals("audio", true)){
                                    streamVideo = false
                                }
                                // Any earlier streamer is released and dropped before initBintu
                                // builds a new one. This keeps a single streamer instance alive.
                                if(streamLib!=null){
                                    streamLib!!.release()
                                    streamLib = null
                                }
                                initBintu()

                            }

                        }

                        errorId.equals("28", true) -> {
                            Toast.makeText(this@CaptureActivity, errorMsg, Toast.LENGTH_LONG).show()
                            // Error "28" forces the screen back to portrait before the dialog
                            // closes.
                            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            progressDialog?.dismiss()
                        }

                        errorId.equals("6", true) -> try{
                            Toast.makeText(this@CaptureActivity, errorMsg, Toast.LENGTH_SHORT).show()
                            progressDialog?.dismiss()
                        } catch (g:Exception ){}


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


    @SuppressLint("StaticFieldLeak")
    inner class StopBroadCastAsyncTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            try{
                handler!!.removeCallbacks(mRunnablea)
                // The dialog stays hidden only for a continue-broadcast stop that has not been
                // asked to stop. Every other stop shows it.
                if(!(isBroadcastContinue!!&&!isShouldStop!!))
                    if (progressDialog != null)
                        progressDialog?.show()
            } catch (g:Exception ){}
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
                // On the continue-broadcast path the server reply is ignored. Only the local
                // streamer is released, so it can be created again later.
                if(isBroadcastContinue!!&&!isShouldStop!!){
                    if (streamLib != null) {
                        streamLib!!.release()
                        streamLib = null
                        isStreamStarted = false
                    }
                }else{

                    // A reply of "-1" falls to the else below, where the error is shown only
                    // outside continue mode.
                    if (!result.equals("-1", ignoreCase = true)) {
                        val res = JSONObject(result)

                        val errorId = res.getJSONObject("summary").getString("id")

                        if (errorId.equals("1", ignoreCase = true)) {
                            isStreamStarted = false
                            // toggleStreaming runs only while the activity is alive, because it
                            // works on the activity's views and streamer.
                            if(!this@CaptureActivity.isDestroyed) {
                                toggleStreaming()
                                if (handler != null)
                                    handler.postDelayed({
                                        progressDialog?.dismiss()
                                    }, 1000)

                            }
                        } else if(errorId.equals("10", true)){
                            try{Toast.makeText(this@CaptureActivity, res.getJSONObject("summary").getString("description"), Toast.LENGTH_SHORT).show()
                                setEmptyData(myPreferences)
                            } catch (g:Exception ){}

                        }

                    }else{
                        if(!isBroadcastContinue!!)
                            displayError(this@CaptureActivity)
                    }
                }
            }catch (s :Exception){
                // A parse failure always closes the dialog, but the error message is suppressed in
                // continue mode.
                if(progressDialog!=null)
                    progressDialog!!.dismiss()
                if(!isBroadcastContinue!!){
                    displayError(this@CaptureActivity)
                }
            }

        }
    }




    /**
     * This stop is used when streaming is interrupted, for example by a call. It tears down the
     * streamer whatever the server answers.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class StopBroadCastONCALLAsyncTask : AsyncTask<String, Void, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Pending callbacks are removed only when this stop was entered because the network
            // connection was lost.
            if(isEnterNetConnectionGone)
                handler!!.removeCallbacks(mRunnablea)
        }

        override// Do my network task here, pass in the string result to onPostExecute
        fun doInBackground(vararg params: String): String {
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
                    if (errorId.equals("1", ignoreCase = true)) {
                        isStreamStarted = false
                        // toggleStreaming runs before release, so streaming is switched off while
                        // streamLib still exists.
                        toggleStreaming()
                        if(streamLib!=null) {
                            streamLib!!.release()
                            streamLib = null
                        }
                        // The file is deleted only after the server confirms the stop.
                        deleteFile()

                    }else{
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
                // The finally block releases the streamer even on a failed parse or a non-success
                // id. The success branch already nulls streamLib, so it is not released twice.
                if(streamLib!=null) {
                    streamLib!!.release()
                    streamLib = null
                }
            }

        }
    }


    @SuppressLint("StaticFieldLeak")
    private inner class ToggleCameraAsync : AsyncTask<String, String, Void>() {

        /**
         * toggleCamera runs on the background thread, and any exception it throws is swallowed.
         */
        override fun doInBackground(vararg params: String): Void? {
            try {

            toggleCamera()
        } catch (i :Exception){
            }
            return null
        }

    }

}
