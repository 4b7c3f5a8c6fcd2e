/*
 * Stand-in for the Windows symbol manager adapter (PDB reader): the "PDB" is a text map file,
 * one "<source file> <line> <offset hex>" entry per line; every other query answers empty.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define MAX_MODS 64
#define MAX_ENTRIES 1024
#define MAX_PATH 1024

struct module {
	char path[MAX_PATH];
	jlong base;
	jlong size;
};

static struct module mods[MAX_MODS];
static int nmods;

static char names[MAX_ENTRIES][MAX_PATH];
static int nnames;

static jlong match_addr[MAX_ENTRIES];
static jlong match_mod[MAX_ENTRIES];
static int nmatch;

static FILE *open_map(const char *path)
{
	char alt[MAX_PATH];
	FILE *f = fopen(path, "r");
	int i;

	if (f)
		return f;
	snprintf(alt, sizeof(alt), "%s", path);
	for (i = 0; alt[i]; i++)
		if (alt[i] == '\\')
			alt[i] = '/';
	return fopen(alt, "r");
}

/* reads one map line; returns 1 when it holds an entry */
static int read_entry(FILE *f, char *file, int *line, unsigned long long *off)
{
	char buf[MAX_PATH + 64];

	while (fgets(buf, sizeof(buf), f)) {
		char offs[64];
		if (sscanf(buf, "%1023s %d %63s", file, line, offs) == 3) {
			*off = strtoull(offs, NULL, 16);
			return 1;
		}
	}
	return 0;
}

static int same_file(const char *a, const char *b)
{
	for (; *a && *b; a++, b++) {
		int x = *a == '\\' ? '/' : tolower((unsigned char)*a);
		int y = *b == '\\' ? '/' : tolower((unsigned char)*b);
		if (x != y)
			return 0;
	}
	return *a == *b;
}

static void get_str(JNIEnv *env, jstring s, char *out)
{
	const char *c;

	out[0] = 0;
	if (!s)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	if (c) {
		snprintf(out, MAX_PATH, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

#define FN(t, n) JNIEXPORT t JNICALL Java_com_fennolio_debugger_symbolicinfo_MicrosoftSymbolManagerJNI_##n

FN(jint, native_1set_1module_1load_1Info)(JNIEnv *env, jobject o, jstring path, jlong addr, jlong len)
{
	int i;

	for (i = 0; i < nmods; i++)
		if (mods[i].base == addr)
			break;
	if (i == nmods) {
		if (nmods == MAX_MODS)
			return 0;
		nmods++;
	}
	get_str(env, path, mods[i].path);
	mods[i].base = addr;
	mods[i].size = len;
	return 0;
}

FN(jint, native_1clear_1module_1info)(JNIEnv *env, jobject o)
{
	nmods = 0;
	return 0;
}

FN(jint, native_1build_1srcfiles_1to_1imagemap)(JNIEnv *env, jobject o, jstring pdb, jstring nick, jlong base, jlong size)
{
	char path[MAX_PATH], file[MAX_PATH];
	unsigned long long off;
	int line, i;
	FILE *f;

	nnames = 0;
	get_str(env, pdb, path);
	f = open_map(path);
	if (!f)
		return 0;
	while (nnames < MAX_ENTRIES && read_entry(f, file, &line, &off)) {
		for (i = 0; i < nnames; i++)
			if (strcmp(names[i], file) == 0)
				break;
		if (i == nnames)
			strcpy(names[nnames++], file);
	}
	fclose(f);
	return nnames;
}

FN(jstring, native_1get_1filename)(JNIEnv *env, jobject o, jint i)
{
	if (i < 0 || i >= nnames)
		return NULL;
	return (*env)->NewStringUTF(env, names[i]);
}

FN(jint, native_1compute_1address)(JNIEnv *env, jobject o, jstring fname, jint lineNo)
{
	char want[MAX_PATH], file[MAX_PATH];
	unsigned long long off;
	int line, m;
	FILE *f;

	nmatch = 0;
	get_str(env, fname, want);
	for (m = 0; m < nmods; m++) {
		f = open_map(mods[m].path);
		if (!f)
			continue;
		while (nmatch < MAX_ENTRIES && read_entry(f, file, &line, &off)) {
			if (line == lineNo && same_file(file, want)) {
				match_addr[nmatch] = mods[m].base + (jlong)off;
				match_mod[nmatch] = mods[m].base;
				nmatch++;
			}
		}
		fclose(f);
	}
	return nmatch;
}

FN(jlong, native_1get_1matched_1addr)(JNIEnv *env, jobject o, jint i)
{
	return (i >= 0 && i < nmatch) ? match_addr[i] : 0;
}

FN(jlong, native_1get_1matched_1module_1addr)(JNIEnv *env, jobject o, jint i)
{
	return (i >= 0 && i < nmatch) ? match_mod[i] : 0;
}

/* everything below answers empty */
FN(jint, native_1initialize_1com)(JNIEnv *env, jobject o) { return 0; }
FN(jint, native_1init_1breakpoint_1context)(JNIEnv *env, jobject o) { return 0; }
FN(jint, native_1set_1proc_1mode)(JNIEnv *env, jobject o, jint mode) { return 0; }
FN(jint, native_1set_1register)(JNIEnv *env, jobject o, jint id, jlong v) { return 0; }
FN(jint, native_1compute_1source_1info)(JNIEnv *env, jobject o, jlong base, jlong off) { return 0; }
FN(jlong, native_1get_1func_1start_1addr)(JNIEnv *env, jobject o, jlong a) { return 0; }
FN(jint, native_1get_1func_1len)(JNIEnv *env, jobject o, jlong a) { return 0; }
FN(jstring, native_1get_1func_1name)(JNIEnv *env, jobject o, jlong a) { return NULL; }
FN(jstring, native_1get_1func_1file_1name)(JNIEnv *env, jobject o, jlong a) { return NULL; }
FN(jint, native_1get_1line_1no)(JNIEnv *env, jobject o, jlong i) { return 0; }
FN(jlong, native_1get_1line_1start_1addr)(JNIEnv *env, jobject o, jlong i) { return 0; }
FN(jlong, native_1get_1line_1end_1addr)(JNIEnv *env, jobject o, jlong i) { return 0; }
FN(jint, native_1compute_1assembly_1info)(JNIEnv *env, jobject o, jlong base, jint len, jbyteArray b, jint max) { return 0; }
FN(jstring, native_1get_1asm_1instruction)(JNIEnv *env, jobject o, jlong i) { return NULL; }
FN(jlong, native_1get_1asm_1address)(JNIEnv *env, jobject o, jlong i) { return 0; }
FN(jlong, native_1get_1asm_1length)(JNIEnv *env, jobject o, jlong i) { return 0; }
FN(jlong, native_1get_1asm_1offset)(JNIEnv *env, jobject o, jlong i) { return 0; }
FN(jint, native_1discover_1local_1variables)(JNIEnv *env, jobject o, jlong eip) { return 0; }
FN(jstring, native_1get_1local_1var)(JNIEnv *env, jobject o, jint i) { return NULL; }
FN(jstring, native_1get_1global_1var)(JNIEnv *env, jobject o, jlong a, jstring n) { return NULL; }
FN(jlongArray, native_1get_1call_1stack)(JNIEnv *env, jobject o, jlong eip) { return NULL; }
FN(jint, native_1set_1veb_1path)(JNIEnv *env, jobject o, jstring p) { return 0; }
