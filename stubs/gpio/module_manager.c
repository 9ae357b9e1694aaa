/*
 * Stand-in for the device's native GPIO library module_manager, which com.calvanor.tools.ModuleManager
 * loads: it switches nothing and reports every write as done (1).
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_calvanor_tools_ModuleManager_JNIWriteGPIO(JNIEnv *env, jobject self, jint value, jint number)
{
    return 1;
}
