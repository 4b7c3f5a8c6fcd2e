/*
 * Handles a packet the target sent of its own accord: a hello after a (re)start, a halt, or a
 * module load.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.dbgcommands.DbgHandShakeAck;
import com.fennolio.debugger.incomingpackets.AbstractIncomingPacket;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.kernel.ModuleManager;
import com.fennolio.debugger.kernel.RegisterSetX86;

public class AsynchEventThread implements Runnable
{
	/**
	 * Values of the packet's type byte; DATA_MODULE_LOAD is matched against the data id byte
	 * instead.
	 */
	public static final byte TYPE_DATA = 0x04;
	public static final byte TYPE_HELLO = (byte) 0x82;
	public static final byte TYPE_HALT = (byte) 0x85;
	public static final byte DATA_MODULE_LOAD = (byte) 0x8C;
	private AbstractIncomingPacket pkt;

	public AsynchEventThread(AbstractIncomingPacket _pkt)
	{
		pkt = _pkt;
	}

	public void run()
	{
		switch (pkt.getCmdType())
		{
		case TYPE_HELLO:
			// On a hello, the target is counted as running, the module list is reset and packet
			// numbering restarts before the handshake acknowledgment goes out.
			Kernel.getInstance().setTargetRunning(true);
			ModuleManager.getInstance().handleTargetReboot();
			Transport.getInstance().initPacketNum();
			new DbgHandShakeAck().execTarget();
			break;
		case TYPE_HALT:
			// The registers are stored first because handleHalt reports RIP from this register
			// set.
			RegisterSetX86.getInstance().setValues(pkt.getPayload());
			Kernel.getInstance().handleHalt();
			break;
		case TYPE_DATA:
			if (pkt.getDataId() == DATA_MODULE_LOAD)
			{
				// getData keeps the data id byte in front of the module data, and the packet is
				// acknowledged by its number afterwards; data packets with other ids are neither
				// handled nor acknowledged here.
				ModuleManager.getInstance().notifyNewModule(pkt.getData());
				Transport.getInstance().handleDataPkt(pkt.getPktNum());
			}
			break;
		default:
			break;
		}
	}
}
