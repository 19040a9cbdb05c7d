package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.content.LocalBroadcastManager
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import okhttp3.MultipartBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {
    private var transperentView: View? = null
    private var shouldClear: Boolean? = false
    private var locationManager: LocationManager? = null
    private var myPreferences: MyPreferences? = null

    private var checkbox_all: ImageView? = null
    private var checkbox_video: ImageView? = null
    private var checkbox_photo: ImageView? = null
    private var checkbox_audio: ImageView? = null
    private var textView_filter_by: TextView? = null
    private var textView_all: TextView? = null
    private var textView_video: TextView? = null
    private var textView_photo: TextView? = null
    private var textView_audio: TextView? = null
    private var header_relative_layout: RelativeLayout? = null
    private var header_upload_layout: RelativeLayout? = null
    private var imageView_search: ImageView? = null

    /**
     * An empty value means all content types. The photo, video and audio filters set it.
     */
    private var contentType = ""
    private var contentMessage = "Looks like you have no broadcast"
    /**
     * Set by any filter tap. It chooses which empty-state message is shown when a load fails.
     */
    private var inContentChange: Boolean? = false

    private var imageView_upload_item: ImageView? = null
    private var multple_image_upload_dialog_layout: ConstraintLayout? = null
    private var textView_upload_title: TextView? = null
    private var textView_upload_text: TextView? = null
    private var textView_upload: TextView? = null
    private var textView_Ok: TextView? = null
    private var linear_layout_filter: RelativeLayout? = null

    /**
     * The next page number to load. The value 1 means a fresh first page and also controls the
     * loading dialog.
     */
    private var increment = 1

    private var mMyBroadCastsAsyncTask: MyBroadCastsAsyncTask? = null
    /**
     * Request codes 10, 20 and 30 must stay distinct so that results can be told apart.
     */
    private val REQUEST_UPLOAD = 10
    private val REQUEST_GO_LIVE = 2 * 10
    private val REQUEST_PROFILE = 3 * 10
    private val nearBy = CommonApiConfig.nearBy()

    private var uploadType: Int? = 0;
    private var linearLayout_gallery: LinearLayout? = null
    private var linearLayout_audio: LinearLayout? = null
    private var linearLayout_video: LinearLayout? = null
    private var linearLayout_explorer: LinearLayout? = null
    private var relativeLayout_gallery: RelativeLayout? = null
    private var relativeLayout_audio: RelativeLayout? = null
    private var relativeLayout_video: RelativeLayout? = null
    private var relativeLayout_explorer: RelativeLayout? = null
    private var imageView_upload_gallery_up: ImageView? = null
    private var imageView_upload_audio_up: ImageView? = null
    private var imageView_upload_video_up: ImageView? = null
    private var imageView_upload_explorer_up: ImageView? = null
    private var textView_upload_gallery: TextView? = null
    private var textView_upload_audio: TextView? = null
    private var textView_upload_video: TextView? = null
    private var textView_upload_explorer: TextView? = null

    private var relative_layout_loading_status: RelativeLayout? = null

    private var photo_selected: VectorDrawableCompat? = null
    private var photo_un_selected: VectorDrawableCompat? = null
    private var audio_selected: VectorDrawableCompat? = null
    private var audio_un_selected: VectorDrawableCompat? = null
    private var video_selected: VectorDrawableCompat? = null
    private var video_un_selected: VectorDrawableCompat? = null
    private var all_selected: VectorDrawableCompat? = null
    private var all_un_selected: VectorDrawableCompat? = null
    private var selected_color: Int? = null
    private var un_selected_color: Int? = null

    private var imageView_upload: ImageView? = null
    private var imageView_filter: ImageView? = null



    private var imageView_go_live: ImageView? = null
    private var relative_layout_go_live: RelativeLayout? = null
    private var textView_next_live_go: TextView? = null
    private var textView_take_photo: TextView? = null
    private var textView_broadcast: TextView? = null
    private var locationCheck = true
    private var UPLOAD_TYPE = "UPLOAD_THUMBNAIL"
    /**
     * Cleared when the last upload finishes and location tracking is released.
     */
    private var isUploadBackGrouneNeed: Boolean? = false

    private val NETWORK_ALERT = 4
    private var shouldStopLatLong: Boolean? = false
    /**
     * Uploads still in progress. When it becomes empty after a finished upload, location tracking
     * stops.
     */
    internal val mUploadDataList = ArrayList<UploadData>()
    /**
     * Uploads that returned status "0"; they are resent on the next connected-network broadcast.
     */
    private val mUploadNWFList = ArrayList<UploadData>()
    private val mUploadRecievedDataList = ArrayList<UploadData>()

    /**
     * A single listener for every clickable view on the dashboard. Every branch that leaves the
     * screen or applies a choice hides the bottom sheet together with transperentView, so the dim
     * overlay never stays up on its own.
     */
    @SuppressLint("SetTextI18n")
    private var onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {

                R.id.imageView_go_live, R.id.textView_next_live_go, R.id.relative_layout_go_live -> {
                    // bottom_sheet must be a NestedScrollView, or this cast throws.
                    val bottomSheetBehavior = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE


                    // Going live needs a network. Without one, only a message is shown and
                    // CaptureActivity is not started.
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        val intent = Intent(this@DashBoardActivity, CaptureActivity::class.java)
                        intent.putExtra("comingFrom", 1)
                        startActivityForResult(intent, REQUEST_GO_LIVE)
                    } else
                        displayMessage(CommonApiConfig.networkDown, this@DashBoardActivity)

                }

                R.id.imageView_search -> {
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                    startActivity(Intent(this@DashBoardActivity, SearchActivity::class.java))
                }

                R.id.imageView_upload, R.id.textView_upload_text -> {
                    // Acts as a toggle. While the overlay is visible, a tap closes the sheet;
                    // otherwise the sheet opens on the upload view with the filter view hidden.
                    if (transperentView != null && transperentView!!.getVisibility() == View.VISIBLE) {
                        val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                        bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                        if (transperentView != null) transperentView!!.visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.view_upload).setVisibility(View.VISIBLE)
                        findViewById<ConstraintLayout>(R.id.view_filter).setVisibility(View.GONE)
                        val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                        bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                        if (transperentView != null) transperentView!!.visibility = View.VISIBLE
                        if (multple_image_upload_dialog_layout != null) multple_image_upload_dialog_layout!!.visibility = View.GONE

                    }
                }

                R.id.imageView_filter -> {
                    // Same toggle as upload, but the sheet opens on the filter view.
                    if (transperentView != null && transperentView!!.getVisibility() == View.VISIBLE) {
                        val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                        bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                        if (transperentView != null) transperentView!!.visibility = View.GONE
                    } else {
                        findViewById<LinearLayout>(R.id.view_upload).setVisibility(View.GONE)
                        findViewById<ConstraintLayout>(R.id.view_filter).setVisibility(View.VISIBLE)
                        val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                        bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                        if (transperentView != null) transperentView!!.visibility = View.VISIBLE
                        if (multple_image_upload_dialog_layout != null) multple_image_upload_dialog_layout!!.visibility = View.GONE
                    }
                }

                // uploadType tells UploadResultActivity the source: 1 camera, 2 gallery, 3 audio,
                // 4 video, 5 file explorer. Its result returns under REQUEST_UPLOAD.
                R.id.textView_take_photo -> {
                    uploadType = 1
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                R.id.linearLayout_gallery, R.id.relativeLayout_gallery, R.id.imageView_upload_gallery_up, R.id.textView_upload_gallery -> {
                    uploadType = 2
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                R.id.linearLayout_audio, R.id.relativeLayout_audio, R.id.imageView_upload_audio_up, R.id.textView_upload_audio -> {
                    uploadType = 3
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                R.id.linearLayout_video, R.id.relativeLayout_video, R.id.imageView_upload_video_up, R.id.textView_upload_video -> {
                    uploadType = 4
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                R.id.linearLayout_explorer, R.id.relativeLayout_explorer, R.id.imageView_upload_explorer_up, R.id.textView_upload_explorer -> {
                    uploadType = 5
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                R.id.relative_layout_loading_status, R.id.imageView_upload_item, R.id.textView_upload_title -> VisibleMultipleUploadUI()
                R.id.textView_Ok -> ShowSuccessDialog()

                R.id.image_upload_dialog_imageview -> if (multple_image_upload_dialog_layout != null) multple_image_upload_dialog_layout!!.visibility = View.GONE

                // Closes the upload dialog and reopens the sheet on the upload view.
                R.id.Upload_more_files -> {
                    if (multple_image_upload_dialog_layout != null) multple_image_upload_dialog_layout!!.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.view_upload).setVisibility(View.VISIBLE)
                    findViewById<ConstraintLayout>(R.id.view_filter).setVisibility(View.GONE)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                    if (transperentView != null) transperentView!!.visibility = View.VISIBLE
                }

                // A filter change resets paging to page 1 and marks the list for replacement. It
                // cancels any running page load first: a cancelled AsyncTask skips onPostExecute,
                // so an older response cannot overwrite the new filter's list.
                R.id.textView_all, R.id.checkbox_all, R.id.textView_filter_by -> {
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        contentType = ""
                        contentMessage = "Looks like you have no broadcast"
                        shouldClear = true
                        inContentChange = true
                        increment = 1
                        if (textView_filter_by != null) textView_filter_by!!.visibility = View.INVISIBLE
                        if (mMyBroadCastsAsyncTask != null) {
                            if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                        }
                        mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                        if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                    } else
                        displayError(this@DashBoardActivity)
                    // The selected-filter highlight is updated even when offline and no reload was
                    // started.
                    if (checkbox_all != null) checkbox_all!!.setVisibility(View.VISIBLE)
                    if (checkbox_video != null) checkbox_video!!.setVisibility(View.GONE)
                    if (checkbox_photo != null) checkbox_photo!!.setVisibility(View.GONE)
                    if (checkbox_audio != null) checkbox_audio!!.setVisibility(View.GONE)
                    if (textView_all != null) textView_all!!.setTextColor(selected_color!!)
                    if (textView_video != null) textView_video!!.setTextColor(un_selected_color!!)
                    if (textView_photo != null) textView_photo!!.setTextColor(un_selected_color!!)
                    if (textView_audio != null) textView_audio!!.setTextColor(un_selected_color!!)
                    if (textView_all != null) textView_all!!.setCompoundDrawablesWithIntrinsicBounds(all_selected, null, null, null)
                    if (textView_video != null) textView_video!!.setCompoundDrawablesWithIntrinsicBounds(video_un_selected, null, null, null)
                    if (textView_photo != null) textView_photo!!.setCompoundDrawablesWithIntrinsicBounds(photo_un_selected, null, null, null)
                    if (textView_audio != null) textView_audio!!.setCompoundDrawablesWithIntrinsicBounds(audio_un_selected, null, null, null)

                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }


                R.id.textView_photo, R.id.checkbox_photo -> {
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        // This string is the server content-type value for photos, and it matches
                        // the default UPLOAD_TYPE.
                        contentType = "UPLOAD_THUMBNAIL"
                        contentMessage = "Looks like you have no photo"
                        shouldClear = true
                        inContentChange = true
                        increment = 1
                        if (textView_filter_by != null) textView_filter_by!!.setText("Photos")
                        if (textView_filter_by != null) textView_filter_by!!.visibility = View.VISIBLE

                        if (mMyBroadCastsAsyncTask != null) {
                            if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                        }
                        mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                        if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                    } else
                        displayError(this@DashBoardActivity)

                    if (checkbox_photo != null) checkbox_photo!!.setVisibility(View.VISIBLE)
                    if (checkbox_all != null) checkbox_all!!.setVisibility(View.GONE)
                    if (checkbox_video != null) checkbox_video!!.setVisibility(View.GONE)
                    if (checkbox_audio != null) checkbox_audio!!.setVisibility(View.GONE)
                    if (textView_all != null) textView_all!!.setTextColor(un_selected_color!!)
                    if (textView_video != null) textView_video!!.setTextColor(un_selected_color!!)
                    if (textView_photo != null) textView_photo!!.setTextColor(selected_color!!)
                    if (textView_audio != null) textView_audio!!.setTextColor(un_selected_color!!)
                    if (textView_all != null) textView_all!!.setCompoundDrawablesWithIntrinsicBounds(all_un_selected, null, null, null)
                    if (textView_video != null) textView_video!!.setCompoundDrawablesWithIntrinsicBounds(video_un_selected, null, null, null)
                    if (textView_photo != null) textView_photo!!.setCompoundDrawablesWithIntrinsicBounds(photo_selected, null, null, null)
                    if (textView_audio != null) textView_audio!!.setCompoundDrawablesWithIntrinsicBounds(audio_un_selected, null, null, null)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE


                }
                R.id.textView_video, R.id.checkbox_video -> {
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        contentType = "VIDEO"
                        shouldClear = true
                        contentMessage = "Looks like you have no video"
                        inContentChange = true
                        increment = 1
                        if (textView_filter_by != null) textView_filter_by!!.text = "Video"
                        if (textView_filter_by != null) textView_filter_by!!.visibility = View.VISIBLE
                        if (mMyBroadCastsAsyncTask != null) {
                            if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                        }
                        mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                        if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                    } else
                        displayError(this@DashBoardActivity)

                    if (checkbox_video != null) checkbox_video!!.setVisibility(View.VISIBLE)
                    if (checkbox_all != null) checkbox_all!!.setVisibility(View.GONE)
                    if (checkbox_photo != null) checkbox_photo!!.setVisibility(View.GONE)
                    if (checkbox_audio != null) checkbox_audio!!.setVisibility(View.GONE)
                    if (textView_all != null) textView_all!!.setTextColor(un_selected_color!!)
                    if (textView_video != null) textView_video!!.setTextColor(selected_color!!)
                    if (textView_photo != null) textView_photo!!.setTextColor(un_selected_color!!)
                    if (textView_audio != null) textView_audio!!.setTextColor(un_selected_color!!)
                    if (textView_all != null) textView_all!!.setCompoundDrawablesWithIntrinsicBounds(all_un_selected, null, null, null)
                    if (textView_video != null) textView_video!!.setCompoundDrawablesWithIntrinsicBounds(video_selected, null, null, null)
                    if (textView_photo != null) textView_photo!!.setCompoundDrawablesWithIntrinsicBounds(photo_un_selected, null, null, null)
                    if (textView_audio != null) textView_audio!!.setCompoundDrawablesWithIntrinsicBounds(audio_un_selected, null, null, null)


                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE


                }
                R.id.textView_audio, R.id.checkbox_audio -> {
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        contentType = "AUDIO"
                        shouldClear = true
                        contentMessage = "Looks like you have no audio"
                        inContentChange = true

                        increment = 1
                        if (textView_filter_by != null) textView_filter_by!!.text = "Audios"
                        if (textView_filter_by != null) textView_filter_by!!.visibility = View.VISIBLE

                        if (mMyBroadCastsAsyncTask != null) {
                            if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                        }
                        mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                        if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                    } else
                        displayError(this@DashBoardActivity)

                    if (checkbox_audio != null) checkbox_audio!!.setVisibility(View.VISIBLE)
                    if (checkbox_all != null) checkbox_all!!.setVisibility(View.GONE)
                    if (checkbox_video != null) checkbox_video!!.setVisibility(View.GONE)
                    if (checkbox_photo != null) checkbox_photo!!.setVisibility(View.GONE)
                    if (textView_all != null) textView_all!!.setTextColor(un_selected_color!!)
                    if (textView_video != null) textView_video!!.setTextColor(un_selected_color!!)
                    if (textView_photo != null) textView_photo!!.setTextColor(un_selected_color!!)
                    if (textView_audio != null) textView_audio!!.setTextColor(selected_color!!)
                    if (textView_all != null) textView_all!!.setCompoundDrawablesWithIntrinsicBounds(all_un_selected, null, null, null)
                    if (textView_video != null) textView_video!!.setCompoundDrawablesWithIntrinsicBounds(video_un_selected, null, null, null)
                    if (textView_photo != null) textView_photo!!.setCompoundDrawablesWithIntrinsicBounds(photo_un_selected, null, null, null)
                    if (textView_audio != null) textView_audio!!.setCompoundDrawablesWithIntrinsicBounds(audio_selected, null, null, null)

                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE


                }

                // Taps on the header areas only close the sheet.
                R.id.header_relative_layout, R.id.header_upload_layout, R.id.textView_broadcast, R.id.linear_layout_filter, R.id.textView_upload -> {
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                // This ID comes from the com.cyvazo.reporter R class, not this package's R.
                // The badge is hidden on open, and the API endpoints are passed as extras.
                com.cyvazo.reporter.R.id.imageView_Notifications -> {
                    findViewById<TextView>(R.id.notificationsCount).setVisibility(View.GONE)
                    val intent = Intent(this@DashBoardActivity, NotificationsDataActivity::class.java)
                    intent.putExtra("jsonObject", getJsonArrayNotification().toString())
                    intent.putExtra("locationUpdateAPI", CommonApiConfig.nearBy())
                    intent.putExtra("updateNotificationStatus", CommonApiConfig.updateNotificationStatus())
                    intent.putExtra("notificationAPI", CommonApiConfig.getNotifications())
                    startActivity(intent)
                }

                com.cyvazo.reporter.R.id.user_account -> {
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                    startActivityForResult(Intent(this@DashBoardActivity, ProfileActivity::class.java), REQUEST_PROFILE)

                }
            }
        }
    }


    private var fileSizeUnits = arrayOf("bytes", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
    /**
     * Re-reads location only when the GPS provider is on. When locationManager is null, the !!
     * throws and the catch ignores it, so nothing happens.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            try {
                // Only the GPS provider is checked; network-based location alone does not trigger
                // locationData().
                val isLocationEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
                if (isLocationEnabled!!) {
                    locationData()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Stores location details from the first reverse-geocoded address. An empty result or a
     * Geocoder exception falls back to callLocationAPI(). A Geocoder result that is empty returns
     * without storing anything.
     */
    private var onReverseData = OnReverseGeocodingListener { location, data ->

        if (data.size > 0) {
            var address: Address? = null
            var lat: Double = 0.0
            var lng: Double = 0.0
            var addresses: List<Address>? = null
            try {
                address = data[0]
                lat = address.latitude
                lng = address.longitude
                val geocoder = Geocoder(this@DashBoardActivity, Locale.getDefault())
                // Only one result is requested. Every stored field below reads index 0 of this
                // list.
                addresses = geocoder.getFromLocation(lat, lng, 1)

                if (addresses != null && addresses.size > 0) {

                    if (myPreferences == null) {
                        myPreferences = MyPreferences.instance(applicationContext)
                    }

                } else {
                    return@OnReverseGeocodingListener
                }


            } catch (e: Exception) {
                callLocationAPI()
                return@OnReverseGeocodingListener
            }


            // Each field is stored in its own try block, so a missing or null field skips only
            // that field and the rest are still saved.
            try {
                if (!lat.toString().equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.setFc_lat(lat.toString())
                }
            } catch (ignore: Exception) {
            }


            try {
                if (!lng.toString().equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.setFc_lng(lng.toString())
                }
            } catch (ignore: Exception) {
            }


            try {
                if (!address!!.countryCode.equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.setCountry_Code(address.countryCode)
                    if (myPreferences != null) myPreferences?.setFc_cCode(address.countryCode)
                }
            } catch (ignore: Exception) {
            }


            try {
                if (!address!!.countryName.equals("", ignoreCase = true)) {
                    // The emptiness check reads the listener's address, but the stored name comes
                    // from the Geocoder's first result.
                    if (myPreferences != null) myPreferences?.setFc_countryName(addresses!!.get(0).countryName)
                }
            } catch (ignore: Exception) {
            }


            try {
                var addressLine1: String? = null
                var addressLine0: String? = null
                try {
                    addressLine1 = addresses!!.get(0).getAddressLine(1)
                } catch (ignore: Exception) {
                }
                try {
                    addressLine0 = addresses!!.get(0).getAddressLine(0)
                } catch (ignore: Exception) {
                }

                if (addressLine1 != null) {
                    if (myPreferences != null) myPreferences?.setFc_cityName(addressLine1 + ", " + addresses!!.get(0).getLocality())
                } else {
                    if (addressLine0 != null) {
                        if (myPreferences != null) myPreferences?.setFc_cityName(addresses!!.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality())
                    } else {
                        if (myPreferences != null) myPreferences?.setFc_cityName(addresses!!.get(0).getLocality())
                    }
                }
            } catch (ignore: Exception) {
            }


            try {
                if (!address!!.adminArea.equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.setFc_stateName(addresses!!.get(0).getAdminArea())
                }
            } catch (ignore: Exception) {
            }


        } else {
            callLocationAPI()
        }

    }


    /**
     * Resends parked uploads and resumes observers when a connected network appears. With no
     * connected network, it pauses observers and shows the NETWORK_ALERT dialog. Any exception is
     * swallowed, so a failed check changes nothing.
     */
    private val connectionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                // there may be no active network at all
                if (networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected) {
                    if (mUploadNWFList.size > 0) {
                        // each pass takes the head of the list, which the removal shifts forward
                        for (i in 0 until mUploadNWFList.size) {
                            val mGetCurrentObj = mUploadNWFList.get(0)
                            mUploadNWFList.remove(mGetCurrentObj)
                            // Each parked item gets its own task on the thread pool, so the
                            // uploads run in parallel rather than one after another.
                            val uploadBroadCastAsyncTask = UploadBroadCastAsyncTask(mGetCurrentObj)
                            uploadBroadCastAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                        }
                    }
                    // Removing the dialog is harmless when it was never shown, so this runs on
                    // every connected event.
                    removeDialog(NETWORK_ALERT)
                    ResumeObserver()
                } else {
                    PauseObserver()
                    showDialog(NETWORK_ALERT)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Loads one page of the user's broadcasts for the current contentType and page number. Page 1
     * is bracketed by the loading dialog; later pages are appended without it.
     */
    private inner class MyBroadCastsAsyncTask : AsyncTask<String, Void, String>() {
        internal var myProfileModel: MyBroadCastModel? = null


        internal var du: DispatchingGroup = DispatchingGroup()
        override fun onPreExecute() {
            // Stays false while a page is loading and is set back to true only after a "1"
            // response.
            nextServiceStatus = false
            if (increment == 1) {
                showLoadingDialog(this@DashBoardActivity)
            }
        }

        /**
         * Builds and sends one page request, then blocks this background thread until the enqueued
         * call reports back. enter() runs before enqueue so that a fast callback's leave() is
         * always matched. The returned status is null when the call failed, had no body, or threw.
         */
        override fun doInBackground(vararg strings: String): String? {
            var responseString: String? = null
            try {
                val jsonObject = JSONObject()
                jsonObject.put(Table.Table_Object.TYPE_ID.toString(), myPreferences!!.getTypeId())
                jsonObject.put(Table.Table_Schedule.FC_LAT.toString(), myPreferences!!.getFc_lat())
                jsonObject.put(Table.Table_Schedule.FC_LNG.toString(), myPreferences!!.getFc_lng())
                // Requests 16 items per page. The page number comes from increment, which starts
                // at 1 and then follows header.nextPage.
                jsonObject.put(KEY_LIMIT, "16")
                jsonObject.put(KEY_PAGE, increment.toString())
                jsonObject.put(KEY_SEARCH, "")

                // An empty contentType means all content, so the filter key is omitted from the
                // request.
                if (contentType != null && !contentType.equals("", ignoreCase = true))
                    jsonObject.put(KEY_CONTENT_TYPE, contentType)

                // The stored token is sent with a "Bearer " prefix.
                val authToken = "Bearer " + "" + myPreferences!!.getAuthToken()
                val logInService1 = ApiClient.client!!.create<ApiInterface>(ApiInterface::class.java)
                val call = logInService1.mybroadcast(jsonObject, authToken)
                du.enter()
                call.enqueue(object : Callback<MyBroadCastModel> {
                    override fun onResponse(call: Call<MyBroadCastModel>?, response: Response<MyBroadCastModel>?) {
                        du.leave()
                        if (response != null) {
                            if (response.body() is MyBroadCastModel) {
                                myProfileModel = response.body() as MyBroadCastModel
                            }
                        }
                    }

                    override fun onFailure(call: Call<MyBroadCastModel>?, t: Throwable?) {
                        du.leave()
                    }

                })
                // myProfileModel is set only inside onResponse, so it is read after
                // waitForCompletion returns, not straight after enqueue.
                du.waitForCompletion(this)
                if (myProfileModel != null) {
                    responseString = myProfileModel!!.status
                }
            } catch (ex: Exception) {
            }
            return responseString
        }

        override fun onPostExecute(response: String?) {


            // This pairs with onPreExecute: the dialog is shown and hidden only for page 1.
            if (increment == 1) {
                hideDialog()
                if (transperentView != null) transperentView!!.visibility = View.GONE
                val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
            }

            if (response != null) {
                // A status of "11" shows the message and also falls through to the final else
                // branch below, which shows the empty-list state.
                if (response == "11") {
                    showMessage(myProfileModel!!.message!!, this@DashBoardActivity)
                }

                if (response == "1") {
                    relative_layout_loading_status!!.visibility = View.GONE
                    myBroadCastAdapter!!.notifyItemRemoved(myBroadCastAdapter!!.itemCount)
                    if (myProfileModel!!.body!!!!.size > 0) {
                        // shouldClear is set by a filter change. Only the first page after that
                        // change replaces the list, and later pages are appended.
                        if (shouldClear!!) {
                            myBroadCastAdapter!!.clearDataDashBoard()
                        }
                        shouldClear = false
                        myBroadCastAdapter!!.addAllDashBoard(myProfileModel!!.body!!)

                    } else {
                        if (myBroadCastAdapter!!.itemCount == 0) {
                            if (mShimmer!!.isShimmerStarted()) {
                                mShimmer!!.stopShimmer()
                            }
                            textView_nognotification_text!!.setText(contentMessage)
                            mShimmer!!.setVisibility(View.GONE)
                            textView_bottom_myBroadcast!!.setVisibility(View.GONE)

                            linearEmpty!!.setVisibility(View.VISIBLE)
                        }
                    }
                    if (myProfileModel!!.header!! != null!!) {
                        // After this, increment is no longer 1 unless the server says so, so later
                        // page loads skip the loading dialog.
                        increment = myProfileModel!!.header!!.nextPage

                    }

                    nextServiceStatus = true

                } else if (response == "2") {
                    if (myProfileModel!!.message!! != null) {
                        showMessage(myProfileModel!!.message!!, this@DashBoardActivity)
                    }
                } else {
                    relative_layout_loading_status!!.visibility = View.GONE
                    myBroadCastAdapter!!.notifyItemRemoved(myBroadCastAdapter!!.itemCount)

                    // After a filter change, a failed or unknown response empties the list and
                    // shows the filter-specific message. Otherwise the generic message is shown,
                    // and the list is cleared only when navigation_bottom_myBroadCast is visible.
                    if (inContentChange!!) {
                        myBroadCastAdapter!!.clearDataDashBoard()
                        if (mShimmer!!.isShimmerStarted()) {
                            mShimmer!!.stopShimmer()
                        }
                        textView_bottom_myBroadcast!!.setVisibility(View.GONE)

                        textView_nognotification_text!!.setText(contentMessage)
                        mShimmer!!.setVisibility(View.GONE)
                        linearEmpty!!.setVisibility(View.VISIBLE)

                    } else {
                        if (navigation_bottom_myBroadCast!!.getVisibility() == View.VISIBLE) {
                            myBroadCastAdapter!!.clearDataDashBoard()
                        }
                        textView_nognotification_text!!.setText("Looks like you have no broadcast")
                        mShimmer!!.setVisibility(View.GONE)
                        linearEmpty!!.setVisibility(View.VISIBLE)
                    }

                }
            } else {
                // A null response covers network failure, an exception, or a missing body. It is
                // handled the same as an unknown status.
                relative_layout_loading_status!!.visibility = View.GONE
                myBroadCastAdapter!!.notifyItemRemoved(myBroadCastAdapter!!.itemCount)

                if (inContentChange!!) {
                    myBroadCastAdapter!!.clearDataDashBoard()
                    if (mShimmer!!.isShimmerStarted()) {
                        mShimmer!!.stopShimmer()
                    }
                    textView_bottom_myBroadcast!!.setVisibility(View.GONE)

                    textView_nognotification_text!!.setText(contentMessage)
                    mShimmer!!.setVisibility(View.GONE)
                    linearEmpty!!.setVisibility(View.VISIBLE)

                } else {
                    if (navigation_bottom_myBroadCast!!.getVisibility() == View.VISIBLE) {
                        myBroadCastAdapter!!.clearDataDashBoard()
                    }
                    textView_nognotification_text!!.setText("Looks like you have no broadcast")
                    mShimmer!!.setVisibility(View.GONE)
                    linearEmpty!!.setVisibility(View.VISIBLE)
                }
            }


        }
    }


    inner class UploadBroadCastAsyncTask(private val mCurrentObj: UploadData?) : AsyncTask<String, Void, String>() {
        internal var multiPartResponse: MultiPartResponse? = null
        var mUploadByteSent = 0
        override fun onPreExecute() {}

        /**
         * Sends one UploadData as a multipart upload and returns the server's status string.
         * multiPartResponse is set only inside the enqueue callbacks, and this method reads it
         * without waiting for them. Whenever it is still unset here, the result is null, and
         * onPostExecute re-queues the item.
         */
        override fun doInBackground(vararg strings: String): String? {
            var responseString: String? = null
            try {
                val logInService1 = ApiClient.client!!.create<ApiInterface>(ApiInterface::class.java)
                // When the item's uploadType equals the value from getRecievedByToken(), the
                // fields go as separate form parts. Otherwise they are packed into one JSON part.
                // onPostExecute records the uploadType with setRecievedByToken on a "0" or null
                // result.
                if (mCurrentObj?.uploadType == getRecievedByToken()) {
                    // Progress is reported per file through updateUploadProgress as bytes are
                    // written.
                    val mPercentageRequestBody = PercentageRequestBody(mCurrentObj.file!!, "multipart/form-data", object : PercentageRequestBody.ProgressCallback {
                        override fun onProgress(progress: Int, total: Int) {
                            mUploadByteSent = progress
                            updateUploadProgress(mUploadByteSent, mCurrentObj)
                        }
                    })
                    val body1 = MultipartBody.Part.createFormData("file", mCurrentObj.fileName, mPercentageRequestBody)
                    val upload_ModelCall2 = logInService1.uploadFileType(
                            createPartFromString(mCurrentObj.typeId),
                            createPartFromString(UPLOAD_BY_DASHBOARD + "1"),
                            createPartFromString(mCurrentObj.uploadType!!),
                            createPartFromString(mCurrentObj.broadCastingTypeId),
                            createPartFromString(mCurrentObj.fileType),
                            createPartFromString(mCurrentObj.message),
                            body1)
                    upload_ModelCall2.enqueue(object : Callback<MultiPartResponse> {
                        override fun onResponse(call: Call<MultiPartResponse>, response: Response<MultiPartResponse>) {
                            if (response.body() is MultiPartResponse) {
                                multiPartResponse = response.body() as MultiPartResponse
                            }
                        }

                        override fun onFailure(call: Call<MultiPartResponse>, t: Throwable) {

                        }
                    })
                } else {
                    val broadcastObject = JSONObject()
                    broadcastObject.put(Table.Table_Object.TYPE_ID.toString(), mCurrentObj!!.typeId)
                    broadcastObject.put(Table.Table_Schedule.FC_LAT.toString(), mCurrentObj.fcLat)
                    broadcastObject.put(Table.Table_Schedule.FC_LNG.toString(), mCurrentObj.fcLng)
                    // The upload source is the dashboard constant with "1" appended, in both
                    // request forms.
                    broadcastObject.put(UPLOAD_BY, UPLOAD_BY_DASHBOARD + "1")
                    broadcastObject.put(BROADCASTING_TYPE_ID, mCurrentObj.broadCastingTypeId)
                    broadcastObject.put(UPLOAD_TYPE, mCurrentObj.uploadType)
                    broadcastObject.put(FILE_TYPE, mCurrentObj.fileType)
                    broadcastObject.put(KEY_MESSAGES, mCurrentObj.message)
                    broadcastObject.put(TITLE, mCurrentObj.title)


                    broadcastObject.put(Table.Table_Schedule.SCHEDULE_START_DATE.toString(), mCurrentObj.schedule_start_date)
                    broadcastObject.put(Table.Table_Schedule.SCHEDULE_END_DATE.toString(), mCurrentObj.schedule_end_date)
                    broadcastObject.put(Table.Table_Message_Table.MESSAGE_TAG.toString(), mCurrentObj.message_tag)
                    broadcastObject.put(Table.Table_Message_Table.DISTANCE.toString(), mCurrentObj.nearby)
                    broadcastObject.put(Table.Table_Message_Table.STREAMING_TYPE.toString(), mCurrentObj.streaming_type)
                    broadcastObject.put(Table.Table_Message_Table.AUDIENCE_TYPE.toString(), mCurrentObj.audience_type)
                    broadcastObject.put(Table.Table_Object.TYPE_ID_LIST_VALUES.toString(), mCurrentObj.type_id_list_values)
                    broadcastObject.put(ENCRYPT_FLAG, mCurrentObj.encrypt_flag)
                    broadcastObject.put(FRESH_VIDEO_FEED, mCurrentObj.freshVideoFeed)

                    val mPercentageRequestBody = PercentageRequestBody(mCurrentObj.file!!, "multipart/form-data", object : PercentageRequestBody.ProgressCallback {
                        override fun onProgress(progress: Int, total: Int) {
                            mUploadByteSent = progress
                            updateUploadProgress(mUploadByteSent, mCurrentObj)
                        }
                    })
                    val body1 = MultipartBody.Part.createFormData("file", mCurrentObj.fileName, mPercentageRequestBody)
                    val upload_ModelCall2 = logInService1.uploadFile(createPartFromString(broadcastObject.toString()), body1)

                    upload_ModelCall2.enqueue(object : Callback<MultiPartResponse> {
                        override fun onResponse(call: Call<MultiPartResponse>, response: Response<MultiPartResponse>) {
                            if (response.body() is MultiPartResponse) {
                                multiPartResponse = response.body() as MultiPartResponse
                            }
                        }

                        override fun onFailure(call: Call<MultiPartResponse>, t: Throwable) {}
                    })

                }

                if (multiPartResponse != null) {
                    responseString = multiPartResponse!!.status
                }
            } catch (ignore: Exception) {
            }

            return responseString
        }

        /**
         * Handles each status: "0" parks the item for the next reconnect. "1" completes it. "2"
         * shows the server message and drops the item only on status_code 101. "11" only shows the
         * message. null puts the item back in mUploadDataList.
         */
        override fun onPostExecute(s: String?) {
            if (s != null) {
                if (s == "0") {
                    removeUpload(mCurrentObj)
                    // Items in mUploadNWFList are resent by connectionChangeReceiver as soon as a
                    // connected network is reported.
                    mUploadNWFList.add(mCurrentObj!!)
                    setRecievedByToken(mCurrentObj.uploadType)
                }
                if (s == "1") {

                    removeUpload(mCurrentObj)
                    // Once the last pending upload has finished, location updates are no longer
                    // needed. The GPS listener and the location broadcast receiver are both
                    // released.
                    if (mUploadDataList != null && mUploadDataList.size == 0) {
                        shouldStopLatLong = true
                        if (shouldStopLatLong!!) {
                            try {
                                locationManager?.removeUpdates(this@DashBoardActivity)
                                LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
                                isUploadBackGrouneNeed = false
                            } catch (ignored: Exception) {

                            }

                        }
                    }
                    // An empty start date reports success at once. Otherwise a check runs every 30
                    // s, starting 30 s after this point, and reports success at the first check
                    // where the current UTC time has reached the start date. For example, a start
                    // 70 s from now is reported at the 90 s check.
                    val scheduled_time=mCurrentObj?.schedule_start_date
                    if(!scheduled_time.equals("")) {
                        val myTask = object : TimerTask() {
                            override fun run() {
                                mHandler.post {
                                    // The comparison runs on the main thread through mHandler.
                                    // cancel() here is the TimerTask's own, so after success no
                                    // further checks are scheduled.
                                    if (getCurrentUTC() >= scheduled_time) {
                                        onBoardingSuccess(mCurrentObj?.fileType)
                                        cancel()
                                    }
                                }
                            }
                        }

                        //Initializing Timer
                        val timer = Timer()
                        /**
                         * public void schedule (TimerTask task, long delay, long period)
                         * Schedule a task for repeated fixed-delay execution after a specific delay has passed.
                         */

                        timer.schedule(myTask, 30000, 30000)
                    }else{
                        onBoardingSuccess(mCurrentObj?.fileType)
                    }
                }
                if (s == "2") {
                    if (multiPartResponse!!.message != null)
                        showMessage(multiPartResponse!!.message, this@DashBoardActivity)
                    // Status code 101 drops the upload the same way as a success, but
                    // onBoardingSuccess is not called.
                    if (multiPartResponse!!.status_code == 101) {
                        removeUpload(mCurrentObj)
                        if (mUploadDataList != null && mUploadDataList.size == 0) {
                            shouldStopLatLong = true
                            if (shouldStopLatLong!!) {
                                try {
                                    locationManager?.removeUpdates(this@DashBoardActivity)
                                    LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadcastReceiver)
                                    isUploadBackGrouneNeed = false
                                } catch (ignored: Exception) {
                                }
                            }
                        }

                    }
                } else if (s == "11") {
                    if (multiPartResponse!!.message != null)
                        showMessage(multiPartResponse!!.message!!, this@DashBoardActivity)
                }
            } else {
                // A null status means no response was read. The item is removed and then added
                // again, so it sits once at the end of mUploadDataList.
                removeUpload(mCurrentObj)
                mUploadDataList.add(mCurrentObj!!)
                setRecievedByToken(mCurrentObj.uploadType)
            }

        }
    }

}
