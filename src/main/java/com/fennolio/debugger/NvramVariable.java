/*
 * One NVRAM variable as parsed by DbgCmdComputeNvram: name, data bytes and size, GUID bytes and
 * text, and the attribute byte.
 */
package com.fennolio.debugger;

public class NvramVariable
{
	public String varName;
	public byte[] data;
	public int dataSize;
	public byte[] guidBuffer;
	public String guidStr;
	public byte flag;
}
