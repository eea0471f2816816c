/*
 * Stand-in for the Android host's socket system calls, which Robolectric
 * leaves as no-ops: the real socketpair, shutdown and fcntl behind
 * com.elvifen.schoolwar.ep7.host.ShadowSocketLinux (libhostfd). Each returns
 * the result, or minus errno on failure.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <sys/socket.h>

JNIEXPORT jint JNICALL
Java_com_elvifen_schoolwar_ep7_host_ShadowSocketLinux_realSocketpair(JNIEnv *env, jclass c,
        jint domain, jint type, jint protocol, jintArray out) {
    int fds[2];
    if (socketpair(domain, type, protocol, fds) != 0) return -errno;
    (*env)->SetIntArrayRegion(env, out, 0, 2, fds);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_elvifen_schoolwar_ep7_host_ShadowSocketLinux_realShutdown(JNIEnv *env, jclass c,
        jint fd, jint how) {
    return shutdown(fd, how) == 0 ? 0 : -errno;
}

JNIEXPORT jint JNICALL
Java_com_elvifen_schoolwar_ep7_host_ShadowSocketLinux_realFcntl(JNIEnv *env, jclass c,
        jint fd, jint cmd, jint arg) {
    int result = fcntl(fd, cmd, arg);
    return result >= 0 ? result : -errno;
}
