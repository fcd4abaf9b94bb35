/*
 * Stand-in for libspatial-media, the native spatial-media writer behind
 * com.mivoro.a360tube.a360tube.SpatialData, which cannot be had here. It runs the system's
 * exiftool instead:
 * - runSM({"spatialmedia", "-i", in, out}): out becomes a copy of in carrying Google's spherical
 *   video metadata (spherical, stitched, equirectangular); an existing out is replaced.
 * - hasSM(file): true when that metadata is present.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

/* Runs argv from PATH, stdin and stderr on /dev/null; its stdout goes to buf (size > 0) or to
 * /dev/null. True when it exits with status 0. */
static int run(char **argv, char *buf, size_t size)
{
    int p[2], st;
    size_t len = 0;
    ssize_t n;
    pid_t pid;
    posix_spawn_file_actions_t fa;

    if (pipe2(p, O_CLOEXEC))
        return 0;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    if (size)
        posix_spawn_file_actions_adddup2(&fa, p[1], 1);
    else
        posix_spawn_file_actions_addopen(&fa, 1, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addclosefrom_np(&fa, 3);
    int failed = posix_spawnp(&pid, argv[0], &fa, NULL, argv, environ);
    posix_spawn_file_actions_destroy(&fa);
    close(p[1]);
    while (!failed && size && (n = read(p[0], buf + len, size - 1 - len)) != 0) {
        if (n < 0 && errno != EINTR)
            break;
        if (n > 0)
            len += n;
    }
    close(p[0]);
    if (size)
        buf[len] = 0;
    if (failed)
        return 0;
    while (waitpid(pid, &st, 0) < 0)
        if (errno != EINTR)
            return 0;
    return WIFEXITED(st) && WEXITSTATUS(st) == 0;
}

static char *arg(JNIEnv *env, jobjectArray args, int i)
{
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
    if (!s)
        return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *res = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return res;
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_a360tube_a360tube_SpatialData_runSM(JNIEnv *env, jobject self, jobjectArray args)
{
    int n = args ? (*env)->GetArrayLength(env, args) : 0;
    int ok = 0;
    if (n < 4)
        return JNI_FALSE;
    /* the last two arguments are the input and the output */
    char *in = arg(env, args, n - 2), *out = arg(env, args, n - 1);
    if (in && out) {
        char *argv[] = {"exiftool", "-q", "-o", out, "-XMP-GSpherical:Spherical=true",
                        "-XMP-GSpherical:Stitched=true",
                        "-XMP-GSpherical:ProjectionType=equirectangular", in, NULL};
        unlink(out);
        ok = run(argv, NULL, 0) && access(out, F_OK) == 0;
    }
    free(in);
    free(out);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_a360tube_a360tube_SpatialData_hasSM(JNIEnv *env, jobject self, jstring file)
{
    char buf[64];
    int ok = 0;
    if (!file)
        return JNI_FALSE;
    const char *c = (*env)->GetStringUTFChars(env, file, NULL);
    char *argv[] = {"exiftool", "-s3", "-XMP-GSpherical:Spherical", (char *)c, NULL};
    ok = run(argv, buf, sizeof buf) && !strncmp(buf, "True", 4);
    (*env)->ReleaseStringUTFChars(env, file, c);
    return ok ? JNI_TRUE : JNI_FALSE;
}
