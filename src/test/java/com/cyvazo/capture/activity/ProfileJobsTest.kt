/*
 * Tests the profile and RTMP settings screens against TestServer after a real login. openProfile
 * runs the login, waits for the dashboard to store the country name, then builds ProfileActivity
 * from the avatar's start-for-result intent. Tests then click views and check MyPreferences, the
 * server's session data read directly through sessionUser, started services and activities, toasts
 * and the clipboard. TestServer.stop() is used to make the screen's server calls fail.
 */
package com.cyvazo.capture.activity

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.ToggleButton
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.utils.LocationService
import com.cyvazo.capture.utils.MyPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The profile and RTMP settings screens, reached from the dashboard's avatar after a login. */
@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access; tests compare values that the screens wrote through the same
     * instance.
     */
    private val prefs get() = MyPreferences.instance(app)

    @Before
    fun setUp() {
        TestServer.fresh()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /** Logs in as demo, lets the dashboard settle and opens Profile from its avatar. */
    private fun openProfile(): ProfileActivity {
        // AppRun.start builds the activity from the intent; AppRun.follow later builds the next
        // one it started.
        val login = AppRun.start(Intent(app, LoginActivity::class.java))
        AccountSteps.typeLogin(login, "demo", "demo1234")
        // Login starts the dashboard only after its server round trip, so follow must not run
        // before an intent is queued.
        TestServer.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        val dash = AppRun.follow(login) as DashBoardActivity
        // The profile's location line ends with this country, as "@demo,Germany" shows, so Profile
        // must not open before the dashboard has stored fc_countryName.
        TestServer.waitFor { prefs.fc_countryName != "" }
        dash.findViewById<View>(R.id.user_account).performClick()
        // The avatar uses startActivityForResult, so its intent is taken from
        // nextStartedActivityForResult, not nextStartedActivity.
        return AppRun.start(shadowOf(dash).nextStartedActivityForResult.intent) as ProfileActivity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun toggle(activity: Activity, id: Int) = activity.findViewById<ToggleButton>(id)

    private fun sessionUser(token: String): JSONObject {
        // Calls the session check directly with only the X-Auth-Token header; an error status
        // makes inputStream throw, which fails the test.
        val c = URL(System.getProperty("cyvazo.api.host") + "/user/isSessionValid").openConnection() as HttpURLConnection
        c.setRequestProperty("X-Auth-Token", token)
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun profileShowsTheUserSavesTogglesAndOpensRtmpSettings() {
        val profile = openProfile()
        assertEquals("Dana Moss", text(profile, R.id.textView_userName))
        assertEquals("@demo,Germany", text(profile, R.id.textView_location))
        assertEquals("V 1.0 (1)", text(profile, R.id.textView_version))
        assertNotNull(profile.findViewById<ImageView>(R.id.imageView_profile).drawable)

        // Both preferences read true after one click each.
        profile.findViewById<View>(R.id.toggle_btn_launch_camera).performClick()
        assertTrue(prefs.cameraToggle)
        // Clicking the label, not the toggle itself, changes both the preference and the toggle's
        // checked state.
        profile.findViewById<View>(R.id.textView_restrict_call).performClick()
        assertTrue(prefs.callRestrictToggle)
        assertTrue(toggle(profile, R.id.toggle_btn_restrict_call).isChecked)

        // Clears earlier service starts, so the next stopped and started services are the ones
        // this toggle caused.
        shadowOf(app).clearStartedServices()
        val notifications = toggle(profile, R.id.toggle_btn_launch_notification)
        assertTrue(notifications.isChecked)
        notifications.performClick()
        // The stored status turns false only once the server save succeeds (a failed save leaves
        // it true, see below), so it is polled.
        TestServer.waitFor { !prefs.notificationStatus }
        assertFalse(notifications.isChecked)
        // The server's user record now has notification false, and LocationService was stopped and
        // then started again.
        assertFalse(sessionUser(prefs.userAuthToken).getJSONObject("data").getJSONObject("user").getBoolean("notification"))
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        profile.findViewById<View>(R.id.textView_rtmpUrlAct).performClick()
        assertEquals(RtmpActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutAfterConfirmEndsTheSessionAndOpensLogin() {
        val profile = openProfile()
        // Kept before logout, since logout empties the stored token.
        val token = prefs.userAuthToken
        profile.findViewById<View>(R.id.textView_logout).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Logout finishes only after its server call, so isFinishing is polled.
        TestServer.waitFor { profile.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(profile).nextStartedActivity.component!!.className)
        assertEquals("", prefs.userId)
        assertEquals("", prefs.userAuthToken)
        // The old token is sent again after logout; the answer carries a summary object with id
        // "10".
        assertEquals("10", sessionUser(token).getJSONObject("summary").getString("id"))
    }

    @Test
    fun refusedLogoutKeepsTheSessionAndAFailedNotificationsSaveIsReverted() {
        val profile = openProfile()
        profile.findViewById<View>(R.id.textView_logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertFalse(profile.isFinishing)
        assertNotEquals("", prefs.userAuthToken)

        // With the server stopped, the notifications save cannot reach it.
        TestServer.stop()
        val notifications = toggle(profile, R.id.toggle_btn_launch_notification)
        notifications.performClick()
        // The toggle flips on click and flips back once the save fails, so waiting for it to read
        // checked again catches the revert.
        TestServer.waitFor { notifications.isChecked }
        assertTrue(prefs.notificationStatus)
        assertEquals("Please try again later", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun featuresOffDisableTheRtmpRowAndCameraToggle() {
        val profile = openProfile()
        // The flags are read when a ProfileActivity is created: the open one keeps its RTMP row
        // enabled, while a new one disables the row and both camera controls.
        prefs.enableRTMP = false
        prefs.enableBroadCast = false
        val again = AppRun.start(Intent(app, ProfileActivity::class.java))
        assertTrue(profile.findViewById<View>(R.id.textView_rtmpUrlAct).isEnabled)
        assertFalse(again.findViewById<View>(R.id.textView_rtmpUrlAct).isEnabled)
        assertFalse(again.findViewById<View>(R.id.toggle_btn_launch_camera).isEnabled)
        assertFalse(again.findViewById<View>(R.id.textView_launch_camera).isEnabled)
    }

    @Test
    fun rtmpSettingsShowCopyAndResetTheStreamKey() {
        val profile = openProfile()
        profile.findViewById<View>(R.id.textView_rtmpUrlAct).performClick()
        // RtmpActivity is started with plain startActivity, unlike Profile.
        val rtmp = AppRun.start(shadowOf(profile).nextStartedActivity) as RtmpActivity
        // The key is loaded from the server, so the wait ends when it shows.
        TestServer.waitFor { text(rtmp, R.id.textView_stream_key) == "demo-7f3a9c2e" }
        assertEquals("rtmp://127.0.0.1:1935/live", text(rtmp, R.id.textView_rtmp_url))

        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Each tap copies the shown value as the clipboard's first item, replacing the earlier
        // clip.
        rtmp.findViewById<View>(R.id.textView_rtmp_url).performClick()
        assertEquals("rtmp://127.0.0.1:1935/live", clipboard.primaryClip!!.getItemAt(0).text.toString())
        rtmp.findViewById<View>(R.id.textView_stream_key).performClick()
        assertEquals("demo-7f3a9c2e", clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Reset asks the server for a new key: it differs from the old one, keeps the demo-
        // prefix, and the toast confirms it.
        rtmp.findViewById<View>(R.id.btn_reset).performClick()
        TestServer.waitFor { text(rtmp, R.id.textView_stream_key) != "demo-7f3a9c2e" }
        assertTrue(text(rtmp, R.id.textView_stream_key).startsWith("demo-"))
        assertEquals("successfully reset", ShadowToast.getTextOfLatestToast())
    }
}
