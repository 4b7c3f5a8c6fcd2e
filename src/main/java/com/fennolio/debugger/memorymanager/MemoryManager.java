/*
 * Reads target memory of any size and alignment.
 */
package com.fennolio.debugger.memorymanager;

import com.fennolio.debugger.dbgcommands.DbgCmdReadMemory;

public class MemoryManager
{
	private static final MemoryManager instance = new MemoryManager();

	public static MemoryManager getInstance()
	{
		return instance;
	}

	public byte[] readMemory(long _address, int _size) throws Exception
	{
		// DbgCmdReadMemory splits the read into requests of at most MAX_CHUNK bytes and joins the
		// replies.
		DbgCmdReadMemory cmd = new DbgCmdReadMemory(_address, _size);
		// Any failed or short chunk fails the whole read; no partial data is returned.
		if (!cmd.execTarget())
		{
			throw new Exception("Unable to read " + _size + " bytes of target memory at 0x" + Long.toHexString(_address));
		}
		return cmd.getOutput();
	}
}
