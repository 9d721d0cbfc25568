/*
 * STAND-IN for the device's native_record library, not the real encoder. The real one drives a
 * hardware video encoder opened on a GPU context (cuCtx), which no machine here has. This plain
 * stand-in does no compression: each frame's plane bytes become one "encoded" buffer that goes
 * back to AvcHevcEncoder through onNativeEncodedBuffer, so the recorder's native path runs.
 * Built by the Maven build with gcc into target/native/libnative_record.so.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define BUFFER_FLAG_KEY_FRAME 1

typedef struct {
    jint width;
    jint height;
    jint fps;
} NativeEncoder;

JNIEXPORT jlong JNICALL
Java_com_android_streamingengine_StreamManager_AvcHevcEncoder_nativeInitVideoEncoder(
        JNIEnv *env, jobject thiz, jlong cuCtx, jint width, jint height, jint fps, jint bitrate) {
    NativeEncoder *encoder = calloc(1, sizeof(NativeEncoder));
    if (encoder == NULL) {
        return 0;
    }
    encoder->width = width;
    encoder->height = height;
    encoder->fps = fps;
    return (jlong) (intptr_t) encoder;
}

/* A start code, then the width and height as 16-bit big-endian values. */
JNIEXPORT jbyteArray JNICALL
Java_com_android_streamingengine_StreamManager_AvcHevcEncoder_nativeGetVideoExtradata(
        JNIEnv *env, jobject thiz, jlong handle) {
    NativeEncoder *encoder = (NativeEncoder *) (intptr_t) handle;
    if (encoder == NULL) {
        return NULL;
    }
    jbyte extradata[8] = {0, 0, 0, 1,
                          (jbyte) (encoder->width >> 8), (jbyte) encoder->width,
                          (jbyte) (encoder->height >> 8), (jbyte) encoder->height};
    jbyteArray result = (*env)->NewByteArray(env, sizeof(extradata));
    if (result != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, sizeof(extradata), extradata);
    }
    return result;
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_StreamManager_AvcHevcEncoder_nativeEncodeVideoFrame(
        JNIEnv *env, jobject thiz, jlong handle, jobject frame, jlong ptsUs) {
    if (handle == 0 || frame == NULL) {
        return;
    }
    jclass frameClass = (*env)->GetObjectClass(env, frame);
    jmethodID getNumberOfPlanes = (*env)->GetMethodID(env, frameClass, "getNumberOfPlanes", "()I");
    jmethodID getPlaneData = (*env)->GetMethodID(env, frameClass, "getPlaneData", "(I)Ljava/nio/ByteBuffer;");
    jint planes = (*env)->CallIntMethod(env, frame, getNumberOfPlanes);

    jobject planeBuffers[4] = {NULL, NULL, NULL, NULL};
    jlong total = 0;
    for (jint i = 0; i < planes && i < 4; i++) {
        planeBuffers[i] = (*env)->CallObjectMethod(env, frame, getPlaneData, i);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
        if (planeBuffers[i] != NULL && (*env)->GetDirectBufferAddress(env, planeBuffers[i]) != NULL) {
            total += (*env)->GetDirectBufferCapacity(env, planeBuffers[i]);
        }
    }
    if (total <= 0) {
        return;
    }

    uint8_t *data = malloc((size_t) total);
    if (data == NULL) {
        return;
    }
    jlong offset = 0;
    for (jint i = 0; i < planes && i < 4; i++) {
        void *address = planeBuffers[i] == NULL ? NULL : (*env)->GetDirectBufferAddress(env, planeBuffers[i]);
        if (address != NULL) {
            jlong size = (*env)->GetDirectBufferCapacity(env, planeBuffers[i]);
            memcpy(data + offset, address, (size_t) size);
            offset += size;
        }
    }

    jobject byteBuffer = (*env)->NewDirectByteBuffer(env, data, total);
    jclass bufferClass = (*env)->FindClass(env, "com/android/streamingengine/StreamManager/EncodedBuffer");
    jmethodID constructor = (*env)->GetMethodID(env, bufferClass, "<init>", "(Ljava/nio/ByteBuffer;JIII)V");
    jobject encoded = (*env)->NewObject(env, bufferClass, constructor, byteBuffer, ptsUs,
                                        (jint) 1, (jint) 1000000, (jint) BUFFER_FLAG_KEY_FRAME);
    if (encoded == NULL) {
        free(data);
        return;
    }
    jclass encoderClass = (*env)->GetObjectClass(env, thiz);
    jmethodID onEncoded = (*env)->GetMethodID(env, encoderClass, "onNativeEncodedBuffer",
                                              "(Lcom/android/streamingengine/StreamManager/EncodedBuffer;)V");
    (*env)->CallVoidMethod(env, thiz, onEncoded, encoded);
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_StreamManager_AvcHevcEncoder_nativeCloseVideoEncoder(
        JNIEnv *env, jobject thiz, jlong handle) {
    free((NativeEncoder *) (intptr_t) handle);
    jclass encoderClass = (*env)->GetObjectClass(env, thiz);
    jmethodID onCloseDone = (*env)->GetMethodID(env, encoderClass, "onNativeCloseDone", "()V");
    (*env)->CallVoidMethod(env, thiz, onCloseDone);
}

JNIEXPORT void JNICALL
Java_com_android_streamingengine_StreamManager_AvcHevcEncoder_freeNativeBuffer(
        JNIEnv *env, jclass clazz, jobject buffer) {
    if (buffer != NULL) {
        free((*env)->GetDirectBufferAddress(env, buffer));
    }
}
