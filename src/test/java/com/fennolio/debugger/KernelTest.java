/*
 * The program in this JVM with no target: the build roots that source-edit leaves in
 * ModuleManager, the one-second watchdog, and quitCmd while a reader waits for a line.
 */
package com.fennolio.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolio.debugger.kernel.CheckpointManager;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.kernel.ModuleManager;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.LinkedList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class KernelTest
{
	@BeforeAll
	static void start() throws Exception
	{
		TestRig.startProgram();
	}

	@Test
	void sourceEditHandsTheBuildRootsToModuleManager() throws Exception
	{
		TestRig.type("6-source-edit 2 [C:/ws/Build, D:/other/Build]");
		TestRig.type("7-gdb-set x");
		TestRig.OUT.await("7^done");
		// each root is tried in turn; the last one is kept when neither file exists
		assertEquals("D:\\other\\Build\\X64\\Foo.pdb", ModuleManager.getInstance().changePath("C:\\old\\Build\\X64\\Foo.pdb"));
	}

	@Test
	void aLineClearsTheWatchdogFlagAndATickSetsItOnlyOnceCommandsHaveFinished() throws Exception
	{
		Kernel kernel = Kernel.getInstance();
		// Holding CheckpointManager keeps the command running, so no tick may set the flag.
		synchronized (CheckpointManager.getInstance())
		{
			TestRig.type("9-halt-chkpt chk 0 4f");
			TestRig.await(() -> !kernel.getExecFinishedFlag());
			kernel.setAfterOneSecFlag(true);
			TestRig.type("no command");
			TestRig.await(() -> !kernel.getAfterOneSecFlag());
			Thread.sleep(1100);
			assertFalse(kernel.getAfterOneSecFlag());
		}
		TestRig.OUT.await("9^done");
		TestRig.await(() -> kernel.getAfterOneSecFlag());
	}

	@Test
	void quitCmdReturnsWhileTheReaderWaitsForALine() throws Exception
	{
		// the program's own reader has its input once it has answered
		TestRig.type("11-gdb-set x");
		TestRig.OUT.await("11^done");
		System.setIn(new PipedInputStream(new PipedOutputStream()));
		CommandLine commandLine = new CommandLine(new LinkedList<>());
		Thread reader = new Thread(commandLine);
		reader.setDaemon(true);
		reader.start();
		TestRig.await(() -> reader.getState() == Thread.State.TIMED_WAITING);
		assertTimeoutPreemptively(Duration.ofSeconds(2), commandLine::quitCmd);
	}
}
