// Stands in for the closed nanoStream SDK (class nanoStreamSettings): everything a nanoStream
// instance is built from.
package net.lanvarel.nanoStream.streamer;

import android.view.SurfaceHolder;

public class nanoStreamSettings {
    private VideoSettings videoSettings = new VideoSettings();
    private boolean haveVideo;
    private SurfaceHolder previewHolder;
    private AudioSettings audioSettings = new AudioSettings();
    private boolean haveAudio;
    private AdaptiveBitrateControlSettings abcSettings;
    private Logging.LogSettings logSettings;
    private String license = "";
    private String streamUrl = "";
    private String streamName = "";
    private String authUser = "";
    private String authPassword = "";
    private boolean sendRtmp = true;
    private NanostreamEventListener eventListener;
    private String mp4Path = "";
    private boolean recordMp4;

    public VideoSettings getVideoSettings() {
        return videoSettings;
    }

    public void setVideoSettings(VideoSettings videoSettings) {
        this.videoSettings = videoSettings;
    }

    public boolean getHaveVideo() {
        return haveVideo;
    }

    public void setHaveVideo(boolean haveVideo) {
        this.haveVideo = haveVideo;
    }

    public void setPreviewHolder(SurfaceHolder previewHolder) {
        this.previewHolder = previewHolder;
    }

    public void setAudioSettings(AudioSettings audioSettings) {
        this.audioSettings = audioSettings;
    }

    public boolean getHaveAudio() {
        return haveAudio;
    }

    public void setHaveAudio(boolean haveAudio) {
        this.haveAudio = haveAudio;
    }

    public void setAbcSettings(AdaptiveBitrateControlSettings abcSettings) {
        this.abcSettings = abcSettings;
    }

    public Logging.LogSettings getLogSettings() {
        return logSettings;
    }

    public void setLogSettings(Logging.LogSettings logSettings) {
        this.logSettings = logSettings;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setAuthPassword(String authPassword) {
        this.authPassword = authPassword;
    }

    public boolean getSendRtmp() {
        return sendRtmp;
    }

    public void setSendRtmp(boolean sendRtmp) {
        this.sendRtmp = sendRtmp;
    }

    public void setEventListener(NanostreamEventListener eventListener) {
        this.eventListener = eventListener;
    }

    public void setMp4Path(String mp4Path) {
        this.mp4Path = mp4Path;
    }

    public boolean getRecordMp4() {
        return recordMp4;
    }

    public void setRecordMp4(boolean recordMp4) {
        this.recordMp4 = recordMp4;
    }
}
