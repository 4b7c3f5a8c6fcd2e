/*
 * Takes each packet that PacketReceiver reads from the port.
 */
package com.fennolio.debugger.transporter;

public interface PacketListener
{
	void packetAvailable(byte[] packet, short len);
}
