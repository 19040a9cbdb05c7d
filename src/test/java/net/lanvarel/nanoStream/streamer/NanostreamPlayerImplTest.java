package net.lanvarel.nanoStream.streamer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: with the native stand-in, RTMPSource.Create refuses the licence; the player reports it and stops. */
@RunWith(RobolectricTestRunner.class)
public class NanostreamPlayerImplTest {

    @Test
    public void refusedLicenseIsReportedAndThePlayerStops() throws Exception {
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
        long deadline = System.currentTimeMillis() + 10000;
        while (player.isPlaying() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        assertFalse(player.isPlaying());
        int refused = events.indexOf("3:" + nanoResults.N_LICENSE_INVALID);
        assertTrue(events.toString(), refused >= 0);
        // "stream not available" (0, 6) follows the refusal
        assertTrue(events.toString(), events.indexOf("0:6") > refused);
    }
}
