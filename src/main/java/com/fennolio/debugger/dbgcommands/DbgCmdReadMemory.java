/*
 * Reads size bytes of target memory from an address, in requests of at most 0x1000 bytes. Body
 * of each request: address(8) length(4).
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.variablemanager.Calculator;

public class DbgCmdReadMemory extends AbstractDbgDataCmd
{
	public static final int MAX_CHUNK = 0x1000;
	private long address;
	private int size;
	/**
	 * The same 12-byte body is refilled for each chunk before the inherited send, because GetBytes
	 * hands out this array as the request body.
	 */
	private byte[] bytes = new byte[12];
	private byte[] data = null;

	public DbgCmdReadMemory(long _address, int _size)
	{
		commandId = CMD_READ_MEMORY;
		address = _address;
		size = _size;
	}

	@Override
	public boolean execTarget()
	{
		byte[] result = new byte[size];
		// Example: size 0x2800 sends three requests of 0x1000, 0x1000 and 0x800 bytes at address,
		// address+0x1000 and address+0x2000; size 0 sends nothing and succeeds with an empty
		// array.
		for (int done = 0; done < size; done += MAX_CHUNK)
		{
			int len = Math.min(MAX_CHUNK, size - done);
			System.arraycopy(Calculator.getByteArrayFromLong(address + done, 8), 0, bytes, 0, 8);
			System.arraycopy(Calculator.getByteArrayFromLong(len, 4), 0, bytes, 8, 4);
			// A failed send or a reply shorter than asked for stops the whole read, and data keeps
			// its earlier value.
			if (!super.execTarget() || super.getOutput().length < len)
			{
				return false;
			}
			System.arraycopy(super.getOutput(), 0, result, done, len);
		}
		data = result;
		return true;
	}

	@Override
	public byte[] getOutput()
	{
		return data;
	}

	@Override
	public byte[] GetBytes()
	{
		return bytes;
	}
}
