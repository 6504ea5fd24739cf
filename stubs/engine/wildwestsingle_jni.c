/*
 * Stand-in for the native engine libwildwestsingle_jni (the real one is a whole pinball engine
 * and renderer, not rebuilt here). It implements every native method that the Java shell
 * declares, reports each call with its arguments through android.util.Log under the tag "engine"
 * (never stdout), and plays an engine's life plainly: while loading, jniGameState answers 1 and
 * each frame reports rising progress through AllPinballApplication.uiReadynessProgress until 1.0;
 * then the state is 0 and frames return 1. jniHardButtonBack makes it quit: jniIsExiting turns
 * true and the next frame returns 0. jniDestroy ends it too.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LOADING_STEPS 10

static volatile int sLoadingStep = 0;
static volatile int sExiting = 0;
static volatile int sLastState = -1;
static volatile int sLastExiting = -1;

static void elog(JNIEnv *env, const char *fmt, ...)
{
    char buf[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof(buf), fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf ("null" for null). */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf;
}

#define APP(name) Java_com_welvenex_allpinball_AllPinballApplication_##name
#define RENDERER(name) Java_com_welvenex_allpinball_AllPinballGLRenderer_##name

JNIEXPORT jstring JNICALL APP(jniInit)(JNIEnv *env, jobject self, jobjectArray info)
{
    char all[3072] = "";
    char item[512];
    jsize n = info != NULL ? (*env)->GetArrayLength(env, info) : 0;
    for (jsize k = 0; k < n; k++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, info, k);
        strncat(all, k == 0 ? "" : " | ", sizeof(all) - strlen(all) - 1);
        strncat(all, str(env, s, item, sizeof(item)), sizeof(all) - strlen(all) - 1);
        (*env)->DeleteLocalRef(env, s);
    }
    sLoadingStep = 0;
    sExiting = 0;
    sLastState = -1;
    sLastExiting = -1;
    elog(env, "jniInit(%s)", all);
    return (*env)->NewStringUTF(env, "engine stand-in");
}

JNIEXPORT void JNICALL APP(jniDestroy)(JNIEnv *env, jobject self)
{
    sExiting = 1;
    elog(env, "jniDestroy()");
}

JNIEXPORT jint JNICALL APP(jniGameState)(JNIEnv *env, jobject self)
{
    int state = sLoadingStep < LOADING_STEPS ? 1 : 0;
    /* polled every 100 ms: reported when the answer changes */
    if (state != sLastState) {
        sLastState = state;
        elog(env, "jniGameState() = %d", state);
    }
    return state;
}

JNIEXPORT jboolean JNICALL APP(jniIsExiting)(JNIEnv *env, jobject self)
{
    int exiting = sExiting;
    if (exiting != sLastExiting) {
        sLastExiting = exiting;
        elog(env, "jniIsExiting() = %s", exiting ? "true" : "false");
    }
    return exiting ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL APP(jniHardButtonBack)(JNIEnv *env, jobject self)
{
    sExiting = 1;
    elog(env, "jniHardButtonBack()");
}

JNIEXPORT void JNICALL APP(jniHardButtonMenu)(JNIEnv *env, jobject self)
{
    elog(env, "jniHardButtonMenu()");
}

JNIEXPORT void JNICALL APP(jniHardButtonHome)(JNIEnv *env, jobject self)
{
    elog(env, "jniHardButtonHome()");
}

JNIEXPORT void JNICALL APP(jniSendCrashReport)(JNIEnv *env, jobject self, jstring log)
{
    char buf[3500];
    elog(env, "jniSendCrashReport(%s)", str(env, log, buf, sizeof(buf)));
}

JNIEXPORT void JNICALL APP(jniKeyInput)(JNIEnv *env, jobject self, jint unicodeChar, jint keyCode, jboolean shift)
{
    elog(env, "jniKeyInput(%d, %d, %s)", unicodeChar, keyCode, shift ? "true" : "false");
}

JNIEXPORT void JNICALL APP(jniPause)(JNIEnv *env, jobject self)
{
    elog(env, "jniPause()");
}

JNIEXPORT void JNICALL APP(jniResume)(JNIEnv *env, jobject self)
{
    elog(env, "jniResume()");
}

JNIEXPORT void JNICALL RENDERER(jniOnSurfaceCreated)(JNIEnv *env, jobject self, jboolean useES20,
        jboolean licenseGenuine, jint width, jint height, jfloat dpi)
{
    elog(env, "jniOnSurfaceCreated(%s, %s, %d, %d, %.1f)", useES20 ? "true" : "false",
            licenseGenuine ? "true" : "false", width, height, dpi);
}

JNIEXPORT void JNICALL RENDERER(jniOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height, jfloat dpi)
{
    elog(env, "jniOnSurfaceChanged(%d, %d, %.1f)", width, height, dpi);
}

JNIEXPORT jint JNICALL RENDERER(jniOnDrawFrame)(JNIEnv *env, jobject self, jfloat delta)
{
    elog(env, "jniOnDrawFrame(%.3f)", delta);
    if (sExiting)
        return 0;
    if (sLoadingStep < LOADING_STEPS) {
        sLoadingStep++;
        jclass app = (*env)->FindClass(env, "com/welvenex/allpinball/AllPinballApplication");
        jmethodID progress = (*env)->GetStaticMethodID(env, app, "uiReadynessProgress", "(F)V");
        (*env)->CallStaticVoidMethod(env, app, progress, (jfloat)sLoadingStep / LOADING_STEPS);
        (*env)->DeleteLocalRef(env, app);
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballOrientationListener_jniOrientationChanged(
        JNIEnv *env, jobject self, jint orientation)
{
    elog(env, "jniOrientationChanged(%d)", orientation);
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballTouchListener_jniPushTouchEvt(
        JNIEnv *env, jobject self, jfloat x, jfloat y, jint type, jint pointer)
{
    elog(env, "jniPushTouchEvt(%.1f, %.1f, %d, %d)", x, y, type, pointer);
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballTouchListener_jniFlushTouchList(JNIEnv *env, jobject self)
{
    elog(env, "jniFlushTouchList()");
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballAccelerometerSensorEventListener_jniAccelerometerChanged(
        JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    elog(env, "jniAccelerometerChanged(%.2f, %.2f, %.2f)", x, y, z);
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballGameServer_jniGameServerRespond(
        JNIEnv *env, jobject self, jstring json)
{
    char buf[3500];
    elog(env, "jniGameServerRespond(%s)", str(env, json, buf, sizeof(buf)));
}
