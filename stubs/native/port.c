/* Stand-in for the Windows WinUSB3/WinUSB/serial port libraries: a TCP link to the target stand-in. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <poll.h>
#include <sys/socket.h>
#include <sys/ioctl.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>

static int fd = -1;

static int tcp_port(void)
{
	char *s = getenv("TARGET_TCP_PORT");
	return (s && *s) ? atoi(s) : 4700;
}

static void throw_ex(JNIEnv *env, const char *msg)
{
	jclass c = (*env)->FindClass(env, "java/lang/Exception");
	if (c)
		(*env)->ThrowNew(env, c, msg);
}

static jint do_open(void)
{
	struct sockaddr_in a;
	int one = 1;

	if (fd >= 0) {
		close(fd);
		fd = -1;
	}
	fd = socket(AF_INET, SOCK_STREAM, 0);
	if (fd < 0)
		return 1;
	memset(&a, 0, sizeof(a));
	a.sin_family = AF_INET;
	a.sin_port = htons(tcp_port());
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	if (connect(fd, (struct sockaddr *)&a, sizeof(a)) < 0) {
		close(fd);
		fd = -1;
		return 1;
	}
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	return 0;
}

static jint do_close(void)
{
	if (fd >= 0)
		close(fd);
	fd = -1;
	return 0;
}

static jbyte do_read(JNIEnv *env, jint wait_ms)
{
	struct pollfd p;
	unsigned char b;
	int s = fd;
	int r;

	if (s >= 0) {
		p.fd = s;
		p.events = POLLIN;
		p.revents = 0;
		r = poll(&p, 1, wait_ms < 0 ? 0 : wait_ms);
		if (r == 0) {
			throw_ex(env, "Timeout");
			return 0;
		}
		if (r > 0 && recv(s, &b, 1, 0) == 1)
			return (jbyte)b;
	}
	if (wait_ms > 0)
		usleep((useconds_t)wait_ms * 1000);
	if (fd >= 0 && fd == s) {
		close(fd);
		fd = -1;
	}
	throw_ex(env, "No data or read failure");
	return 0;
}

static jint do_write(jbyte data)
{
	unsigned char b = (unsigned char)data;

	if (fd < 0)
		return 1;
	return send(fd, &b, 1, MSG_NOSIGNAL) == 1 ? 0 : 1;
}

static jint do_detect(void)
{
	int n = 0;

	if (fd < 0 || ioctl(fd, FIONREAD, &n) < 0)
		return 0;
	return n;
}

static jstring do_name(JNIEnv *env)
{
	char buf[64];

	snprintf(buf, sizeof(buf), "127.0.0.1:%d", tcp_port());
	return (*env)->NewStringUTF(env, buf);
}

static jint do_msg(JNIEnv *env, jstring msg)
{
	const char *s;

	if (!msg)
		return 0;
	s = (*env)->GetStringUTFChars(env, msg, NULL);
	if (s) {
		fprintf(stderr, "%s\n", s);
		(*env)->ReleaseStringUTFChars(env, msg, s);
	}
	return 0;
}

#define PORT_JNI(C) \
JNIEXPORT jint JNICALL Java_com_fennolio_debugger_##C##_native_1open(JNIEnv *env, jobject o, jint type, jint addr) { return do_open(); } \
JNIEXPORT jint JNICALL Java_com_fennolio_debugger_##C##_native_1close(JNIEnv *env, jobject o) { return do_close(); } \
JNIEXPORT jbyte JNICALL Java_com_fennolio_debugger_##C##_native_1readByte(JNIEnv *env, jobject o, jint w) { return do_read(env, w); } \
JNIEXPORT jint JNICALL Java_com_fennolio_debugger_##C##_native_1writeByte(JNIEnv *env, jobject o, jbyte d) { return do_write(d); } \
JNIEXPORT jint JNICALL Java_com_fennolio_debugger_##C##_native_1detectRx(JNIEnv *env, jobject o) { return do_detect(); } \
JNIEXPORT jstring JNICALL Java_com_fennolio_debugger_##C##_native_1getDevName(JNIEnv *env, jobject o) { return do_name(env); } \
JNIEXPORT jint JNICALL Java_com_fennolio_debugger_##C##_native_1writeMsg(JNIEnv *env, jobject o, jstring m) { return do_msg(env, m); } \
JNIEXPORT jint JNICALL Java_com_fennolio_debugger_##C##_native_1flush(JNIEnv *env, jobject o) { return 0; }

/* Each library holds the natives of its own class only (PORT_CLASS, set by the Makefile), as the
 * real ones do; the JVM may bind a native method in any loaded library that exports it. */
#define PORT_JNI_FOR(C) PORT_JNI(C)
PORT_JNI_FOR(PORT_CLASS)
