/*
 * A breakpoint the debugger has set in the target: its id, address, whether it is shown to the
 * user and whether it is temporary (removed at the next halt after a run to line).
 */
package com.fennolio.debugger.breakpoints;

public abstract class AbstractBreakpoint
{
	public int id;
	public boolean displayed = true;
	public long address;
	boolean temporary = false;

	public AbstractBreakpoint(int _id, long _address)
	{
		id = _id;
		address = _address;
	}

	public void setTemporary(boolean _temporary)
	{
		temporary = _temporary;
	}
}
