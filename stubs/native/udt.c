/*
 * Stands in for the native library "udt" that UDTJNI loads: the peer-to-peer transport to
 * another device. A plain stand-in for a peer that is never reachable. createUDT answers this
 * machine's endpoint; every connect, send and receive answers TIME_OUT (UDTP2PResult 8012),
 * progress stays 0 and the void calls do nothing, so the callers fall back to server streaming.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <netinet/in.h>
#include <stdio.h>
#include <string.h>

/* UDTP2PResult.TIME_OUT: the peer did not answer. */
#define UDT_TIME_OUT 8012

/* The default route's gateway from /proc/net/route, or 0.0.0.0. */
static void default_gateway(char *out, size_t len)
{
    char line[256];
    char iface[64];
    unsigned long dest, gateway;
    FILE *routes = fopen("/proc/net/route", "r");

    snprintf(out, len, "0.0.0.0");
    if (routes == NULL) {
        return;
    }
    while (fgets(line, sizeof line, routes) != NULL) {
        if (sscanf(line, "%63s %lx %lx", iface, &dest, &gateway) == 3 && dest == 0) {
            struct in_addr addr;
            /* the kernel prints the address as a host-order number of its network-order bytes */
            addr.s_addr = (in_addr_t) gateway;
            inet_ntop(AF_INET, &addr, out, (socklen_t) len);
            break;
        }
    }
    fclose(routes);
}

/*
 * createUDT(key, port): this machine's endpoint for the channel "port", as
 * localip#localport#publicip#publicport#gatewayip#subnetmask. The first IPv4 interface that is
 * up and not loopback gives the address and mask; without one, loopback. There is no address
 * translation, so the public endpoint is the local one.
 */
JNIEXPORT jstring JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_createUDT(JNIEnv *env, jobject self, jstring key, jint port)
{
    char host[INET_ADDRSTRLEN] = "127.0.0.1";
    char mask[INET_ADDRSTRLEN] = "255.0.0.0";
    char gateway[INET_ADDRSTRLEN];
    char result[128];
    struct ifaddrs *ifs, *it;

    if (getifaddrs(&ifs) == 0) {
        for (it = ifs; it != NULL; it = it->ifa_next) {
            if (it->ifa_addr == NULL || it->ifa_netmask == NULL || it->ifa_addr->sa_family != AF_INET
                    || !(it->ifa_flags & IFF_UP) || (it->ifa_flags & IFF_LOOPBACK)) {
                continue;
            }
            inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_addr)->sin_addr, host, sizeof host);
            inet_ntop(AF_INET, &((struct sockaddr_in *) it->ifa_netmask)->sin_addr, mask, sizeof mask);
            break;
        }
        freeifaddrs(ifs);
    }
    default_gateway(gateway, sizeof gateway);
    snprintf(result, sizeof result, "%s#%d#%s#%d#%s#%s", host, (int) port, host, (int) port, gateway, mask);
    return (*env)->NewStringUTF(env, result);
}

JNIEXPORT void JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_initializeUDTSocket(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_resetUDTSocket(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_clearAllUDTSocket(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_closeUDT(JNIEnv *env, jobject self, jstring ip, jint port)
{
}

JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_connectAndSendUDT(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring userId, jstring uniqueKey)
{
    return UDT_TIME_OUT;
}

JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_connectAndReceiveUDT(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring userId, jstring uniqueKey)
{
    return UDT_TIME_OUT;
}

/* Non-zero: the callers stream through the server instead. */
JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_connectUDT(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring uniqueKey, jint timeout)
{
    return UDT_TIME_OUT;
}

JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_sendUDT(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring key, jstring fileSize)
{
    return UDT_TIME_OUT;
}

/* Nothing is written to the file named by key. */
JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_receiveUDT(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring key, jstring fileName)
{
    return UDT_TIME_OUT;
}

JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_denySendFile(JNIEnv *env, jobject self, jstring ip, jint port, jstring key)
{
    return UDT_TIME_OUT;
}

JNIEXPORT jint JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_sendFileNotFound(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring key)
{
    return UDT_TIME_OUT;
}

JNIEXPORT jlong JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_getDownloadProgress(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring key)
{
    return 0;
}

JNIEXPORT void JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_resetDownloadProgress(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring key)
{
}

JNIEXPORT void JNICALL
Java_com_zenrivio_resources_jni_UDTJNI_abortOperation(JNIEnv *env, jobject self, jstring ip, jint port,
        jstring key)
{
}
