/*
 * Converts between byte arrays and numbers.
 */
package com.fennolio.debugger.variablemanager;

public class Calculator
{
	/**
	 * Reads len bytes from offset as an unsigned number, least significant byte first when
	 * littleEndian is set.
	 */
	public static long getValueFromArray(byte[] bytes, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			value = (value << 8) | (bytes[index] & 0xff);
		}
		return value;
	}

	/**
	 * The low len bytes of value, least significant first.
	 */
	public static byte[] getByteArrayFromLong(long value, int len)
	{
		byte[] bytes = new byte[len];
		for (int i = 0; i < len && i < 8; i++)
		{
			bytes[i] = (byte) (value >>> (8 * i));
		}
		return bytes;
	}
}
