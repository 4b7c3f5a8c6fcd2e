/*
 * Commands and replies through Transport as the program uses it, against the target stand-in.
 */
package com.fennolio.debugger.transporter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
		Files.write(mem.toPath(), new byte[] { 0x7D, 0x7E, 0x7F, 0x01 });
		target = new TestRig.Target("--mem", "0x1000=" + mem, "--rip", "0x1000");
		TestRig.startProgram();
		TestRig.OUT.await("*stopped");
	}

	@Test
	void commandsGetTheirAcksAndFrameBytesReachTheTargetIntact() throws Exception
	{
		assertTrue(Transport.getInstance().executeCmdWithoutOutput(new DbgCmdCheckpoint(true, 0x7e7d)).isAckPacket());
		assertNotNull(Transport.getInstance().executeCmdWithoutOutput(new DbgCmdCheckpoint(false, 0x7f)));
		target.out.await("checkpoint add 0x7e7d");
		target.out.await("checkpoint remove 0x7f");
	}

	@Test
	void aDataReplyCrossesIntactAndTheHostAcknowledgesIt() throws Exception
	{
		DbgCmdReadMemory read = new DbgCmdReadMemory(0x1000, 4);
		assertTrue(read.execTarget());
		assertArrayEquals(new byte[] { 0x7D, 0x7E, 0x7F, 0x01 }, read.getOutput());
		target.out.await("read 0x1000 4");
		target.out.await("ack ");
	}

	@Test
	void commandsThatMayNotRunWhileTheTargetRunsWaitForTheHalt() throws Exception
	{
		new DbgCmdProceed().execTarget();
		TestRig.type("30-exec-runtoline 0 foo.c:3");
		TestRig.OUT.await("30^error,msg=\"Target is running\"");
		BreakpointManager.getInstance().addBreakpoint(0x1234);
		new DbgCmdProceed().execTarget();
		TestRig.OUT.await("*stopped,frame={addr=\"0x1234\"}");
		TestRig.type("31-exec-runtoline 0 foo.c:3");
		TestRig.OUT.await("31^done");
	}

	@Test
	void verboseOutputPrintsEveryPacketAndAck() throws Exception
	{
		TestRig.setPrefs("VerboseOutput", "true");
		new DbgCmdReadMemory(0x1000, 4).execTarget();
		TestRig.setPrefs();
		TestRig.OUT.await("~Host -->Send ACK Num");
		Thread.sleep(200);
		for (String line : new String[] { "~Host --> [", "~Targ -->Recv ACK Num", "~Targ <-- [" })
		{
			assertTrue(TestRig.OUT.count(line) > 0, line);
		}
	}
}
