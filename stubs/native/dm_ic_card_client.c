/*
 * Stand-in for the terminal's dm_ic_card_client, the contact IC card reader's native client behind
 * com.dralero.dev_manager.ICCardNative: one simulated card. Replies start with a status byte (0 ok);
 * resetCard powers the card and gives its ATR; an APDU on a powered card is answered as the Java
 * stand-ins' SimulatedCard does (SELECT by name: an FCI built from the AID; else 6D 00);
 * doCmdSync(9) halts the card. The asynchronous calls return 0 and deliver [0, result, data...]
 * through ICCardNative.postEventFromNative (msg 0) from another thread 20 ms later, as a reader
 * answers after the call. setCard([1]) inserts the card,
 * setCard([0]) takes it out; it starts inserted.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define ST_NO_CARD 1
#define ST_NOT_POWERED 2

static const jbyte ATR[] = {0x3B, 0x68, 0x00, 0x00, 0x00, 0x73, (jbyte) 0xC8, 0x40, 0x12, 0x00,
                            (jbyte) 0x90, 0x00};
static int inserted = 1;
static int powered;

static jbyteArray bytes(JNIEnv *env, const jbyte *p, jsize n)
{
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, p);
    return out;
}

/* status, then the card's answer to the APDU; returns the reply's length */
static jsize answer(const jbyte *apdu, jsize n, jbyte *out)
{
    if (!inserted || !powered) {
        out[0] = inserted ? ST_NOT_POWERED : ST_NO_CARD;
        return 1;
    }
    out[0] = 0;
    if (n < 5 || apdu[1] != (jbyte) 0xA4) {
        out[1] = 0x6D;
        out[2] = 0x00;
        return 3;
    }
    jsize lc = (apdu[4] & 0xff) < n - 5 ? (apdu[4] & 0xff) : n - 5;
    out[1] = 0x6F;
    out[2] = (jbyte) (lc + 2);
    out[3] = (jbyte) 0x84;
    out[4] = (jbyte) lc;
    memcpy(out + 5, apdu + 5, lc);
    out[lc + 5] = (jbyte) 0x90;
    out[lc + 6] = 0x00;
    return lc + 7;
}

static jsize reset(jbyte *out)
{
    if (!inserted) {
        out[0] = ST_NO_CARD;
        return 1;
    }
    powered = 1;
    out[0] = 0;
    memcpy(out + 1, ATR, sizeof ATR);
    return 1 + sizeof ATR;
}

static jsize apdu_reply(JNIEnv *env, jbyteArray apdu, jsize len, jbyte *out)
{
    jsize n = apdu == NULL ? 0 : (*env)->GetArrayLength(env, apdu);
    if (len >= 0 && len < n)
        n = len;
    jbyte cmd[300] = {0};
    if (n > (jsize) sizeof cmd)
        n = sizeof cmd;
    if (n > 0)
        (*env)->GetByteArrayRegion(env, apdu, 0, n, cmd);
    return answer(cmd, n, out);
}

static JavaVM *vm;

struct event {
    jclass cls;
    jobject classThis;
    jint eventId;
    jsize n;
    jbyte data[320];
};

static void *deliver(void *arg)
{
    struct event *e = arg;
    struct timespec later = {0, 20 * 1000 * 1000};
    JNIEnv *env;
    nanosleep(&later, NULL);
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jmethodID m = (*env)->GetStaticMethodID(env, e->cls, "postEventFromNative",
                                            "(Ljava/lang/Object;IIIILjava/lang/Object;)V");
    (*env)->CallStaticVoidMethod(env, e->cls, m, e->classThis, e->eventId, 0, 0, 0,
                                 bytes(env, e->data, e->n));
    (*env)->DeleteGlobalRef(env, e->cls);
    (*env)->DeleteGlobalRef(env, e->classThis);
    (*vm)->DetachCurrentThread(vm);
    free(e);
    return NULL;
}

/* delivers [0, reply status, reply data...] to postEventFromNative from another thread */
static void post(JNIEnv *env, jclass cls, jobject classThis, jint eventId, const jbyte *reply, jsize n)
{
    struct event *e = malloc(sizeof *e);
    pthread_t thread;
    (*env)->GetJavaVM(env, &vm);
    e->cls = (*env)->NewGlobalRef(env, cls);
    e->classThis = (*env)->NewGlobalRef(env, classThis);
    e->eventId = eventId;
    e->n = n + 1;
    e->data[0] = 0;
    memcpy(e->data + 1, reply, n);
    pthread_create(&thread, NULL, deliver, e);
    pthread_detach(thread);
}

JNIEXPORT jint JNICALL Java_com_dralero_dev_1manager_ICCardNative_setCard(JNIEnv *env, jclass cls,
                                                                         jbyteArray param)
{
    jbyte in = 1;
    if (param != NULL && (*env)->GetArrayLength(env, param) > 0)
        (*env)->GetByteArrayRegion(env, param, 0, 1, &in);
    inserted = in != 0;
    if (!inserted)
        powered = 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dralero_dev_1manager_ICCardNative_devOpen(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dralero_dev_1manager_ICCardNative_devClose(JNIEnv *env, jclass cls)
{
    powered = 0;
    return 0;
}

/* [0, 0] no card, [0, 1] card not powered, [0, 2] card powered */
JNIEXPORT jbyteArray JNICALL Java_com_dralero_dev_1manager_ICCardNative_detectCard(JNIEnv *env,
                                                                                  jclass cls)
{
    jbyte state[2] = {0, (jbyte) (!inserted ? 0 : powered ? 2 : 1)};
    return bytes(env, state, 2);
}

JNIEXPORT jbyteArray JNICALL Java_com_dralero_dev_1manager_ICCardNative_resetCard(JNIEnv *env,
                                                                                 jclass cls)
{
    jbyte out[32];
    return bytes(env, out, reset(out));
}

JNIEXPORT jbyteArray JNICALL Java_com_dralero_dev_1manager_ICCardNative_operateCard(JNIEnv *env,
                                                                                   jclass cls,
                                                                                   jbyteArray param)
{
    jbyte out[310];
    return bytes(env, out, apdu_reply(env, param, -1, out));
}

/* slot 9 halts the card and answers null; other slots answer [1] */
JNIEXPORT jbyteArray JNICALL Java_com_dralero_dev_1manager_ICCardNative_doCmdSync(JNIEnv *env,
                                                                                 jclass cls,
                                                                                 jint slot,
                                                                                 jbyteArray param)
{
    if (slot == 9) {
        powered = 0;
        return NULL;
    }
    jbyte unsupported = 1;
    return bytes(env, &unsupported, 1);
}

JNIEXPORT jint JNICALL Java_com_dralero_dev_1manager_ICCardNative_operateCardExtend(
    JNIEnv *env, jclass cls, jobject classThis, jbyteArray param)
{
    jbyte out[310];
    post(env, cls, classThis, 0, out, apdu_reply(env, param, -1, out));
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dralero_dev_1manager_ICCardNative_resetCardExtend(JNIEnv *env,
                                                                                 jclass cls,
                                                                                 jobject classThis)
{
    jbyte out[32];
    post(env, cls, classThis, 0, out, reset(out));
    return 0;
}

/* the command's first cmdLen bytes as an APDU; the reply is also copied into response */
JNIEXPORT jint JNICALL Java_com_dralero_dev_1manager_ICCardNative_doCmdAsync(
    JNIEnv *env, jclass cls, jobject classThis, jbyteArray cmd, jint cmdLen, jbyteArray response,
    jint responseLenMax, jint eventId, jint postEventCount, jint timeout)
{
    jbyte out[310];
    jsize n = apdu_reply(env, cmd, cmdLen, out);
    if (response != NULL) {
        jsize max = (*env)->GetArrayLength(env, response);
        if (responseLenMax < max)
            max = responseLenMax;
        if (max > 0)
            (*env)->SetByteArrayRegion(env, response, 0, n < max ? n : max, out);
    }
    post(env, cls, classThis, eventId, out, n);
    return 0;
}
