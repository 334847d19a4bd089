/*
 * Stand-in for the native driver library libAndroidDLM.so, which is outside code that can't be
 * had here. It implements the natives of com.valrara.manager.NativeDriver and calls
 * NativeDriverListener back as the driver does: each DisplayLink USB device handed to it gets an
 * encoder with one monitor of one mode, and frames posted for that encoder are checked and counted.
 * It drives no hardware. Log lines and sleep / wake events go to driver.log in the data folder.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MAX_ENCODERS 16
#define NAME_LENGTH 256
#define DISPLAYLINK_VENDOR_ID 0x17E9
#define MONITOR_WIDTH 640
#define MONITOR_HEIGHT 480

#define ERROR_BAD_ARGUMENT -1
#define ERROR_NO_ENCODER -2
#define ERROR_NOT_DISPLAYLINK -3
#define ERROR_MODE_NOT_SET -4
#define ERROR_BAD_BUFFER -5

typedef struct {
    int used;
    char name[NAME_LENGTH];
    jlong encoder;
    int width;
    int height;
    int rowStride;
    int modeSet;
    long frames;
} Encoder;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject listener = NULL;
static char logPath[NAME_LENGTH + 16];
static Encoder encoders[MAX_ENCODERS];
static jlong nextEncoder = 1;

static void appendLine(const char *line) {
    pthread_mutex_lock(&lock);
    FILE *file = (listener != NULL) ? fopen(logPath, "a") : NULL;
    if (file != NULL) {
        fprintf(file, "%s\n", line);
        fclose(file);
    }
    pthread_mutex_unlock(&lock);
}

static void callListener(JNIEnv *env, const char *method, const char *signature, ...) {
    if (listener == NULL) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, listener);
    jmethodID id = (*env)->GetMethodID(env, cls, method, signature);
    if (id != NULL) {
        va_list args;
        va_start(args, signature);
        (*env)->CallVoidMethodV(env, listener, id, args);
        va_end(args);
    }
}

/* Caller holds the lock. */
static Encoder *findEncoder(jlong encoder) {
    for (int i = 0; i < MAX_ENCODERS; i++) {
        if (encoders[i].used && encoders[i].encoder == encoder) {
            return &encoders[i];
        }
    }
    return NULL;
}

static jobject newMonitorInfo(JNIEnv *env, const char *deviceName) {
    jclass modeClass = (*env)->FindClass(env, "com/valrara/manager/display/DisplayMode");
    jclass infoClass = (*env)->FindClass(env, "com/valrara/manager/display/MonitorInfo");
    if (modeClass == NULL || infoClass == NULL) {
        return NULL;
    }
    jobject mode = (*env)->NewObject(env, modeClass,
            (*env)->GetMethodID(env, modeClass, "<init>", "(II)V"), MONITOR_WIDTH, MONITOR_HEIGHT);
    jobjectArray modes = (*env)->NewObjectArray(env, 1, modeClass, mode);
    char description[NAME_LENGTH + 32];
    snprintf(description, sizeof(description), "Stand-in monitor on %s", deviceName);
    return (*env)->NewObject(env, infoClass, (*env)->GetMethodID(env, infoClass, "<init>",
            "([Lcom/valrara/manager/display/DisplayMode;Ljava/lang/String;Ljava/lang/String;)V"),
            modes, (*env)->NewStringUTF(env, "Stand-in Monitor"),
            (*env)->NewStringUTF(env, description));
}

JNIEXPORT jint JNICALL Java_com_valrara_manager_NativeDriver_nativeCreate(
        JNIEnv *env, jobject self, jobject newListener, jstring dataDir) {
    if (newListener == NULL || dataDir == NULL) {
        return ERROR_BAD_ARGUMENT;
    }
    const char *dir = (*env)->GetStringUTFChars(env, dataDir, NULL);
    pthread_mutex_lock(&lock);
    snprintf(logPath, sizeof(logPath), "%s/driver.log", dir);
    if (listener != NULL) {
        (*env)->DeleteGlobalRef(env, listener);
    }
    listener = (*env)->NewGlobalRef(env, newListener);
    memset(encoders, 0, sizeof(encoders));
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dataDir, dir);
    return 0;
}

JNIEXPORT void JNICALL Java_com_valrara_manager_NativeDriver_nativeDestroy(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    if (listener != NULL) {
        (*env)->DeleteGlobalRef(env, listener);
        listener = NULL;
    }
    memset(encoders, 0, sizeof(encoders));
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_valrara_manager_NativeDriver_log(
        JNIEnv *env, jobject self, jstring tag, jint priority, jstring message) {
    static const char letters[] = "??VDIWEA";
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    char line[4096];
    snprintf(line, sizeof(line), "%c %s: %s",
            (priority >= 2 && priority <= 7) ? letters[priority] : '?', t, m);
    (*env)->ReleaseStringUTFChars(env, tag, t);
    (*env)->ReleaseStringUTFChars(env, message, m);
    appendLine(line);
}

JNIEXPORT void JNICALL Java_com_valrara_manager_NativeDriver_notifyEvent(
        JNIEnv *env, jobject self, jint event) {
    appendLine(event == 0 ? "event: sleep" : event == 1 ? "event: wake" : "event: unknown");
}

JNIEXPORT jint JNICALL Java_com_valrara_manager_NativeDriver_usbDeviceAttached(
        JNIEnv *env, jobject self, jstring name, jint fd, jbyteArray descriptors, jint length) {
    jbyte device[18];
    jint result = 0;
    if (name == NULL || descriptors == NULL || length < 18
            || (*env)->GetArrayLength(env, descriptors) < 18) {
        result = ERROR_BAD_ARGUMENT;
    } else {
        (*env)->GetByteArrayRegion(env, descriptors, 0, 18, device);
        int vendor = (device[8] & 0xff) | ((device[9] & 0xff) << 8);
        if (device[0] != 18 || device[1] != 1 || vendor != DISPLAYLINK_VENDOR_ID) {
            result = ERROR_NOT_DISPLAYLINK;
        }
    }
    if (result != 0) {
        callListener(env, "onError", "(I)V", result);
        return result;
    }

    const char *deviceName = (*env)->GetStringUTFChars(env, name, NULL);
    Encoder *slot = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ENCODERS && slot == NULL; i++) {
        if (!encoders[i].used) {
            slot = &encoders[i];
            memset(slot, 0, sizeof(*slot));
            slot->used = 1;
            slot->encoder = nextEncoder++;
            snprintf(slot->name, sizeof(slot->name), "%s", deviceName);
        }
    }
    jlong encoder = (slot != NULL) ? slot->encoder : 0;
    pthread_mutex_unlock(&lock);

    if (slot == NULL) {
        result = ERROR_NO_ENCODER;
        callListener(env, "onError", "(I)V", result);
    } else {
        callListener(env, "onDisplayConnected", "(J)V", encoder);
        jobject info = newMonitorInfo(env, deviceName);
        callListener(env, "onUpdateMonitorInfo",
                "(JLcom/valrara/manager/display/MonitorInfo;)V", encoder, info);
    }
    (*env)->ReleaseStringUTFChars(env, name, deviceName);
    return result;
}

JNIEXPORT void JNICALL Java_com_valrara_manager_NativeDriver_usbDeviceDetached(
        JNIEnv *env, jobject self, jstring name) {
    const char *deviceName = (*env)->GetStringUTFChars(env, name, NULL);
    jlong encoder = 0;
    long frames = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_ENCODERS && encoder == 0; i++) {
        if (encoders[i].used && strcmp(encoders[i].name, deviceName) == 0) {
            encoder = encoders[i].encoder;
            frames = encoders[i].frames;
            encoders[i].used = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    if (encoder != 0) {
        char line[NAME_LENGTH + 64];
        snprintf(line, sizeof(line), "detached %s after %ld frames", deviceName, frames);
        appendLine(line);
        callListener(env, "onDisplayDisconnected", "(J)V", encoder);
    }
    (*env)->ReleaseStringUTFChars(env, name, deviceName);
}

JNIEXPORT void JNICALL Java_com_valrara_manager_NativeDriver_setMode(
        JNIEnv *env, jobject self, jlong encoder, jobject mode, jint rowStride, jint flags) {
    jclass modeClass = (*env)->GetObjectClass(env, mode);
    int width = (*env)->GetIntField(env, mode, (*env)->GetFieldID(env, modeClass, "width", "I"));
    int height = (*env)->GetIntField(env, mode, (*env)->GetFieldID(env, modeClass, "height", "I"));
    pthread_mutex_lock(&lock);
    Encoder *entry = findEncoder(encoder);
    if (entry != NULL) {
        entry->width = width;
        entry->height = height;
        entry->rowStride = rowStride;
        entry->modeSet = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_valrara_manager_NativeDriver_postFrame(
        JNIEnv *env, jobject self, jlong encoder, jobject frame) {
    void *address = (frame != NULL) ? (*env)->GetDirectBufferAddress(env, frame) : NULL;
    jlong capacity = (address != NULL) ? (*env)->GetDirectBufferCapacity(env, frame) : 0;
    jint result;
    pthread_mutex_lock(&lock);
    Encoder *entry = findEncoder(encoder);
    if (entry == NULL) {
        result = ERROR_NO_ENCODER;
    } else if (!entry->modeSet) {
        result = ERROR_MODE_NOT_SET;
    } else if (address == NULL || capacity < (jlong) entry->rowStride * entry->height) {
        result = ERROR_BAD_BUFFER;
    } else {
        entry->frames++;
        result = 0;
    }
    pthread_mutex_unlock(&lock);
    return result;
}
