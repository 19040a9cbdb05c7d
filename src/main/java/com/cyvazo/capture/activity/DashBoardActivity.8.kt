package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.os.AsyncTask
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.bean.VideoBean
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.reginald.swiperefresh.CustomSwipeRefreshLayout
import io.nlopez.smartlocation.OnLocationUpdatedListener
import java.io.File
import java.util.ArrayList
import org.json.JSONObject

/**
 * Dashboard listing the user's broadcasts page by page. It also uploads recorded items and tracks
 * location updates.
 */
class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    private var swipeRefreshLayout: CustomSwipeRefreshLayout? = null
    private var imageView_empty_body: ImageView? = null
    private var textView_empty: TextView? = null
    private var constraint_layout_empty_body: ConstraintLayout? = null



    private var progressDialog: ProgressDialog? = null


    private var isLoading = false
    private var isMoreDataAvailable = true
    private var increment = 1

    private var contentType = ""
    private var contentMessage = "Looks like you have no broadcast"


    /**
     * Broadcast rows keyed by list position from 0. Each new page continues the numbering.
     */
    private val mSparseArray = SparseArray<VideoBean>()

    private var mMyBroadCastAdapter: MyBroadCastAdapter? = null
    private var shouldClear: Boolean? = false
    private var inContentChange: Boolean? = false








    private var myPreferences: MyPreferences? = null
    private var authKey: String? = null
    private var mUserId: String? = null
    private var mLat: String? = null
    private var mLon: String? = null

    private var mCity: String? = null
    private var mCountryName: String? = null
    private var mCountryCode: String? = null
    private var mRegion: String? = null


    /**
     * Count of uploads whose response summary id was "1".
     */
    private var uploadcount = 0
    private var isUploadInProgress = false

    /**
     * Uploads whose request failed at the network level are collected here.
     */
    private val mUploadNWFList = ArrayList<UploadData>()




    @SuppressLint("StaticFieldLeak")
    private inner class MyBroadCastsAsyncTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            // "-1" is the failure marker. It stays when the request throws, including when authKey
            // is null, and onPostExecute treats it or an empty body as an error.
            var Response = "-1"
            try {
                // Page size is fixed at 10, and increment picks the page number.
                val mUrl = CommonApiConfig.myBroadCast + contentType +
                        "&pageNumber=" + increment + "&size=10"
                Response = CommonApiConfig.getResFromUrlOkHttpGetHeader(mUrl, authKey!!)
            } catch (ignored: Exception) {
            }
            return Response
        }

        override fun onPostExecute(Response: String) {
            super.onPostExecute(Response)
            try {
                val jsonObject: JSONObject?
                try {
                    if (Response.equals("-1", ignoreCase = true) ||
                        Response.equals("", ignoreCase = true)
                    ) {
                        displayError(this@DashBoardActivity)
                        return
                    }
                    jsonObject = JSONObject(Response)
                    val id = jsonObject.getJSONObject("summary").getString("id")
                    if (id.equals("1", ignoreCase = true)) {

                        try {
                            // The old list is cleared only once a successful response arrives, so
                            // existing rows stay visible until then.
                            if (shouldClear!!) {
                                mSparseArray!!.clear()
                                shouldClear = false
                            }

                            val mArray =
                                jsonObject.getJSONObject("data").getJSONArray("broadcasts")
                            val mSize = mArray.length()
                            if (mSize > 0) {
                                // Appends after the current entries. With 10 rows already held, a
                                // page of 10 fills keys 10 to 19.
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
                                // A non-empty page allows further pages to be requested and
                                // releases the loading flag.
                                isMoreDataAvailable = true
                                isLoading = false


                            } else {
                                // An empty page shows the empty screen only when a content change
                                // is pending. Otherwise it just marks the end of paging.
                                if (inContentChange!!) {
                                    inContentChange = false
                                    mMyBroadCastAdapter?.notifyDataSetChanged()

                                    swipeRefreshLayout?.visibility = View.GONE
                                    imageView_empty_body?.visibility = View.VISIBLE
                                    textView_empty?.visibility = View.VISIBLE
                                    textView_empty?.text = contentMessage
                                    constraint_layout_empty_body?.visibility = View.VISIBLE
                                }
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
                // Runs on every path, including the early return on a failed request, so the
                // dialog and refresh spinner always stop.
                progressDialog?.dismiss()
                swipeRefreshLayout?.refreshComplete()
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    inner class UploadBroadCastAsyncTask(private var mItem: UploadData) :
        AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var Response = "-1"
            try {

                // Preferences are read again for every upload, so the location and user fields are
                // current when the request is built.
                myPreferences = MyPreferences.instance(this@DashBoardActivity)
                mUserId = myPreferences?.userId
                mLat = myPreferences?.fc_lat
                mLon = myPreferences?.fc_lng
                mCity = myPreferences?.fc_cityName
                mCountryName = myPreferences?.fc_countryName
                mCountryCode = myPreferences?.fc_cCode
                mRegion = myPreferences?.fc_stateName


                val mUrl = CommonApiConfig.startBroadCast()
                val body = CommonApiConfig.getRequestBody().addFormDataPart("title", mItem.mTitle!!)
                    .addFormDataPart("description", mItem.mDescription!!)
                    .addFormDataPart("videoType", mItem.mUploadType)
                    .addFormDataPart("lat", mLat)
                    .addFormDataPart("}lon", mLon)
                    .addFormDataPart("city", mCity)
                    .addFormDataPart("region", mRegion)
                    .addFormDataPart("countryName", mCountryName)
                    .addFormDataPart("countryCode", mCountryCode)
                    .addFormDataPart("startTime", "" + System.currentTimeMillis())
                    .addFormDataPart("endTime", "" + System.currentTimeMillis())
                    .addFormDataPart("isAlive", "false")
                    .addFormDataPart("sourceFileName", mItem.mFileName).build()

                Response = CommonApiConfig.getResFromUrlOkHttpPost(mUrl, body)

            } catch (ignored: Exception) {

            }

            return Response
        }

        override fun onPostExecute(response: String) {
            super.onPostExecute(response)

            try {

                try {
                    if (response.equals("-1", ignoreCase = true)) {
                        displayError(this@DashBoardActivity)
                        // On a network failure the item is kept in mUploadNWFList, and the
                        // file-deletion step below is skipped.
                        mUploadNWFList.add(mItem)
                        return
                    }


                    val mObject = JSONObject(response).getJSONObject("summary")
                    when {
                        mObject.getString("id").equals("1", ignoreCase = true) -> {
                            // The count is raised before uploadItemCount and reload run.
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
                    return
                }

                // Only after a successful upload: remove the local file if it was compressed or of content type 1
                try {
                    // Reached only when the summary id was "1", because every other branch returns
                    // first. A null mIsFileCompressed throws here and is caught, so no file is
                    // deleted.
                    if (mItem.mIsFileCompressed!! || mItem.mContentType == 1) {
                        if (mItem.mCurrentPath != null) {
                            val fileToDelete = File(mItem.mCurrentPath!!)
                            if (fileToDelete.exists()) fileToDelete.delete()
                        }
                    }
                } catch (ignored: Exception) {
                }

            } finally {
                // Cleared on every outcome, including early returns, so a later upload is not
                // blocked.
                isUploadInProgress = false
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    inner class DoInBackGroundAsyncTask(var mItem: UploadData) :
        AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var Response = "-1"
            try {

                // AsyncTask.execute has to be called on the main thread, so the upload is posted
                // there. It starts only when CommonApiConfig.isPublic is set.
                runOnUiThread {
                    if (CommonApiConfig.isPublic) {
                        UploadBroadCastAsyncTask(mItem)
                            .execute(*arrayOfNulls<String>(0))
                    }
                }
                // "1" is returned as soon as the upload is posted, whether or not it was started
                // or succeeded.
                Response = "1"

            }  catch (ignored: Exception) {
                isUploadInProgress = true

            }

            return Response
        }

        init {
            // Runs in the constructor, so the flag is set on the creating thread before the task
            // executes.
            isUploadInProgress = true

        }
    }

}
