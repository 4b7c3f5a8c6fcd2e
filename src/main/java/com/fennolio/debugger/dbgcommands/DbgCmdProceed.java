/*
 * Lets the target run. The kernel counts the target as running from here until its next halt;
 * the SMM break requests the user switched on go out just before the proceed.
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.kernel.Kernel;

public class DbgCmdProceed extends AbstractDbgCmd
{
	public DbgCmdProceed()
	{
		commandId = CMD_PROCEED;
	}

	@Override
	public boolean execTarget()
	{
		Kernel kernel = Kernel.getInstance();
		kernel.setTargetRunning(true);
		if (kernel.getSmmEntry())
		{
			new DbgCmdSmmBreak(DbgCmdSmmBreak.SMM_ENTRY).execTarget();
		}
		if (kernel.getSmmExit())
		{
			new DbgCmdSmmBreak(DbgCmdSmmBreak.SMM_EXIT).execTarget();
		}
		return super.execTarget();
	}
}
