/* Stand-in for libijkffmpeg.so: InfoGrabber.initFFmpeg over Debian's libavformat, which needs no registering. */
#include <jni.h>
#include <libavformat/avformat.h>

JNIEXPORT jint JNICALL Java_com_calvoto_ffmpeg_nativehelper_InfoGrabber_initFFmpeg(JNIEnv *env, jclass cls) {
    return avformat_network_init();
}
