/*
 * Where a command waits for its reply: keyed by the packet number or data id it expects, it holds
 * the reply once one arrives. The waiter and the receiving thread wait and notify on it.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.incomingpackets.AbstractIncomingPacket;

public class PacketSynchronizer
{
	private byte key;
	private volatile AbstractIncomingPacket pkt = null;

	public PacketSynchronizer(byte _key)
	{
		key = _key;
	}

	public boolean isPktAvailable()
	{
		return pkt != null;
	}

	public AbstractIncomingPacket getPkt()
	{
		return pkt;
	}

	public void setPkt(AbstractIncomingPacket _pkt)
	{
		pkt = _pkt;
	}

	public void clearPkt()
	{
		pkt = null;
	}
}
