/* Engine stand-in (libgame): the C++ game engine is not part of this project. Each native
 * method of GameUtilJni and MingyouPay prints "[engine] name(args)" on one line, flushed, and hands
 * the same line to stub.engine.EngineLog.record where that class is present (tests read it there).
 * GetUserToken returns the "token" of the json last passed to nativeOnSDKLogin. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <pthread.h>

static char last_token[1024];
static char line[65536];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void add(const char *s)
{
    strncat(line, s, sizeof line - strlen(line) - 1);
}

static void add_int(int v)
{
    char b[16];
    snprintf(b, sizeof b, "%d", v);
    add(b);
}

static void add_obj(JNIEnv *env, jobject o)
{
    if (o == NULL) { add("null"); return; }
    jstring s = (*env)->IsInstanceOf(env, o, (*env)->FindClass(env, "java/lang/String")) ? (jstring)o
        : (jstring)(*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "toString", "()Ljava/lang/String;"));
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    add(u);
    (*env)->ReleaseStringUTFChars(env, s, u);
}

static void record(JNIEnv *env)
{
    printf("[engine] %s\n", line);
    fflush(stdout);
    jclass log = (*env)->FindClass(env, "stub/engine/EngineLog");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    jmethodID rec = (*env)->GetStaticMethodID(env, log, "record", "(Ljava/lang/String;)V");
    jstring s = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticVoidMethod(env, log, rec, s);
}

static void end(JNIEnv *env)
{
    record(env);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onHttpBack(JNIEnv *env, jclass cls, jint id, jstring re)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onHttpBack(");
    add_int(id);
    add(", ");
    add_obj(env, re);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onHttpString(JNIEnv *env, jclass cls, jint userdata, jint ret, jstring data, jint len)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onHttpString(");
    add_int(userdata);
    add(", ");
    add_int(ret);
    add(", ");
    add_obj(env, data);
    add(", ");
    add_int(len);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onHttpDWPercent(JNIEnv *env, jclass cls, jint userdata, jint len, jint curr)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onHttpDWPercent(");
    add_int(userdata);
    add(", ");
    add_int(len);
    add(", ");
    add_int(curr);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onHttpDWResult(JNIEnv *env, jclass cls, jint userdata, jint ret, jstring url, jstring filename)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onHttpDWResult(");
    add_int(userdata);
    add(", ");
    add_int(ret);
    add(", ");
    add_obj(env, url);
    add(", ");
    add_obj(env, filename);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_SetThridLoginTag(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("SetThridLoginTag(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_screenshot(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("screenshot(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onKeyBackDown(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onKeyBackDown(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onClickAlertDialogButton(JNIEnv *env, jclass cls, jint theId, jint buttonIndex)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onClickAlertDialogButton(");
    add_int(theId);
    add(", ");
    add_int(buttonIndex);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onInputChatMessage(JNIEnv *env, jclass cls, jstring theMsg)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onInputChatMessage(");
    add_obj(env, theMsg);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onJsAlert(JNIEnv *env, jclass cls, jstring msg)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onJsAlert(");
    add_obj(env, msg);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onInputBoxOkay(JNIEnv *env, jclass cls, jstring theVal)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onInputBoxOkay(");
    add_obj(env, theVal);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_closeWebDialog(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("closeWebDialog(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_mmVideoBuyPro(JNIEnv *env, jclass cls, jint type, jint index)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("mmVideoBuyPro(");
    add_int(type);
    add(", ");
    add_int(index);
    add(")");
    end(env);
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_util_GameUtilJni_GetUserToken(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("GetUserToken(");
    add(")");
    end(env);
    return (*env)->NewStringUTF(env, last_token);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_updateSystemEvent(JNIEnv *env, jclass cls, jint msgID, jint vlaue)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("updateSystemEvent(");
    add_int(msgID);
    add(", ");
    add_int(vlaue);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_updatePhonePower(JNIEnv *env, jclass cls, jint vlaue)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("updatePhonePower(");
    add_int(vlaue);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onSetMacAdd(JNIEnv *env, jclass cls, jstring macAdd)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onSetMacAdd(");
    add_obj(env, macAdd);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onUpdateUserData(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onUpdateUserData(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_SetThridLoginAT(JNIEnv *env, jclass cls, jstring at)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("SetThridLoginAT(");
    add_obj(env, at);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_updateDownloadProgress(JNIEnv *env, jclass cls, jint thread_id, jint progress)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("updateDownloadProgress(");
    add_int(thread_id);
    add(", ");
    add_int(progress);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onSdcardOkay(JNIEnv *env, jclass cls, jint theId, jstring thefilepath, jstring thedepath)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onSdcardOkay(");
    add_int(theId);
    add(", ");
    add_obj(env, thefilepath);
    add(", ");
    add_obj(env, thedepath);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onContactsSelected(JNIEnv *env, jclass cls, jstring selected)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onContactsSelected(");
    add_obj(env, selected);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onDownloadSucc(JNIEnv *env, jclass cls, jstring mPid)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onDownloadSucc(");
    add_obj(env, mPid);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onPlatToGameEvent(JNIEnv *env, jclass cls, jint eventId)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onPlatToGameEvent(");
    add_int(eventId);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_onPlatPromptEvent(JNIEnv *env, jclass cls, jint tag, jint type, jint reason)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("onPlatPromptEvent(");
    add_int(tag);
    add(", ");
    add_int(type);
    add(", ");
    add_int(reason);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_installMsg(JNIEnv *env, jclass cls, jstring msgString)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("installMsg(");
    add_obj(env, msgString);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_shareSucc(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("shareSucc(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_PaymentSDKInitOK(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("PaymentSDKInitOK(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_respScanTwoDmnCodeUrl(JNIEnv *env, jclass cls, jstring url)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("respScanTwoDmnCodeUrl(");
    add_obj(env, url);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_SendUserData(JNIEnv *env, jclass cls, jobject userMsgList)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("SendUserData(");
    add_obj(env, userMsgList);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_closeRecommActWindow(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("closeRecommActWindow(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_requestCSoftInfo(JNIEnv *env, jclass cls, jobject softInfo)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("requestCSoftInfo(");
    add_obj(env, softInfo);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_test(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("test(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_util_GameUtilJni_testSendSMS(JNIEnv *env, jclass cls, jstring number, jstring content)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("testSendSMS(");
    add_obj(env, number);
    add(", ");
    add_obj(env, content);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeInitSDK(JNIEnv *env, jclass cls, jobject context)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeInitSDK(");
    add_obj(env, context);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeOnSDKLogin(JNIEnv *env, jclass cls, jstring json)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeOnSDKLogin(");
    add_obj(env, json);
    add(")");
    end(env);
    const char *j = (*env)->GetStringUTFChars(env, json, NULL);
    const char *t = strstr(j, "\"token\"");
    last_token[0] = 0;
    if (t && (t = strchr(t + 7, '"')) != NULL) sscanf(t + 1, "%1023[^\"]", last_token);
    (*env)->ReleaseStringUTFChars(env, json, j);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeOnSDKLogout(JNIEnv *env, jclass cls, jstring json)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeOnSDKLogout(");
    add_obj(env, json);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeOnSDKPayEvent(JNIEnv *env, jclass cls, jstring json)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeOnSDKPayEvent(");
    add_obj(env, json);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeOnExitGame(JNIEnv *env, jclass cls, jstring json)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeOnExitGame(");
    add_obj(env, json);
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeTest(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeTest(");
    add(")");
    end(env);
}

JNIEXPORT void JNICALL Java_com_brasalia_pay_jni_MingyouPay_nativeOnExternal(JNIEnv *env, jclass cls, jstring json)
{
    pthread_mutex_lock(&lock);
    line[0] = 0;
    add("nativeOnExternal(");
    add_obj(env, json);
    add(")");
    end(env);
}
