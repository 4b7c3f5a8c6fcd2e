/*
 * Reads packets from the port on a worker thread and hands a copy of each to the listener. One
 * worker listens at a time: stopListening ends the current one after its read, startListening
 * starts a fresh one.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.FileLogger;
import com.fennolio.debugger.physical.IAMIDebugIO;

import java.util.Arrays;

public class PacketReceiver
{
	public static final int READ_WAIT = 100;
	public static final int MAX_PACKET = 32767;
	private static final PacketReceiver instance = new PacketReceiver();
	private PacketListener listener = null;
	private volatile Thread worker = null;

	public static PacketReceiver getInstance()
	{
		return instance;
	}

	public void setPacketListener(PacketListener _listener)
	{
		listener = _listener;
	}

	public synchronized void startListening(final IAMIDebugIO io)
	{
		worker = new Thread("PacketReceiver")
		{
			public void run()
			{
				byte[] buffer = new byte[MAX_PACKET];
				while (worker == this)
				{
					short len = io.readPacketFromPort(READ_WAIT, buffer);
					if (len > 0 && worker == this)
					{
						try
						{
							listener.packetAvailable(Arrays.copyOf(buffer, len), len);
						}
						catch (Exception e)
						{
							FileLogger.getInstance().printStackTrace("[PacketReceiver]", e);
						}
					}
				}
			}
		};
		worker.start();
	}

	public synchronized void stopListening(IAMIDebugIO io)
	{
		worker = null;
	}
}
