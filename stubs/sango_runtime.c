/*
 * Stand-in for the game's native runtime, libsango_runtime (the engine itself is not rebuilt
 * here). Each JNI method that the Java code declares forwards to the static method of the same
 * name in org.tallarix.sango.SangoRuntime (stubs/java), which does the stand-in's work.
 */
#include <jni.h>

static jclass runtime(JNIEnv *env) {
    return (*env)->FindClass(env, "org/tallarix/sango/SangoRuntime");
}

#define CALL(type, name, signature, ...) (*env)->CallStatic##type##Method(env, runtime(env), \
        (*env)->GetStaticMethodID(env, runtime(env), name, signature), ##__VA_ARGS__)

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_nativeRunMain(JNIEnv *env, jclass c, jobjectArray arguments) {
    CALL(Void, "nativeRunMain", "([Ljava/lang/String;)V", arguments);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeInsetsChanged(JNIEnv *env, jclass c,
        jint left, jint right, jint top, jint bottom) {
    CALL(Void, "onNativeInsetsChanged", "(IIII)V", left, right, top, bottom);
}

JNIEXPORT jstring JNICALL Java_org_tallarix_sango_TestAuthorization_deviceCode(JNIEnv *env, jclass c) {
    return CALL(Object, "deviceCode", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_org_tallarix_sango_TestAuthorization_activate(JNIEnv *env, jclass c, jstring code) {
    return CALL(Object, "activate", "(Ljava/lang/String;)Ljava/lang/String;", code);
}

JNIEXPORT void JNICALL Java_org_tallarix_sango_TestAuthorization_finish(JNIEnv *env, jclass c) {
    CALL(Void, "finish", "()V");
}

JNIEXPORT jstring JNICALL Java_org_tallarix_sango_ModTransfer_prepareMod(JNIEnv *env, jclass c, jstring archive, jstring store) {
    return CALL(Object, "prepareMod", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", archive, store);
}

JNIEXPORT void JNICALL Java_org_tallarix_sango_ModTransfer_requestModChange(JNIEnv *env, jclass c, jboolean remove) {
    CALL(Void, "requestModChange", "(Z)V", remove);
}

JNIEXPORT jboolean JNICALL Java_org_tallarix_sango_ModTransfer_cancelMod(JNIEnv *env, jclass c, jstring store) {
    return CALL(Boolean, "cancelMod", "(Ljava/lang/String;)Z", store);
}

JNIEXPORT jstring JNICALL Java_org_tallarix_sango_SangoActivity_processSaveArchive(JNIEnv *env, jclass c,
        jstring archive, jstring store, jstring workspace, jint action) {
    return CALL(Object, "processSaveArchive", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)Ljava/lang/String;",
            archive, store, workspace, action);
}

JNIEXPORT void JNICALL Java_org_tallarix_sango_SangoActivity_finishSaveTransfer(JNIEnv *env, jclass c, jboolean imported) {
    CALL(Void, "finishSaveTransfer", "(Z)V", imported);
}
