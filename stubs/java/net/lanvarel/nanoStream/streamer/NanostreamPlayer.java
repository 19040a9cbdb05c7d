// Stands in for the closed nanoStream SDK (abstract class NanostreamPlayer): the player API that
// NanostreamPlayerImpl implements, with its listener, state and settings types.
package net.lanvarel.nanoStream.streamer;

import android.media.MediaFormat;
import android.view.Surface;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class NanostreamPlayer {

    public interface PlayerEventListener {
        void onPlayerEvent(NanostreamEvent event, NanostreamPlayer player);
    }

    public interface MetadataListener {
        void onMetadata(JSONObject metadata);
    }

    public enum PlayerState {
        IDLE,
        INITIALIZED,
        BUFFERING,
        STARTED,
        PAUSED,
        SEEKING,
        STOPPING,
        STOPPED,
        PLAYBACKCOMPLETED
    }

    public enum FrameDroppingMode {
        DROP_NO_FRAMES,
        DROP_UNREFERENCED_P_FRAMES,
        DROP_ALL_UNREFERENCED_FRAMES
    }

    /**
     * What to play and how. Times are in milliseconds; a track timeout of 0 or less searches for
     * tracks until stopped.
     */
    public static class PlayerSettings {
        private long timeout = 10000;
        private boolean endlessMode = false;
        private int trackTimeout = 10000;
        private String license = "";
        private List<String> certificates = new ArrayList<>();
        private String url = "";
        private String streamname = "";
        private String authUsername = "";
        private String authPassword = "";
        private boolean verifyCertificate = false;
        private boolean videoPlayback = true;
        private boolean audioPlayback = true;
        private int bufferTimeMs = 2000;
        private FrameDroppingMode frameDroppingMode = FrameDroppingMode.DROP_NO_FRAMES;

        public PlayerSettings() {
        }

        public PlayerSettings(PlayerSettings other) {
            copy(other);
        }

        public void copy(PlayerSettings other) {
            timeout = other.timeout;
            endlessMode = other.endlessMode;
            trackTimeout = other.trackTimeout;
            license = other.license;
            certificates = new ArrayList<>(other.certificates);
            url = other.url;
            streamname = other.streamname;
            authUsername = other.authUsername;
            authPassword = other.authPassword;
            verifyCertificate = other.verifyCertificate;
            videoPlayback = other.videoPlayback;
            audioPlayback = other.audioPlayback;
            bufferTimeMs = other.bufferTimeMs;
            frameDroppingMode = other.frameDroppingMode;
        }

        public long getTimeout() {
            return timeout;
        }

        public boolean getEndlessMode() {
            return endlessMode;
        }

        public int getTrackTimeout() {
            return trackTimeout;
        }

        public void setTrackTimeout(int trackTimeout) {
            this.trackTimeout = trackTimeout;
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public List<String> getCertificates() {
            return certificates;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getStreamname() {
            return streamname;
        }

        public String getAuthUsername() {
            return authUsername;
        }

        public String getAuthPassword() {
            return authPassword;
        }

        public boolean verifyCertificate() {
            return verifyCertificate;
        }

        public boolean getVideoPlayback() {
            return videoPlayback;
        }

        public boolean getAudioPlayback() {
            return audioPlayback;
        }

        public int getBufferTimeMs() {
            return bufferTimeMs;
        }

        public FrameDroppingMode getFrameDroppingMode() {
            return frameDroppingMode;
        }
    }

    public abstract PlayerSettings getSettings();

    public abstract void setSettings(PlayerSettings settings);

    public abstract void setLogSettings(Logging.LogSettings logSettings);

    public abstract void setPlayerEventListener(PlayerEventListener listener);

    public abstract void setContext(Object context);

    public abstract Object getContext();

    public abstract PlayerState getState();

    public abstract int getAudioVolume();

    public abstract void setAudioVolume(int audioVolume);

    public abstract void prepare();

    public abstract Boolean canPrepare();

    public abstract void prepareAsync();

    public abstract Boolean canPrepareAsync();

    public abstract void start() throws IllegalStateException;

    public abstract void stop();

    public abstract void close();

    public abstract void release();

    public abstract boolean canPause();

    public abstract boolean canSeekBackward();

    public abstract boolean canSeekForward();

    public abstract int getAudioSessionId();

    public abstract int getBufferPercentage();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract boolean isPlaying();

    public abstract void pause();

    public abstract void seekTo(int msec);

    public abstract MediaFormat getVideoFormat();

    public abstract MediaFormat getAudioFormat();

    public abstract void addMetaDataListener(MetadataListener metadataListener);

    public abstract void removeMetaDataListener(MetadataListener metadataListener);

    public abstract void surfaceCreated(Surface surface);

    public abstract void surfaceChanged(Surface surface, int width, int height);

    public abstract void surfaceDestroyed(Surface surface);
}
