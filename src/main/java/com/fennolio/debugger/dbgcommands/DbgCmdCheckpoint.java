/*
 * Adds or removes a checkpoint in the target. Body: add(1) value(2).
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.variablemanager.Calculator;

public class DbgCmdCheckpoint extends AbstractDbgCmd
{
	private byte[] bytes = new byte[3];

	public DbgCmdCheckpoint(boolean _add, int _value)
	{
		commandId = CMD_CHECKPOINT;
		bytes[0] = (byte) (_add ? 1 : 0);
		System.arraycopy(Calculator.getByteArrayFromLong(_value, 2), 0, bytes, 1, 2);
	}

	@Override
	public byte[] GetBytes()
	{
		return bytes;
	}
}
