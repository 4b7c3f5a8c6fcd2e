/*
 * Stand-in for the Windows NVRAM manager library (used through JNA): walks records of the form
 * "NVAR" size(2, LE) attributes(1) guid(16) name(NUL-terminated) data.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HDR 23
#define MAX_VARS 4096

struct var {
	int attr;
	unsigned char *guid;
	char *name;
	unsigned char *data;
	int size;
};

static unsigned char *buf;
static struct var vars[MAX_VARS];
static int count = -1;
static char msg[128] = "No variables processed";

int ProcessVariables(const unsigned char *p, int len)
{
	int off = 0;

	free(buf);
	buf = NULL;
	count = 0;
	if (!p || len < 4 || memcmp(p, "NVAR", 4) != 0) {
		snprintf(msg, sizeof(msg), "No NVAR signature");
		return -1;
	}
	buf = malloc(len);
	if (!buf) {
		snprintf(msg, sizeof(msg), "Out of memory");
		return -1;
	}
	memcpy(buf, p, len);
	while (count < MAX_VARS && off + HDR <= len && memcmp(buf + off, "NVAR", 4) == 0) {
		int size = buf[off + 4] | (buf[off + 5] << 8);
		unsigned char *name = buf + off + HDR;
		int nlen;

		if (size <= HDR || off + size > len)
			break;
		nlen = strnlen((char *)name, size - HDR);
		if (nlen == size - HDR)
			break;	/* name not terminated inside the record */
		vars[count].attr = buf[off + 6];
		vars[count].guid = buf + off + 7;
		vars[count].name = (char *)name;
		vars[count].data = name + nlen + 1;
		vars[count].size = size - HDR - (nlen + 1);
		count++;
		off += size;
	}
	snprintf(msg, sizeof(msg), "OK: %d variables", count);
	return 0;
}

int GetVarCount(void)
{
	return count;
}

static int bad(int i)
{
	return i < 0 || i >= count;
}

const char *GetVariableName(int i)
{
	return bad(i) ? NULL : vars[i].name;
}

int GetVarData(void **out, int i)
{
	if (bad(i) || !out)
		return -1;
	*out = vars[i].data;
	return 0;
}

int GetVariableDataSize(int i)
{
	return bad(i) ? -1 : vars[i].size;
}

int GetVarAttribute(int i)
{
	return bad(i) ? -1 : vars[i].attr;
}

int GetVarGuid(void **out, int i)
{
	if (bad(i) || !out)
		return -1;
	*out = vars[i].guid;
	return 0;
}

const char *GetErrorMsg(void)
{
	return msg;
}
