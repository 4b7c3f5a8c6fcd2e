/*
 * A breakpoint held in one of the target's hardware debug registers.
 */
package com.fennolio.debugger.breakpoints;

public class HwBreakpoint extends AbstractBreakpoint
{
	int register;

	public HwBreakpoint(int _id, long _address, int _register)
	{
		super(_id, _address);
		register = _register;
	}
}
