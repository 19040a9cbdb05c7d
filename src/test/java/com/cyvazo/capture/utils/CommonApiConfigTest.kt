/*
 * Runs CommonApiConfig's JSON parsers, time texts and file checks under Robolectric, which
 * supplies a real application context and cache directory. Broadcast JSON becomes a bean whose
 * playback URL depends on isAlive. Incident JSON keeps the bean's defaults for absent keys.
 * Durations render either as relative age or as clock text.
 */
package com.cyvazo.capture.utils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CommonApiConfigTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun parsesLiveAndRecordedBroadcasts() {
        val live = CommonApiConfig.getParseMyBroadCastData(JSONObject("""{"isAlive":true,"livePlaybackUrl":"rtmp://l",
            "liveThumbnail":"l.jpg","playbackUrl":"p.mp4","title":"T","id":7,"videoType":"VIDEO","userId":3,
            "location":{"city":"Pune","countryName":"India","countryCode":"IN"},"miscellaneous":{"resolution":"720"}}"""))
        // A live broadcast takes its URL from livePlaybackUrl, not playbackUrl; numeric id and
        // userId come back as strings, and bitrate, absent from miscellaneous, is empty.
        assertEquals(listOf("rtmp://l", "l.jpg", "T", "7", "VIDEO", "3", "Pune", "India", "IN", "720", ""),
            listOf(live.playBackURL, live.imagePath, live.title, live.broadcast_id, live.videoType, live.userId,
                live.city, live.countryName, live.countryCode, live.resolution, live.bitrate))
        // With isAlive false, playbackUrl is used instead, while the thumbnail is still
        // liveThumbnail.
        val recorded = CommonApiConfig.getParseMyBroadCastData(JSONObject("""{"isAlive":false,"liveThumbnail":"l.jpg","playbackUrl":"p.mp4"}"""))
        assertEquals("p.mp4", recorded.playBackURL)
        assertEquals("l.jpg", recorded.imagePath)
    }

    @Test
    fun parsesIncidentsKeepingDefaultsForMissingFields() {
        val incident = CommonApiConfig.parseJsonIncident(JSONObject("""{"id":5,"location":"Gate 2","lat":18.5,"lon":73.8,"incidentTime":1000}"""))
        assertEquals(5, incident.id_incident)
        assertEquals("Gate 2", incident.location_incident)
        assertEquals(18.5, incident.lat_incident, 0.0)
        assertEquals(1000L, incident.incidentTime_incident)
        // No title key is given, so the bean's default title remains.
        assertEquals("ExampleApp", incident.title_incident)
        // A null JSON object yields a default bean with id 0 rather than an exception.
        assertEquals(0, CommonApiConfig.parseJsonIncident(null).id_incident)
    }

    @Test
    fun durationTexts() {
        val now = Calendar.getInstance()
        val day = 24 * 3600 * 1000L
        assertEquals("5 m ago", CommonApiConfig.getDurationOptimized(now.timeInMillis - 5 * 60 * 1000, now))
        // 200 days reads as whole months (6), while 400 days switches to years (1).
        assertEquals("6 month ago", CommonApiConfig.getDurationOptimized(now.timeInMillis - 200 * day, now))
        assertEquals("1 y ago", CommonApiConfig.getDurationOptimized(now.timeInMillis - 400 * day, now))
        // up to ten digits are seconds
        assertEquals("01:02:05", CommonApiConfig.getDurationText(0, 3725))
        // 3725 s is 1 h 2 min 5 s, so hours are printed; this thirteen-digit pair differs by 125
        // 000 ms, is read as milliseconds and, being under an hour, shows as mm:ss.
        assertEquals("02:05", CommonApiConfig.getDurationText(1_500_000_000_000, 1_500_000_125_000))
    }

    @Test
    fun fileTypeAndSizeChecks() {
        val dir = context.cacheDir
        val photo = File(dir, "a.JPG").apply { writeText("x") }
        // An empty result means the file passed, and the upper-case .JPG extension is accepted.
        assertEquals("", CommonApiConfig.TestFileSizeAndFileSupported(photo.path))
        assertEquals("File not supported", CommonApiConfig.TestFileSizeAndFileSupported(File(dir, "a.txt").apply { writeText("x") }.path))
        assertEquals("UPLOAD_THUMBNAIL", CommonApiConfig.getUploadType(photo.path))
        // The type comes from the extension alone, so these paths need not exist.
        assertEquals("UPLOAD_VIDEO", CommonApiConfig.getUploadType("clip.mov"))
        assertEquals("UPLOAD_AUDIO", CommonApiConfig.getUploadType("song.ogg"))
        // An unknown extension gives no MIME type at all.
        assertNull(CommonApiConfig.getMimeType("file:///x/clip.zzz"))
    }

}
