/*
 * Checks how RTMPStream and RTMPSource pass native results to a NanostreamEventListener. The first
 * test records type-1 events as statistics and others as status codes, so the expected list fixes
 * the order: a successful stream Init reports status 0, a video frame produces statistics, and the
 * source's Create with a license key fails with N_LICENSE_INVALID, which the listener also
 * receives. The second test checks that updateResolution still reports to the listener given at
 * Prepare, and that a failing Init returns N_INVALID_PARAMETER although a backup file is named.
 */
package net.dortavo.rtmp.jni;

import static net.lanvarel.nanoStream.streamer.nanoResults.N_INVALID_PARAMETER;
import static net.lanvarel.nanoStream.streamer.nanoResults.N_LICENSE_INVALID;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Prepare/init and the native status/statistics callbacks to a listener (native side: stand-in). */
@RunWith(RobolectricTestRunner.class)
public class RTMPStreamSourceTest {

    private static final String URI = "rtmp://127.0.0.1/live";

    @Test
    public void streamAndSourceReportStatusAndStatisticsToTheListener() {
        final List<String> events = new ArrayList<>();
        NanostreamEventListener listener = new NanostreamEventListener() {
            @Override
            public void onNanostreamEvent(NanostreamEvent e) {
                // Type 1 is recorded as statistics; every other event is logged with its code.
                events.add(e.GetType() == 1 ? "stats" : "status " + e.GetCode());
            }
        };
        RTMPStream stream = new RTMPStream();
        // Init takes no arguments afterwards, so it uses the URL, sizes, rates and listener given
        // here.
        stream.Prepare(URI, "key", true, 1280, 720, 30, 1500000, true, 44100, 64000, 2, "", "",
                true, false, "", listener, 0, null);
        assertEquals(0, stream.Init());
        // A single ten-byte frame is enough to produce the one statistics event expected.
        stream.PutVideo(new byte[10], 10, 0, 0, 0);
        stream.Release();

        RTMPSource source = new RTMPSource();
        source.Prepare(URI, "key", true, true, "", "", listener, 0, null);
        // Create returns the same code it reports to the listener as the last event.
        assertEquals(N_LICENSE_INVALID, source.Create("any-license-key", "", 0, 0));
        source.Release();
        assertEquals(Arrays.asList("status 0", "stats", "status " + N_LICENSE_INVALID), events);
    }

    @Test
    public void resolutionUpdateKeepsTheListenerAndAFailedRtmpInitIsNotHiddenByTheBackup() {
        final List<Integer> codes = new ArrayList<>();
        RTMPStream stream = new RTMPStream();
        stream.Prepare(URI, "key", true, 1280, 720, 30, 1500000, true, 44100, 64000, 2, "", "",
                true, false, "", new NanostreamEventListener() {
                    @Override
                    public void onNanostreamEvent(NanostreamEvent e) {
                        codes.add(e.GetCode());
                    }
                }, 1, new String[]{"cert"});
        assertEquals(0, stream.Init());
        assertEquals(0, stream.updateResolution(640, 360));
        // Init and updateResolution each report status 0 to the listener from Prepare, giving two
        // zeros.
        assertEquals(Arrays.asList(0, 0), codes);

        // This Init uses an http URL instead of rtmp and names a backup file, yet still returns
        // the failure code.
        assertEquals(N_INVALID_PARAMETER, stream.Init("http://127.0.0.1/live", "key", true, 640, 360, 30, 800000, true, 44100,
                64000, 2, "", "", true, true, "backup.mp4"));
        stream.Release();
    }
}
