/*
 * A packet from the target, as unframed: [0] kind [1] number [2] type [3] arg [4] data id (data
 * and halt packets) [5..n-5] payload, then checksum(2) and size(2).
 */
package com.fennolio.debugger.incomingpackets;

import java.util.Arrays;

public abstract class AbstractIncomingPacket
{
	public static final byte TYPE_ACK = (byte) 0x81;
	protected byte[] bytes;
	protected short len;

	public AbstractIncomingPacket(byte[] _bytes, short _len)
	{
		bytes = _bytes;
		len = _len;
	}

	public boolean isAckPacket()
	{
		return bytes[1] == (byte) 0xFF && bytes[2] == TYPE_ACK;
	}

	public byte getCmdType()
	{
		return bytes[2];
	}

	public byte getPktNum()
	{
		return bytes[1];
	}

	public byte getDataId()
	{
		return bytes[4];
	}

	/**
	 * The bytes from the data id up to the checksum.
	 */
	public byte[] getData()
	{
		return Arrays.copyOfRange(bytes, 4, len - 4);
	}

	/**
	 * The bytes after the data id up to the checksum.
	 */
	public byte[] getPayload()
	{
		return Arrays.copyOfRange(bytes, 5, len - 4);
	}
}
