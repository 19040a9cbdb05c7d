/*
 * Starts the app from its launcher intent under Robolectric and checks where the start leads: the
 * location permission request, the server's version check and update dialog, the stored-session
 * check, routing to login, capture, navigation or dashboard, and the offline screen. Helpers
 * imported from AccountSteps supply sign-in, in-place access to server data and the check on
 * queued intents; nextStarted().opens(...) checks the next queued activity. Each test begins from
 * a fresh server with both location permissions granted, and the test that needs a refusal revokes
 * them.
 */
package com.cyvazo.capture.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.activity.AccountSteps.app
import com.cyvazo.capture.activity.AccountSteps.assertAccountAwsAndFileFormats
import com.cyvazo.capture.activity.AccountSteps.nextStarted
import com.cyvazo.capture.activity.AccountSteps.opens
import com.cyvazo.capture.activity.AccountSteps.prefs
import com.cyvazo.capture.activity.AccountSteps.logOutOnServer
import com.cyvazo.capture.activity.AccountSteps.serverData
import com.cyvazo.capture.activity.AccountSteps.signIn
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.bean.VideoBeanN
import com.amazonaws.regions.Regions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The start from the launcher intent (permission, version check, session check, routing) and offline. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    /**
     * Both location permissions, passed as varargs to grant, deny and compare with the request.
     */
    private val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    @Before
    fun setUp() {
        TestServer.fresh()
        shadowOf(app).grantPermissions(*location)
    }

    /**
     * The launcher intent comes from the package manager, so the start follows the manifest's
     * launcher activity; extras lets a test add intent extras first.
     */
    private fun launch(extras: Intent.() -> Unit = {}) =
            AppRun.start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(extras))

    private fun updateDialog(): AlertDialog {
        // The dialog appears after the version request returns, so the latest dialog is polled
        // until it is showing.
        TestServer.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun locationPermissionDeniedClosesTheAppGrantedGoesOn() {
        shadowOf(app).denyPermissions(*location)
        val denied = launch()
        val asked = shadowOf(denied).lastRequestedPermission
        // The test answers with the same request code 23 and the same permissions.
        assertEquals(23, asked.requestCode)
        assertTrue(asked.requestedPermissions.toList().containsAll(location.toList()))
        // One DENIED result for each of the two permissions.
        denied.onRequestPermissionsResult(23, asked.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertTrue(denied.isFinishing)
        // follow returns the same activity when nothing new starts within the given wait, so no
        // next screen opened.
        assertSame(denied, AppRun.follow(denied, 1000))

        val granted = launch()
        assertEquals(23, shadowOf(granted).lastRequestedPermission.requestCode)
        shadowOf(app).clearNextStartedActivities() // the permission dialog's intent
        // The grant comes before the result callback, so any permission check the screen makes
        // agrees with the GRANTED results.
        shadowOf(app).grantPermissions(*location)
        granted.onRequestPermissionsResult(23, location, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        nextStarted().opens(LoginActivity::class.java)
    }

    @Test
    fun newServerVersionAsksForUpdateMandatoryLeavesOnlyTheStore() {
        val version = serverData("app")
        // serverData("app") is changed in place: raising version to "2.0" makes the next launch
        // see a newer version.
        version["version"] = "2.0"
        launch()
        val optional = updateDialog()
        assertEquals("App update is available. Do you want to update the app?",
                optional.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Positive on the optional dialog continues the normal start, which ends on LoginActivity
        // with no session.
        optional.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        nextStarted().opens(LoginActivity::class.java)

        // The same map is changed again, so the next launch sees a mandatory update.
        version["isMandatory"] = true
        val launcher = launch()
        val mandatory = updateDialog()
        // In the mandatory dialog only the negative button works; it opens the store listing and
        // finishes the launcher.
        assertFalse(mandatory.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        assertTrue(mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled)
        mandatory.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val store = nextStarted()
        assertEquals(listOf(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.cyvazo.reporter")), listOf(store.action, store.data))
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun expiredSessionShowsTheServerMessageAndOpensLogin() {
        // The session signIn made is ended on the server, so the stored token is no longer valid
        // at launch.
        logOutOnServer(signIn())
        launch()
        nextStarted().opens(LoginActivity::class.java)
        assertEquals("Your session has expired, please log in again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sessionOpensCaptureWithCameraToggleAndNavigationWithAnIncident() {
        signIn()
        prefs.cameraToggle = true
        launch()
        val capture = nextStarted()
        capture.opens(CaptureActivity::class.java)
        // A valid session with cameraToggle set goes to CaptureActivity with comingFrom 0; the -1
        // default would show a missing extra.
        assertEquals(0, capture.getIntExtra("comingFrom", -1))
        TestServer.waitFor { prefs.fc_lat.isNotEmpty() }

        // The incident extra is a JSON string with only id, title, location, lat and lon; the
        // start parses it into the VideoBeanN put under "bean".
        val incident = JSONObject().put("id", 301).put("title", "Warehouse fire").put("location", "Osthafen, Berlin")
                .put("lat", 52.5003).put("lon", 13.452)
        // With an incident extra the start goes to NavigationActivity instead of capture.
        launch { putExtra("incident", incident.toString()) }
        val navigation = nextStarted()
        navigation.opens(NavigationActivity::class.java)
        assertEquals("Warehouse fire", navigation.getParcelableExtra<VideoBeanN>("bean")!!.title_incident)
    }

    @Test
    fun storedSessionBringsBackTheAccountsAwsSettings() {
        signIn()
        // Placeholder values set before launch; assertAccountAwsAndFileFormats passes only if the
        // start replaces them and the format flags with the account's settings.
        AWSUtil.BUCKET_NAME = "before-login"
        AWSUtil.COGNITO_POOLID = "before-login"
        AWSUtil.AWSRegion = Regions.US_EAST_1
        // png turns true once the sign-in data is stored; waiting keeps that write from landing
        // after the flags are cleared below.
        TestServer.waitFor { prefs.png }
        prefs.apply { WMV = false; WAV = false; jpeg = false; png = false }
        launch()
        nextStarted().opens(DashBoardActivity::class.java)
        assertAccountAwsAndFileFormats()
    }

    @Test
    fun offlineStartShowsNoDataAndStartsNothing() {
        // No active network: the launcher must neither call the server nor start anything.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val launcher: Activity = launch()
        // follow returns the launcher itself when no next activity started within 1500.
        assertSame(launcher, AppRun.follow(launcher, 1500))
        assertEquals(View.VISIBLE, launcher.findViewById<View>(R.id.textView_noData).visibility)
        // No dialog at all, so no update dialog was shown.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(launcher.isFinishing)
    }
}
