/*
 * Shows the signed-in user's profile screen, where the user can change local settings, replace the
 * profile picture, toggle notifications and log out. onCreate binds the views, fills labels and
 * toggles from MyPreferences, and sends every click through the one onClickListener. A new picture
 * travels from the permission check to the CropImageHelper picker (result 200), then to
 * MainActivity (result 699), then to an S3 upload in beginUpload, and finally to
 * UploadPictureAsyncTask, which reports the key to the server. The notification and logout
 * requests run as AsyncTasks against CommonApiConfig endpoints and share the two progress dialogs,
 * which they dismiss when they finish. When the server answers with summary id "10", setEmptyData
 * clears the session and returns to LoginActivity.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.bumptech.glide.RequestManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.LocationService
import com.cyvazo.capture.utils.MyPreferences
import com.theartofdev.edmodo.cropper.CropImageHelper

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.util.UUID

import org.json.JSONObject

/**
 * onCreate finds every view with an `as` cast, so a missing view id throws there; afterwards the
 * nullable view fields are only reached through safe calls.
 */
class ProfileActivity : AppCompatActivity() {

    /**
     * An indeterminate "Loading..." dialog. The logout and notification tasks show it and dismiss
     * it from their onPostExecute.
     */
    private var progressDialog: ProgressDialog? = null

    private var appPermissions: CheckAppPermissions? = null
    /**
     * Each task field keeps the running request, so a repeat request can cancel it before a new
     * one starts. A cancelled AsyncTask gets onCancelled instead of onPostExecute, so its stale
     * result never touches the UI.
     */
    private var mLogOutAsyncTask: LogOutAsyncTask? = null
    private var muploadNotificationsStatus: UploadNotificationsAsyncTask? = null

    /**
     * imageView_profile_pic is the clickable upload icon, while imageView_profile shows the actual
     * picture loaded through Glide.
     */
    private var imageView_profile_pic: CircleImageView? = null
    private var imageView_profile: CircleImageView? = null

    private var textView_userName: TextView? = null
    private var textView_location: TextView? = null
    private var textView_change_password: TextView? = null
    private var textView_logout: TextView? = null
    private var textView_launch_camera: TextView? = null
    private var textView_restrict_call: TextView? = null
    private var textView_rtmpUrlAct: TextView? = null
    private var toggle_btn_launch_camera: ToggleButton? = null
    private var toggle_btn_restrict_call: ToggleButton? = null
    private var glide: RequestManager? = null
    private var myPreferences: MyPreferences? = null
    private var mUserId: String? = null

    /**
     * One listener is shared by every clickable view on the screen and branches on the view id.
     */
    val onClickListener = View.OnClickListener { view ->

        when (view.id) {

            R.id.imageView_profile_pic -> {

                // From Marshmallow on, camera and storage access need runtime grants, so the
                // picker opens only after checkAndRequestPermissions. Older versions grant these
                // at install, so the picker opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkAndRequestPermissions()
                } else
                    CropImageHelper.startPickImageActivity(this@ProfileActivity)
            }

            R.id.layout_back, R.id.backButton -> {

                finish()
            }
            R.id.textView_change_password -> {

                startActivity(
                    Intent(
                        this@ProfileActivity,
                        ChangePasswordActivity::class.java
                    )
                )
            }
            R.id.textView_rtmpUrlAct -> {

                startActivity(Intent(this@ProfileActivity, RtmpActivity::class.java))
            }

            R.id.textView_launch_camera -> {


                // The label works as a second switch for the same preference. It flips the stored
                // value and mirrors it into the toggle so both stay in step. The `!!` depends on
                // myPreferences having been set in onCreate.
                if (myPreferences?.cameraToggle!!) {
                    myPreferences?.cameraToggle = false
                    toggle_btn_launch_camera?.isChecked = false
                } else {
                    myPreferences?.cameraToggle = true
                    toggle_btn_launch_camera?.isChecked = true
                }
            }


            // A ToggleButton flips its own checked state before the listener runs, so here the new
            // state only needs copying into preferences.
            R.id.toggle_btn_launch_camera -> {

                val on = (view as ToggleButton).isChecked
                myPreferences?.cameraToggle = on
            }

            R.id.textView_restrict_call -> {


                // Same pattern as the camera label: the stored flag is the source of truth, and
                // the toggle is updated to match it.
                if (myPreferences?.callRestrictToggle!!) {
                    myPreferences?.callRestrictToggle = false
                    toggle_btn_restrict_call?.isChecked = false

                    Log.e("TAG", " txt off")
                } else {
                    myPreferences?.callRestrictToggle = true
                    toggle_btn_restrict_call?.isChecked = true
                    Log.e("TAG", " txt on")
                }
            }

            R.id.toggle_btn_restrict_call -> {

                val on = (view as ToggleButton).isChecked
                myPreferences?.callRestrictToggle = on
            }

            // Unlike the other toggles, this preference is not written here. The task sends the
            // toggle's new state to the server and stores it only when the server confirms;
            // otherwise it flips the toggle back.
            R.id.toggle_btn_launch_notification -> {

                // Dialogs left over from an earlier attempt are closed first, because onPreExecute
                // shows progressDialog again.
                progressDialog?.dismiss()
                progressDialogUpload?.dismiss()

                // Cancelling the older request means only the response for the latest tap can
                // change the toggle or the stored status.
                muploadNotificationsStatus?.cancel(true)
                muploadNotificationsStatus = UploadNotificationsAsyncTask()
                muploadNotificationsStatus?.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR
                )
            }

            R.id.textView_logout -> {

                logOutPopUp()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        setContentView(R.layout.activity_profile)

        // progressDialogUpload is a determinate 0–100 bar that cannot be cancelled, so it stays up
        // during the S3 transfer. onProgressChanged writes the percentage into it.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Loading...")

        progressDialogUpload = ProgressDialog(this)
        progressDialogUpload?.setMessage("Uploading file. Please wait...")
        progressDialogUpload?.setIndeterminate(false)
        progressDialogUpload?.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
        progressDialogUpload?.setCancelable(false)
        progressDialogUpload?.setMax(100)

        val mActivity = this@ProfileActivity
        myPreferences = MyPreferences.instance(mActivity)
        // The user id is read once. beginUpload uses it as the prefix of the S3 object key.
        mUserId = myPreferences?.userId

        imageView_profile = findViewById<View>(R.id.imageView_profile) as CircleImageView

        // The default profile vector serves as both the placeholder and the error image for the
        // Glide load below.
        val drawable = VectorDrawableCompat.create(
            resources, R.drawable.ic_default_profile_svg,
            theme
        ) as VectorDrawableCompat

        imageView_profile_pic = findViewById<View>(R.id.imageView_profile_pic) as CircleImageView
        val drawableProfilePickUpload = VectorDrawableCompat.create(
            resources, R.drawable.ic_profile_pic_svg,
            theme
        ) as VectorDrawableCompat

        val rightDrawable = VectorDrawableCompat.create(
            resources, R.drawable.ic_shape_right_arrow_svg,
            theme
        ) as VectorDrawableCompat

        imageView_profile_pic?.setImageDrawable(drawableProfilePickUpload)
        toggle_btn_launch_camera = findViewById<View>(R.id.toggle_btn_launch_camera) as ToggleButton
        // The `!!` throws if MyPreferences.instance returned null, so every later `!!` on the
        // preferences depends on this succeeding.
        toggle_btn_launch_camera?.isChecked = myPreferences?.cameraToggle!!
        toggle_btn_launch_camera?.setOnClickListener(onClickListener)

        val textView_profile_header = findViewById<View>(R.id.textView_profile_header) as TextView
        Font.Lato_Regular.apply(this@ProfileActivity, textView_profile_header)

        val textView_version = findViewById<View>(R.id.textView_version) as TextView

        textView_restrict_call = findViewById<View>(R.id.textView_restrict_call) as TextView
        Font.Lato_Regular.apply(this@ProfileActivity, textView_restrict_call)

        toggle_btn_restrict_call = findViewById<View>(R.id.toggle_btn_restrict_call) as ToggleButton
        textView_restrict_call?.setOnClickListener(onClickListener)
        toggle_btn_restrict_call?.setOnClickListener(onClickListener)

        //Toggle notification
        val toggle_btn_launch_notification =
            findViewById<ToggleButton>(R.id.toggle_btn_launch_notification)
        toggle_btn_launch_notification?.setOnClickListener(onClickListener)
        // Both lookups return the same toggle. Its initial state comes from the stored
        // notificationStatus, which changes only after the server confirms.
        val toggle_btn_launch_notification_status =
            findViewById<ToggleButton>(R.id.toggle_btn_launch_notification)
        toggle_btn_launch_notification_status?.isChecked = myPreferences!!.notificationStatus


        //Toggle restrict
        toggle_btn_restrict_call?.isChecked = myPreferences?.callRestrictToggle!!

        // The label reads "V name (code)", built from the package's versionName and versionCode.
        // If the lookup fails, the label keeps its layout text.
        try {
            val pInfo = mActivity.packageManager.getPackageInfo(packageName, 0)
            textView_version.text = "V " + pInfo.versionName + " (" + pInfo.versionCode + ")"
        } catch (e: Exception) {
        }
        Font.Lato_Regular.apply(this@ProfileActivity, textView_version)

        textView_launch_camera = findViewById<View>(R.id.textView_launch_camera) as TextView
        textView_launch_camera?.setOnClickListener(onClickListener)

        Font.Lato_Regular.apply(this@ProfileActivity, textView_launch_camera)

        imageView_profile_pic?.setOnClickListener(onClickListener)

        textView_userName = findViewById<View>(R.id.textView_userName) as TextView
        textView_location = findViewById<View>(R.id.textView_location) as TextView

        Font.Lato_Regular.apply(this@ProfileActivity, textView_userName)
        Font.Lato_Regular.apply(this@ProfileActivity, textView_location)

        textView_userName?.text = myPreferences?.userFirstName
        // Shows "@username,country" from the stored values; a missing value appears as the text
        // "null".
        textView_location?.text =
            "@${myPreferences?.userUserName},${myPreferences?.fc_countryName}"


        textView_change_password = findViewById<View>(R.id.textView_change_password) as TextView
        Font.Lato_Regular.apply(this@ProfileActivity, textView_change_password)
        textView_change_password?.setOnClickListener(onClickListener)

        glide = Glide.with(this@ProfileActivity)

        // The picture is loaded at 160×160 and skips the memory cache, so a newly stored URL is
        // not masked by an old bitmap held in memory. DiskCacheStrategy.RESULT keeps only the
        // resized result on disk. Load errors fall back to the default drawable.
        try {
            glide?.load(myPreferences?.userProfileImage)?.override(160, 160)
                ?.placeholder(drawable)?.error(drawable)?.dontAnimate()
                ?.skipMemoryCache(true)?.diskCacheStrategy(DiskCacheStrategy.RESULT)
                ?.into(imageView_profile)
        } catch (e: Exception) {
        }

        textView_logout = findViewById<View>(R.id.textView_logout) as TextView
        Font.Lato_Regular.apply(this@ProfileActivity, textView_logout)
        textView_logout?.setOnClickListener(onClickListener)

        textView_rtmpUrlAct = findViewById<View>(R.id.textView_rtmpUrlAct) as TextView
        Font.Lato_Regular.apply(this@ProfileActivity, textView_rtmpUrlAct)
        textView_rtmpUrlAct?.setOnClickListener(onClickListener)

        textView_rtmpUrlAct?.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null)
        textView_change_password?.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null)
        findViewById<View>(R.id.layout_back).setOnClickListener(onClickListener)

        findViewById<View>(R.id.backButton).setOnClickListener(onClickListener)

        // When RTMP is off, the entry is greyed out and disabled. The listener stays attached, but
        // a disabled view gets no clicks.
        val isEnableRTMP = myPreferences?.enableRTMP!!
        if (!isEnableRTMP) {
            textView_rtmpUrlAct?.isEnabled = isEnableRTMP
            textView_rtmpUrlAct?.alpha = 0.5f
        }

        // When broadcasting is off, both camera controls, the label and the toggle, are disabled
        // together.
        val isBroadcastEnable = myPreferences?.enableBroadCast!!
        if (!isBroadcastEnable) {

            toggle_btn_launch_camera?.isEnabled = isBroadcastEnable
            toggle_btn_launch_camera?.alpha = 0.5f

            textView_launch_camera?.isEnabled = isBroadcastEnable
            textView_launch_camera?.alpha = 0.5f
        }
    }


    /**
     * Exceptions from building or showing the toast are swallowed, so a failed message never
     * crashes the caller.
     */
    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            Toast.makeText(activity, toastData, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }


    /**
     * Clears the stored session fields and drops the AWS credentials provider, S3 client and
     * transfer utility held in AWSUtil's static fields. It then opens LoginActivity before
     * finishing, and finishAffinity also closes the activities below this one in the task, so back
     * navigation cannot return to signed-in screens.
     */
    private fun setEmptyData(myPreferences: MyPreferences?) {

        try {
            myPreferences?.userId = ""
            myPreferences?.userAuthToken  = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""
            myPreferences?.licenseAboutToExpire = false
            myPreferences?.expiresOn = 0


            try {
                AWSUtil.sCredProvider = null
                AWSUtil.sS3Client = null
                AWSUtil.sTransferUtility = null
            } catch (e: Exception) {
                Log.e("TAG", "cog: " + e.message)
            }

            startActivity(Intent(this, LoginActivity::class.java))
            finish()

            ActivityCompat.finishAffinity(this)

        } catch (e: Exception) {
        }

    }

    /**
     * A missing permission is counted only while its flag (streamVideo or recordMp4) is still
     * true. If any counted permission is missing, the request goes out and the answer arrives in
     * onRequestPermissionsResult; otherwise the picker opens. The return value is always true, and
     * the click handler ignores it.
     */
    private fun checkAndRequestPermissions(): Boolean {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            appPermissions = CheckAppPermissions(this)

            var cameraPermission = false
            if (streamVideo) {
                cameraPermission = !appPermissions?.checkCameraPermissions()!!
            }
            var writePermission = false
            if (recordMp4) {
                writePermission = !appPermissions?.checkWriteExternalStoragePermission()!!
            }

            if (cameraPermission || writePermission) {
                appPermissions?.requestMissingPermissions()
            } else {

                CropImageHelper.startPickImageActivity(this@ProfileActivity)
            }

        } else {

            CropImageHelper.startPickImageActivity(this@ProfileActivity)
        }

        return true
    }

    /**
     * Both flags start true. After a permission result, each flag holds whether its permission was
     * granted, and once false it stays false because both methods skip the check.
     */
    private var streamVideo = true
    private var recordMp4 = true

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {

        // Only CheckAppPermissions.REQUEST_CODE is handled here. Other permission results fall
        // through untouched.
        if (requestCode == CheckAppPermissions.REQUEST_CODE) {

            // Grants are re-checked directly instead of reading grantResults, so the flags reflect
            // the real state even if only some permissions were requested.
            if (streamVideo) {
                streamVideo = appPermissions?.checkCameraPermissions()!!
            }

            if (recordMp4) {
                recordMp4 = appPermissions?.checkWriteExternalStoragePermission()!!
            }

            // With both flags still true the picker opens; otherwise the user is sent to the app's
            // system settings page to grant access by hand.
            if (streamVideo && recordMp4) {

                CropImageHelper.startPickImageActivity(this@ProfileActivity)

            } else {

                startInstalledAppDetailsActivity(applicationContext.packageName)
            }
        }
    }

    /**
     * Opens the system app-details page through a "package:<name>" URI. NEW_TASK lets it start
     * outside this activity's task. It returns false if starting the activity throws, for example
     * when no activity handles the intent.
     */
    private fun startInstalledAppDetailsActivity(packageName: String): Boolean {
        val i = Intent()
        i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        i.addCategory(Intent.CATEGORY_DEFAULT)
        i.data = Uri.parse("package:$packageName")
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            startActivity(i)
            true
        } catch (e: Exception) {
            false
        }

    }


    /**
     * Request code 200 is handled as the picker's result. Its URI goes as a string in the "data"
     * extra to MainActivity, which is started for result 699. Code 699 brings back a file path in
     * the same "data" extra, which is uploaded and previewed. Results that were cancelled or have
     * other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
            val imageUri = CropImageHelper.getPickImageResultUri(this@ProfileActivity, data)

            val cropIntent = Intent(this, MainActivity::class.java)
            cropIntent.putExtra("data", imageUri.toString())
            startActivityForResult(cropIntent, 699)

        } else if (requestCode == 699 && resultCode == Activity.RESULT_OK) {

            try {

                val path = data?.extras?.getString("data")
                if (path != null) {

                    beginUpload(path)
                    // The preview loads the local file straight away, whether or not the upload
                    // later succeeds.
                    glide?.load(path)?.into(imageView_profile)
                }

            } catch (e: Exception) {

            }
        }

    }

    private var mUploadPictureAsyncTask: UploadPictureAsyncTask? = null
    /**
     * Shared by the S3 upload and the notification task, so both paths dismiss it when they
     * finish.
     */
    internal var progressDialogUpload: ProgressDialog? = null


    // Uploads the picked image to S3, then reports the new key to the server
    private fun beginUpload(filePath: String?) {

        if (filePath == null) {
            Toast.makeText(this, "Could not find the filepath of the selected file", Toast.LENGTH_LONG)
                    .show()
            return
        }

        progressDialogUpload?.show()

        val file = File(filePath)
        val fileExtension = file.extension
        // For example, user id "42" and "pic.jpg" give "42-<random UUID>.jpg". The UUID keeps
        // repeated uploads from one user on separate keys. A null user id puts the text "null" in
        // the prefix.
        val mFileName = mUserId + "-" + UUID.randomUUID().toString() + "." + fileExtension

        val transferUtility = AWSUtil.getTransferUtility(this, true)

        // Returns a new TransferObserver for this upload
        val observer = transferUtility.upload(
                AWSUtil.BUCKET_NAME
                /* The bucket to upload to */,
                mFileName
                /* The key for the uploaded object */,
                file        /* The file where the data to upload exists */
        )

        // Only the COMPLETED state starts the server update. Every other state change only reports
        // progress through the callbacks below.
        observer?.setTransferListener(object : TransferListener {
            override fun onStateChanged(id: Int, state: TransferState?) {

                if (state == TransferState.COMPLETED) {
                    progressDialogUpload?.dismiss()

                    // Any earlier server update still running is cancelled, so only the newest key
                    // is reported.
                    mUploadPictureAsyncTask?.cancel(true)
                    mUploadPictureAsyncTask = UploadPictureAsyncTask()
                    mUploadPictureAsyncTask?.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, mFileName
                    )
                }
            }

            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {

                // Dialog updates go through runOnUiThread, so they run on the main thread
                // whichever thread delivers the callback.
                runOnUiThread {
                    try {
                        progressDialogUpload?.show()
                        // The multiplication comes before the division to keep whole-number
                        // precision. For example, 512000 of 1024000 bytes gives 512000*100/1024000
                        // = 50.
                        progressDialogUpload?.progress = (bytesCurrent * 100 / bytesTotal).toInt()
                    } catch (e: Exception) {
                    }
                }
            }

            // On failure the dialog closes and a generic retry message appears. The server is not
            // called, and the local preview set earlier stays in place.
            override fun onError(id: Int, ex: Exception) {
                runOnUiThread {
                    progressDialogUpload?.dismiss()
                    displayMessage(CommonApiConfig.tryAgainLater, this@ProfileActivity)
                }
            }
        })
    }

    /**
     * A confirmation dialog that cannot be dismissed by tapping outside, so the user must answer
     * Yes or No.
     */
    private fun logOutPopUp() {

        val alertDialogBuilder = AlertDialog.Builder(this@ProfileActivity)

        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setMessage("Do you want to logout?")

        alertDialogBuilder.setPositiveButton("Yes") { dialog, id ->
            dialog.dismiss()
            try {

                // Connectivity is checked before the request starts. With no network, the user
                // sees networkDown and the session is kept.
                if (CommonApiConfig.isNetworkAvailable(this@ProfileActivity)) {
                    progressDialog?.show()

                    mLogOutAsyncTask?.cancel(true)
                    mLogOutAsyncTask = LogOutAsyncTask()
                    mLogOutAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                    displayMessage(CommonApiConfig.networkDown, this@ProfileActivity)
                }
            } catch (e: Exception) {
            }
        }

        alertDialogBuilder.setNegativeButton("No") { dialog, id ->
            dialog.dismiss()
        }

        val alertDialog = alertDialogBuilder.create()
        alertDialog.dismiss()
        alertDialog.show()
    }

    @SuppressLint("StaticFieldLeak")
    private inner class LogOutAsyncTask : AsyncTask<String, Void, String>() {

        /**
         * The task takes its own MyPreferences reference when it is created and hands it to
         * setEmptyData once logout succeeds.
         */
        private var myPreferences: MyPreferences? = MyPreferences.instance(this@ProfileActivity)

        /**
         * The auth token goes as a multipart form field named "X-Auth-Token" in the request body.
         * res stays "-1" if the request throws.
         */
        override fun doInBackground(vararg arg0: String): String {
            var res = "-1"

            try {

                res = CommonApiConfig.getResFromUrlOkHttpPost(
                        CommonApiConfig.userLogout,
                        CommonApiConfig.requestBody.addFormDataPart(
                                "X-Auth-Token",
                                MyPreferences.instance(this@ProfileActivity).userAuthToken
                        )
                                .build()
                )
            } catch (e: Exception) {
            }

            return res
        }

        /**
         * The response body is not parsed: any result other than "-1" or empty clears the session.
         * On those two values the early return still runs the finally block, so the dialog closes
         * and the user stays signed in.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                if (result.equals("-1", ignoreCase = true) ||
                    result.equals("", ignoreCase = true)
                ) {
                    return
                }

                setEmptyData(myPreferences)

            } catch (e: Exception) {
            } finally {
                progressDialog?.dismiss()
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class UploadNotificationsAsyncTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg arg0: String): String {
            var response = String()

            try {

                // The form carries the user id and the toggle's checked state as "true" or
                // "false". The auth token goes to postData separately. Any exception turns the
                // response into "-1".
                val mResApi = CommonApiConfig.editNotificationStatus()
                val userAuthToken = myPreferences!!.userAuthToken

                val mRequestBody = CommonApiConfig.requestBody
                        .addFormDataPart("id", myPreferences!!.userId)
                mRequestBody.addFormDataPart(
                    "notification",
                    findViewById<ToggleButton>(R.id.toggle_btn_launch_notification)!!.isChecked.toString()
                )

                response = CommonApiConfig.postData(mResApi, userAuthToken, mRequestBody.build())

            } catch (e: Exception) {
                e.printStackTrace()

                response = "-1"
            }

            return response
        }

        override fun onPreExecute() {
            super.onPreExecute()
            // Shows the loading dialog on the main thread before the request starts.
            progressDialog!!.show()
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            try {
                try {
                    Log.e("jsonObject", "jsonObject: " + result)
                    // The click has already flipped the toggle, so on "-1" or an empty response it
                    // is flipped back to match the stored state, after an error toast.
                    if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                        displayError()
                        val toggleBtnLaunchNotification=findViewById<ToggleButton>(R.id.toggle_btn_launch_notification)
                        toggleBtnLaunchNotification.isChecked=!findViewById<ToggleButton>(R.id.toggle_btn_launch_notification).isChecked
                        return
                    }


                    val jsonObject = JSONObject(result)
                    val jsonSummary = jsonObject.getJSONObject("summary")
                    val dataID = jsonSummary.getString("id")

                    // Summary id "1" confirms the change. LocationService is stopped and started
                    // again, and only then is the toggle state saved as notificationStatus.
                    if (dataID.equals("1", ignoreCase = true)) {
                        try {
                            stopService(Intent(this@ProfileActivity, LocationService::class.java))
                            startService(Intent(this@ProfileActivity, LocationService::class.java))

                            myPreferences!!.notificationStatus = findViewById<ToggleButton>(R.id.toggle_btn_launch_notification).isChecked
                            progressDialogUpload?.dismiss()
                            progressDialog?.dismiss()
                        } catch (e: Exception) {
                        }

                    }
                    else if (dataID.equals("10", ignoreCase = true)) {
                        try {
                            Toast.makeText(
                                    this@ProfileActivity, jsonSummary.getString("description"),
                                    Toast.LENGTH_SHORT
                            ).show()
                            setEmptyData(MyPreferences.instance(this@ProfileActivity))
                        } catch (e: Exception) {
                        }

                    } else {
                        // Any other id, or a JSON parse error caught below, shows an error and
                        // reverts the toggle the same way as an empty response.
                        displayError()
                        val toggleBtnLaunchNotification=findViewById<ToggleButton>(R.id.toggle_btn_launch_notification)
                        toggleBtnLaunchNotification.isChecked=!findViewById<ToggleButton>(R.id.toggle_btn_launch_notification).isChecked
                    }
                } catch (e: Exception) {
                    displayError()
                    val toggleBtnLaunchNotification=findViewById<ToggleButton>(R.id.toggle_btn_launch_notification)
                    toggleBtnLaunchNotification.isChecked=!findViewById<ToggleButton>(R.id.toggle_btn_launch_notification).isChecked
                    e.printStackTrace()
                }

            } finally {
                // This runs on every path, including the early return, so neither dialog is left
                // showing.
                progressDialogUpload?.dismiss()
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * The message depends on connectivity: connected devices get "Please try again later", offline
     * ones get networkDown. From onPostExecute this already runs on the main thread, so
     * runOnUiThread shows the toast at once.
     */
    fun displayError() {
        if (isNetworkAvailable(this@ProfileActivity)) {
            val runnable = ToastRunnable("Please try again later")
            runOnUiThread(runnable)
        } else {
            val runnable = ToastRunnable(CommonApiConfig.networkDown)
            runOnUiThread(runnable)
        }
    }

    /**
     * Wraps a fixed message so the toast can be posted through runOnUiThread.
     */
    private inner class ToastRunnable internal constructor(internal var msg: String) : Runnable {

        override fun run() {
            Toast.makeText(this@ProfileActivity, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connMgr.activeNetworkInfo
        // activeNetworkInfo is null when there is no default network, which counts as offline.
        return networkInfo != null && networkInfo.isConnected
    }

    // Sends the uploaded picture's key to the server and stores the returned profile picture
    @SuppressLint("StaticFieldLeak")
    internal inner class UploadPictureAsyncTask : AsyncTask<String, Void, String>() {
        /**
         * arg0[0] is the S3 key passed in from onStateChanged and is sent as "profilePicUrl". The
         * response stays "-1" if the request throws.
         */
        override fun doInBackground(vararg arg0: String): String {
            var response = "-1"

            try {

                response = CommonApiConfig.getResFromUrlOkHttpPost(
                        CommonApiConfig.setProfilePic(),
                        CommonApiConfig.requestBody.addFormDataPart("profilePicUrl", arg0[0])
                                .build()
                )

            } catch (e: Exception) {
            }

            return response
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            try {
                try {

                    // A failed request is dropped without a message; the finally block still
                    // closes the upload dialog.
                    if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                        return
                    }

                    val jsonObject = JSONObject(result)
                    val jsonSummary = jsonObject.getJSONObject("summary")
                    val dataID = jsonSummary.getString("id")

                    if (dataID.equals("1", ignoreCase = true)) {

                        val jsonOBJ = jsonObject.getJSONObject("data")
                        try {
                            val profilePic = jsonOBJ.getString("profilePic")
                            // An empty value or the literal text "null" leaves the stored picture
                            // URL unchanged.
                            if (profilePic.equals("", ignoreCase = true) || profilePic.equals(
                                    "null",
                                    ignoreCase = true
                                )
                            ) {
                                return
                            }

                            myPreferences?.userProfileImage = profilePic
                            // Setting RESULT_OK with the starting intent lets the activity that
                            // opened this screen see that the picture changed.
                            setResult(Activity.RESULT_OK, intent)
                        } catch (e: Exception) {
                        }


                    } else if (dataID.equals("10", ignoreCase = true)) {
                        try {
                            Toast.makeText(
                                    this@ProfileActivity,
                                    jsonSummary.getString("description"),
                                    Toast.LENGTH_SHORT
                            ).show()
                            setEmptyData(MyPreferences.instance(this@ProfileActivity))
                        } catch (e: Exception) {
                        }

                    }

                } catch (e: Exception) {
                }

            } finally {
                progressDialogUpload?.dismiss()
            }
        }
    }
}
