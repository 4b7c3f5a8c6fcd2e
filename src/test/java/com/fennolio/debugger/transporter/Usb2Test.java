/*
 * With no target (COM chosen, nothing listening) a command goes unacknowledged; then WinUSBJNI,
 * which Transport replaces by USB 3 on a 64-bit JVM, is opened directly against the target
 * stand-in. Each port class keeps a packet whole when its bytes pause mid-frame.
 */
package com.fennolio.debugger.transporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennolio.debugger.TestRig;
import com.fennolio.debugger.WinSerialJNI;
import com.fennolio.debugger.WinUSB3JNI;
import com.fennolio.debugger.WinUSBJNI;
import com.fennolio.debugger.dbgcommands.DbgCmdStep;
import com.fennolio.debugger.physical.IAMIDebugIO;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class Usb2Test
{
	static TestRig.Target target;

	@BeforeAll
	static void start() throws Exception
	{
		// COM is chosen with nothing listening, so the program reports that the port cannot be
		// opened.
		TestRig.startProgram("PortType", "COM");
		TestRig.OUT.await("~error: Debugger : COM Port Error: Unable to Open COM Port");
	}

	@Test
	void aCommandNoOneAcknowledgesReturnsNullAfterTheTimeout()
	{
		// Nothing answers the step, so the call gives null once the wait for an ack runs out.
		assertNull(Transport.getInstance().executeCmdWithoutOutput(new DbgCmdStep()));
	}

	@Test
	void winUsbOpensWritesAndReadsFramedPackets() throws Exception
	{
		target = new TestRig.Target();
		WinUSBJNI usb = new WinUSBJNI();
		assertEquals(0, usb.open(1, 1));
		byte[] buffer = new byte[PacketReceiver.MAX_PACKET];
		// The first packet is the target's hello: four header bytes plus a 2-byte checksum and a
		// 2-byte size give 8, and its type byte is 0x82.
		assertEquals(8, usb.readPacketFromPort(1000, buffer));
		assertEquals((byte) 0x82, buffer[2]);
		// Command 0x17 with body 1, 0x7D, 0x7F asks the target to add a checkpoint, whose
		// little-endian value is 0x7f7d; two of these bytes must be escaped on the way.
		OutgoingPacket pkt = new OutgoingPacket((byte) 0, (byte) 0x7E, (byte) 0x17, (byte) 0, new byte[] { 1, 0x7D, 0x7F }, (short) 3);
		usb.writeToPort(pkt.GetBytes(), pkt.GetLen());
		target.out.await("checkpoint add 0x7f7d");
		// The reply is an 8-byte ack of type 0x81 whose argument is the number 0x7E sent in the
		// command.
		assertEquals(8, usb.readPacketFromPort(1000, buffer));
		assertEquals((byte) 0x81, buffer[2]);
		assertEquals((byte) 0x7E, buffer[3]);
		usb.close();
		target.stop();
	}

	@Test
	void aPauseInsideAFrameAddsNoByteOnAnyPort() throws Exception
	{
		// The test listens on the port the port classes connect to and plays the target itself.
		try (ServerSocket peer = new ServerSocket(Integer.parseInt(TestRig.PORT), 1, InetAddress.getLoopbackAddress()))
		{
			for (IAMIDebugIO io : new IAMIDebugIO[] { new WinSerialJNI(), new WinUSBJNI(), new WinUSB3JNI() })
			{
				assertEquals(0, io.open(1, 1));
				try (Socket link = peer.accept())
				{
					byte[] buffer = new byte[PacketReceiver.MAX_PACKET];
					// The read runs on another thread so the test can write the frame in two parts
					// meanwhile.
					CompletableFuture<Short> len = CompletableFuture.supplyAsync(() -> io.readPacketFromPort(1000, buffer));
					OutputStream out = link.getOutputStream();
					out.write(new byte[] { 0x7E, 1, 2 });
					// several 100 ms byte reads time out before the rest comes
					Thread.sleep(350);
					out.write(new byte[] { 3, 4, 0x7F });
					// Only the four payload bytes are expected, without the start and end bytes.
					assertEquals(4, (short) len.get());
					assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(buffer, 4));
				}
				io.close();
			}
		}
	}
}
