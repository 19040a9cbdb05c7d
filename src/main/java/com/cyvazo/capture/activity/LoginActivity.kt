/*
 * Signs a user in from an email and password form, then fills the shared preferences and the
 * static AWS settings from the server's reply before opening the dashboard. onCreate styles the
 * views and sends every tappable one to a single click listener. On sign-in, that listener checks
 * the input and starts UserLoginAsyncTask on the thread pool. The task posts the form in the
 * background, then on the main thread writes the JSON reply field by field into MyPreferences.
 * When the reply parses, it starts the config and file-format tasks with the stored session token,
 * opens DashBoardActivity and finishes. A reply that is not the expected success shape sets an
 * error on a field, in the error view or as a toast, and clears the stored user data.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.multidex.MultiDex
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.cyvazo.capture.R
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.LocationService
import com.cyvazo.capture.utils.MyPreferences
import org.json.JSONObject

/**
 * The inner task classes read this activity's fields directly, so the typed email and password
 * must be stored in fields before a login task starts.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var myPreferences: MyPreferences
    private var mEdEmailId: EditText? = null
    private var mEdPassword: EditText? = null

    private var textView_forgot_password: TextView? = null
    private var mTvShow: TextView? = null
    private var mTvErrorMessage: TextView? = null

    /**
     * True while the password is masked; each tap on the show/hide text flips it.
     */
    private var isChecked: Boolean = true
    /**
     * Both values are copied from the edit texts on the main thread when sign-in is tapped, and
     * the background task reads these copies.
     */
    private var mEmailId: String? = null
    private var mPassword: String? = null

    /**
     * Kept so a second sign-in tap can cancel the request still running before starting a new one.
     */
    private var mUserLoginAsyncTask: UserLoginAsyncTask? = null
    private var imm: InputMethodManager? = null
    /**
     * Shown just before a login task starts and dismissed in the finally block of that task's
     * onPostExecute.
     */
    private var progressDialog: ProgressDialog? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so the extra dex files are loaded before the activity's own
        // setup.
        MultiDex.install(this)
        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar?.hide()
        }

        // Drops the window background, so only the layout's own background is drawn.
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_login)


        myPreferences = MyPreferences.instance(this@LoginActivity)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager


        val mTvTest = findViewById<TextView>(R.id.textView_test)
        mTvTest.visibility = View.INVISIBLE
        Font.Lato_Regular.apply(this@LoginActivity, mTvTest)

        val mTVversion = findViewById<TextView>(R.id.textView_version)
        try {
            // A lookup failure is swallowed and the version text keeps its layout value; otherwise
            // versionName "2.0" and versionCode 15 give "V 2.0 (15)".
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            mTVversion.text = "V " + pInfo.versionName + " (" + pInfo.versionCode + ")"
        } catch (e: Exception) {
        }

        Font.Lato_Regular.apply(this@LoginActivity, mTVversion)

        val mTvAgreementText = findViewById<TextView>(R.id.textView_term_agreement)
        Font.Lato_Regular.apply(this@LoginActivity, mTvAgreementText)


        val textView_terms_condition = findViewById<TextView>(R.id.textView_terms_condition)
        val textView_privacy_policy = findViewById<TextView>(R.id.textView_privacy_policy)

        // Wraps the string resource in bold tags with a leading space, so the link text is bold.
        val privacy_policy = "<b> " + resources.getString(R.string.privacy_policy) + "</b>"
        textView_privacy_policy.text = Html.fromHtml(privacy_policy)

        val Terms_condition = "<b> " + resources.getString(R.string.Terms_condition) + "</b>"
        textView_terms_condition.text = Html.fromHtml(Terms_condition)

        Font.Lato_Regular.apply(this@LoginActivity, textView_terms_condition)
        Font.Lato_Regular.apply(this@LoginActivity, textView_privacy_policy)

        textView_terms_condition.setOnClickListener(onClickListener)
        textView_privacy_policy.setOnClickListener(onClickListener)

        val layoutBack = findViewById<View>(R.id.layout_back)
        layoutBack.setOnClickListener(onClickListener)

        val backButton = findViewById<View>(R.id.backButton)
        backButton.setOnClickListener(onClickListener)



        mEdEmailId = findViewById<EditText>(R.id.editTextEmail)
        mEdPassword = findViewById<EditText>(R.id.editTextPassword)

        Font.Lato_Regular.apply(this@LoginActivity, mEdEmailId)
        Font.Lato_Regular.apply(this@LoginActivity, mEdPassword)

        val textView_Sign_in = findViewById<TextView>(R.id.textView_Sign_in)
        Font.Lato_Regular.apply(this@LoginActivity, textView_Sign_in)

        val mBtnSignIn = findViewById<Button>(R.id.btn_sign_in)
        mBtnSignIn.setOnClickListener(onClickListener)
        Font.Lato_Regular.apply(this@LoginActivity, mBtnSignIn)

        textView_forgot_password = findViewById<TextView>(R.id.textView_forgot_password)
        // Both the back view and the back button route to the same listener, which finishes the
        // activity.
        if (textView_forgot_password != null) {
            textView_forgot_password!!.setOnClickListener(onClickListener)
        }
        Font.Lato_Regular.apply(this@LoginActivity, textView_forgot_password)

        mTvShow = findViewById<TextView>(R.id.textView_show)
        Font.Lato_Regular.apply(this@LoginActivity, mTvShow)
        if (mTvShow != null) {
            mTvShow!!.setOnClickListener(onClickListener)
        }

        mTvErrorMessage = findViewById<TextView>(R.id.textView_errorMessage)
        Font.Lato_Regular.apply(this@LoginActivity, mTvErrorMessage)

        // The message is set once here; the same dialog is reused for every sign-in attempt.
        progressDialog = ProgressDialog(this@LoginActivity)
        progressDialog!!.setMessage("Loading...")

        // Any running LocationService is stopped as soon as the login screen is created.
        stopService(Intent(this@LoginActivity, LocationService::class.java))

    }

    /**
     * This property initializer runs when the object is constructed, before onCreate, so it is not
     * null when onCreate registers it. Each branch reads the fields when the click happens.
     */
    var onClickListener: View.OnClickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.layout_back,
            R.id.backButton -> {
                finish()

            }

            R.id.textView_terms_condition -> {
                startActivity(Intent(this@LoginActivity, TermConditionWebViewActivity::class.java))
            }

            R.id.textView_privacy_policy -> {
                startActivity(Intent(this@LoginActivity, PrivacyPolicyWebViewActivity::class.java))
            }

            R.id.textView_forgot_password -> {

                // Clears the earlier error marks before leaving, so they are gone on return from
                // the reset screen.
                if (mTvErrorMessage != null)
                    mTvErrorMessage!!.visibility = View.GONE
                if (mEdEmailId != null)
                    mEdEmailId!!.error = null
                if (mEdPassword != null)
                    mEdPassword!!.error = null

                startActivity(Intent(this@LoginActivity, ForgotPasswordActivity::class.java))
            }

            // The first tap, while isChecked is true, shows the password as plain text; the next
            // tap masks it again.
            R.id.textView_show -> if (isChecked) {
                /* Hiding keyboard */
                if (imm != null)
                    imm!!.hideSoftInputFromWindow(mEdPassword?.windowToken, 0)
                if (mEdPassword != null)
                    // Changing inputType moves the cursor, so the selection below puts it back
                    // after the text.
                    mEdPassword!!.inputType = InputType.TYPE_CLASS_TEXT
                isChecked = false

                if (mEdPassword != null) {
                    // Uses the trimmed length, so for "abc  " (5 chars) the cursor goes to 3
                    // rather than after the trailing spaces.
                    val charLength = mEdPassword?.text.toString().trim().length
                    mEdPassword!!.setSelection(charLength)
                }

                if (mTvShow != null)
                    mTvShow!!.text = resources.getString(R.string.hide)
            } else {
                /* Hiding keyboard */
                if (imm != null)
                    imm!!.hideSoftInputFromWindow(mEdPassword?.windowToken, 0)
                if (mEdPassword != null)
                    // Class text combined with the password variation masks the characters again.
                    mEdPassword!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                isChecked = true

                if (mEdPassword != null) {
                    val charLength = mEdPassword?.text.toString().trim().length
                    mEdPassword!!.setSelection(charLength)
                }

                if (mTvShow != null)
                    mTvShow!!.text = resources.getString(R.string.Show)
            }

            R.id.btn_sign_in -> {
                /* Hiding keyboard */
                if (imm != null)
                    // Hides the keyboard using the email field's window token; both fields share
                    // the same window.
                    imm!!.hideSoftInputFromWindow(mEdEmailId?.windowToken, 0)

                if (mTvErrorMessage != null)
                    mTvErrorMessage!!.visibility = View.GONE

                // A safe call followed by toString yields the string "null" rather than null when
                // the view is missing, so the !! below does not throw.
                mEmailId = mEdEmailId?.text.toString()
                if (mEdEmailId != null)
                    mEdEmailId!!.error = null
                if (mEdPassword != null)
                    mEdPassword!!.error = null

                //--------- email validation

                var emailText = CommonApiConfig.validUserName(this@LoginActivity, mEmailId!!)

                // validUserName returns an error message, and an empty string means the email
                // passed. The password is only read and checked after the email passes, so at most
                // one field shows an error at a time.
                if (emailText.isNotEmpty()) {
                    if (mEdEmailId != null)
                        mEdEmailId!!.error = emailText
                    return@OnClickListener
                }

                mPassword = mEdPassword?.text.toString()

                // Works the same way as the email check: a non-empty result becomes the field's
                // error and stops the sign-in.
                var pwdText = CommonApiConfig.validPassword(this@LoginActivity, mPassword!!)

                if (pwdText.isNotEmpty()) {
                    if (mEdPassword != null)
                        mEdPassword!!.error = pwdText
                    return@OnClickListener
                }

                // Without a network, only a toast is shown; the dialog is not opened and no task
                // starts.
                if (CommonApiConfig.isNetworkAvailable(this@LoginActivity)) {

                    if (progressDialog != null)
                        progressDialog!!.show()

                    // A cancelled AsyncTask does not get onPostExecute, so only the newest task
                    // acts on its reply and dismisses the dialog.
                    if (mUserLoginAsyncTask != null) {
                        if (mUserLoginAsyncTask != null)
                            mUserLoginAsyncTask!!.cancel(true)
                    }

                    // Runs on the shared thread pool instead of the default serial executor, so a
                    // slow earlier task does not hold this one back.
                    mUserLoginAsyncTask = UserLoginAsyncTask()
                    if (mUserLoginAsyncTask != null)
                        mUserLoginAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

                } else {
                    displayMessage(CommonApiConfig.networkDown, this@LoginActivity)
                }
            }
        }
    }

    /**
     * Posts the login form in the background; onPostExecute, on the main thread, turns the reply
     * into stored session, user, account and feature data.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class UserLoginAsyncTask : AsyncTask<String, Void, String>() {


        /**
         * The finally block dismisses the dialog on every path, including the early returns after
         * success and after the error handling.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                try {
                    // doInBackground returns "-1" when the request throws, and a reply of "" or
                    // "-1" goes to the generic error path.
                    if (!"".equals(result, ignoreCase = true) && !"-1".equals(result, ignoreCase = true)) {

                        // These three lookups are not wrapped in their own try. A reply without
                        // data or data.user throws to the outer catch, which reads it as a server
                        // error summary.
                        val jsonObject = JSONObject(result)
                        val jsonData = jsonObject.getJSONObject("data")
                        val jsonUser = jsonData.getJSONObject("user")
                        // A missing license leaves this null, and the expiresOn read below then
                        // throws and is swallowed, so the stored expiry keeps its earlier value.
                        var jsonLicense: JSONObject? = null
                        try {
                            jsonLicense = jsonData.getJSONObject("license")
                        } catch (e: Exception) {
                        }

                        // Each preference sits in its own try, so a missing or wrongly typed key
                        // leaves just that stored value as it was and the rest still apply.
                        try {
                            myPreferences.licenseAboutToExpire = jsonData.getBoolean("licenseAboutToExpire")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.notificationStatus = jsonUser.getBoolean("notification")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.expiresOn = jsonLicense!!.getLong("expiresOn")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.userId = jsonUser.getString("id")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.userUserName = jsonUser.getString("userName")
                        } catch (e: Exception) {
                        }

                        // userFirstName is written from firstName first. When a name key is also
                        // present, the next block overwrites it with that value.
                        try {
                            myPreferences.userFirstName = jsonUser.getString("firstName")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.userFirstName = jsonUser.getString("name")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.userMobileNumber = jsonUser.getString("mobile")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.userLastName = jsonUser.getString("lastName")
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences.userProfileImage = jsonUser.getString("profilePic")
                        } catch (e: Exception) {
                        }

                        // The token is stored first, and getInstance is called only when that
                        // succeeds. Without sessionDetails, neither happens and the earlier stored
                        // token stays.
                        try {
                            myPreferences.userAuthToken = jsonData.getJSONObject("sessionDetails").getString("session_id")
                            CommonApiConfig.getInstance(myPreferences.userAuthToken, true)
                        } catch (e: Exception) {
                        }

                        // Without an account object, the whole block is skipped, and no logo,
                        // bucket, pool, region or cached client is changed.
                        try {
                            val jsonAccount = jsonData.getJSONObject("account")
                            try {
                                myPreferences.companyLogo = jsonAccount.getString("logo")
                            } catch (e: Exception) {
                            }

                            // The bucket name is applied to both AWSUtil and the preferences only
                            // when it is non-empty; an empty value keeps the earlier one.
                            try {
                                val bucketName = jsonAccount.getString("awsBucketName")
                                if (bucketName != null && !bucketName.equals("", ignoreCase = true)) {
                                    AWSUtil.BUCKET_NAME = bucketName
                                    myPreferences.awsBucketName = bucketName
                                }
                            } catch (e: Exception) {
                            }

                            try {
                                val cognito_poolId = jsonAccount.getString("awsPoolId")
                                if (cognito_poolId != null && !cognito_poolId.equals("", ignoreCase = true)) {
                                    AWSUtil.COGNITO_POOLID = cognito_poolId
                                    myPreferences.awsPoolId = cognito_poolId
                                }

                            } catch (e: Exception) {
                            }

                            // The raw region is always saved to preferences. AWSUtil.AWSRegion
                            // changes only when the region and its removeSmallChar result are both
                            // non-empty.
                            try {
                                val awsRegion = jsonAccount.getString("awsRegion")
                                myPreferences.awsRegion = awsRegion

                                if (!awsRegion.equals("", ignoreCase = true)) {
                                    val value = AWSUtil.removeSmallChar(awsRegion)
                                    if (value != null && !value.equals("", ignoreCase = true)) {
                                        AWSUtil.AWSRegion = AWSUtil.awsRegion(value)
                                    }
                                }

                                // These static fields are nulled only when awsRegion was read
                                // without throwing, since they sit in the same try as that read.
                                AWSUtil.sCredProvider = null
                                AWSUtil.sS3Client = null
                                AWSUtil.sTransferUtility = null

                            } catch (e: Exception) {

                            }
                        } catch (e: Exception) {
                        }


                        // Each feature entry names one switch. UPLOAD, RTMP, BROADCAST and
                        // REPORTER TRACKING are matched ignoring case, and other names are
                        // ignored. A feature that is not listed keeps its stored value.
                        try {
                            val jsonArrayFeatures = jsonData.getJSONArray("features")
                            val jsonArrayFeaturesLength = jsonArrayFeatures.length()
                            if (jsonArrayFeatures != null && jsonArrayFeaturesLength > 0) {
                                var i = 0
                                val limit = jsonArrayFeaturesLength - 1
                                // The try inside the loop means one bad entry skips only itself.
                                // The loop stops after index limit, so for 3 entries i takes 0, 1
                                // and 2.
                                while (i <= limit) {
                                    try {
                                        val jsonFObject = jsonArrayFeatures.getJSONObject(i)
                                        if (jsonFObject.getString("name").equals("UPLOAD", ignoreCase = true)) {
                                            myPreferences.enableUpload = jsonFObject.getBoolean("enable")
                                        }
                                        if (jsonFObject.getString("name").equals("RTMP", ignoreCase = true)) {
                                            myPreferences.enableRTMP = jsonFObject.getBoolean("enable")
                                        }
                                        if (jsonFObject.getString("name").equals("BROADCAST", ignoreCase = true)) {
                                            myPreferences.enableBroadCast = jsonFObject.getBoolean("enable")
                                        }
                                        if (jsonFObject.getString("name").equals("REPORTER TRACKING", ignoreCase = true)) {
                                            myPreferences.enableTracking = jsonFObject.getBoolean("enable")
                                        }
                                    } catch (e: Exception) {
                                    }

                                    if (i == limit) break

                                    i++
                                }
                            }
                        } catch (e: Exception) {
                        }
                        // Both follow-up tasks get whatever token is stored now, which is the
                        // earlier one if sessionDetails was missing. They are not held in fields,
                        // so nothing here cancels them.
                        val connectConfigAPIAsyncTask = ConfigAPIAsyncTask()
                        connectConfigAPIAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myPreferences.userAuthToken)

                        val connectSupportedFileFormatsAsyncTask = SupportedFileFormatsAsyncTask(myPreferences)
                        connectSupportedFileFormatsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, myPreferences.userAuthToken)

                        // Finishing removes the login screen from the back stack; the return still
                        // runs the finally that dismisses the dialog.
                        val dashBoardIntent = Intent(this@LoginActivity, DashBoardActivity::class.java)
                        startActivity(dashBoardIntent)
                        finish()
                        return
                    } else {
                        // The toast says "try again later" when a network is present and shows the
                        // network-down text otherwise. The stored identity and token are then
                        // cleared.
                        displayError(this@LoginActivity)
                        // Clearing preference data
                        setEmptyData()
                    }
                } catch (e: Exception) {
                    // Error replies carry summary.description. A message starting with "Password"
                    // marks the password field, one starting with "Account doesn't exist" marks
                    // the email field, and any other message goes to the error view.
                    try {
                        val jsonObject = JSONObject(result)
                        val jsonSummary = jsonObject.getJSONObject("summary")
                        val errorMessage = jsonSummary.getString("description")
                        if (errorMessage.startsWith("Password")) {
                            if (mEdPassword != null)
                                mEdPassword!!.error = errorMessage
                        } else if (errorMessage.startsWith("Account doesn't exist")) {
                            if (mEdEmailId != null)
                                mEdEmailId!!.error = errorMessage
                        } else {
                            if (mTvErrorMessage != null)
                                mTvErrorMessage!!.visibility = View.VISIBLE
                            if (mTvErrorMessage != null)
                                mTvErrorMessage!!.text = errorMessage
                        }
                        setEmptyData()
                    } catch (e1: Exception) {
                    }
                    return
                }

                try {
                    val jsonObject = JSONObject(result)
                    val jsonSummary = jsonObject.getJSONObject("summary")
                    val errorMessage = jsonSummary.getString("description")
                    if (mEdEmailId != null)
                        mEdEmailId!!.error = errorMessage
                    if (mTvErrorMessage != null)
                        mTvErrorMessage!!.visibility = View.VISIBLE
                } catch (e: Exception) {
                }
            } finally {
                // Null check only; a second dismiss on an already hidden dialog is harmless.
                if (progressDialog != null)
                    progressDialog!!.dismiss()

            }

        }

        /**
         * The params are not used; the credentials come from the activity fields set just before
         * execute.
         */
        override fun doInBackground(vararg params: String): String {
            val response = "-1"
            try {
                // Builds the multipart form from the shared requestBody builder, with fixed
                // userType, device and loginType values and the stored device FCM id.
                val formBody = CommonApiConfig.requestBody
                        .addFormDataPart("loginId", mEmailId)
                        .addFormDataPart("password", mPassword)
                        .addFormDataPart("userType", "USER")
                        .addFormDataPart("deviceId", myPreferences.deviceFcmId)
                        .addFormDataPart("device", "AND")
                        .addFormDataPart("loginType", "CAPTURE")
                        .build()

                // Returns the server reply as a string; any exception falls through to "-1".
                return CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.userAuth, formBody)
            } catch (e: Exception) {

            }

            return response
        }
    }

    /**
     * Fetches the supported file formats with the session token and stores one preference flag for
     * each recognised format name.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class SupportedFileFormatsAsyncTask(private val myPreferences: MyPreferences) : AsyncTask<String, Void, String>() {


        /**
         * The flags are only ever set to true here. A format missing from the reply leaves its
         * stored flag as it was.
         */
        override fun onPostExecute(response: String) {
            super.onPostExecute(response)
            try {
                // Both "-1" (the request failed) and an empty reply are skipped before any
                // parsing.
                if (!response.equals("-1", ignoreCase = true) && !response.equals("", ignoreCase = true)) {
                    val jsonMain = JSONObject(response)
                    val jsonSummary = jsonMain.getJSONObject("summary")
                    val id = jsonSummary.getString("id")

                    // The lists are read only when summary.id is "1". Any other id leaves every
                    // flag untouched.
                    if (id.equals("1", ignoreCase = true)) {
                        val jsonData = jsonMain.getJSONObject("data")

                        var value: String? = null
                        try {
                            // Each array has its own try, so a missing or bad videoFormats list
                            // does not stop the audio and image lists. A bad item inside a list
                            // ends that list's loop at that item.
                            val jsonArrayVideo = jsonData.getJSONArray("videoFormats")
                            val length = jsonArrayVideo.length()
                            if (jsonArrayVideo != null && length > 0) {
                                val limit = length - 1
                                var i = 0
                                while (i <= limit) {
                                    value = jsonArrayVideo.getString(i)
                                    if (value.equals("AVI", ignoreCase = true)) {
                                        myPreferences.AVI = true
                                    } else if (value.equals("FLV", ignoreCase = true)) {
                                        myPreferences.FLV = true
                                    } else if (value.equals("WMV", ignoreCase = true)) {
                                        myPreferences.WMV = true
                                    } else if (value.equals("MOV", ignoreCase = true)) {
                                        myPreferences.MOV = true
                                    } else if (value.equals("MP4", ignoreCase = true)) {
                                        myPreferences.V_MP3 = true
                                    }

                                    if (i == limit)
                                        break
                                    i++
                                }
                            }
                        } catch (e: Exception) {
                        }

                        // Names are compared ignoring case, and each recognised audio name sets
                        // one flag; unknown names are skipped.
                        try {
                            val jsonArrayAudio = jsonData.getJSONArray("audioFormats")
                            val length = jsonArrayAudio.length()
                            if (jsonArrayAudio != null && length > 0) {
                                val limit = length - 1
                                var i = 0
                                while (i <= limit) {
                                    value = jsonArrayAudio.getString(i)
                                    if (value.equals("MP3", ignoreCase = true)) {
                                        myPreferences.A_MP3 = true
                                    } else if (value.equals("WMA", ignoreCase = true)) {
                                        myPreferences.WMA = true
                                    } else if (value.equals("WAV", ignoreCase = true)) {
                                        myPreferences.WAV = true
                                    } else if (value.equals("MP4", ignoreCase = true)) {
                                        myPreferences.MP4 = true
                                    } else if (value.equals("AIFF", ignoreCase = true)) {
                                        myPreferences.AIFF = true
                                    } else if (value.equals("OGG", ignoreCase = true)) {
                                        myPreferences.OGG = true
                                    }

                                    if (i == limit) break
                                    i++
                                }
                            }
                        } catch (e: Exception) {
                        }

                        // Image names are matched ignoring case, so "PNG" and "png" set the same
                        // flag.
                        try {
                            val jsonArrayImage = jsonData.getJSONArray("imageFormats")
                            val length = jsonArrayImage.length()
                            if (jsonArrayImage != null && length > 0) {
                                val limit = length - 1
                                var i = 0
                                while (i <= limit) {
                                    value = jsonArrayImage.getString(i)
                                    if (value.equals("png", ignoreCase = true)) {
                                        myPreferences.png = true
                                    } else if (value.equals("jpg", ignoreCase = true)) {
                                        myPreferences.jpg = true
                                    } else if (value.equals("jpeg", ignoreCase = true)) {
                                        myPreferences.jpeg = true
                                    } else if (value.equals("gif", ignoreCase = true)) {
                                        myPreferences.gif = true
                                    }
                                    if (i == limit) break
                                    i++
                                }
                            }
                        } catch (e: Exception) {
                        }

                    }
                }
            } catch (e: Exception) {
            }

        }

        /**
         * params[0] is the session token passed to execute, sent as a header on the GET; any
         * exception returns "-1".
         */
        protected override fun doInBackground(vararg params: String): String {
            val response = "-1"
            try {
                return CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.supportedFileFormats, params[0])
            } catch (e: Exception) {

            }

            return response
        }
    }

    /**
     * Loads server configuration with the session token and hands two encoded keys to
     * CommonApiConfig's decrypt helpers, along with a string resource.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ConfigAPIAsyncTask : AsyncTask<String, Void, String>() {
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // Only "-1" is checked here. An empty or non-JSON reply throws while parsing and
                // is swallowed, so no keys change.
                if (!result.equals("-1", ignoreCase = true)) {
                    val jsonObject = JSONObject(result)
                    val jsonData = jsonObject.getJSONObject("data")
                    val aes_value = resources.getString(R.string.aes_value)
                    // A missing "andLanvaRelKey" throws before the maps key line runs, so
                    // neither key is updated in that case.
                    CommonApiConfig.getNanoCosmoKeyDecrypt(jsonData.getString("andLanvaRelKey"), myPreferences, aes_value)
                    CommonApiConfig.getGoogleMapApiDecrypt(jsonData.getString("googleMapsAPIKey"), myPreferences, aes_value)
                }
            } catch (e: Exception) {
            }

        }

        /**
         * response stays "-1" if the GET throws, which onPostExecute treats as no reply.
         */
        override fun doInBackground(vararg params: String): String {
            var response = "-1"
            try {
                response = CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.CONFIG_API(), params[0])
            } catch (e: Exception) {
            }

            return response
        }
    }

    /**
     * A null activity shows nothing. Connectivity is checked when the toast is shown, not when the
     * request was sent.
     */
    private fun displayError(activity: Activity?) {
        if (activity != null) {
            // With a network, the failure is taken to be on the server side, and a generic retry
            // message is shown.
            if (CommonApiConfig.isNetworkAvailable(activity)) {
                try {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }

            } else {
                try {
                    Toast.makeText(activity, CommonApiConfig.networkDown,
                            Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }

            }
        }

    }


    /**
     * Any exception from building or showing the toast is swallowed.
     */
    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            Toast.makeText(activity, toastData, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }

    }

    /**
     * Resets identity, token and license fields after a failed login. Feature flags, AWS settings,
     * userUserName, the profile image and the format flags keep their values.
     */
    private fun setEmptyData() {
        try {
            myPreferences.userId = ""
            myPreferences.userAuthToken = ""
            myPreferences.userMobileNumber = ""
            myPreferences.userEmailId = ""
            myPreferences.userFirstName = ""
            myPreferences.userLastName = ""
            myPreferences.licenseAboutToExpire = false
            myPreferences.expiresOn = 0
        } catch (e: Exception) {
        }

    }


}
