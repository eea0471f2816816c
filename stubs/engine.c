/*
 * Stand-in for the game's native engine (libep7). It implements only the
 * native methods that the Java side declares, and logs what each receives
 * through android.util.Log under the tag EP7Engine; it plays, draws and
 * connects nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>

static void say(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "EP7Engine"),
            (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL
Java_com_elvifen_schoolwar_ep7_Ep7Audio_nativeAudioConfig(JNIEnv *env, jclass c,
        jint sampleRate, jint framesPerBuffer, jint debugBuild) {
    char text[96];
    snprintf(text, sizeof text, "config rate=%d frames=%d debug=%d",
            sampleRate, framesPerBuffer, debugBuild);
    say(env, text);
}

JNIEXPORT void JNICALL
Java_com_elvifen_schoolwar_ep7_Ep7Audio_nativeAudioFocus(JNIEnv *env, jclass c,
        jint kind, jint value) {
    char text[64];
    snprintf(text, sizeof text, "focus kind=%d value=%d", kind, value);
    say(env, text);
}

JNIEXPORT void JNICALL
Java_com_elvifen_schoolwar_ep7_TlsBridge_install(JNIEnv *env, jclass c) {
    say(env, "install");
}

JNIEXPORT void JNICALL
Java_com_elvifen_schoolwar_ep7_TlsBridge_watch(JNIEnv *env, jclass c, jint fd) {
    struct sockaddr_storage peer;
    socklen_t size = sizeof peer;
    int port = -1;
    if (getpeername(fd, (struct sockaddr *) &peer, &size) == 0) {
        port = ntohs(peer.ss_family == AF_INET6
                ? ((struct sockaddr_in6 *) &peer)->sin6_port
                : ((struct sockaddr_in *) &peer)->sin_port);
    }
    char text[64];
    snprintf(text, sizeof text, "watch fd=%d port=%d", fd, port);
    say(env, text);
}
