/*
 * FileLogger's log file, as the program started in a child JVM writes it in its VeB directory.
 */
package com.fennolio.debugger;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class FileLoggerTest
{
	/** Runs the program on the directory, types one command and returns the log once it holds it. */
	static String runAndReadLog(File veb) throws Exception
	{
		TestRig.setPrefs("PortType", "COM");
		Process program = TestRig.startChild(new TestRig.Lines(), veb);
		new PrintStream(program.getOutputStream(), true).println("5-gdb-set x");
		String text = TestRig.awaitLog(veb, "MICommandDummy");
		program.destroy();
		program.waitFor();
		return text;
	}

	@Test
	void messagesReachTheLogOneLineEachWithItsTimestamp() throws Exception
	{
		String log = runAndReadLog(TestRig.freshVeb("log"));
		assertTrue(log.matches("(?s)(\\[\\d{4}-\\d\\d-\\d\\d at \\d\\d:\\d\\d::\\d\\d [^\\]]+\\]: [^\\r\\n]*\\r\\n)+"), log);
		assertTrue(log.contains("]: [debug] The MI class com.fennolio.debugger.micommands.MICommandDummy@"));
	}

	@Test
	void aLogOverOneMegabyteIsStartedAfreshAndASmallerOneAppendedTo() throws Exception
	{
		File big = TestRig.workDir("biglog");
		Files.write(new File(big, "debuggerlog.txt").toPath(), ("OLD" + "x".repeat(1048576) + "\r\n").getBytes());
		assertFalse(runAndReadLog(big).contains("OLD"));
		File small = TestRig.workDir("smalllog");
		Files.write(new File(small, "debuggerlog.txt").toPath(), "OLD LINE\r\n".getBytes());
		assertTrue(runAndReadLog(small).startsWith("OLD LINE\r\n["));
	}
}
