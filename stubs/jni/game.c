/*
 * Stand-in for the native engine libgame (the cocos2d-x game engine, which is not rebuilt here).
 * It implements every native method the Java calls. Each call writes one line naming the
 * call and its arguments to stderr (stdout belongs to the test runner) and keeps it in a record
 * that tests read. The text-input calls keep a real text buffer; the rest return 0, false or null.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *record;
static size_t record_len;
static char text[1024];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void called(const char *fmt, ...)
{
    char line[8192];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    fprintf(stderr, "engine: %s\n", line);
    size_t n = strlen(line);
    pthread_mutex_lock(&lock);
    record = realloc(record, record_len + n + 2);
    memcpy(record + record_len, line, n);
    record_len += n + 1;
    record[record_len - 1] = '\n';
    record[record_len] = 0;
    pthread_mutex_unlock(&lock);
}

/* Converts Java strings and arrays to printable text; each result is freed by the caller. */
static char *str(JNIEnv *env, jstring s)
{
    if (s == NULL)
        return strdup("null");
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static char *hex(JNIEnv *env, jbyteArray a)
{
    if (a == NULL)
        return strdup("null");
    jsize n = (*env)->GetArrayLength(env, a);
    char *out = malloc(2 * n + 1);
    jbyte *bytes = (*env)->GetByteArrayElements(env, a, NULL);
    for (jsize i = 0; i < n; i++)
        sprintf(out + 2 * i, "%02x", (unsigned char) bytes[i]);
    out[2 * n] = 0;
    (*env)->ReleaseByteArrayElements(env, a, bytes, JNI_ABORT);
    return out;
}

static char *touches(JNIEnv *env, jintArray ids, jfloatArray xs, jfloatArray ys)
{
    jsize n = (*env)->GetArrayLength(env, ids);
    char *out = malloc(64 * n + 1);
    jint *i = (*env)->GetIntArrayElements(env, ids, NULL);
    jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
    jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
    out[0] = 0;
    for (jsize k = 0; k < n; k++)
        sprintf(out + strlen(out), "%s%d:%g:%g", k ? " " : "", i[k], x[k], y[k]);
    (*env)->ReleaseIntArrayElements(env, ids, i, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
    return out;
}

#define BOOL(b) ((b) ? "true" : "false")
#define CLASS_VOID(cls, name) \
    JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c) { called(#name "()"); }
#define CLASS_STRING(cls, name) \
    JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jstring s) \
    { char *a = str(env, s); called(#name "(%s)", a); free(a); }
#define CLASS_BOOL(cls, name) \
    JNIEXPORT void JNICALL Java_##cls##_##name(JNIEnv *env, jclass c, jboolean b) { called(#name "(%s)", BOOL(b)); }

/* org.cocos2dx.lib.Cocos2dxRenderer */
#define RENDERER_TOUCH(name) \
    JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_##name(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) \
    { called(#name "(%d, %g, %g)", id, x, y); }
#define RENDERER_TOUCHES(name) \
    JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_##name(JNIEnv *env, jclass c, jintArray i, jfloatArray x, jfloatArray y) \
    { char *a = touches(env, i, x, y); called(#name "(%s)", a); free(a); }
#define RENDERER_SIZE(name) \
    JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_##name(JNIEnv *env, jclass c, jint w, jint h) \
    { called(#name "(%d, %d)", w, h); }

RENDERER_TOUCH(nativeTouchesBegin)
RENDERER_TOUCH(nativeTouchesEnd)
RENDERER_TOUCHES(nativeTouchesMove)
RENDERER_TOUCHES(nativeTouchesCancel)
RENDERER_SIZE(nativeInit)
RENDERER_SIZE(nativeResize)
CLASS_VOID(org_cocos2dx_lib_Cocos2dxRenderer, nativeRender)
CLASS_VOID(org_cocos2dx_lib_Cocos2dxRenderer, nativeOnPause)
CLASS_VOID(org_cocos2dx_lib_Cocos2dxRenderer, nativeOnResume)

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeKeyDown(JNIEnv *env, jclass c, jint keyCode)
{
    called("nativeKeyDown(%d)", keyCode);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeInsertText(JNIEnv *env, jclass c, jstring s)
{
    char *a = str(env, s);
    called("nativeInsertText(%s)", a);
    strncat(text, a, sizeof text - strlen(text) - 1);
    free(a);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeDeleteBackward(JNIEnv *env, jclass c)
{
    called("nativeDeleteBackward()");
    size_t n = strlen(text);
    /* removes the last UTF-8 character: its continuation bytes, then its first byte */
    while (n > 0 && (text[n - 1] & 0xC0) == 0x80)
        n--;
    if (n > 0)
        n--;
    text[n] = 0;
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_Cocos2dxRenderer_nativeGetContentText(JNIEnv *env, jclass c)
{
    called("nativeGetContentText() = %s", text);
    return (*env)->NewStringUTF(env, text);
}

/* org.cocos2dx.lib.Cocos2dxActivity */
CLASS_STRING(org_cocos2dx_lib_Cocos2dxActivity, nativeSetApkPath)

/* com.talrira.game.MainActivity */
CLASS_STRING(com_talrira_game_MainActivity, returnAssetDownloadResult)
CLASS_STRING(com_talrira_game_MainActivity, returnFileDownloadResult)
CLASS_STRING(com_talrira_game_MainActivity, returnPopupOfferJson)
CLASS_STRING(com_talrira_game_MainActivity, returnWeekChallengesJson)
CLASS_STRING(com_talrira_game_MainActivity, returnWeekChallengeJson)
CLASS_STRING(com_talrira_game_MainActivity, clearStoreItems)
CLASS_STRING(com_talrira_game_MainActivity, setServerTime)
CLASS_VOID(com_talrira_game_MainActivity, startPopupOfferHandler)
CLASS_VOID(com_talrira_game_MainActivity, userHasGivenConsentForTargetedAds)
CLASS_VOID(com_talrira_game_MainActivity, userHasNotGivenConsentForTargetedAds)
CLASS_VOID(com_talrira_game_MainActivity, setCustomRewardVideoAdCompleted)
CLASS_BOOL(com_talrira_game_MainActivity, setPromoClosed)
CLASS_BOOL(com_talrira_game_MainActivity, closeWithEulaDecline)
CLASS_BOOL(com_talrira_game_MainActivity, eulaHasBeenAccepted)

JNIEXPORT jboolean JNICALL Java_com_talrira_game_MainActivity_isTestingMode(JNIEnv *env, jclass c)
{
    called("isTestingMode()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_talrira_game_MainActivity_onControllerKeyEvent(JNIEnv *env, jclass c, jint key, jboolean down)
{
    called("onControllerKeyEvent(%d, %s)", key, BOOL(down));
}

JNIEXPORT void JNICALL Java_com_talrira_game_MainActivity_onControllerConnectionEvent(JNIEnv *env, jclass c, jboolean connected, jint type)
{
    called("onControllerConnectionEvent(%s, %d)", BOOL(connected), type);
}

JNIEXPORT void JNICALL Java_com_talrira_game_MainActivity_setInAppItem(JNIEnv *env, jclass c, jstring id, jstring name,
        jstring description, jstring price, jstring image, jboolean consumable, jboolean visible, jboolean isNew,
        jboolean featured, jint sortId)
{
    char *a = str(env, id), *b = str(env, name), *d = str(env, description), *p = str(env, price), *i = str(env, image);
    called("setInAppItem(%s, %s, %s, %s, %s, %s, %s, %s, %s, %d)", a, b, d, p, i, BOOL(consumable), BOOL(visible),
           BOOL(isNew), BOOL(featured), sortId);
    free(a); free(b); free(d); free(p); free(i);
}

JNIEXPORT void JNICALL Java_com_talrira_game_MainActivity_setInAppItemPrice(JNIEnv *env, jclass c, jstring id, jstring price)
{
    char *a = str(env, id), *p = str(env, price);
    called("setInAppItemPrice(%s, %s)", a, p);
    free(a); free(p);
}

/* com.talrira.utils.CloudHelper */
CLASS_BOOL(com_talrira_utils_CloudHelper, nativeOnSignInCompleted)

JNIEXPORT void JNICALL Java_com_talrira_utils_CloudHelper_nativeOnDeviceDataLoaded(JNIEnv *env, jclass c, jstring uuid,
        jbyteArray data, jbyteArray optionalData)
{
    char *u = str(env, uuid), *d = hex(env, data), *o = hex(env, optionalData);
    called("nativeOnDeviceDataLoaded(%s, %s, %s)", u, d, o);
    free(u); free(d); free(o);
}

/* The tests' reader of the record (com.talrira.game.Game, test side). */
JNIEXPORT jstring JNICALL Java_com_talrira_game_Game_engineCalls(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    jstring calls = (*env)->NewStringUTF(env, record ? record : "");
    pthread_mutex_unlock(&lock);
    return calls;
}

JNIEXPORT void JNICALL Java_com_talrira_game_Game_clearEngineCalls(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    record_len = 0;
    if (record)
        record[0] = 0;
    pthread_mutex_unlock(&lock);
}
