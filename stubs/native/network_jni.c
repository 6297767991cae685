/* Stand-in for the P2P camera library network_jni (SWIG module of tw.com.garlenex.icemedia2), which is not available.
 * No network: Connect reports its outcome to the I_EventSink director from a thread of its own; Read hands back what Write was given. */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MAX_SINKS 64
#define MAX_SESSIONS 64

enum { KIND_AUDIO = 1, KIND_VIDEO = 2 };

/* values of AudioIceSessionJni.EventID / H264IceSessionJni.EventID and H264IceSessionJni.NAL_TYPE */
enum { ID_DONE = 0, ID_FAIL_INIT = 3 };
enum { NAL_OTHERS = 0, NAL_SPS = 1, NAL_PPS = 2, NAL_IFRAME = 3, NAL_FRAME = 4 };

typedef struct frame {
    jbyte *data;
    jsize len;
    jlong ts;
    jint nal;
    struct frame *next;
} frame;

typedef struct {
    int used;
    jobject self;  /* the Java director object */
    int weak;      /* self is a weak global reference */
} sink_slot;

typedef struct {
    int used;
    int kind;
    jint source_id;
    jlong sink;        /* handle into sinks[] */
    long capacity;     /* queue size given to the constructor */
    long count;
    frame *head, *tail;
    int connected;
    char server[256];
    char session_id[256];
    int port;
    int role;
} session_slot;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;
static jclass jni_class;          /* tw.com.garlenex.icemedia2.networkJNI */
static jmethodID director_on_event; /* networkJNI.SwigDirector_I_EventSink_OnEvent */
static sink_slot sinks[MAX_SINKS];
static session_slot sessions[MAX_SESSIONS];
static char stun_server[256];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void) reserved;
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void copy_jstring(JNIEnv *env, jstring s, char *dst, size_t size) {
    dst[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    strncpy(dst, c, size - 1);
    dst[size - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jlong now_us(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong) t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

/* caller holds lock */
static session_slot *session_of(jlong handle, int kind) {
    if (handle < 1 || handle > MAX_SESSIONS) return NULL;
    session_slot *s = &sessions[handle - 1];
    return (s->used && s->kind == kind) ? s : NULL;
}

/* caller holds lock */
static void clear_queue(session_slot *s) {
    frame *f = s->head;
    while (f) {
        frame *n = f->next;
        free(f->data);
        free(f);
        f = n;
    }
    s->head = s->tail = NULL;
    s->count = 0;
}

/* ---------- director callbacks ---------- */

typedef struct {
    jlong session;
    int kind;
    jint event_id;
} event_job;

static void *event_thread(void *arg) {
    event_job job = *(event_job *) arg;
    free(arg);
    /* ICE negotiation takes a moment: the outcome never reaches the sink before Connect's caller has its session */
    struct timespec negotiation = {0, 300 * 1000000L};
    nanosleep(&negotiation, NULL);
    JNIEnv *env;
    if (vm == NULL || (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL) != JNI_OK) return NULL;

    jobject self = NULL;
    jint source_id = 0;
    pthread_mutex_lock(&lock);
    session_slot *s = session_of(job.session, job.kind);
    if (s != NULL && s->sink >= 1 && s->sink <= MAX_SINKS && sinks[s->sink - 1].used && sinks[s->sink - 1].self) {
        self = (*env)->NewLocalRef(env, sinks[s->sink - 1].self); /* NULL if a weak referent is gone */
        source_id = s->source_id;
        if (job.event_id == ID_DONE) s->connected = 1;
    }
    pthread_mutex_unlock(&lock);

    if (self != NULL && director_on_event != NULL) {
        (*env)->CallStaticVoidMethod(env, jni_class, director_on_event, self, source_id, job.event_id, 0, 0);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, self);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void post_event(jlong session, int kind, jint event_id) {
    event_job *job = malloc(sizeof *job);
    if (job == NULL) return;
    job->session = session;
    job->kind = kind;
    job->event_id = event_id;
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &attr, event_thread, job) != 0) free(job);
    pthread_attr_destroy(&attr);
}

/* ---------- module ---------- */

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_swig_1module_1init(JNIEnv *env, jclass cls) {
    if (vm == NULL) (*env)->GetJavaVM(env, &vm);
    pthread_mutex_lock(&lock);
    if (jni_class == NULL) {
        jni_class = (*env)->NewGlobalRef(env, cls);
        director_on_event = (*env)->GetStaticMethodID(env, cls, "SwigDirector_I_EventSink_OnEvent",
                                                      "(Ltw/com/garlenex/icemedia2/I_EventSink;IIII)V");
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_p2p_1init_1globals(JNIEnv *env, jclass cls) {
    (void) env; (void) cls; /* the tables are static; nothing more to set up */
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_check_1pj_1thread(JNIEnv *env, jclass cls, jstring tag) {
    (void) env; (void) cls; (void) tag; /* threads need no registration here */
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_set_1default_1stun_1server(JNIEnv *env, jclass cls, jstring server) {
    (void) cls;
    char buf[sizeof stun_server];
    copy_jstring(env, server, buf, sizeof buf);
    pthread_mutex_lock(&lock);
    memcpy(stun_server, buf, sizeof stun_server);
    pthread_mutex_unlock(&lock);
}

/* ---------- I_EventSink ---------- */

JNIEXPORT jlong JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_new_1I_1EventSink(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SINKS; i++) {
        if (!sinks[i].used) {
            sinks[i].used = 1;
            sinks[i].self = NULL;
            sinks[i].weak = 0;
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (handle == 0) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "network_jni: no free I_EventSink slot");
    return handle;
}

static void drop_self(JNIEnv *env, sink_slot *k) {
    if (k->self == NULL) return;
    if (k->weak) (*env)->DeleteWeakGlobalRef(env, k->self);
    else (*env)->DeleteGlobalRef(env, k->self);
    k->self = NULL;
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_delete_1I_1EventSink(JNIEnv *env, jclass cls, jlong handle) {
    (void) cls;
    if (handle < 1 || handle > MAX_SINKS) return;
    pthread_mutex_lock(&lock);
    sink_slot *k = &sinks[handle - 1];
    if (k->used) {
        drop_self(env, k);
        k->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_I_1EventSink_1director_1connect(
        JNIEnv *env, jclass cls, jobject obj, jlong handle, jboolean mem_own, jboolean weak_global) {
    (void) cls; (void) mem_own;
    if (handle < 1 || handle > MAX_SINKS) return;
    pthread_mutex_lock(&lock);
    sink_slot *k = &sinks[handle - 1];
    if (k->used) {
        drop_self(env, k);
        k->weak = weak_global ? 1 : 0;
        k->self = k->weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
    }
    pthread_mutex_unlock(&lock);
}

/* take (Java owns the native side): hold Java weakly; release (native side owns Java): hold it strongly */
JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_I_1EventSink_1change_1ownership(
        JNIEnv *env, jclass cls, jobject obj, jlong handle, jboolean take_or_release) {
    (void) cls;
    if (handle < 1 || handle > MAX_SINKS) return;
    pthread_mutex_lock(&lock);
    sink_slot *k = &sinks[handle - 1];
    if (k->used) {
        drop_self(env, k);
        k->weak = take_or_release ? 1 : 0;
        k->self = k->weak ? (*env)->NewWeakGlobalRef(env, obj) : (*env)->NewGlobalRef(env, obj);
    }
    pthread_mutex_unlock(&lock);
}

/* the base class's own OnEvent: nothing to do */
JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_I_1EventSink_1OnEvent(
        JNIEnv *env, jclass cls, jlong handle, jobject self, jint source_id, jint id, jint param, jint param2) {
    (void) env; (void) cls; (void) handle; (void) self; (void) source_id; (void) id; (void) param; (void) param2;
}

/* ---------- sessions (shared by audio and video) ---------- */

static jlong new_session(JNIEnv *env, int kind, jint id, jlong sink, jlong queue_size) {
    jlong handle = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SESSIONS; i++) {
        if (!sessions[i].used) {
            session_slot *s = &sessions[i];
            memset(s, 0, sizeof *s);
            s->used = 1;
            s->kind = kind;
            s->source_id = id;
            s->sink = sink;
            s->capacity = queue_size > 0 ? (long) queue_size : 1;
            handle = i + 1;
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    if (handle == 0) (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "network_jni: no free session slot");
    return handle;
}

static void delete_session(jlong handle, int kind) {
    pthread_mutex_lock(&lock);
    session_slot *s = session_of(handle, kind);
    if (s != NULL) {
        clear_queue(s);
        s->used = 0;
    }
    pthread_mutex_unlock(&lock);
}

static void connect_session(JNIEnv *env, jlong handle, int kind, jstring server, jint port, jstring session_id, jint role) {
    char srv[256], sid[256];
    copy_jstring(env, server, srv, sizeof srv);
    copy_jstring(env, session_id, sid, sizeof sid);
    jint outcome;
    pthread_mutex_lock(&lock);
    session_slot *s = session_of(handle, kind);
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        return; /* no session, so no sink to tell */
    }
    memcpy(s->server, srv, sizeof srv);
    memcpy(s->session_id, sid, sizeof sid);
    s->port = port;
    s->role = role;
    s->connected = 0;
    outcome = (srv[0] == 0 || sid[0] == 0 || port <= 0 || port > 65535) ? ID_FAIL_INIT : ID_DONE;
    pthread_mutex_unlock(&lock);
    post_event(handle, kind, outcome);
}

static void disconnect_session(jlong handle, int kind) {
    pthread_mutex_lock(&lock);
    session_slot *s = session_of(handle, kind);
    if (s != NULL) {
        s->connected = 0;
        clear_queue(s);
    }
    pthread_mutex_unlock(&lock);
}

/* H.264 Annex B: type of the first NAL unit after a start code */
static jint nal_type_of(const jbyte *d, jsize len) {
    const unsigned char *p = (const unsigned char *) d;
    for (jsize i = 0; i + 3 < len; i++) {
        if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
            switch (p[i + 3] & 0x1f) {
                case 7: return NAL_SPS;
                case 8: return NAL_PPS;
                case 5: return NAL_IFRAME;
                case 1: return NAL_FRAME;
                default: return NAL_OTHERS;
            }
        }
    }
    return NAL_OTHERS;
}

static void write_session(JNIEnv *env, jlong handle, int kind, jbyteArray buf) {
    if (buf == NULL) return;
    jsize len = (*env)->GetArrayLength(env, buf);
    frame *f = malloc(sizeof *f);
    if (f == NULL) return;
    f->data = malloc(len > 0 ? (size_t) len : 1);
    if (f->data == NULL) { free(f); return; }
    (*env)->GetByteArrayRegion(env, buf, 0, len, f->data);
    f->len = len;
    f->ts = now_us();
    f->nal = kind == KIND_VIDEO ? nal_type_of(f->data, len) : NAL_OTHERS;
    f->next = NULL;
    pthread_mutex_lock(&lock);
    session_slot *s = session_of(handle, kind);
    if (s == NULL) {
        pthread_mutex_unlock(&lock);
        free(f->data);
        free(f);
        return;
    }
    if (s->tail) s->tail->next = f; else s->head = f;
    s->tail = f;
    s->count++;
    while (s->count > s->capacity) { /* full: the oldest goes */
        frame *old = s->head;
        s->head = old->next;
        s->count--;
        free(old->data);
        free(old);
    }
    pthread_mutex_unlock(&lock);
}

/* Hands back the oldest frame (cut to the buffer) or 0 when there is none. */
static jlong read_session(JNIEnv *env, jlong handle, int kind, jbyteArray buf, jlongArray ts, jintArray nal, jintArray incomplete) {
    if (buf == NULL) return 0;
    pthread_mutex_lock(&lock);
    session_slot *s = session_of(handle, kind);
    frame *f = NULL;
    if (s != NULL && s->head != NULL) {
        f = s->head;
        s->head = f->next;
        if (s->head == NULL) s->tail = NULL;
        s->count--;
    }
    pthread_mutex_unlock(&lock);
    if (f == NULL) return 0;

    jsize cap = (*env)->GetArrayLength(env, buf);
    jsize n = f->len < cap ? f->len : cap;
    (*env)->SetByteArrayRegion(env, buf, 0, n, f->data);
    if (ts != NULL && (*env)->GetArrayLength(env, ts) > 0) (*env)->SetLongArrayRegion(env, ts, 0, 1, &f->ts);
    if (nal != NULL && (*env)->GetArrayLength(env, nal) > 0) (*env)->SetIntArrayRegion(env, nal, 0, 1, &f->nal);
    if (incomplete != NULL && (*env)->GetArrayLength(env, incomplete) > 0) {
        jint cut = f->len > cap ? 1 : 0;
        (*env)->SetIntArrayRegion(env, incomplete, 0, 1, &cut);
    }
    free(f->data);
    free(f);
    return n;
}

/* ---------- AudioIceSessionJni ---------- */

JNIEXPORT jlong JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_new_1AudioIceSessionJni(
        JNIEnv *env, jclass cls, jint id, jlong sink, jobject sink_obj, jlong queue_size, jbyteArray key) {
    (void) cls; (void) sink_obj; (void) key;
    return new_session(env, KIND_AUDIO, id, sink, queue_size);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_delete_1AudioIceSessionJni(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    delete_session(handle, KIND_AUDIO);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_AudioIceSessionJni_1Connect(
        JNIEnv *env, jclass cls, jlong handle, jobject self, jstring server, jint port, jstring session_id, jint role) {
    (void) cls; (void) self;
    connect_session(env, handle, KIND_AUDIO, server, port, session_id, role);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_AudioIceSessionJni_1Disconnect(JNIEnv *env, jclass cls, jlong handle, jobject self) {
    (void) env; (void) cls; (void) self;
    disconnect_session(handle, KIND_AUDIO);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_AudioIceSessionJni_1Write(JNIEnv *env, jclass cls, jlong handle, jobject self, jbyteArray buf) {
    (void) cls; (void) self;
    write_session(env, handle, KIND_AUDIO, buf);
}

JNIEXPORT jlong JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_AudioIceSessionJni_1Read(JNIEnv *env, jclass cls, jlong handle, jobject self, jbyteArray buf) {
    (void) cls; (void) self;
    return read_session(env, handle, KIND_AUDIO, buf, NULL, NULL, NULL);
}

/* ---------- H264IceSessionJni ---------- */

JNIEXPORT jlong JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_new_1H264IceSessionJni(
        JNIEnv *env, jclass cls, jint id, jlong sink, jobject sink_obj, jlong queue_size, jbyteArray key) {
    (void) cls; (void) sink_obj; (void) key;
    return new_session(env, KIND_VIDEO, id, sink, queue_size);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_delete_1H264IceSessionJni(JNIEnv *env, jclass cls, jlong handle) {
    (void) env; (void) cls;
    delete_session(handle, KIND_VIDEO);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_H264IceSessionJni_1Connect(
        JNIEnv *env, jclass cls, jlong handle, jobject self, jstring server, jint port, jstring session_id, jint role) {
    (void) cls; (void) self;
    connect_session(env, handle, KIND_VIDEO, server, port, session_id, role);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_H264IceSessionJni_1Disconnect(JNIEnv *env, jclass cls, jlong handle, jobject self) {
    (void) env; (void) cls; (void) self;
    disconnect_session(handle, KIND_VIDEO);
}

JNIEXPORT void JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_H264IceSessionJni_1Write(JNIEnv *env, jclass cls, jlong handle, jobject self, jbyteArray buf) {
    (void) cls; (void) self;
    write_session(env, handle, KIND_VIDEO, buf);
}

JNIEXPORT jlong JNICALL Java_tw_com_garlenex_icemedia2_networkJNI_H264IceSessionJni_1Read(
        JNIEnv *env, jclass cls, jlong handle, jobject self, jbyteArray buf, jlongArray ts, jintArray nal, jintArray incomplete) {
    (void) cls; (void) self;
    return read_session(env, handle, KIND_VIDEO, buf, ts, nal, incomplete);
}
