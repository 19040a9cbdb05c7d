package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.ObjectMetadata
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.bean.VideoBean
import com.cyvazo.capture.exoplayer.ExoPlayerActivity
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.LocationService
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.utils.SpacesItemDecoration
import com.cyvazo.capture.utils.Utils
import com.reginald.swiperefresh.CustomSwipeRefreshLayout
import de.hdodenhof.circleimageview.CircleImageView
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import org.json.JSONObject

/**
 * Implements OnLocationUpdatedListener so that locationData() can hand this activity to
 * SmartLocation's one-shot location request and receive the result in onLocationUpdated.
 */
class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    /**
     * Latest parsed notifications response, stored by MyNotificationsAsyncTask before it checks
     * the summary id. It stays null until the first non-failed response arrives; the notifications
     * click handler converts it with toString(), which in Kotlin yields the text "null" for a null
     * value.
     */
    private var notificationsJson: JSONObject? = null
    /**
     * Held so that a new list fetch can cancel the one still running; AsyncTask.cancel keeps a
     * cancelled task's onPostExecute from running, so a stale page is not merged into
     * mSparseArray.
     */
    private var mMyBroadCastsAsyncTask: MyBroadCastsAsyncTask? = null
    /**
     * Handle for the fallback location lookup; callLocationAPI cancels it before starting another.
     */
    private var mLocationAPIAsyncTask: LocationAPIAsyncTask? = null
    /**
     * Handle for the server-time request behind the licence banner; callGetServerTime replaces it
     * on each call.
     */
    private var mGetTimeFromServerAsyncTask: GetTimeFromServerAsyncTask? = null
    /**
     * Set by MyBroadCastAdapter before it asks for the next page, so binding the last rows again
     * does not start more requests. MyBroadCastsAsyncTask sets it back to false once a success
     * response (summary id "1") has been parsed, whether that page held rows or not.
     */
    private var isLoading = false
    private var mMyBroadCastAdapter: MyBroadCastAdapter? = null
    private var mUploadImageDialogAdapter: UploadImageDialogAdapter? = null
    private var layoutManager: RecyclerView.LayoutManager? = null

    private var linearLayout_audio: LinearLayout? = null
    private var linearLayout_video: LinearLayout? = null
    private var linearLayout_gallery: LinearLayout? = null
    private var linearLayout_explorer: LinearLayout? = null

    /**
     * Set to true when a BeginUploadAsyncTask is constructed and back to false in the finally
     * block of UploadBroadCastAsyncTask.onPostExecute, so it drops as soon as any one item's
     * metadata post completes. onBackPressed reads it to hold back the exit.
     */
    private var isUploadInProgress: Boolean =false

    private var relativeLayout_video: RelativeLayout? = null
    private var relativeLayout_audio: RelativeLayout? = null
    private var relativeLayout_gallery: RelativeLayout? = null
    private var relativeLayout_explorer: RelativeLayout? = null


    /**
     * Selected and unselected icons for the four filter rows. They are created late in onCreate
     * and are null before that; the filter branches of onClickListener swap them in as compound
     * drawables.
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
    /**
     * One-based page index sent with each list request. Filter changes, pull-to-refresh and
     * reload() set it to 1; MyBroadCastAdapter increments it before calling load(), so the second
     * request of a session asks for page 2.
     */
    private var pageNumber: Int = 1
    /**
     * Counts retries of the fallback location request after a failed or empty response. It starts
     * at 1 and LocationAPIAsyncTask retries while it is at most 3, so values 1, 2 and 3 each
     * trigger one retry and the fourth failure finds 4 and stops. Nothing in this class lowers it
     * again.
     */
    private  var incrementLocation = 1
    /**
     * Appended directly after CommonApiConfig.myBroadCast in the list URL; the empty string
     * requests the unfiltered list, and the filter branches set "UPLOAD_THUMBNAIL", "VIDEO" or
     * "AUDIO".
     */
    private var contentType: String? = ""
    /**
     * Text for the empty-state view when a request returns no rows; each filter branch sets the
     * wording for its own content type.
     */
    private var contentMessage: String? = "Looks like you have no broadcast"
    private var imageView_empty_body: ImageView? = null
    private var textView_empty: TextView? = null
    private var mRegion: String? = null
    private var uploadMoreButton: Button? = null


    private var uploadListView: RecyclerView? = null
    internal lateinit var progressBar_upload_status: ProgressBar
    /**
     * When true, the next successful list response clears mSparseArray before adding its rows and
     * then sets this back to false. It is nullable, and MyBroadCastsAsyncTask reads it with !!.
     */
    private  var shouldClear :Boolean?= false
   /**
    * Marks that the pending fetch follows a filter change. In MyBroadCastsAsyncTask an empty page
    * shows the empty-state view when this is true or the list is empty, and the flag is cleared
    * there; load() and pull-to-refresh set it to false.
    */
   private var inContentChange: Boolean? = false
    /**
     * Counts Back presses made while an upload is in progress; onBackPressed lets the activity
     * close once it passes 2 and resets it to 0.
     */
    private var backCount: Int = 0
    /**
     * Code passed to UploadResultActivity as the "uploadType" extra: 1 from the take-photo row, 2
     * gallery, 3 audio, 4 video and 5 explorer, as set by the matching click branches.
     */
    private var uploadType: Int? = 0


    /**
     * Request codes told apart in onActivityResult; REQUEST_UPLOAD carries a batch of UploadData
     * items back from UploadResultActivity.
     */
    private val REQUEST_UPLOAD = 10

    /**
     * Result code for CaptureActivity; a RESULT_OK answer reloads the list from page 1.
     */
    private val REQUEST_GO_LIVE = 20

    /**
     * Result code for ProfileActivity; a RESULT_OK answer reloads the account picture from
     * MyPreferences.
     */
    private val REQUEST_PROFILE = 30

    private var uploadText: TextView? = null

    private val nearBy = ""



    private var UPLOAD_TYPE = ""

    /**
     * Blocking "Loading..." dialog shown by the first fetch in onCreate and by reload(); the
     * finally block of MyBroadCastsAsyncTask.onPostExecute dismisses it, also after an early
     * return.
     */
    private lateinit var progressDialog: ProgressDialog

    private lateinit var executorService: ScheduledExecutorService
    /**
     * Gate for the runtime permission request. It starts false and onRequestPermissionsResult only
     * reassigns it while it is already true, so with this starting value onCreate calls
     * locationData() directly on every SDK level.
     */
    private var locationCheck = false

    /**
     * Set true by onUserLeaveHint, and false by onActivityResult for an upload batch and by
     * onDestroy.
     */
    private var isUploadBackgroundNeeded:Boolean?=null

    /**
     * Upload progress panel inside the bottom sheet; VisibleMultipleUploadUI shows it with the
     * upload and filter sections hidden, and several click branches hide it again.
     */
    private lateinit var multple_image_upload_dialog_layout: ConstraintLayout

   private lateinit var layoutManagerUpload: RecyclerView.LayoutManager
    private lateinit var header_upload_layout:RelativeLayout

    private lateinit var relativeLayout_expires_banner: RelativeLayout
    /**
     * Dialog id for the managed no-network alert: connectionChangeReceiver shows it with
     * showDialog, onCreateDialog builds it, and removeDialog drops it once the connection is back.
     */
    private val NETWORK_ALERT = 0

    private var mCountryCode: String? = null

    private var mCountryName: String? = null

    private var mCity: String? = null
    private var shouldStopLatLong: Boolean? = false
    private lateinit var provider: LocationGooglePlayServicesProvider
    private lateinit var locationManager: LocationManager
    private var smartLocation: SmartLocation?=null
    /**
     * Obtained again from AWSUtil on every beginUpload call. PauseObserver and ResumeObserver use
     * it with the observer ids stored on each UploadData item; it is null until the first upload
     * starts.
     */
    var transferUtility: TransferUtility? = null
    /**
     * Observer of the transfer started most recently; beginUpload also copies it onto the item's
     * mObserver, which is what the rest of the class reads.
     */
    internal var observer: TransferObserver? = null
    /**
     * Number of items whose metadata post returned summary id "1" in the current session.
     * uploadItemCount compares it with mUploadDataList.size to detect completion, and it returns
     * to 0 when the list empties or the success dialog is confirmed.
     */
    private var uploadcount = 0
    /**
     * Every item of the current upload session, in the order the batches arrived. It backs
     * UploadImageDialogAdapter; later batches are appended rather than replacing earlier ones, and
     * the success dialog's OK button clears it.
     */
    val mUploadDataList: ArrayList<UploadData> = ArrayList()

    /**
     * Items whose metadata post got the "-1" failure response. connectionChangeReceiver drains it
     * and posts each item again when a connection becomes available.
     */
    private val mUploadNetworkFailedList: ArrayList<UploadData> = ArrayList()

    /**
     * Only the batch from the latest REQUEST_UPLOAD result; onActivityResult clears and refills it
     * and starts one BeginUploadAsyncTask per entry.
     */
    private val mUploadReceivedDataList: ArrayList<UploadData> = ArrayList()

    /**
     * Text colours for unselected and selected filter rows, read from resources in onCreate; the
     * filter branches unwrap them with !!.
     */
    private var un_selected_color: Int?=null
    private var selected_color:Int?=null

    /**
     * These stay null until they are read from MyPreferences.
     */
    private var mLon: String? = null
    private var mLat: String? = null
    /**
     * User id read from MyPreferences in onCreate and again in UploadBroadCastAsyncTask;
     * beginUpload puts it at the front of generated S3 file names.
     */
    private var mUserId: String? = null
    /**
     * Auth token sent as a header by the list and notification requests. Both unwrap it with !!,
     * and the resulting exception is caught inside doInBackground, which leaves the "-1" failure
     * response.
     */
    private var authKey: String? = null
    private lateinit var imageView_upload_gallery_up:ImageView
    private lateinit var imageView_upload_explorer_up:ImageView
    private lateinit var imageView_upload_video_up:ImageView
    private lateinit var imageView_upload_audio_up:ImageView

    /**
     * One listener shared by every clickable view on the screen, branching on the view id.
     * Branches that leave the sheet set it to STATE_HIDDEN and hide transperentView together,
     * because other code reads the overlay's visibility as the sheet's open state.
     */
    @SuppressLint("SetTextI18n")
    private var onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {

                // Go Live closes the sheet, then opens CaptureActivity for REQUEST_GO_LIVE only
                // when CommonApiConfig reports a network; otherwise a toast with the network-down
                // text is shown.
                R.id.imageView_go_live, R.id.textView_next_live_go, R.id.relative_layout_go_live -> {
                    val bottomSheetBehavior = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE


                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        val intent = Intent(this@DashBoardActivity, CaptureActivity::class.java)
                        // comingFrom = 1 is the value this screen passes to CaptureActivity.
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

                // Upload toggle: with the overlay visible the sheet counts as open and is closed;
                // otherwise the sheet opens on the upload section with the filter section and
                // progress panel hidden.
                R.id.imageView_upload, R.id.textView_upload_text -> {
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

                // Filter toggle: the same rule as the upload toggle, but it opens the sheet on the
                // filter section instead.
                R.id.imageView_filter -> {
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

                // Take photo sends uploadType 1 and closes the sheet; the chosen items come back
                // through onActivityResult under REQUEST_UPLOAD.
                R.id.textView_take_photo -> {
                    uploadType = 1
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                // Gallery entry: four views map to the same action, which sends uploadType 2 to
                // UploadResultActivity.
                R.id.linearLayout_gallery, R.id.relativeLayout_gallery, R.id.imageView_upload_gallery_up, R.id.textView_upload_gallery -> {
                    uploadType = 2
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                // Audio entry: sends uploadType 3; otherwise the same as the gallery branch.
                R.id.linearLayout_audio, R.id.relativeLayout_audio, R.id.imageView_upload_audio_up, R.id.textView_upload_audio -> {
                    uploadType = 3
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                // Video entry: sends uploadType 4; otherwise the same as the gallery branch.
                R.id.linearLayout_video, R.id.relativeLayout_video, R.id.imageView_upload_video_up, R.id.textView_upload_video -> {
                    uploadType = 4
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                // Explorer entry: sends uploadType 5; otherwise the same as the gallery branch.
                R.id.linearLayout_explorer, R.id.relativeLayout_explorer, R.id.imageView_upload_explorer_up, R.id.textView_upload_explorer -> {
                    uploadType = 5
                    val intent = Intent(this@DashBoardActivity, UploadResultActivity::class.java)
                    intent.putExtra("uploadType", uploadType!!)
                    startActivityForResult(intent, REQUEST_UPLOAD)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                }

                // Tapping the upload status strip or its thumbnail or title toggles the progress
                // panel through VisibleMultipleUploadUI.
                R.id.relative_layout_loading_status, R.id.imageView_upload_item, R.id.textView_upload_title -> VisibleMultipleUploadUI()
                // The OK link that uploadItemCount shows on completion opens the success dialog,
                // whose own OK ends the session.
                R.id.textView_Ok -> ShowSuccessDialog()

                R.id.image_upload_dialog_imageview -> if (multple_image_upload_dialog_layout != null) multple_image_upload_dialog_layout!!.visibility = View.GONE

                // Upload more hides the progress panel and reopens the sheet on the upload section
                // so another batch can be picked.
                R.id.Upload_more_files -> {
                    if (multple_image_upload_dialog_layout != null) multple_image_upload_dialog_layout!!.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.view_upload).setVisibility(View.VISIBLE)
                    findViewById<ConstraintLayout>(R.id.view_filter).setVisibility(View.GONE)
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_EXPANDED)
                    if (transperentView != null) transperentView!!.visibility = View.VISIBLE
                }

                // All filter, also reached by tapping the filter chip, whose close icon resets the
                // filter. When online it clears contentType, restarts paging and starts a new
                // fetch; the highlight updates below run whether or not the fetch was started.
                R.id.textView_all, R.id.checkbox_all, R.id.textView_filter_by -> {
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        contentType = ""
                        contentMessage = "Looks like you have no broadcast"
                        // shouldClear makes the response replace the rows instead of extending
                        // them, and inContentChange lets an empty first page show the empty-state
                        // view.
                        shouldClear = true
                        inContentChange = true
                        pageNumber = 1
                        if (textView_filter_by != null) textView_filter_by!!.visibility = View.INVISIBLE
                        // Cancelling the running fetch first keeps the previous filter's page from
                        // landing after this one.
                        if (mMyBroadCastsAsyncTask != null) {
                            if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                        }
                        mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                        // Spreading an empty array passes no parameters; doInBackground reads its
                        // inputs from the activity's fields instead.
                        if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                    } else
                        displayError(this@DashBoardActivity)
                    // Only the selected filter's check image stays visible; the other three are
                    // hidden.
                    if (checkbox_all != null) checkbox_all!!.setVisibility(View.VISIBLE)
                    if (checkbox_video != null) checkbox_video!!.setVisibility(View.GONE)
                    if (checkbox_photo != null) checkbox_photo!!.setVisibility(View.GONE)
                    if (checkbox_audio != null) checkbox_audio!!.setVisibility(View.GONE)
                    // selected_color and un_selected_color are unwrapped with !!, so they must
                    // already have been set in onCreate.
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


                // Photo filter: requests contentType "UPLOAD_THUMBNAIL" and labels the chip
                // "Photos"; the rest mirrors the All branch.
                R.id.textView_photo, R.id.checkbox_photo -> {
                    if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                        // This string is the server content-type value for photos.
                        contentType = "UPLOAD_THUMBNAIL"
                        contentMessage = "Looks like you have no photo"
                        shouldClear = true
                        inContentChange = true
                        pageNumber = 1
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
                        // Video filter: the server value sent is "VIDEO" and the chip reads
                        // "Video".
                        contentType = "VIDEO"
                        shouldClear = true
                        contentMessage = "Looks like you have no video"
                        inContentChange = true
                        pageNumber = 1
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
                        // Audio filter: the server value sent is "AUDIO" and the chip reads
                        // "Audios".
                        contentType = "AUDIO"
                        shouldClear = true
                        contentMessage = "Looks like you have no audio"
                        inContentChange = true

                        pageNumber = 1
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

                // Taps on the headers, the broadcast title and the filter row close the sheet and
                // do nothing else.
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
                    // Before the first successful notifications response getNotificationsJson() is
                    // null, and this extra then holds the text "null".
                    intent.putExtra("jsonObject", getNotificationsJson().toString())
                    // The notification screen receives its endpoints from CommonApiConfig as
                    // extras rather than building them itself.
                    intent.putExtra("locationUpdateAPI", CommonApiConfig.nearBy())
                    intent.putExtra("updateNotificationStatus", CommonApiConfig.updateNotificationStatus())
                    intent.putExtra("notificationAPI", CommonApiConfig.getNotifications())
                    startActivity(intent)
                }

                com.cyvazo.reporter.R.id.user_account -> {
                    val bottomSheetBehavior1 = BottomSheetBehavior.from<NestedScrollView>(findViewById<View>(R.id.bottom_sheet) as NestedScrollView)
                    bottomSheetBehavior1!!.setState(BottomSheetBehavior.STATE_HIDDEN)
                    if (transperentView != null) transperentView!!.visibility = View.GONE
                    // ProfileActivity is started for REQUEST_PROFILE so that onActivityResult can
                    // refresh the avatar afterwards.
                    startActivityForResult(Intent(this@DashBoardActivity, ProfileActivity::class.java), REQUEST_PROFILE)

                }
            }
        }
    }

    /**
     * Unit labels indexed by calculateProperFileSize; each step up the array stands for one more
     * division by 1024.
     */
    var fileSizeUnits = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
    /**
     * Receives SmartLocation's reverse-geocoding result. With at least one address it takes the
     * first one's latitude and longitude, asks Android's Geocoder for one address at that point,
     * and saves coordinates, country, city and state into MyPreferences. A Geocoder exception or
     * an empty SmartLocation result falls back to callLocationAPI; an empty Geocoder list returns
     * without saving anything.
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
                // The Geocoder uses the device locale, so the saved country, city and state names
                // follow the user's language setting.
                val geocoder = Geocoder(this@DashBoardActivity, Locale.getDefault())
                addresses = geocoder.getFromLocation(lat, lng, 1)

                if (addresses != null && addresses.size > 0) {

                    if (myPreferences == null) {
                        myPreferences = MyPreferences.instance(applicationContext)
                    }

                } else {
                    // No address from Geocoder: nothing is saved and, unlike the exception path,
                    // no fallback lookup is started.
                    return@OnReverseGeocodingListener
                }


            } catch (e: Exception) {
                callLocationAPI()
                return@OnReverseGeocodingListener
            }


            // Each field is saved in its own try block, so a missing value stops only that field.
            try {
                if (!lat.toString().equals("", ignoreCase = true)) {
                    // Coordinates are stored as the text of the Double, for example 12.5 becomes
                    // "12.5".
                    if (myPreferences != null) myPreferences?.fc_lat = lat.toString()
                }
            } catch (ignore: Exception) {
            }


            try {
                if (!lng.toString().equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.fc_lng = lng.toString()
                }
            } catch (ignore: Exception) {
            }


            // The country code is written to both country_Code and fc_cCode.
            try {
                if (!address!!.countryCode.equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.country_Code = address.countryCode
                    if (myPreferences != null) myPreferences?.fc_cCode = address.countryCode
                }
            } catch (ignore: Exception) {
            }


            try {
                if (!address!!.countryName.equals("", ignoreCase = true)) {
                    // The check reads the SmartLocation address, but the stored country name comes
                    // from the Geocoder result.
                    if (myPreferences != null) myPreferences?.fc_countryName = addresses!!.get(0).countryName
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
                    if (myPreferences != null) myPreferences?.fc_cityName = addressLine1 + ", " + addresses!!.get(0).getLocality()
                } else {
                    if (addressLine0 != null) {
                        if (myPreferences != null) myPreferences?.fc_cityName = addresses!!.get(0).getAddressLine(0) + ", " + addresses.get(0).getLocality()
                    } else {
                        if (myPreferences != null) myPreferences?.fc_cityName = addresses!!.get(0).getLocality()
                    }
                }
            } catch (ignore: Exception) {
            }


            // The state name comes from the Geocoder result's admin area, after checking the
            // SmartLocation address's admin area.
            try {
                if (!address!!.adminArea.equals("", ignoreCase = true)) {
                    if (myPreferences != null) myPreferences?.fc_stateName = addresses!!.get(0).getAdminArea()
                }
            } catch (ignore: Exception) {
            }


        } else {
            // SmartLocation returned no address, so the location API fills the fields instead.
            callLocationAPI()
        }

    }

    /**
     * Listens for PROVIDERS_CHANGED_ACTION while registered between onResume and onDestroy. When
     * either the GPS or the network provider is enabled after the change, it starts the fallback
     * location API rather than a new SmartLocation request.
     */
    private val locationProvidersReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            val locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            var isGPSEnabled = false
            var isNetworkEnabled = false

            // getting GPS status
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            // getting network status
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

            if (isGPSEnabled || isNetworkEnabled) {
                callLocationAPI()
            }
        }
    }

    /**
     * Listens for CONNECTIVITY_ACTION. On a connected, available network it re-posts queued
     * metadata, drops the network alert and resumes every transfer; otherwise it pauses them and
     * shows the alert. That action is a sticky broadcast, so the receiver also runs right after
     * each registration in onResume.
     */
    private val connectionChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Any exception, such as a null observer met while pausing or resuming, is swallowed
            // here.
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val networkInfo = connectivityManager.activeNetworkInfo
                // there may be no active network at all
                if (networkInfo != null && networkInfo.isAvailable && networkInfo.isConnected) {
                    // The loop bound is the size read once at entry, so with three queued items it
                    // runs three times and leaves the list empty. An item that fails again is
                    // re-added by its task's onPostExecute, which runs on the UI thread after this
                    // loop.
                    if (mUploadNetworkFailedList.size > 0) {
                        // each pass takes the head of the list, which the removal shifts forward
                        for (i in 0 until mUploadNetworkFailedList.size) {
                            val mGetCurrentObj = mUploadNetworkFailedList.get(0)
                            mUploadNetworkFailedList.remove(mGetCurrentObj)
                            val uploadBroadCastAsyncTask = UploadBroadCastAsyncTask(mGetCurrentObj)
                            uploadBroadCastAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, *arrayOf())
                        }
                    }
                    // removeDialog dismisses the managed network alert and discards it, so the
                    // next outage builds it anew in onCreateDialog.
                    removeDialog(NETWORK_ALERT)
                    ResumeObserver()
                } else {
                    // Every transfer in the session is paused by its observer id until the
                    // connection returns.
                    PauseObserver()
                    showDialog(NETWORK_ALERT)
                }
            } catch (e: Exception) {
            }
        }
    }
    private lateinit var imageView_company_logo: ImageView







    private lateinit var imageView_upload_item:ImageView
    private lateinit var imageView_search: ImageView
    /**
     * Cleared when a success response holds no rows, which stops MyBroadCastAdapter from
     * requesting further pages; a page with rows sets it back to true.
     */
    private var isMoreDataAvailable = true
    /**
     * Pull-to-refresh container around the list. It is hidden while the empty-state view shows,
     * and refreshComplete() stops its indicator after each fetch.
     */
    private var swipeRefreshLayout: CustomSwipeRefreshLayout? = null
    private lateinit var header_relative_layout: RelativeLayout
    private lateinit var relative_layout_loading_status: RelativeLayout
    /**
     * Glide request manager bound to this activity; both adapters receive it, and list scrolling
     * pauses and resumes it.
     */
    private lateinit var glide: RequestManager

    private lateinit var imageView_upload: ImageView
    private lateinit var imageView_upload_close:ImageView
    private lateinit var closeImg:ImageView
    /**
     * Dim overlay shown while the bottom sheet is open. The toggles, onBackPressed and
     * VisibleMultipleUploadUI read its visibility to decide whether the sheet is open.
     */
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
     * Rows of the broadcast list, keyed by position 0..n-1. Each page is put at keys that continue
     * from the current size, so the keys stay contiguous and getItemCount can return size().
     */
    private val mSparseArray = SparseArray<VideoBean>()
    private lateinit var myPreferences: MyPreferences
    private lateinit var appPermissions: CheckAppPermissions
    /**
     * Handle for the notifications request; reloadNotifications cancels it before starting
     * another.
     */
    private var notificationsAsyncTask: MyNotificationsAsyncTask? = null


    /**
     * Read by the notifications click handler; returns null before the first stored response.
     */
    fun getNotificationsJson(): JSONObject? {
        return notificationsJson
    }

    /**
     * Called from MyNotificationsAsyncTask with every parsed response, including those whose
     * summary id is not "1".
     */
    fun setNotificationsJson(jsonObject: JSONObject) {
        notificationsJson = jsonObject
    }

    /**
     * Builds the screen: copies cached location from MyPreferences, asks for a location update or
     * the location API, binds views and listeners, starts the first list fetch and restarts
     * LocationService. The filter drawables and colours are created near the end, after their
     * TextViews were found, and the bottom sheet is set hideable and hidden.
     */
    @SuppressLint("NewApi", "MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_dashboard)
        // Uses the id from com.cyvazo.reporter.R and replaces the bar's progress drawable with
        // R.drawable.progress.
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
            // Runs when any cached field is exactly the empty string; a null field does not count,
            // because Kotlin's nullable equals returns false for null against "".
            callLocationAPI()
        }

        //fetch location based on SDK version
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Marshmallow there are no runtime permissions, so the location request is made
            // directly.
            locationData()  // location update method
        } else  /// if Marshmallow
        {
            // initialize CheckAppPermission class
            appPermissions = CheckAppPermissions(activity)
            var result = false
            // When locationCheck is false, result stays false and locationData() runs without
            // asking for permissions. When it is true, result becomes true only if
            // checkLocationPermissions() returns false.
            if (locationCheck) {
                result = result or (!appPermissions!!.checkLocationPermissions()) // check permissions
            }
            if (result) {
                // Reached only when locationCheck was true and checkLocationPermissions() returned
                // false.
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

        textView_filter_by = findViewById(R.id.textView_filter_by)
        Font.Lato_Regular.apply(this, textView_filter_by!!)

        //Expires Layout
        relativeLayout_expires_banner = findViewById(R.id.expires_banner)

        //TextView Expires Date Text
        textview_expires = findViewById(R.id.expires_text)

        //Apply font to text
        Font.Lato_Regular.apply(this, textview_expires!!)
        // The small close icon is drawn at the end of the chip; tapping the chip runs the
        // All-filter branch.
        textView_filter_by!!.setCompoundDrawablesWithIntrinsicBounds(null, null, ic_shape_close_small_svg, null)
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
        // Company logo URL from MyPreferences, loaded without memory cache and with the
        // transformed result kept on disk.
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
        // Starts with the unfiltered empty message until a filter changes contentMessage.
        textView_empty!!.setText(contentMessage)

        //Account icon at top
        val user_account = findViewById<CircleImageView>(com.cyvazo.reporter.R.id.user_account)
        ic_account_icon_svg= VectorDrawableCompat.create(resources, R.drawable.ic_account_icon_svg, theme)
        // Profile picture loaded at 32x32; the account SVG serves as both placeholder and error
        // image.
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
        // Created here but shown only for the first fetch below and in reload().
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
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                // Glide requests are paused only while a fling settles and resumed for the idle
                // and dragging states.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    glide!!.pauseRequests() // pause requests
                } else {
                    glide!!.resumeRequests() // resume requests
                }
            }
        })
        //set item spacing between items in recyclerview
        val spacingInPixels = CommonApiConfig.dpToPx(0f)
        // Zero spacing keeps the decoration in place without gaps between rows.
        recyclerView!!.addItemDecoration(SpacesItemDecoration(spacingInPixels))
        recyclerView!!.setHasFixedSize(true)
        // A one-column grid lays the broadcasts out as a vertical list.
        layoutManager = GridLayoutManager(activity, 1)
        recyclerView!!.layoutManager = layoutManager

        //initialize adapter
        mMyBroadCastAdapter = object : MyBroadCastAdapter(activity, glide!!) {
            // Fetches the next page for the adapter. It leaves contentType and shouldClear as they
            // are, so rows are appended after the current ones, and relies on the adapter having
            // already incremented pageNumber. Offline it does nothing, and isLoading, which the
            // adapter set, stays true.
            override fun load() {
                if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                    inContentChange = false
                    if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                    mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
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
            // The fields still hold their starting values, so this requests page 1 of the
            // unfiltered list with the dialog shown.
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
            // Pull-to-refresh calls reloadNotifications(), sets shouldClear, and resets pageNumber
            // to 1 and inContentChange to false. It then restarts the fetch the same way load()
            // does.
            override fun onRefresh() {
                if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                    reloadNotifications()
                    shouldClear =true
                    pageNumber = 1
                    inContentChange = false
                    //check if mMyBroadCast Task if it exists , then cancel it.
                    if (mMyBroadCastsAsyncTask != null) mMyBroadCastsAsyncTask!!.cancel(true)
                    // restart task and load the data
                    mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                    mMyBroadCastsAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    // Offline the indicator is stopped at once and an error toast is shown.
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
        // The All row starts highlighted, matching the empty starting contentType.
        textView_video!!.setCompoundDrawablesWithIntrinsicBounds(video_un_selected, null, null, null)
        textView_photo!!.setCompoundDrawablesWithIntrinsicBounds(photo_un_selected, null, null, null)
        textView_audio!!.setCompoundDrawablesWithIntrinsicBounds(audio_un_selected, null, null, null)
        selected_color = resources.getColor(R.color.selected_text)
        un_selected_color = resources.getColor(R.color.un_selected_text)

        //Specify that Bottom Sheeet can be hidden by drag
        val bottomSheetBehavior = BottomSheetBehavior.from<NestedScrollView>(findViewById(R.id.bottom_sheet))
        // Hideable must be set for the sheet to accept STATE_HIDDEN, which every close path uses.
        bottomSheetBehavior.setHideable(true)

        //Specify the initial HIDDEN State
        val behavior = BottomSheetBehavior.from<NestedScrollView>(findViewById(R.id.bottom_sheet))
        // The sheet starts hidden; the toggles expand it.
        behavior.state = BottomSheetBehavior.STATE_HIDDEN

        //checking if user have enabled the upload or not
        val isUploadEnabled = myPreferences?.enableUpload!!
        // enableUpload is unwrapped with !!, so a null preference throws here. When uploads are
        // disabled, the upload text and image are disabled and drawn at half opacity.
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
        // The same rule for Go Live: with broadcasting disabled, the three Go Live views are
        // disabled and dimmed.
        if (!isBroadCastingEnabled) {
            relative_layout_go_live!!.isEnabled = isBroadCastingEnabled
            textView_next_live_go!!.isEnabled = isBroadCastingEnabled
            imageView_go_live!!.isEnabled = isBroadCastingEnabled
            relative_layout_go_live!!.alpha = 0.5f
            textView_next_live_go!!.alpha = 0.5f
            imageView_go_live!!.alpha = 0.5f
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

        // The service is stopped first, so this start creates it anew with the current
        // locationUpdateAPI extra.
        startService(Intent(this, LocationService::class.java).putExtra("locationUpdateAPI", CommonApiConfig.nearBy()))
    }

    /**
     * With the sheet open, Back only closes it. Otherwise Back exits unless an upload is running;
     * then each press adds one to backCount with a toast, and the fourth press exits: counts go 0
     * to 1, 1 to 2, 2 to 3, and at 3 the check backCount > 2 passes.
     */
    override fun onBackPressed() {
        if (!(transperentView?.visibility == View.VISIBLE)) {
            if (backCount > 2 || !isUploadInProgress) {
                backCount = 0
                super.onBackPressed()
            } else {
                backCount += 1
                Toast.makeText(this@DashBoardActivity, "Upload is in progress press home button!", Toast.LENGTH_SHORT).show()
            }
        } else {
            BottomSheetBehavior.from(findViewById<NestedScrollView>(R.id.bottom_sheet))!!.state = BottomSheetBehavior.STATE_HIDDEN
            transperentView?.visibility = View.GONE
        }
    }

    /**
     * The when branches are tested in order, so any RESULT_CANCELED lands in the empty branch
     * whatever the request code. An upload result appends the returned items to the session list
     * and starts one BeginUploadAsyncTask per new item; a missing list extra throws on !! and is
     * swallowed, so nothing starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var user_profile_url: String?
        super.onActivityResult(requestCode, resultCode, data)
        when {
            requestCode == REQUEST_UPLOAD && resultCode == Activity.RESULT_OK -> {

                isUploadBackgroundNeeded = false
                try {
                    val bundle = data?.extras
                    // Appends to the session, so items from earlier batches keep their rows and
                    // their place in the count.
                    mUploadDataList.addAll(bundle?.getParcelableArrayList("mUploadDataList")!!)
                    mUploadReceivedDataList.clear()
                    mUploadReceivedDataList.addAll(bundle.getParcelableArrayList("mUploadDataList")!!)
                    // Only the new batch is started, so items already uploading are not started
                    // twice.
                    for (i in 0 until mUploadReceivedDataList.size) {
                        val item = mUploadReceivedDataList.get(i)
                        val beginUploadTask = BeginUploadAsyncTask(item)
                        beginUploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    // Rebinding shows the new rows in the panel before their transfers begin.
                    mUploadImageDialogAdapter?.notifyDataSetChanged()

                } catch (e: Exception) {

                }
            }
            resultCode == Activity.RESULT_CANCELED -> {
            }
            // A finished Go Live session reloads the list from page 1.
            requestCode == REQUEST_GO_LIVE && resultCode == Activity.RESULT_OK -> {
                try {
                    reload()
                } catch (e: Exception) {
                }

            }
            // Reloads the avatar from the profile image URL now stored in MyPreferences, with the
            // same 32x32 size and placeholders as onCreate.
            requestCode == REQUEST_PROFILE && resultCode == Activity.RESULT_OK -> try {
                user_profile_url = null
                if (glide != null) {
                    user_profile_url = myPreferences?.userProfileImage
                    glide!!.load(user_profile_url).override(32, 32).placeholder(ic_account_icon_svg).error(ic_account_icon_svg)
                            .skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .centerCrop().dontAnimate().into(findViewById<View>(R.id.user_account) as CircleImageView)
                }
            } catch (e: Exception) {
            }

        }

    }


    /**
     * Picks the toast text by checking the network again: a generic retry message when online, the
     * network-down text otherwise. A null activity shows nothing.
     */
    private fun displayError(activity: Activity?) {
        if (activity != null) {
            if (CommonApiConfig.isNetworkAvailable(activity)) {
                try {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_SHORT).show()
                } catch (e1: Exception) {
                }

            } else {
                try {
                    Toast.makeText(activity, CommonApiConfig.networkDown,
                            Toast.LENGTH_SHORT).show()
                } catch (e1: Exception) {
                }

            }
        }
    }

    /**
     * Shows a short toast; exceptions from Toast are ignored.
     */
    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            Toast.makeText(activity, toastData,
                    Toast.LENGTH_SHORT).show()
        } catch (e1: Exception) {
        }

    }

    /**
     * Restarts the list from page 1 with the loading dialog, keeping the current filter. Unlike
     * pull-to-refresh it does not reload notifications; offline it stops the refresh indicator and
     * shows an error.
     */
    fun reload() {
        try {
            if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                if (progressDialog != null) {
                    progressDialog!!.show()
                }
                shouldClear = true
                pageNumber = 1
                inContentChange = false
                if (mMyBroadCastsAsyncTask != null && mMyBroadCastsAsyncTask != null) {
                    mMyBroadCastsAsyncTask!!.cancel(true)
                }
                mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                mMyBroadCastsAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                swipeRefreshLayout?.refreshComplete()
                displayError(this@DashBoardActivity)
            }
        } catch (e: Exception) {
            val permissions = arrayOf(android.Manifest.permission.GET_ACCOUNTS)
        }

    }

    /**
     * Starts the S3 upload of one item on the UI thread. It builds the object key, stores it on
     * the item for the later metadata post, shows the status strip, starts the transfer, keeps the
     * observer on the item, and refreshes the panel and counter. A null path only shows a toast;
     * an exception while starting removes the item from the session list.
     */
    internal fun beginUpload(mItem: UploadData) {
        if (mItem.mCurrentPath == null) {
            Toast.makeText(this, "Could not find the filepath of the selected file",
                    Toast.LENGTH_LONG).show()
        } else {
            val file = File(mItem.mCurrentPath)
            val fileExtension = file.extension
            var mFileName: String?
            if (mItem.mIsCamera) {
                mFileName = file.name
            } else {
                val random = UUID.randomUUID()
                mFileName = mUserId + "-" + random + "." + fileExtension
            }
            mItem.mFileName = mFileName!!
            relative_layout_loading_status?.visibility = View.VISIBLE

            transferUtility = AWSUtil.getTransferUtility(this, true)
            try {

                val objectMetadata = ObjectMetadata()
                // Both the content disposition and the content type of the stored object are set
                // to "attachment".
                objectMetadata.contentDisposition = "attachment"
                objectMetadata.contentType = "attachment"
                // The object key is mFileName in AWSUtil.BUCKET_NAME; without a TransferUtility
                // the observer is null and no transfer runs.
                observer = if (transferUtility != null) (transferUtility as TransferUtility).upload(AWSUtil.BUCKET_NAME, mFileName, file, objectMetadata) else null

                mItem.mObserver = observer
                // Rebinds the rows, so this item's row attaches its UploadTransferListener.
                mUploadImageDialogAdapter?.notifyDataSetChanged()

                VisibleMultipleUploadUI()
                // The counter shows uploadcount against the whole session size, so starting an
                // item does not advance it.
                uploadItemCount(mItem)


            } catch (e1: Exception) {
                Toast.makeText(this,
                        "No path found", Toast.LENGTH_SHORT).show()
                relative_layout_loading_status?.visibility = View.GONE
                // Removing the item keeps it out of the session count and the progress list.
                mUploadDataList.remove(mItem)

            }

        }
    }

    /**
     * Formats a byte count with the largest unit that leaves a value below 1024, using integer
     * division so fractions are dropped. For 5,000,000 bytes: 5,000,000 / 1024 = 4882 (KB), 4882 /
     * 1024 = 4 (MB), giving "4 MB". A Long stays below 8 EB, so the index never passes EB;
     * negative input is returned in bytes.
     */
    fun calculateProperFileSize(bytes1: Long): String {
        var bytes = bytes1
        var index = 0
        while (index < fileSizeUnits.size) {
            if (bytes < 1024) {
                break
            }
            bytes = bytes / 1024
            index++
        }

        return bytes.toString() + " " + fileSizeUnits[index]
    }

    /**
     * Logs the user out locally: blanks the stored id, token, phone, email and names, opens
     * LoginActivity, and finishes this activity and those below it in the task with the same
     * affinity. Called when a server summary id is "10".
     */
    private fun setEmptyData(myPreferences: MyPreferences?) {
        try {
            myPreferences?.userId = ""
            myPreferences?.userAuthToken = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""
            val loginIntent = Intent(this@DashBoardActivity,
                    LoginActivity::class.java)
            startActivity(loginIntent)
            finish()
            ActivityCompat.finishAffinity(this)
        } catch (e: Exception) {
        }

    }

    /**
     * Cancels any running lookup and starts LocationAPIAsyncTask on the thread pool. It is reached
     * from onCreate, locationData, the failure paths of onReverseData, locationProvidersReceiver,
     * onRequestPermissionsResult and the task's own retry.
     */
    private fun callLocationAPI() {
        if (mLocationAPIAsyncTask != null && mLocationAPIAsyncTask != null) {
            mLocationAPIAsyncTask!!.cancel(true)
        }
        mLocationAPIAsyncTask = LocationAPIAsyncTask()
        mLocationAPIAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Unregisters the two receivers registered in onResume and stops SmartLocation's geocoding
     * when a Geocoder backend is present.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(locationProvidersReceiver)
        if (Geocoder.isPresent()) {
            try {
                SmartLocation.with(this).geocoding().stop()
            } catch (e: Exception) {
            }

        }
        isUploadBackgroundNeeded = false
        unregisterReceiver(connectionChangeReceiver)
    }

    /**
     * Each resume registers both receivers, refreshes the notifications bell and, when the licence
     * is about to expire, fetches server time for the expiry banner. The bell is hidden when
     * notifications or tracking are disabled in MyPreferences.
     */
    override fun onResume() {
        super.onResume()
        if (myPreferences?.licenseAboutToExpire!!) {
            callGetServerTime()
        }
        if (shouldStopLatLong!!) {
            shouldStopLatLong = false
        }

        registerReceiver(connectionChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerReceiver(locationProvidersReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
        reloadNotifications()
        if (myPreferences != null) {
            if (!myPreferences!!.notificationStatus || !myPreferences!!.enableTracking) {
                findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
            } else {
                findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.VISIBLE
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Starts one item's upload. Construction, which happens on the UI thread in onActivityResult,
     * sets isUploadInProgress; doInBackground only posts a BeginUploadRunnable for this task back
     * to the UI thread and reports "1". There is no onPostExecute, so that value is not read.
     */
    @SuppressLint("StaticFieldLeak")
    inner class BeginUploadAsyncTask(mItem: UploadData) : AsyncTask<String, Void, String>() {
        var mItem: UploadData

        init {
            isUploadInProgress = true
            this.mItem = mItem
        }

        override fun doInBackground(vararg params: String): String {
            var executed: String
            try {
                // the upload itself has to be started on the UI thread
                this@DashBoardActivity.runOnUiThread(BeginUploadRunnable(this@DashBoardActivity, this))
                executed = "1"
            } catch (e: Exception) {
                isUploadInProgress = true
                executed = "-1"
            }

            return executed
        }
    }

    /**
     * Device Location check settingAPI call
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for CheckAppPermissions.REQUEST_CODE are handled here; every result is still
        // passed to super afterwards.
        if(requestCode==CheckAppPermissions.REQUEST_CODE) {
            // Permissions are re-checked only while locationCheck is already true; with it false
            // the lookup falls back to the location API.
            if (locationCheck) {
                locationCheck = appPermissions!!.checkLocationPermissions()
            }
            if (locationCheck) {
                locationData()
            } else {
                callLocationAPI()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
    /**
     * Device Location detail set value
     */
    fun locationData(){

        // A single location request is made only when a Geocoder backend is present and the GPS
        // provider is enabled; otherwise the location API fills the fields. The result is
        // delivered to onLocationUpdated.
        var isGPSEnabled: Boolean? = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isGeocoderAvailable = Geocoder.isPresent()
        if (isGeocoderAvailable){
            if (isGPSEnabled!!) {

                provider = LocationGooglePlayServicesProvider()
                // Lets the Play Services provider check the device's location settings as part of
                // the request.
                provider!!.setCheckLocationSettings(true)
                // SmartLocation is built once with logging on and reused on later calls.
                if (smartLocation==null){
                    smartLocation = SmartLocation.Builder(this).logging(true).build()
                }
                smartLocation!!.location(provider).oneFix().start(this)
            }else{
                callLocationAPI()
            }
        }else{
            callLocationAPI()
        }
    }
    /**
     * Reverse-geocodes the location through onReverseData, but only when SmartLocation reports GPS
     * available; otherwise the location is dropped with no fallback lookup.
     */
    override fun onLocationUpdated(location: Location) {

        val smartLocatio = SmartLocation.with(this)

        if (smartLocatio.location().state().isGpsAvailable()) {
            val resolver = smartLocatio.geocoding()
            resolver.reverse(location,onReverseData)
        }
}
    /**
     * Called when the user chooses to send this activity to the background, such as with Home.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        isUploadBackgroundNeeded = true
    }
    /**
     * Builds the managed dialogs used through showDialog. Only NETWORK_ALERT is handled here, as a
     * message whose OK button cancels it; other ids go to the default implementation.
     */
    override fun onCreateDialog(id: Int): Dialog? {

        val dialog: Dialog?
        if (id == NETWORK_ALERT) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(CommonApiConfig.networkDown)
            builder.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.cancel() })
            return builder.create()
        } else
            dialog = super.onCreateDialog(id)
        return dialog
    }

    /**
     * Shows the licence banner. diffTime is device time minus server time, so expiresOn - now +
     * diffTime equals expiresOn minus server time and the device clock offset cancels out.
     * Example: expiresOn 1,000,000, device 400,000, server 300,000 gives diffTime 100,000 and
     * 1,000,000 - 400,000 + 100,000 = 700,000. The remaining milliseconds go to
     * Utils.totalExpireDays.
     */
    @SuppressLint("SetTextI18n")
    private fun showExpriesDaysBanner(diffTime: Long) {
        val currentTime = System.currentTimeMillis()
        val expireTimeInMillisecond = myPreferences?.expiresOn
        val totalDays = Utils.totalExpireDays(expireTimeInMillisecond!! - currentTime + diffTime)
        relativeLayout_expires_banner?.visibility = View.VISIBLE
        textview_expires?.text = "Licence Expire on " + totalDays
    }
    /**
     * Runs only when online; a running request is cancelled before the new one starts.
     */
    private fun callGetServerTime() {
        if (CommonApiConfig.isNetworkAvailable(this)) {
            if (mGetTimeFromServerAsyncTask != null) {
                mGetTimeFromServerAsyncTask?.cancel(true)
            }
            mGetTimeFromServerAsyncTask = GetTimeFromServerAsyncTask()
            mGetTimeFromServerAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }


    /**
     * Refreshes the bell. Offline it shows the error toast instead, which also happens on each
     * onResume without a connection.
     */
    fun reloadNotifications() {
        try {
            if (CommonApiConfig.isNetworkAvailable(this)) {
                if (notificationsAsyncTask != null) {
                    notificationsAsyncTask?.cancel(true)
                }
                notificationsAsyncTask = MyNotificationsAsyncTask()
                notificationsAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                displayError(this)
            }
        } catch (ignored: Exception) {
        }

    }

    /**
     * Binds the upload progress panel: counter text, OK link, close button, Upload more button and
     * the list of session items. onCreate calls it before the first fetch, so the panel and its
     * adapter exist before any batch arrives.
     */
    fun initMultipleImageUpload(){

        multple_image_upload_dialog_layout = findViewById<View>(R.id.multple_image_upload_dialog_layout) as ConstraintLayout

        textView_Ok = findViewById<View>(R.id.textView_Ok) as TextView
        Font.Lato_Regular.apply(this, textView_Ok)
        textView_Ok?.setOnClickListener(onClickListener)
        uploadText = findViewById<View>(R.id.dialog_uploading_text) as TextView
        Font.Lato_Regular.apply(this, uploadText)

        closeImg = findViewById<View>(R.id.image_upload_dialog_imageview) as ImageView
        val icShapeMidleCloseSvg = VectorDrawableCompat.create(resources, R.drawable.ic_shape_midle_close_svg, theme)
        closeImg?.setImageDrawable(icShapeMidleCloseSvg)
        closeImg?.setOnClickListener(onClickListener)

        uploadMoreButton = findViewById<View>(R.id.Upload_more_files) as Button
        uploadMoreButton?.setOnClickListener(onClickListener)

        uploadListView = findViewById<View>(R.id.image_upload_dialog_RecyclerView) as RecyclerView
        // Pause image loading while the list is flinging
        uploadListView?.setOnScrollListener(GlideScrollListener(glide))

        if (uploadListView != null) {

            val itemDecoration = SpacesItemDecoration(CommonApiConfig.dpToPx(0f))
            uploadListView?.addItemDecoration(itemDecoration)
        }

        uploadListView?.setHasFixedSize(true)
        layoutManagerUpload = GridLayoutManager(this, 1)
        uploadListView?.layoutManager = layoutManagerUpload

        // UploadImageDialogAdapter has no abstract members, so an empty anonymous subclass is
        // enough to create it.
        mUploadImageDialogAdapter = object : UploadImageDialogAdapter(this, glide!!) {}

        uploadListView?.adapter = mUploadImageDialogAdapter
    }
    /**
     * Toggles the progress panel: with the overlay visible the sheet closes; otherwise the sheet
     * opens showing only the panel, with the upload and filter sections hidden.
     */
    fun VisibleMultipleUploadUI(){
        if (transperentView!= null && transperentView!!.visibility == View.VISIBLE){
            val bottomSheetBehavior2 = BottomSheetBehavior.from(findViewById<NestedScrollView>(R.id.bottom_sheet))
            bottomSheetBehavior2!!.state = BottomSheetBehavior.STATE_HIDDEN
            transperentView?.visibility = View.GONE
        }else{
            multple_image_upload_dialog_layout?.visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.view_upload).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.view_filter).visibility = View.GONE

            val bottomSheetBehavior2 = BottomSheetBehavior.from(findViewById<NestedScrollView>(R.id.bottom_sheet))
            bottomSheetBehavior2!!.state = BottomSheetBehavior.STATE_EXPANDED
            transperentView?.visibility = View.VISIBLE
        }
    }

    /**
     * Refreshes the status strip and panel after an item starts or finishes. The counter reads
     * uploadcount over the session size, so 2 of 5 gives "2/ 5 uploaded", and the strip thumbnail
     * shows this item's file only for photos.
     */
    fun uploadItemCount(mItem:UploadData){

        uploadText?.text = "" + uploadcount + "/ " + mUploadDataList.size + " uploaded"
        textView_Ok?.visibility = View.GONE
        textView_upload_title?.text = resources.getString(R.string.upload_files)


        try {
            if (mItem.mUploadType == "UPLOAD_THUMBNAIL"){
                if (mItem.mCurrentPath != "") {
                    glide!!.load(mItem.mCurrentPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.thumbnail).override(50, 50).centerCrop().into(imageView_upload_item)
                } else {
                    Glide.clear(imageView_upload_item)
                    imageView_upload_item?.setImageResource(R.drawable.thumbnail)
                }
            }else{
                Glide.clear(imageView_upload_item)
                imageView_upload_item?.setImageResource(R.drawable.thumbnail)
            }
        } catch (ignored: Exception) {
        }

        // An empty session hides the panel, strip and overlay and resets the counter; the next
        // check then sees 0 equal to 0 and switches the texts to the completed state.
        if (mUploadDataList.size == 0) {
            multple_image_upload_dialog_layout?.visibility = View.GONE
            relative_layout_loading_status?.visibility = View.GONE
            transperentView?.visibility = View.GONE
            uploadcount = 0
        }

        // When every session item has posted its metadata, the OK link appears and the title reads
        // as completed.
        if (uploadcount == mUploadDataList.size) {
            textView_Ok?.visibility = View.VISIBLE
            textView_Ok?.text = resources.getString(R.string.ok)
            textView_upload_title?.text = "Uploading Completed"
        }


    }

    /**
     * Shows a non-cancelable confirmation whose OK ends the session: both upload lists are
     * cleared, the strip and overlay are hidden and uploadcount goes back to 0. Its views are
     * looked up in the dialog's own layout, so its textView_Ok is separate from the panel's.
     */
    private fun ShowSuccessDialog() {
        val dialog: Dialog = Dialog(this@DashBoardActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.success_dialog_layout)


        val okTextView = dialog.findViewById(R.id.textView_Ok) as TextView
        val successText = dialog.findViewById(R.id.textView_success) as TextView

        Font.Lato_Regular.apply(this@DashBoardActivity,successText)
        Font.Lato_Regular.apply(this@DashBoardActivity,okTextView)

        okTextView.setOnClickListener {
            mUploadReceivedDataList.clear()
            mUploadDataList.clear()
            relative_layout_loading_status?.visibility=View.GONE
            transperentView?.visibility=View.GONE
            uploadcount = 0
            dialog.dismiss()

        }

        dialog.show()
    }

    /**
     * Pauses each session item's transfer by its observer id and rebinds the rows. An item whose
     * mObserver is null throws on !!, which ends the loop, and the connectivity receiver's catch
     * swallows it.
     */
    private fun PauseObserver() {
        if (mUploadDataList.size > 0) {
            for (i in mUploadDataList.indices) {
                transferUtility?.pause(mUploadDataList[i].mObserver!!.id)
            }
            mUploadImageDialogAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Resumes the same transfers when the connection returns, with the same null-observer
     * behaviour as PauseObserver.
     */
    private fun ResumeObserver() {
        if (mUploadDataList.size > 0) {
            for (i in mUploadDataList.indices) {
                transferUtility?.resume(mUploadDataList.get(i).mObserver!!.id)
            }
            mUploadImageDialogAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Adapter for the broadcast list, reading rows from mSparseArray. It also drives paging:
     * binding one of the last three rows asks the activity, through the abstract load(), for the
     * next page.
     */
    private abstract inner class MyBroadCastAdapter(private val activity: Activity, private val glide: RequestManager) : RecyclerView.Adapter<MyBroadCastAdapter.ViewHolder>() {

        private val default_thumb = R.drawable.thumbnail

        abstract fun load()

        override fun getItemCount(): Int {

            return mSparseArray.size()
        }

        /**
         * Holds the row views; the hardware layer and fonts are set once per created row.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            internal val view: View? = view
            internal val mTvTitle: TextView
            internal val  mTvUserId: TextView
            internal val  mTvLocation: TextView
            internal val  mTvTime: TextView
            internal val mIvPostThumbnail: ImageView
            internal val mTvLive: TextView
            internal val mIvLocationIcon: ImageView

            init {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                mTvTitle = view.findViewById(R.id.usernameText) as TextView
                mTvUserId = view.findViewById(R.id.userNameSearch_) as TextView
                mTvLocation = view.findViewById(R.id.locationText) as TextView
                mTvTime = view.findViewById(R.id.time) as TextView
                mIvPostThumbnail = view.findViewById(R.id.uerPic) as ImageView
                mTvLive = view.findViewById(R.id.liveIcon) as TextView
                mIvLocationIcon = view.findViewById(R.id.imageView_location) as ImageView

                Font.Lato_Regular.apply(this@DashBoardActivity, mTvTitle)
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvUserId)
                Font.Lato_Light.apply(this@DashBoardActivity, mTvLocation)
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvTime)
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvLive)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            // Inflated without a parent; the RecyclerView attaches the row itself.
            val v = View.inflate(activity, R.layout.fragment_map_recy_row_optimized, null)
            return ViewHolder(v)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            try {
                // A missing key gives null and the next access throws; the catch at the end then
                // skips the rest of this bind.
                val listItem = mSparseArray.get(position)
                // An empty imagePath clears any request left on a recycled view before setting the
                // default thumbnail, so an older image cannot load into it.
                if (listItem.imagePath!=""){
                    glide.load(listItem!!.imagePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(default_thumb).override(100, 100).centerCrop().into(viewHolder.mIvPostThumbnail)
                }
                else{
                    Glide.clear(viewHolder.mIvPostThumbnail)
                    viewHolder.mIvPostThumbnail.setImageResource(default_thumb)
                }

                viewHolder.mTvTitle.setText(listItem.title)
                viewHolder.mTvUserId.setText(listItem.description)
                // The relative time is computed from startTime against a calendar in the GMT zone.
                viewHolder.mTvTime.setText(CommonApiConfig.getDurationOptimized(listItem.startTime, Calendar.getInstance(TimeZone.getTimeZone("gmt"))))

                val strCity = listItem.city.trim()
                val strCountryName = listItem.countryName.trim()

                // City and country are trimmed, and the literal text "null" counts as missing.
                // With both present the text is "City , Country"; without a city the country
                // stands alone; with neither, the text and pin are hidden with INVISIBLE so their
                // space is kept.
                if (!strCity.equals("") && !strCity.equals("null", ignoreCase = true)) {
                    viewHolder.mTvLocation.setText(strCity + " , " + strCountryName)
                    viewHolder.mTvLocation.setVisibility(View.VISIBLE)
                    viewHolder.mIvLocationIcon.setVisibility(View.VISIBLE)
                } else {
                    if (!strCountryName.equals("") && !strCountryName.equals("null", ignoreCase = true)) {
                        viewHolder.mTvLocation.setText(strCountryName)
                        viewHolder.mTvLocation.setVisibility(View.VISIBLE)
                        viewHolder.mIvLocationIcon.setVisibility(View.VISIBLE)
                    } else {
                        viewHolder.mTvLocation.setVisibility(View.INVISIBLE)
                        viewHolder.mIvLocationIcon.setVisibility(View.INVISIBLE)
                    }
                }


                if (listItem.isLive) {
                    viewHolder.mTvLive.setVisibility(View.VISIBLE)
                } else {
                    viewHolder.mTvLive.setVisibility(View.INVISIBLE)
                }

                // Load the next page when the list nears its end
                if (position >= itemCount - 3) {
                    // With 10 rows held, binding position 7, 8 or 9 meets the threshold; isLoading
                    // keeps the other two binds from starting more requests.
                    if (isMoreDataAvailable && (!isLoading)) {
                        isLoading = true
                        // pageNumber is advanced before load() runs, so load() reads the new value.
                        pageNumber++;
                        load()
                    }
                }
                if (viewHolder.view != null) {
                    // A new listener carrying this row's data is set on each bind.
                    viewHolder.view.setOnClickListener(BroadcastItemClickListener(listItem, position))
                }
            } catch (exception: Exception) {
            }
        }
    }

    /**
     * Opens the tapped broadcast: audio and video types go to ExoPlayerActivity with the playback
     * URL, photo types go to PhotoViewerActivity with the image path, and other types show a
     * toast. The sheet is closed first, and offline only an error toast appears.
     */
    private inner class BroadcastItemClickListener(private val videoBean: VideoBean, private var position: Int) : View.OnClickListener {


        override fun onClick(v: View) {
            try {
                val bottomSheetView = findViewById<NestedScrollView>(R.id.bottom_sheet)
                BottomSheetBehavior.from(bottomSheetView).setState(BottomSheetBehavior.STATE_HIDDEN)
                transperentView?.visibility = View.GONE
                if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                    val videoType = videoBean.videoType
                    // && binds tighter than ||, so in this condition the playBackURL test applies
                    // only to "UPLOAD_VIDEO"; the inner check repeats it for all four types, so an
                    // empty URL opens nothing.
                    if (videoType.equals("AUDIO", ignoreCase = true) ||
                            videoType.equals("UPLOAD_AUDIO", ignoreCase = true) ||
                            videoType.equals("VIDEO", ignoreCase = true) ||
                            videoType.equals("UPLOAD_VIDEO", ignoreCase = true) && videoBean.playBackURL != "") {

                        if (videoBean.playBackURL != "") {

                            val intent = Intent(this@DashBoardActivity, ExoPlayerActivity::class.java)
                            intent.data = Uri.parse(videoBean.playBackURL)
                            try {
                                // extension_test is false only when
                                // CommonApiConfig.isAudioSupported accepts the URL and its
                                // extension is not mp4 in any letter case; every other path,
                                // including an exception, sets true.
                                if (CommonApiConfig.isAudioSupported(videoBean.playBackURL)) {
                                    val file = File(videoBean.playBackURL)
                                    val extension = file.extension
                                    if (extension.equals("MP4", ignoreCase = true)) {
                                        intent.putExtra("extension_test", true)
                                    } else {
                                        intent.putExtra("extension_test", false)
                                    }
                                } else {
                                    intent.putExtra("extension_test", true)
                                }
                            } catch (exception: Exception) {
                                intent.putExtra("extension_test", true)
                            }

                            // The action string and an empty extension extra are sent along with
                            // the title, resolution, bitrate and description.
                            intent.putExtra("extension", "").setAction("com.google.android.exoplayer.demo.action.VIEW")
                            intent.putExtra("title", videoBean.title)
                            intent.putExtra("resolution", videoBean.resolution)
                            intent.putExtra("bitrate", videoBean.bitrate)
                            intent.putExtra("description", videoBean.description)
                            startActivity(intent)
                        }

                    } else if (videoType.equals("PHOTO", ignoreCase = true) || videoType.equals("UPLOAD_THUMBNAIL", ignoreCase = true)) {
                        // The image path is sent under the key "UPLOAD_THUMBNAIL".
                        val intent = Intent(this@DashBoardActivity, PhotoViewerActivity::class.java)
                        intent.putExtra("UPLOAD_THUMBNAIL", videoBean.imagePath)
                        intent.putExtra("title", videoBean.title)
                        intent.putExtra("description", videoBean.description)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@DashBoardActivity, "not video type", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    displayError(this@DashBoardActivity)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Fetches one page of broadcasts and merges it. The request uses contentType, pageNumber and
     * authKey as they are when doInBackground runs, and onPostExecute uses shouldClear,
     * inContentChange and the page size to update mSparseArray, the empty-state views and the
     * paging flags.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class MyBroadCastsAsyncTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            // "-1" stands for any failure, including a null authKey or an exception during the
            // request.
            var response = "-1"
            try {
                // Page size is fixed at 10.
                val mUrl = CommonApiConfig.myBroadCast + contentType +
                        "&pageNumber=" + pageNumber + "&size=10"
                response = CommonApiConfig.getResFromUrlOkHttpGetHeader(mUrl, authKey!!)
            } catch (ignored: Exception) {
            }
            return response
        }

        override fun onPostExecute(response: String) {
            super.onPostExecute(response)
            try {
                val jsonObject: JSONObject?
                try {
                    // An empty or "-1" response only shows an error toast; isLoading is left as it
                    // was.
                    if (response.equals("-1", ignoreCase = true) ||
                        response.equals("", ignoreCase = true)
                    ) {
                        displayError(this@DashBoardActivity)
                        return
                    }
                    jsonObject = JSONObject(response)
                    // Summary id "1" means success and "10" logs the user out through
                    // setEmptyData; any other id changes nothing.
                    val id = jsonObject.getJSONObject("summary").getString("id")
                    if (id.equals("1", ignoreCase = true)) {

                        try {
                            if (shouldClear!!) {
                                mSparseArray!!.clear()
                                shouldClear = false
                            }

                            val mArray =
                                jsonObject.getJSONObject("data").getJSONArray("broadcasts")
                            val mSize = mArray.length()
                            if (mSize > 0) {
                                // New rows continue after the current ones: with 10 rows held and
                                // 10 received, they go to keys 10 to 19.
                                val startPos = mSparseArray!!.size()
                                for (i in 0 until mSize) {
                                    mSparseArray.put(
                                        startPos + i,
                                        CommonApiConfig.getParseMyBroadCastData(
                                            mArray.getJSONObject(i))
                                    )
                                }
                                if (mSize != 0) {
                                    mMyBroadCastAdapter?.notifyDataSetChanged()
                                    swipeRefreshLayout?.visibility = View.VISIBLE
                                    imageView_empty_body?.visibility = View.GONE


                                    textView_empty?.visibility = View.GONE
                                    constraint_layout_empty_body?.visibility = View.GONE

                                } else {
                                    swipeRefreshLayout?.visibility = View.GONE

                                    imageView_empty_body?.visibility = View.VISIBLE
                                    textView_empty?.visibility = View.VISIBLE
                                    textView_empty?.text = contentMessage
                                    constraint_layout_empty_body?.visibility = View.VISIBLE
                                }
                                // A non-empty page re-enables paging and releases the load guard.
                                isMoreDataAvailable = true
                                isLoading = false


                            } else {
                                // An empty page shows the empty screen when a content change is
                                // pending or nothing is held yet. Otherwise it just marks the end of paging.
                                if (inContentChange!! || mSparseArray.size() == 0) {
                                    inContentChange = false
                                    mMyBroadCastAdapter?.notifyDataSetChanged()

                                    swipeRefreshLayout?.visibility = View.GONE
                                    imageView_empty_body?.visibility = View.VISIBLE
                                    textView_empty?.visibility = View.VISIBLE
                                    textView_empty?.text = contentMessage
                                    constraint_layout_empty_body?.visibility = View.VISIBLE
                                }
                                // An empty page ends adapter-driven paging until a later non-empty
                                // page sets it back to true.
                                isMoreDataAvailable = false
                                isLoading = false
                            }


                        } catch (ignored: Exception) {
                        }



                    } else if (id.equals("10", ignoreCase = true)) {
                        try {
                            Toast.makeText(
                                this@DashBoardActivity,
                                jsonObject.getJSONObject("summary")
                                    .getString("description"),
                                Toast.LENGTH_SHORT
                            )
                                .show()
                            setEmptyData(myPreferences)
                        } catch (ignored: Exception) {

                        }
                    }
                } catch (ignored: Exception) {
                }

            } finally {
                // The finally runs even after the early return above, so the dialog and the
                // refresh indicator stop on every outcome.
                progressDialog?.dismiss()
                swipeRefreshLayout?.refreshComplete()
            }
        }
    }


    /**
     * Posts one uploaded item's metadata to the start-broadcast endpoint. On "-1" the item is
     * queued for the connectivity receiver; on summary id "1" the counter advances and the list
     * reloads; id "10" logs out; any other id shows the server's description. The finally resets
     * isUploadInProgress in every case.
     */
    @SuppressLint("StaticFieldLeak")
    inner class UploadBroadCastAsyncTask(private var mItem: UploadData) :
        AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var response = "-1"
            try {

                // Location fields are re-read from MyPreferences on the worker thread, so values
                // saved by the geocoding or location API paths after onCreate are the ones sent.
                myPreferences = MyPreferences.instance(this@DashBoardActivity)
                mUserId = myPreferences?.userId
                mLat = myPreferences?.fc_lat
                mLon = myPreferences?.fc_lng
                mCity = myPreferences?.fc_cityName
                mCountryName = myPreferences?.fc_countryName
                mCountryCode = myPreferences?.fc_cCode
                mRegion = myPreferences?.fc_stateName


                val mUrl = CommonApiConfig.startBroadCast()
                // startTime and endTime both carry the current time in milliseconds, isAlive is
                // "false", and sourceFileName is the S3 key chosen in beginUpload.
                val body = CommonApiConfig.getRequestBody().addFormDataPart("title", mItem.mTitle)
                    .addFormDataPart("description", mItem.mDescription)
                    .addFormDataPart("videoType", mItem.mUploadType)
                    .addFormDataPart("lat", mLat)
                    .addFormDataPart("lon", mLon)
                    .addFormDataPart("city", mCity)
                    .addFormDataPart("region", mRegion)
                    .addFormDataPart("countryName", mCountryName)
                    .addFormDataPart("countryCode", mCountryCode)
                    .addFormDataPart("startTime", "" + System.currentTimeMillis())
                    .addFormDataPart("endTime", "" + System.currentTimeMillis())
                    .addFormDataPart("isAlive", "false")
                    .addFormDataPart("sourceFileName", mItem.mFileName).build()

                response = CommonApiConfig.getResFromUrlOkHttpPost(mUrl, body)

            } catch (ignored: Exception) {

            }

            return response
        }

        override fun onPostExecute(response: String) {
            super.onPostExecute(response)

            try {

                try {
                    if (response.equals("-1", ignoreCase = true)) {
                        displayError(this@DashBoardActivity)
                        // On a network failure the item is kept in mUploadNetworkFailedList, and
                        // the file-deletion step below is skipped.
                        mUploadNetworkFailedList.add(mItem)
                        return
                    }


                    val mObject = JSONObject(response).getJSONObject("summary")
                    when {
                        // Success counts the item, refreshes the counter and reloads the list from
                        // page 1 so the new broadcast appears.
                        mObject.getString("id").equals("1", ignoreCase = true) -> {
                            uploadcount += 1
                            uploadItemCount(mItem)
                            reload()
                        }
                        mObject.getString("id").equals("10", ignoreCase = true) -> {
                            try {
                                Toast.makeText(
                                    this@DashBoardActivity, mObject.getString("description"),

                                    Toast.LENGTH_SHORT
                                ).show()
                                // The loading dialog is dismissed before the logout.
                                progressDialog?.dismiss()

                                setEmptyData(myPreferences)
                                return
                            } catch (ignored: Exception) {
                                return
                            }

                        }
                        else -> {
                            Toast.makeText(
                                this@DashBoardActivity, mObject.getString("description"),
                                Toast.LENGTH_LONG
                            ).show()
                            return
                        }
                    }

                } catch (ignored: Exception) {
                    // A parse failure also returns, skipping the deletion step below; the outer
                    // finally still runs.
                    return
                }

                // Only after a successful upload: remove the local file if it was compressed or of content type 1
                try {
                    // Reached only when the summary id was "1", because every other branch returns
                    // first.
                    if (mItem.mIsFileCompressed || mItem.mContentType == 1) {
                        if (mItem.mCurrentPath != null) {
                            val fileToDelete = File(mItem.mCurrentPath)
                            if (fileToDelete.exists()) fileToDelete.delete()
                        }
                    }
                } catch (ignored: Exception) {
                }

            } finally {
                // Cleared after any single item finishes, even while other items of the session
                // are still pending.
                isUploadInProgress = false
            }
        }
    }

    /**
     * Fallback location lookup: a GET without an auth header to CommonApiConfig.getLocationAPI(),
     * whose JSON fields lat, lon, country_code, country_name, city and region are each stored in
     * MyPreferences in their own try. It writes preferences only; mLat and the related fields pick
     * the values up the next time they are read.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                result = CommonApiConfig.getResFromUrlOkHttpGetWithOut(CommonApiConfig.getLocationAPI())
            } catch (e: Exception) {

            }

            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            try {
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {

                    // Retry the location lookup up to three times
                    if (incrementLocation <= 3) {
                        callLocationAPI()
                        incrementLocation++
                    }

                    return
                }

                // Both objects parse the same text, and the fields are read from either one.
                val jsonObject = JSONObject(result)
                val jsonObjectResponse = JSONObject(result)
                try {
                    if (myPreferences != null) myPreferences!!.fc_lat = jsonObject.getString("lat")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_lng = jsonObjectResponse.getString("lon")
                } catch (ignore: Exception) {

                }

                try {
                    // The country code is written to both country_Code and fc_cCode, as in
                    // onReverseData.
                    if (myPreferences != null) myPreferences!!.country_Code =
                        jsonObjectResponse.getString("country_code")
                    if (myPreferences != null) myPreferences!!.fc_cCode =
                        jsonObjectResponse.getString("country_code")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_countryName =
                        jsonObjectResponse.getString("country_name")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_cityName =
                        jsonObjectResponse.getString("city")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_stateName =
                        jsonObjectResponse.getString("region")
                } catch (ignore: Exception) {

                }


            } catch (e: Exception) {

            }

        }
    }

    /**
     * Produces daemon threads, which do not keep the JVM alive on their own.
     */
    class DaemonThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.isDaemon = true
            return thread
        }
    }


    /**
     * Fetches the server's current time so the licence banner measures remaining days against the
     * server clock. Only summary id "1" with data.epocheTime shows the banner; failures return
     * without any message.
     */
    @SuppressLint("StaticFieldLeak")
    private open inner class GetTimeFromServerAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {

                result = CommonApiConfig.getResFromUrlOkHttpGet(CommonApiConfig.getServerTime())

            } catch (ignore: Exception) {
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            try {
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                    return
                }
                val jsonMainObject = JSONObject(result)

                val jsonSummaryObject = jsonMainObject.getJSONObject("summary")
                val dataID = jsonSummaryObject.getString("id")
                if (dataID.equals("1", ignoreCase = true)) {

                    val jsonObject = jsonMainObject.getJSONObject("data")

                    // epocheTime is subtracted from System.currentTimeMillis(), so it is used in
                    // milliseconds.
                    val serverTimeStamp = jsonObject.getLong("epocheTime")

                    showExpriesDaysBanner(System.currentTimeMillis() - serverTimeStamp)

                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Fetches the first notifications page with pageNumber=0 and size=10 and updates the bell. The
     * badge shows data.NumOfUnreadNotifications unless it is "0"; failures, id "10" and parse
     * errors hide both the bell and the badge.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class MyNotificationsAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                result = CommonApiConfig.getResFromUrlOkHttpGetHeader(
                    CommonApiConfig.getNotifications() + "&pageNumber=0&size=10",
                    authKey!!
                )
            } catch (ignore: Exception) {
            }

            return result
        }

        @SuppressLint("LongLogTag")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                    findViewById<View>(R.id.notificationsCount).visibility = View.GONE
                    findViewById<View>(R.id.imageView_Notifications).visibility = View.GONE
                    displayError(this@DashBoardActivity)
                } else {
                    val jsonObject = JSONObject(result)
                    // The response is stored before its id is checked, so the notification screen
                    // receives it whatever the outcome.
                    setNotificationsJson(jsonObject)
                    val jsonSummaryObject = jsonObject.getJSONObject("summary")
                    val dataID = jsonSummaryObject.getString("id")
                    if (dataID.equals("1", ignoreCase = true)) {

                        // Defaults to "0", which keeps the badge hidden if the field is absent.
                        var unreadNotificationsCount = "0"
                        try {

                            unreadNotificationsCount =
                                jsonObject.getJSONObject("data").getString("NumOfUnreadNotifications")

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        var notificationSet = true
                        if (!myPreferences!!.notificationStatus || !myPreferences!!.enableTracking) {
                            notificationSet = false
                        }
                        // Both views are hidden first and then shown as far as the preferences and
                        // the count allow.
                        findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
                        if (notificationSet) {
                            findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.notificationsCount).text = unreadNotificationsCount
                            if (!unreadNotificationsCount.equals("0", ignoreCase = true)) {
                                findViewById<TextView>(R.id.notificationsCount).visibility = View.VISIBLE
                            }
                        } else {
                            findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                            findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
                        }


                    } else if (dataID.equals("10", ignoreCase = true)) {
                        try {

                            Toast.makeText(
                                this@DashBoardActivity, jsonSummaryObject.getString("description"),
                                Toast.LENGTH_SHORT
                            ).show()

                        } catch (e: Exception) {

                        }
                        findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
            } finally {

            }
        }
    }

    /**
     * Adapter for the upload progress list, one row per mUploadDataList item. Each bind reads the
     * row state kept on the UploadData item and attaches a new UploadTransferListener to the
     * item's observer, so transfer events reach the row currently bound to that item.
     */
    abstract inner class UploadImageDialogAdapter(private val activity: Activity, private val glide: RequestManager) :
        RecyclerView.Adapter<UploadImageDialogAdapter.ViewHolder>() {

        private val default_thumb = R.drawable.thumbnail

        override fun getItemCount(): Int {
            return mUploadDataList.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view = View.inflate(activity, R.layout.mult_image_upload_item_layout, null)
            return ViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            val lstData = mUploadDataList[position]
            try {
                // Only photos get a thumbnail from their local path; other types and empty paths
                // show the default image.
                if (lstData.mUploadType == "UPLOAD_THUMBNAIL") {
                    if (lstData.mCurrentPath != "") glide.load(lstData.mCurrentPath).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(default_thumb).override(50, 50)
                        .centerCrop().into(viewHolder.mImage)
                    else {
                        Glide.clear(viewHolder.mImage)
                        viewHolder.mImage.setImageResource(default_thumb)
                    }
                } else {
                    Glide.clear(viewHolder.mImage)
                    viewHolder.mImage.setImageResource(default_thumb)
                }
                viewHolder.mTvTitle.text = lstData.mTitle
                // Progress, close-button state and status text come from the item, so rebinding
                // after notifyDataSetChanged shows its latest values.
                viewHolder.mProgressView.setProgress(lstData.mProgressViewStatus)
                // mCloseStatus true hides the close button; false shows it.
                if (lstData.mCloseStatus) {
                    viewHolder.mClose.visibility = View.GONE
                } else {
                    viewHolder.mClose.visibility = View.VISIBLE
                }
                viewHolder.mUploadStatus.text = lstData.mUploadStatus
            } catch (e: Exception) {

            }

            // The listener is attached outside the try, so it is set even if the view updates
            // above throw.
            val transferObserver = lstData.mObserver
            transferObserver?.setTransferListener(UploadTransferListener(this@DashBoardActivity, this, lstData))
        }

        /**
         * Kotlin runs init blocks and property initializers in declaration order: the hardware
         * layer first, then the view lookups, then the second init, which can therefore use those
         * views.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val view: View? = view

            init {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            internal val mImage: ImageView = view.findViewById<View>(R.id.imageView_multi_image_upload_item) as ImageView
            internal val mClose: ImageView = view.findViewById<View>(R.id.imageView_close) as ImageView
            internal val mTvTitle: TextView = view.findViewById<View>(R.id.image_item_header_text) as TextView
            internal var mUploadStatus: TextView = view.findViewById<View>(R.id.upload_status) as TextView
            internal var mProgressView: ProgressBar =
                view.findViewById<View>(R.id.progressBar_multi_image_upload_item) as ProgressBar

            init {
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvTitle)
                Font.Lato_Regular.apply(this@DashBoardActivity, mUploadStatus)
                var drawable: Drawable? = null
                if (resources != null) drawable = resources.getDrawable(R.drawable.progress)
                mProgressView.progressDrawable = drawable

                val ic_shape_small_close_svg = VectorDrawableCompat.create(
                    resources, R.drawable.ic_shape_small_close_svg,
                    theme
                )
                mClose.setImageDrawable(ic_shape_small_close_svg)


                try {
                    // Detaches the row's transfer listener, cancels its S3 transfer and removes it.
                    mClose.setOnClickListener(CancelUploadClickListener(this@DashBoardActivity, this@UploadImageDialogAdapter, this))
                } catch (ignore: Exception) {
                }

            }
        }
    }
}
