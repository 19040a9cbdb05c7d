/*
 * Runs one search task at a time. The keyboard's search action calls search, which checks the
 * network, cancels any running task and starts a new one with the trimmed text. The task's answer
 * rebuilds results and the adapter's title rows together, so a tapped position indexes results
 * directly. open then chooses a viewer from the item's videoType or its playback URL.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.VideoBean
import com.cyvazo.capture.exoplayer.ExoPlayerActivity
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * Searches the user's own broadcasts by text (the keyboard's search action) and opens a tapped
 * result the way the dashboard list does.
 */
class SearchActivity : AppCompatActivity() {

    private var editText_search: EditText? = null
    private val results = ArrayList<VideoBean>()
    private var adapter: ArrayAdapter<String>? = null
    /**
     * Holds the latest task so a new search can cancel it; a cancelled AsyncTask skips
     * onPostExecute, so a slow earlier answer cannot overwrite newer results.
     */
    private var searchAsyncTask: SearchAsyncTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_search)

        editText_search = findViewById(R.id.editText_search)
        editText_search!!.setOnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Returning true consumes the action; an empty query is still sent.
                search(textView.text.toString().trim())
                true
            } else
                false
        }

        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val listView = findViewById<ListView>(R.id.listView_search)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> open(results[position]) }
    }

    private fun search(text: String) {
        if (!CommonApiConfig.isNetworkAvailable(this)) {
            Toast.makeText(this, CommonApiConfig.networkDown, Toast.LENGTH_SHORT).show()
            return
        }
        // cancel(true) also interrupts the older task's thread; its request then ends in the catch
        // with "-1", which is never shown.
        searchAsyncTask?.cancel(true)
        searchAsyncTask = SearchAsyncTask()
        searchAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text)
    }

    /**
     * Opens photos in PhotoViewerActivity and audio or video in ExoPlayerActivity, with the same
     * extras as the dashboard's list items.
     */
    private fun open(videoBean: VideoBean) {
        val type = videoBean.videoType
        // PHOTO and UPLOAD_THUMBNAIL both open the photo viewer with imagePath; any other type
        // needs a non-empty playBackURL.
        if (type.equals("PHOTO", ignoreCase = true) || type.equals("UPLOAD_THUMBNAIL", ignoreCase = true)) {
            val intent = Intent(this, PhotoViewerActivity::class.java)
            intent.putExtra("UPLOAD_THUMBNAIL", videoBean.imagePath)
            intent.putExtra("title", videoBean.title)
            intent.putExtra("description", videoBean.description)
            startActivity(intent)
        } else if (videoBean.playBackURL != "") {
            val intent = Intent(this, ExoPlayerActivity::class.java)
            intent.data = Uri.parse(videoBean.playBackURL)
            // True when isAudioSupported rejects the URL, or when its extension is MP4 in any
            // letter case; e.g. a URL ending "clip.MP4" gives true whatever isAudioSupported
            // returns.
            intent.putExtra("extension_test", !CommonApiConfig.isAudioSupported(videoBean.playBackURL)
                    || File(videoBean.playBackURL).extension.equals("MP4", ignoreCase = true))
            intent.putExtra("extension", "").setAction("com.google.android.exoplayer.demo.action.VIEW")
            intent.putExtra("title", videoBean.title)
            intent.putExtra("resolution", videoBean.resolution)
            intent.putExtra("bitrate", videoBean.bitrate)
            intent.putExtra("description", videoBean.description)
            startActivity(intent)
        } else {
            Toast.makeText(this, "not video type", Toast.LENGTH_SHORT).show()
        }
    }

    @SuppressLint("StaticFieldLeak")
    private inner class SearchAsyncTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var response = "-1"
            try {
                // The query is URL-encoded, so spaces or "&" in the text stay inside the search
                // parameter; this asks for page 1 of size 10.
                val mUrl = CommonApiConfig.searchMyBroadcasts() + "&search=" + URLEncoder.encode(params[0], "UTF-8") +
                        "&pageNumber=1&size=10"
                response = CommonApiConfig.getResFromUrlOkHttpGetHeader(mUrl, MyPreferences.instance(this@SearchActivity).userAuthToken)
            } catch (ignored: Exception) {
            }
            return response
        }

        override fun onPostExecute(response: String) {
            try {
                val summary = JSONObject(response).getJSONObject("summary")
                // When the summary id is not "1", the server's description is shown and the
                // earlier results stay in place.
                if (!summary.getString("id").equals("1", ignoreCase = true)) {
                    Toast.makeText(this@SearchActivity, summary.getString("description"), Toast.LENGTH_SHORT).show()
                    return
                }
                val mArray = JSONObject(response).getJSONObject("data").getJSONArray("broadcasts")
                // results and the adapter are cleared and refilled together, keeping row positions
                // aligned with items.
                results.clear()
                adapter!!.clear()
                for (i in 0 until mArray.length()) {
                    val videoBean = CommonApiConfig.getParseMyBroadCastData(mArray.getJSONObject(i))
                    results.add(videoBean)
                    adapter!!.add(videoBean.title)
                }
                // The lists were already cleared, so an empty answer also removes the previous
                // results.
                if (results.isEmpty()) Toast.makeText(this@SearchActivity, "No results found", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Reached for the "-1" error value, for an unparsable answer and for a missing
                // key.
                Toast.makeText(this@SearchActivity, CommonApiConfig.tryAgainLater, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
