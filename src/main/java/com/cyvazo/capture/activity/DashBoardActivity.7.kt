package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.support.design.widget.BottomSheetBehavior
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.bean.VideoBean
import com.cyvazo.capture.exoplayer.ExoPlayerActivity
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.Font
import io.nlopez.smartlocation.OnLocationUpdatedListener
import java.io.File
import java.util.Calendar
import java.util.TimeZone

class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {

    private var isMoreDataAvailable: Boolean = true
    private var isLoading: Boolean = false
    private var textView_Ok: TextView? = null
    private var transperentView: View? = null
    private var relative_layout_loading_status: RelativeLayout? = null
    private var mUploadImageDialogAdapter: UploadImageDialogAdapter? = null
    private var glide: RequestManager? = null
    private var uploadcount: Int = 0
    private var increment: Int = 1
    private var transferUtility: TransferUtility? = null
    private val mSparseArray = SparseArray<VideoBean>()

    private fun ShowSuccessDialog() {
        val dialog: Dialog = Dialog(this@DashBoardActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog cannot be cancelled, so the reset below runs only through OK.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.success_dialog_layout)


        val okTextView = dialog.findViewById(R.id.textView_Ok) as TextView
        val successText = dialog.findViewById(R.id.textView_success) as TextView

        Font.Lato_Regular.apply(this@DashBoardActivity,successText)
        Font.Lato_Regular.apply(this@DashBoardActivity,okTextView)

        okTextView.setOnClickListener {
            // Clearing both lists and uploadcount means the next upload batch starts from zero.
            mUploadRecievedDataList.clear()
            mUploadDataList.clear()
            relative_layout_loading_status?.visibility=View.GONE
            transperentView?.visibility=View.GONE
            uploadcount = 0
            dialog.dismiss()

        }

        dialog.show()
    }

    private fun PauseObserver() {
        if (mUploadDataList.size > 0) {
            for (i in mUploadDataList.indices) {
                // Every queued upload must carry an observer, because its id is what
                // TransferUtility pauses.
                transferUtility?.pause(mUploadDataList[i].mObsever!!.id)
            }
            // Rebinding lets the dialog rows reflect the new transfer state.
            mUploadImageDialogAdapter?.notifyDataSetChanged()
        }
    }

    private fun ResumeObserver() {
        if (mUploadDataList.size > 0) {
            for (i in mUploadDataList.indices) {
                transferUtility?.resume(mUploadDataList.get(i).mObsever!!.id)
            }
            mUploadImageDialogAdapter?.notifyDataSetChanged()
        }
    }

    private val mUploadRecievedDataList = ArrayList<UploadData>()
    internal val mUploadDataList = ArrayList<UploadData>()


    /**
     * Subclasses supply load(), which fetches further items when the list nears its end.
     */
    private abstract inner class MyBroadCastAdapter(private val activity: Activity, private val glide: RequestManager) : RecyclerView.Adapter<MyBroadCastAdapter.ViewHolder>() {

        private val default_thumb = R.drawable.thumbnail

        abstract fun load()

        override fun getItemCount(): Int {

            return mSparseArray.size()
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            internal val view: View? = view
            internal val mTvTitle: TextView
            internal val  mTvUserId: TextView
            internal val  mTvLocation: TextView
            internal val  mTvTime: TextView
            internal val mIvPostThumbnail: ImageView
            internal val mTvLive: TextView
            internal val mIvLocationIcon: ImageView

            init {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null)

                mTvTitle = view.findViewById(R.id.usernameText) as TextView
                mTvUserId = view.findViewById(R.id.userNameSearch_) as TextView
                mTvLocation = view.findViewById(R.id.locationText) as TextView
                mTvTime = view.findViewById(R.id.time) as TextView
                mIvPostThumbnail = view.findViewById(R.id.uerPic) as ImageView
                mTvLive = view.findViewById(R.id.liveIcon) as TextView
                mIvLocationIcon = view.findViewById(R.id.imageView_location) as ImageView

                Font.Lato_Regular.apply(this@DashBoardActivity, mTvTitle)
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvUserId)
                Font.Lato_Light.apply(this@DashBoardActivity, mTvLocation)
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvTime)
                Font.Lato_Regular.apply(this@DashBoardActivity, mTvLive)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            // Inflating with a null parent means the row root's layout_ attributes are not
            // applied.
            val v = View.inflate(activity, R.layout.fragment_map_recy_row_optimized, null)
            return ViewHolder(v)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(viewHolder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
            try {
                // SparseArray.get looks up by key, not by index. Entries must be keyed 0 to
                // size()-1 to line up with getItemCount().
                val listItem = mSparseArray.get(position)
                if (listItem.imagePath!=""){
                    // Only the 100x100 transformed result is kept, in the disk cache, and the
                    // memory cache is bypassed.
                    glide.load(listItem!!.imagePath).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(default_thumb).override(100, 100).centerCrop().into(viewHolder.mIvPostThumbnail)
                }
                else{
                    // Clearing cancels any pending Glide request for this recycled view, so an
                    // older load cannot later replace the placeholder.
                    Glide.clear(viewHolder.mIvPostThumbnail)
                    viewHolder.mIvPostThumbnail.setImageResource(default_thumb)
                }

                viewHolder.mTvTitle.setText(listItem.title)
                viewHolder.mTvUserId.setText(listItem.description)
                // The current moment is passed as a GMT calendar for comparison against startTime.
                viewHolder.mTvTime.setText(CommonApiConfig.getDurationOptimized(listItem.startTime, Calendar.getInstance(TimeZone.getTimeZone("gmt"))))

                val strCity = listItem.city.trim()
                val strCountryName = listItem.countryName.trim()

                // An empty city, or the literal text "null" in any case, counts as missing. With
                // both values present the text is "city , country". Otherwise only the country is
                // shown.
                if (!strCity.equals("") && !strCity.equals("null", ignoreCase = true)) {
                    viewHolder.mTvLocation.setText(strCity + " , " + strCountryName)
                    viewHolder.mTvLocation.setVisibility(View.VISIBLE)
                    viewHolder.mIvLocationIcon.setVisibility(View.VISIBLE)
                } else {
                    if (!strCountryName.equals("") && !strCountryName.equals("null", ignoreCase = true)) {
                        viewHolder.mTvLocation.setText(strCountryName)
                        viewHolder.mTvLocation.setVisibility(View.VISIBLE)
                        viewHolder.mIvLocationIcon.setVisibility(View.VISIBLE)
                    } else {
                        // INVISIBLE rather than GONE keeps the row's layout unchanged when there
                        // is no location.
                        viewHolder.mTvLocation.setVisibility(View.INVISIBLE)
                        viewHolder.mIvLocationIcon.setVisibility(View.INVISIBLE)
                    }
                }


                if (listItem.isLive()) {
                    viewHolder.mTvLive.setVisibility(View.VISIBLE)
                } else {
                    viewHolder.mTvLive.setVisibility(View.INVISIBLE)
                }

                // Load the next page when the list nears its end
                if (position >= itemCount - 3) {
                    // Rows in the last three positions can be bound many times. Only a bind with
                    // no load in progress starts one. With 20 items, positions 17 to 19 qualify.
                    if (isMoreDataAvailable && (!isLoading)) {
                        isLoading = true
                        // increment is advanced before load() runs, so load() reads the new value.
                        increment++;
                        load()
                    }
                }
                if (viewHolder.view != null) {
                    // The listener is rebuilt on every bind so a recycled view opens the item it
                    // now shows.
                    viewHolder.view.setOnClickListener(MyOnClickListener(listItem, position))
                }
            } catch (exception: Exception) {
            }
        }
    }

    private inner class MyOnClickListener(private val videoBean: VideoBean, private var position: Int) : View.OnClickListener {


        override fun onClick(v: View) {
            try {
                val bottomSheetView = findViewById<NestedScrollView>(R.id.bottom_sheet)
                // The bottom sheet and overlay are hidden before any viewer opens or an error is
                // shown.
                BottomSheetBehavior.from(bottomSheetView).setState(BottomSheetBehavior.STATE_HIDDEN)
                transperentView?.visibility = View.GONE
                // With no network, nothing is opened and displayError is shown instead.
                if (CommonApiConfig.isNetworkAvailable(this@DashBoardActivity)) {
                    val url_value = videoBean.videoType
                    // Kotlin binds && tighter than ||, so the non-empty playBackURL condition here
                    // attaches only to the UPLOAD_VIDEO comparison.
                    if (url_value.equals("AUDIO", ignoreCase = true) ||
                            url_value.equals("UPLOAD_AUDIO", ignoreCase = true) ||
                            url_value.equals("VIDEO", ignoreCase = true) ||
                            url_value.equals("UPLOAD_VIDEO", ignoreCase = true) && videoBean.playBackURL != "") {

                        // This applies the empty-URL check to every type accepted above, so the
                        // player never starts without a URL.
                        if (videoBean.playBackURL != "") {

                            val intent = Intent(this@DashBoardActivity, ExoPlayerActivity::class.java)
                            intent.data = Uri.parse(videoBean.playBackURL)
                            // extension_test is false only for a URL that isAudioSupported accepts
                            // and whose extension is not MP4. Any failure while checking falls
                            // back to true. For example, a supported "clip.mp3" gives false and
                            // "clip.mp4" gives true.
                            try {
                                if (CommonApiConfig.isAudioSupported(videoBean.playBackURL)) {
                                    val file = File(videoBean.playBackURL)
                                    val extension = file.extension
                                    if (extension.equals("MP4", ignoreCase = true)) {
                                        intent.putExtra("extension_test", true)
                                    } else {
                                        intent.putExtra("extension_test", false)
                                    }
                                } else {
                                    intent.putExtra("extension_test", true)
                                }
                            } catch (exception: Exception) {
                                intent.putExtra("extension_test", true)
                            }

                            intent.putExtra("extension", "").setAction("com.google.android.exoplayer.demo.action.VIEW")
                            intent.putExtra("title", videoBean.title)
                            intent.putExtra("resolution", videoBean.resolution)
                            intent.putExtra("bitrate", videoBean.bitrate)
                            intent.putExtra("description", videoBean.description)
                            startActivity(intent)
                        }

                    } else if (url_value.equals("PHOTO", ignoreCase = true) || url_value.equals("UPLOAD_THUMBNAIL", ignoreCase = true)) {
                        // Photos open by their imagePath rather than playBackURL.
                        val intent = Intent(this@DashBoardActivity, PhotoViewerActivity::class.java)
                        intent.putExtra("UPLOAD_THUMBNAIL", videoBean.imagePath)
                        intent.putExtra("title", videoBean.title)
                        intent.putExtra("description", videoBean.description)
                        startActivity(intent)
                    } else {
                        Toast.makeText(this@DashBoardActivity, "not video type", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    displayError(this@DashBoardActivity)
                }
            } catch (e: Exception) {
            }
        }
    }

}
