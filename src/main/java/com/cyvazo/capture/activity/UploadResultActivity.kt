/*
 * Collects upload items in three steps. onCreate opens one picker unless the activity is being
 * recreated. onActivityResult turns the returned bitmap, clip list or single Uri into files
 * through addCameraFile or addFile. addUploadData checks each file and appends an UploadData to
 * mUploadDataList. The list drives the RecyclerView, and the two EditTexts show the item at
 * prevSelectedPosition; row clicks go to ViewHolderClickListener. done stores the boxes' text in
 * that item and returns the whole list.
 */
package com.cyvazo.capture.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.utils.CommonApiConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Picks files of the kind the "uploadType" extra names (1 camera, 2 gallery, 3 audio, 4 video,
 * 5 any file), copies each into a temp file and takes a title and description per file. Upload
 * returns RESULT_OK with the "mUploadDataList" extra; picking nothing returns RESULT_CANCELED.
 */
class UploadResultActivity : AppCompatActivity() {

    /**
     * Shared with the adapter and, being public, reachable by the click listener that each row
     * gets.
     */
    val mUploadDataList = ArrayList<UploadData>()
    /**
     * The item that the two EditTexts edit; null until a file is added.
     */
    var prevSelectedPosition: Int? = null
    var editTextTitle: EditText? = null
    var editTextDescription: EditText? = null
    private var uploadImageAdapter: UploadImageAdapter? = null
    /**
     * Only results carrying this code are handled in onActivityResult.
     */
    private val REQUEST_PICK = 40

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_upload_result)

        editTextTitle = findViewById(R.id.editText_upload_title)
        editTextDescription = findViewById(R.id.editText_upload_description)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView_upload_items)
        recyclerView.layoutManager = LinearLayoutManager(this)
        uploadImageAdapter = UploadImageAdapter()
        recyclerView.adapter = uploadImageAdapter
        findViewById<Button>(R.id.button_upload_done).setOnClickListener { done() }

        // Skipped on recreation, so a rotation does not open a second picker; 5 (any file) is used
        // when the extra is missing.
        if (savedInstanceState == null) pick(intent.getIntExtra("uploadType", 5))
    }

    private fun pick(uploadType: Int) {
        val intent: Intent
        if (uploadType == 1) {
            // No output file is given, which is why the result carries the small bitmap read in
            // onActivityResult.
            intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        } else {
            intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = when (uploadType) {
                2 -> "image/*"
                3 -> "audio/*"
                4 -> "video/*"
                else -> "*/*"
            }
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            // Allows several files, which come back in clipData rather than in data.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }
        startActivityForResult(intent, REQUEST_PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_PICK) return
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The camera returns a small bitmap under "data" when no output file is given.
            val bitmap = data.extras?.get("data") as? Bitmap
            val clipData = data.clipData
            // The bitmap is tried first, then the clip list, then the single Uri; only one source
            // is used per result.
            if (bitmap != null) {
                addCameraFile(bitmap)
            } else if (clipData != null) {
                for (i in 0 until clipData.itemCount) addFile(clipData.getItemAt(i).uri)
            } else if (data.data != null) {
                addFile(data.data!!)
            }
        }
        // Any result that leaves the list empty, such as a cancelled picker or every file
        // rejected, ends the activity with RESULT_CANCELED.
        if (mUploadDataList.isEmpty()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
        } else {
            // A later result keeps the current selection; only the first one selects item 0.
            if (prevSelectedPosition == null) prevSelectedPosition = 0
            UpdateUI(prevSelectedPosition!!)
        }
    }

    private fun addFile(uri: Uri) {
        // The name comes from the Uri's last path segment; e.g. "IMG_12.jpg" is kept as is, while
        // "document:42" has no dot and gets the extension of the resolver's MIME type, giving
        // "document:42.jpg" for image/jpeg.
        var fileName = File(uri.lastPathSegment ?: "file").name
        if (!fileName.contains(".")) {
            fileName += "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
        }
        try {
            // The millisecond prefix keeps copies from clashing when the same name is picked
            // twice; an IOException only drops this file.
            addUploadData(CommonApiConfig.saveTempFile("" + System.currentTimeMillis() + "-" + fileName, this, uri), false)
        } catch (e: IOException) {
            Toast.makeText(this, CommonApiConfig.tryAgainLater, Toast.LENGTH_SHORT).show()
        }
    }

    private fun addCameraFile(bitmap: Bitmap) {
        // Camera shots go to the public DCIM/Reporter folder rather than a temp file; mkdirs
        // leaves an existing folder as it is.
        val subDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Reporter")
        subDir.mkdirs()
        val file = File(subDir, "IMG_" + System.currentTimeMillis() + ".jpg")
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        addUploadData(file, true)
    }

    private fun addUploadData(file: File, isCamera: Boolean) {
        // An empty message means the file passed the size and type checks; otherwise the message
        // is shown and the file is deleted, the camera's JPEG included.
        val message = CommonApiConfig.TestFileSizeAndFileSupported(file.path)
        if (message != "") {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            file.delete()
            return
        }
        val uploadData = UploadData()
        uploadData.mCurrentPath = file.path
        uploadData.mUploadType = CommonApiConfig.getUploadType(file.path)
        uploadData.mIsCamera = isCamera
        // Content type 1 marks a copy made here: the dashboard deletes it once the upload is posted.
        uploadData.mContentType = 1
        mUploadDataList.add(uploadData)
    }

    /**
     * Shows the title and description of the item at position and marks its row.
     */
    fun UpdateUI(position: Int) {
        // Loads the item's stored text into the boxes; this does not save what the boxes held for
        // the item shown before.
        editTextTitle?.setText(mUploadDataList[position].mTitle)
        editTextDescription?.setText(mUploadDataList[position].mDescription)
        // A full rebind lets onBindViewHolder move the selected state to the new row.
        uploadImageAdapter?.notifyDataSetChanged()
    }

    private fun done() {
        // Null only before any file is added, when done does nothing.
        val position = prevSelectedPosition ?: return
        // Only the shown item takes the boxes' text here; every other item keeps whatever title
        // and description it already holds.
        mUploadDataList[position].mTitle = editTextTitle?.text.toString()
        mUploadDataList[position].mDescription = editTextDescription?.text.toString()
        val intent = Intent()
        // putParcelableArrayListExtra requires UploadData to be Parcelable.
        intent.putParcelableArrayListExtra("mUploadDataList", mUploadDataList)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    inner class UploadImageAdapter : RecyclerView.Adapter<UploadImageAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return mUploadDataList.size
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.upload_result_item_layout, viewGroup, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.textView.text = File(mUploadDataList[position].mCurrentPath).name
            // Only the row at prevSelectedPosition is selected; rows are rebound after each
            // selection change through UpdateUI.
            holder.itemView.isSelected = position == prevSelectedPosition
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            internal val textView: TextView = view.findViewById(R.id.textView_upload_result_item)

            init {
                // The listener gets both the activity and this holder, so it can reach the shared
                // list and the row's position.
                view.setOnClickListener(ViewHolderClickListener(this@UploadResultActivity, this))
            }
        }
    }
}
