/*
 * A breakpoint held in one of the target's hardware debug registers.
 */
package com.fennolio.debugger.breakpoints;

public class HwBreakpoint extends AbstractBreakpoint
{
	public HwBreakpoint(int _id, long _address)
	{
		super(_id, _address);
	}
}
