/*
 * Stand-in for the terminal's jni_midlib, the external PIN pad's security library, behind
 * com.dralero.mid.imp.socketimp.Native. getAuthCode gives a 4-byte code (CRC-32 of type, data and
 * random, big-endian) that the middleware stand-in checks; getCardno, getTips and getDisplayTips
 * give the data XORed with the random, repeated.
 */
#include <jni.h>
#include <stdint.h>

static uint32_t crc32_update(uint32_t crc, const jbyte *p, jsize n)
{
    for (jsize i = 0; i < n; i++) {
        crc ^= (uint8_t) p[i];
        for (int k = 0; k < 8; k++)
            crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return crc;
}

static uint32_t crc32_array(JNIEnv *env, uint32_t crc, jbyteArray a)
{
    if (a == NULL)
        return crc;
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    crc = crc32_update(crc, p, n);
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
    return crc;
}

JNIEXPORT void JNICALL
Java_com_dralero_mid_imp_socketimp_Native_initNativeIDs(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jbyteArray JNICALL
Java_com_dralero_mid_imp_socketimp_Native_getAuthCode(JNIEnv *env, jclass cls, jbyte type,
                                                      jbyteArray data, jbyteArray random)
{
    uint32_t crc = crc32_update(0xFFFFFFFFu, &type, 1);
    crc = crc32_array(env, crc, data);
    crc = crc32_array(env, crc, random) ^ 0xFFFFFFFFu;
    jbyte code[4] = {(jbyte) (crc >> 24), (jbyte) (crc >> 16), (jbyte) (crc >> 8), (jbyte) crc};
    jbyteArray out = (*env)->NewByteArray(env, 4);
    (*env)->SetByteArrayRegion(env, out, 0, 4, code);
    return out;
}

/* data XOR random, repeated; called as (random, data) */
static jbyteArray xor_random(JNIEnv *env, jbyteArray random, jbyteArray data)
{
    if (random == NULL || data == NULL)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    jsize rn = (*env)->GetArrayLength(env, random);
    jbyteArray out = (*env)->NewByteArray(env, n);
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    jbyte *r = (*env)->GetByteArrayElements(env, random, NULL);
    for (jsize i = 0; i < n && rn > 0; i++)
        d[i] ^= r[i % rn];
    (*env)->SetByteArrayRegion(env, out, 0, n, d);
    (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, random, r, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_dralero_mid_imp_socketimp_Native_getCardno(JNIEnv *env, jclass cls, jbyteArray random,
                                                    jbyteArray data)
{
    return xor_random(env, random, data);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dralero_mid_imp_socketimp_Native_getTips(JNIEnv *env, jclass cls, jbyteArray random,
                                                  jbyteArray data)
{
    return xor_random(env, random, data);
}

JNIEXPORT jbyteArray JNICALL
Java_com_dralero_mid_imp_socketimp_Native_getDisplayTips(JNIEnv *env, jclass cls,
                                                         jbyteArray random, jbyteArray data)
{
    return xor_random(env, random, data);
}
