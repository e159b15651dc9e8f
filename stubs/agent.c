/* Stand-in for the native mesh agent library libobvarel_agent.so (not the real agent): register
 * gives the device a mesh address derived from the session's join code, runAgent reads the TUN
 * until stop and counts what it reads, nothing is sent anywhere. Built with gcc by build.sh. */
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static volatile int running, stopping;
static volatile long long tx, rx;

JNIEXPORT jstring JNICALL Java_app_obvarel_vpn_NativeAgent_register(JNIEnv *env, jobject self, jstring config) {
    const char *c = (*env)->GetStringUTFChars(env, config, NULL);
    const char *k = strstr(c, "\"joinCode\":\"");
    unsigned h = 2166136261u, n = 0;
    if (k) for (k += 12; *k && *k != '"'; k++, n++) h = (h ^ (unsigned char)*k) * 16777619u;
    (*env)->ReleaseStringUTFChars(env, config, c);
    if (!n) return NULL; /* no join code: this config can't join the mesh */
    stopping = 0;
    tx = rx = 0;
    char ip[20];
    snprintf(ip, sizeof ip, "100.%u.%u.%u", 64 + (h >> 16) % 64, (h >> 8) % 256, h % 254 + 1);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT void JNICALL Java_app_obvarel_vpn_NativeAgent_runAgent(JNIEnv *env, jobject self, jint fd) {
    char buf[2048];
    running = 1;
    while (!stopping) {
        struct pollfd p = { fd, POLLIN, 0 };
        if (poll(&p, 1, 100) < 0 || p.revents & (POLLNVAL | POLLERR)) break;
        ssize_t got = p.revents & POLLIN ? read(fd, buf, sizeof buf) : 0;
        if (got > 0) tx += got; else usleep(100000);
    }
    running = 0;
}

JNIEXPORT void JNICALL Java_app_obvarel_vpn_NativeAgent_stop(JNIEnv *env, jobject self) { stopping = 1; }

JNIEXPORT jboolean JNICALL Java_app_obvarel_vpn_NativeAgent_connected(JNIEnv *env, jobject self) { return running; }

JNIEXPORT jstring JNICALL Java_app_obvarel_vpn_NativeAgent_stats(JNIEnv *env, jobject self) {
    char s[48];
    snprintf(s, sizeof s, "%lld,%lld", tx, rx);
    return (*env)->NewStringUTF(env, s);
}
