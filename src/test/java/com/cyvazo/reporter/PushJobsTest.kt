/*
 * Feeds pushes to FirebaseCloudReceiver as the messaging service would and checks what the user
 * gets. With the app in front, an incident push starts a dialog screen showing title, location and
 * time, whose Read button opens NavigationActivity with the incident and finishes the screen.
 * Behind, each incident gets its own notification, whose tap opens NavigationActivity, or
 * LauncherActivity when GPS is off. Nothing is shown for a push without body, incident key or
 * location, nor behind without a logged-in user, and a second push closes an open dialog screen
 * and starts a new one.
 */
package com.cyvazo.reporter

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.activity.DialogNotificationActivity
import com.cyvazo.capture.activity.INCIDENT
import com.cyvazo.capture.activity.LauncherActivity
import com.cyvazo.capture.activity.NavigationActivity
import com.cyvazo.capture.activity.appInFront
import com.cyvazo.capture.activity.gps
import com.cyvazo.capture.activity.logInAsDemo
import com.cyvazo.capture.bean.VideoBeanN
import com.cyvazo.capture.utils.CommonApiConfig
import com.google.firebase.messaging.RemoteMessage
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
import org.robolectric.shadows.ShadowDialog
import com.cyvazo.capture.R as AppR

@RunWith(RobolectricTestRunner::class)
class PushJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications get() = shadowOf(manager)

    @Before
    fun setUp() {
        TestServer.fresh()
    }

    /** Delivers a push to the receiver as the push service does. */
    private fun push(data: Map<String, String> = mapOf("incident" to INCIDENT), body: String? = "Warehouse fire") =
            Robolectric.setupService(FirebaseCloudReceiver::class.java).onMessageReceived(RemoteMessage("1029384756", data, "New incident", body))

    private fun className(intent: Intent?) = intent?.component?.className

    /**
     * The intent inside the notification's PendingIntent, which is what a tap would start.
     */
    private fun tapOf(notification: Notification) = shadowOf(notification.contentIntent).savedIntent

    @Test
    fun pushInFrontShowsDialogWhoseReadOpensNavigation() {
        logInAsDemo()
        appInFront(true)
        push()
        // The receiver only requests the activity; AppRun.start brings it up so its dialog can be
        // inspected.
        val dialogScreen = AppRun.start(shadowOf(app).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        // The time line is built with the same getFormattedDate helper, so the check does not
        // depend on the date pattern.
        assertEquals(listOf("Title: Warehouse fire", "Location: Osthafen, Berlin", "Time: " + CommonApiConfig.getFormattedDate(1789600000000)),
                listOf(AppR.id.alertDetailsTitle, AppR.id.alertDetailsLocation, AppR.id.alertDetailsTim).map { dialog.findViewById<TextView>(it).text.toString() })
        dialog.findViewById<View>(AppR.id.buttonRead).performClick()
        val read = shadowOf(dialogScreen).nextStartedActivity
        assertEquals(NavigationActivity::class.java.name, className(read))
        assertEquals(301, read.getParcelableExtra<VideoBeanN>("bean")!!.id_incident)
        // Read finishes the dialog screen, and while in front no notification is posted.
        assertTrue(dialogScreen.isFinishing)
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun pushBehindPostsNotificationWhoseTapOpensNavigationOrLauncher() {
        appInFront(false)
        push()
        assertTrue("no notification without a logged-in user", notifications.allNotifications.isEmpty())

        logInAsDemo()
        // GPS on makes the tap open NavigationActivity; the last push below repeats this with GPS
        // off.
        gps(true)
        push()
        val posted = notifications.allNotifications.single()
        assertEquals(listOf("Warehouse fire", "Osthafen, Berlin"), listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).map { posted.extras.getCharSequence(it).toString() })
        val tap = tapOf(posted)
        assertEquals(NavigationActivity::class.java.name, className(tap))
        assertEquals(301, tap.getParcelableExtra<VideoBeanN>("bean")!!.id_incident)
        // Posting a notification behind starts no activity by itself.
        assertNull(shadowOf(app).nextStartedActivity)

        // a second incident gets its own notification, whose tap opens that incident
        Thread.sleep(2)
        // Only the incident id differs, and both notifications stay posted afterwards.
        push(data = mapOf("incident" to INCIDENT.replace("\"id\":301", "\"id\":302")))
        // Ids are sorted so the check does not rely on the order the manager lists notifications.
        assertEquals(listOf(301, 302), notifications.allNotifications.map { tapOf(it).getParcelableExtra<VideoBeanN>("bean")!!.id_incident }.sorted())

        // Clearing earlier notifications lets single() see only the one posted with GPS off.
        manager.cancelAll()
        gps(false)
        push()
        assertEquals(LauncherActivity::class.java.name, className(tapOf(notifications.allNotifications.single())))
    }

    @Test
    fun pushesThatShowNothingAndSecondPushReplacesOpenDialog() {
        logInAsDemo()
        // The dialog screen itself is in front here, which is what the replacement check at the
        // end needs.
        appInFront(true, DialogNotificationActivity::class.java)
        push(body = null)
        push(data = mapOf("other" to INCIDENT))
        // An incident carrying only id and title has no location to show.
        push(data = mapOf("incident" to """{"id":9,"title":"No place"}"""))
        assertNull("no body, no incident or no position: nothing shown", shadowOf(app).nextStartedActivity)
        assertTrue(notifications.allNotifications.isEmpty())

        push()
        val first = AppRun.start(shadowOf(app).nextStartedActivity)
        push()
        // Idles the main looper so work the second push posted there has run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue("the open dialog closes", first.isFinishing)
        assertEquals(DialogNotificationActivity::class.java.name, className(shadowOf(app).nextStartedActivity))
    }
}
