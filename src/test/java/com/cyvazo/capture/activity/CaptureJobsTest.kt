/*
 * Exercises CaptureActivity under Robolectric, with permissions granted and a session obtained by
 * posting the login form directly. The tests cover the mode and quality controls, camera gestures,
 * the broadcast start and stop round trip, the exit results, permission and session handling, and
 * the network-loss dialog. setUp must finish before the screen opens, because opening it fetches
 * the RTMP details with the stored token. capture waits until that fetch has replaced streamName's
 * default. Steps that post to the main looper are followed by idle, so queued UI work runs before
 * assertions. newestBroadcast reads the server's own record of the user's broadcasts for what the
 * screen cannot show.
 */
package com.cyvazo.capture.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.AsyncTask
import android.os.Looper
import android.os.SystemClock
import android.support.design.widget.TextInputLayout
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import net.lanvarel.nanoStream.streamer.NanostreamException
import net.lanvarel.nanoStream.streamer.VideoSettings
import net.lanvarel.nanoStream.streamer.nanoResults
import net.lanvarel.nanoStream.streamer.nanoStream
import net.lanvarel.nanoStream.streamer.nanoStreamSettings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

/**
 * The capture screen, starting a broadcast (refused by the streaming library's licence
 * check, then stopped on the server) and the network dialog, against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest {

    /**
     * A getter, so each test reaches the application Robolectric created for it.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Six permissions; the permission test expects the screen's request to hold exactly this set.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE)
    /**
     * Session id from setUp's login; newestBroadcast sends it as its header token.
     */
    private var token = ""

    @Before
    fun setUp() {
        TestServer.fresh()
        shadowOf(app).grantPermissions(*permissions)
        // Logged in: the session stored as LoginActivity stores it.
        token = JSONObject(CommonApiConfig.getResFromUrlOkHttpPost(CommonApiConfig.userAuth, CommonApiConfig.requestBody
                .addFormDataPart("loginId", "demo").addFormDataPart("password", "demo1234").addFormDataPart("userType", "USER")
                .addFormDataPart("deviceId", "d1").addFormDataPart("device", "AND").addFormDataPart("loginType", "CAPTURE").build()))
                .getJSONObject("data").getJSONObject("sessionDetails").getString("session_id")
        // Both the preferences and CommonApiConfig receive the token before any activity opens.
        MyPreferences.instance(app).userAuthToken = token
        CommonApiConfig.getInstance(token, true)
    }

    /** Opened as the dashboard (comingFrom=1, for a result) or the launcher (comingFrom=0) opens it. */
    private fun open(comingFrom: Int) =
            AppRun.start(Intent(app, CaptureActivity::class.java).putExtra("comingFrom", comingFrom)) as CaptureActivity

    /** Opened and ready: the RTMP URL has come from the server. */
    private fun capture(comingFrom: Int): CaptureActivity {
        // streamName starts at CommonApiConfig.STREAM_NAME and changes only when the server's
        // stream details are applied, so any other value means the screen is ready. The field is
        // private, so it is read by reflection.
        val a = open(comingFrom)
        TestServer.waitFor { field(a, "streamName") != CommonApiConfig.STREAM_NAME }
        return a
    }

    /**
     * Advances the main looper's clock by ms and runs whatever has become due; with the default of
     * 0 it runs only tasks already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun click(a: Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        // Runs the work the click posted before the caller asserts.
        idle()
    }

    private fun choose(a: Activity, spinner: Int, position: Int) {
        a.findViewById<Spinner>(spinner).setSelection(position)
        // Runs 100 ms of the main looper after setSelection, so the selection listener and the
        // screen's response to it have run before assertions.
        idle(100)
    }

    /**
     * getDeclaredField looks only at the target's own class, so a field declared in a superclass
     * is not found.
     */
    private fun field(target: Any, name: String): Any? =
            target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /** The user's newest broadcast as the server lists it. */
    private fun newestBroadcast(): JSONObject = JSONObject(CommonApiConfig.getResFromUrlOkHttpGetHeader(
            CommonApiConfig.getMyBroadCast() + "&pageNumber=1&size=1", token))
            .getJSONObject("data").getJSONArray("broadcasts").getJSONObject(0)

    /**
     * Labels of every item in the bitrate spinner's adapter, in adapter order.
     */
    private fun bitrates(a: Activity): List<String> = a.findViewById<Spinner>(R.id.spinner_bitrate).adapter
            .let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }

    /**
     * True once a toast with the text of the streaming library's invalid-licence exception has
     * been shown, which is how the refused start is detected.
     */
    private fun licenceRefused() = ShadowToast.showedToast(NanostreamException(nanoResults.N_LICENSE_INVALID).toString())

    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun setNetwork(network: NetworkInfo?) {
        // A null network means no connection. The changed value is followed by the connectivity
        // broadcast, which is what the screen is told through.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    private fun touch(a: Activity, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // A single-pointer event at (x, y), with down time and event time both now.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /** Two fingers moving apart from [from] to [to] pixels, as the preview's pinch. */
    private fun pinch(a: Activity, from: Float, to: Float) {
        // Two finger pointers with ids 0 and 1.
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        fun send(action: Int, n: Int, span: Float) {
            // The fingers sit symmetrically around x 160 at y 80. Pointer 0 is at 160 minus span/2
            // and pointer 1 at 160 plus span/2, so a span of 200 puts them at 60 and 260.
            val coords = Array(n) { MotionEvent.PointerCoords().apply { x = 160f + (it * 2 - 1) * span / 2; y = 80f } }
            val t = SystemClock.uptimeMillis()
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // Pointer index 1 shifted into the action's index bits, marking the second finger as the
        // one going down or up.
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1, from)
        send(MotionEvent.ACTION_POINTER_DOWN or second, 2, from)
        // Five moves spread evenly between the spans: from 200 to 500 they are 260, 320, 380, 440
        // and 500.
        for (k in 1..5) send(MotionEvent.ACTION_MOVE, 2, from + (to - from) * k / 5)
        // The second finger lifts before the first, mirroring the order they went down.
        send(MotionEvent.ACTION_POINTER_UP or second, 2, to)
        send(MotionEvent.ACTION_UP, 1, to)
    }

    private fun startBroadcast(a: CaptureActivity) {
        click(a, R.id.startLive)
        // Every start in these tests ends with the licence refusal, so the helper returns only
        // after the whole round trip.
        awaitRefusedAndStopped()
    }

    /** The licence refusal shown, the broadcast ended on the server and the stop's reply handled. */
    private fun awaitRefusedAndStopped() {
        // AsyncTask's shared pool, so the wait can also require that no task is still running.
        val tasks = AsyncTask.THREAD_POOL_EXECUTOR as ThreadPoolExecutor
        // Waits for all three together: the refusal toast, the server no longer listing the newest
        // broadcast as alive, and no AsyncTask running. Only then is the stop request's reply in.
        TestServer.waitFor { licenceRefused() && !newestBroadcast().getBoolean("isAlive") && tasks.activeCount == 0 }
        // Runs the main-looper work those tasks posted.
        idle()
    }

    @Test
    fun captureScreenModeResolutionBitrateAndInfo() {
        val a = capture(1)
        // A lambda, so each call reads the hint the current mode has set.
        val hint = { a.findViewById<TextInputLayout>(R.id.titleTIP).hint.toString() }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.surface).visibility)
        assertEquals("Enter Video Title", hint())
        assertEquals(Color.WHITE, a.findViewById<TextInputLayout>(R.id.titleTIP).defaultHintTextColor!!.defaultColor)

        click(a, R.id.audioSelection)
        // Audio mode hides the preview with GONE, while resolution and bitrate are hidden with
        // INVISIBLE and keep their space.
        assertEquals(View.GONE, a.findViewById<View>(R.id.surface).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.audioBroadcastContent).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.spinnerContent).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.spinner_bitrate_layout).visibility)
        assertEquals("Enter Audio Title", hint())

        click(a, R.id.videoSelection)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.surface).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.spinnerContent).visibility)
        assertEquals("Enter Video Title", hint())

        // Resolution position 1 and bitrate position 2 must read 720p and 1.5 Mbit/s in the info
        // dialog below.
        choose(a, R.id.spinnerResolution_, 1)
        choose(a, R.id.spinner_bitrate, 2)
        a.findViewById<EditText>(R.id.email).setText("Harbour fire")
        a.findViewById<EditText>(R.id.password).setText("Warehouse at pier 4")
        // The info icon shows only while live (unreachable: the licence is refused); it is tapped directly.
        click(a, R.id.info)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val v = dialog.window!!.decorView
        // The dialog heading follows the mode: Video Title after switching back to video.
        assertEquals("Video Title", text(v, R.id.textView_info))
        assertEquals("Harbour fire", text(v, R.id.textView_title))
        assertEquals("Warehouse at pier 4", text(v, R.id.textView_details))
        assertEquals("720p", text(v, R.id.textView_resolution))
        assertEquals("1.5 Mbit/s", text(v, R.id.textView_bitrate_value))
        v.findViewById<View>(R.id.imageView_close).performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun rules_resolutionSetsBitrateChoicesAndDefault() {
        val a = capture(0)
        // One row per resolution position: the bitrate choices it allows and the one selected by
        // default. labels[position] names the resolution and serves as each assertion's message.
        val expected = listOf(
                listOf("3 Mbit/s", "2.5 Mbit/s") to "3 Mbit/s",
                listOf("3 Mbit/s", "2.5 Mbit/s", "1.5 Mbit/s") to "2.5 Mbit/s",
                listOf("3 Mbit/s", "2.5 Mbit/s", "1.5 Mbit/s", "1.0 Mbit/s") to "1.5 Mbit/s",
                listOf("1.5 Mbit/s", "1.0 Mbit/s") to "1.0 Mbit/s",
                listOf("1.0 Mbit/s", "500 Kbit/s") to "500 Kbit/s",
                listOf("500 Kbit/s", "200 Kbit/s") to "200 Kbit/s")
        val labels = listOf("1080p", "720p", "480p", "360p", "288p", "144p")
        for ((position, choice) in expected.withIndex()) {
            choose(a, R.id.spinnerResolution_, position)
            assertEquals(labels[position], choice.first, bitrates(a))
            assertEquals(labels[position], choice.second, a.findViewById<Spinner>(R.id.spinner_bitrate).selectedItem)
            // Opens info on each pass and reads the latest dialog, so the values come from the
            // dialog just opened.
            click(a, R.id.info)
            val v = ShadowDialog.getLatestDialog().window!!.decorView
            assertEquals(labels[position], text(v, R.id.textView_resolution))
            assertEquals(labels[position], choice.second, text(v, R.id.textView_bitrate_value))
        }
    }

    @Test
    fun cameraFlipTorchZoomAndFocus() {
        val a = capture(1)
        // The start builds the gesture detectors and reads the zoom steps from the encoder, but the
        // licence refusal releases the encoder at once, so none is left for the camera controls: a
        // stand-in encoder (created as the app creates it, never initialised) takes its place.
        startBroadcast(a)
        val encoder = nanoStream(nanoStreamSettings().apply {
            setVideoSettings(VideoSettings()); setHaveVideo(true); setHaveAudio(true); setSendRtmp(true)
        })
        // Swapped into the private streamLib field, so the controls below act on an object the
        // test can inspect.
        CaptureActivity::class.java.getDeclaredField("streamLib").apply { isAccessible = true }.set(a, encoder)

        val flash = a.findViewById<ImageView>(R.id.flashCamera)
        // Kept to compare by identity: turning the torch on must replace this drawable, and
        // turning it off must restore this very object.
        val off = flash.drawable
        click(a, R.id.flashCamera)
        assertTrue(encoder.isTorchEnabled)
        assertTrue(flash.drawable !== off)

        // Spreads the fingers from 200 to 500 pixels apart; a growing span must raise the zoom
        // above zero.
        pinch(a, 200f, 500f)
        assertTrue("zoomed in", encoder.zoom > 0)

        touch(a, MotionEvent.ACTION_DOWN, 100f, 100f)
        // A quick tap sets a focus area without locking focus.
        touch(a, MotionEvent.ACTION_UP, 100f, 100f)
        assertNotNull(field(encoder, "focusArea"))
        assertEquals(false, field(encoder, "focusLocked"))
        touch(a, MotionEvent.ACTION_DOWN, 100f, 100f)
        // Holding for one second of looper time must lock focus, so the long press comes from a
        // delayed task on the main looper.
        idle(1000)
        assertEquals(true, field(encoder, "focusLocked"))
        touch(a, MotionEvent.ACTION_UP, 100f, 100f)

        click(a, R.id.rotateCamera)
        // The first press switches to the front camera.
        assertEquals(nanoStream.VideoSourceType.INTERNAL_FRONT, field(encoder, "facing"))
        click(a, R.id.flashCamera)
        assertFalse(encoder.isTorchEnabled)
        assertTrue(flash.drawable === off)
        // Only odd presses switch the camera.
        click(a, R.id.rotateCamera)
        assertEquals(nanoStream.VideoSourceType.INTERNAL_FRONT, field(encoder, "facing"))
    }

    @Test
    fun rules_touchSlidesHiddenPanelUpForThreeSeconds() {
        val a = capture(1)
        val panel = a.findViewById<View>(R.id.linearLayout)
        touch(a, MotionEvent.ACTION_DOWN, 160f, 100f)
        assertEquals(View.VISIBLE, panel.visibility)
        // 3.5 seconds, longer than the three-second hide, yet a panel that was already shown
        // stays.
        idle(3500)
        assertEquals("a shown panel stays", View.VISIBLE, panel.visibility)
        // As going live leaves it (unreachable: the licence is refused): hidden.
        panel.visibility = View.INVISIBLE
        touch(a, MotionEvent.ACTION_DOWN, 160f, 100f)
        assertEquals(View.VISIBLE, panel.visibility)
        // 3.1 seconds, just past three, returns the panel to invisible.
        idle(3100)
        assertEquals(View.INVISIBLE, panel.visibility)
    }

    @Test
    fun startBroadcastIsRefusedByTheLicenceAndStoppedOnTheServer() {
        val a = capture(1)
        // Both values come from the server's stream details.
        assertEquals("rtmp://127.0.0.1:1935/live", field(a, "serverUrl"))
        assertEquals("demo-7f3a9c2e", field(a, "streamName"))
        // Position 0 is 1080p, whose default bitrate of 3 Mbit/s appears in the server record
        // below.
        choose(a, R.id.spinnerResolution_, 0)
        a.findViewById<EditText>(R.id.email).setText("Harbour fire")
        a.findViewById<EditText>(R.id.password).setText("Warehouse at pier 4")
        // Clicks without idle, so the main looper does not handle the reply yet and the live
        // record can be read first.
        a.findViewById<View>(R.id.startLive).performClick()
        // Live on the server before the library is asked (the main looper has not run the reply yet).
        val end = System.currentTimeMillis() + 15000
        // Polls the server directly, sleeping 20 ms between reads, for up to 15 seconds of
        // wall-clock time.
        while (newestBroadcast().getString("title") != "Harbour fire" && System.currentTimeMillis() < end) Thread.sleep(20)
        val live = newestBroadcast()
        assertTrue(live.getBoolean("isAlive"))
        assertEquals("VIDEO", live.getString("videoType"))
        assertEquals("Warehouse at pier 4", live.getString("description"))
        // The resolution is stored as 1080, without the p of the spinner label.
        assertEquals("1080", live.getJSONObject("miscellaneous").getString("resolution"))
        assertEquals("3 Mbit/s", live.getJSONObject("miscellaneous").getString("bitrate"))

        awaitRefusedAndStopped()
        // The same id, so stopping ended this broadcast rather than adding another.
        assertEquals(live.getLong("id"), newestBroadcast().getLong("id"))
        assertFalse("Loading... dismissed", ShadowDialog.getLatestDialog().isShowing)
        // The button label returns to its idle text.
        assertEquals("Start Broadcast", (a.findViewById<View>(R.id.startLive) as TextView).text.toString())

        // Opened with comingFrom 1, so back finishes with RESULT_OK for the caller.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
    }

    @Test
    fun rules_blankAudioTitleIsUntitledAndTheExitsFollowTheCaller() {
        val a = capture(0)
        click(a, R.id.audioSelection)
        startBroadcast(a)
        val b = newestBroadcast()
        // A blank audio title gets a name starting Untitled-; the actual title is the failure
        // message.
        assertTrue(b.getString("title"), b.getString("title").startsWith("Untitled-"))
        assertEquals("AUDIO", b.getString("videoType"))
        // The audio broadcast carries no miscellaneous block with resolution and bitrate.
        assertFalse(b.has("miscellaneous"))
        // Opened with comingFrom 0, so back starts the dashboard instead of only returning a
        // result.
        a.onBackPressed()
        assertTrue(a.isFinishing)
        assertEquals(DashBoardActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val closed = capture(1)
        // closePage gives RESULT_CANCELED, unlike back after a broadcast.
        click(closed, R.id.closePage)
        assertTrue(closed.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).resultCode)
    }

    @Test
    fun rules_permissionsAreAskedOnOpenAndARefusalLeaves() {
        shadowOf(app).denyPermissions(*permissions)
        val a = open(1)
        // With permissions denied, the screen asks and stays open until the answer comes.
        assertFalse("waits for the answer", a.isFinishing)
        val request = shadowOf(a).lastRequestedPermission
        // The screen asks with request code 23, and the answer below is sent with the same code.
        assertEquals(23, request.requestCode)
        assertEquals(permissions.toSet(), request.requestedPermissions.toSet())
        // No stream details are fetched while the request is pending.
        assertEquals(CommonApiConfig.STREAM_NAME, field(a, "streamName"))
        shadowOf(app).grantPermissions(*permissions)
        // A zero-filled IntArray is PERMISSION_GRANTED for every entry, and the shadow grants
        // match it.
        a.onRequestPermissionsResult(23, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // Once granted, the screen goes on to fetch the stream details.
        TestServer.waitFor { field(a, "streamName") == "demo-7f3a9c2e" }

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val refused = open(1)
        // A single denied entry is enough to refuse.
        refused.onRequestPermissionsResult(23, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("You need to enable the permissions", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)
    }

    @Test
    fun rules_expiredSessionGoesToLogin() {
        // A token the server has never issued.
        MyPreferences.instance(app).userAuthToken = "expired"
        val a = open(1)
        // The screen's first request meets the invalid session; it finishes, opens login and
        // clears the stored token.
        TestServer.waitFor { a.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals("", MyPreferences.instance(app).userAuthToken)
    }

    @Test
    fun networkLossShowsTheDialogAndItsReturnRemovesIt() {
        val a = capture(0)
        // Kept so the same network can be restored later.
        val network = connectivity.activeNetworkInfo
        setNetwork(null)
        // Dialog id 4 is the one the screen shows when the connection drops.
        val dialog = shadowOf(a).getDialogById(4)
        assertTrue(dialog.isShowing)
        assertEquals(CommonApiConfig.networkDown, dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // With no network, starting is refused with a toast and not sent.
        click(a, R.id.startLive)
        assertEquals(CommonApiConfig.networkDown, ShadowToast.getTextOfLatestToast())

        setNetwork(network)
        // removeDialog: Robolectric's drops the dialog from the activity without dismissing it.
        assertNull(shadowOf(a).getDialogById(4))
        // Starting now goes through to the server, so the restored network is accepted.
        startBroadcast(a)
    }
}
