/*
 * Stand-in for the native encoder library "jxenc1.0" that JxEncode loads: only the members the app
 * calls, written on Debian's libjpeg. jxStartEncode encodes one frame of RGBA pixels to a JPEG and
 * sends it to the display with one UsbHelper().bulkTransfer call; JpegEncode encodes without
 * sending and keeps a message that JxGetMessage hands back.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <jpeglib.h>

#define JXENC_VERSION 10
#define JPEG_QUALITY 85
#define BULK_TIMEOUT_MS 1000

static char message[256] = "";

/* Encodes height rows of width RGBA pixels, pitch pixels apart, into a malloc'd JPEG. */
static unsigned long encode(const unsigned char *pixels, int width, int height, int pitch,
                            unsigned char **jpeg) {
    struct jpeg_compress_struct cinfo;
    struct jpeg_error_mgr jerr;
    unsigned long size = 0;
    *jpeg = NULL;
    cinfo.err = jpeg_std_error(&jerr);
    jpeg_create_compress(&cinfo);
    jpeg_mem_dest(&cinfo, jpeg, &size);
    cinfo.image_width = width;
    cinfo.image_height = height;
    cinfo.input_components = 4;
    cinfo.in_color_space = JCS_EXT_RGBA;
    jpeg_set_defaults(&cinfo);
    jpeg_set_quality(&cinfo, JPEG_QUALITY, TRUE);
    jpeg_start_compress(&cinfo, TRUE);
    while (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = (JSAMPROW) (pixels + (size_t) cinfo.next_scanline * pitch * 4);
        jpeg_write_scanlines(&cinfo, &row, 1);
    }
    jpeg_finish_compress(&cinfo);
    jpeg_destroy_compress(&cinfo);
    return size;
}

/* Checks the buffer and sizes, encodes, and keeps the message; returns 0 when nothing was encoded. */
static unsigned long encode_buffer(JNIEnv *env, jobject buffer, jint width, jint height, jint pitch,
                                   unsigned char **jpeg) {
    const unsigned char *pixels = (*env)->GetDirectBufferAddress(env, buffer);
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    *jpeg = NULL;
    if (pixels == NULL || width <= 0 || height <= 0 || pitch < width
        || capacity < ((jlong) (height - 1) * pitch + width) * 4) {
        snprintf(message, sizeof message, "JpegEncode failed: %dx%d, pitch %d, buffer %lld bytes",
                 width, height, pitch, (long long) capacity);
        return 0;
    }
    unsigned long size = encode(pixels, width, height, pitch, jpeg);
    snprintf(message, sizeof message, "JpegEncode: %dx%d, %lu bytes", width, height, size);
    return size;
}

JNIEXPORT jint JNICALL Java_com_GaldeVia_usbdisplay_JxEncode_jxInit(JNIEnv *env, jobject thiz) {
    message[0] = '\0';
    return 0;
}

JNIEXPORT jint JNICALL Java_com_GaldeVia_usbdisplay_JxEncode_jxVersion(JNIEnv *env, jobject thiz) {
    return JXENC_VERSION;
}

JNIEXPORT void JNICALL Java_com_GaldeVia_usbdisplay_JxEncode_JpegEncode(
        JNIEnv *env, jobject thiz, jobject buffer, jint width, jint height) {
    unsigned char *jpeg;
    encode_buffer(env, buffer, width, height, width, &jpeg);
    free(jpeg);
}

JNIEXPORT void JNICALL Java_com_GaldeVia_usbdisplay_JxEncode_jxStartEncode(
        JNIEnv *env, jobject thiz, jobject buffer, jint width, jint height, jint pitch, jint rotate) {
    unsigned char *jpeg;
    unsigned long size = encode_buffer(env, buffer, width, height, pitch, &jpeg);
    if (size > 0) {
        jclass helperClass = (*env)->FindClass(env, "com/GaldeVia/usbdisplay/UsbHelper");
        jmethodID init = (*env)->GetMethodID(env, helperClass, "<init>", "()V");
        jmethodID bulkTransfer = (*env)->GetMethodID(env, helperClass, "bulkTransfer", "([BII)I");
        jobject helper = (*env)->NewObject(env, helperClass, init);
        jbyteArray data = (*env)->NewByteArray(env, (jsize) size);
        (*env)->SetByteArrayRegion(env, data, 0, (jsize) size, (const jbyte *) jpeg);
        (*env)->CallIntMethod(env, helper, bulkTransfer, data, (jint) size, BULK_TIMEOUT_MS);
        (*env)->DeleteLocalRef(env, data);
        (*env)->DeleteLocalRef(env, helper);
        (*env)->DeleteLocalRef(env, helperClass);
    }
    free(jpeg);
}

JNIEXPORT jint JNICALL Java_com_GaldeVia_usbdisplay_JxEncode_JxGetMessage(
        JNIEnv *env, jobject thiz, jcharArray out) {
    jchar chars[sizeof message];
    jsize count = (jsize) strlen(message);
    if (count > (*env)->GetArrayLength(env, out)) count = (*env)->GetArrayLength(env, out);
    for (jsize i = 0; i < count; i++) chars[i] = (unsigned char) message[i];
    (*env)->SetCharArrayRegion(env, out, 0, count, chars);
    return count;
}
