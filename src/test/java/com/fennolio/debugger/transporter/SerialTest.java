/*
 * The COM port, chosen in the preferences: the same exchange as USB 3 through WinSerialJNI, and
 * an error line when nothing answers.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.TestRig;

import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class SerialTest
{
	@Test
	void theHandshakeRunsOverComWithFlowControl() throws Exception
	{
		TestRig.setPrefs("PortType", "COM", "PortNumber", "2", "PortControl", "true");
		TestRig.Target target = new TestRig.Target("--rip", "0x1000");
		TestRig.Lines out = new TestRig.Lines();
		Process program = TestRig.startChild(out, new File(TestRig.VEB));
		out.await("Serial Debugger - COM 2(Flow Control ON) Initializing");
		out.await("HostInfo Packet Sent to Target [OK]");
		target.out.await("host info perf=0");
		out.await("*stopped,frame={addr=\"0x1000\"}");
		program.destroy();
		target.stop();
	}

	@Test
	void withNothingListeningTheErrorIsShownAndCommandsAreAnswered() throws Exception
	{
		TestRig.setPrefs("PortType", "COM", "PortNumber", "3", "PortControl", "false");
		TestRig.Lines out = new TestRig.Lines();
		Process program = TestRig.startChild(out, new File(TestRig.VEB));
		out.await("Serial Debugger - COM 3(Flow Control OFF) Initializing");
		out.await("~error: Debugger : COM Port Error: Unable to Open COM Port 3");
		new PrintStream(program.getOutputStream(), true).println("5-gdb-set x");
		out.await("5^done");
		program.destroy();
	}
}
