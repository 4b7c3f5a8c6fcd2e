/*
 * Asks the target to break at its next SMM entry or exit.
 */
package com.fennolio.debugger.dbgcommands;

public class DbgCmdSmmBreak extends AbstractDbgExpCmd
{
	public static final byte SMM_ENTRY = 3;
	public static final byte SMM_EXIT = 4;
	private byte subCmd;

	public DbgCmdSmmBreak(byte _subCmd)
	{
		subCmd = _subCmd;
	}

	@Override
	public byte getExpSubCmd()
	{
		return subCmd;
	}
}
