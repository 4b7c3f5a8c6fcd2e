/*
 * Keeps the performance-measurement flags: the window flag the user sets (notify-pm) and the mode
 * flag agreed with the target in the handshake.
 */
package com.fennolio.debugger.kernel;

public class PerfMeasurementManager
{
	private static final PerfMeasurementManager instance = new PerfMeasurementManager();
	private volatile boolean perfWindowFlag = false;
	private volatile boolean perfModeFlag = false;

	public static PerfMeasurementManager getInstance()
	{
		return instance;
	}

	public boolean getPerfWindowFlag()
	{
		return perfWindowFlag;
	}

	public void setPerfWindowFlag(boolean _flag)
	{
		perfWindowFlag = _flag;
	}

	public void setPerfModeFlag(boolean _flag)
	{
		perfModeFlag = _flag;
	}
}
