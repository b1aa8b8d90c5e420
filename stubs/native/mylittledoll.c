/*
 * Stand-in for the game's native library (the Cocos2d-x C++ game is not part of this project;
 * see README). It defines every `native` method of the Java side; each call is logged through
 * android.util.Log with the tag "native" as "<Class>.<method>(<args>)" and returns a plain value.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void logcall(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) { (*env)->ExceptionClear(env); return; }
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "native");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

/* Appends one argument to buf after a comma: strings as they are, null as "null". */
static void arg_str(JNIEnv *env, char *buf, size_t size, jstring s) {
    strncat(buf, ",", size - strlen(buf) - 1);
    if (s == NULL) { strncat(buf, "null", size - strlen(buf) - 1); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    strncat(buf, c, size - strlen(buf) - 1);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void arg_int(char *buf, size_t size, long v) {
    char n[32];
    snprintf(n, sizeof n, ",%ld", v);
    strncat(buf, n, size - strlen(buf) - 1);
}

static void arg_bool(char *buf, size_t size, jboolean v) {
    strncat(buf, ",", size - strlen(buf) - 1);
    strncat(buf, v ? "true" : "false", size - strlen(buf) - 1);
}

/* Each argument is appended with a leading comma (so empty strings keep their place); drops the first one. */
static void first_arg(char *buf) {
    char *p = strchr(buf, '(');
    if (p[1] == ',') memmove(p + 1, p + 2, strlen(p + 2) + 1);
}

#define BUF 65536
#define BEGIN(name) char buf[BUF]; snprintf(buf, BUF, "%s(", name)
#define END() first_arg(buf); strncat(buf, ")", BUF - strlen(buf) - 1); logcall(env, buf)

/* jp.elbeza.mylittledoll.jni.JNIInterface */
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeSetSystemInformation(JNIEnv *env, jclass c, jstring a) {
    BEGIN("JNIInterface.nativeSetSystemInformation"); arg_str(env, buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeAppWillEnterForeground(JNIEnv *env, jclass c) {
    BEGIN("JNIInterface.nativeAppWillEnterForeground"); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeAppDidEnterBackground(JNIEnv *env, jclass c) {
    BEGIN("JNIInterface.nativeAppDidEnterBackground"); END();
}
JNIEXPORT jboolean JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeProcessUrlScheme(JNIEnv *env, jclass c, jstring a) {
    BEGIN("JNIInterface.nativeProcessUrlScheme"); arg_str(env, buf, BUF, a); END();
    return JNI_TRUE;
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeCallWebStatusHandler(JNIEnv *env, jclass c, jint a) {
    BEGIN("JNIInterface.nativeCallWebStatusHandler"); arg_int(buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeCallWithURLString(JNIEnv *env, jclass c, jstring a) {
    BEGIN("JNIInterface.nativeCallWithURLString"); arg_str(env, buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeOnLowMemory(JNIEnv *env, jclass c) {
    BEGIN("JNIInterface.nativeOnLowMemory"); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_jni_JNIInterface_nativeCompletedLoadAdvertisingId(JNIEnv *env, jclass c, jstring a) {
    BEGIN("JNIInterface.nativeCompletedLoadAdvertisingId"); arg_str(env, buf, BUF, a); END();
}

/* jp.elbeza.mylittledoll.BillingService */
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_BillingService_nativeResponseProductList(JNIEnv *env, jclass c, jboolean ok, jstring a) {
    BEGIN("BillingService.nativeResponseProductList"); arg_bool(buf, BUF, ok); arg_str(env, buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_BillingService_nativeResponseBuyProduct(JNIEnv *env, jclass c, jboolean ok, jstring a, jstring b) {
    BEGIN("BillingService.nativeResponseBuyProduct"); arg_bool(buf, BUF, ok); arg_str(env, buf, BUF, a); arg_str(env, buf, BUF, b); END();
}
JNIEXPORT jstring JNICALL Java_jp_elbeza_mylittledoll_BillingService_nativeLocalizedString(JNIEnv *env, jclass c, jstring a) {
    BEGIN("BillingService.nativeLocalizedString"); arg_str(env, buf, BUF, a); END();
    return a;
}

/* jp.elbeza.mylittledoll.NativeActivity */
JNIEXPORT jstring JNICALL Java_jp_elbeza_mylittledoll_NativeActivity_getLogfilePath(JNIEnv *env, jclass c) {
    BEGIN("NativeActivity.getLogfilePath"); END();
    return (*env)->NewStringUTF(env, "");
}
JNIEXPORT jstring JNICALL Java_jp_elbeza_mylittledoll_NativeActivity_getCachedMid(JNIEnv *env, jclass c) {
    BEGIN("NativeActivity.getCachedMid"); END();
    return (*env)->NewStringUTF(env, "");
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_NativeActivity_setupBreakpad(JNIEnv *env, jobject o, jstring a) {
    BEGIN("NativeActivity.setupBreakpad"); arg_str(env, buf, BUF, a); END();
}

/* jp.elbeza.mylittledoll.NotificationService */
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_NotificationService_setDeviceToken(JNIEnv *env, jclass c, jstring a) {
    BEGIN("NotificationService.setDeviceToken"); arg_str(env, buf, BUF, a); END();
}

/* jp.elbeza.mylittledoll.DeviceService */
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_DeviceService_nativeOpenURL(JNIEnv *env, jclass c, jstring a) {
    BEGIN("DeviceService.nativeOpenURL"); arg_str(env, buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_DeviceService_nativeCompletedShare(JNIEnv *env, jclass c, jint a) {
    BEGIN("DeviceService.nativeCompletedShare"); arg_int(buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_mylittledoll_DeviceService_pushedNotification(JNIEnv *env, jclass c, jstring a, jboolean b) {
    BEGIN("DeviceService.pushedNotification"); arg_str(env, buf, BUF, a); arg_bool(buf, BUF, b); END();
}

/* com.elbeza.loginsupport.CLSLoginManager */
JNIEXPORT void JNICALL Java_com_elbeza_loginsupport_CLSLoginManager_nativeFinishLoginWithIDAndToken(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e) {
    BEGIN("CLSLoginManager.nativeFinishLoginWithIDAndToken");
    arg_str(env, buf, BUF, a); arg_str(env, buf, BUF, b); arg_str(env, buf, BUF, d); arg_str(env, buf, BUF, e); END();
}
JNIEXPORT void JNICALL Java_com_elbeza_loginsupport_CLSLoginManager_nativeFinishLoginGoogle(JNIEnv *env, jclass c, jstring a, jstring b, jstring d, jstring e, jstring f) {
    BEGIN("CLSLoginManager.nativeFinishLoginGoogle");
    arg_str(env, buf, BUF, a); arg_str(env, buf, BUF, b); arg_str(env, buf, BUF, d); arg_str(env, buf, BUF, e); arg_str(env, buf, BUF, f); END();
}
JNIEXPORT void JNICALL Java_com_elbeza_loginsupport_CLSLoginManager_nativeFinishLogoutToLINE(JNIEnv *env, jclass c, jboolean a) {
    BEGIN("CLSLoginManager.nativeFinishLogoutToLINE"); arg_bool(buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_com_elbeza_loginsupport_CLSLoginManager_nativeFinishCheckFriendShipLINE(JNIEnv *env, jclass c, jboolean a) {
    BEGIN("CLSLoginManager.nativeFinishCheckFriendShipLINE"); arg_bool(buf, BUF, a); END();
}

/* jp.elbeza.cap.CapSDK */
JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeInitializeOnIntialized(JNIEnv *env, jclass c, jboolean a) {
    BEGIN("CapSDK.nativeInitializeOnIntialized"); arg_bool(buf, BUF, a); END();
}
JNIEXPORT void JNICALL Java_jp_elbeza_cap_CapSDK_nativeContentViewOnContentDismissed(JNIEnv *env, jclass c, jstring a, jint b) {
    BEGIN("CapSDK.nativeContentViewOnContentDismissed"); arg_str(env, buf, BUF, a); arg_int(buf, BUF, b); END();
}
