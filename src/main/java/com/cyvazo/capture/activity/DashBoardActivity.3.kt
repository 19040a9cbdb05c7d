package com.cyvazo.capture.activity

import android.app.ProgressDialog
import android.location.LocationManager
import android.support.constraint.ConstraintLayout
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.bumptech.glide.RequestManager
import com.reginald.swiperefresh.CustomSwipeRefreshLayout
import io.nlopez.smartlocation.OnLocationUpdatedListener

/**
 * Implements OnLocationUpdatedListener itself, so location updates arrive through this activity
 * instance rather than a separate listener object.
 */
class DashBoardActivity : AppCompatActivity(), OnLocationUpdatedListener {
    /**
     * Every view and helper below starts as null and stays unusable until it is assigned, so each
     * read needs a null check or a safe call.
     */
    private var swipeRefreshLayout: CustomSwipeRefreshLayout? = null
    private var relative_layout_loading_status: RelativeLayout? = null
    private var progressDialog: ProgressDialog? = null
    private var mMyBroadCastAdapter: MyBroadCastAdapter? = null

    private var textView_all: TextView? = null
    private var textView_photo: TextView? = null
    private var textView_video: TextView? = null
    private var textView_audio: TextView? = null
    private var textView_filter_by: TextView? = null
    private var checkbox_all: ImageView? = null
    private var checkbox_photo: ImageView? = null
    private var checkbox_video: ImageView? = null
    private var checkbox_audio: ImageView? = null
    /**
     * One selected and one unselected drawable per filter (all, photo, video, audio), pairing with
     * the four checkbox ImageViews above.
     */
    private var all_selected: VectorDrawableCompat? = null
    private var all_un_selected: VectorDrawableCompat? = null
    private var photo_selected: VectorDrawableCompat? = null
    private var photo_un_selected: VectorDrawableCompat? = null
    private var video_selected: VectorDrawableCompat? = null
    private var video_un_selected: VectorDrawableCompat? = null
    private var audio_selected: VectorDrawableCompat? = null
    private var audio_un_selected: VectorDrawableCompat? = null

    private var constraint_layout_empty_body: ConstraintLayout? = null
    private var textView_empty: TextView? = null
    private var imageView_empty_body: ImageView? = null
    private var transperentView: View? = null

    /**
     * These are nullable Ints, so they must be unwrapped before being passed where a plain Int is
     * expected.
     */
    private var selected_color: Int? = null
    private var un_selected_color: Int? = null

    /**
     * Internal rather than private, so other code in the same module can reach the transfer
     * utility and the upload progress bar.
     */
    internal var transferUtility: TransferUtility? = null

    internal var progressBar_upload_status: ProgressBar? = null
    private var multple_image_upload_dialog_layout: ConstraintLayout? = null
    /**
     * Starts false, so no upload counts as running until this is set.
     */
    private var isUploadInProgress: Boolean = false

    private var glide: RequestManager? = null

    private var locationManager: LocationManager? = null

    private var mUserId: String? = null
    private var authKey: String? = null
}
