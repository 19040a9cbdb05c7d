/*
 * Drives a native encoder output that can send to an RTMP server, record an MP4 file, or both.
 * Prepare stores every setting, PrepareMp4 optionally gives the recording its own video size, rate
 * and bitrate, and Init then starts each enabled output through nInitRtmp and nInitMp4 and merges
 * their codes into one. The setters and update methods only change stored fields; native code sees
 * new values at the next Init, which updateResolution triggers at once. Encoded frames go in
 * through PutVideo and PutAudio, and the native side reports back through StatusCallback and
 * StatisticsCallback, both forwarded to the listener given to Prepare.
 */
package net.dortavo.rtmp.jni;

import java.nio.ByteBuffer;

import net.lanvarel.nanoStream.streamer.Logging;
import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

public class RTMPStream {

  static {
    try {
      System.loadLibrary("RTMPStream");
    } catch (Exception e) {
      Logging.log(Logging.LogLevel.ERROR, "nanoStream_libs", "Failed to load native libs", e);
    }
  }

  private String  m_strUri;
  private String  m_strStreamname;
  private boolean m_bHaveVideo;
  private boolean m_bHaveAudio;
  private boolean m_bBackupMp4;
  private boolean m_bSendRtmp;

  private int     m_iVideoWidth;
  private int     m_iVideoHeight;
  private int     m_iVideoFramerate;
  private int     m_iVideoBitrate;

  private int     m_iAudioSampleRate;
  private int     m_iAudioBitrate;
  private int     m_iAudioChannels;

  /**
   * Video settings for the MP4 recording alone; Init uses them only after PrepareMp4 has run,
   * otherwise the recording takes the RTMP video fields.
   */
  private int     m_iVideoWidthMp4;
  private int     m_iVideoHeightMp4;
  private int     m_iVideoFramerateMp4;
  private int     m_iVideoBitrateMp4;

  private String  m_strAuthUser;
  private String  m_strAuthPass;

  private String m_mp4RecordPath;

  /**
   * Set by PrepareMp4 and never cleared, so once it is true every later no-argument Init records
   * with the MP4-specific video fields, even after a new Prepare.
   */
  private boolean mp4Prepared = false;
  private boolean isPrepared = false;
  private NanostreamEventListener listener;
  private String[] certificates;
  private int verifyCert;

  public void Prepare(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate, int v_bitrate,
                      boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user, String auth_pass,
                      boolean sendRtmp, boolean backupMp4, String mp4RecordPath, NanostreamEventListener eventListener, int verifyCert, String[] certificates) {
    m_strUri            = uri;
    m_strStreamname     = streamname;
    m_bHaveVideo        = haveVideo;
    m_bHaveAudio        = haveAudio;
    m_bBackupMp4        = backupMp4;
    m_bSendRtmp         = sendRtmp;

    m_iVideoWidth       = v_width;
    m_iVideoHeight      = v_height;
    m_iVideoFramerate   = v_framerate;
    m_iVideoBitrate     = v_bitrate;

    m_iAudioSampleRate  = a_samplerate;
    m_iAudioBitrate     = a_bitrate;
    m_iAudioChannels    = a_channels;

    m_strAuthUser       = auth_user;
    m_strAuthPass       = auth_pass;

    m_mp4RecordPath     = mp4RecordPath;

    isPrepared = true;
    listener = eventListener;
    this.verifyCert = verifyCert;
    this.certificates = certificates;
  }

  /**
   * Audio has no MP4-specific copy; the recording always uses the audio fields set by Prepare or
   * updateAudioParams.
   */
  public void PrepareMp4(String mp4RecordPath, int width, int height, int fps, int bitrate) {
    m_mp4RecordPath     = mp4RecordPath;

    m_iVideoWidthMp4       = width;
    m_iVideoHeightMp4      = height;
    m_iVideoFramerateMp4   = fps;
    m_iVideoBitrateMp4     = bitrate;

    mp4Prepared = true;
  }

  public int Init() {
    int rt = 0, pt = 0;
    if (!isPrepared) {
      // Prepare must run first; a new object starts with isPrepared false.
      throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));
    }
    // With m_bSendRtmp false rt stays 0, and with m_bBackupMp4 false pt stays 0, so a disabled
    // output never changes the merged code.
    if (m_bSendRtmp) {
      rt = nInitRtmp(m_strUri, m_strStreamname, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate,
              m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels, m_strAuthUser, m_strAuthPass, verifyCert, certificates);
    }
    if (m_bBackupMp4) {
      // The video settings come from PrepareMp4 if it was called; audio, the track flags and the
      // path are shared with the RTMP output.
      if (mp4Prepared) {
        pt = nInitMp4(m_mp4RecordPath, m_bHaveVideo, m_iVideoWidthMp4, m_iVideoHeightMp4, m_iVideoFramerateMp4, m_iVideoBitrateMp4,
                m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);
      } else {
        pt = nInitMp4(m_mp4RecordPath, m_bHaveVideo, m_iVideoWidth, m_iVideoHeight, m_iVideoFramerate, m_iVideoBitrate,
                m_bHaveAudio, m_iAudioSampleRate, m_iAudioBitrate, m_iAudioChannels);
      }

    }
    // Example: rt 0 and pt -2 give -2; rt -1 and pt -2 give -1; both 0 give 0. A nonzero RTMP code
    // hides any MP4 code.
    return rt == 0 && pt != 0 ? pt : rt;
  }

  public int Init(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate, int v_bitrate,
                  boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user, String auth_pass) {
    // Shortcut for an RTMP-only session: sendRtmp true, backupMp4 false and an empty MP4 path.
    return Init(uri, streamname, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels,
            auth_user, auth_pass, true, false, "");
  }

  public int Init(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate, int v_bitrate,
                  boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user, String auth_pass,
                  boolean sendRtmp, boolean backupMp4, String mp4RecordPath) {
    // Prepare is passed a null listener, certificate mode 0 and no certificates, so this path has
    // no event delivery and no certificate list, and a later no-argument Init repeats these
    // settings.
    Prepare(uri, streamname, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels,
            auth_user, auth_pass, sendRtmp, backupMp4, mp4RecordPath, null, 0, null);
    int rt = 0, pt = 0;
    if(sendRtmp) {
      rt = nInitRtmp(uri, streamname, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels, auth_user, auth_pass, 0, null);
    }
    if(backupMp4) {
      // Unlike the no-argument Init, the recording always gets the RTMP video arguments here, even
      // if PrepareMp4 was called before.
      pt = nInitMp4(mp4RecordPath, haveVideo, v_width, v_height, v_framerate, v_bitrate, haveAudio, a_samplerate, a_bitrate, a_channels);
    }
    // As in the no-argument Init, the RTMP code wins unless it is 0.
    return rt == 0 && pt != 0 ? pt : rt;
  }

  protected native int nInitRtmp(String uri, String streamname, boolean haveVideo, int v_width, int v_height, int v_framerate,
                            int v_bitrate, boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels, String auth_user,
                            String auth_pass, int verifyCert, String[] certificates);


  protected native int nInitMp4(String mp4Path, boolean haveVideo, int v_width, int v_height, int v_framerate,
                           int v_bitrate, boolean haveAudio, int a_samplerate, int a_bitrate, int a_channels);

  /**
   * Logs each code at DEBUG and, if Prepare received a listener, forwards it as a NanostreamEvent
   * with first argument 0; StatisticsCallback uses 1 instead.
   */
  public void StatusCallback(int eventCode) {
    Logging.log(Logging.LogLevel.DEBUG, "StatusCallback", "eventCode : " + eventCode);

    if (listener != null) {
      listener.onNanostreamEvent(new NanostreamEvent(0, eventCode));
    }
  }

  public void StatisticsCallback(int output_buffer_size, int output_buffer_fillness, long output_bitrate) {
    Logging.log(Logging.LogLevel.DEBUG, "StatisticsCallback", "output_buffer_size: " + output_buffer_size);
    Logging.log(Logging.LogLevel.DEBUG, "StatisticsCallback", "output_buffer_fillness: " + output_buffer_fillness);
    Logging.log(Logging.LogLevel.DEBUG, "StatisticsCallback", "output_bitrate: " + output_bitrate);

    if (listener != null) {
      // Adds the currently stored frame rate to the native figures, so after updateVideoParams the
      // reported rate changes even before the next Init.
      listener.onNanostreamEvent(new NanostreamEvent(1, 0, output_buffer_size, output_buffer_fillness, output_bitrate, m_iVideoFramerate));
    }
  }

  public void setUri(String uri) {
    m_strUri = uri;
  }

  public boolean isSendRtmp() {
    return m_bSendRtmp;
  }

  public boolean  isBackupMp4() {
    return m_bBackupMp4;
  }

  /**
   * Like the other setters and update methods, this only stores the value; call Init or
   * updateResolution for the native output to use it.
   */
  public void setWidth(int width) {
    m_iVideoWidth = width;
  }

  public void setWidthMp4(int width) { m_iVideoWidthMp4 = width; }

  public void setHeight(int height) {
    m_iVideoHeight = height;
  }

  public void setHeightMp4(int height) { m_iVideoHeightMp4 = height; }

  /**
   * The four values are stored only; the frame rate also shows up in the next StatisticsCallback
   * event.
   */
  public void updateVideoParams(int v_width, int v_height, int v_framerate, int v_bitrate) {
    m_iVideoBitrate     = v_bitrate;
    m_iVideoFramerate   = v_framerate;
    m_iVideoHeight      = v_height;
    m_iVideoWidth       = v_width;
  }

  /**
   * Takes effect at the next no-argument Init only if PrepareMp4 has been called; otherwise Init
   * ignores these fields.
   */
  public void updateVideoParamsMp4(int v_width, int v_height, int v_framerate, int v_bitrate) {
    m_iVideoBitrateMp4     = v_bitrate;
    m_iVideoFramerateMp4   = v_framerate;
    m_iVideoHeightMp4      = v_height;
    m_iVideoWidthMp4       = v_width;
  }

  public void updateAudioParams(int a_samplerate, int a_bitrate, int a_channels) {
    m_iAudioBitrate     = a_bitrate;
    m_iAudioChannels    = a_channels;
    m_iAudioSampleRate  = a_samplerate;
  }

  /**
   * Re-runs the no-argument Init with this width and height, so the listener, certificate checks
   * and MP4 settings from Prepare and PrepareMp4 stay. Returns the Init code.
   */
  public int updateResolution(int width, int height) {
    // If PrepareMp4 was never called, the MP4 recording picks up this size too, since Init then
    // falls back to the RTMP video fields.
    m_iVideoWidth = width;
    m_iVideoHeight = height;
    return Init();
  }

  public native int     Create(String uri, String streamname, int v_width, int v_height, int v_framerate, int v_bitrate);
  public native int     Release();

  public native int     PutVideo(byte[] data, int size, long presentationTimeUs, int flags, int facing);
  public native int     PutAudio(byte[] data, int size, long presentationTimeUs, int flags, int facing);
  public native int     SendMetaData(String key, String value, String typeString, boolean exists);
  public native int     FlushBuffer();
  public native int     SetConnectInfo(String connectinfo);

  public native int     SetLogLevel(int logLevel);

  public native int     SwapVideoUVDirect(ByteBuffer data, int startoffset, int width, int height, int strideUV);

  public native int     cropTo(int left, int top, int right, int bottom, int uvStride, byte[] srcPlanes, byte[] dstPlanes);

  public native int     Close();
}
