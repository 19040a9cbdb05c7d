/*
 * Drives NavigationActivity under Robolectric against TestServer. The shared helpers log in, set
 * device state and read the server's unread count; then each test opens the screen with the
 * INCIDENT seed parsed into the "bean" extra, plus optional boolean flags. Control runs from the
 * stored user position in MyPreferences (fc_lat, fc_lng) and the session, through the route fetch,
 * to the map markers and polyline, the hand-off intent to the Google Maps app and the activity
 * started on back. The map is read only after the main looper has run the getMapAsync callback,
 * and started activities are read in the order the screen queued them.
 */
package com.cyvazo.capture.activity

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.Parcelable
import android.os.Process
import android.view.View
import android.widget.TextView
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Seed incident 301 of user demo (unread), as the push service delivers it in "incident". */
internal const val INCIDENT = """{"id":301,"adminId":11,"accountId":7,"title":"Warehouse fire","location":"Osthafen, Berlin",
    "lat":52.5003,"lon":13.452,"incidentTime":1789600000000,"createdAt":1789600060000,"updatedAt":1789600060000}"""

/**
 * A getter, so each use reads the current test's application rather than one captured once.
 */
private val app get() = RuntimeEnvironment.getApplication()

/** Logs in as demo through LoginActivity, whose config task decrypts the Maps key from config/keys. */
internal fun logInAsDemo(): MyPreferences {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    AccountSteps.typeLogin(login, "demo", "demo1234")
    val prefs = MyPreferences.instance(app)
    // Polls until the Maps key is stored; an empty key means the config task has not finished, so
    // the helper returns only after that task wrote it.
    TestServer.waitFor { prefs.googleMapsApiKey.isNotEmpty() }
    // Drops the activities queued during login, so a caller's nextStartedActivity sees only what
    // its own screen starts.
    shadowOf(app).clearNextStartedActivities()
    return prefs
}

/** The device's answer on this app's process and task: in front (top activity [top]) or cached. */
internal fun appInFront(front: Boolean, top: Class<*> = DashBoardActivity::class.java) {
    val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // A single process entry with this app's package name and pid; importance is FOREGROUND when
    // front is true, otherwise CACHED.
    shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo(app.packageName, Process.myPid(), arrayOf(app.packageName))
            .apply { importance = if (front) ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND else ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }))
    // One running task whose top activity is [top]; code asking for running tasks sees only this
    // one.
    shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, top) }))
}

/**
 * Switches only the GPS provider of the shadow LocationManager; other providers keep their state.
 */
internal fun gps(on: Boolean) =
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

/** The unread count on the server's notification list of the logged-in user. */
internal fun unread(prefs: MyPreferences) = JSONObject(CommonApiConfig.getResFromUrlOkHttpGetHeader(
        CommonApiConfig.getNotifications() + "pageNumber=0&size=10", prefs.userAuthToken)).getJSONObject("data").getInt("NumOfUnreadNotifications")

/**
 * Only the first test logs in; the others run with no session, and only the first expects a drawn
 * route.
 */
@RunWith(RobolectricTestRunner::class)
class NavigationJobsTest {

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    /** Opens the screen with the incident, as the launcher ("fromNotifications") or the dialog ("fromNotification") does. */
    private fun open(vararg flags: String): NavigationActivity {
        // Parsed from INCIDENT by the app's own parser and cast to Parcelable, so putExtra stores
        // it as a parcel under "bean".
        val intent = Intent(app, NavigationActivity::class.java)
                .putExtra("bean", CommonApiConfig.parseJsonIncident(JSONObject(INCIDENT)) as Parcelable)
        // Each flag name becomes a boolean extra set to true; with no flags the screen gets
        // neither, as in the no-session test.
        flags.forEach { intent.putExtra(it, true) }
        return AppRun.start(intent) as NavigationActivity
    }

    private fun mapIn(activity: NavigationActivity): GoogleMap {
        // getMapAsync delivers the map through the main looper, so idle() must run before map is
        // read; if the callback never fires, map!! throws and the test fails there.
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    // The tests take VISIBLE as the sign the route arrived and GONE as the sign it was refused.
    private fun routePanel(activity: Activity) = activity.findViewById<View>(R.id.line_maps).visibility

    @Test
    fun routeToIncidentThenMapsHandOffReadOnServerAndBackToDashboard() {
        val prefs = logInAsDemo()
        // The stored position is the route's start: 52.52, 13.405 becomes the first marker, the
        // polyline's first point and the saddr of the Maps hand-off.
        prefs.fc_lat = "52.52"
        prefs.fc_lng = "13.405"
        val nav = open("fromNotifications")
        // Waiting on the panel keeps the map assertions below from running before the route has
        // been handled.
        TestServer.waitFor { routePanel(nav) == View.VISIBLE }
        val map = mapIn(nav)
        val user = LatLng(52.52, 13.405)
        val incident = LatLng(52.5003, 13.452)
        // Markers come back in the order added: user first, incident second.
        assertEquals(listOf(user, incident), map.markers.map { it.position })
        // Name, destination label, distance and duration; the distance text keeps its leading
        // space and brackets.
        assertEquals(listOf("Warehouse fire", "To:Osthafen, Berlin", " (3.9 km)", "6 mins"),
                listOf(R.id.textView_EventName, R.id.locationTextTo, R.id.distanceTime_2, R.id.distanceTime).map { text(nav, it) })
        val line = map.polylines.single().points
        // Only the ends are checked; the points between them follow the route's path.
        assertEquals(listOf(user, incident), listOf(line.first(), line.last()))
        // The count is polled on the server, not read from the screen, until it reads 1.
        TestServer.waitFor { unread(prefs) == 1 }

        nav.findViewById<View>(R.id.start).performClick()
        val maps = shadowOf(nav).nextStartedActivity
        // The hand-off names the Maps activity by explicit component, with the stored position as
        // saddr and the incident's lat and lon as daddr.
        assertEquals(ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity"), maps.component)
        assertEquals("http://maps.google.com/maps?saddr=52.52,13.405&daddr=52.5003,13.452", maps.dataString)

        // Opened with fromNotifications, back starts DashBoardActivity and finishes this screen;
        // in the dialog case below, back only finishes.
        nav.onBackPressed()
        assertEquals(DashBoardActivity::class.java.name, shadowOf(nav).nextStartedActivity.component!!.className)
        assertTrue(nav.isFinishing)
    }

    @Test
    fun withoutSessionTheRouteIsRefusedAndTheReadPostLogsOut() {
        // No login runs in this test, so the route request goes out without a session.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        MyPreferences.instance(app).apply { fc_lat = "52.52"; fc_lng = "13.405" }
        val nav = open()
        // The refusal arrives from a background request, so the toast and isFinishing are polled
        // together.
        TestServer.waitFor { ShadowToast.showedToast("Unable to get the route map") && nav.isFinishing }
        assertEquals(View.GONE, routePanel(nav))
        assertTrue(mapIn(nav).polylines.isEmpty())
        // LauncherActivity is what the screen queues after the refused route and read post.
        assertEquals(LauncherActivity::class.java.name, shadowOf(nav).nextStartedActivity.component!!.className)
    }

    @Test
    fun fromDialogWithoutLocationGoesToLauncherAndMapsAndBackOnlyCloses() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // GPS off sends the screen down the location-off branch, which queues LauncherActivity.
        gps(false)
        val nav = open("fromNotification")
        // generateSequence pulls started intents until nextStartedActivity returns null; associate
        // keys them by class name, so a second start of the same class would replace the first.
        val started = generateSequence { shadowOf(nav).nextStartedActivity }.associate { it.component!!.className to it.dataString }
        // location off: back to the launcher; no stored position: straight to the maps app, no route asked
        assertEquals(mapOf(LauncherActivity::class.java.name to null,
                "com.google.android.maps.MapsActivity" to "http://maps.google.com/maps?saddr=,&daddr=52.5003,13.452"), started)
        // No markers: the screen went straight to the Maps app without asking for a route.
        assertTrue(mapIn(nav).markers.isEmpty())
        nav.onBackPressed()
        // Back in the dialog case starts nothing, unlike the launcher case.
        assertNull(shadowOf(nav).nextStartedActivity)
        assertTrue(nav.isFinishing)
    }

    @Test
    fun storedLatitudeWithoutLongitudeGoesStraightToTheMapsApp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Only latitude is stored, so saddr keeps its comma with an empty longitude: "52.52," then
        // daddr.
        MyPreferences.instance(app).fc_lat = "52.52"
        val nav = open("fromNotification")
        assertEquals("http://maps.google.com/maps?saddr=52.52,&daddr=52.5003,13.452", shadowOf(nav).nextStartedActivity.dataString)
        assertTrue(mapIn(nav).markers.isEmpty())
    }
}
