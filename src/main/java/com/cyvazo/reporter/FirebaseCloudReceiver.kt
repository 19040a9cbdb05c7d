/*
 * Handles incoming Firebase Cloud Messaging messages that carry a notification body by parsing
 * their "incident" data string as JSON into a VideoBeanN and routing it. If the app is in the
 * background, it posts a system notification. Tapping that notification opens NavigationActivity
 * with the bean when location is enabled, or LauncherActivity otherwise, and the notification is
 * shown only when a user id is stored. In the foreground, it starts DialogNotificationActivity
 * with the bean when the incident latitude is nonzero, first broadcasting a close signal if that
 * dialog is already on top.
 */
package com.cyvazo.reporter

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.support.v4.app.NotificationCompat
import android.util.Log

import com.cyvazo.capture.activity.DialogNotificationActivity
import com.cyvazo.capture.activity.LauncherActivity
import com.cyvazo.capture.activity.NavigationActivity
import com.cyvazo.capture.bean.VideoBeanN
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

class FirebaseCloudReceiver : FirebaseMessagingService() {
    val TAG: String = FirebaseCloudReceiver::class.java.simpleName!!
    val NOTIFICATION_INFO = 0x00FC0001
    val NOTIFICATION_INFO_REQUEST = 0x00FC0002
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.e(TAG, "Received message from ${remoteMessage.from}")

        if (remoteMessage.data.size > 0) {
            Log.e(TAG, "Message data payload: " + remoteMessage.data)
        }


        // Only messages with a notification body are routed; data-only messages are just logged.
        if (remoteMessage.notification?.body != null) {

            try{
                // If the "incident" key is absent the cast throws, and the empty catch drops the
                // message without any notification.
                val payload = remoteMessage.data.get("incident") as String

                sendNotification(payload)

            }catch (e: Exception){}

        }
    }

    private fun sendNotification(messageBody: String) {

        var jsonIncident: JSONObject? = null


        try{
            jsonIncident = JSONObject(messageBody)
        }catch (e: Exception){}

        // Stays a freshly constructed bean when the body is not valid JSON or incident parsing
        // throws.
        var videoBean: VideoBeanN? = VideoBeanN()

        if(jsonIncident != null) {
            try{
                videoBean = CommonApiConfig.parseJsonIncident(jsonIncident)

            }catch (e: Exception){}

        }
        
        Log.d("NotificationApp: " + CommonApiConfig.isAppIsInBackground(applicationContext), "videoBean: " + videoBean)

        if (CommonApiConfig.isAppIsInBackground(applicationContext)) {

            val myPreferences = MyPreferences.instance(this)


            val intent : Intent

            // With location enabled the tap opens navigation carrying the incident; otherwise it
            // restarts the app from the launcher in a cleared task, without the bean.
            if (CommonApiConfig.isLocationEnabled(applicationContext)) {
                intent = Intent(this, NavigationActivity::class.java)

                // navigate to your desired Activity
                intent.putExtra("bean", videoBean)

            } else {

                intent = Intent(this, LauncherActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // The request code comes from the clock, so notifications created in different
            // milliseconds get distinct PendingIntents instead of sharing one.
            val pendingIntent = PendingIntent.getActivity(this, notificationId() /* Request code */, intent,

                    PendingIntent.FLAG_ONE_SHOT)


            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            val notificationBuilder = NotificationCompat.Builder(this)

                    .setSmallIcon(R.mipmap.ic_launcher)

                    .setContentTitle(videoBean!!.title_incident)

                    .setContentText(videoBean.location_incident)

                    .setAutoCancel(true)

                    .setSound(defaultSoundUri)

                    .setContentIntent(pendingIntent)



            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An empty user id, compared case-insensitively, suppresses the notification entirely.
            if (!myPreferences.userId.equals("", true)) {

                notificationManager.notify(notificationId() /* ID of notification */, notificationBuilder.build())

            }


        } else {

            // SEND INFO TO DIALOG ACTIVITY

            if (videoBean!!.lat_incident != 0.0) {
                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Reads the top activity of the foremost task to detect an already open dialog.
                val taskInfo = activityManager.getRunningTasks(1)
                val cn = taskInfo[0].topActivity

                if (cn.className == DialogNotificationActivity::class.java.name) {
                    // Tells the open dialog to close before a new one is started for this
                    // incident.
                    sendBroadcast(Intent("com.notification.broadcasters").putExtra("valueClose", true))
                }

                val intent = Intent(this, DialogNotificationActivity::class.java)
                intent.putExtra("bean", videoBean)
                // NEW_TASK is needed because a Service, not an Activity, is starting this
                // activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }


        }


    }

    /**
     * Takes the current epoch milliseconds modulo Integer.MAX_VALUE to fit an Int, so 2147483648
     * ms becomes 1.
     */
    private fun notificationId(): Int {
        val local = System.currentTimeMillis()
        return (local % Integer.MAX_VALUE).toInt()
    }

}
