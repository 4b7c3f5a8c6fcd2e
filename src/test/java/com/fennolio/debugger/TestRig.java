/*
 * What the tests share: the program started as Kernel.main starts it (in this JVM or in a child
 * one), the target stand-in as a child process, their output lines, and the preferences.
 */
package com.fennolio.debugger;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fennolio.debugger.kernel.Kernel;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.prefs.Preferences;

public class TestRig
{
	public static final String VEB = System.getProperty("veb");
	public static final String PORT = System.getenv("TARGET_TCP_PORT");
	public static final String JAVA = System.getProperty("java.home") + "/bin/java";
	private static final List<Process> processes = new ArrayList<Process>();
	private static PrintStream input;

	static
	{
		// Each test class's JVM ends its children and waits for them, so the next one finds the
		// target's port free.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> processes.forEach(p -> { p.destroy(); p.onExit().join(); })));
	}

	/**
	 * Output lines, waited for in order: await returns the first line after the last one it
	 * returned that contains the text.
	 */
	public static class Lines
	{
		private final List<String> lines = new ArrayList<String>();
		private int next = 0;

		public synchronized void add(String line)
		{
			lines.add(line);
			notifyAll();
		}

		public synchronized String await(String text) throws InterruptedException
		{
			long end = System.currentTimeMillis() + 15000;
			while (true)
			{
				for (int i = next; i < lines.size(); i++)
				{
					if (lines.get(i).contains(text))
					{
						next = i + 1;
						return lines.get(i);
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0)
				{
					fail("no line with '" + text + "' after line " + next + " of " + lines);
				}
				wait(left);
			}
		}

		/** How many lines, from the start, contain the text. */
		public synchronized int count(String text)
		{
			return (int) lines.stream().filter(l -> l.contains(text)).count();
		}

		public synchronized List<String> all()
		{
			return new ArrayList<String>(lines);
		}
	}

	public static final Lines OUT = new Lines();

	/**
	 * Starts the program in this JVM with the given preferences (key, value, ...), reading what
	 * type writes and writing to OUT, and waits for its prompt.
	 */
	public static void startProgram(String... prefs) throws Exception
	{
		setPrefs(prefs);
		PipedInputStream in = new PipedInputStream();
		input = new PrintStream(new PipedOutputStream(in), true);
		System.setIn(in);
		final PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream()
		{
			private StringBuilder line = new StringBuilder();

			public synchronized void write(int b)
			{
				console.write(b);
				if (b == '\n')
				{
					OUT.add(line.toString());
					line.setLength(0);
				}
				else
				{
					line.append((char) b);
				}
			}
		}, true));
		new Thread(() -> Kernel.main(new String[] { VEB })).start();
		OUT.await("(gdb)");
	}

	public static void type(String line)
	{
		input.println(line);
	}

	public static void setPrefs(String... keyValues) throws Exception
	{
		Preferences prefs = Preferences.userRoot().node("com/fennolio/debugger");
		prefs.clear();
		for (int i = 0; i < keyValues.length; i += 2)
		{
			prefs.put(keyValues[i], keyValues[i + 1]);
		}
		prefs.flush();
	}

	/** Starts a child process and collects its output (standard error too) into lines. */
	public static Process start(Lines lines, String... command) throws Exception
	{
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		processes.add(process);
		InputStream out = process.getInputStream();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(out)))
			{
				for (String l = r.readLine(); l != null; l = r.readLine())
				{
					lines.add(l);
				}
			}
			catch (Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		return process;
	}

	/** The program in a child JVM, started as a user starts it, with the VeB directory given. */
	public static Process startChild(Lines lines, File veb) throws Exception
	{
		return start(lines, JAVA, "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
				"-cp", System.getProperty("java.class.path"), Kernel.class.getName(), veb.getPath());
	}

	/** A fresh VeB directory holding the native libraries. */
	public static File freshVeb(String name) throws Exception
	{
		File dir = workDir(name);
		for (File lib : new File(VEB).listFiles((d, n) -> n.contains("_X64.dll")))
		{
			Files.copy(lib.toPath(), new File(dir, lib.getName()).toPath());
		}
		return dir;
	}

	/** Waits up to five seconds for the condition. */
	public static void await(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean())
		{
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The VeB directory's log once it holds the text (the logger writes on its own thread). */
	public static String awaitLog(File veb, String text) throws Exception
	{
		File log = new File(veb, "debuggerlog.txt");
		long end = System.currentTimeMillis() + 15000;
		String logText = "";
		while (!logText.contains(text) && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
			logText = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
		}
		return logText;
	}

	/** An empty directory under target/test-work. */
	public static File workDir(String name) throws Exception
	{
		File dir = new File("target/test-work/" + name).getAbsoluteFile();
		if (dir.exists())
		{
			new ProcessBuilder("rm", "-rf", dir.getPath()).start().waitFor();
		}
		dir.mkdirs();
		return dir;
	}

	/** The target stand-in on the tests' port. */
	public static class Target
	{
		public final Lines out = new Lines();
		private final Process process;

		public Target(String... args) throws Exception
		{
			List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "stubs/target/TargetStandIn.java", "--port", PORT));
			command.addAll(Arrays.asList(args));
			process = start(out, command.toArray(new String[0]));
			out.await("listening");
		}

		public void stop() throws Exception
		{
			process.destroy();
			process.waitFor();
		}
	}
}
