/* Stand-in for libijkgrabinfo.so: the InfoGrabber natives the app calls, read with Debian's libavformat. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <libavformat/avformat.h>
#include <libavutil/display.h>

#define FN(name) Java_com_calvoto_ffmpeg_nativehelper_InfoGrabber_##name

/* One file at a time, as the Java side is static: the one given to the last naInit. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVFormatContext *fmt;
static AVStream *video, *audio;

static void close_file(void) {
    avformat_close_input(&fmt);
    video = audio = NULL;
}

static AVStream *best(enum AVMediaType type) {
    int i = av_find_best_stream(fmt, type, -1, -1, NULL, 0);
    return i < 0 ? NULL : fmt->streams[i];
}

JNIEXPORT jint JNICALL FN(naInit)(JNIEnv *env, jclass cls, jstring file) {
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    if (path == NULL) return 0;
    pthread_mutex_lock(&lock);
    close_file();
    /* Opened only when some audio or video stream is found: noise may pass for a subtitle file. */
    if (avformat_open_input(&fmt, path, NULL, NULL) == 0 && avformat_find_stream_info(fmt, NULL) >= 0) {
        video = best(AVMEDIA_TYPE_VIDEO);
        audio = best(AVMEDIA_TYPE_AUDIO);
    }
    int ok = video || audio;
    if (!ok) close_file();
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, file, path);
    return ok;
}

JNIEXPORT void JNICALL FN(naClose)(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    close_file();
    pthread_mutex_unlock(&lock);
}

/* Runs expr under the lock, with st the stream it reads, and returns its value or def when st is absent. */
#define GET(type, st, def, expr) { pthread_mutex_lock(&lock); \
    type r = (st) ? (expr) : (def); pthread_mutex_unlock(&lock); return r; }

static jstring codec_name(JNIEnv *env, AVStream *st) {
    return (*env)->NewStringUTF(env, avcodec_get_name(st->codecpar->codec_id));
}

JNIEXPORT jstring JNICALL FN(naGetVideoCodecName)(JNIEnv *env, jclass c) GET(jstring, video, NULL, codec_name(env, video))
JNIEXPORT jstring JNICALL FN(naGetAudioCodecName)(JNIEnv *env, jclass c) GET(jstring, audio, NULL, codec_name(env, audio))
JNIEXPORT jdouble JNICALL FN(naGetVideoDuration)(JNIEnv *env, jclass c)
        GET(jdouble, fmt && fmt->duration != AV_NOPTS_VALUE, 0, fmt->duration / (double) AV_TIME_BASE)
JNIEXPORT jdouble JNICALL FN(naGetVideoBitrate)(JNIEnv *env, jclass c) GET(jdouble, video, 0, video->codecpar->bit_rate / 1000.0)
JNIEXPORT jdouble JNICALL FN(naGetAudioBitrate)(JNIEnv *env, jclass c) GET(jdouble, audio, 0, audio->codecpar->bit_rate / 1000.0)
JNIEXPORT jint JNICALL FN(naGetVideoWidth)(JNIEnv *env, jclass c) GET(jint, video, 0, video->codecpar->width)
JNIEXPORT jint JNICALL FN(naGetVideoHeight)(JNIEnv *env, jclass c) GET(jint, video, 0, video->codecpar->height)
JNIEXPORT jint JNICALL FN(naGetAudioSampleRate)(JNIEnv *env, jclass c) GET(jint, audio, 0, audio->codecpar->sample_rate)
JNIEXPORT jint JNICALL FN(naGetAudioChannels)(JNIEnv *env, jclass c) GET(jint, audio, 0, audio->codecpar->ch_layout.nb_channels)

static int has_stream(int video_type) {
    for (unsigned i = 0; fmt && i < fmt->nb_streams; i++) {
        AVStream *st = fmt->streams[i];
        if (video_type ? st->codecpar->codec_type == AVMEDIA_TYPE_VIDEO
                         && !(st->disposition & AV_DISPOSITION_ATTACHED_PIC)
                       : st->codecpar->codec_type == AVMEDIA_TYPE_AUDIO) return 1;
    }
    return 0;
}

/* A cover picture is a video-type stream, but no video. */
JNIEXPORT jint JNICALL FN(naHasVideoStream)(JNIEnv *env, jclass c) GET(jint, fmt, 0, has_stream(1))
JNIEXPORT jint JNICALL FN(naHasAudioStream)(JNIEnv *env, jclass c) GET(jint, fmt, 0, has_stream(0))

static jintArray rate(JNIEnv *env) {
    AVRational r = av_guess_frame_rate(fmt, video, NULL);
    jint v[2] = {r.num, r.den};
    jintArray a = (*env)->NewIntArray(env, 2);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, 2, v);
    return a;
}

JNIEXPORT jintArray JNICALL FN(naGuessFrameRate)(JNIEnv *env, jclass c) GET(jintArray, video, NULL, rate(env))

/* Clockwise degrees from the display matrix (which turns counter-clockwise), else the rotate tag. */
static jstring rotation(JNIEnv *env) {
    const int32_t *m;
#if LIBAVFORMAT_VERSION_MAJOR >= 61
    const AVPacketSideData *sd = av_packet_side_data_get(video->codecpar->coded_side_data,
            video->codecpar->nb_coded_side_data, AV_PKT_DATA_DISPLAYMATRIX);
    m = sd ? (const int32_t *) sd->data : NULL;
#else
    m = (const int32_t *) av_stream_get_side_data(video, AV_PKT_DATA_DISPLAYMATRIX, NULL);
#endif
    AVDictionaryEntry *tag = av_dict_get(video->metadata, "rotate", NULL, 0);
    double deg = m ? -av_display_rotation_get(m) : tag ? atof(tag->value) : 0;
    char s[16];
    snprintf(s, sizeof s, "%d", ((int) lround(isnan(deg) ? 0 : deg) % 360 + 360) % 360);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL FN(naGetVideoRotation)(JNIEnv *env, jclass c) GET(jstring, video, NULL, rotation(env))
