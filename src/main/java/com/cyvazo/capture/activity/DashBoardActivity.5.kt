package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Geocoder
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.support.design.widget.BottomSheetBehavior
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.model.ObjectMetadata
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.reginald.swiperefresh.CustomSwipeRefreshLayout
import de.hdodenhof.circleimageview.CircleImageView
import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.SmartLocation
import java.io.File
import java.util.ArrayList
import java.util.UUID

// This file holds part 5 of 9 of the DashBoardActivity class. It covers the click listener and
// file-size helpers, the activity result and reload handling, starting an upload, and the
// lifecycle callbacks. Members declared in other parts that this code uses:
//   private fun callGetServerTime()
//   fun reloadNotifications()
//   fun VisibleMultipleUploadUI()
//   fun uploadItemCount(mItem: UploadData)
//   private inner class MyBroadCastsAsyncTask : AsyncTask<String, Void, String>
//   private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>
//   abstract class UploadImageDialogAdapter : RecyclerView.Adapter<UploadImageDialogAdapter.ViewHolder>
class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    private var isUploadInProgress = false

    private var backCount = 0

    private var myPreferences: MyPreferences? = null

    private var mMyBroadCastsAsyncTask: MyBroadCastsAsyncTask? = null


    private var shouldStopLatLong: Boolean? = null


    private var relative_layout_loading_status: RelativeLayout? = null

    private var mLocationAPIAsyncTask: LocationAPIAsyncTask? = null

    private var isUploadBackGrouneNeed: Boolean? = null


    private var glide: RequestManager? = null
    private var ic_account_icon_svg: VectorDrawableCompat? = null

    private var swipeRefreshLayout: CustomSwipeRefreshLayout? = null

    private var progressDialog: ProgressDialog? = null

    private var mUploadImageDialogAdapter: UploadImageDialogAdapter? = null

    private val REQUEST_UPLOAD = 10
    private val REQUEST_GO_LIVE = 20
    private val REQUEST_PROFILE = 30

    internal val mUploadDataList = ArrayList<UploadData>()
    private val mUploadRecievedDataList = ArrayList<UploadData>()

    /**
     * With an upload running, back is swallowed three times and the fourth press leaves: backCount
     * goes 1, 2, 3, then 3 > 2 passes.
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

    @SuppressLint("SetTextI18n")
    lateinit var onClickListener: View.OnClickListener

    private var increment = 1
    private var shouldClear: Boolean? = false
    private var inContentChange: Boolean? = false

    internal var observer: TransferObserver? = null

    private var mUserId: String? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        var user_profile_url: String?
        super.onActivityResult(requestCode, resultCode, data)
        // The first matching branch wins, so a cancelled result for any request code is ignored
        // here.
        when {
            requestCode == REQUEST_UPLOAD && resultCode == Activity.RESULT_OK -> {

                isUploadBackGrouneNeed = false
                try {
                    val bundle = data?.extras
                    // mUploadDataList keeps every item of earlier batches, while the received list
                    // is cleared so only this batch gets a task. Missing extras make the !! throw
                    // and no upload starts.
                    mUploadDataList.addAll(bundle?.getParcelableArrayList("mUploadDataList")!!)
                    mUploadRecievedDataList.clear()
                    mUploadRecievedDataList.addAll(bundle.getParcelableArrayList("mUploadDataList")!!)
                    for (i in 0 until mUploadRecievedDataList.size) {
                        val item = mUploadRecievedDataList.get(i)
                        val mDoInBackGroundAsyncTask = DoInBackGroundAsyncTask(item)
                        mDoInBackGroundAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }
                    mUploadImageDialogAdapter?.notifyDataSetChanged()

                } catch (e: Exception) {

                }
            }
            resultCode == Activity.RESULT_CANCELED -> {
            }
            requestCode == REQUEST_GO_LIVE && resultCode == Activity.RESULT_OK -> {
                try {
                    reload()
                } catch (e: Exception) {
                }

            }
            // The profile picture is read again from preferences after editing. The memory cache
            // is skipped so the picture is loaded again instead of coming from memory.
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

    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            Toast.makeText(activity, toastData,
                    Toast.LENGTH_SHORT).show()
        } catch (e1: Exception) {
        }

    }

    fun reload() {
        try {
            if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                if (progressDialog != null) {
                    progressDialog!!.show()
                }
                // A reload starts paging from the first page, and shouldClear marks the shown data
                // to be replaced.
                shouldClear = true
                increment = 1
                inContentChange = false
                // Any running broadcast task is cancelled first, so only one fills the list.
                if (mMyBroadCastsAsyncTask != null && mMyBroadCastsAsyncTask != null) {
                    mMyBroadCastsAsyncTask!!.cancel(true)
                }
                mMyBroadCastsAsyncTask = MyBroadCastsAsyncTask()
                mMyBroadCastsAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                // Offline, the pull-to-refresh spinner is stopped here because no task will end
                // it.
                swipeRefreshLayout?.refreshComplete()
                displayError(this@DashBoardActivity)
            }
        } catch (e: Exception) {
            val permissions = arrayOf(android.Manifest.permission.GET_ACCOUNTS)
        }

    }

    internal var transferUtility: TransferUtility? = null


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
                val StrRandom: String = "" + random
                mFileName = mUserId + "-" + StrRandom + "." + fileExtension
            }
            mItem.mFileName = mFileName!!
            relative_layout_loading_status?.visibility = View.VISIBLE

            transferUtility = AWSUtil.getTransferUtility(this, true)
            try {

                val objectMetadata = ObjectMetadata()
                objectMetadata.contentDisposition = "attachment"
                objectMetadata.contentType = "attachment"
                // With no TransferUtility the observer is null, and the item is stored with a null
                // observer.
                observer = if (transferUtility != null) (transferUtility as TransferUtility).upload(AWSUtil.BUCKET_NAME, mFileName, file, objectMetadata) else null

                mItem.mObsever = observer

                VisibleMultipleUploadUI()
                uploadItemCount(mItem)


            } catch (e1: Exception) {
                Toast.makeText(this,
                        "No path found", Toast.LENGTH_SHORT).show()
                relative_layout_loading_status?.visibility = View.GONE
                mUploadDataList.remove(mItem)

            }

        }
    }

    /**
     * Each unit is 1024 times the one before it.
     */
    var fileSizeUnits = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")

    /**
     * Integer division truncates: 1023 gives "1023 B", 1536 gives "1 KB", 5242880 gives "5 MB".
     * Long.MAX_VALUE ends at "7 EB", so the index never passes the end of the unit list. Negative
     * input is returned unchanged in "B".
     */
    fun calculateProperFileSize(bytes1: Long): String {
        val sizeToReturn: String
        var bytes = bytes1
        var index = 0
        while (index < fileSizeUnits.size) {
            if (bytes < 1024) {
                break
            }
            bytes = bytes / 1024
            index++
        }

        sizeToReturn = bytes.toString() + " " + fileSizeUnits[index]
        return sizeToReturn
    }

    /**
     * The stored session fields are cleared before the login screen opens. finishAffinity also
     * closes the activities below this one, so back does not return to them.
     */
    private fun setEmptyData(myPreferences: MyPreferences?) {
        try {
            myPreferences?.userId = ""
            myPreferences?.userAuthToken = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""
            val dashBoardActivity = Intent(this@DashBoardActivity,
                    LoginActivity::class.java)
            startActivity(dashBoardActivity)
            finish()
            ActivityCompat.finishAffinity(this)
        } catch (e: Exception) {
        }

    }

    private fun callLocationAPI() {
        // A running location task is cancelled before a new one starts, so repeated provider
        // changes leave only one running.
        if (mLocationAPIAsyncTask != null && mLocationAPIAsyncTask != null) {
            mLocationAPIAsyncTask!!.cancel(true)
        }
        mLocationAPIAsyncTask = LocationAPIAsyncTask()
        mLocationAPIAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(broadcastReceiver)
        if (Geocoder.isPresent()) {
            try {
                SmartLocation.with(this).geocoding().stop()
            } catch (e: Exception) {
            }

        }
        isUploadBackGrouneNeed = false
        unregisterReceiver(connectionChangeReceiver)
    }

    override fun onResume() {
        super.onResume()
        // The server time is fetched only while the stored license is flagged as about to expire.
        if (myPreferences?.licenseAboutToExpire!!) {
            callGetServerTime()
        }
        if (shouldStopLatLong!!) {
            shouldStopLatLong = false
        }

        registerReceiver(connectionChangeReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        registerReceiver(broadcastReceiver, IntentFilter("android.location.PROVIDERS_CHANGED"))
        reloadNotifications()
        if (myPreferences != null) {
            // The notification icon and count are shown only when both notifications and tracking
            // are enabled.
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

    private val broadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The location lookup runs if either the GPS or the network provider is on. With both
            // off nothing happens.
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

    private val connectionChangeReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // Only loss of connectivity is reported. Getting the network back shows no message.
            if (!CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                displayError(this@DashBoardActivity)
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class DoInBackGroundAsyncTask(mItem: UploadData) : AsyncTask<String, Void, String>() {
        var mItem: UploadData

        init {
            // The flag is set on construction, before the task runs, so the back press guard is
            // active at once.
            isUploadInProgress = true
            this.mItem = mItem
        }

        override fun doInBackground(vararg params: String): String {
            var executed: String
            try {
                // the upload itself has to be started on the UI thread
                this@DashBoardActivity.runOnUiThread { beginUpload(mItem) }
                // "1" means the upload was posted to the UI thread, not that it finished.
                executed = "1"
            } catch (e: Exception) {
                isUploadInProgress = true
                executed = "-1"
            }

            return executed
        }
    }

    private var transperentView: View? = null
}
