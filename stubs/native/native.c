/* Stand-in for libnative.so: the NExtractor natives the app calls, unpacking with Debian's libarchive. */
#include <jni.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <archive.h>
#include <archive_entry.h>

#define FN(name) Java_com_calvoto_ffmpeg_nativehelper_NExtractor_##name

JNIEXPORT jstring JNICALL FN(nCpu)(JNIEnv *env, jclass cls) {
#if defined(__aarch64__)
    return (*env)->NewStringUTF(env, "arm64-v8a");
#elif defined(__arm__)
    return (*env)->NewStringUTF(env, "armeabi-v7a");
#elif defined(__x86_64__)
    return (*env)->NewStringUTF(env, "x86_64");
#else
    return (*env)->NewStringUTF(env, "x86");
#endif
}

JNIEXPORT jint JNICALL FN(nCores)(JNIEnv *env, jclass cls) {
    return (jint) sysconf(_SC_NPROCESSORS_ONLN);
}

/* The asset's InputStream, read through Java into buf for libarchive. */
struct source {
    JNIEnv *env;
    jobject in;
    jmethodID read;
    jbyteArray jbuf;
    jbyte buf[16384];
};

static la_ssize_t read_asset(struct archive *a, void *data, const void **out) {
    struct source *s = data;
    JNIEnv *env = s->env;
    jint n = (*env)->CallIntMethod(env, s->in, s->read, s->jbuf);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        archive_set_error(a, EIO, "asset read failed");
        return -1;
    }
    if (n <= 0) return 0;
    (*env)->GetByteArrayRegion(env, s->jbuf, 0, n, s->buf);
    *out = s->buf;
    return n;
}

/* Unpacks every regular file of the asset into outDir under its bare name: 0 = done, 2 = failed. */
JNIEXPORT jint JNICALL FN(nExtractFromAssets)(JNIEnv *env, jclass cls, jobject am, jstring name, jstring outDir) {
    struct source s;
    jmethodID open = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "open",
            "(Ljava/lang/String;)Ljava/io/InputStream;");
    s.env = env;
    s.in = open ? (*env)->CallObjectMethod(env, am, open, name) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (s.in == NULL) return 2;
    jclass is = (*env)->GetObjectClass(env, s.in);
    s.read = (*env)->GetMethodID(env, is, "read", "([B)I");
    s.jbuf = (*env)->NewByteArray(env, sizeof s.buf);

    const char *dir = (*env)->GetStringUTFChars(env, outDir, NULL);
    struct archive *a = archive_read_new(), *w = archive_write_disk_new();
    struct archive_entry *e;
    archive_read_support_format_all(a);
    archive_read_support_filter_all(a);
    archive_write_disk_set_options(w, ARCHIVE_EXTRACT_PERM);
    int r, status = archive_read_open(a, &s, NULL, read_asset, NULL) == ARCHIVE_OK ? 0 : 2;
    while (status == 0 && (r = archive_read_next_header(a, &e)) != ARCHIVE_EOF) {
        if (r != ARCHIVE_OK) {
            status = 2;
        } else if (archive_entry_filetype(e) == AE_IFREG) {
            const char *base = strrchr(archive_entry_pathname(e), '/');
            char path[4096];
            snprintf(path, sizeof path, "%s/%s", dir, base ? base + 1 : archive_entry_pathname(e));
            archive_entry_set_pathname(e, path);
            status = archive_read_extract2(a, e, w) == ARCHIVE_OK ? 0 : 2;
        }
    }
    archive_read_free(a);
    archive_write_free(w);
    (*env)->ReleaseStringUTFChars(env, outDir, dir);
    (*env)->CallVoidMethod(env, s.in, (*env)->GetMethodID(env, is, "close", "()V"));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    return status;
}
