/*
 * Activity that shows a non-cancelable AlertDialog with the title, location and time of the
 * incident carried in its "bean" extra. Read opens NavigationActivity with fromNotification set to
 * true and the same bean, then finishes; Cancel only finishes. While it is in the foreground, a
 * receiver listens for the "com.notification.broadcasters" broadcast and closes the activity when
 * that broadcast's valueClose extra is true. The receiver is registered in onResume and
 * unregistered in both onStop and onDestroy.
 */
package com.cyvazo.capture.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView

import com.cyvazo.capture.R
import com.cyvazo.capture.bean.VideoBeanN
import com.cyvazo.capture.utils.CommonApiConfig

public class DialogNotificationActivity : AppCompatActivity() {
    var alertDialog: AlertDialog? = null
    var videoBean: VideoBeanN = VideoBeanN()
    // Same instance is registered and unregistered
    private val broadcastReceiver = MyBroadcastReceiver()
    /**
     * Registered on every resume and paired with the unregister in onStop, so broadcasts are only
     * handled while the activity is visible.
     */
    override fun  onResume() {
        super.onResume()

        registerReceiver(broadcastReceiver, IntentFilter("com.notification.broadcasters"));
    }

    /**
     * A second unregister after onStop throws IllegalArgumentException, which the empty catch
     * absorbs.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (e:Exception) {

        }

    }

    override fun  onStop() {
        super.onStop()
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (e:Exception) {

        }
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Throws if the broadcast carries no extras; a missing valueClose key reads as false
            // and leaves the activity open.
            var value = intent!!.extras!!.getBoolean("valueClose")
            if (value) {
                finish();
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var bundle=intent.extras
        // Requires a bean extra: launching with no extras throws at the !!, and a parcelable of
        // any other type fails the cast below.
        var beanExtra=bundle!!.getParcelable<Parcelable>("bean")
         videoBean=beanExtra as VideoBeanN
        showIncidentDialog(videoBean);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    }

    private fun showIncidentDialog(videoBean: VideoBeanN) {
        // Closes any dialog still showing before a new one replaces it.
        if (alertDialog != null) {
            alertDialog!!.cancel()
            alertDialog!!.dismiss()
        }

        val builder = AlertDialog.Builder(this);
        val view = LayoutInflater.from(applicationContext).inflate(R.layout.alert_notification, null);
        builder.setView(view);
        view.findViewById<Button>(R.id.buttonRead).setOnClickListener(View.OnClickListener {
            val intent = Intent(this@DialogNotificationActivity, NavigationActivity::class.java)
            intent.putExtra("fromNotification", true)
            intent.putExtra("bean", videoBean)
            startActivity(intent)
            // Finishing here keeps this activity out of the back stack behind NavigationActivity.
            finish()
        });
        view.findViewById<Button>(R.id.buttonCancel).setOnClickListener(View.OnClickListener {
            finish()
        });

        view.findViewById<TextView>(R.id.alertDetailsTitle).setText("Title: "+videoBean.title_incident)
        view.findViewById<TextView>(R.id.alertDetailsLocation).setText("Location: "+videoBean.location_incident)
        view.findViewById<TextView>(R.id.alertDetailsTim).setText("Time: "+ CommonApiConfig.getFormattedDate(videoBean.incidentTime_incident))
        // Back presses and outside touches cannot close the dialog, so only the two buttons end
        // the activity.
        builder.setCancelable(false);
        alertDialog = builder.create();
        alertDialog!!.cancel();
        alertDialog!!.dismiss();
        alertDialog!!.show();
    }
}
