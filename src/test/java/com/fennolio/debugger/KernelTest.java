/*
 * The program in this JVM with no target: the build roots that source-edit leaves in
 * ModuleManager, and the one-second watchdog.
 */
package com.fennolio.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolio.debugger.kernel.CheckpointManager;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.kernel.ModuleManager;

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
}
