/*
 * Stand-in for the Cocos2d-x engine's native libraries (libxtool.so and libxtoolcpp.so are both
 * built from this file). It implements the one native method the Java side calls and shows what it
 * receives by printing it on Java's System.out.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_ralmezo_platform_BleComm_nativeGetBleState(JNIEnv *env, jclass cls, jboolean bCon)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println,
            (*env)->NewStringUTF(env, bCon ? "nativeGetBleState: connected" : "nativeGetBleState: disconnected"));
}
