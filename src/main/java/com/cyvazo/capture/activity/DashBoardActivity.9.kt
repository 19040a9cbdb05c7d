package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import com.cyvazo.capture.utils.MyPreferences
import io.nlopez.smartlocation.OnLocationUpdatedListener
import org.json.JSONObject
import java.util.concurrent.ThreadFactory

class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    private var authKey: String? = null
    private var glide: RequestManager? = null
    private var myPreferences: MyPreferences? = null
    private var incrementLocation = 1


    private val mUploadDataList = ArrayList<UploadData>()

    @SuppressLint("StaticFieldLeak")
    private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            // "-1" is the failure sentinel. onPostExecute treats it and the empty string as no
            // response.
            var result = "-1"
            try {
                result = CommonApiConfig.getResFromUrlOkHttpGetWithOut(CommonApiConfig.getLocationAPI())
            } catch (e: Exception) {

            }

            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            try {
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {

                    // Retry the location lookup up to three times
                    if (incrementLocation <= 3) {
                        // incrementLocation starts at 1 and is checked before it is incremented,
                        // so a failed lookup is retried at most three more times.
                        callLocationAPI()
                        incrementLocation++
                    }

                    return
                }

                val jsonObject = JSONObject(result)
                val jsonObjectResponse = JSONObject(result)
                // Each field has its own try, so a missing key skips only that field and the
                // remaining fields are still stored.
                try {
                    if (myPreferences != null) myPreferences!!.fc_lat = jsonObject.getString("lat")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_lng = jsonObjectResponse.getString("lon")
                } catch (ignore: Exception) {

                }

                try {
                    // The same country_code value is written to both country_Code and fc_cCode.
                    if (myPreferences != null) myPreferences!!.country_Code =
                        jsonObjectResponse.getString("country_code")
                    if (myPreferences != null) myPreferences!!.fc_cCode =
                        jsonObjectResponse.getString("country_code")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_countryName =
                        jsonObjectResponse.getString("country_name")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_cityName =
                        jsonObjectResponse.getString("city")
                } catch (ignore: Exception) {

                }

                try {
                    if (myPreferences != null) myPreferences!!.fc_stateName =
                        jsonObjectResponse.getString("region")
                } catch (ignore: Exception) {

                }


            } catch (e: Exception) {

            }

        }
    }

    /**
     * Daemon threads do not keep the process alive when only they remain.
     */
    class DaemonThreadFactory : ThreadFactory {
        override fun newThread(r: Runnable): Thread {
            val thread = Thread(r)
            thread.isDaemon = true
            return thread
        }
    }


    @SuppressLint("StaticFieldLeak")
    private open inner class GetTimeFromServerAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {

                result = CommonApiConfig.getResFromUrlOkHttpGet(CommonApiConfig.getServerTime())

            } catch (ignore: Exception) {
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            try {
                // Kotlin's equals on a null String? returns false here, so a null result reaches
                // JSONObject and is swallowed by the catch.
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                    return
                }
                val jsonMainObject = JSONObject(result)

                val jsonSummaryObject = jsonMainObject.getJSONObject("summary")
                val dataID = jsonSummaryObject.getString("id")
                // Only summary id "1" is treated as success. The comparison is done on the string.
                if (dataID.equals("1", ignoreCase = true)) {

                    val jsonObject = jsonMainObject.getJSONObject("data")

                    val serverTimeStamp = jsonObject.getLong("epocheTime")

                    // Offset is the device clock minus the server clock. It is positive when the
                    // device runs ahead, e.g. 1700000005000 - 1700000000000 = 5000.
                    // System.currentTimeMillis is in milliseconds, so the offset only makes sense
                    // if epocheTime is too.
                    showExpriesDaysBanner(System.currentTimeMillis() - serverTimeStamp)

                }
            } catch (e: Exception) {
            }

        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class MyNotificationsAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                // If authKey is null, the !! throws inside the try and the result stays "-1".
                result = CommonApiConfig.getResFromUrlOkHttpGetHeader(
                    CommonApiConfig.getNotifications() + "&pageNumber=0&size=10",
                    authKey!!
                )
            } catch (ignore: Exception) {
            }

            return result
        }

        @SuppressLint("LongLogTag")
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                    findViewById<View>(R.id.notificationsCount).visibility = View.GONE
                    findViewById<View>(R.id.imageView_Notifications).visibility = View.GONE
                    displayError(this@DashBoardActivity)
                } else {
                    val jsonObject = JSONObject(result)
                    // Called before the summary id is checked, so it runs for every response that
                    // parses.
                    setJsonArrayNotification(jsonObject)
                    val jsonSummaryObject = jsonObject.getJSONObject("summary")
                    val dataID = jsonSummaryObject.getString("id")
                    if (dataID.equals("1", ignoreCase = true)) {

                        var unreadNotificationsCount = "0"
                        try {

                            unreadNotificationsCount =
                                jsonObject.getJSONObject("data").getString("NumOfUnreadNotifications")

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }


                        var notificationSet = true
                        // The badge appears only when both notificationStatus and enableTracking
                        // are true.
                        if (!myPreferences!!.notificationStatus || !myPreferences!!.enableTracking) {
                            notificationSet = false
                        }
                        // Both views are hidden first and only re-shown below, so a row hidden by
                        // an earlier response never stays visible by accident.
                        findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
                        if (notificationSet) {
                            findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.notificationsCount).text = "" + unreadNotificationsCount
                            // The count text is set even when it is "0", but only shown for a
                            // non-zero value. The bell icon alone stays visible.
                            if (!unreadNotificationsCount.equals("0", ignoreCase = true)) {
                                findViewById<TextView>(R.id.notificationsCount).visibility = View.VISIBLE
                            }
                        } else {
                            findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                            findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
                        }


                    } else if (dataID.equals("10", ignoreCase = true)) {
                        try {

                            Toast.makeText(
                                this@DashBoardActivity, jsonSummaryObject.getString("description"),
                                Toast.LENGTH_SHORT
                            ).show()

                        } catch (e: Exception) {

                        }
                        findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                        findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                // Any parse error, including a null myPreferences, ends with the badge hidden.
                findViewById<TextView>(R.id.notificationsCount).visibility = View.GONE
                findViewById<ImageView>(R.id.imageView_Notifications).visibility = View.GONE
            } finally {

            }
        }
    }

    abstract inner class UploadImageDialogAdapter(private val activity: Activity, private val glide: RequestManager) :
        RecyclerView.Adapter<UploadImageDialogAdapter.ViewHolder>() {

        private val default_thumb = R.drawable.thumbnail

        override fun getItemCount(): Int {
            return mUploadDataList.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view = View.inflate(activity, R.layout.mult_image_upload_item_layout, null)
            return ViewHolder(view)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            val lstData = mUploadDataList[position]
            try {
                // A thumbnail is loaded only for UPLOAD_THUMBNAIL with a non-empty path. Every
                // other case shows the default drawable.
                if (lstData.mUploadType == "UPLOAD_THUMBNAIL") {
                    if (lstData.mCurrentPath != "") glide.load(lstData.mCurrentPath).skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(default_thumb).override(50, 50)
                        .centerCrop().into(viewHolder.mImage)
                    else {
                        // Clears any pending Glide request on a recycled holder, so a late load
                        // cannot overwrite the placeholder.
                        Glide.clear(viewHolder.mImage)
                        viewHolder.mImage.setImageResource(default_thumb)
                    }
                } else {
                    Glide.clear(viewHolder.mImage)
                    viewHolder.mImage.setImageResource(default_thumb)
                }
                viewHolder.mTvTitle.text = lstData.mTitle
                viewHolder.mProgressView.setProgress(lstData.mProgressViewStatus)
                // mCloseStatus true hides the close button.
                if (lstData.mCloseStatus) {
                    viewHolder.mClose.visibility = View.GONE
                } else {
                    viewHolder.mClose.visibility = View.VISIBLE
                }
                viewHolder.mUploadStatus.text = lstData.mUploadStatus
            } catch (e: Exception) {

            }

            val mObsever = lstData.mObsever
            // Each bind registers a listener that captures this row's lstData, so progress is
            // written into the data item, not the view.
            mObsever?.setTransferListener(object : TransferListener {
                override fun onStateChanged(id: Int, state: TransferState) {
                    // Redraws every row, not just the one whose transfer changed.
                    notifyDataSetChanged()
                }

                override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                    if (bytesTotal > 0) {
                        // Multiplying before dividing keeps precision in Long: 512 of 2048 bytes
                        // gives 51200 / 2048 = 25. The bytesTotal > 0 guard avoids a division by
                        // zero before the total is known.
                        lstData.mProgressViewStatus = (bytesCurrent * 100 / bytesTotal).toInt()
                    }
                    notifyDataSetChanged()
                }

                override fun onError(id: Int, ex: Exception) {
                    ex.printStackTrace()
                }
            })
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val view: View? = view

            init {
                // The whole row is rendered through a hardware layer.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }

            internal val mImage: ImageView = view.findViewById<View>(R.id.imageView_multi_image_upload_item) as ImageView
            internal val mClose: ImageView = view.findViewById<View>(R.id.imageView_close) as ImageView
            internal val mTvTitle: TextView = view.findViewById<View>(R.id.image_item_header_text) as TextView
            internal var mUploadStatus: TextView = view.findViewById<View>(R.id.upload_status) as TextView
            internal var mProgressView: ProgressBar =
                view.findViewById<View>(R.id.progressBar_multi_image_upload_item) as ProgressBar

            init {
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvTitle)
                Font.Lato_Regular.apply(this@DashBoardActivity, mUploadStatus)
                var drawable: Drawable? = null
                // Without resources the progress drawable is set to null.
                if (resources != null) drawable = resources.getDrawable(R.drawable.progress)
                mProgressView.progressDrawable = drawable

                val ic_shape_small_close_svg = VectorDrawableCompat.create(
                    resources, R.drawable.ic_shape_small_close_svg,
                    theme
                )
                mClose.setImageDrawable(ic_shape_small_close_svg)


                try {
                    mClose.setOnClickListener {
                        // Reads the position at click time rather than at bind time, because
                        // earlier removals shift rows. NO_POSITION means the row is being laid out
                        // or removed, so the click is ignored.
                        val position = adapterPosition
                        if (position != RecyclerView.NO_POSITION) {
                            // Removes from the activity-wide list that getItemCount reads, so the
                            // list and the adapter notification must change together.
                            mUploadDataList.removeAt(position)
                            notifyItemRemoved(position)
                        }
                    }
                } catch (ignore: Exception) {
                }

            }
        }
    }
}
