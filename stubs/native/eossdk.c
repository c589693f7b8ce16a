/*
 * Stand-in for libEOSSDK.so, the online-services SDK's native library, which is not in this
 * repository. It implements exactly the native methods the Java code declares. Each one reports
 * what it received through android.util.Log under the tag "EOSSDKNative", so runs and tests can
 * read it. EOSLogger.Log answers false, so the Java side falls back to its own logging;
 * IsIncludeRedactEnabled answers true only when EOS_INCLUDE_REDACT=1 is set in the environment.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *format, ...)
{
    va_list args;
    va_start(args, format);
    int length = vsnprintf(NULL, 0, format, args);
    va_end(args);

    char *text = malloc(length + 1);
    va_start(args, format);
    vsnprintf(text, length + 1, format, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "EOSSDKNative");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, info, tag, message);
    free(text);
}

/* The text of a Java string or enum constant, to be released with release(). */
static const char *text_of(JNIEnv *env, jobject value, jstring *holder)
{
    if (value == NULL) {
        *holder = NULL;
        return "null";
    }
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    jmethodID to_string = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    *holder = (jstring) (*env)->CallObjectMethod(env, value, to_string);
    return (*env)->GetStringUTFChars(env, *holder, NULL);
}

static void release(JNIEnv *env, jstring holder, const char *text)
{
    if (holder != NULL) {
        (*env)->ReleaseStringUTFChars(env, holder, text);
    }
}

static const char *bool_text(jboolean value)
{
    return value ? "true" : "false";
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSSDK_auth(JNIEnv *env, jclass type, jstring code)
{
    jstring holder;
    const char *text = text_of(env, code, &holder);
    report(env, "auth(%s)", text);
    release(env, holder, text);
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLogger_Log(JNIEnv *env, jclass type, jobject category, jobject level, jstring message)
{
    jstring category_holder, level_holder, message_holder;
    const char *category_text = text_of(env, category, &category_holder);
    const char *level_text = text_of(env, level, &level_holder);
    const char *message_text = text_of(env, message, &message_holder);
    report(env, "Log(%s, %s, %s)", category_text, level_text, message_text);
    release(env, category_holder, category_text);
    release(env, level_holder, level_text);
    release(env, message_holder, message_text);
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_evrivel_mobile_eossdk_EOSLog_IsIncludeRedactEnabled(JNIEnv *env, jclass type)
{
    const char *setting = getenv("EOS_INCLUDE_REDACT");
    jboolean enabled = setting != NULL && strcmp(setting, "1") == 0;
    report(env, "IsIncludeRedactEnabled() = %s", bool_text(enabled));
    return enabled;
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_RequestReloadSocialOverlay(JNIEnv *env, jclass type)
{
    report(env, "RequestReloadSocialOverlay()");
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnBrowserStatusChange(JNIEnv *env, jclass type, jlong id_high, jlong id_low, jobject status)
{
    jstring holder;
    const char *text = text_of(env, status, &holder);
    report(env, "OnBrowserStatusChange(%lld, %lld, %s)", (long long) id_high, (long long) id_low, text);
    release(env, holder, text);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnLoadURL(JNIEnv *env, jclass type, jlong id_high, jlong id_low, jboolean success)
{
    report(env, "OnLoadURL(%lld, %lld, %s)", (long long) id_high, (long long) id_low, bool_text(success));
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnExecuteJavascriptFunction(JNIEnv *env, jclass type, jlong id_high, jlong id_low, jstring json)
{
    jstring holder;
    const char *text = text_of(env, json, &holder);
    report(env, "OnExecuteJavascriptFunction(%lld, %lld, %s)", (long long) id_high, (long long) id_low, text);
    release(env, holder, text);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSOverlay_OnEvaluateJavascriptResult(JNIEnv *env, jclass type, jlong id_high, jlong id_low, jlong id, jstring json)
{
    jstring holder;
    const char *text = text_of(env, json, &holder);
    report(env, "OnEvaluateJavascriptResult(%lld, %lld, %lld, %s)", (long long) id_high, (long long) id_low, (long long) id, text);
    release(env, holder, text);
}

JNIEXPORT void JNICALL Java_com_evrivel_mobile_eossdk_EOSWindowCallback_handleInput(JNIEnv *env, jobject callback, jint combined_key, jboolean down)
{
    report(env, "handleInput(%d, %s)", (int) combined_key, bool_text(down));
}
