/*
 * Keeps whether the target has switched to the DXE phase, as ModuleManager reports it.
 */
package com.fennolio.debugger.kernel;

public class HaltModuleManager
{
	private static final HaltModuleManager instance = new HaltModuleManager();
	private boolean dxeSwitch = false;

	public static HaltModuleManager getInstance()
	{
		return instance;
	}

	public void SetDxeSwitch(boolean _dxeSwitch)
	{
		dxeSwitch = _dxeSwitch;
	}
}
