/*
 * Natives of com.evlalio.connector.JConnector for a reader on a serial line: the device name that
 * open gets is the path of a tty device, or a link to one, opened raw at 9600 8N1. Each open
 * connector keeps its own state, found again by its JConnector object. A thread started by openj
 * watches the line: on hang-up it reports fireEvent(0, 0) once, then waits for the same path to
 * open again, reopens it raw and reports fireEvent(1, 0).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define TIMEOUT (-1)
#define INTERRUPTED (-100)
#define DEV_REMOVED (-101)
#define WR 0
#define RD 1
#define PURGE 100
#define TYPE_SERIAL 4
/* a read ends when the line has been quiet this long */
#define QUIET_MS 50
/* how often a removed device's path is tried again */
#define REPLUG_MS 200

typedef struct conn {
	jobject obj;
	char *path;
	int fd;
	int removed;
	int busy[2];      /* a write (WR) or a read (RD) is in progress */
	int wake[2][2];   /* pipes that cut a write (WR) or a read (RD) short */
	int stop[2];      /* pipe that ends the watcher */
	pthread_t watcher;
	struct conn *next;
} conn;

static JavaVM *jvm;
static conn *conns;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static conn *find(JNIEnv *env, jobject thiz)
{
	conn *c;
	pthread_mutex_lock(&lock);
	for (c = conns; c != NULL && !(*env)->IsSameObject(env, c->obj, thiz); c = c->next)
		;
	pthread_mutex_unlock(&lock);
	return c;
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static int left_ms(long long deadline)
{
	long long left;
	if (deadline < 0)
		return -1;
	left = deadline - now_ms();
	return left > 0 ? (int)left : 0;
}

static int open_raw(const char *path)
{
	struct termios t;
	int fd = open(path, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (fd < 0)
		return -1;
	if (tcgetattr(fd, &t) < 0) {
		close(fd);
		return -1;
	}
	cfmakeraw(&t);
	t.c_cflag &= ~CSTOPB;
	t.c_cflag |= CLOCAL | CREAD;
	cfsetispeed(&t, B9600);
	cfsetospeed(&t, B9600);
	tcsetattr(fd, TCSANOW, &t);
	tcflush(fd, TCIOFLUSH);
	return fd;
}

/* Marks an operation in progress and drops interrupts left from an earlier one. */
static int begin(conn *c, int op)
{
	char b[16];
	int fd;
	pthread_mutex_lock(&lock);
	if (c->removed) {
		pthread_mutex_unlock(&lock);
		return -1;
	}
	c->busy[op] = 1;
	while (read(c->wake[op][0], b, sizeof b) > 0)
		;
	fd = c->fd;
	pthread_mutex_unlock(&lock);
	return fd;
}

static void end(conn *c, int op)
{
	pthread_mutex_lock(&lock);
	c->busy[op] = 0;
	pthread_mutex_unlock(&lock);
}

static void fire(JNIEnv *env, conn *c, jmethodID m, jlong status)
{
	(*env)->CallVoidMethod(env, c->obj, m, status, (jlong)0);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void *watch(void *arg)
{
	conn *c = arg;
	JNIEnv *env;
	jmethodID m;
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL) != JNI_OK)
		return NULL;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, c->obj), "fireEvent", "(JJ)V");
	for (;;) {
		struct pollfd p[2] = { { c->stop[0], POLLIN, 0 }, { c->fd, 0, 0 } };
		int removed = c->removed;
		int fd;
		if (poll(p, removed ? 1 : 2, removed ? REPLUG_MS : -1) < 0 && errno != EINTR)
			break;
		if (p[0].revents)
			break;
		if (!removed) {
			if (!(p[1].revents & (POLLHUP | POLLERR | POLLNVAL)))
				continue;
			pthread_mutex_lock(&lock);
			c->removed = 1;
			pthread_mutex_unlock(&lock);
			fire(env, c, m, 0);
		} else if ((fd = open_raw(c->path)) >= 0) {
			pthread_mutex_lock(&lock);
			dup2(fd, c->fd);
			c->removed = 0;
			pthread_mutex_unlock(&lock);
			close(fd);
			fire(env, c, m, 1);
		}
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_JConnector_openj(JNIEnv *env, jobject thiz, jstring devName)
{
	const char *path;
	conn *c;
	int fd, i;
	if (devName == NULL)
		return JNI_FALSE;
	path = (*env)->GetStringUTFChars(env, devName, NULL);
	fd = open_raw(path);
	if (fd < 0) {
		(*env)->ReleaseStringUTFChars(env, devName, path);
		return JNI_FALSE;
	}
	c = calloc(1, sizeof *c);
	c->path = strdup(path);
	(*env)->ReleaseStringUTFChars(env, devName, path);
	c->fd = fd;
	pipe(c->wake[WR]);
	pipe(c->wake[RD]);
	pipe(c->stop);
	for (i = 0; i < 2; i++)
		fcntl(c->wake[i][0], F_SETFL, O_NONBLOCK);
	c->obj = (*env)->NewGlobalRef(env, thiz);
	(*env)->GetJavaVM(env, &jvm);
	pthread_mutex_lock(&lock);
	c->next = conns;
	conns = c;
	pthread_mutex_unlock(&lock);
	pthread_create(&c->watcher, NULL, watch, c);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_evlalio_connector_JConnector_closej(JNIEnv *env, jobject thiz)
{
	conn *c = find(env, thiz), **pc;
	int i;
	if (c == NULL)
		return;
	write(c->stop[1], "", 1);
	pthread_join(c->watcher, NULL);
	pthread_mutex_lock(&lock);
	for (pc = &conns; *pc != c; pc = &(*pc)->next)
		;
	*pc = c->next;
	pthread_mutex_unlock(&lock);
	close(c->fd);
	for (i = 0; i < 2; i++) {
		close(c->wake[i][0]);
		close(c->wake[i][1]);
		close(c->stop[i]);
	}
	(*env)->DeleteGlobalRef(env, c->obj);
	free(c->path);
	free(c);
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_JConnector_writej(JNIEnv *env, jobject thiz, jbyteArray buf, jint timeout)
{
	conn *c = find(env, thiz);
	long long deadline = timeout < 0 ? -1 : now_ms() + timeout;
	jsize len, done = 0;
	jbyte *data;
	int fd, ret;
	if (c == NULL || buf == NULL)
		return TIMEOUT;
	if ((fd = begin(c, WR)) < 0)
		return DEV_REMOVED;
	len = (*env)->GetArrayLength(env, buf);
	data = (*env)->GetByteArrayElements(env, buf, NULL);
	for (ret = 0; ret == 0 && done < len; ) {
		struct pollfd p[2] = { { fd, POLLOUT, 0 }, { c->wake[WR][0], POLLIN, 0 } };
		int n = poll(p, 2, left_ms(deadline));
		if (n < 0 && errno == EINTR)
			continue;
		if (n == 0)
			ret = TIMEOUT;
		else if (p[1].revents)
			ret = INTERRUPTED;
		else if (p[0].revents & (POLLHUP | POLLERR | POLLNVAL))
			ret = DEV_REMOVED;
		else if ((n = write(fd, data + done, len - done)) > 0)
			done += n;
		else if (n < 0 && errno != EAGAIN)
			ret = DEV_REMOVED;
	}
	(*env)->ReleaseByteArrayElements(env, buf, data, JNI_ABORT);
	end(c, WR);
	return ret != 0 ? ret : done;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_JConnector_readj(JNIEnv *env, jobject thiz, jbyteArray buf, jint timeout)
{
	conn *c = find(env, thiz);
	long long deadline = timeout < 0 ? -1 : now_ms() + timeout;
	jsize cap, got = 0;
	char *data;
	int fd, ret;
	if (c == NULL || buf == NULL)
		return TIMEOUT;
	if ((fd = begin(c, RD)) < 0)
		return DEV_REMOVED;
	cap = (*env)->GetArrayLength(env, buf);
	data = malloc(cap > 0 ? cap : 1);
	for (ret = 0; ret == 0 && got < cap; ) {
		struct pollfd p[2] = { { fd, POLLIN, 0 }, { c->wake[RD][0], POLLIN, 0 } };
		int n = poll(p, 2, got == 0 ? left_ms(deadline) : QUIET_MS);
		if (n < 0 && errno == EINTR)
			continue;
		if (n == 0)
			break;
		if (p[1].revents)
			ret = INTERRUPTED;
		else if (p[0].revents & POLLIN) {
			if ((n = read(fd, data + got, cap - got)) > 0)
				got += n;
			else if (n == 0 || errno != EAGAIN)
				ret = DEV_REMOVED;
		} else if (p[0].revents)
			ret = DEV_REMOVED;
	}
	end(c, RD);
	if (ret == 0 && got > 0)
		(*env)->SetByteArrayRegion(env, buf, 0, got, (jbyte *)data);
	free(data);
	return ret != 0 ? ret : got > 0 ? got : TIMEOUT;
}

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_JConnector_interruptj(JNIEnv *env, jobject thiz, jint op)
{
	conn *c = find(env, thiz);
	if (c == NULL)
		return JNI_TRUE;
	pthread_mutex_lock(&lock);
	if (op == PURGE)
		tcflush(c->fd, TCIOFLUSH);
	else if ((op == WR || op == RD) && c->busy[op])
		write(c->wake[op][1], "", 1);
	pthread_mutex_unlock(&lock);
	return JNI_TRUE;
}

/* IO_BRCMD, IO_BRDATA, IO_CLAIM and IO_RELEASE switch modes of keyboard-wedge connectors; a
 * serial line has none of them. */
JNIEXPORT jint JNICALL Java_com_evlalio_connector_JConnector_ioctrlj(JNIEnv *env, jobject thiz, jlong op, jlong param)
{
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_JConnector_getTypej(JNIEnv *env, jobject thiz)
{
	return TYPE_SERIAL;
}
