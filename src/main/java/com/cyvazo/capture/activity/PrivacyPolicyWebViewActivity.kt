/*
 * Shows the privacy policy page from CommonApiConfig.privacyPolicyUrl in a WebView with JavaScript
 * on, under a progress dialog until a page finishes loading. The WebViewClient keeps followed
 * links inside the same WebView, dismisses the dialog on page finish and shows a toast on load
 * errors. Both back controls finish the activity, and onDestroy stops loading and dismisses the
 * dialog.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import com.cyvazo.capture.R
import com.cyvazo.capture.utils.CommonApiConfig

class PrivacyPolicyWebViewActivity : AppCompatActivity() {
    private var webView_privacy_policy: WebView? = null
    private var progressDialog: ProgressDialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (supportActionBar != null) {
            supportActionBar?.hide()
        }
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_privacy_policy_webview)
        webView_privacy_policy = findViewById(R.id.webView_privacy_policy) as WebView

        findViewById<View>(R.id.layout_back).setOnClickListener(onClickListener)
        findViewById<View>(R.id.backButton).setOnClickListener(onClickListener)


        webView_privacy_policy?.settings?.loadsImagesAutomatically = true
        webView_privacy_policy?.settings?.javaScriptEnabled = true
        webView_privacy_policy?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // The dialog is shown before loadUrl so it covers the whole first load; onPageFinished is
        // what hides it.
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Loading...")
        progressDialog?.show()

        webView_privacy_policy?.webViewClient = object : WebViewClient() {
            // Loading the URL here and returning true keeps navigation in this WebView instead of
            // handing the link to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url);
                return true
            }

            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }


            override fun onPageFinished(view: WebView?, url: String) {
                // Page loading finished, dismis the progress dialog
                if (progressDialog != null && progressDialog?.isShowing == true) {
                    progressDialog?.dismiss()
                }
            }

            // The error description from the WebView is shown as a short toast; the page and
            // dialog are left as they are.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@PrivacyPolicyWebViewActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }


        webView_privacy_policy?.loadUrl(CommonApiConfig.privacyPolicyUrl)
    }

    /**
     * Either back control simply finishes the activity.
     */
    val onClickListener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            R.id.layout_back, R.id.backButton -> {
                finish()
            }


        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopLoading sits in its own try so that a failure there does not skip the dialog
        // dismissal below.
        try {
            webView_privacy_policy?.stopLoading()
        } catch (e: Exception) {

        }
        // The dialog is dismissed here so it is not left attached to a destroyed activity.
        progressDialog?.dismiss()
    }
}
