/*
 * Wraps a native RTMP source. Prepare stores the connection settings (URI, stream name, which
 * tracks exist, credentials, certificate check mode and certificates) plus an event listener, and
 * Init hands those stored values to the native nInit. The native side reports back through
 * StatusCallback, which forwards each code to the listener. Everything else, from filling
 * MediaData and MediaFormat objects to pausing, seeking and closing, is a direct native call with
 * no Java-side state.
 */
package net.dortavo.rtmp.jni;

import android.media.MediaFormat;

import net.lanvarel.nanoStream.streamer.Logging;
import net.lanvarel.nanoStream.streamer.NanostreamEvent;
import net.lanvarel.nanoStream.streamer.NanostreamEventListener;

public class RTMPSource {

  static {
    try {
      System.loadLibrary("RTMPStream");
    } catch (Exception e) {
      Logging.log(Logging.LogLevel.ERROR, "nanoStream_libs", "Failed to load native libs", e);
    }
  }

  private long m_NativeContext;

  private String m_strUri         = "";
  private String m_strStreamname  = "";
  private boolean m_bHaveVideo    = true;
  private boolean m_bHaveAudio    = true;

  private int     m_iVideoWidth       = 0;
  private int     m_iVideoHeight      = 0;
  private int     m_iVideoFramerate   = 0;
  private int     m_iVideoBitrate     = 0;

  private int     m_iAudioSampleRate  = 0;
  private int     m_iAudioBitrate     = 0;
  private int     m_iAudioChannels    = 0;

  private String  m_strAuthUser = "";
  private String  m_strAuthPass = "";

  private String[] certificates;
  private int verifyCert;

  private boolean isPrepared = false;
  private NanostreamEventListener listener;

  public RTMPSource() {
    // Marks the object as prepared with the empty defaults above, so Init can be called before
    // Prepare without throwing.
    isPrepared = true;
    listener = null;
    m_NativeContext = 0;
    verifyCert = 0;
    certificates = null;
  }

  public void Prepare(String uri, String streamname, boolean haveVideo, boolean haveAudio, String auth_user, String auth_pass, NanostreamEventListener eventListener, int verifyCert, String[] certificates) {

    m_strUri            = uri;
    m_strStreamname     = streamname;
    m_bHaveVideo        = haveVideo;
    m_bHaveAudio        = haveAudio;

    // Prepare clears the video and audio numbers each time; only setWidth and setHeight set any of
    // them afterwards, and nInit receives none of them.
    m_iVideoWidth       = 0;
    m_iVideoHeight      = 0;
    m_iVideoFramerate   = 0;
    m_iVideoBitrate     = 0;

    m_iAudioSampleRate  = 0;
    m_iAudioBitrate     = 0;
    m_iAudioChannels    = 0;

    m_strAuthUser       = auth_user;
    m_strAuthPass       = auth_pass;

    isPrepared = true;

    listener = eventListener;
    this.verifyCert = verifyCert;
    this.certificates = certificates;
  }

  public int Init() {
    if (!isPrepared) {
      throw new RuntimeException(new IllegalStateException("You need to prepare the stream data before using this method."));
    }
    return nInit(m_strUri, m_strStreamname, m_bHaveVideo, m_bHaveAudio, m_strAuthUser, m_strAuthPass, verifyCert, certificates);
  }

  /**
   * Stores the arguments through Prepare with a null listener, so status codes from a session
   * started here are only logged; a later no-argument Init reuses the same settings.
   */
  public int Init(String uri, String streamname, boolean haveVideo, boolean haveAudio, String authUser, String authPass, int verifyCert, String[] certificates) {
    Prepare(uri, streamname, haveVideo, haveAudio, authUser, authPass, null, verifyCert, certificates);
    return nInit(uri, streamname, haveVideo, haveAudio, authUser, authPass, verifyCert, certificates);
  }

  protected native int nInit(String uri, String streamname, boolean haveVideo, boolean haveAudio, String authUser, String authPass, int verifyCert, String[] certificates);

  /**
   * Each status code is logged at DEBUG and, if Prepare received a listener, wrapped in a
   * NanostreamEvent whose first argument is 0; RTMPStream sends its status codes with the same 0.
   */
  public void StatusCallback(int status) {
    Logging.log(Logging.LogLevel.DEBUG, "StatusCallback", "status : " + status);

    if (listener != null) {
      listener.onNanostreamEvent(new NanostreamEvent(0, status));
    }
  }

  public void setUri(String uri) {
    m_strUri = uri;
  }

  public void setWidth(int width) {
    m_iVideoWidth = width;
  }

  public void setHeight(int height) {
    m_iVideoHeight = height;
  }

  /*
   * Native calls
   */
  public native int     Create(String uri, String streamname, int haveVideo, int haveAudio);

  public native long    GetDuration();

  public native int     GetData(int mediatype, MediaData pData);

  public native int     SetLogLevel(int logLevel);
  public native int     CanPause();
  public native int     Pause();
  public native int     PauseTime(long time);
  public native int     CanSeek();
  public native int     Seek(long time);
  public native Boolean IsLive();
  public native long    GetCurrentTimestamp();
  public native String  GetMetaData(MetaData pData);
  public native int     GetTrackFormat(int mediatype, MediaFormat format, MediaData pData);
  public native int     GetInputQueueCount(int mediatype);
  public native int     ClearAVConfig();
  public native int     Close();
  public native int     Unpause();
  public native int     UnpauseTime(long time);

  public native int     Release();

};
