package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetBehavior
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.utils.SpacesItemDecoration
import com.cyvazo.capture.utils.Utils
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import java.util.ArrayList
import org.json.JSONObject

class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {
    var jsonArrayNotification: JSONObject? = null
    private var closeImg: ImageView? = null
    private var textView_Ok: TextView? = null
    private var textView_upload_title: TextView? = null
    private var transperentView: View? = null
    private var multple_image_upload_dialog_layout: ConstraintLayout? = null
    private var uploadListView: RecyclerView? = null

    private var uploadText: TextView? = null
    private var imageView_upload_item: ImageView? = null
    private var layoutManagerUpload: RecyclerView.LayoutManager? = null
    private var uploadMoreButton: Button? = null
    private var mUploadImageDialogAdapter: UploadImageDialogAdapter? = null
    private var glide: RequestManager? = null

    private var uploadcount: Int = 0
    private var locationCheck = false
    private  var appPermissions: CheckAppPermissions? = null
    private var provider: LocationGooglePlayServicesProvider? = null
    private var smartLocation: SmartLocation?=null
    private var locationManager: LocationManager? = null
    private var relativeLayout_expires_banner: RelativeLayout? = null
    private var textview_expires: TextView? = null
    private val NETWORK_ALERT = 0

    private var relative_layout_loading_status: RelativeLayout? = null
    private var isUploadBackGrouneNeed: Boolean? = null
    private var myPreferences: MyPreferences? = null
    private var mGetTimeFromServerAsyncTask: GetTimeFromServerAsyncTask? = null
    private var notificationsAsyncTask: MyNotificationsAsyncTask? = null

    val mUploadDataList: ArrayList<UploadData> = ArrayList()


    /**
     * Device Location check settingAPI call
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only results for request code 23 are handled here; every result is still passed to super
        // afterwards.
        if(requestCode==23) {
            // locationCheck is re-read from the permission helper only when it is already true, so
            // once false it stays false and the settings API path is taken.
            if (locationCheck) {
                locationCheck = appPermissions!!.checkcLocation()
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

        var isGPSEnabled: Boolean? = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isGeocoderAvailable = Geocoder.isPresent()
        if (isGeocoderAvailable){
            if (isGPSEnabled!!) {

                provider = LocationGooglePlayServicesProvider()
                provider!!.setCheckLocationSettings(true)
                // The SmartLocation instance is reused so that the stop() call in the geocoding
                // callback stops the same instance that was started.
                if (smartLocation==null){
                    smartLocation = SmartLocation.Builder(this).logging(true).build()
                }
                // oneFix delivers a single location to onLocationUpdated rather than continuous
                // updates.
                smartLocation!!.location(provider).oneFix().start(this)
            }else{
                callLocationAPI()
            }
        }else{
            callLocationAPI()
        }
    }
    override fun onLocationUpdated(location: Location) {

        val smartLocatio = SmartLocation.with(this)

        // Reverse geocoding runs only while GPS is reported available; otherwise the fix is
        // dropped and nothing is stored.
        if (smartLocatio.location().state().isGpsAvailable()) {
            val resolver = smartLocatio.geocoding()
            resolver.reverse(location,onReverseData)
        }
}
    /**
     * One fix can resolve to several addresses; each one overwrites lastKnownLocation, so the last
     * address in the list is what stays stored.
     */
    private var onReverseData: OnReverseGeocodingListener = object: OnReverseGeocodingListener {
        override fun onAddressResolved(original: Location?, results: MutableList<Address>?) {
            if (results!=null)
                for (place: Address in results) {
                    try {
                        val jsonObject = JSONObject()

                        jsonObject.put("latitude",place.latitude)
                        jsonObject.put("longitude",place.longitude)
                        jsonObject.put("address_line1",place.adminArea)
                        jsonObject.put("address_line2",place.subAdminArea)
                        jsonObject.put("country",place.countryName)
                        jsonObject.put("city",place.subAdminArea)

                        // String concatenation stores the JSONObject's toString() text, not the
                        // object.
                        userDetails!!.userData.preferences.lastKnownLocation = ""+jsonObject

                        // Stops the SmartLocation instance started in locationData, so this needs
                        // that instance to still be set; a failure for one address is caught and
                        // the loop continues.
                        smartLocation!!.location().stop()


                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
        }

    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        isUploadBackGrouneNeed = true
    }
    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {

        val dialog: Dialog?
        if (id == NETWORK_ALERT) {
            val builder1 = AlertDialog.Builder(this)
            builder1.setMessage(CommonApiConfig.networkDown)
            builder1.setPositiveButton("OK", DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.cancel() })
            val alert11 = builder1.create()
            return alert11
        } else
            dialog = super.onCreateDialog(id, args)
        return dialog
    }

    @SuppressLint("SetTextI18n")
    private fun showExpriesDaysBanner(diffTime: Long) {
        val currentTime = System.currentTimeMillis()
        val expireTimeInMillisecond = myPreferences?.expiresOn
        // Remaining time is expiresOn minus device time plus diffTime, e.g. expiresOn 1,000,000,
        // now 400,000, diffTime 100,000 gives 700,000 ms for totalExpireDays. expiresOn must be
        // set, or this throws.
        val totalDays = Utils.totalExpireDays(expireTimeInMillisecond!! - currentTime + diffTime)
        relativeLayout_expires_banner?.visibility = View.VISIBLE
        textview_expires?.text = "Licence Expire on " + totalDays
    }
    private fun callGetServerTime() {
        if (CommonApiConfig.isNetworkAvailable(this)) {
            // Any request still running is cancelled first, so only one server-time task is active
            // at a time.
            if (mGetTimeFromServerAsyncTask != null) {
                mGetTimeFromServerAsyncTask?.cancel(true)
            }
            mGetTimeFromServerAsyncTask = GetTimeFromServerAsyncTask()
            // The thread pool lets this run alongside other AsyncTasks instead of queueing behind
            // them on the default serial executor.
            mGetTimeFromServerAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }


    /**
     * Same single-task pattern as callGetServerTime; without a network an error is shown, and any
     * exception here is swallowed.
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
        uploadListView?.setOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(listView: RecyclerView?, scrollState: Int) {
                // Image loads are paused while flinging and resumed in any other scroll state;
                // glide must already be set, or a NullPointerException is thrown.
                if (scrollState == RecyclerView.SCROLL_STATE_FLING) {
                    (glide?.pauseRequests() ?: throw NullPointerException())
                } else {
                    (glide?.resumeRequests() ?: throw NullPointerException())
                }
            }
        })

        if (uploadListView != null) {

            val itemDecoration = SpacesItemDecoration(CommonApiConfig.dpToPx(0f))
            uploadListView?.addItemDecoration(itemDecoration)
        }

        uploadListView?.setHasFixedSize(true)
        // A grid with one column lays the items out as a single vertical list.
        layoutManagerUpload = GridLayoutManager(this, 1)
        uploadListView?.layoutManager = layoutManagerUpload

        // glide must be assigned before this runs, since the adapter receives it non-null.
        mUploadImageDialogAdapter = object : UploadImageDialogAdapter(this, glide!!) {}

        uploadListView?.adapter = mUploadImageDialogAdapter
    }
    fun VisibleMultipleUploadUI(){
        // Acts as a toggle. If the overlay is showing, the bottom sheet and overlay are hidden;
        // otherwise the upload dialog is shown, the upload and filter views are hidden and the
        // sheet is expanded.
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

    fun uploadItemCount(mItem:UploadData){

        // For example, uploadcount 2 with 5 items reads "2/ 5 uploaded".
        uploadText?.text = "" + uploadcount + "/ " + mUploadDataList.size + " uploaded"
        textView_Ok?.visibility = View.GONE
        textView_upload_title?.text = resources.getString(R.string.upload_files)


        try {
            // A preview is loaded only for UPLOAD_THUMBNAIL items with a non-empty path, scaled to
            // 50x50 and kept out of the memory cache; every other case shows the placeholder.
            if (mItem.mUploadType == "UPLOAD_THUMBNAIL"){
                if (mItem.mCurrentPath != "") {
                    glide!!.load(mItem.mCurrentPath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(R.drawable.thumbnail).override(50, 50).centerCrop().into(imageView_upload_item)
                } else {
                    // Clearing first cancels any pending load, so it cannot replace the
                    // placeholder later.
                    Glide.clear(imageView_upload_item)
                    imageView_upload_item?.setImageResource(R.drawable.thumbnail)
                }
            }else{
                Glide.clear(imageView_upload_item)
                imageView_upload_item?.setImageResource(R.drawable.thumbnail)
            }
        } catch (ignored: Exception) {
        }

        // An empty list hides the dialog, loading status and overlay and resets the count. The
        // check below then sees 0 == 0 and also sets the completed state on the hidden views.
        if (mUploadDataList.size == 0) {
            multple_image_upload_dialog_layout?.visibility = View.GONE
            relative_layout_loading_status?.visibility = View.GONE
            transperentView?.visibility = View.GONE
            uploadcount = 0
        }

        // Uploading counts as complete only when the uploaded count equals the list size.
        if (uploadcount == mUploadDataList.size) {
            textView_Ok?.visibility = View.VISIBLE
            textView_Ok?.text = resources.getString(R.string.ok)
            textView_upload_title?.text = "Uploading Completed"
        }


    }

    @SuppressLint("SetTextI18n")
    private lateinit var onClickListener: View.OnClickListener

}
