/*
 * Shows the list in two passes through showNotifications: first from the intent's "jsonObject"
 * extra, then from a background fetch when the network is up. Each pass rebuilds notifications,
 * and through refreshList the adapter's text rows, in the same order. A tapped row's position
 * therefore indexes notifications directly. open posts the read flag in the background, marks the
 * item read locally at once and opens NavigationActivity with the item.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.VideoBeanN
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import org.json.JSONObject

/**
 * Lists the user's notifications. A tapped one is marked read on the server and its incident opens
 * in NavigationActivity.
 */
class NotificationsDataActivity : AppCompatActivity() {

    /**
     * Parsed items in the same order as the adapter's rows, so a clicked position maps straight to
     * its item.
     */
    private val notifications = ArrayList<VideoBeanN>()
    private var adapter: ArrayAdapter<String>? = null
    /**
     * Read once in onCreate; if it is missing, the update task's !! throws inside its try block
     * and the task returns "-1".
     */
    private var updateNotificationStatus: String? = null
    private var notificationAPI: String? = null
    private var authKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_notifications_data)

        updateNotificationStatus = intent.getStringExtra("updateNotificationStatus")
        notificationAPI = intent.getStringExtra("notificationAPI")
        // Both tasks use this token with !!, so a missing token fails each request inside its try
        // block.
        authKey = MyPreferences.instance(this).userAuthToken

        // The rows are plain strings, so the click listener goes back through notifications to
        // reach the item.
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, ArrayList<String>())
        val listView = findViewById<ListView>(R.id.listView_notifications)
        // The empty view shows while the adapter has no rows, e.g. when neither pass yields a
        // valid answer.
        listView.emptyView = findViewById(R.id.textView_no_notifications)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> open(notifications[position]) }

        // The dashboard's last answer shows at once; the list is then fetched again.
        showNotifications(intent.getStringExtra("jsonObject"))
        // The thread pool lets this run without queuing behind other AsyncTasks; with no network
        // only the extra's list is shown.
        if (CommonApiConfig.isNetworkAvailable(this)) NotificationsAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Reads data.notifications[]: each item's id and readNotification, and its incident object
     * through the incident parser. An answer that does not parse, or whose summary id is not "1",
     * leaves the list as it is.
     */
    private fun showNotifications(response: String?) {
        try {
            val jsonObject = JSONObject(response)
            // Any summary id other than "1" returns before clearing, so a failed refresh keeps the
            // earlier list; the task's "-1" error value fails JSONObject parsing and lands in the
            // catch instead.
            if (!jsonObject.getJSONObject("summary").getString("id").equals("1", ignoreCase = true)) return
            val mArray = jsonObject.getJSONObject("data").getJSONArray("notifications")
            notifications.clear()
            for (i in 0 until mArray.length()) {
                val item = mArray.getJSONObject(i)
                val videoBeanN = CommonApiConfig.parseJsonIncident(item.optJSONObject("incident"))
                videoBeanN.id_notification = item.optInt("id")
                // optInt gives 0 and optBoolean gives false when a key is absent, so such an item
                // shows as unread.
                videoBeanN.readNotification_notification = item.optBoolean("readNotification")
                notifications.add(videoBeanN)
            }
            refreshList()
        } catch (ignored: Exception) {
        }
    }

    private fun refreshList() {
        adapter!!.clear()
        for (videoBeanN in notifications) {
            // Unread items get a leading bullet; e.g. an unread item titled "Fire" at "Main St"
            // shows as "● Fire", then "Main St" on the next line.
            adapter!!.add((if (videoBeanN.readNotification_notification) "" else "\u25CF ") +
                    videoBeanN.title_incident + "\n" + videoBeanN.location_incident)
        }
    }

    private fun open(videoBeanN: VideoBeanN) {
        // The post is not awaited and the local flag is set anyway, so the row shows as read even
        // if the request fails, until a later fetch reports otherwise.
        UpdateNotificationAsyncTask(videoBeanN).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        videoBeanN.readNotification_notification = true
        refreshList()
        val intent = Intent(this, NavigationActivity::class.java)
        intent.putExtra("bean", videoBeanN)
        startActivity(intent)
    }

    @SuppressLint("StaticFieldLeak")
    private inner class NotificationsAsyncTask : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                // Asks for page 0 with size 10; any exception leaves "-1", which showNotifications
                // ignores.
                result = CommonApiConfig.getResFromUrlOkHttpGetHeader(notificationAPI + "&pageNumber=0&size=10", authKey!!)
            } catch (ignore: Exception) {
            }
            return result
        }

        override fun onPostExecute(result: String) {
            // Runs on the main thread, so the list and adapter are only ever changed there.
            showNotifications(result)
        }
    }

    /**
     * Posts the incident id with read set to true, as NavigationActivity does.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class UpdateNotificationAsyncTask(private val videoBeanN: VideoBeanN) : AsyncTask<String, Void, String>() {
        override fun doInBackground(vararg params: String): String {
            var returnString = "-1"
            try {
                // The form sends the incident's id, not id_notification; the answer is dropped
                // because the task has no onPostExecute.
                val requestBody = CommonApiConfig.getRequestBody()
                        .addFormDataPart("id", "" + videoBeanN.id_incident)
                        .addFormDataPart("read", true.toString()).build()
                returnString = CommonApiConfig.postData(updateNotificationStatus!!, authKey!!, requestBody)
            } catch (e: Exception) {
            }
            return returnString
        }
    }
}
