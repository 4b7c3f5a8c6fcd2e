/*
 * Any packet from the target; AbstractIncomingPacket tells its kind.
 */
package com.fennolio.debugger.incomingpackets;

public class IncomingPacket extends AbstractIncomingPacket
{
	public IncomingPacket(byte[] _bytes, short _len)
	{
		super(_bytes, _len);
	}
}
