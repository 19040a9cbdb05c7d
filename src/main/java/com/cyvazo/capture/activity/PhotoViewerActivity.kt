/*
 * Shows one image full screen from a URL passed in the launching intent, with a close button and
 * an info button that opens a popup with the title and description from the same intent. onCreate
 * reads the extras and chooses a GIF or a static Glide request from the URL's extension. It hides
 * the progress bar once loading ends, or at once when a GIF or no URL is given; with no URL a
 * bundled thumbnail is shown. One click listener sends the info button to showPopUpInfo and the
 * close button to finish. The popup reads the mTitle and description fields that onCreate filled
 * in.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.cyvazo.capture.R
import com.cyvazo.capture.utils.Font

class PhotoViewerActivity : AppCompatActivity() {

    private var imageView_photoViewer: ImageView? = null
    private var btn_close: ImageView? = null

    private var imageView_info: ImageView? = null

    private var mTitle: String? = null
    private var description :String? = null
    private var alertDialog: AlertDialog? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        window.setBackgroundDrawable(null)
        setContentView(R.layout.activity_photo_viewer_optimized)

        imageView_photoViewer = findViewById(R.id.imageView_photoViewer) as ImageView
        val progressBar = findViewById(R.id.progress) as ProgressBar
        btn_close = findViewById(R.id.btn_close) as ImageView
        imageView_info = findViewById(R.id.imageView_info) as ImageView

        imageView_info?.setOnClickListener(onClickListener)
        btn_close?.setOnClickListener(onClickListener)

        // The same vector drawable serves as both placeholder and error image for either request.
        val ic_empty_body_large_svg = VectorDrawableCompat.create(this.resources, R.drawable.ic_empty_body_large_svg, this.getTheme()) as VectorDrawableCompat

        val imageUrl = intent.getStringExtra("UPLOAD_THUMBNAIL")
        mTitle = intent.getStringExtra("title")
        description = intent.getStringExtra("description")
        // A missing extra and an empty string both take the else branch, which shows the bundled
        // thumbnail.
        if (imageUrl != null && imageUrl != "") {
            val glide: RequestManager = Glide.with(this)

            try {
                // the extension is whatever follows the last dot of the url
                val dotArr = imageUrl.split(".")
                // For "a/b.photo.GIF" the split gives ["a/b", "photo", "GIF"], so the extension is
                // "GIF" and the case-insensitive test sends it to the GIF branch; a URL with no
                // dot yields the whole URL here.
                val fileExtension = dotArr[dotArr.size - 1]
                if (!fileExtension.equals("", ignoreCase = true) && fileExtension.equals("gif", ignoreCase = true)) {

                    // The GIF request has no listener, so the progress bar is hidden before
                    // loading starts rather than when it ends.
                    progressBar.visibility = View.GONE
                    glide.load(imageUrl)
                            .asGif()
                            .dontAnimate()
                            .error(ic_empty_body_large_svg)
                            .placeholder(ic_empty_body_large_svg)
                            .into(imageView_photoViewer)

                } else {
                    glide.load(imageUrl)
                            .listener(object : RequestListener<String, GlideDrawable> {
                                override fun onException(e: Exception?, model: String?, target: com.bumptech.glide.request.target.Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                                    progressBar.visibility = View.GONE
                                    // Returning false leaves failure handling to Glide, which then
                                    // shows the error drawable.
                                    return false
                                }

                                override fun onResourceReady(resource: GlideDrawable?, model: String?, target: com.bumptech.glide.request.target.Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                                    progressBar.visibility = View.GONE
                                    // Returning false lets Glide put the loaded image into the
                                    // view itself.
                                    return false
                                }

                            })
                            .error(ic_empty_body_large_svg)
                            .placeholder(ic_empty_body_large_svg)
                            .dontAnimate()
                            .into(imageView_photoViewer)
                }
            }catch (e:Exception){

            }

        } else {
            imageView_photoViewer?.setImageResource(R.drawable.thumbnail)
            progressBar.visibility = View.GONE
        }

    }

    /**
     * Property initializers run when the activity is constructed, so this listener already exists
     * when onCreate attaches it.
     */
    var onClickListener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            R.id.imageView_info -> {
                showPopUpInfo()
            }
            R.id.btn_close->{
                finish()
            }

        }
    }

    @SuppressLint("SetTextI18n")
    private fun showPopUpInfo() {
        // Any earlier dialog is dismissed before a new one is built, so repeated taps leave only
        // one popup showing.
        if (alertDialog != null){
            alertDialog!!.dismiss()
        }
        alertDialog = AlertDialog.Builder(this).create()
        val inflater = LayoutInflater.from(this)
        val dialogView = inflater.inflate(R.layout.info_pop_up, null)

        alertDialog!!.setView(dialogView)
        alertDialog!!.setCancelable(true)
        // The transparent window background lets the shape of the inflated layout show instead of
        // the default dialog frame.
        if (alertDialog!!.window != null) {
            alertDialog!!.window!!.setBackgroundDrawable(
                    ColorDrawable(Color.TRANSPARENT))
        }

        val textView_details = dialogView.findViewById(R.id.textView_details) as TextView
        Font.Lato_Regular.apply(this, textView_details)

        val textView_info = dialogView.findViewById(R.id.textView_info) as TextView
        textView_info.text = "Image Title"
        Font.Lato_Regular.apply(this, textView_info)

        val textView_description_ = dialogView.findViewById(R.id.textView_description_) as TextView
        Font.Lato_Regular.apply(this, textView_description_)

        val textView_title = dialogView.findViewById(R.id.textView_title) as TextView
        Font.Lato_Regular.apply(this, textView_title)
        textView_title.text = mTitle

        // Comparing to "" ignoring case only matches the empty string. A null or empty description
        // hides both description views and pads the title to fill the gap.
        if (description == null || description.equals("",true)){
            textView_description_.visibility = View.GONE
            textView_details.visibility = View.GONE
            textView_title.setPadding(15,0,0,40)
        }
        // The text is set in every case; when the description is empty this view is already
        // hidden.
        textView_details.text = description


        // The layout's own close icon dismisses the dialog; setCancelable(true) also lets back or
        // an outside tap close it.
        dialogView.findViewById<View>(R.id.imageView_close).setOnClickListener {
            alertDialog!!.dismiss()
        }

        alertDialog!!.show()


    }

}
