/*
 * Stand-in for the native engine lcar (model renderer, animations, sound, and the content
 * catalogue from the app's server), which is not rebuilt here. It keeps the state that the Java
 * side sets and reads back, draws nothing, and writes each call that changes state to the log
 * (tag "lcar"). The server's answer is read from an optional file named "catalogue" in the cache
 * dir that the app passes in, one key=value a line: os_required, min_version, retired, help_url.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(cls, name) Java_com_alnolin_technic_ultimate_##cls##_##name

/* the engine's version, matching the manifest's versionName */
#define VERSION_MAJOR 1
#define VERSION_MINOR 0
#define VERSION_MINOR_MINOR 0

/* init status bits, as ARActivity names them */
#define INIT_DATABASE 4
#define INIT_CATALOGUE 8
#define INIT_TRACKING_FILE 16
#define INIT_ERROR 32

#define PRELOAD_STEP 15 /* percent a call */

#define DEFAULT_HELP_URL "https://help.example.com/ar-viewer/"

static int init_status = 0;
static char os_required[32] = "";
static int outdated = 0;
static int retired = 0;
static char help_url[512] = DEFAULT_HELP_URL;
static int preload_percent = 0; /* over 100 once preloading is done */
static int animation = 0;
static int animation_paused = 0;
static int audio_playing = 0;
static int tracker_inited = 0;
static int tracker_data_loaded = 0;
static int camera_running = 0;
static int focus_mode = 0;
static int screen_width = 0;
static int screen_height = 0;
static char cache_dir[512] = "";
static int portrait_mode = 0;
static char scale_suffix[32] = "";
static int scale = 1;
static int app_paused = 0;
static int qcar_initialized = 0;
static int rendering_initialized = 0;
static int resources_loaded = 0;

static void lcar_log(JNIEnv *env, const char *fmt, ...)
{
    char buf[1024];
    va_list args;
    va_start(args, fmt);
    vsnprintf(buf, sizeof buf, fmt, args);
    va_end(args);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "lcar"), (*env)->NewStringUTF(env, buf));
    (*env)->DeleteLocalRef(env, log);
}

/* Copies a Java string into buf, cut to size. */
static void get_string(JNIEnv *env, jstring str, char *buf, size_t size)
{
    const char *chars = (*env)->GetStringUTFChars(env, str, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, str, chars);
}

/* Compares two dotted versions ("4.4.2", "15") number by number; a missing number counts as 0. */
static int compare_versions(const char *a, const char *b)
{
    while (*a || *b)
    {
        char *end_a, *end_b;
        long x = strtol(a, &end_a, 10);
        long y = strtol(b, &end_b, 10);
        if (x != y)
            return x < y ? -1 : 1;
        a = *end_a ? end_a + 1 : end_a;
        b = *end_b ? end_b + 1 : end_b;
    }
    return 0;
}

/* Reads the catalogue, if there is one, and sets the init status from it. */
static void read_catalogue(const char *android_version)
{
    char path[600];
    char line[600];
    char version[32];
    int error = 0;

    init_status = INIT_DATABASE | INIT_CATALOGUE | INIT_TRACKING_FILE;
    snprintf(path, sizeof path, "%s/catalogue", cache_dir);
    FILE *file = fopen(path, "r");
    if (file == NULL)
        return;

    snprintf(version, sizeof version, "%d.%d.%d", VERSION_MAJOR, VERSION_MINOR, VERSION_MINOR_MINOR);
    while (fgets(line, sizeof line, file) != NULL)
    {
        line[strcspn(line, "\r\n")] = '\0';
        if (line[0] == '\0')
            continue;
        char *value = strchr(line, '=');
        if (value == NULL)
        {
            error = 1;
            continue;
        }
        *value++ = '\0';
        if (strcmp(line, "os_required") == 0)
        {
            if (compare_versions(value, android_version) > 0)
            {
                snprintf(os_required, sizeof os_required, "%s", value);
                error = 1;
            }
        }
        else if (strcmp(line, "min_version") == 0)
        {
            if (compare_versions(value, version) > 0)
                outdated = error = 1;
        }
        else if (strcmp(line, "retired") == 0)
        {
            if (strcmp(value, "true") == 0)
                retired = error = 1;
        }
        else if (strcmp(line, "help_url") == 0)
        {
            snprintf(help_url, sizeof help_url, "%s", value);
        }
        else
        {
            error = 1;
        }
    }
    fclose(file);

    if (error)
        init_status = INIT_DATABASE | INIT_TRACKING_FILE | INIT_ERROR;
}

/* Clears what the app set since initApplicationNative. */
static void reset_app_state(void)
{
    init_status = 0;
    os_required[0] = '\0';
    outdated = retired = 0;
    snprintf(help_url, sizeof help_url, "%s", DEFAULT_HELP_URL);
    preload_percent = animation = animation_paused = audio_playing = 0;
    qcar_initialized = rendering_initialized = resources_loaded = 0;
    scale_suffix[0] = '\0';
    scale = 1;
}

/* ARActivity */

JNIEXPORT jboolean JNICALL FN(ARActivity, initApplicationNative)(JNIEnv *env, jobject obj,
        jint width, jint height, jobject assets, jstring cache, jstring android_version, jdouble screen_dp)
{
    char os[32];
    reset_app_state();
    screen_width = width;
    screen_height = height;
    get_string(env, cache, cache_dir, sizeof cache_dir);
    get_string(env, android_version, os, sizeof os);
    read_catalogue(os);
    lcar_log(env, "initApplicationNative %dx%d %.2f in Android %s, status %d", width, height, screen_dp, os, init_status);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(ARActivity, deinitApplicationNative)(JNIEnv *env, jobject obj)
{
    reset_app_state();
    lcar_log(env, "deinitApplicationNative");
}

JNIEXPORT jint JNICALL FN(ARActivity, getInitStatus)(JNIEnv *env, jobject obj)
{
    return init_status;
}

JNIEXPORT jstring JNICALL FN(ARActivity, getAppOsRequired)(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, os_required);
}

JNIEXPORT jboolean JNICALL FN(ARActivity, getAppOutdated)(JNIEnv *env, jobject obj)
{
    return outdated ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(ARActivity, getAppRetired)(JNIEnv *env, jobject obj)
{
    return retired ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jfloat JNICALL FN(ARActivity, statusOnPreload)(JNIEnv *env, jobject obj)
{
    if (preload_percent > 100)
    {
        resources_loaded = 1;
        return -1.0f;
    }
    float progress = preload_percent / 100.0f;
    preload_percent = (preload_percent < 100) ? (preload_percent + PRELOAD_STEP < 100 ? preload_percent + PRELOAD_STEP : 100) : 101;
    lcar_log(env, "preload %.2f", progress);
    return progress;
}

JNIEXPORT void JNICALL FN(ARActivity, setAnimation)(JNIEnv *env, jclass cls, jint animation_setting)
{
    animation = animation_setting;
    animation_paused = 0;
    lcar_log(env, "setAnimation %d", animation);
}

JNIEXPORT jboolean JNICALL FN(ARActivity, isAnimationPaused)(JNIEnv *env, jclass cls)
{
    return animation_paused ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FN(ARActivity, setAnimationPaused)(JNIEnv *env, jclass cls, jboolean paused)
{
    animation_paused = paused ? 1 : 0;
    lcar_log(env, "setAnimationPaused %d", animation_paused);
}

JNIEXPORT void JNICALL FN(ARActivity, playAudio)(JNIEnv *env, jclass cls)
{
    audio_playing = 1;
    lcar_log(env, "playAudio");
}

JNIEXPORT void JNICALL FN(ARActivity, playAudioOrStop)(JNIEnv *env, jclass cls)
{
    audio_playing = !audio_playing;
    lcar_log(env, audio_playing ? "playAudio" : "stopAudio");
}

JNIEXPORT jint JNICALL FN(ARActivity, initTracker)(JNIEnv *env, jobject obj)
{
    tracker_inited = 1;
    lcar_log(env, "initTracker");
    return 1;
}

JNIEXPORT void JNICALL FN(ARActivity, deinitTracker)(JNIEnv *env, jobject obj)
{
    tracker_inited = 0;
    lcar_log(env, "deinitTracker");
}

JNIEXPORT jint JNICALL FN(ARActivity, loadTrackerData)(JNIEnv *env, jobject obj)
{
    tracker_data_loaded = tracker_inited;
    lcar_log(env, "loadTrackerData %d", tracker_data_loaded);
    return tracker_data_loaded;
}

JNIEXPORT void JNICALL FN(ARActivity, destroyTrackerData)(JNIEnv *env, jobject obj)
{
    tracker_data_loaded = 0;
    lcar_log(env, "destroyTrackerData");
}

JNIEXPORT void JNICALL FN(ARActivity, onQCARInitializedNative)(JNIEnv *env, jobject obj)
{
    qcar_initialized = 1;
    lcar_log(env, "onQCARInitializedNative");
}

JNIEXPORT void JNICALL FN(ARActivity, startCamera)(JNIEnv *env, jobject obj)
{
    camera_running = 1;
    lcar_log(env, "startCamera");
}

JNIEXPORT void JNICALL FN(ARActivity, stopCamera)(JNIEnv *env, jobject obj)
{
    camera_running = 0;
    lcar_log(env, "stopCamera");
}

JNIEXPORT jboolean JNICALL FN(ARActivity, setFocusMode)(JNIEnv *env, jobject obj, jint mode)
{
    if (mode != 0 && mode != 1)
        return JNI_FALSE;
    focus_mode = mode;
    lcar_log(env, "setFocusMode %d", focus_mode);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(ARActivity, setProjectionMatrix)(JNIEnv *env, jobject obj)
{
    lcar_log(env, "setProjectionMatrix %dx%d", screen_width, screen_height);
}

JNIEXPORT void JNICALL FN(ARActivity, nativeOnPause)(JNIEnv *env, jobject obj)
{
    app_paused = 1;
    lcar_log(env, "nativeOnPause");
}

JNIEXPORT void JNICALL FN(ARActivity, nativeOnResume)(JNIEnv *env, jobject obj)
{
    app_paused = 0;
    lcar_log(env, "nativeOnResume");
}

JNIEXPORT void JNICALL FN(ARActivity, setActivityPortraitMode)(JNIEnv *env, jobject obj, jboolean portrait)
{
    portrait_mode = portrait ? 1 : 0;
    lcar_log(env, "setActivityPortraitMode %d", portrait_mode);
}

/* ARApplication */

JNIEXPORT jstring JNICALL FN(ARApplication, getVuforiaKey)(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint JNICALL FN(ARApplication, getVersionMajor)(JNIEnv *env, jclass cls)
{
    return VERSION_MAJOR;
}

JNIEXPORT jint JNICALL FN(ARApplication, getVersionMinor)(JNIEnv *env, jclass cls)
{
    return VERSION_MINOR;
}

JNIEXPORT jint JNICALL FN(ARApplication, getVersionMinorMinor)(JNIEnv *env, jclass cls)
{
    return VERSION_MINOR_MINOR;
}

JNIEXPORT jstring JNICALL FN(ARApplication, getHelpURL)(JNIEnv *env, jobject obj)
{
    return (*env)->NewStringUTF(env, help_url);
}

JNIEXPORT void JNICALL FN(ARApplication, setScaleString)(JNIEnv *env, jclass cls, jstring suffix, jint new_scale)
{
    get_string(env, suffix, scale_suffix, sizeof scale_suffix);
    scale = new_scale;
    lcar_log(env, "setScaleString %s %d", scale_suffix, scale);
}

JNIEXPORT void JNICALL FN(ARApplication, nativeFreeResources)(JNIEnv *env, jobject obj)
{
    resources_loaded = 0;
    lcar_log(env, "nativeFreeResources");
}

/* ARActivityRenderer */

JNIEXPORT void JNICALL FN(ARActivityRenderer, initRendering)(JNIEnv *env, jobject obj)
{
    rendering_initialized = 1;
    lcar_log(env, "initRendering");
}

JNIEXPORT void JNICALL FN(ARActivityRenderer, updateRendering)(JNIEnv *env, jobject obj, jint width, jint height)
{
    screen_width = width;
    screen_height = height;
    lcar_log(env, "updateRendering %dx%d", width, height);
}

JNIEXPORT void JNICALL FN(ARActivityRenderer, renderFrame)(JNIEnv *env, jobject obj)
{
    lcar_log(env, "renderFrame animation %d%s, camera %s, %s, %s%s%s%s x%d", animation, animation_paused ? " paused" : "",
            camera_running ? "on" : "off", resources_loaded ? "models" : "no models",
            rendering_initialized && qcar_initialized ? "ready" : "not ready", app_paused ? ", paused" : "",
            portrait_mode ? ", portrait" : "", scale_suffix, scale);
}
