/*
 * A command to the debug target: its command id (byte 2 of the packet) and the body sent behind
 * the header. The default execTarget sends it and reports whether the target acknowledged it.
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.transporter.Transport;

public abstract class AbstractDbgCmd
{
	public static final byte CMD_HOST_INFO = 0x00;
	public static final byte CMD_PROCEED = 0x11;
	public static final byte CMD_STEP = 0x12;
	public static final byte CMD_READ_MEMORY = 0x13;
	public static final byte CMD_READ_256_BYTES = 0x14;
	public static final byte CMD_NVRAM_ADDRESS = 0x15;
	public static final byte CMD_HW_BREAKPOINT = 0x16;
	public static final byte CMD_CHECKPOINT = 0x17;

	protected byte commandId = CMD_HOST_INFO;

	public byte getXportCommandId()
	{
		return commandId;
	}

	public boolean execTarget()
	{
		return Transport.getInstance().executeCmdWithoutOutput(this) != null;
	}

	public byte[] GetBytes()
	{
		return new byte[0];
	}

	public short GetLen()
	{
		return (short) GetBytes().length;
	}
}
