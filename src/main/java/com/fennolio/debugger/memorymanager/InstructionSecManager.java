/*
 * Reads target memory in aligned blocks of 256 bytes and hands back the requested slice.
 */
package com.fennolio.debugger.memorymanager;

import com.fennolio.debugger.dbgcommands.DbgCmdReadMemory256Bytes;

public class InstructionSecManager
{
	public static final int BLOCK_SIZE = 256;
	private static final InstructionSecManager instance = new InstructionSecManager();

	public static InstructionSecManager getInstance()
	{
		return instance;
	}

	public byte[] readMemory(long _address, int _size) throws Exception
	{
		byte[] result = new byte[_size];
		// Rounds down to a 256-byte boundary: address 0x123F0 starts at block 0x12300.
		long block = _address & ~(long) (BLOCK_SIZE - 1);
		int done = 0;
		while (done < _size)
		{
			DbgCmdReadMemory256Bytes cmd = new DbgCmdReadMemory256Bytes(block);
			// Both a missing reply and one with fewer than 256 bytes end the read with an
			// exception.
			if (!cmd.execTarget() || cmd.getOutput().length < BLOCK_SIZE)
			{
				throw new Exception("Unable to read target memory at 0x" + Long.toHexString(block));
			}
			// Offset inside the current block, non-zero only for the first block. Example: 0x20
			// bytes at 0x123F0 copy 0x10 bytes from offset 0xF0 of 0x12300, then 0x10 from offset
			// 0 of 0x12400.
			int from = (int) (_address + done - block);
			int len = Math.min(BLOCK_SIZE - from, _size - done);
			System.arraycopy(cmd.getOutput(), from, result, done, len);
			done += len;
			block += BLOCK_SIZE;
		}
		return result;
	}
}
