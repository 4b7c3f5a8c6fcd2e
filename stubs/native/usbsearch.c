/* Stand-in for the Windows USB device search library: looks for a vendor/product id under sysfs. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>

static int read_hex(const char *dir, const char *name, const char *file, unsigned long *v)
{
	char path[1024], buf[64], *end;
	FILE *f;

	snprintf(path, sizeof(path), "%s/%s/%s", dir, name, file);
	f = fopen(path, "r");
	if (!f)
		return 0;
	if (!fgets(buf, sizeof(buf), f)) {
		fclose(f);
		return 0;
	}
	fclose(f);
	*v = strtoul(buf, &end, 16);
	return end != buf;
}

static int parse_id(JNIEnv *env, jstring s, unsigned long *v)
{
	const char *c;
	char *end;
	int ok;

	if (!s)
		return 0;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c)
		return 0;
	*v = strtoul(c, &end, 16);
	ok = end != c;
	(*env)->ReleaseStringUTFChars(env, s, c);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_fennolio_debugger_UsbSearchJNI_native_1usbsearch(JNIEnv *env, jobject o, jstring vid, jstring pid)
{
	const char *dir = getenv("USB_DEVICES_DIR");
	unsigned long want_v, want_p, v, p;
	struct dirent *e;
	DIR *d;
	int found = 0;

	if (!dir || !*dir)
		dir = "/sys/bus/usb/devices";
	if (!parse_id(env, vid, &want_v) || !parse_id(env, pid, &want_p))
		return JNI_FALSE;
	d = opendir(dir);
	if (!d)
		return JNI_FALSE;
	while (!found && (e = readdir(d)) != NULL) {
		if (e->d_name[0] == '.')
			continue;
		if (read_hex(dir, e->d_name, "idVendor", &v) && read_hex(dir, e->d_name, "idProduct", &p))
			found = v == want_v && p == want_p;
	}
	closedir(d);
	return found ? JNI_TRUE : JNI_FALSE;
}
