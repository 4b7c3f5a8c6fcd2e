/*
 * Modules from the target, their symbols, run to line and run to the latest module's entry,
 * end to end against the target stand-in and the symbol adapter stand-in.
 */
package com.fennolio.debugger.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolio.debugger.TestRig;
import com.fennolio.debugger.symbolicinfo.SourceInfoProviderFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ordered: the first test starts the program and the target, and the later tests reuse them
 * through dir and target.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class RunToLineTest
{
	static File dir;
	static TestRig.Target target;

	@Test
	@Order(1)
	void modulesFromTheTargetGetTheirRelocatedPdbAndSourceFiles() throws Exception
	{
		dir = TestRig.workDir("runtoline");
		// The target reports the module under C:\old\Build, so this file is found only if
		// source-edit's root relocates the path.
		File map = new File(dir, "ws/Build/X64/Foo.pdb");
		map.getParentFile().mkdirs();
		Files.write(map.toPath(), "c:\\ws\\pkg\\foo.c 12 1a0\nc:\\ws\\pkg\\foo.c 13 1b0\nc:\\ws\\pkg\\bar.c 5 200\n".getBytes());
		TestRig.startProgram();
		TestRig.type("1-source-edit 1 [" + dir + "/ws/Build]");
		// gdb-set's answer shows that source-edit, which prints nothing, has been handled.
		TestRig.type("2-gdb-set x");
		TestRig.OUT.await("2^done");
		// The module argument lists the path, load address, size, entry point and handle; --rip is
		// where the target reports halting.
		target = new TestRig.Target("--module", "C:\\old\\Build\\X64\\Foo.efi,0x7f000000,0x2000,0x7f000400,0x11", "--rip", "0x7f000100");
		TestRig.OUT.await("*stopped,frame={addr=\"0x7f000100\"}");
		Module foo = ModuleManager.getInstance().getModuleByName("Foo");
		assertEquals(map.getPath(), foo.getPath());
		assertEquals(0x11, foo.getHandle());
		TestRig.await(() -> !foo.getSRCFiles().isEmpty());
		// Each source appears once, in the order first seen, even though foo.c has two lines.
		assertEquals(Arrays.asList("c:\\ws\\pkg\\foo.c", "c:\\ws\\pkg\\bar.c"), foo.getSRCFiles());
	}

	@Test
	@Order(2)
	void runToLineStopsAtTheLineAndClearsItsBreakpoint() throws Exception
	{
		TestRig.type("20-exec-runtoline 0 foo.c:12");
		TestRig.OUT.await("20^done");
		// The breakpoint is set and the target resumed, and once it halts there the breakpoint is
		// removed again.
		target.out.await("breakpoint 0 set 0x7f0001a0");
		target.out.await("proceed");
		TestRig.OUT.await("*stopped,frame={addr=\"0x7f0001a0\"}");
		target.out.await("breakpoint 0 clear 0x7f0001a0");
	}

	@Test
	@Order(3)
	void aLineWithoutCodeIsWarnedOfAndTheTargetStaysHalted() throws Exception
	{
		// Counts the resumes so far, to show that none is added.
		int proceeds = target.out.count("proceed");
		TestRig.type("21-exec-runtoline 0 foo.c:99");
		assertTrue(TestRig.OUT.await("Run To Line").startsWith("~warning: Debugger Warning: Run To Line: \\nUnable to match"));
		TestRig.OUT.await("21^done");
		// Gives any stray resume time to reach the target.
		Thread.sleep(300);
		assertEquals(proceeds, target.out.count("proceed"));
	}

	@Test
	@Order(4)
	void runToLatestModuleEntryReplacesItsBreakpointAndSkipsCoreModules() throws Exception
	{
		ModuleManager manager = ModuleManager.getInstance();
		assertTrue(manager.runtoLatestModuleEntry());
		// The entry point of Foo, the last module loaded.
		target.out.await("breakpoint 0 set 0x7f000400");
		TestRig.OUT.await("*stopped,frame={addr=\"0x7f000400\"}");
		// A second call clears the earlier entry breakpoint before setting it again.
		assertTrue(manager.runtoLatestModuleEntry());
		target.out.await("breakpoint 0 clear 0x7f000400");
		target.out.await("breakpoint 0 set 0x7f000400");
		TestRig.OUT.await("*stopped,frame={addr=\"0x7f000400\"}");
		for (String core : new String[] { "DxeCore", "PeiCore", "SmmCore" })
		{
			// When the last module is named DxeCore, PeiCore or SmmCore, no entry run is started.
			manager.setlastmodule(new Module("C:/fw/" + core + ".pdb", "", 0x7f000000, 0x2000, 0x7f000400, 1));
			assertFalse(manager.runtoLatestModuleEntry());
		}
		// Clearing the history also clears the entry breakpoint set earlier.
		manager.clearHaltedDriverHistory();
		target.out.await("breakpoint 0 clear 0x7f000400");
	}

	@Test
	@Order(5)
	void aTargetResetForgetsTheModulesBeforeNewOnesLoad() throws Exception
	{
		Files.write(new File(dir, "Bar.pdb").toPath(), "c:\\ws\\pkg\\bar.c 5 10\n".getBytes());
		// To the program, stopping and restarting the target looks like a reset.
		target.stop();
		target = new TestRig.Target("--module", dir + "/Bar.efi,0x7e000000,0x1000,0x7e000100,0x22", "--rip", "0x7e000100");
		TestRig.OUT.await("*stopped,frame={addr=\"0x7e000100\"}");
		assertNull(ModuleManager.getInstance().getModuleByName("Foo"));
		assertNotNull(ModuleManager.getInstance().getModuleByName("Bar"));
		// With Foo forgotten its symbols are gone, so the line's address comes back as 0.
		assertEquals(0, SourceInfoProviderFactory.getProvider().computeAddress("c:\\ws\\pkg\\foo.c", 12));
	}
}
