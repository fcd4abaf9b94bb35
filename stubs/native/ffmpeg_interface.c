/*
 * Stand-in for libffmpeg_interface, the JNI wrapper (native methods of com.mivoro.FFmpeg) around
 * the app's own FFmpeg build, whose "transform" video filter cannot be had here. It runs the
 * system's ffmpeg and ffprobe as child processes instead:
 * - run(argv): ffmpeg with the same arguments, except that the transform filter
 *   (transform=input_format=MULTI_FISHEYE:...:w=W:h=H:LensData='n;hfov,vfov,...;...') becomes
 *   ffmpeg's v360 filter (one lens: fisheye, two: dfisheye) with the first lens's field of view
 *   and turn, and the same output size. ffmpeg's -progress output and the input's duration give
 *   lines "progress : <percent> : 100.0", appended to the file last given to redirectSTDOUT.
 * - ffprobe(argv): ffprobe with the same arguments, its output appended to that file.
 * - pause, cont, cancel: SIGSTOP, SIGCONT, SIGTERM to the running child.
 * Output while nothing is redirected is dropped, as an app's native stdout and stderr are.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *redirect[3];   /* [1]: file for stdout, [2]: file for stderr */
static pid_t child = 0;     /* the running ffmpeg or ffprobe */

/* Appends to the file redirected for stream fd (1 or 2), if any. */
static void emit(int fd, const char *buf, size_t len)
{
    pthread_mutex_lock(&lock);
    int out = redirect[fd] ? open(redirect[fd], O_WRONLY | O_CREAT | O_APPEND | O_CLOEXEC, 0644) : -1;
    if (out >= 0) {
        ssize_t n = write(out, buf, len);
        (void)n;
        close(out);
    }
    pthread_mutex_unlock(&lock);
}

/* Starts argv[0] from PATH, stdin from /dev/null, stdout into a pipe (*out), stderr into a pipe
 * (*err) or to /dev/null when err is NULL. */
static pid_t spawn(char **argv, int *out, int *err)
{
    int po[2], pe[2] = {-1, -1};
    pid_t pid = -1;
    posix_spawn_file_actions_t fa;
    posix_spawnattr_t at;
    sigset_t set;

    if (pipe2(po, O_CLOEXEC))
        return -1;
    if (err && pipe2(pe, O_CLOEXEC)) {
        close(po[0]);
        close(po[1]);
        return -1;
    }
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, po[1], 1);
    if (err)
        posix_spawn_file_actions_adddup2(&fa, pe[1], 2);
    else
        posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
    posix_spawn_file_actions_addclosefrom_np(&fa, 3);
    posix_spawnattr_init(&at);
    sigemptyset(&set);
    posix_spawnattr_setsigmask(&at, &set);
    sigaddset(&set, SIGINT);
    sigaddset(&set, SIGTERM);
    sigaddset(&set, SIGPIPE);
    posix_spawnattr_setsigdefault(&at, &set);
    posix_spawnattr_setflags(&at, POSIX_SPAWN_SETSIGMASK | POSIX_SPAWN_SETSIGDEF);
    if (posix_spawnp(&pid, argv[0], &fa, &at, argv, environ))
        pid = -1;
    posix_spawn_file_actions_destroy(&fa);
    posix_spawnattr_destroy(&at);
    close(po[1]);
    if (err)
        close(pe[1]);
    if (pid < 0) {
        close(po[0]);
        if (err)
            close(pe[0]);
        return -1;
    }
    *out = po[0];
    if (err)
        *err = pe[0];
    return pid;
}

/* Reaps pid; true when it exited with status 0. */
static int finish(pid_t pid)
{
    int st;
    while (waitpid(pid, &st, 0) < 0)
        if (errno != EINTR)
            return 0;
    return WIFEXITED(st) && WEXITSTATUS(st) == 0;
}

/* Runs argv and keeps the start of its stdout in buf; true on success. */
static int capture(char **argv, char *buf, size_t size)
{
    char chunk[1024];
    size_t len = 0;
    ssize_t n;
    int fd;
    pid_t pid = spawn(argv, &fd, NULL);

    buf[0] = 0;
    if (pid < 0)
        return 0;
    while ((n = read(fd, chunk, sizeof chunk)) != 0) {
        if (n < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        if ((size_t)n > size - 1 - len)
            n = size - 1 - len;
        memcpy(buf + len, chunk, n);
        len += n;
    }
    buf[len] = 0;
    close(fd);
    return finish(pid);
}

/* transform=...:w=W:h=H:LensData='n;hfov,vfov,yaw,pitch,roll,...' -> the v360 filter for the same
 * view. Like Transform, it takes both fields of view from hfov and turns by the first lens: about
 * the view's axis by its yaw, then about the horizontal by twice its pitch, then about the lens
 * axis by its roll, on a fisheye read half a turn round. That is v360's yaw, pitch and roll (in
 * its default order) on the input flipped both ways. */
static char *v360(const char *tf)
{
    int w = 0, h = 0, lenses = 1;
    double hfov = 180.0, yaw = 0.0, pitch = 0.0, roll = 0.0, deg = M_PI / 180.0;
    char *copy = strdup(tf + strlen("transform=")), *save = NULL, *kv;
    char *res = malloc(300);

    for (kv = strtok_r(copy, ":", &save); kv; kv = strtok_r(NULL, ":", &save)) {
        if (!strncmp(kv, "w=", 2))
            w = atoi(kv + 2);
        else if (!strncmp(kv, "h=", 2))
            h = atoi(kv + 2);
        else if (!strncmp(kv, "LensData=", 9))
            sscanf(kv + 9 + (kv[9] == '\''), "%d;%lf,%*f,%lf,%lf,%lf", &lenses, &hfov, &yaw, &pitch, &roll);
    }
    free(copy);
    /* the rotation Rz(-roll) Rx(-2 pitch) Rz(-yaw), written as v360's Ry(yaw) Rx(pitch) Rz(roll) */
    double sy = sin(-yaw * deg), cy = cos(-yaw * deg), sr = sin(-roll * deg), cr = cos(-roll * deg);
    double sp = sin(-2 * pitch * deg), cp = cos(-2 * pitch * deg);
    snprintf(res, 300, "v360=input=%s:output=e:ih_fov=%g:iv_fov=%g:ih_flip=1:iv_flip=1"
             ":yaw=%f:pitch=%f:roll=%f:w=%d:h=%d", lenses > 1 ? "dfisheye" : "fisheye", hfov, hfov,
             atan2(sr * sp, cp) / deg, asin(cr * sp) / deg,
             atan2(sr * cy + cr * cp * sy, cr * cp * cy - sr * sy) / deg, w, h);
    return res;
}

/* Seconds ffmpeg will write: the input's duration less -ss, or -t when that is shorter. */
static double duration_of(char **argv, int argc)
{
    const char *in = NULL;
    double ss = 0.0, t = -1.0, d = 0.0;
    char buf[256];

    for (int i = 1; i < argc - 1; i++) {
        if (!strcmp(argv[i], "-i") && !in)
            in = argv[i + 1];
        else if (!strcmp(argv[i], "-ss"))
            ss = atof(argv[i + 1]);
        else if (!strcmp(argv[i], "-t"))
            t = atof(argv[i + 1]);
    }
    if (in) {
        char *probe[] = {"ffprobe", "-v", "error", "-show_entries", "format=duration",
                         "-of", "csv=p=0", (char *)in, NULL};
        if (capture(probe, buf, sizeof buf))
            d = atof(buf) - ss;
    }
    if (t > 0 && (d <= 0 || t < d))
        d = t;
    return d;
}

/* Passes the child's stderr on, and its stdout as it is (ffprobe) or as progress lines made from
 * ffmpeg's -progress blocks (progress: the output's length in seconds, 0 when unknown). */
static void pump(int out, int err, int ffmpeg, double length)
{
    struct pollfd pf[2] = {{out, POLLIN, 0}, {err, POLLIN, 0}};
    int open_fds = 2;
    char buf[4096], line[512];
    size_t ll = 0;
    double us = 0.0;

    while (open_fds) {
        if (poll(pf, 2, -1) < 0) {
            if (errno == EINTR)
                continue;
            break;
        }
        for (int i = 0; i < 2; i++) {
            if (pf[i].fd < 0 || !pf[i].revents)
                continue;
            ssize_t n = read(pf[i].fd, buf, sizeof buf);
            if (n < 0 && errno == EINTR)
                continue;
            if (n <= 0) {
                close(pf[i].fd);
                pf[i].fd = -1;
                open_fds--;
                continue;
            }
            if (i == 1 || !ffmpeg) {
                emit(i + 1, buf, n);
                continue;
            }
            for (ssize_t k = 0; k < n; k++) {
                if (buf[k] != '\n') {
                    if (ll < sizeof line - 1)
                        line[ll++] = buf[k];
                    continue;
                }
                line[ll] = 0;
                ll = 0;
                if (!strncmp(line, "out_time_us=", 12)) {
                    us = atof(line + 12);
                } else if (!strncmp(line, "progress=", 9)) {
                    double p = 100.0;
                    if (strcmp(line + 9, "end"))
                        p = length > 0 ? us / 1e4 / length : 0.0;
                    p = p < 0 ? 0 : (p > 100 ? 100 : p);
                    char msg[64];
                    int m = snprintf(msg, sizeof msg, "progress : %.1f : 100.0\n", p);
                    emit(1, msg, m);
                }
            }
        }
    }
}

static jboolean execute(JNIEnv *env, jobjectArray args, int ffmpeg)
{
    int n = args ? (*env)->GetArrayLength(env, args) : 0;
    char **argv = calloc(n + 4, sizeof *argv);
    int argc = 0, out, err;
    jboolean ok = JNI_FALSE;

    /* args[0] is the program name */
    argv[argc++] = strdup(ffmpeg ? "ffmpeg" : "ffprobe");
    if (ffmpeg) {
        argv[argc++] = strdup("-progress");
        argv[argc++] = strdup("pipe:1");
    }
    for (int i = 1; i < n; i++) {
        jstring s = (jstring)(*env)->GetObjectArrayElement(env, args, i);
        if (!s)
            continue;
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[argc++] = ffmpeg && !strncmp(c, "transform=", 10) ? v360(c) : strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
    double length = ffmpeg ? duration_of(argv, argc) : 0.0;
    pid_t pid = spawn(argv, &out, &err);
    if (pid > 0) {
        pthread_mutex_lock(&lock);
        child = pid;
        pthread_mutex_unlock(&lock);
        pump(out, err, ffmpeg, length);
        pthread_mutex_lock(&lock);
        child = 0;
        pthread_mutex_unlock(&lock);
        ok = finish(pid) ? JNI_TRUE : JNI_FALSE;
    }
    for (int i = 0; i < argc; i++)
        free(argv[i]);
    free(argv);
    return ok;
}

static jboolean signal_child(int sig, int then)
{
    pthread_mutex_lock(&lock);
    int ok = child > 0 && kill(child, sig) == 0;
    if (ok && then)
        kill(child, then);
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jboolean set_redirect(JNIEnv *env, jobjectArray arr, int fd)
{
    if (!arr || (*env)->GetArrayLength(env, arr) < 1)
        return JNI_FALSE;
    jstring s = (jstring)(*env)->GetObjectArrayElement(env, arr, 0);
    if (!s)
        return JNI_FALSE;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    pthread_mutex_lock(&lock);
    free(redirect[fd]);
    redirect[fd] = strdup(c);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return JNI_TRUE;
}

static void close_redirect(int fd)
{
    pthread_mutex_lock(&lock);
    free(redirect[fd]);
    redirect[fd] = NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_mivoro_FFmpeg_testMe(JNIEnv *env, jclass cls)
{
}

JNIEXPORT jstring JNICALL Java_com_mivoro_FFmpeg_getVersion(JNIEnv *env, jclass cls)
{
    char buf[4096];
    char *argv[] = {"ffmpeg", "-version", NULL};
    capture(argv, buf, sizeof buf);
    buf[strcspn(buf, "\n")] = 0;
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_redirectSTDOUT(JNIEnv *env, jclass cls, jobjectArray arr)
{
    return set_redirect(env, arr, 1);
}

JNIEXPORT void JNICALL Java_com_mivoro_FFmpeg_closeSTDOUT(JNIEnv *env, jclass cls)
{
    close_redirect(1);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_redirectSTDERR(JNIEnv *env, jclass cls, jobjectArray arr)
{
    return set_redirect(env, arr, 2);
}

JNIEXPORT void JNICALL Java_com_mivoro_FFmpeg_closeSTDERR(JNIEnv *env, jclass cls)
{
    close_redirect(2);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_run(JNIEnv *env, jobject self, jobjectArray args)
{
    return execute(env, args, 1);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_ffprobe(JNIEnv *env, jobject self, jobjectArray args)
{
    return execute(env, args, 0);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_pause(JNIEnv *env, jobject self)
{
    return signal_child(SIGSTOP, 0);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_cont(JNIEnv *env, jobject self)
{
    return signal_child(SIGCONT, 0);
}

JNIEXPORT jboolean JNICALL Java_com_mivoro_FFmpeg_cancel(JNIEnv *env, jobject self)
{
    /* a paused ffmpeg takes the SIGTERM once it is continued */
    return signal_child(SIGTERM, SIGCONT);
}
