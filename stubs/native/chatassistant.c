/*
 * Stand-in for the app's native key library "chatassistant", which is not available: it
 * provides only the members the app calls (Keys.nativeSetup and Keys.getAuthHeader).
 *
 * The auth header is "MA1 " followed by the 64-bit FNV-1a digest, as 16 lowercase hex digits,
 * of the UTF-8 bytes of method "\n" path "\n" requestBody "\n" date. A null string counts as
 * empty. The stand-in backend (stubs/backend) recomputes the same digest to check each POST.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define FNV_OFFSET_BASIS 0xcbf29ce484222325ULL
#define FNV_PRIME 0x100000001b3ULL

static uint64_t fnv_bytes(uint64_t hash, const unsigned char *bytes, jsize len) {
    for (jsize i = 0; i < len; i++) {
        hash ^= bytes[i];
        hash *= FNV_PRIME;
    }
    return hash;
}

/* Hashes the UTF-8 bytes of a Java string, taken through String.getBytes("UTF-8"). */
static uint64_t fnv_string(JNIEnv *env, uint64_t hash, jstring str) {
    if (str == NULL) {
        return hash;
    }
    jclass stringClass = (*env)->GetObjectClass(env, str);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, str, getBytes, charset);
    jsize len = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    hash = fnv_bytes(hash, (const unsigned char *) bytes, len);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, stringClass);
    return hash;
}

JNIEXPORT void JNICALL
Java_chat_myassistant_external_Keys_nativeSetup(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID field = (*env)->GetFieldID(env, cls, "keysContext", "J");
    (*env)->SetLongField(env, thiz, field, (jlong) FNV_OFFSET_BASIS);
}

JNIEXPORT jstring JNICALL
Java_chat_myassistant_external_Keys_getAuthHeader(JNIEnv *env, jobject thiz, jstring method,
                                                  jstring path, jstring requestBody, jstring date) {
    const unsigned char newline = '\n';
    uint64_t hash = FNV_OFFSET_BASIS;
    hash = fnv_string(env, hash, method);
    hash = fnv_bytes(hash, &newline, 1);
    hash = fnv_string(env, hash, path);
    hash = fnv_bytes(hash, &newline, 1);
    hash = fnv_string(env, hash, requestBody);
    hash = fnv_bytes(hash, &newline, 1);
    hash = fnv_string(env, hash, date);

    char header[24];
    snprintf(header, sizeof(header), "MA1 %016llx", (unsigned long long) hash);
    return (*env)->NewStringUTF(env, header);
}
