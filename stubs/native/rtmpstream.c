/*
 * Stands in for the closed nanoStream SDK's native RTMP library (libRTMPStream.so) behind
 * net.dortavo.rtmp.jni.RTMPSource and RTMPStream. A plain stand-in: it keeps what it is given,
 * answers through the Java callbacks (StatusCallback, StatisticsCallback) and opens no network
 * connection and no file. Its licence check (RTMPSource.Create) refuses every licence, and the
 * source hands out no media without one.
 * Result codes are those of net.lanvarel.nanoStream.streamer.nanoResults.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define N_OK                 0
#define N_INVALID_PARAMETER -1
#define N_NOT_INITIALIZED   -2
#define N_FILE_ERROR        -3
#define N_LICENSE_INVALID   -4
#define N_NOT_SUPPORTED     -5

/* Frames the RTMP output buffer holds; nothing leaves it, as there is no connection. */
#define OUTPUT_BUFFER_FRAMES 100
#define TEXT_MAX 512

typedef struct {
    char uri[TEXT_MAX];
    char streamname[TEXT_MAX];
    int have_video, have_audio;
    int verify_cert, certificate_count;
    int log_level, log_enabled;
    char log_file[TEXT_MAX];
    int licensed; /* never set: no licence passes */
    int initialised;
} SourceState;

typedef struct StreamState {
    jweak owner;
    struct StreamState *next;
    char uri[TEXT_MAX];
    char streamname[TEXT_MAX];
    char mp4_path[TEXT_MAX];
    char connect_info[TEXT_MAX];
    int width, height, framerate, bitrate;
    int samplerate, audio_bitrate, channels;
    int rtmp_ready, mp4_ready;
    int log_level;
    int buffered_frames;
    long long frames_put, bytes_put, metadata_sent;
} StreamState;

static StreamState *streams = NULL;
static pthread_mutex_t streams_lock = PTHREAD_MUTEX_INITIALIZER;

static void copy_string(JNIEnv *env, jstring value, char *target) {
    target[0] = '\0';
    if (value == NULL) return;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    if (chars == NULL) return;
    strncpy(target, chars, TEXT_MAX - 1);
    target[TEXT_MAX - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static int is_rtmp_uri(const char *uri) {
    return strncmp(uri, "rtmp://", 7) == 0 || strncmp(uri, "rtmps://", 8) == 0;
}

static void status_callback(JNIEnv *env, jobject thiz, int status) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, "StatusCallback", "(I)V");
    if (method != NULL) (*env)->CallVoidMethod(env, thiz, method, (jint) status);
}

static void statistics_callback(JNIEnv *env, jobject thiz, int size, int fill, long long bitrate) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID method = (*env)->GetMethodID(env, cls, "StatisticsCallback", "(IIJ)V");
    if (method != NULL) (*env)->CallVoidMethod(env, thiz, method, (jint) size, (jint) fill, (jlong) bitrate);
}

/* ---- RTMPSource: state behind its m_NativeContext field ---- */

static jfieldID context_field(JNIEnv *env, jobject thiz) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "m_NativeContext", "J");
}

static SourceState *source_state(JNIEnv *env, jobject thiz, int create) {
    jfieldID field = context_field(env, thiz);
    SourceState *state = (SourceState *) (intptr_t) (*env)->GetLongField(env, thiz, field);
    if (state == NULL && create) {
        state = calloc(1, sizeof(SourceState));
        (*env)->SetLongField(env, thiz, field, (jlong) (intptr_t) state);
    }
    return state;
}

/* The player passes (licence, log file, log level, log enabled). */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Create(JNIEnv *env, jobject thiz, jstring license, jstring logFile, jint logLevel, jint logEnabled) {
    SourceState *state = source_state(env, thiz, 1);
    copy_string(env, logFile, state->log_file);
    state->log_level = logLevel;
    state->log_enabled = logEnabled;
    state->licensed = 0;
    status_callback(env, thiz, N_LICENSE_INVALID);
    return N_LICENSE_INVALID;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_nInit(JNIEnv *env, jobject thiz, jstring uri, jstring streamname, jboolean haveVideo, jboolean haveAudio, jstring authUser, jstring authPass, jint verifyCert, jobjectArray certificates) {
    SourceState *state = source_state(env, thiz, 1);
    copy_string(env, uri, state->uri);
    copy_string(env, streamname, state->streamname);
    state->have_video = haveVideo;
    state->have_audio = haveAudio;
    state->verify_cert = verifyCert;
    state->certificate_count = certificates != NULL ? (*env)->GetArrayLength(env, certificates) : 0;
    int result = is_rtmp_uri(state->uri) && (haveVideo || haveAudio) ? N_OK : N_INVALID_PARAMETER;
    state->initialised = result == N_OK;
    status_callback(env, thiz, result);
    return result;
}

/* Media, formats and metadata flow only on a licensed, initialised source: never here. */
static jint source_data_result(JNIEnv *env, jobject thiz) {
    SourceState *state = source_state(env, thiz, 0);
    if (state == NULL || !state->initialised) return N_NOT_INITIALIZED;
    return state->licensed ? N_NOT_SUPPORTED : N_LICENSE_INVALID;
}

JNIEXPORT jlong JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetDuration(JNIEnv *env, jobject thiz) {
    return 0;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetData(JNIEnv *env, jobject thiz, jint mediatype, jobject data) {
    return source_data_result(env, thiz);
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_SetLogLevel(JNIEnv *env, jobject thiz, jint logLevel) {
    source_state(env, thiz, 1)->log_level = logLevel;
    return N_OK;
}

/* A live RTMP source can neither pause nor seek (0 would mean it can). */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_CanPause(JNIEnv *env, jobject thiz) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Pause(JNIEnv *env, jobject thiz) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_PauseTime(JNIEnv *env, jobject thiz, jlong time) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_CanSeek(JNIEnv *env, jobject thiz) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Seek(JNIEnv *env, jobject thiz, jlong time) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jobject JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_IsLive(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->FindClass(env, "java/lang/Boolean");
    jfieldID field = (*env)->GetStaticFieldID(env, cls, "TRUE", "Ljava/lang/Boolean;");
    return (*env)->GetStaticObjectField(env, cls, field);
}

JNIEXPORT jlong JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetCurrentTimestamp(JNIEnv *env, jobject thiz) {
    return 0;
}

/* No metadata arrives: MetaData keeps its text, and the result is empty. */
JNIEXPORT jstring JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetMetaData(JNIEnv *env, jobject thiz, jobject data) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetTrackFormat(JNIEnv *env, jobject thiz, jint mediatype, jobject format, jobject data) {
    return source_data_result(env, thiz);
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_GetInputQueueCount(JNIEnv *env, jobject thiz, jint mediatype) {
    return 0;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_ClearAVConfig(JNIEnv *env, jobject thiz) {
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Close(JNIEnv *env, jobject thiz) {
    SourceState *state = source_state(env, thiz, 0);
    if (state != NULL) state->initialised = 0;
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Unpause(JNIEnv *env, jobject thiz) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_UnpauseTime(JNIEnv *env, jobject thiz, jlong time) {
    return N_NOT_SUPPORTED;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPSource_Release(JNIEnv *env, jobject thiz) {
    free(source_state(env, thiz, 0));
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) 0);
    return N_OK;
}

/* ---- RTMPStream: it has no native field, so its state is found by object identity ---- */

static StreamState *stream_state(JNIEnv *env, jobject thiz, int create) {
    pthread_mutex_lock(&streams_lock);
    StreamState *state = streams;
    while (state != NULL && !(*env)->IsSameObject(env, state->owner, thiz)) state = state->next;
    if (state == NULL && create) {
        state = calloc(1, sizeof(StreamState));
        state->owner = (*env)->NewWeakGlobalRef(env, thiz);
        state->next = streams;
        streams = state;
    }
    pthread_mutex_unlock(&streams_lock);
    return state;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Create(JNIEnv *env, jobject thiz, jstring uri, jstring streamname, jint width, jint height, jint framerate, jint bitrate) {
    StreamState *state = stream_state(env, thiz, 1);
    copy_string(env, uri, state->uri);
    copy_string(env, streamname, state->streamname);
    state->width = width;
    state->height = height;
    state->framerate = framerate;
    state->bitrate = bitrate;
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Release(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&streams_lock);
    StreamState **link = &streams;
    while (*link != NULL && !(*env)->IsSameObject(env, (*link)->owner, thiz)) link = &(*link)->next;
    if (*link != NULL) {
        StreamState *state = *link;
        *link = state->next;
        (*env)->DeleteWeakGlobalRef(env, state->owner);
        free(state);
    }
    pthread_mutex_unlock(&streams_lock);
    return N_OK;
}

static int valid_video(jboolean haveVideo, jint width, jint height, jint framerate, jint bitrate) {
    return !haveVideo || (width > 0 && height > 0 && framerate > 0 && bitrate > 0);
}

static int valid_audio(jboolean haveAudio, jint samplerate, jint bitrate, jint channels) {
    return !haveAudio || (samplerate > 0 && bitrate > 0 && (channels == 1 || channels == 2));
}

/* Checks and keeps the RTMP settings; the status callback reports the result. */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitRtmp(JNIEnv *env, jobject thiz, jstring uri, jstring streamname, jboolean haveVideo, jint width, jint height, jint framerate, jint bitrate, jboolean haveAudio, jint samplerate, jint audioBitrate, jint channels, jstring authUser, jstring authPass, jint verifyCert, jobjectArray certificates) {
    StreamState *state = stream_state(env, thiz, 1);
    copy_string(env, uri, state->uri);
    copy_string(env, streamname, state->streamname);
    state->width = width;
    state->height = height;
    state->framerate = framerate;
    state->bitrate = bitrate;
    state->samplerate = samplerate;
    state->audio_bitrate = audioBitrate;
    state->channels = channels;
    state->buffered_frames = 0;
    int result = is_rtmp_uri(state->uri) && state->streamname[0] != '\0' && (haveVideo || haveAudio)
            && valid_video(haveVideo, width, height, framerate, bitrate) && valid_audio(haveAudio, samplerate, audioBitrate, channels)
            ? N_OK : N_INVALID_PARAMETER;
    state->rtmp_ready = result == N_OK;
    status_callback(env, thiz, result);
    return result;
}

/* Checks and keeps the MP4 settings; no file is written. */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_nInitMp4(JNIEnv *env, jobject thiz, jstring mp4Path, jboolean haveVideo, jint width, jint height, jint framerate, jint bitrate, jboolean haveAudio, jint samplerate, jint audioBitrate, jint channels) {
    StreamState *state = stream_state(env, thiz, 1);
    copy_string(env, mp4Path, state->mp4_path);
    int result;
    if (state->mp4_path[0] == '\0') {
        result = N_FILE_ERROR;
    } else {
        result = (haveVideo || haveAudio) && valid_video(haveVideo, width, height, framerate, bitrate)
                && valid_audio(haveAudio, samplerate, audioBitrate, channels) ? N_OK : N_INVALID_PARAMETER;
    }
    state->mp4_ready = result == N_OK;
    status_callback(env, thiz, result);
    return result;
}

/*
 * A frame goes into the RTMP output buffer (the oldest is dropped when it is full) and the
 * statistics callback reports buffer size, fill and output bitrate (0: nothing is sent).
 */
static jint put_frame(JNIEnv *env, jobject thiz, jint size) {
    StreamState *state = stream_state(env, thiz, 0);
    if (state == NULL || (!state->rtmp_ready && !state->mp4_ready)) return N_NOT_INITIALIZED;
    if (size < 0) return N_INVALID_PARAMETER;
    state->frames_put++;
    state->bytes_put += size;
    if (state->rtmp_ready) {
        if (state->buffered_frames < OUTPUT_BUFFER_FRAMES) state->buffered_frames++;
        statistics_callback(env, thiz, OUTPUT_BUFFER_FRAMES, state->buffered_frames, 0);
    }
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutVideo(JNIEnv *env, jobject thiz, jbyteArray data, jint size, jlong pts, jint flags, jint facing) {
    if (data == NULL || size > (*env)->GetArrayLength(env, data)) return N_INVALID_PARAMETER;
    return put_frame(env, thiz, size);
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_PutAudio(JNIEnv *env, jobject thiz, jbyteArray data, jint size, jlong pts, jint flags, jint facing) {
    if (data == NULL || size > (*env)->GetArrayLength(env, data)) return N_INVALID_PARAMETER;
    return put_frame(env, thiz, size);
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SendMetaData(JNIEnv *env, jobject thiz, jstring key, jstring value, jstring typeString, jboolean exists) {
    StreamState *state = stream_state(env, thiz, 0);
    if (state == NULL || !state->rtmp_ready) return N_NOT_INITIALIZED;
    if (key == NULL) return N_INVALID_PARAMETER;
    state->metadata_sent++;
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_FlushBuffer(JNIEnv *env, jobject thiz) {
    StreamState *state = stream_state(env, thiz, 0);
    if (state == NULL) return N_NOT_INITIALIZED;
    state->buffered_frames = 0;
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SetConnectInfo(JNIEnv *env, jobject thiz, jstring connectinfo) {
    copy_string(env, connectinfo, stream_state(env, thiz, 1)->connect_info);
    return N_OK;
}

JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SetLogLevel(JNIEnv *env, jobject thiz, jint logLevel) {
    stream_state(env, thiz, 1)->log_level = logLevel;
    return N_OK;
}

/* Swaps the U and V bytes of an interleaved chroma plane (NV12 <-> NV21) in a direct buffer. */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_SwapVideoUVDirect(JNIEnv *env, jobject thiz, jobject data, jint startoffset, jint width, jint height, jint strideUV) {
    unsigned char *bytes = data != NULL ? (*env)->GetDirectBufferAddress(env, data) : NULL;
    if (bytes == NULL) return N_INVALID_PARAMETER;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, data);
    int rows = height / 2;
    if (startoffset < 0 || width < 0 || strideUV < width || (jlong) startoffset + (jlong) rows * strideUV > capacity) return N_INVALID_PARAMETER;
    for (int row = 0; row < rows; row++) {
        unsigned char *line = bytes + startoffset + (size_t) row * strideUV;
        for (int i = 0; i + 1 < width; i += 2) {
            unsigned char u = line[i];
            line[i] = line[i + 1];
            line[i + 1] = u;
        }
    }
    return N_OK;
}

/*
 * Crops an NV12/NV21 frame (luma and chroma rows uvStride bytes wide; the frame height follows
 * from the array length) to [left, right) x [top, bottom) into dstPlanes, packed.
 */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_cropTo(JNIEnv *env, jobject thiz, jint left, jint top, jint right, jint bottom, jint uvStride, jbyteArray srcPlanes, jbyteArray dstPlanes) {
    if (srcPlanes == NULL || dstPlanes == NULL || uvStride <= 0) return N_INVALID_PARAMETER;
    left &= ~1;
    top &= ~1;
    int width = (right - left) & ~1, height = (bottom - top) & ~1;
    jsize srcLength = (*env)->GetArrayLength(env, srcPlanes);
    int srcHeight = (int) ((jlong) srcLength * 2 / 3 / uvStride);
    if (left < 0 || top < 0 || width <= 0 || height <= 0 || left + width > uvStride || top + height > srcHeight
            || (*env)->GetArrayLength(env, dstPlanes) < width * height * 3 / 2) return N_INVALID_PARAMETER;
    jbyte *src = (*env)->GetByteArrayElements(env, srcPlanes, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, dstPlanes, NULL);
    for (int row = 0; row < height; row++)
        memcpy(dst + (size_t) row * width, src + (size_t) (top + row) * uvStride + left, width);
    jbyte *srcChroma = src + (size_t) srcHeight * uvStride, *dstChroma = dst + (size_t) width * height;
    for (int row = 0; row < height / 2; row++)
        memcpy(dstChroma + (size_t) row * width, srcChroma + (size_t) (top / 2 + row) * uvStride + left, width);
    (*env)->ReleaseByteArrayElements(env, srcPlanes, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dstPlanes, dst, 0);
    return N_OK;
}

/* Closes both outputs; the settings stay for the next init. */
JNIEXPORT jint JNICALL Java_net_dortavo_rtmp_jni_RTMPStream_Close(JNIEnv *env, jobject thiz) {
    StreamState *state = stream_state(env, thiz, 0);
    if (state == NULL) return N_NOT_INITIALIZED;
    state->rtmp_ready = 0;
    state->mp4_ready = 0;
    state->buffered_frames = 0;
    return N_OK;
}
