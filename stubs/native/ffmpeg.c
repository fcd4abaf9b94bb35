/*
 * Stand-in for libffmpeg, the app's own FFmpeg build, which cannot be had here.
 * com.mivoro.FFmpeg only loads it before its JNI wrapper (libffmpeg_interface); the wrapper's
 * stand-in hands the work on to the system's ffmpeg, so this library holds nothing.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
