package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.location.LocationManager
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.view.animation.Animation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvazo.capture.view.StreamPreview

import io.nlopez.smartlocation.OnLocationUpdatedListener

import net.lanvarel.nanoStream.streamer.AdaptiveBitrateControlSettings
import net.lanvarel.nanoStream.streamer.NanostreamEventListener

/**
 * Lint's SetTextI18n warning is suppressed for the whole activity, so setText calls here with
 * literal or concatenated text raise no warning.
 */
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {

    private var mCountryName: String? = null
    private var mCountryCode: String? = null
    private var mRegion: String? = null
    private var mCity: String? = null
    /**
     * Coordinates are kept as nullable strings, not numbers, and start as null.
     */
    private var mLat: String? = null
    private var mLon: String? = null

    private var isStartStopClicked = false

    private var orientation: CustomOrientationEventListener? = null

    /**
     * Nullable Boolean has three states; null is distinct from false until a value is assigned.
     */
    private var isViewFlagOn: Boolean? = null


    private var surface: StreamPreview? = null
    private var myBitrateAdapter: MyBitrateAdapter? = null
    /**
     * Internal rather than private, so other code in this module can read and replace these
     * settings.
     */
    internal var abcSettings: AdaptiveBitrateControlSettings? = null


    private var comingFrom: Int? = null
    private var locationManager: LocationManager? = null
    var title_value: String? = null
    private var videoResolution_value: String? = null
    private var textView_connection: TextView? = null
    private var textView_quality: TextView? = null
    private var textView_up_link: TextView? = null
    private var titleData: TextView? = null

    private var authKey: String? = null
    private var audio_video: String? = null
    private var isAudioVideo: Boolean? = null

    private var bottomDown: Animation? = null

    private var linearLayout: LinearLayout? = null

    private var progressDialog: ProgressDialog? = null

    private var email: AppCompatEditText? = null
    private var password: AppCompatEditText? = null

    private var speed_high: Int? = null
    private var speed_medium: Int? = null
    private var speed_low: Int? = null

    private var relative_layout_up_link: RelativeLayout? = null
    private var isStreamStoped: Boolean? = null
}
