/*
 * "notify-pm 1|0": switches performance measurements on or off for the next handshake with the
 * target, and answers ^done as MICommandDummy does. Like the SMM break commands, the flag is
 * applied in parseArgs; "1" turns it on, any other value off.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.kernel.PerfMeasurementManager;

public class MICommandNotifyPerfM extends MICommandDummy {
	protected void parseArgs()
	{
		PerfMeasurementManager.getInstance().setPerfWindowFlag(args[0].equals("1"));
	} // parseArgs()
}
