/*
 * Stand-in for the native score library taj_score_android that ScoreAiNative loads (the real one
 * is the product's renderer for Android and can't be had here). It lets the code run on this
 * machine: x25519 is handed on to the JDK's XDH through JNI calls; voice and render give plain
 * sine audio of the asked length (render writes a 16-bit mono 44.1 kHz WAV holding the notes of
 * the work it is given); catalogPrompt names the pack's catalogs; controls are cancel flags.
 * Built by the project's build (see pom.xml) as libtaj_score_android.so.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define RATE 44100
#define CONTROLS 256

static volatile int cancelled[CONTROLS];
static volatile int used[CONTROLS];

static void fail(JNIEnv *env, const char *message) {
  jclass type = (*env)->FindClass(env, "java/io/IOException");
  if (type != NULL) (*env)->ThrowNew(env, type, message);
}

/* Copies a Java byte array into a NUL-terminated C string the caller frees. */
static char *text(JNIEnv *env, jbyteArray array) {
  jsize length = array == NULL ? 0 : (*env)->GetArrayLength(env, array);
  char *value = malloc((size_t) length + 1);
  if (value == NULL) return NULL;
  if (length > 0) (*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) value);
  value[length] = 0;
  return value;
}

static jbyteArray bytes(JNIEnv *env, const char *value, size_t length) {
  jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
  if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) value);
  return array;
}

static double frequency(int note) { return 440.0 * pow(2.0, (note - 69) / 12.0); }

JNIEXPORT jfloatArray JNICALL Java_com_garretro_takeandjam_ScoreAiNative_voice(
    JNIEnv *env, jclass type, jbyteArray engine, jint note, jint source, jint frames, jboolean looping) {
  if (frames <= 0) frames = RATE;
  jfloatArray result = (*env)->NewFloatArray(env, frames);
  if (result == NULL) return NULL;
  float *samples = malloc(sizeof(float) * (size_t) frames);
  if (samples == NULL) { fail(env, "out of memory"); return NULL; }
  double step = 2.0 * M_PI * frequency(note) / RATE;
  for (jint i = 0; i < frames; i++) {
    double level = looping ? 0.5 : 0.5 * exp(-3.0 * i / RATE);
    samples[i] = (float) (level * sin(step * i));
  }
  (*env)->SetFloatArrayRegion(env, result, 0, frames, samples);
  free(samples);
  return result;
}

JNIEXPORT jintArray JNICALL Java_com_garretro_takeandjam_ScoreAiNative_voiceInfo(
    JNIEnv *env, jclass type, jbyteArray engine, jint note, jint velocity) {
  /* source note, recorded range, loop flag, layer count */
  jint info[5] = {note, note > 2 ? note - 2 : 0, note < 125 ? note + 2 : 127, 0, 1};
  jintArray result = (*env)->NewIntArray(env, 5);
  if (result != NULL) (*env)->SetIntArrayRegion(env, result, 0, 5, info);
  return result;
}

JNIEXPORT void JNICALL Java_com_garretro_takeandjam_ScoreAiNative_prepareVoices(
    JNIEnv *env, jclass type, jbyteArray root, jbyteArray catalogs, jbyteArray rooms) {
  char *path = text(env, root);
  struct stat info;
  if (path == NULL || stat(path, &info) != 0 || !S_ISDIR(info.st_mode)) fail(env, "音色资源不可用");
  free(path);
}

JNIEXPORT jbyteArray JNICALL Java_com_garretro_takeandjam_ScoreAiNative_catalogPrompt(
    JNIEnv *env, jclass type, jbyteArray root, jbyteArray catalogs, jbyteArray rooms) {
  char *list = text(env, catalogs);
  if (list == NULL) { fail(env, "out of memory"); return NULL; }
  /* Names each family of the catalogs map, e.g. "engine-keys/catalog.json" gives engine-keys. */
  size_t size = strlen(list) + 64;
  char *prompt = malloc(size);
  if (prompt == NULL) { free(list); fail(env, "out of memory"); return NULL; }
  strcpy(prompt, "Available instruments:");
  for (char *at = strstr(list, "\"engine-"); at != NULL; at = strstr(at + 1, "\"engine-")) {
    char *end = strchr(at + 1, '/');
    if (end == NULL) break;
    strcat(prompt, " ");
    strncat(prompt, at + 1, (size_t) (end - at - 1));
  }
  jbyteArray result = bytes(env, prompt, strlen(prompt));
  free(prompt);
  free(list);
  return result;
}

/* The JDK's XDH (X25519): publicKey NULL gives the public key of secretKey (u = 9). */
JNIEXPORT jbyteArray JNICALL Java_com_garretro_takeandjam_ScoreAiNative_x25519(
    JNIEnv *env, jclass type, jbyteArray secretKey, jbyteArray publicKey) {
  if (secretKey == NULL || (*env)->GetArrayLength(env, secretKey) != 32
      || (publicKey != NULL && (*env)->GetArrayLength(env, publicKey) != 32)) return NULL;
  jbyte u[32] = {9};
  if (publicKey != NULL) (*env)->GetByteArrayRegion(env, publicKey, 0, 32, u);
  u[31] &= 0x7f;
  jbyte big[32];
  for (int i = 0; i < 32; i++) big[i] = u[31 - i];
  jbyteArray magnitude = bytes(env, (const char *) big, 32);
  jclass bigInteger = (*env)->FindClass(env, "java/math/BigInteger");
  jclass named = (*env)->FindClass(env, "java/security/spec/NamedParameterSpec");
  jclass privateSpec = (*env)->FindClass(env, "java/security/spec/XECPrivateKeySpec");
  jclass publicSpec = (*env)->FindClass(env, "java/security/spec/XECPublicKeySpec");
  jclass factory = (*env)->FindClass(env, "java/security/KeyFactory");
  jclass agreement = (*env)->FindClass(env, "javax/crypto/KeyAgreement");
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  jobject curve = (*env)->GetStaticObjectField(env, named,
      (*env)->GetStaticFieldID(env, named, "X25519", "Ljava/security/spec/NamedParameterSpec;"));
  jobject coordinate = (*env)->NewObject(env, bigInteger,
      (*env)->GetMethodID(env, bigInteger, "<init>", "(I[B)V"), 1, magnitude);
  jobject privateValue = (*env)->NewObject(env, privateSpec,
      (*env)->GetMethodID(env, privateSpec, "<init>", "(Ljava/security/spec/AlgorithmParameterSpec;[B)V"),
      curve, secretKey);
  jobject publicValue = (*env)->NewObject(env, publicSpec,
      (*env)->GetMethodID(env, publicSpec, "<init>", "(Ljava/security/spec/AlgorithmParameterSpec;Ljava/math/BigInteger;)V"),
      curve, coordinate);
  jstring name = (*env)->NewStringUTF(env, "XDH");
  jobject keys = (*env)->CallStaticObjectMethod(env, factory,
      (*env)->GetStaticMethodID(env, factory, "getInstance", "(Ljava/lang/String;)Ljava/security/KeyFactory;"), name);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  jobject privateKey = (*env)->CallObjectMethod(env, keys,
      (*env)->GetMethodID(env, factory, "generatePrivate", "(Ljava/security/spec/KeySpec;)Ljava/security/PrivateKey;"),
      privateValue);
  jobject publicValueKey = (*env)->CallObjectMethod(env, keys,
      (*env)->GetMethodID(env, factory, "generatePublic", "(Ljava/security/spec/KeySpec;)Ljava/security/PublicKey;"),
      publicValue);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  jobject agree = (*env)->CallStaticObjectMethod(env, agreement,
      (*env)->GetStaticMethodID(env, agreement, "getInstance", "(Ljava/lang/String;)Ljavax/crypto/KeyAgreement;"), name);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  (*env)->CallVoidMethod(env, agree,
      (*env)->GetMethodID(env, agreement, "init", "(Ljava/security/Key;)V"), privateKey);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  (*env)->CallObjectMethod(env, agree,
      (*env)->GetMethodID(env, agreement, "doPhase", "(Ljava/security/Key;Z)Ljava/security/Key;"),
      publicValueKey, JNI_TRUE);
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  jobject shared = (*env)->CallObjectMethod(env, agree,
      (*env)->GetMethodID(env, agreement, "generateSecret", "()[B"));
  if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
  return (jbyteArray) shared;
}

JNIEXPORT jlong JNICALL Java_com_garretro_takeandjam_ScoreAiNative_newControl(JNIEnv *env, jclass type) {
  for (int i = 0; i < CONTROLS; i++) {
    if (!__sync_lock_test_and_set(&used[i], 1)) { cancelled[i] = 0; return i + 1; }
  }
  fail(env, "too many renders");
  return 0;
}

JNIEXPORT void JNICALL Java_com_garretro_takeandjam_ScoreAiNative_cancelControl(JNIEnv *env, jclass type, jlong id) {
  if (id >= 1 && id <= CONTROLS) cancelled[id - 1] = 1;
}

JNIEXPORT void JNICALL Java_com_garretro_takeandjam_ScoreAiNative_releaseControl(JNIEnv *env, jclass type, jlong id) {
  if (id >= 1 && id <= CONTROLS) __sync_lock_release(&used[id - 1]);
}

/* The number after "key": from at onward, or fallback. */
static double number(const char *at, const char *key, const char **next, double fallback) {
  const char *found = strstr(at, key);
  if (found == NULL) { *next = NULL; return fallback; }
  found += strlen(key);
  *next = found;
  return strtod(found, NULL);
}

static void put32(FILE *file, unsigned int value) {
  unsigned char b[4] = {value, value >> 8, value >> 16, value >> 24};
  fwrite(b, 1, 4, file);
}

static void put16(FILE *file, unsigned int value) {
  unsigned char b[2] = {value, value >> 8};
  fwrite(b, 1, 2, file);
}

/*
 * Plays the request's notes ("pitch", "beat", "duration" in beats at its "bpm") as sines into a
 * WAV at output, reporting progress; a cancelled control stops with an IOException.
 */
JNIEXPORT jbyteArray JNICALL Java_com_garretro_takeandjam_ScoreAiNative_render(
    JNIEnv *env, jclass type, jlong control, jbyteArray root, jbyteArray catalogs, jbyteArray rooms,
    jbyteArray request, jbyteArray assistant, jbyteArray output, jobject progress) {
  char *work = text(env, request);
  char *path = text(env, output);
  if (work == NULL || path == NULL) { free(work); free(path); fail(env, "out of memory"); return NULL; }
  const char *next;
  double bpm = number(work, "\"bpm\":", &next, 120);
  if (bpm < 30 || bpm > 240) bpm = 120;
  double end = 1;
  for (const char *at = work; (number(at, "\"pitch\":", &next, 0), next) != NULL; at = next) {
    double beat = number(next, "\"beat\":", &next, 0);
    if (next == NULL) break;
    double length = number(next, "\"duration\":", &next, 0);
    if (next == NULL) break;
    if (beat + length > end) end = beat + length;
  }
  long frames = (long) (end * 60.0 / bpm * RATE);
  if (frames > RATE * 600L) frames = RATE * 600L;
  float *mix = calloc((size_t) frames, sizeof(float));
  FILE *file = mix == NULL ? NULL : fopen(path, "wb");
  if (file == NULL) { free(mix); free(work); free(path); fail(env, "无法写入渲染结果"); return NULL; }
  for (const char *at = work; ; ) {
    int pitch = (int) number(at, "\"pitch\":", &next, 60);
    if (next == NULL) break;
    double beat = number(next, "\"beat\":", &next, 0);
    if (next == NULL) break;
    double length = number(next, "\"duration\":", &next, 0);
    if (next == NULL) break;
    at = next;
    long start = (long) (beat * 60.0 / bpm * RATE), stop = (long) ((beat + length) * 60.0 / bpm * RATE);
    double step = 2.0 * M_PI * frequency(pitch) / RATE;
    for (long i = start < 0 ? 0 : start; i < stop && i < frames; i++)
      mix[i] += (float) (0.2 * exp(-2.0 * (i - start) / RATE) * sin(step * (i - start)));
  }
  jclass listener = progress == NULL ? NULL : (*env)->GetObjectClass(env, progress);
  jmethodID update = listener == NULL ? NULL : (*env)->GetMethodID(env, listener, "update", "(D)V");
  fwrite("RIFF", 1, 4, file); put32(file, 36 + frames * 2); fwrite("WAVE", 1, 4, file);
  fwrite("fmt ", 1, 4, file); put32(file, 16); put16(file, 1); put16(file, 1);
  put32(file, RATE); put32(file, RATE * 2); put16(file, 2); put16(file, 16);
  fwrite("data", 1, 4, file); put32(file, frames * 2);
  int stopped = 0;
  for (long i = 0; i < frames; i++) {
    if (i % RATE == 0) {
      if (control >= 1 && control <= CONTROLS && cancelled[control - 1]) { stopped = 1; break; }
      if (update != NULL) (*env)->CallVoidMethod(env, progress, update, (double) i / frames);
      if ((*env)->ExceptionCheck(env)) { stopped = 1; break; }
    }
    double value = mix[i] > 1 ? 1 : mix[i] < -1 ? -1 : mix[i];
    put16(file, (unsigned int) (int) (value * 32767));
  }
  fclose(file);
  free(mix);
  if (stopped) {
    remove(path);
    free(work);
    free(path);
    if (!(*env)->ExceptionCheck(env)) fail(env, "渲染已停止");
    return NULL;
  }
  if (update != NULL) (*env)->CallVoidMethod(env, progress, update, 1.0);
  char report[96];
  snprintf(report, sizeof report, "{\"duration\":%.3f,\"sampleRate\":%d}", (double) frames / RATE, RATE);
  free(work);
  free(path);
  return bytes(env, report, strlen(report));
}
