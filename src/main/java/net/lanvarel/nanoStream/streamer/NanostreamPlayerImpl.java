/*
 * Plays a live or recorded stream by pulling compressed video and audio packets from an RTMPSource
 * on a background PlayerThread, feeding them into Android MediaCodec decoders, and handing decoded
 * output to two render threads that pace it against the wall clock. The outer class holds the
 * caller-facing state: settings, event listener, surface and PlayerState. It also holds timing
 * fields (timestampOffsetMs, frameDiffMs, lastDataTimeMs, seeking) that the inner threads read and
 * write directly. start() silently stops any earlier thread, then creates and starts a new
 * PlayerThread; stop() asks that thread to end and joins it. Each PlayerThread cycle connects,
 * searches for tracks, starts decoders and render threads, then loops reading data until a stop,
 * error, end of stream or receive timeout, and in endless mode repeats the cycle. Seeking runs in
 * an AsyncTask that flushes the decoders and re-times the render threads.
 */
package net.lanvarel.nanoStream.streamer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import net.dortavo.rtmp.jni.MediaData;
import net.dortavo.rtmp.jni.MetaData;
import net.dortavo.rtmp.jni.RTMPSource;

import org.json.JSONException;
import org.json.JSONObject;

public class NanostreamPlayerImpl extends NanostreamPlayer {

    /**
     * Receives every event sent through postEvent; while null, events are dropped without error.
     */
    private NanostreamPlayer.PlayerEventListener playerEventListener;

    /**
     * Opaque value kept for callers through setContext and getContext; no playback code here reads
     * it.
     */
    private Object context;

    private int audioVolume;

    /**
     * Thread of the current playback run; a new one is built on every start(), and it is set back
     * to null only after a stop() whose join completes.
     */
    private PlayerThread playerThread;

    /**
     * Duration reported by RTMPSource.GetDuration once at least one track is found; setSettings
     * resets it to 0.
     */
    private long durationMs;

    /**
     * Formats published by the PlayerThread after its track search succeeds; null until then and
     * again after setSettings.
     */
    private MediaFormat videoFormat = null;

    private MediaFormat audioFormat = null;

    /**
     * Toggled by pause() on each call while the stream supports pausing; start() and setSettings
     * reset it to false.
     */
    private Boolean paused = false;

    /**
     * True from PlayerThread.seekToMs until a render thread releases its first output buffer after
     * the seek; while true, playback-completed results and the receive timeout are ignored.
     */
    private Boolean seeking = false;

    /**
     * Serializes the three surface callbacks so the surface field and the PlayerThread handoff
     * change together.
     */
    private ReentrantLock stateLock = null;

    /**
     * True until a data-loop pass has read a packet for either track; while true, each packet's
     * dts is stored as that track's first timestamp and its pts and dts are set to 0.
     */
    private Boolean firstFrame = true;

    /**
     * Subtracted from the pts and dts of every packet read after the first frame, so both tracks
     * start near 0 on a shared time base.
     */
    private long timestampOffsetMs = 0;

    /**
     * Long.MAX_VALUE marks a track that has not yet delivered a packet since start().
     */
    private long firstVideoTimestamp = Long.MAX_VALUE;

    private long firstAudioTimestamp = Long.MAX_VALUE;

    /**
     * Set in the pass that computes timestampOffsetMs; the next video packet read sets frameDiffMs
     * and is held until the following pass instead of being queued at once.
     */
    private boolean frameDiffPending = false;

    /**
     * Rebased dts of the video packet read right after the offset was computed; both render
     * threads subtract it from their clock, which delays every output buffer by that many ms.
     */
    private long frameDiffMs = 0;

    /**
     * Passed to RTMPSource.Create when a PlayerThread builds its source; null creates the source
     * with an empty log path and logging off.
     */
    private Logging.LogSettings logSettings = null;

    /**
     * Written by the caller thread, the PlayerThread and both render threads without a lock;
     * readers see whichever write came last.
     */
    private PlayerState state = PlayerState.IDLE;

    /**
     * setSettings copies into this same object, and each PlayerThread keeps a reference to it, so
     * a running thread sees later changes.
     */
    private PlayerSettings settings = new PlayerSettings();

    /**
     * Last surface delivered by the surface callbacks; handed to each new PlayerThread at start().
     */
    private Surface surface = null;

    /**
     * Listeners are iterated on the main looper by posted runnables, so the list is read when each
     * runnable runs, not when it was posted.
     */
    private List<NanostreamPlayer.MetadataListener> metadataListeners;

    /**
     * Last metadata string seen from the source; starts empty so an empty first result posts
     * nothing.
     */
    private String metadataJson;

    /**
     * Wall-clock ms of the last packet read or decoded buffer dequeued; the data loop's timeout
     * check compares the loop time against it.
     */
    private long lastDataTimeMs;

    // DTS delta between the last two video frames, used to estimate the buffered time on resume
    private long videoDtsDelta;
    /**
     * Dts of the video packet queued most recently, so the next queue can compute videoDtsDelta.
     */
    private long lastVideoDts;

    /**
     * Instantiates and initializes the NanostreamPlayer.
     */
    public NanostreamPlayerImpl() {
        setPlayerEventListener(null);
        setContext(null);
        setAudioVolume(80);
        playerThread = null;
        durationMs = 0;
        // Created here so the surface callbacks can lock it even before any settings are applied.
        stateLock = new ReentrantLock();
        firstFrame = true;
        timestampOffsetMs = 0;
        frameDiffMs = 0;
        metadataListeners = new ArrayList<>();
        metadataJson = "";
        videoDtsDelta = 0;
        lastVideoDts = 0;
    }

    /**
     * Returns the actual NanostreamPlayer.PlayerSettings.
     */
    @Override
    public NanostreamPlayer.PlayerSettings getSettings() {
        // Returns a copy, so edits by the caller do not reach the player until passed back through
        // setSettings.
        return new NanostreamPlayer.PlayerSettings(settings);
    }

    /**
     * Sets the NanostreamPlayer.PlayerSettings used for the player.
     *
     * @param settings NanostreamPlayer.PlayerSettings to use
     */
    @Override
    public void setSettings(NanostreamPlayer.PlayerSettings settings) {
        // INITIALIZED is what lets start() proceed, since start() rejects only IDLE; the remaining
        // resets clear timing from any earlier run.
        this.state = PlayerState.INITIALIZED;
        this.durationMs = 0;
        this.paused = false;
        this.seeking = false;
        this.videoFormat = null;
        this.audioFormat = null;
        this.firstFrame = true;
        this.timestampOffsetMs = 0;
        this.frameDiffMs = 0;
        // Copies into the existing settings object rather than replacing it, which keeps any
        // running PlayerThread on the same instance.
        this.settings.copy(settings);
    }

    @Override
    public void setLogSettings(Logging.LogSettings logSettings) {
        this.logSettings = logSettings;
        // A null argument still replaces the stored settings, so later sources are created without
        // a log file, while the global log level and enable flag keep their last values.
        if (logSettings != null) {
            Logging.setApplicationLogLevel(logSettings.getLogLevel());
            Logging.enableLog(logSettings.getLogEnabled());
        }
    }

    /**
     * Sets a PlayerEventListener which informs about player events.
     *
     * @param listener The PlayerEventListener which is called when a player
     *                 event occurs
     */
    @Override
    public void setPlayerEventListener(NanostreamPlayer.PlayerEventListener listener) {
        playerEventListener = listener;
    }

    /**
     * Sets a generic context which can be handled with the player
     *
     * @param context The context managed with the player
     */
    @Override
    public void setContext(Object context) {
        this.context = context;
    }

    /**
     * Gets the generic context managed with the player
     *
     * @return Returns the context for managed with the player
     */
    @Override
    public Object getContext() {
        return this.context;
    }

    /**
     * Gets the actual NanostreamPlayer.PlayerState of the player.
     *
     * @return Returns the actual NanostreamPlayer.Player state
     */
    @Override
    public NanostreamPlayer.PlayerState getState() {
        return this.state;
    }

    /**
     * Gets the actual audio volume.
     *
     * @return Returns the actual audio volume
     */
    @Override
    public int getAudioVolume() {
        return this.audioVolume;
    }

    /**
     * Sets the actual audio volume.
     *
     * @param audioVolume Sets the audio volme
     */
    @Override
    public void setAudioVolume(int audioVolume) {
        this.audioVolume = audioVolume;
    }

    /**
     * The prepare methods do nothing and the canPrepare methods report false, so callers go
     * straight to start().
     */
    @Override
    public void prepare() {
        //Do nothing!
    }

    @Override
    public Boolean canPrepare() {
        return false;
    }

    @Override
    public void prepareAsync() {
        //Do nothing!
    }

    @Override
    public Boolean canPrepareAsync() {
        return false;
    }


    @Override
    public void start() throws IllegalStateException {
        // IDLE is the constructor state and the state after close() or release(); setSettings is
        // what moves the player out of it.
        if (state.equals(PlayerState.IDLE))
            throw new IllegalStateException("No surface available!");

        // Timing state is reset before the new thread exists so its first packets are rebased from
        // scratch.
        firstFrame = true;
        paused = false;
        timestampOffsetMs = 0;

        firstVideoTimestamp = Long.MAX_VALUE;
        firstAudioTimestamp = Long.MAX_VALUE;

        // A fresh value keeps the new thread's timeout check from comparing against a time left by
        // an earlier run.
        lastDataTimeMs = System.currentTimeMillis();

        // Ends any previous PlayerThread without posting stop events and leaves state STOPPED
        // before the new thread is built.
        stop(true);

        // The thread keeps the current surface and a reference to the shared settings object.
        playerThread = new PlayerThread(this.surface, this.settings);

        if (playerThread != null && !playerThread.isAlive()) {
            // BUFFERING is set and its event posted before the thread starts, so listeners see it
            // ahead of any event from the thread.
            state = PlayerState.BUFFERING;
            postEvent(0, 4);
            playerThread.start();
        }
        return;
    }

    @Override
    public void stop() {
        stop(false);
    }

    /**
     * Blocks the caller until the PlayerThread has ended, which includes joining its render
     * threads; omitStopEvents suppresses both event codes posted here.
     */
    public void stop(boolean omitStopEvents) {
        if (playerThread != null) {
            // This guard keeps a second caller from requesting and joining the same thread while a
            // stop is running or done. A thread that set STOPPED itself and still runs (endless
            // mode reconnects) is stopped and joined here.
            if (getState().equals(PlayerState.STOPPING) || (getState().equals(PlayerState.STOPPED) && !playerThread.isAlive())) {
                //already stopped OR currently stopping by another thread
                return;
            } else {
                // Setting STOPPING before the join makes any concurrent caller return through the
                // guard above instead of joining the same thread.
                this.state = PlayerState.STOPPING;

                if (!omitStopEvents) {
                    postEvent(0, 11);
                }

                // requestStop also clears endless mode, so the thread's outer do-while ends after
                // the current cycle tears down.
                playerThread.requestStop();
                try {
                    // If the join is interrupted, playerThread stays non-null, yet the state below
                    // still becomes STOPPED.
                    playerThread.join();
                    playerThread = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.state = PlayerState.STOPPED;

                if (!omitStopEvents) {
                    postEvent(0, 1);
                }
            }
        } else {
            // With no thread there is nothing to stop and no event is posted.
            this.state = PlayerState.STOPPED;
        }
    }

    @Override
    public void close() {
        // Stops silently, then returns to IDLE, so setSettings must be called again before start()
        // will run.
        stop(true);
        this.state = PlayerState.IDLE;
    }

    @Override
    public void release() {
        close();
        // With settings null, getFrameDroppingMode falls back to DROP_NO_FRAMES.
        settings = null;
        playerEventListener = null;
        playerThread = null;
        this.state = PlayerState.IDLE;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        // False until the thread's track search has set seekSupported from RTMPSource.CanSeek, and
        // false with no thread.
        return (playerThread != null ? playerThread.isSeekable() : false);
    }

    @Override
    public boolean canSeekForward() {
        return (playerThread != null ? playerThread.isSeekable() : false);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Presentation time in ms of the last buffer a render thread released, on the rebased time
        // base, or 0 without a thread.
        return (playerThread != null ? playerThread.getCurrentPositionMs() : 0);
    }

    @Override
    public int getDuration() {
        return (int) durationMs;
    }

    @Override
    public boolean isPlaying() {
        // True for the whole life of the thread, including buffering, paused, seeking and the
        // reconnect cycles of endless mode.
        return (playerThread != null && playerThread.isAlive() ? true : false);
    }

    @Override
    public void pause() {
        // Without source support for pausing, pause() ends playback with stop events; with no
        // thread it only sets STOPPED quietly.
        if (playerThread != null) {
            if (!playerThread.isPausable()) {
                //No pause available
                stop(false);
            } else {
                // The flag decides the direction, so a second call resumes; seeking does not
                // change it.
                if (!paused) {
                    playerThread.pauseStream();
                    paused = true;
                } else {
                    playerThread.unpause();
                    paused = false;
                }
            }
        } else {
            //Cant pause now .. stop!
            stop(true);
        }
    }

    @Override
    public void seekTo(int msec) {
        if (playerThread != null) {
            // The thread ignores the request unless the source can seek and no seek or pause is
            // active.
            playerThread.seekToMs(msec);
        }
    }

    @Override
    public MediaFormat getVideoFormat() {
        return videoFormat;
    }

    @Override
    public MediaFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public void addMetaDataListener(NanostreamPlayer.MetadataListener metadataListener) {
        metadataListeners.add(metadataListener);
    }

    @Override
    public void removeMetaDataListener(NanostreamPlayer.MetadataListener metadataListener) {
        metadataListeners.remove(metadataListener);
    }


    @Override
    public void surfaceCreated(Surface surface) {
        // Only stores the surface; a running thread receives it only through a later
        // surfaceChanged or the next start().
        stateLock.lock();
        try {
            Logging.log(Logging.LogLevel.INFO, "NanostreamPlayer", "surfaceCreated");
            this.surface = surface;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void surfaceChanged(Surface surface, int width, int height) {
        stateLock.lock();
        try {
            Logging.log(Logging.LogLevel.INFO, "NanostreamPlayer", "surfaceChanged: " + String.valueOf(width) + "x" + String.valueOf(height));
            this.surface = surface;

            if (playerThread != null) {
                // PlayerThread.setSurface rebuilds the video decoder unless this is the same
                // Surface reference it already holds.
                playerThread.setSurface(this.surface);
            }
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void surfaceDestroyed(Surface surface) {
        stateLock.lock();
        try {
            Logging.log(Logging.LogLevel.INFO, "NanostreamPlayer", "surfaceDestroyed");
            // Clearing the field means a start() after this builds a thread with no output
            // surface.
            this.surface = null;

            if (playerThread != null) {
                // A null surface makes the thread turn off drawing, then rebuild the video decoder
                // without an output surface.
                playerThread.setSurface(null);
            }
        } finally {
            stateLock.unlock();
        }
    }

    public NanostreamPlayer.FrameDroppingMode getFrameDroppingMode() {
        // Default used when settings were cleared by release().
        NanostreamPlayer.FrameDroppingMode frameDroppingMode = NanostreamPlayer.FrameDroppingMode.DROP_NO_FRAMES;

        if (settings != null) {
            frameDroppingMode = settings.getFrameDroppingMode();
        }

        return frameDroppingMode;
    }

    private void postEvent(int category, int code) {
        // The listener runs synchronously on whichever thread posts: the caller's, the
        // PlayerThread or a render thread.
        if (playerEventListener != null) {
            playerEventListener.onPlayerEvent(new NanostreamEvent(category, code), this);
        }
    }

    // INNER THREAD for Player Handling
    final class PlayerThread extends Thread {
        /**
         * Decoders are created in configureVideoTrack and configureAudioTrack, started in run, and
         * released at the end of each cycle.
         */
        private MediaCodec videoDecoder = null;
        private MediaCodec audioDecoder = null;
        /**
         * Plays the decoded 16-bit PCM; created and started once the audio decoder is ready and
         * released at the end of each cycle.
         */
        private nanoCamera.AudioSink audioSink = null;

        /**
         * Built fresh in each cycle once its decoder is started; setSurface may replace the video
         * one while the cycle runs.
         */
        private VideoRenderThread videoRenderThread = null;
        private AudioRenderThread audioRenderThread = null;

        /**
         * Copied from settings at the start of every cycle, so playback flags changed between
         * reconnects take effect.
         */
        private boolean videoEnabled = true;
        private boolean audioEnabled = true;

        private Surface surface;

        /**
         * Set by requestStop; checked by the track search loop and the data loop.
         */
        private boolean stopRequested = false;

        /**
         * Same object as the outer settings field; run rounds the track timeout up in this object.
         */
        private PlayerSettings settings;
        /**
         * Filled by RTMPSource.GetTrackFormat and published to the outer class when the track is
         * ready.
         */
        private MediaFormat videoFormat = new MediaFormat();
        private MediaFormat audioFormat = new MediaFormat();

        /**
         * True only after a decoder for that track was created and configured; the data loop feeds
         * a track only while its flag is set.
         */
        private boolean videoReady = false;
        private boolean audioReady = false;

        /**
         * Fetched after each decoder start; indexes from dequeueInputBuffer select an element
         * here.
         */
        private ByteBuffer[] videoInputBuffers = null;
        private ByteBuffer[] audioInputBuffers = null;
        /**
         * Reused packet holders with a 1 MiB buffer each; datasize above 0 means a packet is held
         * that still has to be queued.
         */
        private MediaData videoData = null;
        private MediaData audioData = null;
        /**
         * Receives metadata JSON and its pts from GetMetaData on every data-loop pass.
         */
        private MetaData metaData = null;

        /**
         * Receive timeout in ms from settings, checked once per data-loop pass.
         */
        private long timeoutMs;
        private long lastLoopTimeMs;
        private long videoFrameCount;

        /**
         * Pts of the first metadata item with a positive pts; later metadata delays are measured
         * from it.
         */
        private long firstPts = 0;
        private boolean firstPtsPending = true;

        /**
         * videoLock guards the video decoder and videoData between the data loop, setSurface on a
         * caller thread and the seek task; audioLock guards the audio decoder and audioData
         * between the data loop and its release.
         */
        private ReentrantLock videoLock = null;
        private ReentrantLock audioLock = null;
        private ReentrantLock metaLock = null;

        private RTMPSource rtmpSource = null;

        /**
         * Set from CanSeek and CanPause, each returning 0 when supported.
         */
        private Boolean pauseSupported = false;
        private Boolean seekSupported = false;

        /**
         * True while paused or seeking; the data loop reads no new packets and drops held audio
         * while it is set.
         */
        private Boolean suspended = false;

        /**
         * Cached so a position can still be returned after both render threads are gone.
         */
        private int currentPositionMs = 0;

        /**
         * Wall-clock ms at which rendering may begin after a start, seek or resume.
         */
        private long bufferUntilMs = 0;
        /**
         * Stream position in ms from the last pause or seek; used as the render offset when
         * playback resumes.
         */
        private long pausePositionMs = 0;

        /**
         * Defaults kept until the audio track format supplies real values; run resets them each
         * time it starts.
         */
        private int sampleRate = 44100;
        private int channelCount = 2;

        /**
         * Repeats the connect-and-play cycle while true; requestStop clears it.
         */
        private boolean endless = false;
        /**
         * True when the track timeout is 0 or less; the track search then does not count attempts
         * and runs until both tracks are found or a stop is requested.
         */
        private boolean noTrackTimeout = false;
        /**
         * Set at the first end-of-stream result, so its event fires once and the source is closed
         * even in endless mode.
         */
        private boolean endOfStream = false;

        public PlayerThread(Surface surface, PlayerSettings settings) {
            //Set Surface
            if (surface != null)
                this.surface = surface;
            else
                this.surface = null;

            //Set Settings
            this.settings = settings;

            videoLock = new ReentrantLock();
            audioLock = new ReentrantLock();
            metaLock = new ReentrantLock();

            //Init Vars
            this.videoFrameCount = 0;

            this.videoData = new MediaData();
            // Each track gets its own 1 MiB packet buffer for the life of this thread.
            this.videoData.init(1024 * 1024);

            this.audioData = new MediaData();
            this.audioData.init(1024 * 1024);

            this.metaData = new MetaData();

            //Init Timeout Vars
            new Handler();
            lastLoopTimeMs = 0;
            // Writes the outer field, so the timeout measures from thread creation until the first
            // packet arrives.
            lastDataTimeMs = System.currentTimeMillis();
            // Read once; later settings changes do not change this thread's timeout.
            timeoutMs = settings.getTimeout();

            endOfStream = false;
        }

        public final void setSurface(Surface surface) {
            // Passes unless both references are non-null and identical; for example two null
            // arguments still pass, while the same Surface passed twice only logs a resize.
            if (this.surface == null || surface == null || this.surface != surface) {
                this.surface = surface;

                // The render thread is stopped and joined first so nothing dequeues from the
                // decoder while it is being stopped.
                if (videoRenderThread != null) {
                    // With the surface gone, frames released during the stop are not drawn.
                    if (this.surface == null) {
                        videoRenderThread.setRenderToSurface(false);
                    }

                    videoRenderThread.requestStop();
                    try {
                        videoRenderThread.join();
                    } catch (InterruptedException e) {
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to join video render thread", e);
                    }
                    videoRenderThread = null;
                }
                // Clearing the flag stops the data loop from feeding video until the rebuilt
                // decoder is ready.
                videoReady = false;

                //Stop Video Decoder
                videoLock.lock();
                try {
                    videoFrameCount = 0;

                    //Release Data
                    if (videoData != null) {
                        videoData.datasize = 0;
                        if (videoData.buffer != null) {
                            videoData.buffer.clear();
                        }
                    }

                    //Release Decoder
                    if (videoDecoder != null) {
                        try {
                            videoDecoder.stop();
                        } catch (IllegalStateException e) {
                            Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to stop video decoder", e);
                        }
                        if (videoDecoder != null) {
                            videoDecoder.release();
                        }
                        videoDecoder = null;
                    }

                } finally {
                    videoLock.unlock();
                }

                // Reuses the format saved by the track search; when no video track was ever found
                // the mime is null and no decoder is built.
                String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);
                if (videoMime != null && !videoMime.isEmpty()) {
                    try {
                        videoDecoder = android.media.MediaCodec.createDecoderByType(videoMime);
                        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

                        if (videoDecoder != null) {
                            videoDecoder.configure(videoFormat, this.surface, null, 0);
                            videoDecoder.start();

                            videoInputBuffers = videoDecoder.getInputBuffers();


                            //Recreate Render Thread
                            videoRenderThread = new VideoRenderThread(videoDecoder);
                            if (videoRenderThread != null) {
                                // While input is suspended by a pause or seek, the new render
                                // thread starts paused to match.
                                if (suspended) {
                                    videoRenderThread.pauseRendering();
                                }

                                videoRenderThread.setOffsetMs(pausePositionMs);
                                videoRenderThread.setRenderToSurface(this.surface != null);
                                videoRenderThread.startWithDelay(bufferUntilMs + 150);
                            }

                            // Set only after the decoder started, so a failure above leaves video
                            // off until the next cycle.
                            videoReady = true;
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            } else {
                Logging.log(Logging.LogLevel.INFO, "PlayerThread", "setSurface: Ignored due to same reference - Resize assumed");
            }
        }

        public final void requestStop() {
            // Also clears endless and noTrackTimeout, so both the track search and the outer
            // reconnect loop end.
            this.stopRequested = true;
            this.endless = false;
            this.noTrackTimeout = false;
        }

        private void suspendInput() {
            this.suspended = true;
        }

        public final void resumeInput() {
            this.suspended = false;
        }

        public final void setPausePositionMs(long ms) {
            this.pausePositionMs = ms;
        }

        public final void setBufferUntilMs(long ms) {
            this.bufferUntilMs = ms;
        }


        private int configureVideoTrack() {
            int result = 0;

            // Result 0 means the source supplied the video format; the decoder is configured here
            // and started later in run.
            result = this.rtmpSource.GetTrackFormat(TrackType.TRACK_VIDEO.value(), this.videoFormat, this.videoData);
            if (result == 0) {
                String videoMime = videoFormat.getString(MediaFormat.KEY_MIME);

                try {
                    this.videoDecoder = android.media.MediaCodec.createDecoderByType(videoMime);
                    // On a Throwable the result stays 0 while videoReady stays false, so the
                    // search stops retrying video but no video decoder runs.
                    this.videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
                    this.videoDecoder.configure(this.videoFormat, this.surface, null, 0);
                    this.videoReady = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            return result;
        }

        private int configureAudioTrack() {
            int result = 0;

            // Result 0 means the source supplied the audio format and any codec config bytes in
            // audioData.
            result = rtmpSource.GetTrackFormat(TrackType.TRACK_AUDIO.value(), this.audioFormat, this.audioData);
            if (result == 0) {
                String audioMime = audioFormat.getString(MediaFormat.KEY_MIME);

                // These drive the AudioTrack layout and rate chosen when the sink is created in
                // run.
                this.sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                this.channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

                if (this.audioData.datasize > 0) {
                    //Volles AudioConfig MediaData im "csd-0" (CodecSpecificData des AudioFormat) übergeben!
                    ByteBuffer audioSpecificConfig = ByteBuffer.allocate(this.audioData.datasize);
                    audioSpecificConfig.clear();
                    int arrOffset = this.audioData.buffer.arrayOffset();
                    audioSpecificConfig.put(this.audioData.buffer.array(), arrOffset, this.audioData.datasize);
                    audioSpecificConfig.rewind();
                    this.audioFormat.setByteBuffer("csd-0", audioSpecificConfig);
                }

                try {
                    this.audioDecoder = android.media.MediaCodec.createDecoderByType(audioMime);
                    // Audio is decoded to buffers only, with no surface, and started later in run.
                    this.audioDecoder.configure(this.audioFormat, null, null, 0);
                    this.audioReady = true;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            return result;
        }


        @Override
        public final void run() {
            // Per-run flags are reset here because the constructor set only some of them.
            this.stopRequested = false;
            this.suspended = false;
            this.videoFrameCount = 0;

            this.videoReady = false;
            this.audioReady = false;

            this.endOfStream = false;

            //Reset Audio Vars
            this.sampleRate = 44100;
            this.channelCount = 2;

            //Get Endless Mode
            endless = this.settings.getEndlessMode();

            //Get TrackTimeout Mode
            this.noTrackTimeout = (this.settings.getTrackTimeout() <= 0 ? true : false);

            //Align TrackTimeout
            if (settings.getTrackTimeout() % 100 > 0) {
                this.settings.setTrackTimeout(settings.getTrackTimeout() + (100 - (settings.getTrackTimeout() % 100)));
            }

            //Calculate TrackTimeout
            int trackTimeoutMaxTry = settings.getTrackTimeout() / 100;
            // A timeout of 0 or less gives 0 attempts and is raised to 1, but with noTrackTimeout
            // set the counter never increases, so the search runs until both tracks are found or a
            // stop arrives.
            if (trackTimeoutMaxTry <= 0) {
                trackTimeoutMaxTry = 1; //Minimum try once
            }

            do {
                // The source survives between endless cycles unless end of stream closed it, so
                // Create runs only when none is held.
                if (rtmpSource == null) {
                    rtmpSource = new RTMPSource();
                    int logSetResult;
                    Logging.LogSettings log = logSettings;
                    if (log != null) {
                        logSetResult = rtmpSource.Create(this.settings.getLicense(), log.getLogPath() + log.getLogFileName(), log.getLogLevelValue(), log.getLogEnabled());
                    } else {
                        logSetResult = rtmpSource.Create(this.settings.getLicense(), "", 0, 0);
                    }
                    // A create failure posts category 3 with the native code and requests a stop;
                    // the search loop then does not run and the no-track branch below ends the
                    // thread with STOPPED.
                    if (logSetResult != 0) {
                        postEvent(3, logSetResult);
                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource Init failed with code: " + logSetResult + " - " + nanoResults.GetDescription(logSetResult));
                        requestStop();
                    }
                }

                // The certificate list is copied into an array for the native Init call.
                String[] certificates = new String[this.settings.getCertificates().size()];
                for (int i = 0; i < this.settings.getCertificates().size(); i++) {
                    certificates[i] = this.settings.getCertificates().get(i);
                }

                int result = rtmpSource.Init(this.settings.getUrl(), this.settings.getStreamname(), true, true, this.settings.getAuthUsername(), this.settings.getAuthPassword(), this.settings.verifyCertificate() ? 1 : 0, certificates);
                // An Init failure posts category 3 with the native code and requests a stop, which
                // skips the track search.
                if (result != 0) {
                    postEvent(3, result);
                    Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource Init failed with code: " + result + " - " + nanoResults.GetDescription(result));
                    requestStop();
                }

                videoEnabled = settings.getVideoPlayback();
                audioEnabled = settings.getAudioPlayback();

                boolean searchVideo = videoEnabled;
                boolean searchAudio = audioEnabled;
                int videoFound = 8;
                int audioFound = 8;
                int currentSearch = 0;

                //Reset Ready States
                videoReady = false;
                audioReady = false;

                //Retry Timer
                while ((currentSearch < trackTimeoutMaxTry) && (searchVideo || searchAudio) && !this.stopRequested) {
                    // Attempts are counted only when a track timeout is set.
                    if (!noTrackTimeout) {
                        currentSearch++;
                    }

                    if (this.videoEnabled) {
                        //Retry
                        if (videoFound != 0) {
                            videoFound = configureVideoTrack();
                            if (videoFound == 0) {
                                searchVideo = false;
                            }
                        }
                    }

                    if (this.audioEnabled) {
                        //Retry
                        if (audioFound != 0) {
                            audioFound = configureAudioTrack();
                            if (audioFound == 0) {
                                searchAudio = false;
                            }
                        }
                    }

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                //Handle Stop while searching
                if (this.stopRequested) {
                    audioReady = false;
                    videoReady = false;
                }

                //Last check, fail if no video and no audio
                if (videoFound == 8 && audioFound == 8) {
                    // videoFound and audioFound start at 8 and are replaced only when that track
                    // is enabled and searched. Equal to 8 on both means neither search produced a
                    // different result. In endless mode continue jumps to the do-while test and
                    // starts a new connection attempt.
                    if (endless) {
                        //retry
                        continue;
                    } else {
                        // Without endless mode the cycle ends: STOPPED, its event, and a stop
                        // request so the data loop is skipped.
                        state = PlayerState.STOPPED;
                        postEvent(0, 6);

                        this.stopRequested = true;
                    }
                } else {
                    //Save duration
                    durationMs = rtmpSource.GetDuration();

                    //Save Seek/Pause support
                    this.seekSupported = (rtmpSource.CanSeek() == 0 ? true : false);
                    this.pauseSupported = (rtmpSource.CanPause() == 0 ? true : false);

                    if (this.videoReady) {
                        //Save VideoFormat
                        NanostreamPlayerImpl.this.videoFormat = this.videoFormat;
                        Logging.log(Logging.LogLevel.INFO, "PlayerThread", "Video Format : " + String.valueOf(NanostreamPlayerImpl.this.videoFormat));

                        //Send Video Info Event
                        postEvent(0, 7);
                    }
                    if (this.audioReady) {
                        //Save AudioFormat
                        NanostreamPlayerImpl.this.audioFormat = this.audioFormat;
                        Logging.log(Logging.LogLevel.INFO, "PlayerThread", "Audio Format : " + String.valueOf(NanostreamPlayerImpl.this.audioFormat));

                        //Send Audio Info Event
                        postEvent(0, 8);
                    }
                }

                if (videoReady) {
                    // Decoders are started only after the search, so neither runs before both
                    // tracks had their chance to be found.
                    this.videoDecoder.start();

                    try {
                        this.videoInputBuffers = this.videoDecoder.getInputBuffers();
                    } catch (IllegalStateException e) {
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to get input buffer", e);
                    }

                    this.videoRenderThread = new VideoRenderThread(this.videoDecoder);
                }
                if (audioReady) {
                    int configuration = 0;
                    // One channel selects mono; any other count selects stereo.
                    switch (channelCount) {
                        case 1:
                            configuration = AudioFormat.CHANNEL_OUT_MONO;
                            break;
                        default:
                            configuration = AudioFormat.CHANNEL_OUT_STEREO;
                            break;
                    }

                    // The sink buffer is twice the platform minimum for this rate and layout with
                    // 16-bit PCM.
                    int minimumBufferSize = (int) (AudioTrack.getMinBufferSize(sampleRate, configuration, AudioFormat.ENCODING_PCM_16BIT) * 2.0);

                    Logging.log(Logging.LogLevel.DEBUG, "PlayerThread", "Min Audio Buffer Size SampleRate * ChannelCount * 2 (PCM 16 Bit) * 2: " + sampleRate + " * " + channelCount + " * 4 = " + minimumBufferSize + "byte => 200 ms Buffer");
                    this.audioSink = new nanoCamera.AudioSink(NanostreamPlayerImpl.this, AudioManager.STREAM_MUSIC, sampleRate, configuration, AudioFormat.ENCODING_PCM_16BIT,
                            minimumBufferSize, AudioTrack.MODE_STREAM);

                    // The sink is playing before decoded audio arrives, so the first write is
                    // heard without another start call.
                    this.audioSink.play();

                    this.audioDecoder.start();

                    try {
                        this.audioInputBuffers = this.audioDecoder.getInputBuffers();
                    } catch (IllegalStateException e) {
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to get intput buffer", e);
                    }

                    this.audioRenderThread = new AudioRenderThread(this.audioDecoder, this.audioSink);
                }

                // Set when the source reports a missing stream, completion, end of stream, or when
                // the receive timeout fires; it ends the data loop and makes the render threads
                // drain instead of stopping at once.
                boolean networkResult = false;

                // Rendering waits for the configured buffer time; video is given 150 ms more than
                // audio.
                bufferUntilMs = System.currentTimeMillis() + settings.getBufferTimeMs();

                if (videoReady && videoRenderThread != null) {
                    // A render thread that is already running, for example one started by
                    // setSurface, only gets its start time reset.
                    if (!videoRenderThread.isAlive()) {
                        this.videoRenderThread.startWithDelay(150 + bufferUntilMs);
                    } else {
                        videoRenderThread.startWithOffsets(150 + bufferUntilMs, 0);
                    }
                }

                if (audioReady) {
                    if (audioRenderThread != null) {
                        audioRenderThread.startWithDelay(bufferUntilMs);
                    }
                }

                //Buffer Setup
                videoData.buffer.clear();
                videoData.datasize = 0;
                audioData.buffer.clear();
                audioData.datasize = 0;

                // Profile byte of the last SPS found by the frame-dropping scan; it persists
                // across packets within this cycle.
                byte spsProfile = 0;

                //Check data from server and enqueue in decoder
                while (!stopRequested && !Thread.interrupted()) {
                    //Save current Loop Time for Timeout
                    lastLoopTimeMs = System.currentTimeMillis();

                    //Suspend state for this loop pass
                    boolean suspendedNow = suspended;

                    //Handle pause
                    if (suspendedNow) {
                        try {
                            // A suspended pass sleeps 1 ms and reads no new packets, though a held
                            // video packet can still be queued.
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    if (!networkResult) {
                        long pts = 0;
                        String metaJson = "";

                        metaLock.lock();
                        try {
                            this.rtmpSource.GetMetaData(this.metaData);
                            metaJson = this.metaData.metaData;
                            pts = this.metaData.pts;

                            if (metadataJson != metaJson) {
                                metadataJson = metaJson;
                                if (!metadataJson.isEmpty()) {
                                    // The first metadata item with a positive pts sets the
                                    // reference point for the delays below.
                                    if (firstPtsPending && pts > 0) {
                                        firstPtsPending = false;
                                        firstPts = pts;
                                    }
                                    // The delay lines metadata up with playback; for example
                                    // firstPts 1000, pts 6000 and position 4200 give elapsed 5000
                                    // and delay 800 ms. The first item and items already behind
                                    // playback get 0.
                                    long elapsed = pts - firstPts;
                                    long delay = elapsed - getCurrentPositionMs();
                                    if (elapsed == 0 || delay < 0) {
                                        delay = 0;
                                    }
                                    try {
                                        // Parsing runs on this thread; invalid JSON is printed and
                                        // that item is skipped.
                                        final JSONObject metadataObj = new JSONObject(metadataJson);
                                        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                for (final NanostreamPlayer.MetadataListener metadataListener : metadataListeners) {
                                                    metadataListener.onMetadata(metadataObj);
                                                }
                                            }
                                        }, delay);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } finally {
                            metaLock.unlock();
                        }

                        boolean hasVideoData = false;

                        videoLock.lock();
                        try {
                            if (videoReady) {
                                // A packet held from an earlier pass, left when the decoder had no
                                // free input buffer, is retried before anything new is read.
                                hasVideoData = videoData.datasize > 0 ? true : false;

                                if (!hasVideoData && !suspendedNow) {
                                    result = this.rtmpSource.GetData(TrackType.TRACK_VIDEO.value(), videoData);
                                    if (result == 0) {
                                        hasVideoData = videoData.datasize > 0 ? true : false;

                                        if (firstFrame) {
                                            // The first packet is recorded and zeroed rather than
                                            // offset, since the offset is computed only after this
                                            // pass; for example a first dts of 5000 becomes 0.
                                            firstVideoTimestamp = videoData.dts;

                                            videoData.pts = 0;
                                            videoData.dts = 0;
                                        } else {
                                            videoData.pts -= timestampOffsetMs;
                                            videoData.dts -= timestampOffsetMs;
                                        }

                                        // The packet read right after the offset was computed sets
                                        // frameDiffMs; clearing hasVideoData keeps it in
                                        // videoData, so it is queued on the next pass.
                                        if (frameDiffPending) {
                                            frameDiffPending = false;
                                            frameDiffMs = videoData.dts;
                                            hasVideoData = false;

                                            Logging.log(Logging.LogLevel.DEBUG, "PlayerThread", "Diff between 1 and 2 video frame : " + frameDiffMs);
                                        }
                                    } else if (nanoResults.N_STREAM_NOT_FOUND == result) {
                                        // A missing stream ends the data loop with STOPPED and
                                        // event code 6.
                                        state = PlayerState.STOPPED;
                                        postEvent(0, 6);

                                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData failed with code: " + result + " - " + nanoResults.GetDescription(result));
                                        networkResult = true;
                                    } else if (nanoResults.N_PLAYBACK_COMPLETED == result && !seeking) {
                                        this.rtmpSource.ClearAVConfig();

                                        if (!state.equals(PlayerState.PLAYBACKCOMPLETED)) {
                                            postEvent(0, 5);
                                        }

                                        state = PlayerState.PLAYBACKCOMPLETED;
                                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData failed with code: " + result + " - " + nanoResults.GetDescription(result));
                                        networkResult = true;
                                    } else if (nanoResults.N_END_OF_STREAM == result && !endOfStream) {
                                        // End of stream is handled once; later end-of-stream
                                        // results fall through with no action.
                                        state = PlayerState.STOPPED;
                                        postEvent(0, 2);

                                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData failed with code: " + result + " - " + nanoResults.GetDescription(result));

                                        networkResult = true;
                                        endOfStream = true;
                                    }
                                }

                                //Frame-stripping (based on SPS/NALU type)
                                try {
                                    // Scanning runs only when a dropping mode is set and a packet
                                    // of more than 4 bytes is held.
                                    if (getFrameDroppingMode() != FrameDroppingMode.DROP_NO_FRAMES && hasVideoData && 4 < videoData.datasize) {
                                        int arrOffset = videoData.buffer.arrayOffset();
                                        byte[] arr = videoData.buffer.array();
                                        byte nalu = 0x00;
                                        byte refId = 0x00;
                                        boolean search = true;
                                        // Walks the Annex-B start codes 00 00 01 and stops at the
                                        // first SPS, PPS, IDR slice or non-IDR slice; other unit
                                        // types keep the scan going.
                                        for (int i = arrOffset; search && i < (videoData.datasize + arrOffset - 5); i++) {
                                            if (arr[i] == 0x00 && arr[i + 1] == 0x00 && 0x01 == arr[i + 2]) {
                                                /*
                                                 * Definition der NALU Header:
                                                 *  0xxxxxxx für video data frames,
                                                 *  0x67 für den SPS-Frame und
                                                 *  0x68 für den PPS-Frame
                                                 */
                                                nalu = (byte) (arr[i + 3] & 0x1F); //Last 5 Bit .. => 00011111
                                                //Definiere Null-Flag Referenz
                                                refId = (byte) ((arr[i + 3] & ~0x1F) >> 5); //First 3 Bit => 11100000

                                                // Example: header byte 0x41 gives type 1 and refId
                                                // 2, so it is kept; header byte 0x01 gives type 1
                                                // and refId 0, so it can be dropped.
                                                switch (nalu) {
                                                    case 0x07:
                                                        //SPS Unit - Save ProfileID
                                                        spsProfile = arr[i + 4];
                                                        search = false;
                                                        break;
                                                    case 0x08: //PPS Unit
                                                    case 0x05: //I Frame
                                                        search = false;
                                                        break;
                                                    case 0x01: //P oder B Frame
                                                        //Wenn Userdefiniert NonRefs Drop
                                                        //P-Frames nur bei Baseline Videos (Profil 66) dropbar
                                                        if (refId == 0x00 && (66 == spsProfile && getFrameDroppingMode() == FrameDroppingMode.DROP_UNREFERENCED_P_FRAMES
                                                                || getFrameDroppingMode() == FrameDroppingMode.DROP_ALL_UNREFERENCED_FRAMES)) {
                                                            Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Drop video data non reference: " + videoData.pts + " , " + videoData.datasize);
                                                            // Setting the size to 0 drops the packet, because
                                                            // the transfer step below requires a positive size.
                                                            videoData.datasize = 0;
                                                        }
                                                        search = false;
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    // The packet is queued unchanged when the scan throws.
                                    Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "Failed to check frame type: " + videoData.pts + " , " + videoData.datasize);
                                }

                                //Transfer Data
                                if (hasVideoData && videoData.datasize > 0) {
                                    //Save lastDataReceived for Timeout
                                    lastDataTimeMs = System.currentTimeMillis();

                                    if (0 < videoFrameCount || videoData.config || videoData.frameType == FrameType.FRAME_I) {

                                        if (0 >= videoFrameCount) {
                                            Logging.log(Logging.LogLevel.WARN, "PlayerThread", "First video data after reset: " + videoData.pts + " , " + videoData.datasize);
                                        }

                                        int index = -1;
                                        try {
                                            // Waits at most 1000 microseconds for a free input
                                            // buffer.
                                            index = this.videoDecoder.dequeueInputBuffer(1000);
                                        } catch (IllegalStateException e) {
                                            Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to dequeue input buffer", e);
                                        }
                                        // Without a free buffer the packet stays held in videoData
                                        // and is retried on the next pass.
                                        if (index >= 0) {
                                            ByteBuffer buffer = videoInputBuffers[index];

                                            //Insert Data in InputBuffer
                                            int arrOffset = videoData.buffer.arrayOffset();
                                            byte[] arr = videoData.buffer.array();
                                            buffer.clear();

                                            buffer.put(arr, arrOffset, videoData.datasize);

                                            Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Input Video: " + videoData.pts + " , " + videoData.datasize);
                                            // Pts is converted from ms to microseconds; every
                                            // packet, config packets included, is queued with
                                            // flags 0.
                                            this.videoDecoder.queueInputBuffer(index, 0, videoData.datasize, videoData.pts * 1000, 0);

                                            // The dts step between queued frames is what unpause
                                            // uses to turn a frame count into ms.
                                            videoDtsDelta = videoData.dts - lastVideoDts;
                                            lastVideoDts = videoData.dts;

                                            videoFrameCount++;

                                            // A size of 0 marks the holder as free for the next
                                            // GetData.
                                            videoData.datasize = 0;
                                        }
                                    } else {
                                        Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Drop video data after reset: " + videoData.pts + " , " + videoData.datasize);

                                        videoData.datasize = 0;
                                    }
                                }
                            }
                        } finally {
                            videoLock.unlock();
                        }

                        audioLock.lock();
                        try {
                            boolean hasAudioData = false;
                            if (audioReady) {
                                if (suspendedNow) {
                                    // Unlike video, a held audio packet is discarded while
                                    // suspended, so stale audio is not queued after a pause or
                                    // seek.
                                    audioData.datasize = 0;
                                }

                                hasAudioData = audioData.datasize > 0 ? true : false;

                                if (!hasAudioData && !suspendedNow) {
                                    result = rtmpSource.GetData(TrackType.TRACK_AUDIO.value(), audioData);
                                    if (result == 0) {
                                        hasAudioData = audioData.datasize > 0 ? true : false;

                                        // Audio is rebased the same way as video: the first packet
                                        // is zeroed and its dts recorded.
                                        if (firstFrame) {
                                            firstAudioTimestamp = audioData.dts;

                                            audioData.pts = 0;
                                            audioData.dts = 0;
                                        } else {
                                            audioData.pts -= timestampOffsetMs;
                                            audioData.dts -= timestampOffsetMs;
                                        }
                                    } else if (nanoResults.N_STREAM_NOT_FOUND == result) {
                                        state = PlayerState.STOPPED;
                                        // When video is also playing, the video path posts event
                                        // code 6 itself, so audio does not post it a second time.
                                        if (!videoReady) {
                                            postEvent(0, 6);
                                        }
                                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData failed with code: " + result + " - " + nanoResults.GetDescription(result));
                                        networkResult = true;
                                    } else if (nanoResults.N_PLAYBACK_COMPLETED == result && !seeking) {
                                        if (!state.equals(PlayerState.PLAYBACKCOMPLETED)) {
                                            postEvent(0, 5);
                                        }
                                        state = PlayerState.PLAYBACKCOMPLETED;
                                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData failed with code: " + result + " - " + nanoResults.GetDescription(result));
                                        networkResult = true;
                                    } else if (nanoResults.N_END_OF_STREAM == result && !endOfStream) {
                                        state = PlayerState.STOPPED;
                                        postEvent(0, 2);

                                        Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData failed with code: " + result + " - " + nanoResults.GetDescription(result));

                                        networkResult = true;
                                        endOfStream = true;
                                    }
                                }

                                if (hasAudioData && audioData.datasize > 0) {
                                    //Save lastDataReceived for Timeout
                                    lastDataTimeMs = System.currentTimeMillis();

                                    int index = -1;
                                    try {
                                        index = audioDecoder.dequeueInputBuffer(1000);
                                    } catch (IllegalStateException e) {
                                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to dequeue input buffer", e);
                                    }
                                    if (index >= 0) {
                                        ByteBuffer buffer = this.audioInputBuffers[index];

                                        //Insert Data in InputBuffer
                                        int arrOffset = audioData.buffer.arrayOffset();
                                        byte[] arr = audioData.buffer.array();
                                        buffer.clear();
                                        buffer.put(arr, arrOffset + 0, audioData.datasize);

                                        Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Input Audio: " + audioData.pts + " , " + audioData.datasize);
                                        try {
                                            // A failed queue is logged and the packet is still
                                            // dropped by the size reset below.
                                            this.audioDecoder.queueInputBuffer(index, 0, audioData.datasize, audioData.pts * 1000, 0);
                                        } catch (IllegalStateException e) {
                                            Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to queue input buffer", e);
                                        }
                                        audioData.datasize = 0;
                                    }
                                }
                            }
                        } finally {
                            audioLock.unlock();
                        }

                        if (firstFrame && Math.min(firstVideoTimestamp, firstAudioTimestamp) != Long.MAX_VALUE) {
                            // Fires in the first pass where either track delivered a packet.
                            firstFrame = false;
                            frameDiffPending = true;

                            // Both tracks are rebased to the earlier of their first timestamps,
                            // once a pass has delivered data. A track that delivered nothing on
                            // that pass keeps Long.MAX_VALUE, so the other track's value wins.
                            // Example: first video dts 5000 and first audio dts 4980 give an
                            // offset of 4980. A later video frame with dts 5040 then carries dts 60.
                            timestampOffsetMs = Math.min(firstVideoTimestamp, firstAudioTimestamp);

                            Logging.log(Logging.LogLevel.INFO, "PlayerThread", "First Video timestamp: " + String.valueOf(firstVideoTimestamp) + " ms");
                            Logging.log(Logging.LogLevel.INFO, "PlayerThread", "First Audio timestamp: " + String.valueOf(firstAudioTimestamp) + " ms");
                            Logging.log(Logging.LogLevel.INFO, "PlayerThread", "Timestamp offset: " + String.valueOf(timestampOffsetMs) + " ms");
                        }

                        //Check for Timeout
                        if ((lastLoopTimeMs - lastDataTimeMs) > timeoutMs && !suspendedNow && !networkResult && !seeking) {
                            state = PlayerState.STOPPED;
                            postEvent(0, 12);

                            Logging.log(Logging.LogLevel.ERROR, "PlayerThread", "RTMPSource GetData reveive timeout / disconnect: ");
                            networkResult = true;
                        }
                    }

                    if (networkResult)
                        break;
                }

                // Break/Stop/Finish Video Thread
                if (videoRenderThread != null) {
                    // After a network result the render threads finish the output they can still
                    // dequeue; after a stop request they end at once.
                    if (networkResult)
                        videoRenderThread.stopWhenDrained();
                    else
                        videoRenderThread.requestStop();
                    try {
                        videoRenderThread.join();
                    } catch (InterruptedException e) {
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to join video render thread", e);
                    }
                    videoRenderThread = null;
                }

                if (audioRenderThread != null) {
                    if (networkResult)
                        audioRenderThread.stopWhenDrained();
                    else
                        audioRenderThread.requestStop();
                    try {
                        audioRenderThread.join();
                    } catch (InterruptedException e) {
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to join audio render thread", e);
                    }
                    audioRenderThread = null;
                }

                //Close and Release only if not Endless Mode
                if ((!endless || endOfStream) && this.rtmpSource != null) {
                    this.rtmpSource.Close();
                    this.rtmpSource.Release();
                    this.rtmpSource = null;
                }

                //Release Decoders
                releaseVideoDecoder();
                releaseAudioDecoder();

                //Release AudioSink
                if (audioSink != null) {
                    audioSink.stop();
                    audioSink.release();
                    audioSink = null;
                }

                // Holders are emptied so the next cycle does not queue packets left from this one.
                if (videoData != null) {
                    videoData.datasize = 0;
                    if (videoData.buffer != null) {
                        videoData.buffer.clear();
                    }
                }

                if (audioData != null) {
                    audioData.datasize = 0;
                    if (audioData.buffer != null) {
                        audioData.buffer.clear();
                    }
                }
            } while (endless);
        }

        private void releaseVideoDecoder() {
            // Done under the lock so the data loop, setSurface and the seek task never use a
            // half-released decoder; stop and release are guarded separately so release still runs
            // when stop throws.
            videoLock.lock();
            try {
                if (this.videoDecoder != null) {
                    try {
                        this.videoDecoder.stop();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Failed to stop video decoder");
                    }
                    try {
                        this.videoDecoder.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Failed to release video decoder");
                    }
                    this.videoDecoder = null;
                }
            } finally {
                videoLock.unlock();
            }
        }

        private void releaseAudioDecoder() {
            // Same pattern as the video release, under audioLock, which the data loop also holds
            // while touching the audio decoder.
            audioLock.lock();
            try {
                if (this.audioDecoder != null) {
                    try {
                        this.audioDecoder.stop();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Failed to stop audio decoder");
                    }
                    try {
                        this.audioDecoder.release();
                    } catch (Exception e) {
                        Logging.log(Logging.LogLevel.WARN, "PlayerThread", "Failed to release audio decoder");
                    }
                    this.audioDecoder = null;
                }
            } finally {
                audioLock.unlock();
            }
        }

        public final Boolean isSeekable() {
            return this.seekSupported;
        }

        public final Boolean seekToMs(int msec) {
            Boolean result = false;

            // Ignored unless the source can seek, no seek is running and input is not suspended,
            // which also rules out seeking while paused.
            if (this.seekSupported && !seeking && !suspended) {
                if (this.rtmpSource != null) {
                    Logging.log(Logging.LogLevel.DEBUG, "PlayerThread", "SeekTo: " + String.valueOf(msec) + " ms");
                    //Pause Others
                    suspendInput();
                    if (videoRenderThread != null) {
                        videoRenderThread.pauseRendering();
                    }
                    if (audioRenderThread != null) {
                        audioRenderThread.pauseRendering();
                    }

                    //fire seek control event here
                    seeking = true;
                    state = PlayerState.SEEKING;
                    postEvent(0, 9);

                    // The seek itself runs on an AsyncTask; the result reports only that the task
                    // was launched.
                    new Seek().execute(msec);

                    //Wait for Seek Handling (send SEEKING State)
                    try {
                        // The calling thread blocks 250 ms after launching the task.
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    result = true;
                }
            }

            return result;
        }

        public final Boolean isPausable() {
            return pauseSupported;
        }

        public final void pauseStream() {
            suspendInput();
            // Position comes from the render threads before they pause, and is passed to the
            // source's PauseTime.
            int msec = getCurrentPositionMs();
            if (rtmpSource != null) {
                rtmpSource.PauseTime(msec);
            }

            if (videoRenderThread != null)
                videoRenderThread.pauseRendering();
            if (audioRenderThread != null)
                audioRenderThread.pauseRendering();

            //fire pause control event here
            state = PlayerState.PAUSED;
            postEvent(0, 10);

            // Saved as the offset the render threads resume from.
            pausePositionMs = msec;
            Logging.log(Logging.LogLevel.DEBUG, "PlayerThread", "Pause Time : " + msec);
        }

        public final void unpause() {
            long msec = pausePositionMs;

            // The pause duration must not count toward the receive timeout, so the data time
            // restarts here.
            lastDataTimeMs = System.currentTimeMillis();

            if (rtmpSource != null) {
                rtmpSource.UnpauseTime(msec);
            }

            int bufferTime = 0;
            // The source's input queue count for the video track is the pending-frame part of the
            // buffer estimate.
            int pending_frame_count = rtmpSource != null ? rtmpSource.GetInputQueueCount(TrackType.TRACK_VIDEO.value()) : 0;
            // Counts every input buffer the decoder owns, not only filled ones.
            int input_buffer_count = videoDecoder != null ? videoDecoder.getInputBuffers().length : 0;
            // Estimates buffered ms as (pending source frames + decoder input buffers) times the
            // last video dts step; for example (10 + 4) x 40 gives 560 ms, so a 2000 ms buffer
            // time waits 1440 ms.
            int buffer_size = (int) ((pending_frame_count + input_buffer_count) * videoDtsDelta);

            bufferTime = settings.getBufferTimeMs() - buffer_size;
            if (bufferTime < 0) {
                bufferTime = 0;
            }

            Log.d("PlayerThread", "BufferTime : " + bufferTime + " BufferSize : " + buffer_size + " network buffer : " + pending_frame_count + " inputBuffer : " + input_buffer_count);

            bufferUntilMs = System.currentTimeMillis() + bufferTime;

            Logging.log(Logging.LogLevel.DEBUG, "PlayerThread", "Resume: " + String.valueOf(msec) + " ms");

            // BUFFERING is posted only when some waiting remains; otherwise the state stays PAUSED
            // until a render thread releases a buffer.
            if (bufferTime > 0) {
                //fire buffering.. event here
                state = PlayerState.BUFFERING;
                postEvent(0, 4);
            }

            if (videoRenderThread != null)
                videoRenderThread.startWithOffsets(150 + bufferUntilMs, msec);
            if (audioRenderThread != null)
                audioRenderThread.startWithOffsets(bufferUntilMs, msec);

            // Input resumes last, after the render threads have their new timing.
            resumeInput();
        }

        public final int getCurrentPositionMs() {
            // Video position takes precedence; with neither render thread the last cached value is
            // returned.
            if (videoRenderThread != null) {
                this.currentPositionMs = videoRenderThread.getLastPresentationMs();
            } else if (audioRenderThread != null) {
                this.currentPositionMs = audioRenderThread.getLastPresentationMs();
            }
            return this.currentPositionMs;
        }

        /**
         * Drains decoded PCM from the audio decoder, writes it to the AudioSink, then holds each
         * buffer until the wall clock reaches its presentation time before releasing it.
         */
        final class AudioRenderThread extends Thread {
            private MediaCodec decoder = null;
            private nanoCamera.AudioSink audioSink = null;

            private boolean stopRequested = false;
            private boolean stopAfterEos = false;

            /**
             * Wall-clock ms at which presentation time offsetMs is due.
             */
            private long startTimeMs = 0;
            /**
             * Stream position in ms at startTimeMs, set by a pause or seek.
             */
            private long offsetMs = 0;

            private int lastPresentationMs = 0;

            /**
             * This thread's own pause flag, separate from the PlayerThread's suspended flag.
             */
            private Boolean suspended = false;

            public AudioRenderThread(MediaCodec decoder, nanoCamera.AudioSink audioSink) {
                this.decoder = decoder;
                this.audioSink = audioSink;
            }

            /**
             * Sets the start time and launches the thread; as with any Thread, it can be started
             * only once.
             */
            public final void startWithDelay(long startTimeMs) {
                this.startTimeMs = startTimeMs;
                this.start();
            }

            public final void requestStop() {
                this.stopRequested = true;
            }

            /**
             * The thread ends at the first dequeue that finds no output ready, so decoded buffers
             * still pending are written first.
             */
            public final void stopWhenDrained() {
                this.stopAfterEos = true;
            }

            public final int getLastPresentationMs() {
                return lastPresentationMs;
            }

            public final void pauseRendering() {
                suspended = true;
            }

            /**
             * Does not start the thread; it re-times a running thread and lifts its pause.
             */
            public final void startWithOffsets(long delay, long offsetMs) {
                this.startTimeMs = delay;
                this.offsetMs = offsetMs;

                suspended = false;
            }

            @Override
            public final void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // Refreshed on INFO_OUTPUT_BUFFERS_CHANGED because indexes refer to the current
                // array.
                ByteBuffer[] outbufs = this.decoder.getOutputBuffers();

                int outbufIndex = -1;

                while (!this.stopRequested && !Thread.interrupted()) {
                    try {
                        // Waits at most 1000 microseconds for decoded output.
                        outbufIndex = this.decoder.dequeueOutputBuffer(info, 1000);
                    } catch (IllegalStateException e) {
                        // -1 equals INFO_TRY_AGAIN_LATER, so a failed dequeue is treated like no
                        // output, and in drain mode it ends the thread.
                        outbufIndex = -1;
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to dequeue output buffer", e);
                    }
                    if (this.stopAfterEos) {
                        //Stop as soon as no more output is pending
                        if (outbufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            this.stopRequested = true;
                        }
                    }
                    switch (outbufIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            Logging.log(Logging.LogLevel.DEBUG, "RenderThreadAudio", "INFO_OUTPUT_BUFFERS_CHANGED");
                            outbufs = this.decoder.getOutputBuffers();
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            MediaFormat format = this.decoder.getOutputFormat();
                            Logging.log(Logging.LogLevel.INFO, "RenderThreadAudio", "New audio format " + format);
                            if (format != null) {
                                // The sink adopts the decoder's output format, which can differ
                                // from the track format.
                                this.audioSink.setFormat(format);
                            } else {
                                Logging.log(Logging.LogLevel.ERROR, "RenderThreadAudio", "New audio format null");
                            }
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            //if stopping do this immediatly...
                            break;
                        }
                        default: {
                            //Set lastDataReceived for Timeout (Audio last, so it works for AudioOnly)
                            lastDataTimeMs = System.currentTimeMillis();

                            ByteBuffer outbuf = outbufs[outbufIndex];

                            Logging.log(Logging.LogLevel.WARN, "RenderThreadAudio", "Output Audio: " + (info.presentationTimeUs / 1000));

                            lastPresentationMs = (int) (info.presentationTimeUs / 1000);

                            // Copies the decoded bytes out before the buffer is handed back to the
                            // decoder.
                            final byte[] chunk = new byte[info.size];
                            outbuf.get(chunk); // Read the buffer all at once
                            outbuf.clear(); // ** MUST DO!!! OTHERWISE THE NEXT TIME YOU GET THIS SAME BUFFER BAD THINGS WILL HAPPEN

                            if (chunk.length > 0) {
                                // PCM is written before the timing wait, which paces how soon the
                                // next buffer is taken.
                                this.audioSink.write(chunk, 0, chunk.length);
                            }

                            // Waits until pts <= now - startTimeMs - frameDiffMs + offsetMs; for
                            // example with start time T, offset 0 and frameDiffMs 40, pts 1000 is
                            // released at T + 1040.
                            while (!this.stopRequested && !suspended && (info.presentationTimeUs / 1000) > (System.currentTimeMillis() - this.startTimeMs - frameDiffMs + offsetMs)) {
                                try {
                                    Thread.sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            try {
                                // The first buffer released after a seek, buffering or pause moves
                                // state to STARTED, posts event code 0 and ends the seek.
                                if (!suspended && (state.equals(PlayerState.SEEKING) || state.equals(PlayerState.BUFFERING) || state.equals(PlayerState.PAUSED))) {
                                    state = PlayerState.STARTED;
                                    postEvent(0, 0);

                                    seeking = false;
                                }

                                this.decoder.releaseOutputBuffer(outbufIndex, false);
                            } catch (IllegalStateException e) {
                                Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to release output buffer", e);
                            }
                            break;
                        }
                    }

                    //Handle Suspend/Pause/Seek
                    while (!this.stopRequested && suspended) {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logging.log(Logging.LogLevel.DEBUG, "RenderThreadAudio", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }
            }
        }

        /**
         * Drains decoded video frames from its decoder, waits until each is due on the wall clock,
         * then releases it to the surface or discards it.
         */
        final class VideoRenderThread extends Thread {
            private MediaCodec decoder = null;

            private boolean stopRequested = false;
            private boolean stopAfterEos = false;

            private int lastPresentationMs = 0;

            /**
             * Wall-clock ms at which presentation time offsetMs is due; the PlayerThread sets it
             * 150 ms past the audio start.
             */
            private long startTimeMs = 0;
            private long offsetMs = 0;

            private Boolean suspended = false;
            /**
             * Cleared when the surface goes away so released frames are discarded instead of
             * drawn.
             */
            private Boolean renderToSurface = true;

            public VideoRenderThread(MediaCodec decoder) {
                this.decoder = decoder;
            }

            public final void startWithDelay(long startTimeMs) {
                this.startTimeMs = startTimeMs;
                // Sets the start time and launches the thread; a second call would throw.
                this.start();
            }

            public final void requestStop() {
                this.stopRequested = true;
            }

            public final void stopWhenDrained() {
                this.stopAfterEos = true;
            }

            public final int getLastPresentationMs() {
                return lastPresentationMs;
            }

            public final void pauseRendering() {
                suspended = true;
            }

            /**
             * Re-times a running thread and lifts its pause without starting it.
             */
            public final void startWithOffsets(long delay, long offsetMs) {
                this.startTimeMs = delay;
                this.offsetMs = offsetMs;

                suspended = false;
            }

            public final void setRenderToSurface(boolean render) {
                this.renderToSurface = render;
            }

            /**
             * Used by setSurface before startWithDelay so a rebuilt thread resumes from the pause
             * or seek position.
             */
            public final void setOffsetMs(long offsetMs) {
                this.offsetMs = offsetMs;
            }

            @Override
            public final void run() {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                ByteBuffer[] outbufs = this.decoder.getOutputBuffers();

                int outbufIndex = -1;

                while (!this.stopRequested && !Thread.interrupted()) {
                    try {
                        // Waits at most 1000 microseconds; a failure sets -1, which is
                        // INFO_TRY_AGAIN_LATER.
                        outbufIndex = this.decoder.dequeueOutputBuffer(info, 1000);
                    } catch (IllegalStateException e) {
                        Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to dequeue output buffer", e);
                        outbufIndex = -1;
                    }

                    if (this.stopAfterEos) {
                        //Stop as soon as no more output is pending
                        if (outbufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                            this.stopRequested = true;
                        }
                    }
                    switch (outbufIndex) {
                        case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
                            Logging.log(Logging.LogLevel.DEBUG, "RenderThreadVideo", "INFO_OUTPUT_BUFFERS_CHANGED");
                            outbufs = this.decoder.getOutputBuffers();
                            break;
                        }
                        case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                            Logging.log(Logging.LogLevel.DEBUG, "RenderThreadVideo", "New format " + this.decoder.getOutputFormat());
                            break;
                        }
                        case MediaCodec.INFO_TRY_AGAIN_LATER: {
                            //if stopping do this immediatly...
                            break;
                        }
                        default: {
                            //Set lastDataReceived for Timeout
                            lastDataTimeMs = System.currentTimeMillis();

                            Logging.log(Logging.LogLevel.WARN, "RenderThreadVideo", "Output Video:  " + (info.presentationTimeUs / 1000));

                            lastPresentationMs = (int) (info.presentationTimeUs / 1000);

                            // Same timing rule as the audio thread: a frame waits until its pts is
                            // at most now minus startTimeMs plus offsetMs minus frameDiffMs.
                            while (!this.stopRequested && !suspended && (info.presentationTimeUs / 1000) > (System.currentTimeMillis() - this.startTimeMs + offsetMs - frameDiffMs)) {
                                try {
                                    sleep(1);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            //Render on Surface only if enabled and not suspended
                            try {
                                // The first frame released after a seek, buffering or pause moves
                                // state to STARTED and clears the seek flag.
                                if (!suspended && (state.equals(PlayerState.SEEKING) || state.equals(PlayerState.BUFFERING) || state.equals(PlayerState.PAUSED))) {
                                    state = PlayerState.STARTED;
                                    postEvent(0, 0);

                                    seeking = false;
                                }

                                // Each buffer is handed back; it is drawn only when drawing is
                                // enabled and rendering is not paused.
                                this.decoder.releaseOutputBuffer(outbufIndex, this.renderToSurface && !suspended);
                            } catch (IllegalStateException e) {
                                Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to release output buffer", e);
                            }
                            break;
                        }
                    }

                    //Handle Suspend/Pause/Seek
                    while (!this.stopRequested && suspended) {
                        try {
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }

                    // All decoded frames have been rendered, we can stop playing now
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Logging.log(Logging.LogLevel.DEBUG, "RenderThreadVideo", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }
                }
            }
        }


        /**
         * Runs the source seek off the caller's thread, flushes both decoders, then restarts
         * render timing at the target position.
         */
        public class Seek extends AsyncTask {

            @Override
            protected Object doInBackground(Object[] objects) {
                return seekInBackground(objects);
            }

            private Boolean seekInBackground(Object... objects) {
                Boolean result = false;
                // The single argument is the target position in ms passed by seekToMs.
                int msec = (int) objects[0];

                if (rtmpSource != null) {
                    // Flushing and re-timing run whatever Seek returns; only the returned result
                    // depends on it.
                    int seek = rtmpSource.Seek(msec);

                    //Clear Video Decoder
                    videoLock.lock();
                    try {
                        if (videoDecoder != null) {
                            try {
                                videoDecoder.flush();
                            } catch (IllegalStateException e) {
                                Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to flush video decoder", e);
                            }
                        }
                    } catch (IllegalStateException e) {
                        //videoDecoder already gone nothing to do!
                        e.printStackTrace();
                    } finally {
                        videoLock.unlock();
                    }

                    //Clear Audio Decoder
                    if (audioDecoder != null) {
                        try {
                            audioDecoder.flush();
                        } catch (IllegalStateException e) {
                            Logging.log(Logging.LogLevel.WARN, getClass().getCanonicalName(), "Wasn't able to flush audio decoder", e);
                        }
                    }

                    //Reset Timer
                    long bufferUntil = System.currentTimeMillis() + settings.getBufferTimeMs();
                    setBufferUntilMs(bufferUntil);

                    setPausePositionMs(msec);

                    if (videoRenderThread != null)
                        videoRenderThread.startWithOffsets(150 + bufferUntil, msec);
                    if (audioRenderThread != null)
                        audioRenderThread.startWithOffsets(bufferUntil, msec);

                    // Input resumes so the data loop reads post-seek packets.
                    resumeInput();

                    // True only when the native Seek returned 0.
                    if (seek == 0) {
                        result = true; //Successfull
                    }

                }

                return result;
            }
        }

    }

}
