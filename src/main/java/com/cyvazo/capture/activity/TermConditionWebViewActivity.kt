/*
 * Loads the terms and conditions page from CommonApiConfig.termsConditionUrl in a WebView with
 * JavaScript and automatic image loading on. A progress dialog is shown in onCreate and dismissed
 * the first time a page finishes loading. The custom WebViewClient keeps followed links inside the
 * same WebView and shows a toast with the description on load errors. Both back views finish the
 * activity, and onDestroy stops any load still in progress.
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

class TermConditionWebViewActivity : AppCompatActivity() {

    private var webView_terms_condition: WebView? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Silences lint's warning about enabling JavaScript, which happens below.
     */
    @SuppressLint("SetJavaScriptEnabled")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null) {
            supportActionBar?.hide()
        }
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_terms_condition_webview)

        webView_terms_condition = findViewById<View>(R.id.webView_terms_condition) as WebView

        findViewById<View>(R.id.layout_back).setOnClickListener(onClickListener)
        findViewById<View>(R.id.backButton).setOnClickListener(onClickListener)

        webView_terms_condition?.settings?.loadsImagesAutomatically = true
        webView_terms_condition?.settings?.javaScriptEnabled = true
        webView_terms_condition?.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage("Loading...")
        progressDialog?.show()

        webView_terms_condition?.webViewClient=object : WebViewClient(){
            // Loading the URL here and returning true keeps navigation inside this WebView instead
            // of handing links to an external browser.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                view?.loadUrl(url)
                return true
            }

            override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            // This runs for every finished page, including followed links; the isShowing check
            // turns calls after the first dismissal into no-ops.
            override fun onPageFinished(view: WebView?, url: String) {
                if (progressDialog != null)
                    if (progressDialog!!.isShowing) {
                        progressDialog!!.dismiss()
                    }

            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

                // The description comes straight from the WebView error callback.
                Toast.makeText(this@TermConditionWebViewActivity, "Error:$description", Toast.LENGTH_SHORT).show()
            }
        }


        webView_terms_condition?.loadUrl(CommonApiConfig.termsConditionUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Wrapped in try so a failure while stopping the load cannot surface during teardown.
            webView_terms_condition?.stopLoading()
        } catch (e: Exception) {

        }

    }

    val onClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.layout_back, R.id.backButton -> finish()
            }
        }
    }
}
