/*
 * Commands and replies through Transport as the program uses it, against the target stand-in.
 */
package com.fennolio.debugger.transporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolio.debugger.TestRig;
import com.fennolio.debugger.breakpoints.BreakpointManager;
import com.fennolio.debugger.dbgcommands.DbgCmdCheckpoint;
import com.fennolio.debugger.dbgcommands.DbgCmdProceed;
import com.fennolio.debugger.dbgcommands.DbgCmdReadMemory;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class TransportTest
{
	static TestRig.Target target;

	@BeforeAll
	static void start() throws Exception
	{
		File mem = new File(TestRig.workDir("transport"), "mem.bin");
		// The first three bytes are the escape, start and end bytes of a frame, so the reply
		// carries each of them escaped.
		Files.write(mem.toPath(), new byte[] { 0x7D, 0x7E, 0x7F, 0x01 });
		target = new TestRig.Target("--mem", "0x1000=" + mem, "--rip", "0x1000");
		TestRig.startProgram();
		TestRig.OUT.await("*stopped");
	}

	@Test
	void commandsGetTheirAcksAndFrameBytesReachTheTargetIntact() throws Exception
	{
		// 0x7e7d also consists of frame bytes; the target reads it as a little-endian value after
		// the add flag.
		assertTrue(Transport.getInstance().executeCmdWithoutOutput(new DbgCmdCheckpoint(true, 0x7e7d)).isAckPacket());
		target.out.await("checkpoint add 0x7e7d");
	}

	@Test
	void aDataReplyCrossesIntactAndTheHostAcknowledgesItShowingEachPacketWhenVerbose() throws Exception
	{
		// Verbose output is on only for this read; setPrefs with no arguments turns it off again.
		TestRig.setPrefs("VerboseOutput", "true");
		DbgCmdReadMemory read = new DbgCmdReadMemory(0x1000, 4);
		assertTrue(read.execTarget());
		TestRig.setPrefs();
		assertArrayEquals(new byte[] { 0x7D, 0x7E, 0x7F, 0x01 }, read.getOutput());
		target.out.await("read 0x1000 4");
		// Splitting on spaces gives "~Host", "-->Send", "ACK", "Num" and then the hex ack number;
		// the target prints that number in decimal.
		String acked = TestRig.OUT.await("~Host -->Send ACK Num ").split(" ")[4];
		target.out.await("ack " + Integer.parseInt(acked, 16));
		for (String line : new String[] { "~Host --> [", "~Targ -->Recv ACK Num", "~Targ <-- [" })
		{
			assertTrue(TestRig.OUT.count(line) > 0, line);
		}
	}

	@Test
	void commandsThatMayNotRunWhileTheTargetRunsAnswerError() throws Exception
	{
		// No breakpoint is set, so the target reports no halt and the program treats it as
		// running.
		new DbgCmdProceed().execTarget();
		TestRig.type("30-exec-runtoline 0 foo.c:3");
		TestRig.OUT.await("30^error,msg=\"Target is running\"");
		// halted again, as the other tests expect
		BreakpointManager.getInstance().addBreakpoint(0x1234);
		new DbgCmdProceed().execTarget();
		TestRig.OUT.await("*stopped,frame={addr=\"0x1234\"}");
	}
}
