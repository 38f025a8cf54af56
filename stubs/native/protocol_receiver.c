/*
 * STAND-IN for libprotocol_receiver, the native AirPlay and Google Cast protocol stacks behind
 * com.torvetor.airplay.NativeBridge, AirPlayReceiver, AirPlayAudioSink and CastReceiver. The real
 * library can't be had; this plain replacement has no protocol crypto, pairing or decoders.
 *
 * AirPlay: nativeStart listens on a free TCP port and registers it through NativeBridge.cRegister
 * (the _airplay and _raop names). Each plain TCP connection to it is one channel: beginChannel on
 * connect, then one up-call per message, endChannel when the connection ends or disconnect(channel)
 * is called. A message is a type byte, a big-endian u32 payload length and the payload:
 *   'P'  media packet: big-endian i32 codec (-1 H.264, -2 H.265, >= 0 audio type), then the data
 *   'V'  stream volume: big-endian IEEE float in dB
 *   'F'  flush audio (no payload)
 * ALAC and AAC-ELD decoders are absent: open* answers 0 and decode* 0 bytes.
 * Cast: no device certificate exists here, so nativeHasDeviceIdentity answers false and nativeOpen 0.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define MAX_PAYLOAD (16 * 1024 * 1024)

struct channel { jlong id; int fd; struct channel *next; };

static JavaVM *vm;
static jclass bridge, receiver;
static jmethodID on_register, on_begin, on_end, on_media, on_volume, on_flush;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct channel *channels;
static jlong last_id;
static int server = -1;
static pthread_t acceptor;
static char name[256], mac[64];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *loaded, void *reserved) { vm = loaded; return JNI_VERSION_1_6; }

static JNIEnv *attach(void) {
    JNIEnv *env;
    return (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) == JNI_OK ? env : NULL;
}

static void checked(JNIEnv *env) { if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); } }

static void copy(JNIEnv *env, jstring from, char *to, size_t size) {
    const char *text = from ? (*env)->GetStringUTFChars(env, from, NULL) : NULL;
    snprintf(to, size, "%s", text ? text : "");
    if (text) (*env)->ReleaseStringUTFChars(env, from, text);
}

static int read_fully(int fd, unsigned char *to, size_t length) {
    while (length > 0) {
        ssize_t got = recv(fd, to, length, 0);
        if (got <= 0) return -1;
        to += got; length -= (size_t) got;
    }
    return 0;
}

static uint32_t be32(const unsigned char *p) { return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]; }

static void forget(struct channel *gone) {
    pthread_mutex_lock(&lock);
    for (struct channel **at = &channels; *at; at = &(*at)->next) if (*at == gone) { *at = gone->next; break; }
    pthread_mutex_unlock(&lock);
}

/* One connection: opens the channel, relays its messages, then ends it. */
static void *serve(void *argument) {
    struct channel *channel = argument;
    JNIEnv *env = attach();
    struct sockaddr_storage peer; socklen_t size = sizeof peer;
    char address[INET6_ADDRSTRLEN] = "";
    if (getpeername(channel->fd, (struct sockaddr *) &peer, &size) == 0) {
        if (peer.ss_family == AF_INET) inet_ntop(AF_INET, &((struct sockaddr_in *) &peer)->sin_addr, address, sizeof address);
        else inet_ntop(AF_INET6, &((struct sockaddr_in6 *) &peer)->sin6_addr, address, sizeof address);
    }
    jboolean open = JNI_FALSE;
    if (env) {
        jstring remote = (*env)->NewStringUTF(env, address);
        open = (*env)->CallStaticBooleanMethod(env, receiver, on_begin, channel->id, remote);
        checked(env);
        (*env)->DeleteLocalRef(env, remote);
    }
    unsigned char header[5], *payload = NULL;
    while (open) {
        if (read_fully(channel->fd, header, sizeof header) != 0) break;
        uint32_t length = be32(header + 1);
        if (length > MAX_PAYLOAD) break;
        unsigned char *grown = realloc(payload, length ? length : 1);
        if (!grown) break;
        payload = grown;
        if (read_fully(channel->fd, payload, length) != 0) break;
        if (header[0] == 'P' && length >= 4) {
            jbyteArray data = (*env)->NewByteArray(env, (jsize) (length - 4));
            (*env)->SetByteArrayRegion(env, data, 0, (jsize) (length - 4), (const jbyte *) payload + 4);
            (*env)->CallStaticVoidMethod(env, receiver, on_media, channel->id, data, (jint) (int32_t) be32(payload));
            (*env)->DeleteLocalRef(env, data);
        } else if (header[0] == 'V' && length == 4) {
            uint32_t bits = be32(payload); float decibels; memcpy(&decibels, &bits, sizeof decibels);
            (*env)->CallStaticVoidMethod(env, receiver, on_volume, channel->id, (jfloat) decibels);
        } else if (header[0] == 'F') {
            (*env)->CallStaticVoidMethod(env, receiver, on_flush, channel->id);
        } else break;
        checked(env);
    }
    free(payload);
    forget(channel);
    if (open) { (*env)->CallStaticVoidMethod(env, receiver, on_end, channel->id); checked(env); }
    close(channel->fd);
    free(channel);
    if (env) (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *accept_loop(void *unused) {
    for (;;) {
        int fd = accept(server, NULL, NULL);
        if (fd < 0 && (errno == EINTR || errno == ECONNABORTED)) continue;
        if (fd < 0) return NULL;
        struct channel *channel = calloc(1, sizeof *channel);
        pthread_t thread;
        if (!channel) { close(fd); continue; }
        channel->fd = fd;
        pthread_mutex_lock(&lock);
        channel->id = ++last_id; channel->next = channels; channels = channel;
        pthread_mutex_unlock(&lock);
        if (pthread_create(&thread, NULL, serve, channel) != 0) { forget(channel); close(fd); free(channel); continue; }
        pthread_detach(thread);
    }
}

static void hold(JNIEnv *env, jclass *slot, jclass cls) {
    if (*slot) (*env)->DeleteGlobalRef(env, *slot);
    *slot = (*env)->NewGlobalRef(env, cls);
}

/* Registers one service: TXT entries are length-prefixed key=value strings. */
static void publish(JNIEnv *env, const char *service, int port, int mirror) {
    char entry[96]; unsigned char txt[128];
    int length = snprintf(entry, sizeof entry, "deviceid=%s", mac);
    txt[0] = (unsigned char) length; memcpy(txt + 1, entry, (size_t) length);
    jbyteArray data = (*env)->NewByteArray(env, length + 1);
    (*env)->SetByteArrayRegion(env, data, 0, length + 1, (const jbyte *) txt);
    jstring text = (*env)->NewStringUTF(env, service);
    (*env)->CallStaticVoidMethod(env, bridge, on_register, text, (jint) port, data, mirror ? JNI_TRUE : JNI_FALSE);
    checked(env);
}

JNIEXPORT void JNICALL Java_com_torvetor_airplay_NativeBridge_nativeSetInfo(JNIEnv *env, jclass cls,
        jstring device, jstring model, jstring address, jboolean hevc) {
    copy(env, device, name, sizeof name);
    copy(env, model, mac, sizeof mac);
}

/* Pairing state would live there; the stand-in keeps none. */
JNIEXPORT void JNICALL Java_com_torvetor_airplay_NativeBridge_nativeSetFilesDir(JNIEnv *env, jclass cls, jstring path) {}

JNIEXPORT void JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayReceiver_prepareChannels(JNIEnv *env, jclass cls) {
    hold(env, &receiver, cls);
    on_begin = (*env)->GetStaticMethodID(env, cls, "beginChannel", "(JLjava/lang/String;)Z");
    on_end = (*env)->GetStaticMethodID(env, cls, "endChannel", "(J)V");
    on_media = (*env)->GetStaticMethodID(env, cls, "mediaPacket", "(J[BI)V");
    on_volume = (*env)->GetStaticMethodID(env, cls, "streamVolume", "(JF)V");
    on_flush = (*env)->GetStaticMethodID(env, cls, "flushAudio", "(J)V");
}

JNIEXPORT jint JNICALL Java_com_torvetor_airplay_NativeBridge_nativeStart(JNIEnv *env, jclass cls) {
    if (!receiver || server >= 0) return -1;
    hold(env, &bridge, cls);
    on_register = (*env)->GetStaticMethodID(env, cls, "cRegister", "(Ljava/lang/String;I[BZ)V");
    struct sockaddr_in any = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_ANY), .sin_port = 0 };
    socklen_t size = sizeof any;
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return -1;
    if (bind(fd, (struct sockaddr *) &any, sizeof any) != 0 || listen(fd, 8) != 0
            || getsockname(fd, (struct sockaddr *) &any, &size) != 0) { close(fd); return -1; }
    server = fd;
    if (pthread_create(&acceptor, NULL, accept_loop, NULL) != 0) { close(fd); server = -1; return -1; }
    char raop[320], *out = raop;
    for (const char *in = mac; *in && out < raop + 32; in++) if (*in != ':') *out++ = *in;
    snprintf(out, sizeof raop - (size_t) (out - raop), "@%s", name);
    publish(env, name, ntohs(any.sin_port), 1);
    publish(env, raop, ntohs(any.sin_port), 0);
    return 0;
}

JNIEXPORT void JNICALL Java_com_torvetor_airplay_NativeBridge_nativeStop(JNIEnv *env, jclass cls) {
    if (server < 0) return;
    shutdown(server, SHUT_RDWR);
    pthread_join(acceptor, NULL);
    close(server);
    server = -1;
    pthread_mutex_lock(&lock);
    for (struct channel *channel = channels; channel; channel = channel->next) shutdown(channel->fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

/* Ends the channel's connection; its thread then calls endChannel. */
JNIEXPORT void JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayReceiver_disconnect(JNIEnv *env, jclass cls, jlong id) {
    pthread_mutex_lock(&lock);
    for (struct channel *channel = channels; channel; channel = channel->next) if (channel->id == id) shutdown(channel->fd, SHUT_RDWR);
    pthread_mutex_unlock(&lock);
}

/* Media goes through the channel up-calls, so the bridge's own surface is never drawn on. */
JNIEXPORT void JNICALL Java_com_torvetor_airplay_NativeBridge_nativeConnectSurface(JNIEnv *env, jclass cls, jobject surface) {}
JNIEXPORT void JNICALL Java_com_torvetor_airplay_NativeBridge_nativeDisconnectSurface(JNIEnv *env, jclass cls) {}

JNIEXPORT jlong JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayAudioSink_openAlac(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayAudioSink_decodeAlac(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray input, jbyteArray output) { return 0; }
JNIEXPORT void JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayAudioSink_closeAlac(JNIEnv *env, jclass cls, jlong handle) {}
JNIEXPORT jlong JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayAudioSink_openEld(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayAudioSink_decodeEld(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray input, jbyteArray output) { return 0; }
JNIEXPORT void JNICALL Java_com_zalnevia_protocolreceiverdemo_AirPlayAudioSink_closeEld(JNIEnv *env, jclass cls, jlong handle) {}

JNIEXPORT jboolean JNICALL Java_com_zalnevia_protocolreceiverdemo_CastReceiver_nativeHasDeviceIdentity(JNIEnv *env, jclass cls) { return JNI_FALSE; }
JNIEXPORT jlong JNICALL Java_com_zalnevia_protocolreceiverdemo_CastReceiver_nativeOpen(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jint JNICALL Java_com_zalnevia_protocolreceiverdemo_CastReceiver_nativePort(JNIEnv *env, jclass cls, jlong handle) { return 0; }
JNIEXPORT void JNICALL Java_com_zalnevia_protocolreceiverdemo_CastReceiver_nativeClose(JNIEnv *env, jclass cls, jlong handle) {}
