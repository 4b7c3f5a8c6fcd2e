/*
 * Sets and clears hardware breakpoints in the target's four debug registers. A breakpoint takes
 * the first free register and exists only once the target has acknowledged it.
 */
package com.fennolio.debugger.breakpoints;

import com.fennolio.debugger.dbgcommands.DbgCmdHwBreakpoint;
import com.fennolio.debugger.kernel.Module;
import com.fennolio.debugger.kernel.ModuleManager;
import com.fennolio.debugger.symbolicinfo.SourceInfoProviderFactory;
import com.fennolio.debugger.symbolicinfo.SourceInfoProviderMS;

public class BreakpointManager
{
	public static final int HW_REGISTER_COUNT = 4;
	private static final BreakpointManager instance = new BreakpointManager();
	private HwBreakpoint[] registers = new HwBreakpoint[HW_REGISTER_COUNT];
	private int nextId = 1;

	public static BreakpointManager getInstance()
	{
		return instance;
	}

	/**
	 * Returns null when no register is free or the target does not acknowledge.
	 */
	public synchronized AbstractBreakpoint addBreakpoint(long _addr)
	{
		for (int reg = 0; reg < HW_REGISTER_COUNT; reg++)
		{
			if (registers[reg] == null)
			{
				if (!new DbgCmdHwBreakpoint(true, reg, _addr).execTarget())
				{
					return null;
				}
				HwBreakpoint bp = new HwBreakpoint(nextId++, _addr);
				registers[reg] = bp;
				return bp;
			}
		}
		return null;
	}

	/**
	 * Sets a breakpoint at the first address the symbol provider gives for file:line inside the
	 * named module.
	 */
	public AbstractBreakpoint addBreakpoint(String _file, int _line, String _module)
	{
		Module module = ModuleManager.getInstance().getModuleByName(_module);
		if (module == null)
		{
			return null;
		}
		SourceInfoProviderMS provider = SourceInfoProviderFactory.getProvider();
		int count = provider.computeAddress(_file, _line);
		for (int i = 0; i < count; i++)
		{
			if (provider.getMatchedModuleAddress(i) == module.getLoadAddress())
			{
				return addBreakpoint(provider.getMatchedAddress(i));
			}
		}
		return null;
	}

	/**
	 * An unknown id does nothing.
	 */
	public synchronized void deleteBreakpoint(int _id)
	{
		for (int reg = 0; reg < HW_REGISTER_COUNT; reg++)
		{
			if (registers[reg] != null && registers[reg].id == _id)
			{
				new DbgCmdHwBreakpoint(false, reg, registers[reg].address).execTarget();
				registers[reg] = null;
			}
		}
	}

	public synchronized void deleteTemporaryBreakpoints()
	{
		for (HwBreakpoint bp : registers)
		{
			if (bp != null && bp.temporary)
			{
				deleteBreakpoint(bp.id);
			}
		}
	}

	/**
	 * MICommandExecRunToLine brackets its breakpoint with this; nothing tells the user's
	 * breakpoints from others, so it does nothing.
	 */
	public void setUserbp(boolean _userbp)
	{
	}

	public synchronized int getRemainingHwRegistryCount()
	{
		int free = 0;
		for (HwBreakpoint bp : registers)
		{
			if (bp == null)
			{
				free++;
			}
		}
		return free;
	}
}
