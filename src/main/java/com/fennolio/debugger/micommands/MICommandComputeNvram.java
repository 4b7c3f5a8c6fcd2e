/*
 * "compute-nvramvars": reads the NVRAM variables from the halted target and answers the UI block
 * (variable count, then each name and GUID) as hex.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.dbgcommands.DbgCmdComputeNvram;

public class MICommandComputeNvram extends AbstractMICommand {
	public MICommandComputeNvram() {
		canExecWhileTargetRunning = false;
	} // constructor()

	public void execute()
	{
		DbgCmdComputeNvram cmd = new DbgCmdComputeNvram();
		if (cmd.execTarget() && cmd.getOutput() != null)
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : cmd.getOutput())
			{
				hex.append(String.format("%02x", b));
			}
			System.out.println(getToken() + "^done,value=\"" + hex + "\"");
		}
		else
		{
			System.out.println(getToken() + "^error,msg=\"Unable to compute the NVRAM variables\"");
		}
		showPrompt();
	} // execute()
}
