/*
 * Builds a packet to the target: [0] kind [1] number [2] type [3] arg, the body, then the checksum
 * (sum of all bytes before it, low 16 bits) and the packet's size, both little-endian.
 */
package com.fennolio.debugger.transporter;

public class OutgoingPacket extends AbstractOutgoingPacket
{
	private byte[] header;
	private byte[] bytes;

	public OutgoingPacket(byte _kind, byte _number, byte _type, byte _arg)
	{
		this(_kind, _number, _type, _arg, null, (short) 0);
	}

	public OutgoingPacket(byte _kind, byte _number, byte _type, byte _arg, byte[] _body, short _len)
	{
		header = new byte[] { _kind, _number, _type, _arg };
		setDbgCmd(_body, _len);
	}

	public void setDbgCmd(byte[] _body, short _len)
	{
		int size = header.length + _len + 4;
		bytes = new byte[size];
		System.arraycopy(header, 0, bytes, 0, header.length);
		if (_body != null)
		{
			System.arraycopy(_body, 0, bytes, header.length, _len);
		}
		int checksum = 0;
		for (int i = 0; i < size - 4; i++)
		{
			checksum += bytes[i] & 0xff;
		}
		bytes[size - 4] = (byte) checksum;
		bytes[size - 3] = (byte) (checksum >> 8);
		bytes[size - 2] = (byte) size;
		bytes[size - 1] = (byte) (size >> 8);
	}

	@Override
	public byte[] GetBytes()
	{
		return bytes;
	}

	@Override
	public short GetLen()
	{
		return (short) bytes.length;
	}
}
