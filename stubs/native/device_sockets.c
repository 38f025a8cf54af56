/*
 * STAND-IN for the device kernel's socket calls as libcore reaches them (libcore.io.Linux's natives), behind
 * com.evvevel.host.DeviceSockets: the Robolectric host has none, so these make the calls on this machine's kernel.
 * Each answers its result, or -errno when the call failed; descriptors cross as plain ints, and addresses as the raw
 * 4 or 16 bytes with the port and the IPv6 scope id beside them.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#define RESULT(call) ((call) < 0 ? -errno : 0)

static jfieldID fd_field(JNIEnv *env) {
    return (*env)->GetFieldID(env, (*env)->FindClass(env, "java/io/FileDescriptor"), "fd", "I");
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_fdOf(JNIEnv *env, jclass type, jobject fd) {
    return fd == NULL ? -1 : (*env)->GetIntField(env, fd, fd_field(env));
}

JNIEXPORT jobject JNICALL Java_com_evvevel_host_DeviceSockets_descriptor(JNIEnv *env, jclass type, jint fd) {
    jclass c = (*env)->FindClass(env, "java/io/FileDescriptor");
    jobject value = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetIntField(env, value, fd_field(env), fd);
    return value;
}

/* As libcore's close: the FileDescriptor is invalid from here on, whatever close answers. */
JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_close(JNIEnv *env, jclass type, jobject fd) {
    int n = (*env)->GetIntField(env, fd, fd_field(env));
    (*env)->SetIntField(env, fd, fd_field(env), -1);
    return RESULT(close(n));
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_socket(JNIEnv *env, jclass type, jint domain, jint kind,
        jint protocol) {
    int fd = socket(domain, kind, protocol);
    return fd < 0 ? -errno : fd;
}

static socklen_t to_sockaddr(JNIEnv *env, jbyteArray address, jint port, jint scope, struct sockaddr_storage *out) {
    memset(out, 0, sizeof *out);
    if ((*env)->GetArrayLength(env, address) == 4) {
        struct sockaddr_in *in = (struct sockaddr_in *) out;
        in->sin_family = AF_INET;
        in->sin_port = htons(port);
        (*env)->GetByteArrayRegion(env, address, 0, 4, (jbyte *) &in->sin_addr);
        return sizeof *in;
    }
    struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) out;
    in6->sin6_family = AF_INET6;
    in6->sin6_port = htons(port);
    in6->sin6_scope_id = scope;
    (*env)->GetByteArrayRegion(env, address, 0, 16, (jbyte *) &in6->sin6_addr);
    return sizeof *in6;
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_bind(JNIEnv *env, jclass type, jint fd,
        jbyteArray address, jint port, jint scope) {
    struct sockaddr_storage sa;
    socklen_t length = to_sockaddr(env, address, port, scope, &sa);
    return RESULT(bind(fd, (struct sockaddr *) &sa, length));
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_connect(JNIEnv *env, jclass type, jint fd,
        jbyteArray address, jint port, jint scope) {
    struct sockaddr_storage sa;
    socklen_t length = to_sockaddr(env, address, port, scope, &sa);
    return RESULT(connect(fd, (struct sockaddr *) &sa, length));
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_listen(JNIEnv *env, jclass type, jint fd, jint backlog) {
    return RESULT(listen(fd, backlog));
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_accept(JNIEnv *env, jclass type, jint fd) {
    int client = accept(fd, NULL, NULL);
    return client < 0 ? -errno : client;
}

/* getsockname, or getpeername when peer: the address into address (4 or 16 bytes), port and scope id into
 * portScope; answers the address's length. */
JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_name(JNIEnv *env, jclass type, jint fd, jboolean peer,
        jbyteArray address, jintArray portScope) {
    struct sockaddr_storage sa;
    socklen_t length = sizeof sa;
    if ((peer ? getpeername(fd, (struct sockaddr *) &sa, &length) : getsockname(fd, (struct sockaddr *) &sa, &length)) < 0)
        return -errno;
    jint values[2] = {0, 0};
    if (sa.ss_family == AF_INET) {
        struct sockaddr_in *in = (struct sockaddr_in *) &sa;
        (*env)->SetByteArrayRegion(env, address, 0, 4, (jbyte *) &in->sin_addr);
        values[0] = ntohs(in->sin_port);
        (*env)->SetIntArrayRegion(env, portScope, 0, 2, values);
        return 4;
    }
    if (sa.ss_family != AF_INET6) return -EAFNOSUPPORT;
    struct sockaddr_in6 *in6 = (struct sockaddr_in6 *) &sa;
    (*env)->SetByteArrayRegion(env, address, 0, 16, (jbyte *) &in6->sin6_addr);
    values[0] = ntohs(in6->sin6_port);
    values[1] = in6->sin6_scope_id;
    (*env)->SetIntArrayRegion(env, portScope, 0, 2, values);
    return 16;
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_setsockopt(JNIEnv *env, jclass type, jint fd, jint level,
        jint option, jint value) {
    int v = value;
    return RESULT(setsockopt(fd, level, option, &v, sizeof v));
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_fcntl(JNIEnv *env, jclass type, jint fd, jint command,
        jint argument) {
    int result = fcntl(fd, command, argument);
    return result < 0 ? -errno : result;
}

JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_poll(JNIEnv *env, jclass type, jintArray fds,
        jshortArray events, jshortArray revents, jint timeoutMs) {
    jsize n = (*env)->GetArrayLength(env, fds);
    struct pollfd *set = calloc(n ? n : 1, sizeof *set);
    jint *f = (*env)->GetIntArrayElements(env, fds, NULL);
    jshort *e = (*env)->GetShortArrayElements(env, events, NULL);
    for (jsize i = 0; i < n; i++) {
        set[i].fd = f[i];
        set[i].events = e[i];
    }
    (*env)->ReleaseIntArrayElements(env, fds, f, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, events, e, JNI_ABORT);
    int ready = poll(set, n, timeoutMs);
    int error = errno;
    jshort *r = (*env)->GetShortArrayElements(env, revents, NULL);
    for (jsize i = 0; i < n; i++) r[i] = ready < 0 ? 0 : set[i].revents;
    (*env)->ReleaseShortArrayElements(env, revents, r, 0);
    free(set);
    return ready < 0 ? -error : ready;
}

/* read, or write when out: count bytes at offset of buffer, a byte[] or a direct ByteBuffer. */
JNIEXPORT jint JNICALL Java_com_evvevel_host_DeviceSockets_transfer(JNIEnv *env, jclass type, jint fd, jboolean out,
        jobject buffer, jint offset, jint count) {
    char *direct = (*env)->GetDirectBufferAddress(env, buffer);
    if (direct != NULL) {
        ssize_t n = out ? write(fd, direct + offset, count) : read(fd, direct + offset, count);
        return n < 0 ? -errno : (jint) n;
    }
    char *copy = malloc(count ? count : 1);
    if (out) (*env)->GetByteArrayRegion(env, buffer, offset, count, (jbyte *) copy);
    ssize_t n = out ? write(fd, copy, count) : read(fd, copy, count);
    int error = errno;
    if (!out && n > 0) (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *) copy);
    free(copy);
    return n < 0 ? -error : (jint) n;
}
