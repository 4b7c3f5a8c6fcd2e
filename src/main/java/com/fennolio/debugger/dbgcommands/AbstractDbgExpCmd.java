/*
 * An exception command: a bare packet whose sub command (byte 3) tells the target what to do. It
 * is never acknowledged.
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.transporter.Transport;

public abstract class AbstractDbgExpCmd extends AbstractDbgCmd
{
	public abstract byte getExpSubCmd();

	@Override
	public boolean execTarget()
	{
		Transport.getInstance().executeCmdExp(this);
		return true;
	}
}
