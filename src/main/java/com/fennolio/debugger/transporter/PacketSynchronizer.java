/*
 * Where a command waits for its reply: Transport files it under the packet number or data id it
 * expects (the key it is made with), and it holds the reply once one arrives. The waiter and the
 * receiving thread wait and notify on it.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.incomingpackets.AbstractIncomingPacket;

public class PacketSynchronizer
{
	private volatile AbstractIncomingPacket pkt = null;

	public PacketSynchronizer(byte _key)
	{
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
