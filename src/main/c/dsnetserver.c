/*
 * dsnetserver: the natives of EvsaLioServer and ProcessControl on Linux.
 */
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

JNIEXPORT jstring JNICALL Java_evsalio_EvsaLioServer_getRegVariable(JNIEnv *env, jclass cls, jstring name)
{
  const char *cname;
  const char *value;
  if (name == NULL)
    return NULL;
  cname = (*env)->GetStringUTFChars(env, name, NULL);
  if (cname == NULL)
    return NULL;
  value = getenv(cname);
  (*env)->ReleaseStringUTFChars(env, name, cname);
  return value == NULL ? NULL : (*env)->NewStringUTF(env, value);
}

JNIEXPORT jstring JNICALL Java_evsalio_EvsaLioServer_getProcessId(JNIEnv *env, jclass cls)
{
  char buf[32];
  snprintf(buf, sizeof buf, "%ld", (long) getpid());
  return (*env)->NewStringUTF(env, buf);
}

/* 1 when a live process (not a zombie) has this id and, where startTime is given, started at
   that second since the epoch; else 0. */
static int matches(JNIEnv *env, jint pid, jstring startTime)
{
  char path[64], buf[1024], line[256];
  char *end, state;
  unsigned long long ticks = 0, btime = 0;
  FILE *f;
  size_t n;
  int i, result = 1;

  snprintf(path, sizeof path, "/proc/%d/stat", (int) pid);
  if (pid <= 0 || (f = fopen(path, "r")) == NULL)
    return 0;
  n = fread(buf, 1, sizeof buf - 1, f);
  fclose(f);
  buf[n] = '\0';
  /* the name in parentheses may hold spaces: the fields go on after its last ')' */
  if ((end = strrchr(buf, ')')) == NULL || sscanf(end + 1, " %c", &state) != 1 || state == 'Z')
    return 0;
  if (startTime == NULL || (*env)->GetStringUTFLength(env, startTime) == 0)
    return 1;
  end += 2;
  for (i = 3; i < 22 && end != NULL; i++)
    if ((end = strchr(end, ' ')) != NULL)
      end++;
  if (end == NULL || sscanf(end, "%llu", &ticks) != 1 || (f = fopen("/proc/stat", "r")) == NULL)
    return 0;
  while (fgets(line, sizeof line, f) != NULL)
    if (sscanf(line, "btime %llu", &btime) == 1)
      break;
  fclose(f);
  {
    const char *cstart = (*env)->GetStringUTFChars(env, startTime, NULL);
    if (cstart == NULL)
      return 0;
    result = strtoll(cstart, NULL, 10) == (long long) (btime + ticks / sysconf(_SC_CLK_TCK));
    (*env)->ReleaseStringUTFChars(env, startTime, cstart);
  }
  return result;
}

JNIEXPORT jint JNICALL Java_evsalio_ProcessControl_killNative(JNIEnv *env, jobject obj, jint pid)
{
  return pid > 0 && kill(pid, SIGKILL) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_evsalio_ProcessControl_isProcessRunningNative(JNIEnv *env, jobject obj, jint pid, jstring startTime)
{
  return matches(env, pid, startTime);
}

JNIEXPORT jint JNICALL Java_evsalio_ProcessControl_killProcessNative(JNIEnv *env, jobject obj, jint pid, jstring startTime)
{
  return matches(env, pid, startTime) && kill(pid, SIGKILL) == 0 ? 1 : 0;
}
