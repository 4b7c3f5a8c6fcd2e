/*
 * A command the target answers with a data packet whose data id is the command's own id. The
 * default execTarget sends it, keeps the reply's payload for getOutput and acknowledges the reply.
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.incomingpackets.AbstractIncomingPacket;
import com.fennolio.debugger.transporter.Transport;

public abstract class AbstractDbgDataCmd extends AbstractDbgCmd
{
	private byte[] output = null;

	public byte getExpectedDataCmdId()
	{
		return getXportCommandId();
	}

	@Override
	public boolean execTarget()
	{
		AbstractIncomingPacket in = Transport.getInstance().executeCmdWithOutput(this);
		if (in == null)
		{
			return false;
		}
		output = in.getPayload();
		Transport.getInstance().handleDataPkt(in.getPktNum());
		return true;
	}

	public byte[] getOutput()
	{
		return output;
	}
}
