/*
 * Exercises picking and uploading files against TestServer and an S3 endpoint named by a system
 * property: the dashboard upload, the profile picture, UploadResultActivity's file checks,
 * cancelling one transfer, and network loss. Each test builds screens with Robolectric and feeds
 * picker results through receiveResult, then calls runUntil, which delivers the app's
 * TransferService start commands and idles the main looper while polling a condition. Per-test
 * state lives in transfers, startId, commands and the saved network fields. setUp clears the SDK's
 * static transfer state, and tearDown destroys the service and points the S3 client back at the
 * property's endpoint.
 */
package com.cyvazo.capture.activity

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.TransitionDrawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.cyvazo.capture.AppRun
import com.cyvazo.capture.R
import com.cyvazo.capture.TestServer
import com.cyvazo.capture.aws.AWSUtil
import com.cyvazo.capture.bean.UploadData
import com.cyvazo.capture.utils.CommonApiConfig
import com.cyvazo.capture.utils.MyPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.net.URL
import java.time.Duration
import java.util.Base64

/**
 * The profile picture and the dashboard upload, run from the launcher against the stand-in
 * server, then the rules they rest on. Robolectric does not run started services: [runUntil]
 * hands the TransferService commands the app starts to one service instance, as a device would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UploadJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Built lazily on the first TransferService command and destroyed in tearDown; stays null when
     * a test sends none.
     */
    private var transfers: ServiceController<TransferService>? = null
    /**
     * Counts up across the whole test, so each onStartCommand call gets a new start id.
     */
    private var startId = 0
    /**
     * Every TransferService command as "action id", such as "pause_transfer 3"; tests search it
     * for the action and observer id they expect.
     */
    private val commands = ArrayList<String>()

    @Before
    fun setUp() {
        TestServer.fresh()
        // The SDK keeps its transfer database and listeners (by transfer id) in static fields: forget an earlier test's.
        fun static(type: String, name: String) = Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.$type")
                .getDeclaredField(name).apply { isAccessible = true }
        // Each static field is read with a null receiver, since no instance is involved; the
        // database field is set to null and the listener map is emptied in place.
        static("TransferDBUtil", "transferDBBase").set(null, null)
        (static("TransferStatusUpdater", "LISTENERS").get(null) as MutableMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun tearDown() {
        // Destroys the service only if runUntil built one.
        transfers?.destroy()
        // Restores the endpoint that profilePictureIsCroppedUploadedAndSet points at an
        // unreachable port.
        s3Endpoint(System.getProperty("cyvazo.s3.endpoint"))
    }

    /** Points the app's S3 client, once built, at [endpoint]. */
    private fun s3Endpoint(endpoint: String) =
            (AWSUtil::class.java.getDeclaredField("sS3Client").apply { isAccessible = true }.get(null) as AmazonS3Client?)?.setEndpoint(endpoint)

    @Test
    fun dashboardUploadGoesToS3ThenBroadcastsStartThenSuccessDialog() {
        val dash = dashboard()
        // 1600 bytes: the test PNG padded with zeros.
        val item = upload(dash, R.id.imageView_upload, R.id.linearLayout_gallery, "Pier at noon" to file("pier.png", 1600)).single()
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.multple_image_upload_dialog_layout).visibility)
        assertTrue(rowTexts(dash).contains("Pier at noon"))

        val statuses = ArrayList<String>()
        // Records every status seen between looper steps, so a progress text is caught even though
        // the status ends as Done.
        runUntil { statuses.add(item.mUploadStatus); item.mUploadStatus == "Done" }
        // 1600 bytes show as a total of "1 KB", so samples such as "0 B of 1 KB" or "1 KB of 1 KB"
        // match.
        assertTrue(statuses.toString(), statuses.any { it.matches(Regex("\\d+ K?B of 1 KB")) })
        // The object on S3 is read back whole, and its length must equal the padded file's.
        assertEquals(1600, stored(item.mFileName).size)
        runUntil { AppRun.screen(dash).contains("Pier at noon | Pier at noon notes") }
        // Splitting on the description and subtracting one counts its occurrences; the posted
        // upload must appear once, not twice.
        assertEquals(1, AppRun.screen(dash).split("Pier at noon notes").size - 1)
        assertEquals("1/ 1 uploaded", text(dash, R.id.dialog_uploading_text))
        assertEquals(listOf("Pier at noon", "Done"), rowTexts(dash))

        dash.findViewById<View>(R.id.textView_Ok).performClick()
        assertEquals("Your files were uploaded successfully",
                ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.textView_success).text.toString())
    }

    @Test
    fun profilePictureIsCroppedUploadedAndSet() {
        val dash = dashboard()
        dash.findViewById<View>(R.id.user_account).performClick()
        val profileRequest = shadowOf(dash).nextStartedActivity
        // Built directly from the dashboard's intent so the same intent can carry the result back
        // at the end.
        val profile = Robolectric.buildActivity(ProfileActivity::class.java, profileRequest).setup().get()

        profile.findViewById<View>(R.id.imageView_profile_pic).performClick()
        val asked = shadowOf(profile).lastRequestedPermission
        assertEquals(23, asked.requestCode)
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // IntArray's zeros equal PERMISSION_GRANTED, so every requested permission is reported
        // granted.
        profile.onRequestPermissionsResult(23, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))

        // Answers the picker with me.png, runs the crop screen on the intent the profile starts,
        // and hands the crop's result code and intent back to the profile.
        fun pickAndCrop() {
            val pick = shadowOf(profile).nextStartedActivity
            assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
            shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("me.png"))))
            val cropRequest = shadowOf(profile).nextStartedActivity
            val crop = Robolectric.buildActivity(MainActivity::class.java, cropRequest).setup().get()
            crop.findViewById<View>(R.id.button_crop).performClick()
            shadowOf(profile).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        }

        // S3 out of reach: the upload dialog closes and the error is shown; a second try goes through
        AWSUtil.getTransferUtility(app, true)
        // The client must exist before this, hence the getTransferUtility call above; port 1 on
        // the loopback address refuses the connection.
        s3Endpoint("http://127.0.0.1:1")
        pickAndCrop()
        runUntil { ShadowToast.getTextOfLatestToast() == CommonApiConfig.tryAgainLater }
        // The upload dialog is closed after the failure.
        assertFalse(profile.progressDialogUpload!!.isShowing)
        // Restored before the second try, so the same client now reaches S3.
        s3Endpoint(System.getProperty("cyvazo.s3.endpoint"))
        profile.findViewById<View>(R.id.imageView_profile_pic).performClick()
        pickAndCrop()

        runUntil { shadowOf(profile).resultCode == Activity.RESULT_OK }
        runUntil { shown(profile.findViewById(R.id.imageView_profile)) }
        val picture = MyPreferences.instance(app).userProfileImage
        // The stored path must end in the bucket folder with 101-, a hex-and-dash part and .jpg;
        // the message shows the actual path on failure.
        assertTrue(picture, picture.matches(Regex(".*/harbour-news-uploads/101-[0-9a-f-]+\\.jpg")))
        // The key after the last slash is read back from S3.
        assertTrue(stored(picture.substringAfterLast('/')).isNotEmpty())

        profile.findViewById<View>(R.id.layout_back).performClick()
        // Built activities are not linked, so the profile's result is handed to the dashboard by
        // hand; the avatar then shows the uploaded picture.
        shadowOf(dash).receiveResult(profileRequest, shadowOf(profile).resultCode, shadowOf(profile).resultIntent)
        runUntil { shown(dash.findViewById(R.id.user_account)) }
    }

    @Test
    fun uploadResultKeepsSupportedFilesWithTheirKindsAndRefusesOthers() {
        // camera: the photo it hands back is saved as a JPEG that keeps its own name on S3
        val camera = pickIn(1, Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)))
        // done returns the list put under mUploadDataList, and single() requires exactly one item.
        val photo = done(camera).single()
        assertTrue(photo.mIsCamera && photo.mUploadType == "UPLOAD_THUMBNAIL" && File(photo.mCurrentPath).length() > 0)

        // files: a text file is refused with a toast; each kept file gets its kind and its own title
        val files = pickIn(5, Intent().apply {
            // Three files in one clip; the text file is dropped, so rows 0 and 1 are the video and
            // the audio.
            clipData = ClipData.newRawUri("", Uri.fromFile(file("clip.mp4"))).apply {
                addItem(ClipData.Item(Uri.fromFile(file("notes.txt"))))
                addItem(ClipData.Item(Uri.fromFile(file("song.mp3"))))
            }
        })
        assertEquals("File not supported", ShadowToast.getTextOfLatestToast())
        // The title field edits the selected row: row 0 is selected first, and clicking row 1
        // switches the field to the audio file.
        files.findViewById<EditText>(R.id.editText_upload_title).setText("Clip")
        rows(files.findViewById(R.id.recyclerView_upload_items))[1].performClick()
        files.findViewById<EditText>(R.id.editText_upload_title).setText("Song")
        // Kinds follow the file names: both files hold PNG bytes but come back as video and audio.
        assertEquals(listOf("Clip UPLOAD_VIDEO", "Song UPLOAD_AUDIO"), done(files).map { it.mTitle + " " + it.mUploadType })

        // nothing usable picked: the screen closes without a result
        val refused = pickIn(4, Intent().setData(Uri.fromFile(file("notes.txt"))))
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
        assertTrue(refused.isFinishing)

        // a picked file that can't be read: the error is shown and nothing is kept
        val unreadable = pickIn(4, Intent().setData(Uri.fromFile(File(app.cacheDir, "gone.png"))))
        // gone.png was never written, so reading it fails and the tryAgainLater text is shown.
        assertEquals(CommonApiConfig.tryAgainLater, ShadowToast.getTextOfLatestToast())
        assertTrue(unreadable.isFinishing)

        // files over 1,000,000 KB are refused by the same check
        val big = File(app.cacheDir, "big.mp4")
        // setLength makes a 1,100,000,000-byte file without writing data: about 1,074,219 KB at
        // 1024 bytes per KB, or 1,100,000 at 1000, over 1,000,000 KB either way.
        RandomAccessFile(big, "rw").use { it.setLength(1_100_000_000L) }
        assertEquals("File size is large", CommonApiConfig.TestFileSizeAndFileSupported(big.path))
        // Removed so the large file does not stay in the cache.
        big.delete()
    }

    @Test
    fun closeCancelsThatTransferOnly() {
        val dash = dashboard()
        val (first, second) = upload(dash, R.id.imageView_upload, R.id.linearLayout_gallery,
                "Ferry ramp" to file("ramp.png"), "Ferry deck" to file("deck.png"))
        // Each row gives its title and then its status; the status is empty before the transfer
        // reports.
        assertEquals(listOf("Ferry ramp", "", "Ferry deck", ""), rowTexts(dash))

        // a second tap before the list lays out again does nothing more
        rows(dash.findViewById(R.id.image_upload_dialog_RecyclerView))[0].findViewById<View>(R.id.imageView_close).apply { performClick(); performClick() }
        // Only the first row went, though close was clicked twice, and the total dropped from 2 to
        // 1.
        assertEquals(listOf("Ferry deck", ""), rowTexts(dash))
        assertEquals("0/ 1 uploaded", text(dash, R.id.dialog_uploading_text))

        runUntil { second.mUploadStatus == "Done" }
        runUntil { text(dash, R.id.dialog_uploading_text) == "1/ 1 uploaded" && AppRun.screen(dash).contains("Ferry deck notes") }
        // The cancel command for the first transfer's id reached the service, while the second
        // transfer finished and posted.
        assertTrue(commands.contains("cancel_transfer " + first.mObserver!!.id))
        assertFalse(AppRun.screen(dash).contains("Ferry ramp"))
    }

    @Test
    fun networkLossPausesAndParksReturnResumesAndResends() {
        val dash = dashboard()
        // lost before the transfer ran: it is paused and waits, with the network alert shown
        val held = upload(dash, R.id.imageView_upload, R.id.linearLayout_gallery, "Quay at dusk" to file("quay.png")).single()
        // Cut right after queueing, before runUntil has delivered any command.
        network(false)
        assertEquals(CommonApiConfig.networkDown,
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Both the pause command and a waiting state are needed: PAUSED or WAITING_FOR_NETWORK.
        runUntil { commands.contains("pause_transfer " + held.mObserver!!.id) && held.mObserver!!.state in WAITING }
        // Nothing reached S3 while the transfer was held.
        assertFalse(exists(held.mFileName))

        // back: resumed, stored and posted
        network(true)
        runUntil { held.mUploadStatus == "Done" }
        runUntil { text(dash, R.id.dialog_uploading_text) == "1/ 1 uploaded" && AppRun.screen(dash).contains("Quay at dusk notes") }
        // The same transfer id was resumed after the network returned.
        assertTrue(commands.contains("resume_transfer " + held.mObserver!!.id))

        // lost after the file reached S3: broadcasts/start fails and is parked, then resent on return
        val parked = upload(dash, R.id.Upload_more_files, R.id.linearLayout_gallery, "Quay at night" to file("night.png")).single()
        // idle = false keeps the main looper stopped, so work posted to it waits while the
        // transfer thread finishes; refresh() reloads the observer's state, and the loop ends once
        // S3 has the file.
        runUntil(idle = false) { parked.mObserver!!.apply { refresh() }.state == TransferState.COMPLETED }
        // Clears the earlier networkDown toast, so the wait below ends only on a new one.
        ShadowToast.reset()
        network(false)
        runUntil { ShadowToast.getTextOfLatestToast() == CommonApiConfig.networkDown }
        // The first upload counts while the second is still open, hence 1 of 2.
        assertEquals("1/ 2 uploaded", text(dash, R.id.dialog_uploading_text))
        network(true)
        runUntil { text(dash, R.id.dialog_uploading_text) == "2/ 2 uploaded" && AppRun.screen(dash).contains("Quay at night notes") }
    }

    // ------------------------------------------------------------------------------------ helpers

    private fun dashboard(): DashBoardActivity {
        val login = AppRun.launch()
        AccountSteps.typeLogin(login, "demo", "demo1234")
        return AppRun.follow(login) as DashBoardActivity
    }

    /** A small real file: the test PNG, padded with zero bytes to [size]. */
    private fun file(name: String, size: Int = PNG.size) = File(app.cacheDir, name).apply { writeBytes(PNG.copyOf(size)) }

    /** Starts UploadResultActivity as the dashboard does and hands its picker the [picked] result. */
    private fun pickIn(uploadType: Int, picked: Intent): UploadResultActivity {
        val screen = Robolectric.buildActivity(UploadResultActivity::class.java,
                Intent(app, UploadResultActivity::class.java).putExtra("uploadType", uploadType)).setup().get()
        // The screen starts its picker on creation; that first started intent is answered here
        // with [picked].
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, picked)
        return screen
    }

    private fun done(screen: UploadResultActivity): List<UploadData> {
        screen.findViewById<View>(R.id.button_upload_done).performClick()
        // The !! fails the test when the screen set no result list.
        return shadowOf(screen).resultIntent.getParcelableArrayListExtra<UploadData>("mUploadDataList")!!
    }

    /** Opens the upload sheet with [opener], chooses [source], picks the files and names them; returns the items queued. */
    private fun upload(dash: DashBoardActivity, opener: Int, source: Int, vararg named: Pair<String, File>): List<UploadData> {
        // opener shows the upload sheet, and source starts UploadResultActivity for a result.
        dash.findViewById<View>(opener).performClick()
        dash.findViewById<View>(source).performClick()
        val request = shadowOf(dash).nextStartedActivity
        val screen = Robolectric.buildActivity(UploadResultActivity::class.java, request).setup().get()
        // named must hold at least one pair: the first file creates the clip and the rest are
        // added to it.
        val clip = ClipData.newRawUri("", Uri.fromFile(named[0].second))
        named.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it.second))) }
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivity, Activity.RESULT_OK, Intent().apply { clipData = clip })
        // Row i is selected before the fields are set, so the title and "title notes" go to that
        // file.
        named.forEachIndexed { i, (title, _) ->
            rows(screen.findViewById(R.id.recyclerView_upload_items))[i].performClick()
            screen.findViewById<EditText>(R.id.editText_upload_title).setText(title)
            screen.findViewById<EditText>(R.id.editText_upload_description).setText("$title notes")
        }
        screen.findViewById<View>(R.id.button_upload_done).performClick()
        // Size before the result, so only the items added here are returned.
        val before = dash.mUploadDataList.size
        shadowOf(dash).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // Waits until every item, old and new, has an observer, meaning each one's transfer was
        // registered.
        runUntil { dash.mUploadDataList.size == before + named.size && dash.mUploadDataList.all { it.mObserver != null } }
        return dash.mUploadDataList.drop(before)
    }

    /**
     * Runs the host until [condition] holds: the TransferService commands the app started, and the main looper
     * (20 ms steps, so layout frames run too) unless told not to.
     */
    private fun runUntil(idle: Boolean = true, condition: () -> Boolean) {
        // Deadline 15 s after the call.
        val end = System.currentTimeMillis() + 15000
        while (true) {
            while (true) {
                // Takes and removes each started service intent; intents for other services are
                // dropped from the queue too.
                val intent = shadowOf(app).nextStartedService ?: break
                if (intent.component?.className != TransferService::class.java.name) continue
                commands.add(intent.action + " " + intent.getIntExtra("id", 0))
                // The first intent also creates the service, and later ones reuse it.
                val service = transfers ?: Robolectric.buildService(TransferService::class.java, intent).create().also { transfers = it }
                service.get().onStartCommand(intent, 0, ++startId)
            }
            // Each pass gives the main looper 20 ms, so posted callbacks and layout run.
            if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Checked after commands are delivered; commands that the condition's own work starts
            // are delivered on the next pass.
            if (condition()) return
            // Fails the test once the 15 s have passed.
            assertTrue("condition not reached", System.currentTimeMillis() < end)
            // Real sleep, so background transfer and HTTP threads can progress between passes.
            Thread.sleep(20)
        }
    }

    /** Cuts or restores the network as a device reports it; while cut, the API host is out of reach. */
    private fun network(on: Boolean) {
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        if (!on) {
            // Saves the current network info and API host before cutting; port 1 makes API calls
            // fail with a refused connection.
            online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
            apiHost = System.getProperty("cyvazo.api.host")
            System.setProperty("cyvazo.api.host", "http://127.0.0.1:1/api/v1")
        } else {
            // Must follow a network(false): otherwise apiHost is null and setProperty throws
            // NullPointerException.
            System.setProperty("cyvazo.api.host", apiHost)
        }
        connectivity.setActiveNetworkInfo(if (on) online else null)
        // The broadcast tells the app's receivers that connectivity changed, and idle runs them
        // before returning.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Set by network(false) and read back by network(true).
     */
    private var online: android.net.NetworkInfo? = null
    private var apiHost: String? = null

    private fun rows(list: RecyclerView): List<View> {
        // Idles 50 ms so the list lays out its rows; only attached children are returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Title and status of each row of the upload dialog. */
    private fun rowTexts(dash: DashBoardActivity) = rows(dash.findViewById(R.id.image_upload_dialog_RecyclerView)).flatMap {
        // Two entries per row, title then status, so two rows give a list of four.
        listOf(text(it, R.id.image_item_header_text), text(it, R.id.upload_status))
    }

    /**
     * Searched from the decor view, so any view in the activity's window is found.
     */
    private fun text(activity: Activity, id: Int) = text(activity.window.decorView, id)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Whether the view shows a picture Glide loaded (not its placeholder or error drawable). */
    private fun shown(view: ImageView) =
            view.drawable.let { if (it is TransitionDrawable) it.getDrawable(it.numberOfLayers - 1) else it } is GlideDrawable

    private fun stored(key: String): ByteArray =
            URL(System.getProperty("cyvazo.s3.endpoint") + "/harbour-news-uploads/" + key).openStream().use { it.readBytes() }

    /**
     * Only a missing object counts as false; other errors still fail the test.
     */
    private fun exists(key: String) = try { stored(key); true } catch (e: FileNotFoundException) { false }

    companion object {
        /**
         * Decoded once per class; file() writes it, padded, for every picked file.
         */
        val PNG: ByteArray = Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mPQyNuCFTEMLQkAGahSge80q0EAAAAASUVORK5CYII=")
        /**
         * The states a transfer held for lost network may be in.
         */
        val WAITING = setOf(TransferState.PAUSED, TransferState.WAITING_FOR_NETWORK)
    }
}
