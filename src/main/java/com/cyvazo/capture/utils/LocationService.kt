/*
 * Android started service that polls location and reports it to a server. onCreate starts a Timer,
 * and each tick posts to a Handler. If the app is not in the background, the Handler asks
 * SmartLocation for one fix through the Play Services provider. The fix reaches onLocationUpdated,
 * which reverse-geocodes it. The geocoding listener writes coordinates, country and region into
 * MyPreferences and, when both the notification and tracking flags are on, starts an AsyncTask.
 * That task reads the same preferences back to build its request, so MyPreferences is the state
 * the listener and the task share. onDestroy cancels the timer.
 */
package com.cyvazo.capture.utils

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.LocationProvider
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider

import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class LocationService : Service(), OnLocationUpdatedListener {
    /**
     * Loaded in onCreate and reloaded by the listener if it is null; the upload task reads the
     * coordinates that the listener stored here.
     */
    var myPreferences: MyPreferences? = null
    private var provider: LocationGooglePlayServicesProvider? = null
    private var locationManager: LocationManager? = null
    private var timer = Timer()
    private var authKey: String? = null

    /**
     * The fix is dropped unless SmartLocation reports GPS as available; otherwise the result goes
     * to onReverseData.
     */
    override fun onLocationUpdated(location: Location) {
        var smartLocation = SmartLocation.with(this)
        if (smartLocation.location().state().isGpsAvailable()) {
            smartLocation.geocoding().reverse(location, onReverseData)
        }
    }

    /**
     * The listener uses only the first resolved address. It geocodes that address's own
     * coordinates again with the platform Geocoder, asking for at most one result, and writes
     * nothing unless that lookup returns something. Each preference write has its own try block,
     * so one failed field does not stop the others.
     */
    var onReverseData = object : OnReverseGeocodingListener {
        override fun onAddressResolved(location: Location?, list: List<Address>?) {
            val size = list!!.size
            try {
                if (size > 0) {
                    val address = list[0]
                    val lat = address.latitude
                    val lng = address.longitude
                    val addresses = Geocoder(this@LocationService, Locale.getDefault()).getFromLocation(lat, lng, 1)
                    if (addresses != null && addresses.size > 0) {
                        if (myPreferences == null) {
                            myPreferences = MyPreferences.instance(applicationContext)
                        }
                        try {
                            if (!lat.toString().equals("", ignoreCase = true))
                                myPreferences?.fc_lat = lat.toString()
                            Log.e("TAG", "fc_lat:" + myPreferences?.fc_lat)
                        } catch (e: Exception) {
                        }
                        try {
                            if (!lng.toString().equals("", ignoreCase = true))
                                myPreferences?.fc_lng = lng.toString()
                            Log.e("TAG", "fc_lng:" + myPreferences?.fc_lng)
                        } catch (e: Exception) {
                        }
                        try {
                            if (!address.countryCode.equals("", ignoreCase = true)) {
                                myPreferences?.country_Code = address.countryCode
                                myPreferences?.fc_cCode = address.countryCode
                            }
                        } catch (e: Exception) {
                        }
                        try {
                            if (!address.countryName.equals("", ignoreCase = true)) {
                                // The check reads the first address, but the stored country name
                                // comes from the second lookup's result.
                                myPreferences?.fc_countryName = addresses[0].countryName
                            }
                        } catch (e: Exception) {
                        }
                        // If getAddressLine(0) throws, the region falls back to the locality.
                        try {
                            myPreferences?.fc_region = address.getAddressLine(0)
                        } catch (e: Exception) {
                            myPreferences?.fc_region = address.locality
                        }
                        Log.e("TAG", "fc_region : " + myPreferences?.fc_region)
                        // An upload needs both flags set.
                        if (myPreferences!!.notificationStatus && myPreferences!!.enableTracking) {
                            Log.e("TAG LocationDetails", "Sending True")
                            if (!lng.toString().equals("", ignoreCase = true))
                                sendLatLongToServer()
                        } else {
                            Log.e("TAG LocationDetails", "Sending False")
                        }
                    }
                }
            } catch (e: Exception) {

            }

        }
    }

    private var mSendLatLongAsyncTask: SendLatLongAsyncTask? = null

    /**
     * Any earlier task is cancelled before a new one starts, so at most one task is tracked at a
     * time. THREAD_POOL_EXECUTOR lets it run in parallel rather than on AsyncTask's serial
     * default.
     */
    private fun sendLatLongToServer() {
        try {
            if (mSendLatLongAsyncTask != null)
                mSendLatLongAsyncTask?.cancel(true)
            mSendLatLongAsyncTask = SendLatLongAsyncTask()
            mSendLatLongAsyncTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } catch (e: Exception) {
        }

    }


    @SuppressLint("StaticFieldLeak")
    private inner class SendLatLongAsyncTask : AsyncTask<String, Void, String>() {
        /**
         * The token and coordinates are read when the task runs, so they reflect the latest writes
         * from the listener. The URL is nearBy() followed by the latitude, "&lon=" and the
         * longitude, and the token goes both as an argument and as an "X-Auth-Token" form part.
         * Any exception, including one from a null token, is swallowed and leaves res0 as "". The
         * response is only logged, and the result is always "-1".
         */
        override fun doInBackground(vararg param: String): String {
            authKey = myPreferences?.userAuthToken
            var res0 = ""
            try {
                res0 = CommonApiConfig.postData(
                    CommonApiConfig.nearBy() + myPreferences?.fc_lat + "&lon=" + myPreferences?.fc_lng,
                    authKey!!,
                    CommonApiConfig.requestBody
                        .addFormDataPart("X-Auth-Token", authKey)
                        .build()
                )
            } catch (e: Exception) {

            }

            Log.e("TAG", "SendLatLongAsyncTask_LAT" + myPreferences?.fc_lat)
            Log.e("TAG", "SendLatLongAsyncTask_LNG" + myPreferences?.fc_lng)
            Log.e("TAG", "SendLatLongAsyncTask" + res0)

            return "-1"
        }

        override fun onPostExecute(resp: String) {
            super.onPostExecute(resp)
        }

    }

    /**
     * Started-only service: binding returns no binder.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Runs on the Timer's thread and only posts a message, so locationData runs on the Handler's
     * thread instead.
     */
    private inner class MainTask : TimerTask() {
        override fun run() {
            locationHandler.sendEmptyMessage(0)
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the service, which is the main
     * thread.
     */
    private val locationHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            if (!CommonApiConfig.isAppIsInBackground(applicationContext))
                locationData()
        }
    }

    /**
     * Does nothing until onCreate has set provider and locationManager. It also requires a
     * Geocoder to be present and the GPS provider to be enabled. oneFix requests a single location
     * per tick, delivered to onLocationUpdated.
     */
    fun locationData() {
        if (provider != null && locationManager != null) {
            var statusOfGPS = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (Geocoder.isPresent()) {
                if (statusOfGPS!!) {
                    if (smartLocation == null)
                        smartLocation = SmartLocation.Builder(this).logging(true).build()
                    smartLocation!!.location(provider as LocationProvider).oneFix().start(this)
                }
            }
        }
    }

    /**
     * Built with logging on the first tick that passes all checks, then reused on later ticks.
     */
    var smartLocation: SmartLocation? = null

    /**
     * Preferences are loaded before startTimer, so the first tick, queued on the main thread,
     * finds them set.
     */
    override fun onCreate() {
        super.onCreate()
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        provider = LocationGooglePlayServicesProvider()
        provider!!.setCheckLocationSettings(true)

        myPreferences = MyPreferences.instance(applicationContext)
        Log.e("MyService", "Service Started.")
        startTimer()
    }

    override fun stopService(name: Intent?): Boolean {
        if (timer != null)
            timer.cancel()
        Log.i("MyService", "Service Stopped.")
        return super.stopService(name)
    }


    /**
     * A cancelled java.util.Timer cannot be rescheduled, so a new one is created. A delay of 0
     * makes the first tick immediate.
     */
    private fun startTimer() {
        if (timer != null)
            timer.cancel()
        timer = Timer()
        // Every 90 seconds
        timer.scheduleAtFixedRate(MainTask(), 0, (60 * 1000 * 1.50).toLong())
    }


    /**
     * Cancelling the timer stops ticks from posting to the Handler after the service is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (timer != null)
            timer.cancel()
        Log.i("MyService", "Service Stopped.")
    }
}
