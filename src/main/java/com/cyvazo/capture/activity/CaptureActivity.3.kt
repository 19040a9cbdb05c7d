package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.widget.AppCompatEditText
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

import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.view.StreamPreview

import io.nlopez.smartlocation.OnLocationUpdatedListener
import java.util.ArrayList

import net.lanvarel.nanoStream.streamer.NanostreamEventListener
import net.lanvarel.nanoStream.streamer.Resolution
import net.lanvarel.nanoStream.streamer.RotationHelper

/**
 * Capture screen: sets up the camera preview and broadcast info views, the resolution and bitrate
 * pickers, and starts location and RTMP URL loading once permissions allow.
 */
@SuppressLint("SetTextI18n")
class CaptureActivity : Activity(), NanostreamEventListener, OnLocationUpdatedListener, View.OnTouchListener {
    private var startLive: Button? = null
    private var spinner_bitrate : Spinner? = null
    private var descriptionData :TextView? = null
    var titleData :TextView? = null
    private var relative_layout_up_link: RelativeLayout? = null
    private var textView_up_link: TextView? = null
    private var textView_connection: TextView? = null
    private var textView_quality: TextView? = null
    private var descTIP : TextInputLayout? = null
    private var titleTIP : TextInputLayout? = null
    private var Enter_Audio_Title: String? = null
    private var Enter_Video_Title:String? = null
    private var serverUrl: String = ""
    private var streamName: String = ""
    private var recordMp4: Boolean = false
    private var locationCheck: Boolean = false
    private var phonePermission:Boolean = false
    private var streamVideo: Boolean = false
    private var streamAudio: Boolean = false
    private var mLat: String? = null
    private var mLon: String? = null
    private var mCity: String? = null
    private var mCountryName: String? = null
    private var mCountryCode:String? = null
    private var linearLayout: LinearLayout? = null
    private var authKey: String? = null
    private var rotateCamera: ImageView? = null
    private var audioImage: ImageView? = null
    private var videoImage: ImageView? = null
    private var locationManager: LocationManager? = null
    private var speed_high: Int? = null
    private var speed_medium: Int? = null
    private var speed_low: Int? = null
    var comingFrom:Int?=null
    var progressDialog:ProgressDialog? = null
    private var mRegion: String? = null
    var myPreferences: MyPreferences? = null
    var email: AppCompatEditText? = null
    private var password: AppCompatEditText? = null
    private var closePage: ImageView? = null
    private var bottomUp: Animation? = null
    private var bottomDown: Animation? = null
    private var surface: StreamPreview? = null
    private var surfaceCover: RelativeLayout? = null
    private var appPermissions:CheckAppPermissions? = null
    private var audioBroadcast:ImageView? = null
    private var audioBroadcastContent: RelativeLayout? = null
    private var ic_flash_new_on_svg: VectorDrawableCompat? = null
    private var ic_flash_new_off_svg: VectorDrawableCompat? = null
    private var orientation: CustomOrientationEventListener? =null
    private var isDefaultOrientationLandscape = false
    private var videoBitrate = 0
    private var myBitrateAdapter: MyBitrateAdapter? = null
    private var spinner_bitrate_layout: RelativeLayout? = null
    private var videoResolution_value: String? = null
    private var selectedVBitrate: String? = null

    companion object {
        /**
         * Current resolution setting
         */
        var videoResolution: Resolution = Resolution(768, 432)

        var usedVideoResolution: Resolution? = null
    }
    /**
     * The order matters because the spinner position indexes this list and is also passed to
     * getBitrate.
     */
    private val dataBitrateList: MutableList<String> = ArrayList()

    @SuppressLint("ClickableViewAccessibility", "ResourceType")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window
        // Keeps the display awake during capture and hides the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_camera_optimized)
        startLive = findViewById(R.id.startLive) as Button
        descriptionData =findViewById(R.id.descriptionData) as TextView
        titleData = findViewById(R.id.titleData) as TextView
        Font.Lato_Regular.apply(this,titleData)
        Font.Lato_Regular.apply(this,descriptionData)

        val mActivity: CaptureActivity = this@CaptureActivity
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
        password = findViewById(R.id.password) as AppCompatEditText
        email = findViewById(R.id.email) as AppCompatEditText
        Font.Lato_Regular.apply(this, password)
        Font.Lato_Regular.apply(this, email)

        // Get color from resource for usage in EditText
        val color = mActivity.getResources().getColor(R.color.white)

        titleTIP?.setHintTextAppearance(color)
        descTIP?.setHintTextAppearance(color)
        val colorStateList = ColorStateList.valueOf(color)
        email?.setSupportBackgroundTintList(colorStateList)
        password?.setSupportBackgroundTintList(colorStateList)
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
        // Touches on the video preview and on the audio-only content both go to this activity's
        // onTouch.
        surface?.setOnTouchListener(this)
        audioBroadcastContent?.setOnTouchListener(this)

        myPreferences = MyPreferences.instance(mActivity)
        val data = myPreferences?.getUserAuthToken()
        // Throws if no auth token is stored or myPreferences is null, so the screen cannot open
        // without a token.
        authKey = data!!
        try {
            // A missing extra gives 0. The catch sets 1 only if reading the intent throws.
            val position = mActivity.getIntent()
            comingFrom = position.getIntExtra("comingFrom", 0)
        } catch (Ex: Exception) {
            comingFrom = 1
        }
        Enter_Audio_Title = mActivity.getResources().getString(R.string.Enter_Audio_Title);
        Enter_Video_Title = mActivity.getResources().getString(R.string.Enter_Video_Title);
        mLat = myPreferences?.getFc_lat()
        mLon = myPreferences?.getFc_lng()
        mCity = myPreferences?.getFc_cityName()
        mCountryName = myPreferences?.getFc_countryName()
        mCountryCode = myPreferences?.getFc_cCode()
        mRegion = myPreferences?.getFc_stateName()
        // Cannot be dismissed by the user, so it stays until the code closes it.
        progressDialog = ProgressDialog(this@CaptureActivity)
        progressDialog?.setCancelable(false)
        progressDialog?.setMessage("Loading...")

        serverUrl = CommonApiConfig.SERVER_URL
        streamName = CommonApiConfig.STREAM_NAME

// Runtime permissions are only requested from Android M on
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below M, permissions are granted at install, so loading starts immediately.
            locationData()
            getRtmpUrl()
        } else {
            appPermissions = CheckAppPermissions(this@CaptureActivity)
            // Each enabled flag adds its own check. The OR keeps any earlier miss, so one missing
            // permission is enough to trigger the request.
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
                permissionsMissing = permissionsMissing or !appPermissions!!.checkcLocation()
            }
            if (phonePermission) {
                permissionsMissing = permissionsMissing or !appPermissions!!.readPhone()
            }
            if (permissionsMissing) {
                // Location and RTMP URL loading do not start on this path.
                appPermissions!!.requestMissingPermissions()
            } else {
                // All needed permissions are held, so loading starts at once.
                locationData()
                getRtmpUrl()
            }
        }
// Check if natural orientation is landscape or portrait
        isDefaultOrientationLandscape =
            RotationHelper.getDeviceDefaultOrientation(this) == Configuration.ORIENTATION_LANDSCAPE

        // The listener starts disabled and sends no orientation events until it is enabled.
        orientation = CustomOrientationEventListener(this,2)
        orientation!!.disable()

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
        val images = VectorDrawableCompat.create(
            resources, R.drawable.ic_shape_close_white_svg, theme
        )
        closePage?.setImageDrawable(images)

        // Info button image
        val ic_info = VectorDrawableCompat.create(
            resources,
            R.drawable.ic_info,
            theme
        )
        val info = findViewById<ImageView>(R.id.info)
        info?.setImageDrawable(ic_info)
        findViewById<LinearLayout>(R.id.videoSelection).setOnClickListener(onClickListener)
        findViewById<LinearLayout>(R.id.audioSelection).setOnClickListener(onClickListener)
        audioImage?.setOnClickListener(onClickListener)
        videoImage?.setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.videoTitleHead).setOnClickListener(onClickListener)
        findViewById<TextView>(R.id.audioTitleHead).setOnClickListener(onClickListener)

        closePage?.setOnClickListener(onClickListener)
        startLive?.setOnClickListener(onClickListener)
        findViewById<ImageView>(R.id.info).setOnClickListener(onClickListener)

        // Focus goes to the audio heading rather than to a text field.
        findViewById<TextView>(R.id.audioTitleHead).requestFocus()
        // The order must match the position that getWidthHieght receives. Index 2 is "480p", the
        // default chosen below.
        val dataaa = ArrayList<String>()
        dataaa.add("1080p")
        dataaa.add("720p")
        dataaa.add("480p")
        dataaa.add("360p")
        dataaa.add("288p")
        dataaa.add("144p")

        // Adapter for the resolution spinner rows
        val myAdapter1 = object : ArrayAdapter<String>(
            this,
            R.layout.row_spinner,
            dataaa
        ) {
            // The closed spinner shows the same row layout as the dropdown.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                return getDropDownView(position, convertView, parent)
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view: View = layoutInflater.inflate(R.layout.row_spinner, parent, false)
                val resolutionText = view.findViewById(R.id.spinnerValue) as TextView
                resolutionText.text = dataaa.get(position)
                Font.Lato_Regular.apply(this@CaptureActivity, resolutionText)
                return view
            }
        }
        findViewById<Spinner>(R.id.spinnerResolution_).setAdapter(myAdapter1)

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
                // runs, including getWidthHieght.
                if (view != null) {
                    var gray_lite: TextView =
                        view.findViewById(R.id.spinnerValue) as TextView
                    var titlespinner: TextView =
                        view.findViewById(R.id.titlespinner) as TextView
                    Font.Lato_Regular.apply(this@CaptureActivity, gray_lite)
                    Font.Lato_Regular.apply(this@CaptureActivity, titlespinner)
                    // The selected row is drawn in white on the background colour named trans,
                    // unlike the dropdown rows.
                    gray_lite.setTextColor(resources.getColor(R.color.white))
                    titlespinner.setTextColor(resources.getColor(R.color.white))
                    titlespinner.text= "Video Resolution"
                    view.setBackgroundColor(resources.getColor(R.color.trans))
                    getWidthHieght(position)
                    // Redraws the bitrate rows after the resolution changes.
                    myBitrateAdapter?.notifyDataSetChanged()
                }
            }
        })
        // setSelection only queues the change, and the listener runs after the next layout pass.
        // The matching resolution and "480" value are therefore set directly below so they hold
        // from the start.
        findViewById<Spinner>(R.id.spinnerResolution_).setSelection(2)
        videoResolution = Resolution(768, 432)
        videoResolution_value = "480"
        videoselection()

        dataBitrateList.add("3 Mbit/s")
        dataBitrateList.add("2.5 Mbit/s")
        dataBitrateList.add("1.5 Mbit/s")
        dataBitrateList.add("1.0 Mbit/s")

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
                // Same null-view rule as the resolution spinner, so getBitrate and
                // selectedVBitrate are skipped when no view is given.
                if (view != null) {
                    var gray_lite: TextView =
                        view.findViewById(R.id.spinnerValue) as TextView
                    var titlespinner: TextView =
                        view.findViewById(R.id.titlespinner) as TextView
                    Font.Lato_Regular.apply(this@CaptureActivity, gray_lite)
                    Font.Lato_Regular.apply(this@CaptureActivity, titlespinner)
                    gray_lite.setTextColor(resources.getColor(R.color.white))
                    titlespinner.setTextColor(resources.getColor(R.color.white))
                    titlespinner.text= "Bitrate"
                    getBitrate(position)
                    // 0 is fully transparent in ARGB, which clears the row background.
                    view.setBackgroundColor(0)
                    // Keeps the label text, for example "1.5 Mbit/s", not a number.
                    selectedVBitrate = dataBitrateList.get(position)
                }
            }
        })
        // 1500000 bit/s equals the "1.5 Mbit/s" entry at index 2. The bitrate spinner is never
        // moved from index 0 here, so its first callback passes 0 to getBitrate.
        videoBitrate= 1500000

    }

}
