/*
 * Signs users in through LoginActivity against a freshly reset test server, then follows into
 * DashBoardActivity. The tests check list paging, refresh, the type filter, empty states, opening
 * items, search, notifications, the licence banner, and the screens started for a result. Each
 * user name selects different seeded data: press for paging, quiet for the empty case, field for
 * the licence banner and demo for the rest. login waits until the list has rows or the empty view
 * shows before a test goes on. api posts straight to the API host with the app's stored token,
 * acting as another device, so only the app's own reload can show those changes.
 */
package com.cyvazo.capture.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.graphics.drawable.VectorDrawableCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.exoplayer.ExoPlayerActivity
import com.cyvazo.capture.utils.MyPreferences
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL

/** The dashboard's jobs, from a login against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.fresh()
        // Location permissions are granted before any screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun login(user: String): DashBoardActivity {
        val login = AppRun.start(Intent(app, LoginActivity::class.java))
        // Every seeded user's password is the user name followed by 1234.
        AccountSteps.typeLogin(login, user, user + "1234")
        TestServer.waitFor { shadowOf(login).peekNextStartedActivity() != null }
        // AppRun.follow launches the intent the login queued, yielding the live dashboard.
        val dash = AppRun.follow(login) as DashBoardActivity
        // Waits for either rows or the empty view, so login works for users with and without
        // broadcasts.
        TestServer.waitFor { count(dash) > 0 || shown(dash, R.id.constraint_layout_empty_body) }
        return dash
    }

    private fun list(dash: Activity) = dash.findViewById<RecyclerView>(R.id.recycler_view)

    private fun count(dash: Activity) = list(dash).adapter!!.itemCount

    /** The row showing [title], scrolled into view. */
    private fun row(dash: Activity, title: String): View {
        // Scrolls to each position in turn and waits for its holder, since RecyclerView binds only
        // rows near the visible window. Returns the first row with the title, or throws after the
        // last.
        for (p in 0 until count(dash)) {
            list(dash).scrollToPosition(p)
            TestServer.waitFor { list(dash).findViewHolderForAdapterPosition(p) != null }
            val view = list(dash).findViewHolderForAdapterPosition(p)!!.itemView
            if (view.findViewById<TextView>(R.id.usernameText).text == title) return view
        }
        throw AssertionError("no row $title")
    }

    /** Titles of the rows laid out, top first. */
    private fun titles(dash: Activity) = (0 until list(dash).childCount).map {
        // Only rows currently laid out as children are read, so callers scroll to the top first
        // when they need the newest.
        list(dash).getChildAt(it).findViewById<TextView>(R.id.usernameText).text.toString()
    }

    private fun api(path: String, form: String? = null): JSONObject {
        // The base URL is read from the cyvazo.api.host system property, and the request sends the
        // app's stored token.
        val c = URL(System.getProperty("cyvazo.api.host") + "/" + path).openConnection() as HttpURLConnection
        c.setRequestProperty("X-Auth-Token", MyPreferences.instance(app).userAuthToken)
        // Writing a body makes HttpURLConnection send a POST; without a form the request is a GET.
        if (form != null) {
            c.doOutput = true
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        // Reads the whole reply as one JSON object; an error status makes inputStream throw and
        // fails the test.
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Another device of the same user adds a broadcast newer than every seeded one. */
    private fun addBroadcast(title: String) = api("broadcasts/start",
            "title=$title&description=New&videoType=UPLOAD_THUMBNAIL&startTime=4102444800000&endTime=4102444800000&sourceFileName=seed/photo-harbour.png")

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun listShowsFirstPageLoadsTheNextAtTheEndAndRefreshes() {
        val dash = login("press")
        // press's first page holds ten rows, newest first.
        assertEquals(10, count(dash))
        assertEquals("Press photo 1", titles(dash)[0])

        // Scrolling to the last row loads the next page, which adds one row for this user.
        list(dash).scrollToPosition(9)
        TestServer.waitFor { count(dash) == 11 }

        addBroadcast("Late edition")
        val swipe = dash.findViewById<SwipeRefreshLayout>(R.id.swipe_layout)
        // The refresh listener is private, so it is read by reflection and called directly, with
        // isRefreshing set first as a swipe would set it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        swipe.isRefreshing = true
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        list(dash).scrollToPosition(0)
        // Waits for the new title at the top and for the refreshing indicator to turn off.
        TestServer.waitFor { titles(dash).firstOrNull() == "Late edition" && !swipe.isRefreshing }
    }

    @Test
    fun filterRefetchesByType() {
        val dash = login("demo")
        dash.findViewById<View>(R.id.imageView_filter).performClick()
        assertTrue(shown(dash, R.id.view_filter))

        // Each filter must show only its own type, two rows each for demo, in the order listed.
        val expected = mapOf(R.id.textView_photo to listOf("Market square", "Harbour at dawn"),
                R.id.textView_video to listOf("Council meeting", "Bridge works"),
                R.id.textView_audio to listOf("Night radio", "Mayor interview"))
        for ((filter, rows) in expected) {
            dash.findViewById<View>(filter).performClick()
            TestServer.waitFor { titles(dash) == rows }
        }
        // The filter label shows the last choice, audio.
        assertEquals("Audios", text(dash, R.id.textView_filter_by))

        // Tapping the label clears the filter: all six rows return and the label is hidden.
        dash.findViewById<View>(R.id.textView_filter_by).performClick()
        TestServer.waitFor { count(dash) == 6 }
        assertEquals(View.INVISIBLE, dash.findViewById<View>(R.id.textView_filter_by).visibility)
    }

    @Test
    fun emptyListShowsItsTextOnOpenAndFilterAndUserWithoutNotificationsOrLicenceWarningSeesNeither() {
        val dash = login("quiet")
        // quiet has no broadcasts, so the list is hidden and the general empty text shows.
        assertEquals("Looks like you have no broadcast", text(dash, R.id.textView_empty))
        assertFalse(shown(dash, R.id.swipe_layout))
        dash.findViewById<View>(R.id.textView_video).performClick()
        // Filtering keeps the empty view but names the chosen type in its text.
        TestServer.waitFor { text(dash, R.id.textView_empty) == "Looks like you have no video" }
        assertTrue(shown(dash, R.id.constraint_layout_empty_body))

        // This user has notifications off and no licence warning, so the bell, its count and the
        // banner all stay hidden.
        assertFalse(shown(dash, R.id.imageView_Notifications))
        assertFalse(shown(dash, R.id.notificationsCount))
        assertFalse(shown(dash, R.id.expires_banner))
    }

    @Test
    fun openingItemsShowsPhotoViewerAndPlayer() {
        val dash = login("demo")
        row(dash, "Market square").performClick()
        val photo = AppRun.start(shadowOf(dash).nextStartedActivity)
        // A photo row opens PhotoViewerActivity, whose image must be loaded and whose info dialog
        // shows the item's title and details.
        assertTrue(photo is PhotoViewerActivity)
        assertNotNull(photo.findViewById<ImageView>(R.id.imageView_photoViewer).drawable)
        photo.findViewById<View>(R.id.imageView_info).performClick()
        val info = ShadowDialog.getLatestDialog()
        assertEquals("Market square", info.findViewById<TextView>(R.id.textView_title).text.toString())
        assertEquals("Crowd at the market", info.findViewById<TextView>(R.id.textView_details).text.toString())

        row(dash, "Council meeting").performClick()
        val started = shadowOf(dash).nextStartedActivity
        val player = AppRun.start(started)
        assertTrue(player is ExoPlayerActivity)
        // A video row opens the player with the file's URL as data and the item's metadata on
        // screen.
        assertTrue(started.data.toString().endsWith("/seed/live-council.mp4"))
        assertEquals("Council meeting", text(player, R.id.textView_player_title))
        assertEquals("Live from the town hall", text(player, R.id.textView_player_description))
        assertEquals("Resolution: 480", text(player, R.id.textView_player_resolution))
        assertEquals("Bitrate: 1 Mbps", text(player, R.id.textView_player_bitrate))

        row(dash, "Night radio").performClick()
        val audio = shadowOf(dash).nextStartedActivity
        // An audio row also goes to ExoPlayerActivity; only its intent is checked.
        assertEquals(ExoPlayerActivity::class.java.name, audio.component!!.className)
        assertTrue(audio.data.toString().endsWith("/seed/live-radio.mp3"))
    }

    @Test
    fun searchFindsMyBroadcastAndOpensIt() {
        val dash = login("demo")
        dash.findViewById<View>(R.id.imageView_search).performClick()
        val search = AppRun.start(shadowOf(dash).nextStartedActivity)
        val field = search.findViewById<EditText>(R.id.editText_search)
        field.setText("crane")
        // Search runs on the editor's search action, not on typing.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val results = search.findViewById<ListView>(R.id.listView_search)
        TestServer.waitFor { results.adapter.count == 1 }
        assertEquals("Bridge works", results.adapter.getItem(0))

        // Tapping the result opens the player directly from the search screen, with the title
        // passed as an extra.
        results.performItemClick(null, 0, 0)
        val opened = shadowOf(search).nextStartedActivity
        assertEquals(ExoPlayerActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.data.toString().endsWith("/seed/clip-bridge.mp4"))
        assertEquals("Bridge works", opened.getStringExtra("title"))
    }

    @Test
    fun bellShowsUnreadCountAndOpensNotificationsWhereATapMarksRead() {
        val dash = login("demo")
        TestServer.waitFor { shown(dash, R.id.notificationsCount) }
        // demo starts with two unread notifications.
        assertEquals("2", text(dash, R.id.notificationsCount))

        dash.findViewById<View>(R.id.imageView_Notifications).performClick()
        // Opening the bell hides the count at once.
        assertFalse(shown(dash, R.id.notificationsCount))
        val intent = shadowOf(dash).nextStartedActivity
        // The notifications screen receives its API paths and the first page's JSON through
        // extras.
        assertTrue(intent.getStringExtra("notificationAPI")!!.endsWith("/location/getNotifications?"))
        assertTrue(intent.getStringExtra("updateNotificationStatus")!!.endsWith("/location/updateNotification"))
        assertTrue(intent.getStringExtra("jsonObject")!!.contains("Warehouse fire"))

        val screen = AppRun.start(intent) as NotificationsDataActivity
        val items = screen.findViewById<ListView>(R.id.listView_notifications)
        TestServer.waitFor { items.adapter.count == 3 }
        // Unread rows start with a bullet, and tapping a row drops it.
        assertEquals("\u25CF Warehouse fire\nOsthafen, Berlin", items.adapter.getItem(0))
        items.performItemClick(null, 0, 0)
        assertEquals("Warehouse fire\nOsthafen, Berlin", items.adapter.getItem(0))
        val navigation = shadowOf(screen).nextStartedActivity
        // The tap also opens NavigationActivity and marks the notification read on the server,
        // leaving one unread.
        assertEquals(NavigationActivity::class.java.name, navigation.component!!.className)
        TestServer.waitFor { api("location/getNotifications?pageNumber=0&size=10").getJSONObject("data").getInt("NumOfUnreadNotifications") == 1 }
    }

    @Test
    fun licenceAboutToExpireShowsTheBanner() {
        val dash = login("field")
        TestServer.waitFor { shown(dash, R.id.expires_banner) }
        // Either 11 or 12 days is accepted.
        assertTrue(text(dash, R.id.expires_text).matches(Regex("Licence Expire on 1[12] days")))
    }

    @Test
    fun goLiveAndAvatarOpenForResultAndOkResultsReload() {
        val dash = login("demo")
        dash.findViewById<View>(R.id.relative_layout_go_live).performClick()
        val live = shadowOf(dash).nextStartedActivityForResult
        assertEquals(CaptureActivity::class.java.name, live.intent.component!!.className)
        // Go live starts CaptureActivity for a result with request code 20 and comingFrom 1, the
        // value CaptureJobsTest uses for the dashboard.
        assertEquals(20, live.requestCode)
        assertEquals(1, live.intent.getIntExtra("comingFrom", 0))

        dash.findViewById<View>(R.id.user_account).performClick()
        val profile = shadowOf(dash).nextStartedActivityForResult
        assertEquals(ProfileActivity::class.java.name, profile.intent.component!!.className)
        // The avatar starts ProfileActivity for a result with request code 30.
        assertEquals(30, profile.requestCode)

        addBroadcast("Back from live")
        // An OK result for the live request reloads the list, so the broadcast added meanwhile
        // must appear at the top.
        shadowOf(dash).receiveResult(live.intent, Activity.RESULT_OK, null)
        list(dash).scrollToPosition(0)
        TestServer.waitFor { titles(dash).firstOrNull() == "Back from live" }

        val avatar = dash.findViewById<ImageView>(R.id.user_account)
        // The avatar starts as a vector drawable.
        assertTrue(avatar.drawable is VectorDrawableCompat)
        MyPreferences.instance(app).userProfileImage = MyPreferences.instance(app).companyLogo
        shadowOf(dash).receiveResult(profile.intent, Activity.RESULT_OK, null)
        // Once the profile image is set to the company logo and an OK profile result arrives, a
        // loaded non-vector drawable must replace the vector one.
        TestServer.waitFor { avatar.drawable != null && avatar.drawable !is VectorDrawableCompat }
    }
}
