/*
 * A breakpoint the debugger has set in the target: its id, address, whether it is shown to the
 * user, whether it is temporary (removed at the next halt after a run to line) and whether the
 * user made it.
 */
package com.fennolio.debugger.breakpoints;

public abstract class AbstractBreakpoint
{
	public int id;
	public boolean displayed = true;
	public long address;
	boolean temporary = false;
	boolean user = false;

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
