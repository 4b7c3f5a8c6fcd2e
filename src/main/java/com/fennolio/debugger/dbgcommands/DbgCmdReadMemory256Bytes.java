/*
 * Reads the 256 bytes of target memory that start at an address. Body: address(8).
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.variablemanager.Calculator;

public class DbgCmdReadMemory256Bytes extends AbstractDbgDataCmd
{
	private byte[] bytes;

	public DbgCmdReadMemory256Bytes(long _address)
	{
		commandId = CMD_READ_256_BYTES;
		bytes = Calculator.getByteArrayFromLong(_address, 8);
	}

	@Override
	public byte[] GetBytes()
	{
		return bytes;
	}
}
