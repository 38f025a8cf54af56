/*
 * libflexgo_relay_fd: prepares the duplicate of each wired relay socket (RelaySocketFlags.prepareFd).
 * WiredTcpRelay drives these sockets with poll and takes EAGAIN/EINPROGRESS as "not yet", so the descriptor is made
 * non-blocking. Answers 0 when done, else the errno of the failed fcntl.
 */
#include <errno.h>
#include <fcntl.h>
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_evvevel_app_RelaySocketFlags_prepareFd(JNIEnv *env, jclass type, jint fd) {
    int flags = fcntl(fd, F_GETFL);
    if (flags < 0 || fcntl(fd, F_SETFL, flags | O_NONBLOCK) < 0) return errno;
    return 0;
}
