/*
 * SMM entry and exit breaks, checkpoint halts and the performance-measurement flag, typed into
 * the program and seen arriving at the target stand-in.
 */
package com.fennolio.debugger.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolio.debugger.TestRig;
import com.fennolio.debugger.breakpoints.BreakpointManager;
import com.fennolio.debugger.dbgcommands.DbgCmdProceed;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ordered so that the first test starts the program and the target that the rest reuse.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class SmmCheckpointPerfTest
{
	static TestRig.Target target;

	@Test
	@Order(1)
	void notifyPmTypedBeforeTheTargetConnectsGoesOutWithTheHostInfo() throws Exception
	{
		TestRig.startProgram();
		// Typed before any target exists; the setting is held and sent with the host info once the
		// target connects.
		TestRig.type("1-notify-pm 1");
		TestRig.OUT.await("1^done");
		target = new TestRig.Target("--rip", "0x5000");
		target.out.await("host info perf=1");
		TestRig.OUT.await("Performance Measurements mode Enabled");
		TestRig.OUT.await("*stopped");
	}

	/** Types the flag command, proceeds and waits for the halt at the breakpoint. */
	static void proceedWith(String command) throws Exception
	{
		TestRig.type(command);
		// The first two characters are taken as the command number, so commands passed here need
		// two-digit numbers such as 10.
		TestRig.OUT.await(command.substring(0, 2) + "^done");
		// Resumes the target directly rather than through a typed command.
		new DbgCmdProceed().execTarget();
		TestRig.OUT.await("*stopped,frame={addr=\"0x5000\"}");
	}

	@Test
	@Order(2)
	void smmBreaksSwitchedOnGoOutBeforeEachProceed() throws Exception
	{
		// The breakpoint sits at the target's rip, so every resume halts there again.
		BreakpointManager.getInstance().addBreakpoint(0x5000);
		proceedWith("10-break-on-smmentry 1");
		proceedWith("11-break-on-smmentry 0");
		proceedWith("12-break-on-smmexit 1");
		proceedWith("13-break-on-smmexit 0");
		List<String> sent = target.out.all();
		sent.removeIf(l -> !l.equals("proceed") && !l.startsWith("smm"));
		// Switching a break on sends it once, before the next resume; switching it off sends
		// nothing.
		assertEquals(Arrays.asList("smm entry break", "proceed", "proceed", "smm exit break", "proceed", "proceed"), sent);
	}

	@Test
	@Order(3)
	void checkpointsAreAddedAndRemovedByCategory() throws Exception
	{
		// 0 adds and 1 removes checkpoint 0x4f.
		TestRig.type("20-halt-chkpt chk 0 4f");
		TestRig.OUT.await("20^done");
		target.out.await("checkpoint add 0x4f");
		TestRig.type("21-halt-chkpt chk 1 4f");
		TestRig.OUT.await("21^done");
		target.out.await("checkpoint remove 0x4f");
		TestRig.type("22-halt-chkpt all 1");
		TestRig.OUT.await("22^done");
		Thread.sleep(300);
		// After 300 ms only the add and remove lines contain checkpoint, so all 1 sent nothing.
		assertEquals(2, target.out.count("checkpoint"));
	}
}
