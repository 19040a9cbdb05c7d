package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Environment
import android.support.graphics.drawable.VectorDrawableCompat
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.view.StreamPreview

import io.nlopez.smartlocation.OnLocationUpdatedListener

import java.io.File

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings
import net.lanvarel.nanoStream.streamer.AspectRatio
import net.lanvarel.nanoStream.streamer.AudioSettings
import net.lanvarel.nanoStream.streamer.Logging
import net.lanvarel.nanoStream.streamer.NanostreamEvent
import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.NanostreamException
import net.lanvarel.nanoStream.streamer.Resolution
import net.lanvarel.nanoStream.streamer.Rotation
import net.lanvarel.nanoStream.streamer.VideoSettings
import net.lanvarel.nanoStream.streamer.nanoResults
import net.lanvarel.nanoStream.streamer.nanoStream
import net.lanvarel.nanoStream.streamer.nanoStreamSettings

@Suppress("DEPRECATION", "UNUSED_VARIABLE")
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener,
        View.OnTouchListener {

    // settings for streaming
    private var serverUrl: String = ""
    private var streamName: String = ""
    private val authUser: String = ""
    private val authPassword: String = ""

    private val sendRtmp: Boolean = true
    private var recordMp4: Boolean = false
    private var mp4FilePath = ""
    private var streamVideo: Boolean = false
    private var streamAudio: Boolean = false

    // adaptive bitrate control
    private val abcMode: AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode = AdaptiveBitrateControlSettings.AdaptiveBitrateControlMode.Off
    private var abcSettings: AdaptiveBitrateControlSettings? = null
    // logging settings

    private var logSettings: Logging.LogSettings? = null

    // video settings
    private var videoBitrate: Int = 0
    private val videoFramerate: Int
    private val videoKeyFrameInterval: Int
    private val videoSourceType: nanoStream.VideoSourceType
    private val useAutoFocus: Boolean
    private var videoAspectRatio: AspectRatio? = null

    private var useTorch: Boolean = false

    // audio settings
    private val audioChannels: Int
    private val audioBitrate: Int
    private val audioSamplerate: Int

    // activity
    private var prevRotation: Rotation? = null
    private var streamRotation: Rotation? = null
    private var surface: StreamPreview? = null

    // Icon for Torch
    private var ic_flash_new_on_svg: VectorDrawableCompat? = null
    private var ic_flash_new_off_svg: VectorDrawableCompat? = null
    private var streamLib: nanoStream? = null
    var isStreamStarted: Boolean? = null
        private set
    private var gestureDetector: GestureDetector? = null
    var comingFrom: Int? = null
    private var mZoomRatios: List<Int>? = null
    private var isStartStopClicked: Boolean = false
    private var rotateCameraValue: Int = 0
    private var isBroadcastContinue: Boolean? = null

    private var scaleGestureDetector: ScaleGestureDetector? = null

    private inner class ScaleGestureListener : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Pinches are ignored when the camera has no zoom.
            if (streamLib != null && streamLib!!.hasZoom()) {
                pinch2Zoom(detector.scaleFactor)
            }
            return true
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class CamerainitAsync : AsyncTask<String, String, Void>() {
        override fun doInBackground(vararg params: String): Void? {
            // doInBackground only posts the runnable back to the UI thread, so the runnable's work
            // runs on the main thread, not on the pool thread.
            runOnUiThread(runnable)
            return null
        }
    }

    val runnable: Runnable

    override fun onRestart() {
        super.onRestart()
        // Throws if isBroadcastContinue is still null. The rest only runs when the broadcast is
        // not continuing and the URL or stream name is missing.
        if (!isBroadcastContinue!!) {
            if (serverUrl.length == 0 || streamName.length == 0) {
                // After a start/stop click the library is released and the screen closes.
                // comingFrom 1 or 2 returns RESULT_OK to the caller; any other value opens the
                // dashboard. Without a click, the RTMP URL is fetched again.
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
                        val intent = Intent(this, DashBoardActivity::class.java)
                        startActivity(intent)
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
        // initStreamLib_async builds a new instance on the next start.
        if (!isBroadcastContinue!!) {
            if (streamLib != null) {
                streamLib!!.release()
                streamLib = null
                isStreamStarted = false
            }
        }
    }

    override fun onNanostreamEvent(event: NanostreamEvent?) {
        // The event is handled on the UI thread. A null event throws here.
        runOnUiThread(NotificationRunable(event!!))
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (gestureDetector != null) {
            gestureDetector!!.onTouchEvent(event)
        }
        if (scaleGestureDetector != null) {
            scaleGestureDetector!!.onTouchEvent(event)
        }
        // Always consumes the touch, after both detectors have seen it.
        return true
    }

    /*Runs the camera init runnable through an AsyncTask*/
    private fun initBintu() {
        CamerainitAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun configureNanostreamSettings(): nanoStreamSettings {
        // setup recording to MP4 file (optional)

        if (recordMp4) {
            var file: File
            var success = true
            try {
                val path = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                val outputDir = File(path, "FullStreamer")
                // If the folder cannot be made or any exception occurs, recording is switched off
                // instead of failing the setup.
                if (!outputDir.exists()) {
                    success = outputDir.mkdirs()
                }
                if (success) {
                    file = File(outputDir, "Test.mp4")
                    // Existing files are never overwritten: Test.mp4, then Test_1.mp4, Test_2.mp4
                    // and so on.
                    var i = 1
                    while (file.exists()) {
                        file = File(outputDir, "Test_$i.mp4")
                        i++
                    }

                    mp4FilePath = file.absolutePath
                } else {
                    recordMp4 = false
                }
            } catch (ex: Exception) {
                recordMp4 = false
            }

        }

        // choose adaptive bitrate control mode
        abcSettings = AdaptiveBitrateControlSettings(abcMode)
        if (abcSettings != null) {
            // The adaptive ceiling is 1.5 times the video bitrate, e.g. 2,000,000 gives 3,000,000.
            abcSettings!!.SetMaximumBitrate((videoBitrate * 1.5).toInt())
        }

        // configure logging
        logSettings = Logging.LogSettings(Logging.LogLevel.ERROR, 0)

        // configure video settings
        val vs = VideoSettings()

        vs.setBitrate(videoBitrate)
        vs.setFrameRate(videoFramerate)
        vs.resolution = videoResolution

        vs.videoSourceType
        vs.videoSourceType = videoSourceType

        vs.aspectRatio = videoAspectRatio

        vs.keyFrameInterval = videoKeyFrameInterval
        vs.useAutoFocus = useAutoFocus

        vs.useTorch = useTorch

        // configure audio settings

        val `as` = AudioSettings()
        `as`.setBitrate(audioBitrate)
        `as`.setChannels(audioChannels)
        `as`.setSamplerate(audioSamplerate)

        // build up nanoStream configuration
        val config = nanoStreamSettings()

        // configure video stream
        config.setVideoSettings(vs)
        config.setHaveVideo(streamVideo)
        // Throws if the preview view is not yet assigned.
        config.setPreviewHolder(surface!!.holder)

        // configure audio stream
        config.setAudioSettings(`as`)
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
        config.setRecordMp4(recordMp4)
        return config
    }

    /*Init the StreamLib*/
    @SuppressLint("SourceLockedOrientationActivity")
    private fun initStreamLib_async() {
        // Setup only happens while no instance exists; calling again with a live instance does
        // nothing, not even toggling.
        if (streamLib == null) {
            try {
                streamLib = nanoStream(this.configureNanostreamSettings())
                // skipped when the nanoStream instance could not be created or the video source is not supported
                if (streamLib != null && streamLib!!.videoSourceFormat != null) {
                    // Records the size the camera actually delivers, which can differ from the
                    // requested videoResolution.
                    usedVideoResolution = Resolution(
                            streamLib!!.videoSourceFormat.width,
                            streamLib!!.videoSourceFormat.height)

                    try {
                        val surfaceViewWidth = surface?.width
                        val surfaceViewHeight = surface?.height

                        val vWidth = streamLib!!.videoSourceFormat.width
                        val vHeight = streamLib!!.videoSourceFormat.height

                        // The side with the smaller view-to-source ratio limits the preview, and
                        // the other side is derived from it through the source proportions.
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
                streamLib!!.setDeviceProperties(CaptureApplication.getDeviceProperties())

                val orientation = this.resources.configuration.orientation
                // Locks the activity to the orientation it had at setup. Portrait rotates preview
                // and stream by 90, landscape by 0.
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
                // Zoom ratios are only read when video is streamed. Otherwise mZoomRatios stays
                // null and pinch2Zoom does nothing.
                if (streamVideo) {

                    mZoomRatios = streamLib!!.zoomRatios


                }

            }
            // The detectors are created once and kept across re-initialisations.
            if (!(scaleGestureDetector != null)) {
                scaleGestureDetector = ScaleGestureDetector(this, ScaleGestureListener())
            }
            if (!(gestureDetector != null)) {
                gestureDetector = GestureDetector(this, GestureListener())
            }
            // Setup ends by starting the stream at once.
            toggleStreaming()
        }
    }

    /*Toggle the camera streaming*/
    fun toggleStreaming() {
        // With no instance, the user is told and nothing else happens.
        if (streamLib == null) {
            Toast.makeText(applicationContext,
                    "nanoStream failed to initialize", Toast.LENGTH_LONG).show()
            return
        }

        // start streaming
        if (!streamLib!!.hasState(nanoStream.EncoderState.RUNNING)) {
            // A STOPPED or CREATED encoder must be initialised again before start(). If that
            // fails, the camera is released and start() is not attempted.
            if (streamLib!!.hasState(nanoStream.EncoderState.STOPPED) // streaming was stopped before
                    || streamLib!!.hasState(nanoStream.EncoderState.CREATED)) // initialization failed before
            {
                try {
                    streamLib!!.init()
                } catch (en: NanostreamException) {
                    Toast.makeText(applicationContext, en.toString(), Toast.LENGTH_LONG).show()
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
                releaseCamera()
            } catch (e: Exception) {
            }

        } else
        {// stop streaming
            // A RUNNING encoder is stopped, so each call flips between streaming and not
            // streaming.
            streamLib!!.stop()
        }
    }

    // handle camera switch button (front/back) click
    fun flipCamera() {
        if (streamLib != null) {
            // The camera only switches when rotateCameraValue is odd; even values leave the camera
            // unchanged.
            if (rotateCameraValue % 2 != 0)
            {
                try {
                    streamLib!!.rotateCamera()
                } catch (e: NanostreamException) {
                    try {
                        // For code 20 the library's own description is shown; every other code
                        // shows the exception message.
                        if (e.code == 20) {
                            Toast.makeText(applicationContext, nanoResults.GetDescription(20), Toast.LENGTH_LONG).show()
                        } else
                            Toast.makeText(applicationContext, e.message,
                                    Toast.LENGTH_LONG).show()
                    } catch (iex: Exception) {
                    }

                }

            }
        }
    }

    fun toggleTorchlight() {
        try {
            if (streamLib != null) {
                // The icon is chosen from the state read back after toggling, so it shows what the
                // device reports, not what was requested.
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

    /*
   *
   * Method to setup the Zoom function on Camera
   * */
    fun pinch2Zoom(scaleFactor: Float) {
        // Zoom ratios are in hundredths, so 150 means 1.5x. Example: at step 2 with ratio 150 and
        // scaleFactor 1.1 the target is 1.65, and the forward loop picks the first step whose
        // ratio is at least 1.65. Nothing changes unless the scaled value is above 1.
        if (streamLib!!.hasZoom() && mZoomRatios != null) {
            val step = streamLib!!.zoom
            var currentZoom = mZoomRatios!![step] / 100f

            // calculate pinch operation
            currentZoom *= scaleFactor

            // maximum/minimum pinch detected -> zoom in/out
            if (currentZoom > 1f) {
                // loop with current zoom step forward/backward until zoom is changed
                if (scaleFactor > 1) {

                    for (i in step..mZoomRatios!!.size - 1) {
                        val zoomRatio: Double
                        zoomRatio = mZoomRatios!![i] / 100.0
                        if (zoomRatio >= currentZoom) {
                            streamLib!!.zoom = i
                            break
                        }
                    }
                } else {

                    // Walks back toward lower steps and stops at index 1, so this loop never
                    // selects step 0.
                    for (i in step downTo 1) {
                        val zoomRatio: Double
                        zoomRatio = mZoomRatios!![i] / 100.0
                        if (zoomRatio <= currentZoom) {
                            streamLib!!.zoom = i
                            break
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by all instances of this activity; it is the size requested from the library.
         */
        var videoResolution: Resolution = Resolution("1280x720")

        var usedVideoResolution: Resolution? = null
    }




}
