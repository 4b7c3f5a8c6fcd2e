/*
 * Starts the debugger core and runs its commands. main takes the VeB directory (the natives'
 * home, default "."), starts the CommandLine reader on its own thread, opens the link to the
 * target through Transport and then executes the queued commands in order on the main thread.
 * It exits when standard input has ended and the queue is empty. The kernel also keeps the
 * target's state (running or halted), the SMM break flags, the run-to-line flag and the NVRAM
 * variables last computed, and reports halts to the front end.
 */
package com.fennolio.debugger.kernel;

import com.fennolio.debugger.CommandLine;
import com.fennolio.debugger.FileLogger;
import com.fennolio.debugger.NvramVariable;
import com.fennolio.debugger.breakpoints.BreakpointManager;
import com.fennolio.debugger.micommands.AbstractMICommand;
import com.fennolio.debugger.transporter.Transport;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.prefs.Preferences;

public class Kernel
{
	public static final String VERSION = "1.0";
	private static final Kernel instance = new Kernel();

	private String vebPath = ".";
	private LinkedList<AbstractMICommand> miTaskQ = new LinkedList<AbstractMICommand>();
	/**
	 * Also the lock that CommandLine and its watchdog share.
	 */
	private volatile Boolean afterOneSecFlag = false;
	private volatile boolean execFinished = true;
	private volatile boolean targetRunning = false;
	private volatile boolean runToLine = false;
	private volatile boolean smmEntry = false;
	private volatile boolean smmExit = false;
	private ArrayList<NvramVariable> nvramVarList = new ArrayList<NvramVariable>();

	public static Kernel getInstance()
	{
		return instance;
	}

	public static void main(String[] args)
	{
		Kernel kernel = getInstance();
		kernel.vebPath = new File(args.length > 0 ? args[0] : ".").getAbsolutePath();
		System.setProperty("jna.library.path", kernel.vebPath);

		Thread commandLine = new Thread(new CommandLine(kernel.miTaskQ), "CommandLine");
		commandLine.start();
		try
		{
			Transport.getInstance().init();
		}
		catch (Throwable t)
		{
			FileLogger.getInstance().printStackTrace("[Kernel] Transport init failed:", t);
		}
		kernel.runCommands(commandLine);
		System.exit(0);
	}

	/**
	 * Executes queued commands until the reader thread has ended and nothing is left.
	 */
	private void runCommands(Thread commandLine)
	{
		while (true)
		{
			AbstractMICommand cmd;
			synchronized (miTaskQ)
			{
				while (miTaskQ.isEmpty())
				{
					execFinished = true;
					if (!commandLine.isAlive())
					{
						return;
					}
					try
					{
						miTaskQ.wait(100);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
				cmd = miTaskQ.poll();
				execFinished = false;
			}
			execCommand(cmd);
		}
	}

	private void execCommand(AbstractMICommand cmd)
	{
		if (cmd.buildError != null)
		{
			answerError(cmd, cmd.buildError.toString());
		}
		else if (!cmd.isCanExecWhileTargetRunning() && targetRunning)
		{
			answerError(cmd, "Target is running");
		}
		else
		{
			try
			{
				cmd.execute();
			}
			catch (Throwable e)
			{
				FileLogger.getInstance().printStackTrace("[Kernel]", e);
				answerError(cmd, e.toString());
			}
		}
	}

	private void answerError(AbstractMICommand cmd, String msg)
	{
		System.out.println(cmd.getToken() + "^error,msg=\"" + msg.replace("\"", "'") + "\"");
		cmd.showPrompt();
	}

	/**
	 * Called when the target halts, after RegisterSetX86 holds its registers.
	 */
	public void handleHalt()
	{
		targetRunning = false;
		if (runToLine)
		{
			BreakpointManager.getInstance().deleteTemporaryBreakpoints();
			runToLine = false;
		}
		System.out.println("*stopped,frame={addr=\"0x"
				+ Long.toHexString(RegisterSetFactory.getRegisterSet().getCurrentAddress()) + "\"}");
		System.out.println("(gdb)");
	}

	public Boolean getAfterOneSecFlag()
	{
		return afterOneSecFlag;
	}

	public void setAfterOneSecFlag(boolean _flag)
	{
		afterOneSecFlag = _flag;
	}

	public boolean getExecFinishedFlag()
	{
		return execFinished;
	}

	public String getVebPath()
	{
		return vebPath;
	}

	public boolean is_Verbose_Output()
	{
		return Preferences.userRoot().node("com/fennolio/debugger").getBoolean("VerboseOutput", false);
	}

	public String versionNum()
	{
		return VERSION + " (Debugger Core " + VERSION + ")";
	}

	/**
	 * There is no window here: the message goes to the front end as one console line.
	 */
	public void dbgCoreShowMessageBox(String title, String msg, String type)
	{
		String text = (type + ": " + title + ": " + msg).replace("\n", "\\n");
		FileLogger.getInstance().logmsg(text);
		System.out.println("~" + text + "\\n");
	}

	public void saveNvramVarList(ArrayList<NvramVariable> _list)
	{
		nvramVarList = _list;
	}

	public void setRunTOLine(boolean _flag)
	{
		runToLine = _flag;
	}

	public void setSmmEntry(boolean _flag)
	{
		smmEntry = _flag;
	}

	public void setSmmExit(boolean _flag)
	{
		smmExit = _flag;
	}

	public boolean getSmmEntry()
	{
		return smmEntry;
	}

	public boolean getSmmExit()
	{
		return smmExit;
	}

	public void setTargetRunning(boolean _running)
	{
		targetRunning = _running;
	}

	public String getState()
	{
		return targetRunning ? "running" : "halted";
	}
}
