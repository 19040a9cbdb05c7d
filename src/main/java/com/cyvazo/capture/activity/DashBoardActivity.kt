package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.support.constraint.ConstraintLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.bumptech.glide.RequestManager
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.bean.VideoBean
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.MyPreferences
import com.reginald.swiperefresh.CustomSwipeRefreshLayout
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import java.util.ArrayList
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONObject

/**
 * The activity is itself the listener for SmartLocation location updates, so location fixes are
 * delivered to this instance.
 */
class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    /**
     * This holds a JSONObject, not a JSONArray, whatever the name says.
     */
    private var jsonArrayNotification: JSONObject? = null
    private var mMyBroadCastsAsyncTask: MyBroadCastsAsyncTask? = null
    private var mLocationAPIAsyncTask: LocationAPIAsyncTask? = null
    private var mGetTimeFromServerAsyncTask: GetTimeFromServerAsyncTask? = null
    private var isLoading = false
    private var mMyBroadCastAdapter: MyBroadCastAdapter? = null
    private var mUploadImageDialogAdapter: UploadImageDialogAdapter? = null
    private var layoutManager: RecyclerView.LayoutManager? = null

    private var linearLayout_audio: LinearLayout? = null
    private var linearLayout_video: LinearLayout? = null
    private var linearLayout_gallery: LinearLayout? = null
    private var linearLayout_explorer: LinearLayout? = null

    private var isUploadInProgress: Boolean =false

    private var relativeLayout_video: RelativeLayout? = null
    private var relativeLayout_audio: RelativeLayout? = null
    private var relativeLayout_gallery: RelativeLayout? = null
    private var relativeLayout_explorer: RelativeLayout? = null


    /**
     * These are nullable because VectorDrawableCompat.create returns null when the resource cannot
     * be inflated, so each use must handle null.
     */
    private  var all_selected: VectorDrawableCompat?=null
    private var all_un_selected: VectorDrawableCompat?=null
    private  var video_selected: VectorDrawableCompat?=null
    private var   video_un_selected: VectorDrawableCompat?=null
    private  var photo_selected: VectorDrawableCompat?=null
    private var   photo_un_selected: VectorDrawableCompat?=null
    private  var audio_selected: VectorDrawableCompat?=null
    private var   audio_un_selected: VectorDrawableCompat?=null
    private var   ic_account_icon_svg:VectorDrawableCompat?=null




    /**
     * Reading any lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var textView_all:TextView
    private lateinit var textView_audio:TextView
    private lateinit var textView_photo:TextView
    private lateinit var textView_video:TextView


    private lateinit var checkbox_all:ImageView
    private lateinit var checkbox_audio:ImageView
    private lateinit var checkbox_photo:ImageView
    private lateinit var checkbox_video:ImageView

    private lateinit var textview_expires: TextView
    private lateinit var imageView_go_live: ImageView
    private lateinit var relative_layout_go_live: RelativeLayout
    private lateinit var textView_next_live_go: TextView

    private lateinit var linear_layout_filter: RelativeLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var imageView_filter: ImageView

    private lateinit var constraint_layout_empty_body: ConstraintLayout

    private lateinit var textView_filter_by: TextView
    private var increment: Int = 1
    private  var incrementLocation = 1
    private var contentType: String? = ""
    private var contentMessage: String? = "Looks like you have no broadcast"
    private var imageView_empty_body: ImageView? = null
    private var textView_empty: TextView? = null
    private var mRegion: String? = null
    private var uploadMoreButton: Button? = null


    private var uploadListView: RecyclerView? = null
    /**
     * This is internal rather than private, so other code in the same module can update the upload
     * progress bar.
     */
    internal lateinit var progressBar_upload_status: ProgressBar
    /**
     * These nullable Booleans have three states, so tests must compare with true or false; null is
     * not the same as false.
     */
    private  var shouldClear :Boolean?= false
   private var inContentChange: Boolean? = false
    private var backCount: Int = 0
    private var uploadType: Int? = 0


    private val REQUEST_UPLOAD = 0

    private val REQUEST_GO_LIVE = 0

    private val REQUEST_PROFILE = 0

    private var uploadText: TextView? = null

    private val nearBy = ""



    private var UPLOAD_TYPE = ""

    private lateinit var progressDialog: ProgressDialog

    /**
     * A ScheduledExecutorService keeps its threads alive until it is shut down.
     */
    private lateinit var executorService: ScheduledExecutorService
    private var locationCheck = false

    /**
     * Unlike the flags above, this starts as null rather than false.
     */
    private var isUploadBackGrouneNeed:Boolean?=null

    private lateinit var multple_image_upload_dialog_layout: ConstraintLayout

   private lateinit var layoutManagerUpload: RecyclerView.LayoutManager
    private lateinit var header_upload_layout:RelativeLayout

    private lateinit var relativeLayout_expires_banner: RelativeLayout
    private val NETWORK_ALERT = 0

    private var mCountryCode: String? = null

    private var mCountryName: String? = null

    private var mCity: String? = null
    private var shouldStopLatLong: Boolean? = null
    private lateinit var provider: LocationGooglePlayServicesProvider
    private lateinit var locationManager: LocationManager
    private lateinit var smartLocation: SmartLocation
    /**
     * This is public, so other classes can reach it, and they must not touch it before it is
     * assigned.
     */
    lateinit var transferUtility: TransferUtility
    /**
     * Only one observer is held, so assigning a new one drops the reference to the previous
     * transfer's observer.
     */
    private lateinit var observer: TransferObserver
    private var uploadcount = 0
    /**
     * The reference never changes but the contents do. ArrayList is unsynchronized, so callers
     * must coordinate changes made from different threads.
     */
    val mUploadDataList: ArrayList<UploadData> = ArrayList()

    private val mUploadNWFList: ArrayList<UploadData> = ArrayList()

    private val mUploadRecievedDataList: ArrayList<UploadData> = ArrayList()

    /**
     * These stay null until the colours are resolved, so they cannot be applied before then.
     */
    private var un_selected_color: Int?=null
    private var selected_color:Int?=null

    /**
     * These are lateinit Strings, so each must be assigned before its first read.
     */
    private lateinit var mLon: String
    private lateinit var mLat: String
    private lateinit var mUserId: String
    private lateinit var authKey: String
    private lateinit var imageView_upload_gallery_up:ImageView
    private lateinit var imageView_upload_explorer_up:ImageView
    private lateinit var imageView_upload_video_up:ImageView
    private lateinit var imageView_upload_audio_up:ImageView

    @SuppressLint("SetTextI18n")
    private lateinit var onClickListener: View.OnClickListener

    private lateinit var  fileSizeUnits:Array<String>
    private var onReverseData: OnReverseGeocodingListener? = null
    /**
     * Each receiver is created once per activity instance, so the same object can be registered
     * and later unregistered; unregistering needs that exact instance.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    private val connectionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }
    private lateinit var imageView_company_logo: ImageView







    private lateinit var imageView_upload_item:ImageView
    private lateinit var imageView_search: ImageView
    private var isMoreDataAvailable = true
    private var swipeRefreshLayout: CustomSwipeRefreshLayout? = null
    private lateinit var header_relative_layout: RelativeLayout
    private lateinit var relative_layout_loading_status: RelativeLayout
    private lateinit var glide: RequestManager

    private lateinit var imageView_upload: ImageView
    private lateinit var imageView_upload_close:ImageView
    private lateinit var closeImg:ImageView
    private lateinit var transperentView: View
    private lateinit var textView_broadcast:TextView
    private lateinit var textView_upload_gallery:TextView
    private lateinit var textView_upload_explorer:TextView
    private lateinit var textView_upload_video:TextView
    private lateinit var textView_upload_audio:TextView
    private lateinit var textView_upload_text:TextView
    private lateinit var textView_upload_size:TextView
    private lateinit var textView_upload:TextView
    private lateinit var textView_take_photo:TextView
    private lateinit var textView_upload_title: TextView
    private  lateinit var textView_Ok:TextView
    /**
     * The keys are primitive ints, which avoids boxing the key as a HashMap<Integer, VideoBean>
     * would.
     */
    private val mSparseArray = SparseArray<VideoBean>()
    private lateinit var myPreferences: MyPreferences
    private lateinit var appPermissions: CheckAppPermissions
    private var notificationsAsyncTask: MyNotificationsAsyncTask? = null

}
