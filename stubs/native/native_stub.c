/*
 * Stand-in for the vendor's native library, which can't be had. It keeps the values stored per
 * handle and key, keeps each event's params under the event's name, and prints one line for each
 * init, event, flags and risk code it takes.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct entry {
    jlong handle;
    char *key;
    char *value;
    struct entry *next;
};

static struct entry *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char *copy_string(JNIEnv *env, jstring text) {
    if (text == NULL) {
        return NULL;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return result;
}

/* Called with lock held. */
static struct entry *find(jlong handle, const char *key) {
    struct entry *e = entries;
    while (e != NULL && (e->handle != handle || strcmp(e->key, key) != 0)) {
        e = e->next;
    }
    return e;
}

static void store(jlong handle, char *key, char *value) {
    pthread_mutex_lock(&lock);
    struct entry *e = find(handle, key);
    if (e == NULL) {
        e = calloc(1, sizeof *e);
        e->handle = handle;
        e->key = key;
        e->next = entries;
        entries = e;
    } else {
        free(key);
        free(e->value);
    }
    e->value = value;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeInit_v(JNIEnv *env, jclass type, jint version, jobject context) {
    printf("native: init %d\n", version);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_eda9fef(JNIEnv *env, jclass type, jlong handle, jstring key, jstring value) {
    if (key != NULL) {
        store(handle, copy_string(env, key), copy_string(env, value));
    }
}

JNIEXPORT jstring JNICALL Java_com_dx_mobile_risk_core_NativeBridge_ef13fa9(JNIEnv *env, jclass type, jlong handle, jstring key) {
    if (key == NULL) {
        return NULL;
    }
    char *name = copy_string(env, key);
    pthread_mutex_lock(&lock);
    struct entry *e = find(handle, name);
    jstring result = e == NULL || e->value == NULL ? NULL : (*env)->NewStringUTF(env, e->value);
    pthread_mutex_unlock(&lock);
    free(name);
    return result;
}

/* The params are kept as key=value pairs joined by ','. */
JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e5ba099(JNIEnv *env, jclass type, jlong handle, jstring event, jobjectArray params, jlong time) {
    size_t size = 1, used = 0;
    char *joined = calloc(1, size);
    jsize count = params == NULL ? 0 : (*env)->GetArrayLength(env, params);
    for (jsize i = 0; i < count; i++) {
        char *part = copy_string(env, (jstring) (*env)->GetObjectArrayElement(env, params, i));
        const char *text = part == NULL ? "null" : part;
        size += strlen(text) + 1;
        joined = realloc(joined, size);
        used += sprintf(joined + used, "%s%s", i == 0 ? "" : (i % 2 ? "=" : ","), text);
        free(part);
    }
    char *name = copy_string(env, event);
    printf("native: event %s at %lld with %d params\n", name, (long long) time, (int) count);
    fflush(stdout);
    store(handle, name, joined);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e63ee40(JNIEnv *env, jclass type, jlong flags) {
    printf("native: privacy flags %lld\n", (long long) flags);
    fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_dx_mobile_risk_core_NativeBridge_e513ceb(JNIEnv *env, jclass type, jint kind, jint code, jstring message) {
    char *text = copy_string(env, message);
    printf("native: risk code %d/%d %s\n", kind, code, text == NULL ? "null" : text);
    fflush(stdout);
    free(text);
}
