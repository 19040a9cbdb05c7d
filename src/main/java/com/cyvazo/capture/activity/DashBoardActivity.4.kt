package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.LocationService
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.utils.SpacesItemDecoration
import com.reginald.swiperefresh.CustomSwipeRefreshLayout
import de.hdodenhof.circleimageview.CircleImageView
import io.nlopez.smartlocation.OnLocationUpdatedListener

// Members used in onCreate but declared elsewhere in this class:
//   private fun displayError(activity: Activity)
//   private fun displayMessage(toastData: String, activity: Activity)
//   private fun callLocationAPI()
//   fun locationData()
//   fun reloadNotifications()
//   fun initMultipleImageUpload()
//   private abstract class MyBroadCastAdapter : RecyclerView.Adapter<MyBroadCastAdapter.ViewHolder>
//   private inner class MyBroadCastsAsyncTask : AsyncTask<String, Void, String>()
class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    private var textView_filter_by : TextView? = null
    private var progressDialog : ProgressDialog?=null

    private var authKey : String? =null
    private var mUserId : String?=null
    private var mLat : String ? =null
    private var mLon: String? =null
    private var mCity: String? =null
    private var mCountryName: String?=null
    private var mCountryCode: String? =null
    private var mRegion: String?=null
    private var glide: RequestManager? = null
    private var ic_account_icon_svg : VectorDrawableCompat? =null
    private var recyclerView : RecyclerView?=null
    private var swipeRefreshLayout : CustomSwipeRefreshLayout?=null
    private var imageView_go_live : ImageView?=null
    private var linear_layout_filter : RelativeLayout?=null
    private var textView_all : TextView?=null
    private var textView_video : TextView?=null
    private var textView_photo : TextView?=null
    private var textView_audio : TextView?=null
    private var checkbox_all : ImageView?=null
    private var checkbox_video : ImageView?=null
    private var checkbox_photo : ImageView?=null
    private var checkbox_audio : ImageView?=null
    private var header_relative_layout : RelativeLayout?=null
    private var all_selected : VectorDrawableCompat?=null
    private var all_un_selected : VectorDrawableCompat?=null
    private var video_selected : VectorDrawableCompat?=null
    private var video_un_selected : VectorDrawableCompat?=null
    private var photo_selected : VectorDrawableCompat?=null
    private var photo_un_selected : VectorDrawableCompat?=null
    private var audio_selected : VectorDrawableCompat?=null
    private var audio_un_selected : VectorDrawableCompat?=null
    private var selected_color : Int?=null
    private var un_selected_color : Int?=null
    private var header_upload_layout : RelativeLayout?=null
    private var textView_upload : TextView?=null
    private var linearLayout_gallery : LinearLayout?=null
    private var linearLayout_audio : LinearLayout?=null
    private var linearLayout_video : LinearLayout?=null
    private var linearLayout_explorer : LinearLayout?=null
    private var relativeLayout_explorer : RelativeLayout?=null
    private var relativeLayout_gallery : RelativeLayout?=null
    private var relativeLayout_audio : RelativeLayout?=null
    private var relativeLayout_video : RelativeLayout?=null
    private var imageView_upload_gallery_up: ImageView?=null
    private var imageView_upload_audio_up: ImageView?=null
    private var imageView_upload_video_up: ImageView?=null
    private var imageView_upload_explorer_up: ImageView?=null
    private var textView_upload_gallery : TextView?=null
    private var textView_upload_audio : TextView?=null
    private var textView_upload_video : TextView?=null
    private var textView_upload_explorer: TextView?=null
    private var transperentView: View?=null
    /**
     * Starts at 1, and pull-to-refresh puts it back to 1.
     */
    private var increment = 1

    private var mMyBroadCastAdapter: MyBroadCastAdapter? = null
    private var mMyBroadCastsAsyncTask: MyBroadCastsAsyncTask? = null
    /**
     * Shown in textView_empty when the screen is built.
     */
    private var contentMessage: String? = "Looks like you have no broadcast"
    /**
     * Set to true on pull-to-refresh.
     */
    private var shouldClear: Boolean? = false
    /**
     * Set to false before every list fetch started from onCreate's adapter or refresh listener.
     */
    private var inContentChange: Boolean? = false
    private var progressBar_upload_status : ProgressBar?=null
    private var myPreferences: MyPreferences? = null
    private val nearBy = CommonApiConfig.nearBy()
    private var appPermissions: CheckAppPermissions? = null
    /**
     * While this is false, onCreate never requests location permissions.
     */
    private var locationCheck = false
    private var textView_next_live_go : TextView?=null
    private var relative_layout_go_live : RelativeLayout?=null
    private var textView_broadcast: TextView? =null
    private var constraint_layout_empty_body: ConstraintLayout? = null
    private var relative_layout_loading_status: RelativeLayout? = null
    private var layoutManager: RecyclerView.LayoutManager? = null
    private var imageView_upload_item: ImageView?=null
    private var textView_upload_title: TextView? =null
    private var textView_upload_size: TextView? =null
    private var imageView_upload_close: ImageView? =null
    private var imageView_filter : ImageView?=null
    private var imageView_upload : ImageView?=null
    private var imageView_search : ImageView?=null
    private var textView_take_photo : TextView? =null
    private var imageView_company_logo: ImageView?=null
    private var locationManager: LocationManager? = null
    private var textView_upload_text : TextView? =null
    private var textView_empty : TextView?=null
    private var imageView_empty_body : ImageView?=null
    private var relativeLayout_expires_banner: RelativeLayout?=null
    private var textview_expires: TextView?=null

    @SuppressLint("SetTextI18n")
    private lateinit var onClickListener : View.OnClickListener

    /**
     * Lint's NewApi and MissingPermission checks are off for the whole of onCreate. Calls here are
     * not checked for API level or for held permissions.
     */
    @SuppressLint("NewApi", "MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard)
        progressBar_upload_status = findViewById(com.cyvazo.reporter.R.id.progressBar_upload_status) as ProgressBar
        val drawable = resources?.getDrawable(R.drawable.progress)
        progressBar_upload_status?.progressDrawable= drawable

        //initialize context
        val activity = this

        //load My Preferences Class
        myPreferences = MyPreferences.instance(activity)

        //get values from My Preferences and fill in them in private global variables
        mUserId = myPreferences?.userId
        mLat = myPreferences?.fc_lat
        mLon = myPreferences?.fc_lng
        mCity = myPreferences?.fc_cityName
        mCountryName = myPreferences?.fc_countryName
        mCountryCode = myPreferences?.fc_cCode
        mRegion = myPreferences?.fc_stateName

        //get location manager from system services
        locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        //check if data is empty than call location API to fetch them
        if (mLat.equals("", true) || mLon.equals("", true) || mCity.equals("", true) || mCountryName.equals("", true)
                || mCountryCode.equals("", true) || mRegion.equals("", true)) {
            // Runs when any cached field is stored as an empty string. Kotlin's String?.equals
            // returns false for a null receiver compared with "", so a null field does not trigger
            // this call.
            callLocationAPI()
        }

        //fetch location based on SDK version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationData()  // location update method
        } else  /// if Marshmallow
        {
            // initialize CheckAppPermission class
            appPermissions = CheckAppPermissions(activity)
            var result = false
            // When locationCheck is false, result stays false and locationData() runs without
            // asking for permissions. When it is true, result becomes true only if
            // checkcLocation() returns false.
            if (locationCheck) {
                result = result or (!appPermissions!!.checkcLocation()) // check permissions
            }
            if (result) {
                // On this path locationData() is not called, so location updates do not start from
                // onCreate.
                appPermissions!!.requestMissingPermissions() // request permissions if not granted
            } else {
                locationData() // Mashmello Update Location Wise
            }
        }

        //get auth key from shared preference
        authKey = myPreferences?.userAuthToken

        //load glide
        glide = Glide.with(this)

        //svg icon
        val ic_shape_close_small_svg =VectorDrawableCompat.create(resources, R.drawable.ic_shape_close_small_svg, theme)

        // Each findViewById result below is dereferenced with !!, so every id must exist in
        // activity_dashboard or onCreate throws NullPointerException.
        textView_filter_by = findViewById(R.id.textView_filter_by)
        Font.Lato_Regular.apply(this, textView_filter_by!!)

        //Expires Layout
        relativeLayout_expires_banner = findViewById(R.id.expires_banner)

        //TextView Expires Date Text
        textview_expires = findViewById(R.id.expires_text)

        //Apply font to text
        Font.Lato_Regular.apply(this, textview_expires!!)
        textView_filter_by!!.setCompoundDrawablesWithIntrinsicBounds(null, null, ic_shape_close_small_svg, null)
        // onClickListener is lateinit, so it must be assigned before onCreate reaches this first
        // use. Reading it while unassigned throws UninitializedPropertyAccessException.
        textView_filter_by!!.setOnClickListener(onClickListener)

        header_relative_layout= findViewById(R.id.header_relative_layout)
        header_relative_layout!!.setOnClickListener (onClickListener)

        linear_layout_filter=findViewById(R.id.linear_layout_filter)
        linear_layout_filter!!.setOnClickListener (onClickListener)

        //Layout For Upload Box
        header_upload_layout=findViewById(R.id.header_upload_layout)
        header_upload_layout!!.setOnClickListener (onClickListener)

        //Upload Text
        textView_upload=findViewById(R.id.textView_upload)

        //Apply Font to text
        Font.Lato_Regular.apply(this, textView_upload!!)
        textView_upload!!.setOnClickListener (onClickListener)

        //BroadCast Text
        textView_broadcast = findViewById(R.id.textView_broadcast)

        //Apply Font to text
        Font.Lato_Regular.apply(this,textView_broadcast!!)
        textView_broadcast!!.setOnClickListener(onClickListener)

        //Constraint Layout Empty Body
        constraint_layout_empty_body = findViewById(R.id.constraint_layout_empty_body)

        //Relative Loading Status
        relative_layout_loading_status = findViewById(R.id.relative_layout_loading_status)

        relative_layout_loading_status!!.setOnClickListener(onClickListener)

        //Upload Item Image
        imageView_upload_item=findViewById(R.id.imageView_upload_item)

        imageView_upload_item!!.setOnClickListener (onClickListener)

        //Uploading Status
        textView_upload_title=findViewById(R.id.textView_upload_title)

        //Apply Font to Text
        Font.Lato_Regular.apply(this,textView_upload_title!!)
        textView_upload_title!!.setOnClickListener(onClickListener)

        //Upload Item Size
        textView_upload_size=findViewById(R.id.textView_upload_size)

        //Apply font to Text
        Font.Lato_Regular.apply(this,textView_upload_size!!)

        //Close the upload layout
        imageView_upload_close=findViewById(R.id.imageView_upload_close)

        //Company Logo
        imageView_company_logo = findViewById(R.id.imageView_company_logo)
        // skipMemoryCache(true) makes each load bypass Glide's memory cache and read from disk or
        // network. DiskCacheStrategy.RESULT stores only the final decoded image on disk, not the
        // source data.
        glide?.load(myPreferences?.companyLogo)?.dontAnimate()?.skipMemoryCache(true)?.diskCacheStrategy(DiskCacheStrategy.RESULT)?.into(imageView_company_logo!!)

        //Take a Photo TEext
        textView_take_photo = findViewById(R.id.textView_take_photo)

        //Apply Font to text
        Font.Lato_Regular.apply(this, textView_take_photo!!)

        // onClick
        textView_take_photo!!.setOnClickListener(onClickListener)

        //Seach Image
        imageView_search = findViewById(R.id.imageView_search)
        imageView_search!!.setOnClickListener(onClickListener)

        //GalleryLayout
        linearLayout_gallery = findViewById(R.id.linearLayout_gallery)
        linearLayout_audio = findViewById(R.id.linearLayout_audio)
        linearLayout_video = findViewById(R.id.linearLayout_video)
        linearLayout_explorer = findViewById(R.id.linearLayout_explorer)

        linearLayout_gallery!!.setOnClickListener(onClickListener)
        linearLayout_audio!!.setOnClickListener(onClickListener)
        linearLayout_video!!.setOnClickListener(onClickListener)
        linearLayout_explorer!!.setOnClickListener(onClickListener)

        //Other layouts
        relativeLayout_gallery = findViewById(R.id.relativeLayout_gallery)
        relativeLayout_audio = findViewById(R.id.relativeLayout_audio)
        relativeLayout_video = findViewById(R.id.relativeLayout_video)
        relativeLayout_explorer = findViewById(R.id.relativeLayout_explorer)
        relativeLayout_gallery!!.setOnClickListener(onClickListener)
        relativeLayout_audio!!.setOnClickListener(onClickListener)
        relativeLayout_video!!.setOnClickListener(onClickListener)
        relativeLayout_explorer!!.setOnClickListener(onClickListener)

        //Gallery,Audio, Video & Explorer Up Arrows
        imageView_upload_gallery_up=findViewById(R.id.imageView_upload_gallery_up)
        imageView_upload_audio_up=findViewById(R.id.imageView_upload_audio_up)
        imageView_upload_video_up=findViewById(R.id.imageView_upload_video_up)
        imageView_upload_explorer_up=findViewById(R.id.imageView_upload_explorer_up)
        imageView_upload_gallery_up!!.setOnClickListener(onClickListener)
        imageView_upload_audio_up!!.setOnClickListener(onClickListener)
        imageView_upload_video_up!!.setOnClickListener(onClickListener)
        imageView_upload_explorer_up!!.setOnClickListener(onClickListener)

        //Font
        textView_upload_gallery = findViewById(R.id.textView_upload_gallery)
        textView_upload_audio = findViewById(R.id.textView_upload_audio)
        textView_upload_video = findViewById(R.id.textView_upload_video)
        textView_upload_explorer = findViewById(R.id.textView_upload_explorer)
        Font.Lato_Regular.apply(this,textView_upload_gallery!!)
        Font.Lato_Regular.apply(this,textView_upload_audio!!)
        Font.Lato_Regular.apply(this,textView_upload_video!!)
        Font.Lato_Regular.apply(this,textView_upload_explorer!!)

        textView_upload_gallery!!.setOnClickListener(onClickListener)
        textView_upload_audio!!.setOnClickListener(onClickListener)
        textView_upload_video!!.setOnClickListener(onClickListener)
        textView_upload_explorer!!.setOnClickListener(onClickListener)

        //DashBoard Gallery icon
        imageView_empty_body = findViewById(R.id.imageView_empty_body)

        //DashBorad Gallery Text
        textView_empty = findViewById(R.id.textView_empty)

        //Font & Empty Text
        Font.Lato_Regular.apply(this,textView_empty!!)
        textView_empty!!.setText(contentMessage)

        //Account icon at top
        val user_account = findViewById<CircleImageView>(com.cyvazo.reporter.R.id.user_account)
        ic_account_icon_svg= VectorDrawableCompat.create(resources, R.drawable.ic_account_icon_svg, theme)
        // The image is decoded at 32x32 px. The account vector icon shows while loading and also
        // whenever the load fails.
        glide?.load(myPreferences?.userProfileImage)?.override(32,32)?.placeholder(ic_account_icon_svg!!)?.error(ic_account_icon_svg!!)
                ?.skipMemoryCache(true)?.diskCacheStrategy(DiskCacheStrategy.RESULT)?.dontAnimate()?.into(user_account)
        user_account.setOnClickListener(onClickListener)

        //Text Uprigh Upper Area
        textView_upload_text = findViewById(R.id.textView_upload_text)

        //Font
        Font.Lato_Regular.apply(this, textView_upload_text!!)
        textView_upload_text!!.setOnClickListener(onClickListener)
        imageView_upload = findViewById(R.id.imageView_upload)
        imageView_upload!!.setOnClickListener(onClickListener)
        imageView_filter = findViewById(R.id.imageView_filter)
        imageView_filter!!.setOnClickListener(onClickListener)

        //Go Live Button
        relative_layout_go_live = findViewById(R.id.relative_layout_go_live)

        relative_layout_go_live!!.setOnClickListener(onClickListener)
        textView_next_live_go = findViewById(R.id.textView_next_live_go)

        //Font
        Font.Lato_Regular.apply(this, textView_next_live_go!!)
        textView_next_live_go!!.setOnClickListener(onClickListener)
        imageView_go_live = findViewById(R.id.imageView_go_live)
        imageView_go_live!!.setOnClickListener(onClickListener)

        //Upload no Clicked Area
        transperentView = findViewById(R.id.transperentView)
        textView_all = findViewById(R.id.textView_all)

        //Font
        Font.Lato_Regular.apply(this,textView_all!!)
        textView_all!!.setOnClickListener(onClickListener)

        // TextView Filter Video
        textView_video = findViewById(R.id.textView_video)

        //Font
        Font.Lato_Regular.apply(this, textView_video!!)
        textView_video!!.setOnClickListener(onClickListener)

        //TextView Filter Photo
        textView_photo = findViewById(R.id.textView_photo)

        //Font
        Font.Lato_Regular.apply(this,textView_photo!!)
        textView_photo!!.setOnClickListener(onClickListener)

        //TextView Filter Video
        textView_video = findViewById(R.id.textView_video)

        //Font
        Font.Lato_Regular.apply(this,textView_video!!)
        textView_video!!.setOnClickListener(onClickListener)

        //TextView Filter Audio
        textView_audio = findViewById(R.id.textView_audio)

        //Font
        Font.Lato_Regular.apply(this, textView_audio!!)
        textView_audio!!.setOnClickListener(onClickListener)

        //CheckImage All
        checkbox_all = findViewById(R.id.checkbox_all)

        checkbox_all!!.setOnClickListener(onClickListener)

        //Checkimage video
        checkbox_video = findViewById(R.id.checkbox_video)

        checkbox_video!!.setOnClickListener(onClickListener)

        //Checkimage photo
        checkbox_photo = findViewById(R.id.checkbox_photo)

        checkbox_photo!!.setOnClickListener(onClickListener)

        //CheckImage audio
        checkbox_audio = findViewById(R.id.checkbox_audio)

        checkbox_audio!!.setOnClickListener(onClickListener)

        //Show loading
        progressDialog = ProgressDialog(this)
        // Shown only when the first fetch starts, and only if the network is available.
        progressDialog!!.setMessage("Loading...")

        //Text upload an audio/video
        val textView_upload_an_audio_video_header = findViewById<TextView>(R.id.textView_upload_an_audio_video_header)
        Font.Lato_Regular.apply(this, textView_upload_an_audio_video_header)


        //Swipe Refresh Layout
        swipeRefreshLayout = findViewById(R.id.swipe_layout)
        swipeRefreshLayout?.animate()


        //initialize recyclerView
        recyclerView = findViewById(R.id.recycler_view)
        //recyclerview scroll listener
        recyclerView!!.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            // While a fling is coasting (SETTLING), Glide requests are paused so images for rows
            // flying past are not fetched. Every other state, including idle and finger drag,
            // resumes them.
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    glide!!.pauseRequests() // pause requests
                } else {
                    glide!!.resumeRequests() // resume requests
                }
            }
        })
        //set item spacing between items in recyclerview
        val spacingInPixels = CommonApiConfig.dpToPx(0f)
        recyclerView!!.addItemDecoration(SpacesItemDecoration(spacingInPixels))
        // Adapter changes never resize the RecyclerView itself, so they do not trigger a layout
        // request on it.
        recyclerView!!.setHasFixedSize(true)
        // A span count of 1 lays the items out as a single-column list.
        layoutManager = GridLayoutManager(activity, 1)
        recyclerView!!.layoutManager = layoutManager

        //initialize adapter
        mMyBroadCastAdapter = object : MyBroadCastAdapter(activity, glide!!) {
            // Only one list fetch runs at a time: any earlier task is cancelled before a new one
            // starts. When offline this does nothing and shows no message.
            override fun load() {
                if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                    inContentChange = false
                    // cancel(true) may interrupt the running worker thread. A cancelled task's
                    // result goes to onCancelled instead of onPostExecute.
                    if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                    mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                    // THREAD_POOL_EXECUTOR runs tasks in parallel instead of AsyncTask's default
                    // serial queue, so this fetch is not held behind other AsyncTasks.
                    mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
        //initialize and assign adapter to recyclerview
        recyclerView!!.adapter =mMyBroadCastAdapter

        //initialize multile image upload (Custom Progress Back)
        this.initMultipleImageUpload()

        //load api to get data of broadcast list
        if (CommonApiConfig.isNetworkAvailable(this)) {
            // The dialog is shown only when a fetch actually starts. When offline, only the
            // message below appears, and the list stays empty until a refresh or load() starts a
            // fetch.
            progressDialog!!.show()
            //check if mMyBroadCast Task if it exists , then cancel it.
            if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
            // restart task and load the data
            mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
            mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } else {
            displayMessage(CommonApiConfig.networkDown, this)
        }

        //set on refresh listener for swipe refresh layout to reload the data
        swipeRefreshLayout!!.setOnRefreshListener(object: CustomSwipeRefreshLayout.OnRefreshListener {
            // Pull-to-refresh calls reloadNotifications(), sets shouldClear, and resets increment
            // to 1 and inContentChange to false. It then restarts the fetch the same way load()
            // does.
            override fun onRefresh() {
                if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                    reloadNotifications()
                    shouldClear =true
                    increment = 1
                    inContentChange = false
                    //check if mMyBroadCast Task if it exists , then cancel it.
                    if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                    // restart task and load the data
                    mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                    mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    // When offline no task runs, so the spinner has to be stopped here or it keeps
                    // spinning.
                    swipeRefreshLayout?.refreshComplete()
                    displayError(this@DashBoardActivity)
                }
            }
        })

        //fetch svg images
        all_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_all_selected_svg, theme)
        all_un_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_all_un_selected_svg, theme)
        video_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_video_selected_svg, theme)
        video_un_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_video_un_selected_svg, theme)
        photo_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_photo_selected_svg, theme)
        photo_un_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_photo_un_selected_svg, theme)
        audio_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_audio_selected_svg, theme)
        audio_un_selected= VectorDrawableCompat.create(resources, R.drawable.ic_shape_filter_audio_un_selected_svg, theme)

        // set drawable to text
        textView_all!!.setCompoundDrawablesWithIntrinsicBounds(all_selected, null, null, null)
        textView_video!!.setCompoundDrawablesWithIntrinsicBounds(video_un_selected, null, null, null)
        textView_photo!!.setCompoundDrawablesWithIntrinsicBounds(photo_un_selected, null, null, null)
        textView_audio!!.setCompoundDrawablesWithIntrinsicBounds(audio_un_selected, null, null, null)
        selected_color = resources.getColor(R.color.selected_text)
        un_selected_color = resources.getColor(R.color.un_selected_text)

        //Specify that Bottom Sheeet can be hidden by drag
        val bottomSheetBehavior = BottomSheetBehavior.from<NestedScrollView>(findViewById(R.id.bottom_sheet))
        bottomSheetBehavior.setHideable(true)

        //Specify the initial HIDDEN State
        val behavior = BottomSheetBehavior.from<NestedScrollView>(findViewById(R.id.bottom_sheet))
        // Hideable must be set first. While the sheet is not yet laid out, BottomSheetBehavior
        // accepts STATE_HIDDEN only when hideable is true; otherwise the request is dropped and
        // the sheet stays in its default collapsed state. Both from() calls return the same
        // behavior object, which is kept in the sheet's layout params.
        behavior.state = BottomSheetBehavior.STATE_HIDDEN

        //checking if user have enabled the upload or not
        val isUploadEnabled = myPreferences?.enableUpload!!
        // Only the disabled case changes anything: the upload text and icon are disabled and drawn
        // at 50% opacity. When upload is enabled they keep their layout defaults.
        if (!isUploadEnabled) {
            //Disable Upload Text
            textView_upload_text!!.isEnabled = isUploadEnabled
            //Disable image upload
            imageView_upload!!.isEnabled = isUploadEnabled
            //Set alpha of text
            textView_upload_text!!.alpha = 0.5f
            //Set alpha of image upload
            imageView_upload!!.alpha = 0.5f
        }

        //checking if user have enabled the broadcast or not
        val isBroadCastingEnabled = myPreferences?.enableBroadCast!!
        // When broadcasting is off, the go-live views are disabled and the button and its label
        // are dimmed to 50%. When it is on, nothing here changes them.
        if (!isBroadCastingEnabled) {
            relative_layout_go_live!!.isEnabled = isBroadCastingEnabled
            textView_next_live_go!!.isEnabled = isBroadCastingEnabled
            imageView_go_live!!.isEnabled = isBroadCastingEnabled
            relative_layout_go_live!!.alpha = 0.5f
            textView_next_live_go!!.alpha = 0.5f
            textView_next_live_go!!.alpha = 0.5f
        }

        //Images used in multiple places
        val ic_shape_small_camera_svg = VectorDrawableCompat.create(resources, R.drawable.ic_shape_small_camera_svg, theme)
        val ic_shape_small_upload_icon_svg = VectorDrawableCompat.create(resources, R.drawable.ic_shape_small_upload_icon_svg, theme)

        //label to choose to upload a file
        val textView_upload_using = findViewById<TextView>(R.id.textView_upload_using)

        //Apply font to text
        Font.Lato_Regular.apply(this, textView_upload_using)
        textView_take_photo!!.setCompoundDrawablesWithIntrinsicBounds(ic_shape_small_camera_svg, null, null, null)
        textView_upload_using.setCompoundDrawablesWithIntrinsicBounds(ic_shape_small_upload_icon_svg, null, null, null)

        findViewById<ImageView>(R.id.imageView_Notifications).setOnClickListener(onClickListener)
        //restart the location service
        stopService(Intent(this, LocationService::class.java))

        // Stopping first makes this start create a new LocationService instance, which goes
        // through onCreate again. Without the stop, the already running instance would only
        // receive another start command carrying the nearBy() extra.
        startService(Intent(this, LocationService::class.java).putExtra("locationUpdateAPI", CommonApiConfig.nearBy()))
    }


}
