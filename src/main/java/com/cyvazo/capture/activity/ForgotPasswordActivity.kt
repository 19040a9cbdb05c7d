/*
 * Lets a user ask for a password email. The username typed on the screen is checked, then posted
 * as a form to the forgot-password endpoint on a background AsyncTask. The confirm click stores
 * the username in mUserName, shows the progress dialog and starts the task. The task reads
 * mUserName off the main thread and hands the raw response text to onPostExecute. On success
 * onPostExecute shows a toast, clears the saved user details in MyPreferences and closes the
 * screen; otherwise it shows the server's description, and it dismisses the dialog whichever
 * branch it takes.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.Html
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.MyPreferences
import com.rengwuxian.materialedittext.MaterialEditText
import com.squareup.okhttp.RequestBody

import org.json.JSONObject

class ForgotPasswordActivity : AppCompatActivity() {
    private var progressDialog: ProgressDialog? = null
    /**
     * Set by the confirm click and read by the background task, so it must be assigned before the
     * task starts.
     */
    private var mUserName: String? = null
    /**
     * Holds the running request so a second confirm click can cancel it before starting another.
     */
    private var mForgotPasswordAsyncTask: ForgotPasswordAsyncTask? = null
    private var backButton: ImageView? = null
    private var layout_back: LinearLayout? = null
    private var btn_confirm: Button? = null
    private lateinit var myPreferences: MyPreferences
    private var imm: InputMethodManager? = null
    private var editTextUserName: MaterialEditText? = null
    private var mTvErrorMessage: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_forgot_password)
        myPreferences = MyPreferences.instance(this)
        imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val textView_forgot_password_header = findViewById<View>(R.id.textView_forgot_password_header) as TextView
        Font.Lato_Regular.apply(this, textView_forgot_password_header)
        btn_confirm = findViewById<View>(R.id.btn_confirm) as Button
        btn_confirm?.setOnClickListener(onClickListener)
        Font.Lato_Regular.apply(this, btn_confirm)
        mTvErrorMessage = findViewById<View>(R.id.textView_errorMessage) as TextView
        Font.Lato_Regular.apply(this, mTvErrorMessage)
        layout_back = findViewById<View>(R.id.layout_back) as LinearLayout
        backButton = findViewById<View>(R.id.backButton) as ImageView
        editTextUserName = findViewById<View>(com.cyvazo.reporter.R.id.editTextUserName) as MaterialEditText
        Font.Lato_Regular.apply(this, editTextUserName)
        layout_back?.setOnClickListener(onClickListener)
        backButton?.setOnClickListener(onClickListener)
        // Created once here and reused: shown by the confirm click and dismissed at the end of
        // onPostExecute.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Loading...")
        val textView_message = findViewById<View>(R.id.textView_message) as TextView
        Font.Lato_Regular.apply(this, textView_message)
        textView_message.visibility = View.VISIBLE
        // The string resource is parsed as HTML so markup in it renders as styled text.
        val text = resources.getString(R.string.We_ll_send_you_an_email)
        textView_message.setText(Html.fromHtml(text))
    }

    /**
     * Shared by the back image, the back layout and the confirm button; the view id picks the
     * action.
     */
    var onClickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v.id) {

            R.id.backButton, R.id.layout_back -> finish()
            R.id.btn_confirm -> {
                // Hides any error left from an earlier attempt before a new one.
                mTvErrorMessage?.visibility = View.GONE
                imm?.hideSoftInputFromWindow(editTextUserName?.windowToken, 0)
                mUserName = editTextUserName?.text.toString()
                val s = CommonApiConfig.validUserName(this@ForgotPasswordActivity, mUserName!!)
                // validUserName gives an empty string for an acceptable name; any other text is
                // shown on the field as the error, and no request is sent.
                if (s.length > 0) {
                    editTextUserName?.error = s
                } else {
                    if (CommonApiConfig.isNetworkAvailable(this@ForgotPasswordActivity)) {
                        progressDialog?.show()
                        // Cancelling the previous task first means only the newest request reaches
                        // onPostExecute, because a cancelled AsyncTask gets onCancelled instead.
                        mForgotPasswordAsyncTask?.cancel(true)
                        mForgotPasswordAsyncTask = ForgotPasswordAsyncTask()
                        // Runs on the thread pool rather than the default serial executor, so it
                        // does not queue behind other AsyncTasks.
                        mForgotPasswordAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    } else {
                        // When offline only a toast is shown; the progress dialog is never opened.
                        displayMessage(CommonApiConfig.networkDown, this@ForgotPasswordActivity)
                    }
                }
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class ForgotPasswordAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            // -1 marks failure: if building the request or the HTTP call throws, the exception is
            // swallowed and this value reaches onPostExecute, which then calls displayError.
            var result = "-1"
            try {
                val configApiUrl: String = CommonApiConfig.forgotPassword()

                // Multipart form carrying the username and a fixed loginType of CAPTURE.
                val requestBody: RequestBody = CommonApiConfig.getRequestBody()
                    .addFormDataPart("userName", mUserName)
                    .addFormDataPart("loginType", "CAPTURE")
                    .build()

                result = CommonApiConfig.getResFromUrlOkHttpPost(configApiUrl, requestBody)
            } catch (e: Exception) {
            }

            return result
        }

        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                var jsonObject: JSONObject? = null
                try {
                    // An empty body or the -1 marker means there is no usable response. The return
                    // still runs the outer finally, so the dialog is dismissed.
                    if (result.equals("", ignoreCase = true)
                        || result.equals("-1", ignoreCase = true)
                    ) {
                        displayError(this@ForgotPasswordActivity)
                        return
                    }

                    // If the body is not JSON or has no summary object, the catch below tries once
                    // more to read summary.description and show it. If that also fails, nothing is
                    // shown.
                    jsonObject = JSONObject(result).getJSONObject("summary")
                } catch (e: java.lang.Exception) {
                    try {
                        val s = JSONObject(result).getJSONObject("summary")
                        val description = s.getString("description")
                        // Messages about the password or a missing account go on the username
                        // field; any other description goes to the error label.
                        if (description.startsWith("Password")) {
                            editTextUserName?.setError(description)
                        } else if (description.startsWith("Account doesn't exist")) {
                            editTextUserName?.setError(description)
                        } else {
                            mTvErrorMessage?.visibility = View.VISIBLE
                            mTvErrorMessage?.text = description
                        }
                    } catch (e: Exception) {
                    }
                    return
                }

                try {
                    // Example: summary {"id":"1"} shows the fixed sent message, while id 10 shows
                    // the server's own description. Both clear the saved user and close the
                    // screen.
                    val id = jsonObject?.getString("id")
                    if (id.equals("1", ignoreCase = true)) {
                        displayMessage("We have sent password to your email id", this@ForgotPasswordActivity)
                        setEmptyData()
                        finish()
                        return
                    } else if (id.equals("10", ignoreCase = true)) {
                        displayMessage(jsonObject!!.getString("description"), this@ForgotPasswordActivity)
                        setEmptyData()
                        finish()
                        return
                    }
                } catch (e: java.lang.Exception) {
                    // A summary with no id ends here, and only the dialog is dismissed.
                    return
                }

                // Any other id falls through to here. For example, id 0 with the description
                // "Account doesn't exist" sets the field error and keeps the screen open.
                try {
                    val s = JSONObject(result).getJSONObject("summary")
                    val description = s.getString("description")
                    if (description.startsWith("Password")) {
                        editTextUserName?.setError(description)
                    } else if (description.startsWith("Account doesn't exist")) {
                        editTextUserName?.setError(description)
                    } else {
                        mTvErrorMessage?.visibility = View.VISIBLE
                        mTvErrorMessage?.text = description
                    }
                } catch (e: Exception) {
                }
            } finally {
                // Runs for every path above, including the early returns.
                progressDialog?.dismiss()
            }
        }
    }

    private fun displayError(activity: Activity?) {
        if (activity != null) {
            // The network is checked again when the failure happens. If connected, a generic retry
            // message is shown; if not, the networkDown text is shown.
            if (CommonApiConfig.isNetworkAvailable(activity)) {
                try {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_SHORT)
                        .show()
                } catch (ignored: java.lang.Exception) {
                }
            } else {
                try {
                    Toast.makeText(activity, CommonApiConfig.networkDown, Toast.LENGTH_SHORT)
                        .show()
                } catch (ignored: java.lang.Exception) {
                }
            }
        }
    }

    /**
     * Toast errors are swallowed, so a failed toast cannot stop the caller, such as the finish()
     * that follows it in the success paths.
     */
    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            Toast.makeText(activity, toastData, Toast.LENGTH_SHORT).show()
        } catch (ignored: java.lang.Exception) {
        }
    }

    /**
     * After a successful request this blanks the saved id, auth token, phone, email and names. If
     * an exception occurs part way, the fields after it keep their old values.
     */
    private fun setEmptyData() {
        try {
            myPreferences.userId = ""
            myPreferences.userAuthToken = ""
            myPreferences.userMobileNumber = ""
            myPreferences.userEmailId = ""
            myPreferences.userFirstName = ""
            myPreferences.userLastName = ""

        } catch (e: java.lang.Exception) {
        }
    }
}
