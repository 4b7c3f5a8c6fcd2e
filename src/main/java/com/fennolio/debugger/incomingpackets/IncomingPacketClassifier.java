/*
 * Turns the bytes of a received packet into a packet object.
 */
package com.fennolio.debugger.incomingpackets;

public class IncomingPacketClassifier
{
	public AbstractIncomingPacket CreateIncomingPacketObject(byte[] _packet, short _len)
	{
		return new IncomingPacket(_packet, _len);
	}
}
