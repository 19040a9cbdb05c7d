/*
 * Starts NanostreamPlayerImpl against a local RTMP URL with a licence the RTMP source refuses,
 * waits for the player to stop by itself, then checks its final state and the exact events its
 * listener saw, in order.
 */
package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With the native stand-in, RTMPSource.Create refuses the licence; the player reports it and stops. */
@RunWith(RobolectricTestRunner.class)
public class NanostreamPlayerImplTest {

    @Test
    public void refusedLicenseIsReportedAndThePlayerStops() throws Exception {
        // A copy-on-write list, since the listener may be called from the player's thread while
        // the test thread reads.
        final List<String> events = new CopyOnWriteArrayList<>();
        NanostreamPlayerImpl player = new NanostreamPlayerImpl();
        player.setPlayerEventListener(new NanostreamPlayer.PlayerEventListener() {
            @Override
            public void onPlayerEvent(NanostreamEvent event, NanostreamPlayer p) {
                events.add(event.GetType() + ":" + event.GetCode());
            }
        });
        NanostreamPlayer.PlayerSettings settings = new NanostreamPlayer.PlayerSettings();
        settings.setUrl("rtmp://127.0.0.1/live");
        settings.setLicense("any-license-key");
        player.setSettings(settings);

        player.start();
        // start() returns before the player stops, so the test polls isPlaying every 20 ms for up
        // to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (player.isPlaying() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertFalse(player.isPlaying());
        assertEquals(NanostreamPlayer.PlayerState.STOPPED, player.getState());
        // buffering (0, 4), the refusal, then "stream not available" (0, 6)
        assertEquals(Arrays.asList("0:4", "3:" + nanoResults.N_LICENSE_INVALID, "0:6"), events);
    }
}
