/*
 * Runs the change-password screen for a signed-in user and sends the change to the server. A
 * confirm tap copies the three fields into member strings and runs a chain of CommonApiConfig
 * checks. The chain stops at the first failure and puts that message on the matching field. If
 * every check passes and the network is up, a progress dialog opens and ChangePasswordAsyncTask
 * posts the old and new password on a background thread. Its onPostExecute reads the JSON
 * "summary": ids "1" and "10" wipe the stored session and return to LoginActivity, and any other
 * id shows the description inline. Separate flags per field drive the show/hide toggles.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AppCompatActivity
import android.text.InputType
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

import org.json.JSONObject

class ChangePasswordActivity : AppCompatActivity() {

    /**
     * Snapshots of the field text taken on each confirm tap. The background task reads
     * mOldPassword and mNewPassword, so they must be assigned before the task starts. The
     * confirmation value is only checked here and is never sent.
     */
    private var mOldPassword: String? = null
    private var mNewPassword: String? = null
    private var mConfirmPassword: String? = null

    /**
     * Kept so a second confirm tap can cancel the task still in flight before a new one replaces
     * it.
     */
    private var mChangePasswordAsyncTask: ChangePasswordAsyncTask? = null
    private var progressDialog: ProgressDialog? = null

    private var textView_old_password: TextView? = null
    private var textView_new_password: TextView? = null
    private var textView_confirm_password: TextView? = null

    private var btn_confirm: Button? = null

    /**
     * One listener serves every clickable view.
     */
    var onClickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.layout_back -> finish()
            R.id.backButton -> finish()
            R.id.btn_confirm -> {
                // Hides any server message left over from the previous attempt before the new
                // attempt is checked.
                mTvErrorMessage?.setVisibility(View.GONE)
                imm?.hideSoftInputFromWindow(editTextOldPassword?.getWindowToken(), 0)

                // toString() on the safe-call chain never returns null, so the !! uses below
                // cannot throw.
                mOldPassword = editTextOldPassword?.getText().toString()
                mNewPassword = editTextNewPassword?.getText().toString()
                mConfirmPassword = editTextConfirmPassword?.getText().toString()

                // Each CommonApiConfig check's non-empty result is treated as a failure message.
                // The order is old format, new format, old against new, confirm format, then new
                // against confirm. Only the first failure is reported, so later fields keep their
                // earlier error state.
                var checkpassword = CommonApiConfig.validPasswordOld(this@ChangePasswordActivity, mOldPassword!!)
                if (checkpassword.length > 0) {
                    editTextOldPassword?.setError(checkpassword)
                } else {

                    checkpassword = CommonApiConfig.validPassword(this@ChangePasswordActivity, mNewPassword!!)
                    if (checkpassword.length > 0) {
                        editTextNewPassword?.setError(checkpassword)
                    } else {
                        checkpassword = CommonApiConfig.compareOldNewPassword(this@ChangePasswordActivity, mOldPassword!!, mNewPassword!!)

                        if (checkpassword.length > 0) {
                            editTextNewPassword?.setError(checkpassword)

                        } else {

                            checkpassword = CommonApiConfig.validPassword(this@ChangePasswordActivity, mConfirmPassword!!)
                            if (checkpassword.length > 0) {
                                editTextConfirmPassword?.setError(checkpassword)

                            } else {

                                checkpassword = CommonApiConfig.comparePassword(this@ChangePasswordActivity, mNewPassword!!, mConfirmPassword!!)
                                if (checkpassword.length > 0) {
                                    editTextConfirmPassword?.setError(checkpassword)
                                } else {
                                    // Connectivity is tested only after all local checks pass.
                                    // When it is down, nothing is sent and only a toast appears.
                                    if (CommonApiConfig.isNetworkAvailable(this@ChangePasswordActivity)) {
                                        progressDialog?.show()
                                        // A cancelled AsyncTask skips its onPostExecute, so the
                                        // older request can no longer act on the screen. The
                                        // dialog is dismissed by the new task instead.
                                        mChangePasswordAsyncTask?.cancel(true)
                                        mChangePasswordAsyncTask = ChangePasswordAsyncTask()
                                        // THREAD_POOL_EXECUTOR runs the task in parallel instead
                                        // of queueing it behind other AsyncTasks on the default
                                        // serial executor.
                                        mChangePasswordAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                                    } else {
                                        displayMessage(CommonApiConfig.networkDown, this@ChangePasswordActivity)
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // isCheckedOld true means the field is currently masked. A tap drops the password
            // variation to reveal the text and relabels the toggle "hide". Changing the input type
            // moves the cursor, so setSelection puts it back at the trimmed length. For "ab  ",
            // length 4 trims to 2, so the cursor lands at 2, before the trailing spaces.
            R.id.textView_old_password -> if (isCheckedOld) {
                editTextOldPassword?.setInputType(InputType.TYPE_CLASS_TEXT)
                isCheckedOld = false
                editTextOldPassword?.setSelection(editTextOldPassword?.text.toString().trim { it <= ' ' }.length)
                textView_old_password?.setText(resources.getString(R.string.hide))
            } else {
                editTextOldPassword?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                isCheckedOld = true
                editTextOldPassword?.setSelection(editTextOldPassword?.text.toString().trim { it <= ' ' }.length)
                textView_old_password?.setText(resources.getString(R.string.Show))
            }

            // Same show/hide toggle for the new-password field, driven by its own flag
            // isCheckedNew.
            R.id.textView_new_password -> if (isCheckedNew) {
                editTextNewPassword?.setInputType(InputType.TYPE_CLASS_TEXT)
                isCheckedNew = false
                editTextNewPassword?.setSelection(editTextNewPassword?.text.toString().trim { it <= ' ' }.length)
                textView_new_password?.setText(resources.getString(R.string.hide))
            } else {
                editTextNewPassword?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                isCheckedNew = true
                editTextNewPassword?.setSelection(editTextNewPassword?.text.toString().trim { it <= ' ' }.length)
                textView_new_password?.setText(resources.getString(R.string.Show))
            }


            // Same show/hide toggle for the confirmation field, driven by isCheckedConfirm.
            R.id.textView_confirm_password -> if (isCheckedConfirm) {
                editTextConfirmPassword?.setInputType(InputType.TYPE_CLASS_TEXT)
                isCheckedConfirm = false
                editTextConfirmPassword?.setSelection(editTextConfirmPassword?.text.toString().trim { it <= ' ' }.length)
                textView_confirm_password?.setText(resources.getString(R.string.hide))
            } else {
                editTextConfirmPassword?.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                isCheckedConfirm = true
                editTextConfirmPassword?.setSelection(editTextConfirmPassword?.text.toString().trim { it <= ' ' }.length)
                textView_confirm_password?.setText(resources.getString(R.string.Show))
            }
        }
    }

    /**
     * Assigned in onCreate and written only by setEmptyData when the session is cleared.
     */
    private lateinit var myPreferences: MyPreferences
    private var layout_back: LinearLayout? = null
    private var backButton: ImageView? = null
    private var imm: InputMethodManager? = null

    private var editTextOldPassword: MaterialEditText? = null
    private var editTextNewPassword: MaterialEditText? = null
    private var editTextConfirmPassword: MaterialEditText? = null
    /**
     * All three flags start true to match fields that begin masked. Each flag belongs to exactly
     * one field and flips on every tap of its toggle.
     */
    private var isCheckedNew = true
    private var isCheckedOld = true
    private var isCheckedConfirm = true
    private var mTvErrorMessage: TextView? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        getWindow().setBackgroundDrawable(null)
        setContentView(R.layout.activity_change_password)

        // Must be set here before any response can reach setEmptyData, because lateinit access
        // before assignment throws.
        myPreferences = MyPreferences.instance(this@ChangePasswordActivity)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        btn_confirm = findViewById<View>(R.id.btn_confirm) as Button
        btn_confirm?.setOnClickListener(onClickListener)
        Font.Lato_Regular.apply(this@ChangePasswordActivity, btn_confirm)

        mTvErrorMessage = findViewById<View>(R.id.textView_errorMessage) as TextView

        val textView_change_password_header = findViewById<View>(R.id.textView_change_password_header) as TextView
        Font.Lato_Regular.apply(this@ChangePasswordActivity, textView_change_password_header)
        Font.Lato_Regular.apply(this@ChangePasswordActivity, mTvErrorMessage)

        layout_back = findViewById<View>(R.id.layout_back) as LinearLayout
        backButton = findViewById<View>(R.id.backButton) as ImageView

        editTextOldPassword = findViewById<View>(R.id.editTextOldPassword) as MaterialEditText
        editTextNewPassword = findViewById<View>(R.id.editTextNewPassword) as MaterialEditText
        editTextConfirmPassword = findViewById<View>(R.id.editTextConfirmPassword) as MaterialEditText

        Font.Lato_Regular.apply(this@ChangePasswordActivity, editTextOldPassword)
        Font.Lato_Regular.apply(this@ChangePasswordActivity, editTextNewPassword)
        Font.Lato_Regular.apply(this@ChangePasswordActivity, editTextConfirmPassword)

        layout_back?.setOnClickListener(onClickListener)
        backButton?.setOnClickListener(onClickListener)

        // One dialog is reused for every attempt. It is shown on confirm and dismissed in the
        // task's finally block.
        progressDialog = ProgressDialog(this@ChangePasswordActivity)
        progressDialog?.setMessage("Loading...")


        textView_old_password = findViewById<View>(R.id.textView_old_password) as TextView
        Font.Lato_Regular.apply(this@ChangePasswordActivity, textView_old_password)
        textView_old_password?.setOnClickListener(onClickListener)

        textView_new_password = findViewById<View>(R.id.textView_new_password) as TextView
        Font.Lato_Regular.apply(this@ChangePasswordActivity, textView_new_password)
        textView_new_password?.setOnClickListener(onClickListener)

        textView_confirm_password = findViewById<View>(R.id.textView_confirm_password) as TextView
        Font.Lato_Regular.apply(this@ChangePasswordActivity, textView_confirm_password)
        textView_confirm_password?.setOnClickListener(onClickListener)
    }


    /**
     * Checks connectivity again when the failed response arrives. A generic retry toast appears if
     * the network is up, and the network-down message if not. A null activity shows nothing.
     */
    private fun displayError(activity: Activity?) {
        if (activity != null) {
            if (CommonApiConfig.isNetworkAvailable(activity)) {
                try {
                    Toast.makeText(activity, "Please try again later", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }
            } else {
                try {
                    Toast.makeText(activity, CommonApiConfig.networkDown, Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Any exception from Toast creation is swallowed, so a failed toast never interrupts the
     * caller.
     */
    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            Toast.makeText(activity, toastData, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
        }
    }

    /**
     * Blanks the stored user id, token, phone, email and names, then opens LoginActivity. finish
     * plus finishAffinity close this screen and the activities below it with the same affinity, so
     * back cannot return to a logged-in screen. If any step throws, the remaining steps are
     * skipped without notice.
     */
    private fun setEmptyData() {
        try {
            myPreferences.userId = ""
            myPreferences.userAuthToken = ""
            myPreferences.userMobileNumber = ""
            myPreferences.userEmailId = ""
            myPreferences.userFirstName = ""
            myPreferences.userLastName = ""
            startActivity(Intent(this@ChangePasswordActivity, LoginActivity::class.java))
            finish()
            ActivityCompat.finishAffinity(this@ChangePasswordActivity)
        } catch (e: Exception) {
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class ChangePasswordAsyncTask : AsyncTask<String, Void, String>() {

        /**
         * params is unused because the task is started with no arguments. Any exception while
         * building or posting the multipart form leaves res as "-1".
         */
        override fun doInBackground(vararg params: String): String {
            var res = "-1"
            try {
                val requestBody = CommonApiConfig.getRequestBody()
                        .addFormDataPart("oldPassword", mOldPassword)
                        .addFormDataPart("newPassword", mNewPassword)
                        .build()
                res = CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.changePassword(), requestBody)
            } catch (e: Exception) {
            }
            return res
        }

        @SuppressLint("SetTextI18n")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                try {
                    // An empty string or "-1" counts as no usable response and is routed to
                    // displayError.
                    if (result.equals("", ignoreCase = true) || result.equals("-1", ignoreCase = true)) {
                        displayError(this@ChangePasswordActivity)
                    } else {

                        // Expects a body shaped like {"summary":{"id":"…","description":"…"}}. The
                        // id is compared as a string, so a numeric 1 in the JSON still matches
                        // through getString.
                        val summaryObject = JSONObject(result).getJSONObject("summary")
                        val id = summaryObject.getString("id")

                        when {
                            // Success path: confirms with a fixed toast, then logs the user out
                            // through setEmptyData so they must sign in again.
                            id.equals("1", ignoreCase = true) -> {

                                displayMessage("Your password has been reset", this@ChangePasswordActivity)
                                setEmptyData()

                            }
                            // Shows the server's description, then clears the session exactly like
                            // the success branch.
                            id.equals("10", ignoreCase = true) -> {

                                Toast.makeText(this@ChangePasswordActivity, summaryObject.getString("description"), Toast.LENGTH_SHORT).show()
                                setEmptyData()
                            }
                            else -> {
                                // Any other id keeps the user on this screen with the server
                                // description in the inline error view.
                                val description = summaryObject.getString("description")
                                mTvErrorMessage?.setVisibility(View.VISIBLE)
                                mTvErrorMessage?.setText(description)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Reached when the JSON lacks expected keys or a UI call throws. The code
                    // parses the body again for just the description. Messages starting with
                    // "Password" or "Account doesn't exist" go to the view with id
                    // editTextUserName; findViewById returns null if the layout lacks it, and the
                    // safe call then does nothing. If the body is not JSON, the second parse
                    // throws and is swallowed.
                    try {
                        val description = JSONObject(result).getJSONObject("summary").getString("description")

                        if (description.startsWith("Password")) {
                            val editTextUserName = findViewById<MaterialEditText>(R.id.editTextUserName)
                            editTextUserName?.setError(description)
                        } else if (description.startsWith("Account doesn't exist")) {
                            val editTextUserName = findViewById<MaterialEditText>(R.id.editTextUserName)
                            editTextUserName?.setError(description)
                        } else {
                            mTvErrorMessage?.setVisibility(View.VISIBLE)
                            mTvErrorMessage?.setText(description)
                        }
                    } catch (e1: Exception) {
                    }
                }
            } finally {
                // The finally block dismisses the dialog on every path through onPostExecute,
                // including logout and swallowed parse errors.
                progressDialog?.dismiss()
            }
        }
    }
}
