/*
 * Runs the app's launch screen: it gathers a location, checks the installed version against the
 * server, then validates the stored session and routes to login, the dashboard, capture or an
 * incident map. Location comes from two sources that both write the same preference fields
 * (fc_lat, fc_lng, country and city names): a one-shot GPS fix that is reverse-geocoded, and a
 * network location API used whenever GPS or Geocoder is unavailable or geocoding fails. Either
 * source may finish last and overwrite the other. The flow is onCreate, then permission handling,
 * then locationData and goHome, then versionAPI, then goWithForceUpdate, which starts the config,
 * file-format and session tasks; only the session task ends the activity and picks the next
 * screen.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.cyvazo.capture.R
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.bean.VideoBeanN
import com.cyvazo.capture.utils.CheckAppPermissions
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId

import io.nlopez.smartlocation.OnLocationUpdatedListener
import io.nlopez.smartlocation.OnReverseGeocodingListener
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider

import java.util.Locale

import org.json.JSONObject

/**
 * Registered as the location listener through SmartLocation in locationData, so onLocationUpdated
 * receives the single GPS fix that the provider delivers.
 */
class LauncherActivity : AppCompatActivity(), OnLocationUpdatedListener {


    /**
     * Recreated on each locationData call that has GPS and a Geocoder; only the SmartLocation
     * builder instance is reused.
     */
    private var provider: LocationGooglePlayServicesProvider? = null
    private var smartLocation: SmartLocation? = null
    /**
     * Shown only when there is no network or the version response lacks data; otherwise it stays
     * hidden while the screen hands off to another activity.
     */
    private var mTvNoDataFound: TextView? = null
    private var myPreferences: MyPreferences? = null
    /**
     * Retry counter for the location API: it starts at 1 and is incremented after each retry while
     * it is at most 3, so failures move it 1→2→3→4 and give three extra calls at most.
     */
    private var increment = 1
    /**
     * Retry counter for the version API, used the same way as increment; it is shared by the
     * empty-response path and the exception path, so both kinds of failure draw on one budget of
     * three retries.
     */
    private var incrementVersion = 1

    /**
     * Held so that callLocationAPI can cancel a request still running before it starts another; a
     * cancelled AsyncTask skips onPostExecute, so only the newest response writes preferences.
     */
    private var mLocationAPIAsyncTask: LocationAPIAsyncTask? = null
    private var mVersionAPIAsyncTask: VersionAPIAsyncTask? = null
    /**
     * Starts true and can only become false, in onRequestPermissionsResult; once false, the
     * activity finishes instead of loading location.
     */
    private var locationCheck = true

    private var appPermissions: CheckAppPermissions? = null
    /**
     * Written by checkExtrasData along with launchData; the routing in ValidateSessionIdAsyncTask
     * reads only launchData.
     */
    var launchMaps = false
    var launchData = ""

    /**
     * The location API is started before the permission check, so the network location is
     * requested even if the user later denies permission and the activity finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (supportActionBar != null){
            supportActionBar!!.hide()
        }
        setContentView(R.layout.activity_launcher)
        myPreferences = MyPreferences.instance(this)
        mTvNoDataFound = findViewById(R.id.textView_noData) as TextView

        // The later locationData call may call callLocationAPI again; that cancels this first task
        // and replaces it.
        callLocationAPI()

        // Below API 23, permissions are granted at install time, so location and the version check
        // start at once; from 23 on, a missing location permission defers both to
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            locationData()
            goHome()
        } else {
            appPermissions = CheckAppPermissions(this)
            // Returning here leaves the screen idle until the permission dialog answers; goHome
            // runs only from the callback.
            if (locationCheck && !appPermissions!!.checkLocationPermissions()) {
                appPermissions!!.requestMissingPermissions()
                return
            } else {
                locationData()
                goHome()
            }
        }
    }

    /**
     * Starts the version check when the network is up. versionAPI can throw from getPackageInfo;
     * any such exception lands in the catch and sends the user to login.
     */
    private fun goHome() {
        try {
            if (CommonApiConfig.isNetworkAvailable(this)) {
                versionAPI()
            } else {
                if (mTvNoDataFound != null) {
                    mTvNoDataFound!!.visibility = View.VISIBLE
                }
            }
        } catch (e: Exception) {
            // Falls back to login on any failure in the network check or in starting the version
            // task.
            startActivity(Intent(this@LauncherActivity, LoginActivity::class.java))
            finish()
        }
    }

    // Fetches an approximate location from the location API; retried up to three times on failure.
    @SuppressLint("StaticFieldLeak")
    private inner class LocationAPIAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            // "-1" is the failure marker; onPostExecute treats it, and an empty body, as a reason
            // to retry.
            var result = "-1"
            try {
                result = CommonApiConfig.getResFromUrlOkHttpGetWithOut(CommonApiConfig.locationAPI)
            } catch (e: Exception) {
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // Only a non-empty body that is not "-1" gets parsed; anything else uses up one of
                // the three retries.
                if (!result.equals("-1", ignoreCase = true) && !result.equals("", ignoreCase = true)) {
                    val json = JSONObject(result)
                    val jsonObjectResponse = JSONObject(result)
                    try {
                        // Each field sits in its own try, so a missing or non-string key skips
                        // only that preference and the others are still stored.
                        myPreferences?.run {
                            fc_lat = json.getString("lat")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run {
                            fc_lng = jsonObjectResponse.getString("lon")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run {
                            country_Code = jsonObjectResponse.getString("country_code")
                        }
                        myPreferences?.run {
                            fc_cCode = jsonObjectResponse.getString("country_code")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run {
                            fc_countryName = jsonObjectResponse.getString("country_name")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run {
                            fc_cityName = jsonObjectResponse.getString("city")
                        }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run {
                            fc_stateName = jsonObjectResponse.getString("region")
                        }
                    } catch (e: Exception) {
                    }


                    // The server time and the device clock are captured together, so the gap
                    // between them can later be worked out from AWSUtil; if server_time is
                    // missing, neither AWSUtil value changes.
                    try {
                        myPreferences?.run { server_time = jsonObjectResponse.getString("server_time") }
                        AWSUtil.SERVER_TIME = jsonObjectResponse.getString("server_time")
                        AWSUtil.DEVICE_TIME = System.currentTimeMillis()
                    } catch (e: Exception) {
                    }
                } else {
                    // A non-empty body that fails JSON parsing throws into the outer catch and is
                    // not retried; only "-1" or an empty body leads to another call.
                    if (increment <= 3) {
                        callLocationAPI()
                        increment++
                    }
                }
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Errors from building or showing the toast are swallowed, so a message failure never blocks
     * the navigation that follows it.
     */
    private fun displayMessage(toastData: String, activity: Activity) {
        try {
            val toast = Toast.makeText(activity, toastData, Toast.LENGTH_SHORT)
            toast.show()
        } catch (e: Exception) {
        }

    }

    /**
     * Decides where the app goes after launch: a summary id of "1" means the stored session is
     * valid and routes to the main screens; any other id shows the server's description and goes
     * to login.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ValidateSessionIdAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                // Calls the session-check endpoint; any exception leaves "-1", which then fails
                // JSON parsing and ends in the catch that opens login.
                result = CommonApiConfig.getResFromUrlOkHttpGet(CommonApiConfig.isSessionValid())
            } catch (e: Exception) {
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                if (result.equals("-1", ignoreCase = true) || !result.equals("", ignoreCase = true)) {
                    // A body that is not a JSON object with summary and data throws here and goes
                    // straight to login through the outer catch.
                    val jsonObjectMainFeed = JSONObject(result)

                    val jsonSummary = jsonObjectMainFeed.getJSONObject("summary")
                    val id = jsonSummary.getString("id")

                    val jsonData = jsonObjectMainFeed.getJSONObject("data")
                    val jsonObjectUser = jsonData.optJSONObject("user")

                    // The license object is optional: when it is absent, expiresOn below hits a
                    // null and its own catch leaves the stored value unchanged.
                    var jsonLicenceData: JSONObject? = null
                    try {
                        jsonLicenceData = jsonData.getJSONObject("license")
                    } catch (e: Exception) {
                    }

                    // The three flags are read independently; a missing key or a null user object
                    // (optJSONObject) only skips that one preference.
                    try {
                        myPreferences?.run { licenseAboutToExpire = jsonData.getBoolean("licenseAboutToExpire") }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run { notificationStatus = jsonObjectUser.getBoolean("notification") }
                    } catch (e: Exception) {
                    }

                    try {
                        myPreferences?.run { expiresOn = jsonLicenceData!!.getLong("expiresOn") }
                    } catch (e: Exception) {
                    }


                    // The id is compared as a string, so "1" counts as valid whatever its case;
                    // every other value, including a missing description, leads to login.
                    if (id.equals("1", ignoreCase = true)) {
                        // Uploads use the account's AWS settings that the login stored.
                        myPreferences?.run { if (awsBucketName != "") AWSUtil.BUCKET_NAME = awsBucketName }
                        myPreferences?.run { if (awsPoolId != "") AWSUtil.COGNITO_POOLID = awsPoolId }
                        myPreferences?.run { if (awsRegion != "") AWSUtil.AWSRegion = AWSUtil.awsRegion(AWSUtil.removeSmallChar(awsRegion)) }
                        // Must run before the launchData checks below, because it fills launchData
                        // from the "incident" intent extra.
                        checkExtrasData()
                        // Without an incident extra, the capture screen opens directly only when
                        // both cameraToggle and enableBroadCast are true; otherwise the dashboard
                        // opens.
                        if (launchData.length == 0) {
                            // Both flags are force-unwrapped; a null preferences object throws and
                            // the outer catch sends the user to login.
                            if (myPreferences?.cameraToggle!! && myPreferences?.enableBroadCast!!) {
                                val i = Intent(this@LauncherActivity, CaptureActivity::class.java)
                                i.putExtra("comingFrom", 0)
                                startActivity(i)
                            } else {
                                startActivity(Intent(this@LauncherActivity, DashBoardActivity::class.java))
                            }
                        } else if (launchData.length != 0 && myPreferences!!.fc_lat.length != 0) {

                            var mainData: JSONObject? = null
                            try {
                                mainData = JSONObject(launchData)
                            } catch (e: Exception) {
                            }

                            // If the payload is not valid JSON or cannot be parsed, an empty
                            // VideoBeanN is still passed, so the map screen always gets a bean.
                            var videoBeanN: VideoBeanN? = VideoBeanN()
                            if (mainData != null) {
                                try {
                                    videoBeanN = CommonApiConfig.parseJsonIncident(mainData)
                                } catch (e: Exception) {
                                }

                            }

                            // The fromNotifications flag tells NavigationActivity that it was
                            // opened from a notification payload rather than from the app's own
                            // screens.
                            val intent = Intent(this@LauncherActivity, NavigationActivity::class.java)
                            intent.putExtra("bean", videoBeanN)
                            intent.putExtra("fromNotifications", true)
                            startActivity(intent)

                        } else {
                            startActivity(Intent(this@LauncherActivity, DashBoardActivity::class.java))
                        }
                        // Runs after whichever screen was started, so the launcher is never left
                        // on the back stack.
                        finish()
                    } else {
                        // A missing description throws here, and the outer catch still opens
                        // login, so an invalid session ends at login either way.
                        val description = jsonSummary.getString("description")
                        displayMessage(description, this@LauncherActivity)
                        startActivity(Intent(this@LauncherActivity, LoginActivity::class.java))
                        finish()
                    }
                } else {
                    // Reached only when the body is an empty string.
                    startActivity(Intent(this@LauncherActivity, LoginActivity::class.java))
                    finish()
                }

            } catch (e: Exception) {
                // Any exception while parsing or routing sends the user to login, so this task
                // always ends the activity.
                startActivity(Intent(this@LauncherActivity, LoginActivity::class.java))
                finish()
            }

        }
    }

    /**
     * Stops any reverse geocoding still running so its listener does not write preferences after
     * the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (Geocoder.isPresent()) {
            try {
                SmartLocation.with(this).geocoding().stop()
            } catch (e: Exception) {
            }

        }
    }

    /**
     * Called once, because locationData asks for oneFix; reverse geocoding only starts if the GPS
     * state still reports GPS as available.
     */
    override fun onLocationUpdated(location: Location) {
        val control = SmartLocation.with(this)
        // When GPS is no longer available, nothing runs here and no fallback is made, so the
        // stored location comes only from the location API.
        if (control.location().state().isGpsAvailable)
            control.geocoding().reverse(location, onReverseData)
    }

    // Stores the reverse-geocoded address in preferences; falls back to the location API.
    var onReverseData: OnReverseGeocodingListener = object : OnReverseGeocodingListener {
        // The first result supplies the coordinates and country code; a second lookup on the
        // platform Geocoder with the default locale supplies the country, city and state names.
        override fun onAddressResolved(original: Location?, results: List<Address>?) {
            if (results!!.size > 0) {
                try {
                    val result = results[0]
                    val lat = result.latitude
                    val lon = result.longitude
                    // getFromLocation is a blocking platform call that can throw, for example on
                    // network problems; the catch below then falls back to the location API.
                    val geocoder = Geocoder(this@LauncherActivity, Locale.getDefault())
                    val addressList = geocoder.getFromLocation(lat, lon, 1)
                    if (addressList != null && addressList.size > 0) {
                        // The preferences instance is set up again here if needed, because this
                        // listener can run separately from onCreate.
                        if (myPreferences == null) {
                            myPreferences = MyPreferences.instance(applicationContext)
                        }
                        try {
                            myPreferences?.run { fc_lat = lat.toString() }
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences?.run { fc_lng = lon.toString() }
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences?.run { country_Code = result.countryCode }
                            myPreferences?.run { fc_cCode = result.countryCode }

                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences?.run { fc_countryName = addressList[0].countryName }
                        } catch (e: Exception) {
                        }

                        try {
                            var second: String? = null
                            var first: String? = null
                            try {
                                first = addressList[0].getAddressLine(1)
                            } catch (e: Exception) {
                            }

                            try {
                                second = addressList[0].getAddressLine(0)
                            } catch (e: Exception) {
                            }

                            // getAddressLine throws for an index past the last line, which the
                            // inner try turns into null, so a one-line address falls through to
                            // the line-0 branch.
                            if (first != null) {
                                myPreferences?.run {
                                    fc_cityName = first + ", " + addressList[0].locality
                                }
                            } else if (second != null) {
                                myPreferences?.run {
                                    fc_cityName = addressList[0].getAddressLine(0) + ", " + addressList[0].locality
                                }
                            } else {
                                myPreferences?.run { fc_cityName = addressList[0].locality }
                            }
                        } catch (e: Exception) {
                        }

                        try {
                            myPreferences?.run { fc_stateName = addressList[0].adminArea }
                        } catch (e: Exception) {
                        }

                    }

                } catch (e: Exception) {
                    // Any failure in the geocoding steps falls back to the network location, which
                    // may overwrite fields already written above.
                    callLocationAPI()
                }

            } else {
                // An empty result list also uses the network location; a null list throws at the
                // size check before this branch.
                callLocationAPI()
            }

        }
    }

    /**
     * Handles only CheckAppPermissions.REQUEST_CODE; other request codes just reach the
     * superclass.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            CheckAppPermissions.REQUEST_CODE -> {
                if (locationCheck) {
                    // Re-checks the permissions instead of reading grantResults, so the result
                    // reflects the actual state after the dialog.
                    locationCheck = appPermissions!!.checkLocationPermissions()
                }

                if (locationCheck) {
                    locationData()
                    goHome()
                } else {
                    // A denied location permission ends the launch screen without reaching the
                    // version or session checks.
                    finish()
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Chooses the location source: a Play Services one-shot fix when a Geocoder exists and the GPS
     * provider is enabled, otherwise the network location API; it also stores the current push
     * token.
     */
    fun locationData() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; network-based location alone does not count, so such
        // devices use the location API.
        val mIsGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (Geocoder.isPresent()) {
            if (mIsGPSEnabled) {
                // Asks the provider to check location settings before fixing, so the system may
                // prompt the user to adjust them.
                provider = LocationGooglePlayServicesProvider()
                provider!!.setCheckLocationSettings(true)
                if (smartLocation == null) {
                    smartLocation = SmartLocation.Builder(this).logging(true).build()
                }
                // oneFix delivers a single update to onLocationUpdated and then stops on its own.
                smartLocation!!.location(provider!!).oneFix().start(this)

            } else {
                callLocationAPI()
            }

        } else {
            callLocationAPI()
        }



        // Reads the token only when a FirebaseApp exists; a null token throws at the unwrap and
        // the catch leaves the earlier stored value in place.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            myPreferences = MyPreferences.instance(applicationContext)
            try {
                val refreshedToken = FirebaseInstanceId.getInstance().token
                myPreferences?.run { deviceFcmId = refreshedToken!! }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Turns on a preference flag for each supported format the server lists; flags are only ever
     * set to true here, so a format dropped from the list keeps any true value stored earlier.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class SupportedFileFormatsAsyncTask(private val myPreferences: MyPreferences) : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                result = CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.getSupportedFileFormats(),
                        params[0])
            } catch (e: Exception) {
            }
            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // A failed request or empty body changes no flags.
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                    return
                }
                val jsonObjectMainFeed: JSONObject
                try {
                    jsonObjectMainFeed = JSONObject(result)
                    val jsonSummary = jsonObjectMainFeed.getJSONObject("summary")
                    val id = jsonSummary.getString("id")
                    if (id.equals("1", ignoreCase = true)) {
                        val fileFormats = jsonObjectMainFeed.getJSONObject("data")


                        // The video, audio and image arrays each have their own try, so a missing
                        // array skips only its category.
                        try {
                            val videoExtensions = fileFormats.getJSONArray("videoFormats")
                            val length = videoExtensions.length()

                            if (videoExtensions != null && length > 0) {
                                // Names are matched without regard to case, and names not listed
                                // below are ignored.
                                for (i in 0 until videoExtensions.length()) {
                                    val value = videoExtensions.getString(i)
                                    if (value.equals("AVI", ignoreCase = true)) {
                                        myPreferences?.run { AVI = true }
                                    } else if (value.equals("FLV", ignoreCase = true)) {
                                        myPreferences?.run { FLV = true }
                                    } else if (value.equals("WMV", ignoreCase = true)) {
                                        myPreferences?.run { WMV = true }
                                    } else if (value.equals("MOV", ignoreCase = true)) {
                                        myPreferences?.run { MOV = true }
                                    } else if (value.equals("MP4", ignoreCase = true)) {
                                        myPreferences?.run { V_MP3 = true }
                                    }

                                }

                            }

                        } catch (e: Exception) {
                        }


                        // The name "MP4" can appear in both lists; in this list it sets the audio
                        // MP4 flag, separate from the flag the video list sets.
                        try {
                            val audioExtensions = fileFormats.getJSONArray("audioFormats")
                            val audiolength = audioExtensions.length()

                            if (audioExtensions != null && audiolength > 0) {
                                for (i in 0 until audioExtensions.length()) {
                                    val value = audioExtensions.getString(i)
                                    if (value.equals("MP3", ignoreCase = true)) {
                                        myPreferences?.run { A_MP3 = true }
                                    } else if (value.equals("WMA", ignoreCase = true)) {
                                        myPreferences?.run { WMA = true }
                                    } else if (value.equals("WAV", ignoreCase = true)) {
                                        myPreferences?.run { WAV = true }
                                    } else if (value.equals("MP4", ignoreCase = true)) {
                                        myPreferences?.run { MP4 = true }
                                    } else if (value.equals("AIFF", ignoreCase = true)) {
                                        myPreferences?.run { AIFF = true }
                                    } else if (value.equals("OGG", ignoreCase = true)) {
                                        myPreferences?.run { OGG = true }
                                    }

                                }

                            }

                        } catch (e: Exception) {
                        }


                        // Image names are matched in lower case, but because the match ignores
                        // case, "PNG" also sets png.
                        try {
                            val imageExtensions = fileFormats.getJSONArray("imageFormats")
                            val imagelength = imageExtensions.length()

                            if (imageExtensions != null && imagelength > 0) {
                                for (i in 0 until imageExtensions.length()) {
                                    val value = imageExtensions.getString(i)
                                    if (value.equals("png", ignoreCase = true)) {
                                        myPreferences?.run { png = true }
                                    } else if (value.equals("jpg", ignoreCase = true)) {
                                        myPreferences?.run { jpg = true }
                                    } else if (value.equals("jpeg", ignoreCase = true)) {
                                        myPreferences?.run { jpeg = true }
                                    } else if (value.equals("gif", ignoreCase = true)) {
                                        myPreferences?.run { gif = true }
                                    }

                                }

                            }

                        } catch (e: Exception) {
                        }

                    }

                } catch (e: Exception) {
                }

            } catch (e: Exception) {
            }

        }
    }

    /**
     * Sends the installed version name to the version API. If the server returns the same version,
     * the session flow continues; otherwise an update dialog is shown.
     */
    @SuppressLint("StaticFieldLeak")
    inner class VersionAPIAsyncTask(installedVersionName: String) : AsyncTask<String, Void, String>() {

        /**
         * The "1.0" default is always replaced by the constructor argument from init.
         */
        private var versionName = "1.0"

        init {
            versionName = installedVersionName
        }

        override fun doInBackground(vararg params: String): String {
            var result = "-1"

            try {
                // The version name is appended to the endpoint; for installed "2.4.1" the request
                // ends in "2.4.1". A failure leaves "-1".
                result = CommonApiConfig.getResFromUrlOkHttpGetWithOutWithHost(CommonApiConfig.VERSION_API() + versionName)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // A "-1" body fails JSON parsing and drops into the catch, which retries; an empty
                // body retries through the else branch.
                if (result.equals("-1", ignoreCase = true) || !result.equals("", ignoreCase = true)) {
                    val jsonObjectMainFeed = JSONObject(result)

                    val jsonSummary = jsonObjectMainFeed.getJSONObject("summary")

                    val jsonData = jsonObjectMainFeed.getJSONObject("data")

                    if (jsonData != null) {
                        val versionData = jsonData.getString("version")

                        // The comparison ignores case; for example server "2.4.1" and installed
                        // "2.4.1" go on to the session flow without a dialog.
                        if (versionData.equals(versionName, ignoreCase = true)) {
                            goWithForceUpdate()
                        } else {
                            // Not cancelable, so the user can leave only through one of the two
                            // buttons.
                            val dialog = AlertDialog.Builder(this@LauncherActivity)
                            dialog.setCancelable(false)
                            dialog.setMessage("App update is available. Do you want to update the app?")
                            dialog.setCancelable(false)

                            // The positive button ("Not Now") dismisses the dialog and continues
                            // with the session flow, just as a matching version does.
                            dialog.setPositiveButton("Not Now"
                            ) { dialog, id ->
                                dialog.dismiss()
                                goWithForceUpdate()
                            }

                            // The negative button opens the store listing through a market URI and
                            // finishes the launcher.
                            dialog.setNegativeButton("Continue "
                            ) { dialog, which ->
                                dialog.dismiss()
                                val marketURI = Uri.parse("market://details?id=com.cyvazo.reporter")
                                startActivity(Intent(Intent.ACTION_VIEW, marketURI))
                                finish()
                            }
                            val dialog_show = dialog.create()
                            dialog_show.show()
                            // getButton returns a button only after show(), so disabling must
                            // follow show; with isMandatory true, the only way on is the store
                            // button. A missing isMandatory throws into the catch and starts a
                            // version retry.
                            if (jsonData.getBoolean("isMandatory")) {
                                dialog_show.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false

                            }
                        }

                    } else {
                        if (mTvNoDataFound != null) {
                            mTvNoDataFound!!.visibility = View.VISIBLE
                        }
                        if (mTvNoDataFound != null) {
                            mTvNoDataFound!!.text = jsonSummary.getString("description")
                        }
                    }


                } else {
                    // Each retry goes through versionAPI, which cancels any version task still
                    // running before it starts a new one.
                    if (incrementVersion <= 3) {
                        versionAPI()
                        incrementVersion++
                    }
                }


            } catch (e: Exception) {
                // Parsing or dialog errors also use up the shared version retry budget; after
                // three, the screen stays as it is.
                if (incrementVersion <= 3) {
                    versionAPI()
                    incrementVersion++
                }
            }

        }
    }

    /**
     * Only one location request is outstanding at a time: the previous task is cancelled, so its
     * onPostExecute is skipped.
     */
    fun callLocationAPI() {

        if (mLocationAPIAsyncTask != null) {
            // cancel(true) may interrupt the background request; the replacement then runs on the
            // thread pool, in parallel with other tasks.
            mLocationAPIAsyncTask!!.cancel(true)
        }
        mLocationAPIAsyncTask = LocationAPIAsyncTask()
        mLocationAPIAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

    }

    /**
     * Reads the installed versionName from the package manager and starts a new version task,
     * cancelling any earlier one.
     */
    fun versionAPI() {
        try {
            // A failed package lookup throws out of this method to the caller, because the finally
            // block does not catch it.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            if (mVersionAPIAsyncTask != null) {

                mVersionAPIAsyncTask!!.cancel(true)
            }
            mVersionAPIAsyncTask = VersionAPIAsyncTask(version)
            mVersionAPIAsyncTask!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        } finally {

        }
    }


    /**
     * With a stored auth token, starts three tasks: config and file formats on the thread pool,
     * and the session check, which ends the activity. With an empty token, goes straight to login.
     */
    fun goWithForceUpdate() {
        val sessionKey = myPreferences?.userAuthToken
        if (sessionKey != "") {
            // Called with the token before the tasks start, so CommonApiConfig holds the session
            // before any request is built.
            CommonApiConfig.getInstance(sessionKey!!, true)
            val configAPIAsyncTask = ConfigAPIAsyncTask()
            // Config and file-format tasks run on the thread pool and may finish after the session
            // task has already finished this activity; they only write preferences.
            configAPIAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionKey)

            val supportedFileFormatsAsyncTask = SupportedFileFormatsAsyncTask(myPreferences!!)
            supportedFileFormatsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sessionKey)
            val validateSessionIdAsyncTask = ValidateSessionIdAsyncTask()
            // execute() uses the serial executor, so this task does not wait for the two
            // thread-pool tasks above.
            validateSessionIdAsyncTask.execute(sessionKey)
        } else {
            // An empty token means no saved login, so the user goes to login without any network
            // call.
            startActivity(Intent(this@LauncherActivity, LoginActivity::class.java))
            finish()
        }

    }


    /**
     * Fetches the app configuration with the session token in a header and passes two encoded
     * values from its data object to CommonApiConfig helpers, with a key from string resources and
     * the preferences.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class ConfigAPIAsyncTask : AsyncTask<String, Void, String>() {

        override fun doInBackground(vararg params: String): String {
            var result = "-1"
            try {
                result = CommonApiConfig.getResFromUrlOkHttpGetHeader(CommonApiConfig.CONFIG_API(),
                        params[0])

            } catch (e: Exception) {

            }

            return result
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            try {
                // A failed request or empty body leaves the stored configuration as it was.
                if (result.equals("-1", ignoreCase = true) || result.equals("", ignoreCase = true)) {
                    return
                } else {
                    val jsonObjectMainFeed: JSONObject
                    try {
                        jsonObjectMainFeed = JSONObject(result)
                        val json = jsonObjectMainFeed.getJSONObject("data")

                        // Both values share one try, so if the first key is missing or its helper
                        // throws, the second is not processed.
                        try {
                            val key_value = resources.getString(R.string.aes_value)
                            CommonApiConfig.getNanoCosmoKeyDecrypt(json.getString("andLanvaRelKey"), myPreferences!!, key_value)
                            CommonApiConfig.getGoogleMapApiDecrypt(json.getString("googleMapsAPIKey"), myPreferences!!, key_value)
                        } catch (e: Exception) {

                        }


                    } catch (e: Exception) {
                    }

                }
            } catch (e: Exception) {
            }

        }
    }


    /**
     * Looks through the launch intent's extras for an "incident" key, matched without regard to
     * case, and stores its value as a string in launchData.
     */
    fun checkExtrasData() {
        if (intent.extras != null) {
            val bundle = intent.extras
            for (key in bundle!!.keySet()) {

                val value = bundle.get(key)
                // If several keys differ only in case, the one seen last in the bundle's key order
                // wins.
                if (key.equals("incident", ignoreCase = true)) {

                    launchMaps = true
                    launchData = value.toString()

                }
            }

        }
    }


}
