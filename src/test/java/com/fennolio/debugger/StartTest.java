/*
 * The program as a user starts it, with no target attached: it answers each line typed and
 * exits 0 when standard input ends.
 */
package com.fennolio.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One child run serves every test: runProgram types all the commands, waits for the last answer
 * and for the process to exit, and each test then checks the stored output, exit code and log.
 */
public class StartTest
{
	static TestRig.Lines out = new TestRig.Lines();
	/**
	 * Every output line, console lines included; lines drops those so that answers and prompts can
	 * be checked by position.
	 */
	static List<String> all;
	static List<String> lines;
	static int exitCode;
	static String log;

	@BeforeAll
	static void runProgram() throws Exception
	{
		// With no arguments the preferences node is only cleared, so the child starts with none
		// set.
		TestRig.setPrefs();
		File veb = TestRig.freshVeb("start");
		Process program = TestRig.startChild(out, veb);
		PrintStream in = new PrintStream(program.getOutputStream(), true);
		in.println("5-gdb-set x");
		// An unknown command still gets done, as dummyAndUnknownCommandsAnswerDone checks.
		in.println("7-foo");
		in.println("8-break-list");
		in.println("3-break-on-smmentry 1");
		in.println("4-break-on-smmexit 0");
		in.println("6-source-edit 2 [C:/ws/Build, D:/other/Build]");
		// Too few arguments gives 9^error; zz in the next line is not hex, and the exception's
		// class ends up in 10's message.
		in.println("9-halt-chkpt chk");
		in.println("10-halt-chkpt chk 0 zz");
		in.println("---");
		in.println("12-exec-runtoline 0 foo.c:3");
		// Answers come in order, so once 12 is answered every earlier line has been handled.
		out.await("12^");
		// the last command's log line: the logger writes in order, so the earlier ones are there
		log = TestRig.awaitLog(veb, "micommands.MICommandExecRunToLine@");
		// Closing standard input is what makes the program exit; the 20-second wait fails the run
		// if it does not.
		in.close();
		assertTrue(program.waitFor(20, TimeUnit.SECONDS));
		exitCode = program.exitValue();
		// Console lines ("~...") come from other threads too, in any order; the answers stay.
		all = out.all();
		// A second copy, so removing console lines leaves all intact.
		lines = out.all();
		lines.removeIf(l -> l.startsWith("~"));
	}

	@Test
	void printsThePromptAndExitsZeroWhenInputEnds()
	{
		assertEquals("(gdb)", lines.get(0));
		assertEquals(0, exitCode);
	}

	@Test
	void dummyAndUnknownCommandsAnswerDone()
	{
		assertEquals(Arrays.asList("(gdb)", "5^done", "(gdb)", "7^done"), lines.subList(0, 4));
	}

	@Test
	void aTableEntryWithoutClassIsLoggedAndTheNextLineIsRead()
	{
		assertTrue(log.contains("break-list: invalid command."));
		assertFalse(lines.stream().anyMatch(l -> l.startsWith("8")));
		// 7^done, then its prompt, then 3^done: the break-list line printed neither an answer nor
		// a prompt.
		assertEquals(lines.indexOf("7^done") + 2, lines.indexOf("3^done"));
	}

	@Test
	void smmBreakCommandsAnswerDoneAndSourceEditRunsPrintingNothing()
	{
		int done = lines.indexOf("3^done");
		assertEquals(Arrays.asList("3^done", "(gdb)", "4^done", "(gdb)"), lines.subList(done, done + 4));
		assertTrue(log.contains("The MI class com.fennolio.debugger.micommands.MICommandSourceEdit@"));
		// Right after 4's prompt comes 9's error, so source-edit printed no answer and no prompt.
		assertTrue(lines.get(done + 4).startsWith("9^error"));
	}

	@Test
	void badArgumentsAndAThrowingExecuteAnswerError()
	{
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("9^error,msg=\"")));
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("10^error,msg=\"java.lang.NumberFormatException")));
	}

	@Test
	void runToLineWithNoTargetMakesNoBreakpointAndAnswersDone()
	{
		assertTrue(lines.contains("12^done"));
		// Searched in all because a warning would be a console line.
		assertFalse(all.stream().anyMatch(l -> l.contains("Run To Line")));
	}
}
