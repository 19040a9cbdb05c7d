/*
 * Shows the RTMP server URL and stream key fetched from the server, copies either one to the
 * clipboard when it is tapped, and can ask the server to reset them. onCreate wires up the views
 * and, if the network is up, shows the shared progress dialog and starts the GET task with the
 * stored auth token. The reset button starts the POST task, which reads that token from sessionId.
 * Both tasks return "-1" when the request throws, and both branch on the response's summary id. Id
 * "1" fills both text views, and id "10" shows the description, clears the stored user and opens
 * login. Each task's finally block dismisses the dialog.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.MyPreferences

import org.json.JSONObject

class RtmpActivity : AppCompatActivity() {

    private var layout_back: LinearLayout? = null
    private var backButton: ImageView? = null
    private var textView_rtmp_url: TextView? = null
    private var textView_stream_key: TextView? = null
    private var btn_reset: Button? = null

    private var clipboard: ClipboardManager? = null

    private var progressDialog: ProgressDialog? = null

    /**
     * Holds the most recent reset task, so a new tap can cancel one that is still running before
     * starting another.
     */
    private var mSetRtMpUrlAsyncTask: SetRtMpUrlAsyncTask? = null
    /**
     * Set from MyPreferences only when onCreate finds the network up; otherwise it stays "", and
     * the reset task sends that empty value.
     */
    private var sessionId: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.hide()
        window.setBackgroundDrawable(null)
        super.setContentView(R.layout.activity_rtmp)

        val textView_rtmp_top_header = findViewById<View>(R.id.textView_rtmp_top_header) as TextView
        Font.Lato_Regular.apply(this, textView_rtmp_top_header)

        clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        textView_rtmp_url = findViewById<View>(R.id.textView_rtmp_url) as TextView
        textView_stream_key = findViewById<View>(R.id.textView_stream_key) as TextView

        Font.Lato_Regular.apply(this, textView_stream_key)
        Font.Lato_Regular.apply(this, textView_rtmp_url)

        textView_rtmp_url?.setOnClickListener(onClickListener)
        textView_stream_key?.setOnClickListener(onClickListener)

        layout_back = findViewById<View>(R.id.layout_back) as LinearLayout
        backButton = findViewById<View>(R.id.backButton) as ImageView
        layout_back?.setOnClickListener(onClickListener)
        backButton?.setOnClickListener(onClickListener)

        btn_reset = findViewById<View>(R.id.btn_reset) as Button
        btn_reset?.setOnClickListener(onClickListener)
        Font.Lato_Regular.apply(this, btn_reset)

        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Loading...")

        // One drawable instance is shared by both text views, placed in the right (end) slot as a
        // copy hint.
        val copyIcon = VectorDrawableCompat.create(resources, R.drawable.ic_shape_copy_file_svg, theme)

        textView_stream_key?.setCompoundDrawablesWithIntrinsicBounds(null, null, copyIcon, null)
        textView_rtmp_url?.setCompoundDrawablesWithIntrinsicBounds(null, null, copyIcon, null)

        // call server API
        if (CommonApiConfig.isNetworkAvailable(this)) {
            progressDialog?.show()
            sessionId = MyPreferences.instance(this).userAuthToken
            // THREAD_POOL_EXECUTOR lets this run in parallel with other AsyncTasks instead of
            // queuing on the default serial executor; sessionId arrives in doInBackground as
            // params[0].
            GetRtMpUrlAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionId)
        } else {
            displayError(this)
        }
    }

    /**
     * One listener serves the back views, both copyable text views and the reset button,
     * dispatching on the view id.
     */
    var onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.layout_back, R.id.backButton -> finish()
                R.id.textView_rtmp_url -> {
                    if (clipboard != null)
                        // Copies whatever text the view currently shows, so before a successful
                        // response it copies the layout's initial text.
                        clipboard?.text = textView_rtmp_url?.text.toString()
                    Toast.makeText(this@RtmpActivity, "RTMP URL copied to clipboard", Toast.LENGTH_SHORT).show()
                }
                R.id.textView_stream_key -> {
                    if (clipboard != null)
                        clipboard?.text = textView_stream_key?.text.toString()
                    Toast.makeText(this@RtmpActivity, "Stream Key copied to clipboard", Toast.LENGTH_SHORT).show()
                }
                R.id.btn_reset -> {
                    if (CommonApiConfig.isNetworkAvailable(this@RtmpActivity)) {
                        progressDialog?.show()
                        if (mSetRtMpUrlAsyncTask != null) {
                            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                            // only the newest reset task updates the views and dismisses the
                            // dialog.
                            mSetRtMpUrlAsyncTask?.cancel(true)
                        }
                        mSetRtMpUrlAsyncTask = SetRtMpUrlAsyncTask()
                        mSetRtMpUrlAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    } else {
                        displayMessage(CommonApiConfig.networkDown, this@RtmpActivity)
                    }
                }
            }
        }
    }

    /**
     * Inner class, so it reads the activity's views and dialog directly; the annotation silences
     * lint's warning about the task holding the activity.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class GetRtMpUrlAsyncTask : AsyncTask<String, Void, String>() {
        /**
         * Passes params[0] as the token to the GET helper; any exception leaves the "-1" fallback
         * that onPostExecute checks first.
         */
        override fun doInBackground(vararg params: String): String {
            var jsonResStr = "-1"
            try {
                val urlGetRtMpUrl = CommonApiConfig.rtMpUrl
                jsonResStr = CommonApiConfig.getResFromUrlOkHttpGetHeader(
                        urlGetRtMpUrl, params[0])

            } catch (e: Exception) {
            }
            return jsonResStr
        }

        override fun onPostExecute(jsonResStr: String) {
            super.onPostExecute(jsonResStr)
            try {

                // "-1" is the fallback doInBackground returns when the request throws. The error is
                // shown, and returning here still runs the finally block, so the dialog is always
                // dismissed.
                if (jsonResStr.equals("-1", ignoreCase = true)) {
                    displayError(this@RtmpActivity)
                    return
                }

                // Expected shape is
                // {"summary":{"id","description"},"data":{"rtmpServerUrl","streamKey"}}; invalid
                // JSON or a missing summary throws into the outer catch, and finally still
                // dismisses the dialog.
                val jsonObj = JSONObject(jsonResStr)

                val jsonSummary = jsonObj.getJSONObject("summary")
                val id = jsonSummary.getString("id")

                // The id is compared as a string; ids other than "1" and "10" change nothing
                // except dismissing the dialog.
                if (id.equals("1", ignoreCase = true)) {
                     val jsonObjData = jsonObj.getJSONObject("data")

                    // Each field has its own try, so a missing streamKey still leaves the URL
                    // shown, and the reverse.
                    try {
                        textView_rtmp_url?.text = jsonObjData.getString("rtmpServerUrl")
                    } catch (e: Exception) {

                    }

                    try {
                        textView_stream_key?.text = jsonObjData.getString("streamKey")
                    } catch (e: Exception) {

                    }

                } else if (id.equals("10", ignoreCase = true)) {

                    try {
                        Toast.makeText(this@RtmpActivity, jsonSummary.getString("description"), Toast.LENGTH_SHORT).show()
                        // Runs after the toast is created, and setEmptyData finishes this
                        // activity, so nothing below runs against live views.
                        setEmptyData(MyPreferences.instance(this@RtmpActivity))
                    } catch (e: Exception) {

                    }
                }
            } catch (e: Exception) {

            } finally {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Started with no arguments; it takes the token from the activity's sessionId field instead of
     * params.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class SetRtMpUrlAsyncTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var jsonResStr = "-1"
            try {
                val urlSetRtMpUrl = CommonApiConfig.reSetRtMpUrl()

                // Adds the token as a form field named X-Auth-Token to the builder taken from
                // CommonApiConfig, and the built body is sent by POST.
                val resetBodyBuilder = CommonApiConfig.requestBody
                        .addFormDataPart("X-Auth-Token", sessionId)


                val resetBody = resetBodyBuilder.build()
                jsonResStr = CommonApiConfig.getResFromUrlOkHttpPost(urlSetRtMpUrl, resetBody)

            } catch (e: Exception) {
            }
            return jsonResStr
        }

        override fun onPostExecute(jsonResStr: String) {
            super.onPostExecute(jsonResStr)
            try {

                // Same "-1" fallback as the GET task, with the error shown. The finally block still
                // dismisses the dialog.
                if (jsonResStr.equals("-1", ignoreCase = true)) {
                    displayError(this@RtmpActivity)
                    return
                }

                val jsonObj = JSONObject(jsonResStr)

                val jsonSummary = jsonObj.getJSONObject("summary")
                val id = jsonSummary.getString("id")

                if (id.equals("1", ignoreCase = true)) {
                    val jsonObjData = jsonObj.getJSONObject("data")

                    try {
                        textView_rtmp_url?.text = jsonObjData.getString("rtmpServerUrl")
                    } catch (e: Exception) {

                    }

                    try {
                        textView_stream_key?.text = jsonObjData.getString("streamKey")
                    } catch (e: Exception) {

                    }

                    // The success toast appears only for id "1", after both fields have been
                    // tried.
                    displayMessage("successfully reset", this@RtmpActivity)

                } else if (id.equals("10", ignoreCase = true)) {

                    try {
                        Toast.makeText(this@RtmpActivity, jsonSummary.getString("description"), Toast.LENGTH_SHORT).show()
                        setEmptyData(MyPreferences.instance(this@RtmpActivity))
                    } catch (e: Exception) {

                    }
                }
            } catch (e: Exception) {

            } finally {
                if (progressDialog != null) {
                    progressDialog?.dismiss()
                }
            }
        }
    }

    /**
     * Picks the message by checking the network again: when connected it shows "Please try again
     * later", otherwise the network-down text. A null activity shows nothing.
     */
    private fun displayError(activity: Activity?) {
        if (activity != null) {
            if (CommonApiConfig.isNetworkAvailable(activity)) {
                try {
                    val toast = Toast.makeText(activity, "Please try again later", Toast.LENGTH_SHORT)
                    toast.show()
                } catch (e: Exception) {

                }

            } else {
                try {
                    val toast = Toast.makeText(activity, CommonApiConfig.networkDown, Toast.LENGTH_SHORT)
                    toast.show()
                } catch (e: Exception) {

                }

            }
        }
    }

    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            val toast = Toast.makeText(activity, toastData, Toast.LENGTH_SHORT)
            toast.show()
        } catch (e: Exception) {

        }
    }

    /**
     * Overwrites each stored user field with "" and opens LoginActivity. finishAffinity then
     * closes this activity and those below it in the task, so back cannot return to a signed-in
     * screen. A null MyPreferences skips the clearing but still navigates.
     */
    private fun setEmptyData(myPreferences: MyPreferences?) {
        try {
            myPreferences?.userId = ""
            myPreferences?.userAuthToken = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""
            startActivity(Intent(this@RtmpActivity, LoginActivity::class.java))
            finish()
            ActivityCompat.finishAffinity(this@RtmpActivity)
        } catch (e: Exception) {

        }
    }
}
