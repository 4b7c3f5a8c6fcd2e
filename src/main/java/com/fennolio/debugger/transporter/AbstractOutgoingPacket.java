/*
 * A packet to the target, whole and ready for framing: header, body, checksum and size.
 */
package com.fennolio.debugger.transporter;

public abstract class AbstractOutgoingPacket
{
	public abstract byte[] GetBytes();

	public abstract short GetLen();
}
