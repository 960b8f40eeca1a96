/*
 * Stand-in for the MKPayUtils native library (com.mk.pay.utils.http.HttpJni.HttpClient):
 * a plain HTTP/1.0 client over a socket. It sends GET (method 0) or POST (1, with postData)
 * with the header lines HttpJni's HeaderBuilder built, and hands the raw response (headers + body)
 * to HttpJni.httpCallback(byte[], endofStream) as it reads it, PIECE bytes at a time, the last
 * piece with endofStream true (a short response comes in one call, a longer one in several).
 * Host names are resolved through java.net.InetAddress, so the JVM's host setting applies.
 * Returns the number of bytes received, -1 when the request could not be made.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define PIECE 128

static int resolve(JNIEnv *env, const char *host, char *ip, size_t n)
{
	jclass cls = (*env)->FindClass(env, "java/net/InetAddress");
	jmethodID byName = (*env)->GetStaticMethodID(env, cls, "getByName", "(Ljava/lang/String;)Ljava/net/InetAddress;");
	jmethodID addr = (*env)->GetMethodID(env, cls, "getHostAddress", "()Ljava/lang/String;");
	jstring jhost = (*env)->NewStringUTF(env, host);
	jobject ia = (*env)->CallStaticObjectMethod(env, cls, byName, jhost);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	jstring js = (jstring) (*env)->CallObjectMethod(env, ia, addr);
	const char *s = (*env)->GetStringUTFChars(env, js, NULL);
	snprintf(ip, n, "%s", s);
	(*env)->ReleaseStringUTFChars(env, js, s);
	return 0;
}

JNIEXPORT jint JNICALL
Java_com_mk_pay_utils_http_HttpJni_HttpClient(JNIEnv *env, jobject self, jobject ctx, jstring jurl,
		jint method, jstring jpost, jstring jheader)
{
	const char *u = (*env)->GetStringUTFChars(env, jurl, NULL);
	const char *p = jpost ? (*env)->GetStringUTFChars(env, jpost, NULL) : NULL;
	const char *h = jheader ? (*env)->GetStringUTFChars(env, jheader, NULL) : NULL;
	char host[256] = "", ip[64], path[2048] = "/";
	int port = 80, fd = -1, len = -1;
	const char *s = u;
	while (*s == ' ') s++; /* a Location value keeps the blank after "Location:" */
	if (strncmp(s, "http://", 7) == 0) s += 7;
	size_t hl = strcspn(s, ":/?");
	snprintf(host, sizeof host, "%.*s", (int) hl, s);
	s += hl;
	if (*s == ':') port = (int) strtol(s + 1, (char **) &s, 10);
	if (*s) snprintf(path, sizeof path, "%s%s", *s == '?' ? "/" : "", s);
	path[strcspn(path, " \r\n")] = 0;

	struct sockaddr_in sa;
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_port = htons(port);
	if (resolve(env, host, ip, sizeof ip) == 0 && inet_pton(AF_INET, ip, &sa.sin_addr) == 1
			&& (fd = socket(AF_INET, SOCK_STREAM, 0)) >= 0
			&& connect(fd, (struct sockaddr *) &sa, sizeof sa) == 0) {
		size_t plen = (method == 1 && p) ? strlen(p) : 0;
		size_t cap = strlen(path) + strlen(host) + (h ? strlen(h) : 0) + plen + 256;
		char *req = malloc(cap);
		int n = snprintf(req, cap, "%s %s HTTP/1.0\r\nHost: %s\r\n%s", method == 1 ? "POST" : "GET",
				path, host, h ? h : "");
		if (method == 1) n += snprintf(req + n, cap - n, "Content-Length: %zu\r\n", plen);
		n += snprintf(req + n, cap - n, "Connection: close\r\n\r\n");
		memcpy(req + n, p ? p : "", plen);
		if (write(fd, req, n + plen) == (ssize_t) (n + plen)) {
			/* the response is handed on as it is read, PIECE bytes at a time; a piece is held back
			 * until the next read shows whether it is the last (endofStream true) */
			char piece[2][PIECE];
			ssize_t r = read(fd, piece[0], PIECE), next;
			int i = 0;
			jmethodID cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "httpCallback", "([BZ)V");
			len = 0;
			while (r > 0) {
				next = read(fd, piece[1 - i], PIECE);
				jbyteArray arr = (*env)->NewByteArray(env, (jsize) r);
				(*env)->SetByteArrayRegion(env, arr, 0, (jsize) r, (jbyte *) piece[i]);
				(*env)->CallVoidMethod(env, self, cb, arr, next > 0 ? JNI_FALSE : JNI_TRUE);
				(*env)->DeleteLocalRef(env, arr);
				len += (int) r;
				r = next;
				i = 1 - i;
			}
		}
		free(req);
	}
	if (fd >= 0) close(fd);
	(*env)->ReleaseStringUTFChars(env, jurl, u);
	if (p) (*env)->ReleaseStringUTFChars(env, jpost, p);
	if (h) (*env)->ReleaseStringUTFChars(env, jheader, h);
	return len;
}
