/* A plain stand-in for the game engine's native library: it prints each input selection it receives. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_unity3d_player_UnityPlayer_nativeSetInputSelection(JNIEnv *env, jobject player, jint start, jint end)
{
        printf("engine: input selection %d..%d\n", (int) start, (int) end);
        fflush(stdout);
}
