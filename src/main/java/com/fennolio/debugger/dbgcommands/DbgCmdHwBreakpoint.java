/*
 * Sets or clears one hardware breakpoint register in the target. Body: set(1) register(1)
 * address(8).
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.variablemanager.Calculator;

public class DbgCmdHwBreakpoint extends AbstractDbgCmd
{
	private byte[] bytes = new byte[10];

	public DbgCmdHwBreakpoint(boolean _set, int _register, long _address)
	{
		commandId = CMD_HW_BREAKPOINT;
		bytes[0] = (byte) (_set ? 1 : 0);
		bytes[1] = (byte) _register;
		System.arraycopy(Calculator.getByteArrayFromLong(_address, 8), 0, bytes, 2, 8);
	}

	@Override
	public byte[] GetBytes()
	{
		return bytes;
	}
}
