/*
 * A command typed by the front end, such as "12-break-on-smmentry 1". build splits the line: the
 * token is the text before the first '-', args are the words after the command word, and
 * parseArgs then reads them. A failure there is kept in buildError, and the kernel answers it
 * instead of executing the command. Commands that may not run while the target runs say so with
 * canExecWhileTargetRunning.
 */
package com.fennolio.debugger.micommands;

import java.util.Arrays;

public abstract class AbstractMICommand
{
	protected String token = "";
	protected String[] args = new String[0];
	protected boolean canExecWhileTargetRunning = true;
	public Exception buildError = null;

	public void build(String line)
	{
		int dash = line.indexOf('-');
		token = line.substring(0, dash);
		String[] words = line.substring(dash + 1).trim().split("\\s+");
		args = Arrays.copyOfRange(words, 1, words.length);
		try
		{
			parseArgs();
		}
		catch (Exception e)
		{
			buildError = e;
		}
	}

	protected void parseArgs()
	{
	}

	public abstract void execute();

	public String getToken()
	{
		return token;
	}

	public boolean isCanExecWhileTargetRunning()
	{
		return canExecWhileTargetRunning;
	}

	public void showPrompt()
	{
		System.out.println("(gdb)");
	}
}
