/*
 * Stands in for the native library "common_native" that HashUtils loads: its one native,
 * getPerceptualHash, as a 64-bit average hash. The pixels are reduced to an 8x8 grid of grey
 * means, and each cell sets its bit when it is brighter than the mean of all 64 cells. The
 * result is 16 hex digits: equal pictures (and resized copies) hash equal, pictures laid out
 * differently differ; a picture of one flat colour has no brighter cell and hashes all zeros.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>

#define GRID 8

/* HashUtils.getPerceptualHash(int[] argb, int h, int w): ARGB pixels row by row. */
JNIEXPORT jstring JNICALL
Java_com_zenrivio_utils_HashUtils_getPerceptualHash(JNIEnv *env, jclass clazz, jintArray argb, jint h, jint w)
{
    uint64_t cells[GRID * GRID];
    uint64_t total = 0;
    uint64_t hash = 0;
    char hex[17];
    jint *pix;
    int cy, cx, x, y, i;

    /* The same value HashUtils.computeImageHash gives on failure. */
    if (argb == NULL || h <= 0 || w <= 0 || (*env)->GetArrayLength(env, argb) / w < h) {
        return (*env)->NewStringUTF(env, "");
    }
    pix = (*env)->GetIntArrayElements(env, argb, NULL);
    if (pix == NULL) {
        return NULL;
    }
    for (cy = 0; cy < GRID; cy++) {
        int y0 = (int) ((int64_t) cy * h / GRID);
        int y1 = (int) ((int64_t) (cy + 1) * h / GRID);
        if (y1 <= y0) {
            y1 = y0 + 1;
        }
        for (cx = 0; cx < GRID; cx++) {
            int x0 = (int) ((int64_t) cx * w / GRID);
            int x1 = (int) ((int64_t) (cx + 1) * w / GRID);
            uint64_t sum = 0;
            if (x1 <= x0) {
                x1 = x0 + 1;
            }
            for (y = y0; y < y1; y++) {
                const jint *row = pix + (size_t) y * w;
                for (x = x0; x < x1; x++) {
                    uint32_t p = (uint32_t) row[x];
                    /* ITU-R 601 luma, scaled by 1000 */
                    sum += ((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114;
                }
            }
            cells[cy * GRID + cx] = sum / ((uint64_t) (y1 - y0) * (x1 - x0));
            total += cells[cy * GRID + cx];
        }
    }
    (*env)->ReleaseIntArrayElements(env, argb, pix, JNI_ABORT);

    for (i = 0; i < GRID * GRID; i++) {
        if (cells[i] * (GRID * GRID) > total) {
            hash |= (uint64_t) 1 << (GRID * GRID - 1 - i);
        }
    }
    snprintf(hex, sizeof hex, "%08x%08x", (unsigned) (hash >> 32), (unsigned) (hash & 0xffffffffu));
    return (*env)->NewStringUTF(env, hex);
}
