/*
 * The COM port, chosen in the preferences: the same exchange as USB 3 through WinSerialJNI.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.TestRig;

import java.io.File;

import org.junit.jupiter.api.Test;

public class SerialTest
{
	@Test
	void theHandshakeRunsOverComWithFlowControl() throws Exception
	{
		// Preferences choose COM port 2 with flow control, and the awaited banner names both.
		TestRig.setPrefs("PortType", "COM", "PortNumber", "2", "PortControl", "true");
		TestRig.Target target = new TestRig.Target("--rip", "0x1000");
		TestRig.Lines out = new TestRig.Lines();
		// Starts the program as a child process whose lines are collected in out.
		Process program = TestRig.startChild(out, new File(TestRig.VEB));
		out.await("Serial Debugger - COM 2(Flow Control ON) Initializing");
		out.await("HostInfo Packet Sent to Target [OK]");
		target.out.await("host info perf=0");
		out.await("*stopped,frame={addr=\"0x1000\"}");
		// Both processes are ended so the port and the target's listening socket are free for
		// other tests.
		program.destroy();
		target.stop();
	}
}
