package net.dortavo.rtmp.jni;

import static net.lanvarel.nanoStream.streamer.nanoResults.N_FILE_ERROR;
import static net.lanvarel.nanoStream.streamer.nanoResults.N_INVALID_PARAMETER;
import static net.lanvarel.nanoStream.streamer.nanoResults.N_LICENSE_INVALID;
import static net.lanvarel.nanoStream.streamer.nanoResults.N_NOT_INITIALIZED;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 29: prepare/init rules and the native status/statistics callbacks (native side: stand-in). */
@RunWith(RobolectricTestRunner.class)
public class RTMPStreamSourceTest {

    private static final String URI = "rtmp://127.0.0.1/live";
    private final List<String> events = new ArrayList<>();
    private final NanostreamEventListener listener = new NanostreamEventListener() {
        @Override
        public void onNanostreamEvent(NanostreamEvent e) {
            events.add(e.GetType() == 1 ? "stats " + e.GetParam2() + "/" + e.GetParam1() : "status " + e.GetCode());
        }
    };

    private RTMPStream prepared(String uri, boolean sendRtmp, boolean backupMp4, String mp4Path) {
        RTMPStream stream = new RTMPStream();
        stream.Prepare(uri, "key", true, 1280, 720, 30, 1500000, true, 44100, 64000, 2, "", "",
                sendRtmp, backupMp4, mp4Path, listener, 0, null);
        return stream;
    }

    @Test
    public void initRunsOnlyTheEnabledOutputs() {
        assertEquals(0, prepared(URI, true, false, "").Init());
        assertEquals(N_FILE_ERROR, prepared(URI, false, true, "").Init());
        assertEquals(0, prepared("", false, false, "").Init());
        RTMPStream mp4 = prepared(URI, false, true, "/sdcard/a.mp4");
        mp4.PrepareMp4("/sdcard/b.mp4", 0, 0, 0, 0);   // MP4's own (invalid) video settings now apply
        assertEquals(N_INVALID_PARAMETER, mp4.Init());
        assertEquals(Arrays.asList("status 0", "status " + N_FILE_ERROR, "status " + N_INVALID_PARAMETER), events);
    }

    @Test
    public void rtmpCodeWinsUnlessZeroButTheFullInitReturnsTheMp4Code() {
        assertEquals(N_INVALID_PARAMETER, prepared("http://x", true, true, "").Init());
        assertEquals(N_FILE_ERROR, prepared(URI, true, true, "").Init());
        events.clear();
        RTMPStream stream = prepared(URI, true, false, "");
        assertEquals(0, stream.Init("http://x", "key", true, 1280, 720, 30, 1500000, true, 44100, 64000, 2, "", "",
                true, true, "/sdcard/a.mp4"));
        assertEquals(N_INVALID_PARAMETER, stream.Init("http://x", "key", true, 1280, 720, 30, 1500000, true, 44100, 64000, 2, "", ""));
        assertEquals("the full Init drops the listener", 0, events.size());
    }

    @Test
    public void statisticsOfTheOutputBufferReachTheListener() {
        RTMPStream stream = prepared(URI, true, false, "");
        assertEquals(N_NOT_INITIALIZED, stream.PutVideo(new byte[10], 10, 0, 0, 0));
        stream.Init();
        stream.PutVideo(new byte[10], 10, 0, 0, 0);
        stream.PutAudio(new byte[4], 4, 0, 0, 0);
        stream.FlushBuffer();
        stream.PutVideo(new byte[10], 10, 40, 0, 0);
        assertEquals(Arrays.asList("status 0", "stats 1/100", "stats 2/100", "stats 1/100"), events);
        stream.Release();
    }

    @Test
    public void sourceRefusesEveryLicenseAndHandsOutNoMedia() {
        RTMPSource source = new RTMPSource();
        assertEquals(N_INVALID_PARAMETER, source.Init());   // not prepared: empty uri
        source.Prepare(URI, "key", true, true, "", "", listener, 0, null);
        assertEquals(N_LICENSE_INVALID, source.Create("any-license-key", "", 0, 0));
        assertEquals(N_LICENSE_INVALID, source.Create("", "", 0, 0));
        assertEquals(0, source.Init());
        MediaData data = new MediaData();
        data.init(1024);
        assertEquals(N_LICENSE_INVALID, source.GetData(0, data));
        assertEquals(0, source.Init(URI, "key", true, true, "", "", 0, null));
        assertEquals(Arrays.asList("status " + N_LICENSE_INVALID, "status " + N_LICENSE_INVALID, "status 0"), events);
        source.Release();
    }
}
