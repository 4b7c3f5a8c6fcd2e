/*
 * The program in this JVM with no target: what the typed commands leave in the kernel and in
 * ModuleManager, and the one-second watchdog.
 */
package com.fennolio.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
	void smmBreakCommandsSetTheKernelFlags() throws Exception
	{
		TestRig.type("3-break-on-smmentry 1");
		TestRig.type("4-break-on-smmexit 0");
		TestRig.OUT.await("4^done");
		assertTrue(Kernel.getInstance().getSmmEntry());
		assertFalse(Kernel.getInstance().getSmmExit());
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
	void theWatchdogSetsTheFlagASecondAfterTheLastCommandAndTheNextLineClearsIt() throws Exception
	{
		TestRig.type("8-gdb-set x");
		TestRig.OUT.await("8^done");
		Thread.sleep(2100);
		assertTrue(Kernel.getInstance().getAfterOneSecFlag());
		TestRig.type("no command");
		long end = System.currentTimeMillis() + 1500;
		while (Kernel.getInstance().getAfterOneSecFlag() && System.currentTimeMillis() < end)
		{
			Thread.sleep(2);
		}
		assertFalse(Kernel.getInstance().getAfterOneSecFlag());
	}
}
