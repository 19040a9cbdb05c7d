/*
 * Shows the route from the user's stored position to an incident passed in as the "bean" extra, on
 * a map and as a hand-off to the Maps app. onCreate reads the bean and preferences, fills the
 * header views and asks for the map; onMapReady then places the two markers, frames the camera,
 * fetches the driving route and marks the incident's notification as read. The route request and
 * the read-status post both run off the main thread and report back through callbacks that touch
 * the views and the map. origin and dest are set only in onMapReady, so everything that builds a
 * route depends on that callback having run first.
 */
package com.cyvazo.capture.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.cyvazo.capture.R
import com.cyvazo.capture.bean.VideoBeanN
import com.cyvazo.capture.pojo.Example
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.cyvazo.capture.utils.RetrofitMaps
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import org.json.JSONObject
import retrofit.Callback
import retrofit.GsonConverterFactory
import retrofit.Response
import retrofit.Retrofit

/**
 * Map-ready callbacks come to this activity because it passes itself to getMapAsync in onCreate.
 */
class NavigationActivity : FragmentActivity(), OnMapReadyCallback {

    private var mMap: GoogleMap? = null
    /**
     * Holds the most recently drawn route, so that a later route response can remove it before
     * drawing a new one.
     */
    var line: Polyline? = null
    /**
     * Kept so that a task still running can be cancelled before a new one starts.
     */
    var updateNotificationAsync: UpdateNotificationAsyncTask? = null
    var MarkerPoints: java.util.ArrayList<LatLng>? = null
    var videoBean: VideoBeanN? = null
    var myPreferences: MyPreferences? = null
    /**
     * Incident coordinates, set in onMapReady and read by build_retrofit_and_get_response.
     */
    var dest: LatLng? = null
    /**
     * User coordinates parsed from preferences in onMapReady; also sent to the directions request.
     */
    var origin: LatLng? = null
    var ShowDistanceDuration: TextView? = null
    /**
     * Set from the "fromNotifications" extra and checked in onBackPressed; it stays false if
     * reading the extra throws.
     */
    var fromNotifications: Boolean? = false
    /**
     * One listener serves the navigation image, the "start" text and the back button, and tells
     * them apart by view id.
     */
    var onclick: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {

                R.id.start, R.id.imageViewNavigation -> {

                    // Both navigation views build a directions URI from the stored fc_lat and
                    // fc_lng to the incident's coordinates. setClassName then sends the intent
                    // straight to the Maps app's activity rather than letting the user pick an
                    // app.
                    val uri = Uri.parse(("http://maps.google.com/maps?saddr="
                            + myPreferences!!.fc_lat + "," + myPreferences!!.fc_lng
                            + "&daddr=" + videoBean!!.lat_incident + "," + videoBean!!.lon_incident))
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.setClassName(
                            "com.google.android.apps.maps",
                            "com.google.android.maps.MapsActivity"
                    )
                    startActivity(intent)

                }
                R.id.backButtonNavigation -> {
                    onBackPressed()

                }
            }
        }
    }

    /**
     * When the screen was opened from a notification there may be nothing beneath it in the back
     * stack, so the dashboard is started and this screen finishes instead of simply popping.
     */
    override fun onBackPressed() {
        if (fromNotifications!!) {
            startActivity(Intent(this, DashBoardActivity::class.java))
            finish()
        } else
            super.onBackPressed()
    }

    /**
     * Request code passed with every location-permission request made here.
     */
    val MY_PERMISSIONS_REQUEST_LOCATION = 99

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)


        // This is the same view that the route callback later fills with the travel time.
        this.ShowDistanceDuration = this.findViewById(R.id.distanceTime) as TextView


        // Runtime permission checks apply only from API 23 on; older versions grant at install
        // time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkLocationPermission()
        }
        this.MarkerPoints = java.util.ArrayList<LatLng>()
        // When Play Services is missing, none of the map, bean or view setup below runs, and the
        // screen stays blank apart from its layout.
        if (!isGooglePlayServicesAvailable()) {
            Log.d("onCreate", "Google Play Services not available. Ending Test case.")

        } else {
            Log.d("onCreate", "Google Play Services available. Continuing.")


            val mapFragment = supportFragmentManager
                    .findFragmentById(R.id.map) as SupportMapFragment
            // The map arrives later through onMapReady; the rest of onCreate must have set
            // videoBean and myPreferences before then, because onMapReady dereferences both.
            mapFragment.getMapAsync(this)

            // Every later step assumes this extra is present; the `!!` throws if the activity was
            // started without extras.
            videoBean = intent.extras!!.getParcelable("bean")
            fromNotifications = try {
                intent.extras!!.getBoolean("fromNotifications", false)
            } catch (e: Exception) {
                false
            }


            (findViewById(R.id.textView_EventName) as TextView).text = videoBean!!.title_incident



            myPreferences = MyPreferences.instance(applicationContext)

            Log.e("toString", "toString: " + videoBean.toString())


            val imageViewNavi = VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_shape_navigation,
                    getTheme()
            ) as VectorDrawableCompat
            (findViewById(R.id.imageViewNavigation) as ImageView).setImageDrawable(imageViewNavi)


            val backButtonDrawable = VectorDrawableCompat.create(
                    resources,
                    R.drawable.back_icon_svg,
                    getTheme()
            ) as VectorDrawableCompat
            (findViewById(R.id.backButtonNavigation) as ImageView).setImageDrawable(backButtonDrawable)

            val draw_location_navigation = VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_location,
                    getTheme()
            ) as VectorDrawableCompat
            (findViewById(R.id.imageView_location_navigation) as ImageView).setImageDrawable(draw_location_navigation)

            val draw_time_navigation = VectorDrawableCompat.create(
                    resources,
                    R.drawable.shape_small_grey_timer_svg,
                    getTheme()
            ) as VectorDrawableCompat
            (findViewById(R.id.imageView_time_navigation) as ImageView).setImageDrawable(draw_time_navigation)


            (findViewById(R.id.locationTextTo) as TextView).text = "To:" + videoBean!!.location_incident


            // The "From:" label prefers fc_region, then fc_cityName, then a fixed message. For
            // example, an empty region and a city of "Pune" give "From:Pune". Any exception leaves
            // the label unchanged.
            try {
                if (!myPreferences!!.fc_region.equals(
                                "",
                                ignoreCase = true
                        )
                ) {
                    (findViewById(R.id.locationText) as TextView).text =
                            "From:" + myPreferences!!.fc_region
                } else if (!myPreferences!!.fc_cityName.equals(
                                "",
                                ignoreCase = true
                        )
                ) {
                    (findViewById(R.id.locationText) as TextView).text =
                            "From:" + myPreferences!!.fc_cityName
                } else {
                    (findViewById(R.id.locationText) as TextView).text =
                            "Unable to get the Location"
                }
            } catch (e: Exception) {

            }


            (findViewById(R.id.imageViewNavigation) as ImageView).setOnClickListener(onclick)
            (findViewById(R.id.start) as TextView).setOnClickListener(onclick)



            (findViewById(R.id.time) as TextView).text =
                    CommonApiConfig.getFormattedDate(videoBean!!.incidentTime_incident)

            (findViewById(R.id.backButtonNavigation) as ImageView).setOnClickListener(onclick)


            // Reads a separate "fromNotification" extra. On such a launch with location services
            // off, the user is sent to LauncherActivity in a fresh task, because the route needs a
            // current position.
            try {
                val fromNotification = intent.extras!!.getBoolean("fromNotification", false)

                if (fromNotification) {
                    if (!CommonApiConfig.isLocationEnabled(applicationContext)) {
                        val intent = Intent(this, LauncherActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                    }
                }
            } catch (e: Exception) {

            }


        }


    }


    /**
     * The order of steps matters: origin and dest must be assigned before
     * build_retrofit_and_get_response, which reads both with `!!`.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap


        // The red marker is the incident; the green marker below is the user's stored position.
        val incidentLatLng = LatLng(
                videoBean!!.lat_incident,
                videoBean!!.lon_incident
        )

        val incidentMarker = MarkerOptions()
        incidentMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
        incidentMarker.position(incidentLatLng)
        dest = incidentLatLng

        // Opens the external Maps app directly when no stored latitude or longitude exists.
        if (myPreferences!!.fc_lat.equals("", ignoreCase = true) || myPreferences!!.fc_lng.equals("", ignoreCase = true)) {
            val uri = Uri.parse(("http://maps.google.com/maps?saddr="
                    + myPreferences!!.fc_lat + "," + myPreferences!!.fc_lng
                    + "&daddr=" + videoBean!!.lat_incident + "," + videoBean!!.lon_incident))
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setClassName(
                    "com.google.android.apps.maps",
                    "com.google.android.maps.MapsActivity"
            )
            startActivity(intent)
            return
        }

        Log.e("myPreferences!!.fc_lat", ":" + myPreferences!!.fc_lat)
        Log.e("myPreferences!!.fc_lat", ":" + myPreferences!!.fc_lng)
        // The stored coordinates are strings, so they are parsed as doubles here.
        val userLatLng = LatLng(java.lang.Double.parseDouble(myPreferences!!.fc_lat), java.lang.Double.parseDouble(myPreferences!!.fc_lng))
        val userMarker = MarkerOptions()
        userMarker.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
        userMarker.position(userLatLng)
        origin = userLatLng

        mMap!!.addMarker(userMarker)
        mMap!!.addMarker(incidentMarker)

        // The bounds enclose exactly the two markers, so the camera shows both points.
        val builder = LatLngBounds.Builder()
        builder.include(origin!!)
        builder.include(dest!!)
        val bounds = builder.build()

        val width = resources.displayMetrics.widthPixels
        val height = resources.displayMetrics.heightPixels
        // For example, a 1080-pixel-wide screen gives 324 pixels of padding on each edge. Passing
        // the width and height explicitly lets the camera update be built before the map view has
        // been laid out.
        val padding = (width * 0.30).toInt() // offset from edges of the map, 30% of screen width

        val cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding)

        mMap!!.animateCamera(cu)



        // My-location display is enabled only when fine location is already granted; otherwise a
        // request is made and the blue dot stays off for this map session.
        if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    )
            ) {

                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION
                )
            } else {

                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
        } else {
            mMap!!.isMyLocationEnabled = true
        }


        // "driving" is passed on as the travel mode of the directions request.
        this.build_retrofit_and_get_response("driving")

        // Cancelling first means at most one read-status post from this activity is running at a
        // time.
        if (updateNotificationAsync != null)
            updateNotificationAsync!!.cancel(true)
        updateNotificationAsync = UpdateNotificationAsyncTask()
        updateNotificationAsync!!.execute("")


    }


    /**
     * As an inner class the task keeps a reference to the activity, which it needs for
     * preferences, the bean and the Toast.
     */
    @SuppressLint("StaticFieldLeak")
    inner class UpdateNotificationAsyncTask : AsyncTask<String, Void, String>() {

        /**
         * Posts the incident id with read set to true, using the stored auth token. "-1" is the
         * sentinel result: it is returned when any step throws, including the post itself.
         */
        override fun doInBackground(vararg params: String?): String {
            var returnString = "-1"
            try {
                val url = CommonApiConfig.updateNotificationStatus()
                val userAuthToken = myPreferences!!.userAuthToken


                val requestBody = CommonApiConfig.getRequestBody()
                        .addFormDataPart("id", "" + videoBean!!.id_incident)
                        .addFormDataPart("read", true.toString()).build()

                returnString = CommonApiConfig.postData(url, userAuthToken, requestBody)


            } catch (e: Exception) {

            }

            return returnString
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            Log.e("TAG", "MyBroadCastsAsyncTask" + result)

            try {
                // "-1" and empty results are ignored. Otherwise the body must be JSON holding a
                // "summary" object, and its "id" picks the action: "1" does nothing, and "10"
                // shows the description and then clears the session. Any parse failure is
                // swallowed.
                if (result!!.equals("-1", true) || result.equals("", true)) {

                } else {
                    val jsonObject = JSONObject(result)

                    val id = jsonObject.getJSONObject("summary").getString("id")

                    if (id.equals("1", true)) {


                    } else if (id.equals("10", true)) {
                        try {
                            Toast.makeText(
                                    this@NavigationActivity,
                                    jsonObject.getJSONObject("summary").getString("description"),
                                    Toast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {

                        }

                        // Runs even if the Toast failed, so a "10" reply always logs the user out
                        // and returns to the launcher.
                        setEmptyData(myPreferences!!)
                    }
                }

            } catch (e: Exception) {

            }
        }
    }


    /**
     * Builds a Retrofit client for the directions service on every call, then asks for metric
     * distance and duration between origin and dest. Both points are formatted as "lat,lng", for
     * example "12.97,77.59".
     */
    private fun build_retrofit_and_get_response(type: String) {
        val url = System.getProperty("cyvazo.directions.url", "https://maps.googleapis.com/maps/")
        val retrofit = Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create()).build()
        val service = retrofit.create(RetrofitMaps::class.java)

        val call = service.getDistanceDuration(
                myPreferences!!.googleMapsApiKey,
                "metric",
                origin!!.latitude.toString() + "," + origin!!.longitude,
                dest!!.latitude.toString() + "," + dest!!.longitude,
                type
        )


        // enqueue runs the request in the background; both callbacks move their view work onto the
        // UI thread through runOnUiThread.
        call.enqueue(object : Callback<Example> {
            override fun onResponse(response: Response<Example>, retrofit: Retrofit) {



                runOnUiThread {

                    Log.e("TAG", "runOnUiThread:" + response)
                    try {

                        // The route panel is hidden first and shown again only after a polyline
                        // has been drawn, so an empty or failed response leaves it hidden.
                        findViewById<View>(R.id.line_maps).visibility = View.GONE


                        // Removing the previous polyline keeps repeated responses from stacking
                        // routes on the map.
                        if (line != null)
                            line!!.remove()
                        // Zero routes means the service found no path, so only the message is
                        // shown.
                        if (response.body().routes.size == 0) {

                            Toast.makeText(applicationContext, "Unable to get the route map", 4000).show()

                            findViewById<View>(R.id.line_maps).visibility = View.GONE


                        } else {


                            (0 until response.body().routes.size).forEach { i ->


                                val distance =
                                        response.body().routes[i].legs[0].distance!!.text
                                val time =
                                        response.body().routes[i].legs[0].duration!!.text

                                (findViewById(R.id.distanceTime_2) as TextView).text =
                                        " ($distance)"
                                (findViewById(R.id.distanceTime) as TextView).text = "" + time

                                Log.d("onResponse", "There is an error--->$distance")
                                Log.d("onResponse", "There is an error--->$time")


                                // The polyline is always built from the first route's overview
                                // points, whichever index the loop is on.
                                val encodedString =
                                        response.body().routes[0].overviewPolyline!!.points
                                val list =
                                        decodePoly(encodedString!!)
                                // Each polyline added here replaces the reference in `line`, so
                                // the next response can remove it.
                                line = mMap!!.addPolyline(
                                        PolylineOptions()
                                                .addAll(list)
                                                .width(20f)
                                                .color(Color.RED)
                                                .geodesic(true)
                                )

                                findViewById<View>(R.id.line_maps).visibility = View.VISIBLE


                            }
                        }
                    } catch (e: Exception) {
                        // Any missing field, such as a null distance or polyline, lands here and
                        // hides the panel with the same message as the empty case.
                        Log.d("onResponse", "There is an error")
                        e.printStackTrace()

                        Toast.makeText(applicationContext, "Unable to get the route map", 4000).show()

                        findViewById<View>(R.id.line_maps).visibility = View.GONE


                    }

                }
            }

            // On a network or conversion failure the panel stays hidden; only a log entry records
            // the cause.
            override fun onFailure(t: Throwable) {
                Log.d("onFailure", t.toString())


                runOnUiThread {
                    findViewById<View>(R.id.line_maps).visibility = View.GONE

                }

            }
        })
    }


    // Decodes an encoded polyline string into its list of points
    fun decodePoly(encoded: String): List<LatLng> {

        // Implements the encoded polyline format. Each coordinate is a signed delta from the
        // previous point, so lat and lng accumulate across the loop instead of being reset.
        val poly = arrayListOf<LatLng>()
        var index = 0
        val len = encoded.length
        var lat = 0
        var lng = 0

        while (index < len) {
            var b: Int
            var shift = 0
            var result = 0
            do {
                // Each character, minus 63, carries 5 data bits plus a continuation bit (0x20);
                // the chunks are joined least significant first. For example, '?' (63) gives 0
                // with no continuation, which is a delta of 0.
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            // The lowest bit holds the sign: an odd value is negative. For example, 3 gives (3 shr
            // 1).inv() = -2, and 4 gives 2.
            val dlat = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lat += dlat

            // Longitude follows latitude for every point, so an encoded string must contain whole
            // pairs. Otherwise index runs past len inside the loop and throws.
            shift = 0
            result = 0
            do {
                b = encoded[index++].toInt() - 63
                result = result or (b and 0x1f shl shift)
                shift += 5
            } while (b >= 0x20)
            val dlng = if (result and 1 != 0) (result shr 1).inv() else result shr 1
            lng += dlng

            // Values are stored in units of 1e-5 degrees. For example, an accumulated 3850000
            // becomes 38.5.
            val p = LatLng(lat.toDouble() / 1E5, lng.toDouble() / 1E5)
            poly.add(p)
        }

        return poly
    }


    /**
     * The error dialog is shown only when the user can fix the problem and the activity is still
     * alive, since showing a dialog on a finishing activity would fail. The result is false in
     * every non-success case.
     */
    private fun isGooglePlayServicesAvailable(): Boolean {
        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val status = googleApiAvailability.isGooglePlayServicesAvailable(this)
        if (status != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(status) && !isDestroyed && !isFinishing)
                googleApiAvailability.getErrorDialog(this, status, 0).show()
            return false
        } else {
            return true
        }
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it requests the
     * permission and returns false, so the result reflects the state before the user answers.
     */
    fun checkLocationPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(
                        this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION
                ) !== PackageManager.PERMISSION_GRANTED
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                            this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION
                    )
            ) {

                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION
                )

            } else {

                ActivityCompat.requestPermissions(
                        this,
                        arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION),
                        MY_PERMISSIONS_REQUEST_LOCATION
                )
            }
            return false
        } else {

            return true
        }
    }


    /**
     * Clears the stored identity and token fields, then restarts at LauncherActivity in a new task
     * with the old task cleared, and finishes this screen.
     */
    private fun setEmptyData(myPreferences: MyPreferences?) {
        try {

            myPreferences?.userId = ""
            myPreferences?.userAuthToken = ""
            myPreferences?.userMobileNumber = ""
            myPreferences?.userEmailId = ""
            myPreferences?.userFirstName = ""
            myPreferences?.userLastName = ""


            val intent = Intent(this@NavigationActivity, LauncherActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        } catch (e: Exception) {

        }
    }


    /**
     * Removes markers and polylines from the map. If the map never became ready, mMap is still
     * null, and the resulting exception is caught.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            Log.e("Clearing", "Maps")
            mMap!!.clear()
        }catch (e:Exception){

        }

    }


}
