/*
 * Lets the target run one instruction.
 */
package com.fennolio.debugger.dbgcommands;

public class DbgCmdStep extends AbstractDbgCmd
{
	public DbgCmdStep()
	{
		commandId = CMD_STEP;
	}
}
