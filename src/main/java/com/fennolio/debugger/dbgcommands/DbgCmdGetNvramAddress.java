/*
 * Asks the target where its NVRAM firmware volume lies. Reply: address(8) header length(4).
 */
package com.fennolio.debugger.dbgcommands;

public class DbgCmdGetNvramAddress extends AbstractDbgDataCmd
{
	public DbgCmdGetNvramAddress()
	{
		commandId = CMD_NVRAM_ADDRESS;
	}
}
