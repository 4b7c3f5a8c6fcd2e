/*
 * Collects source file names from the command arguments into file_name_list and passes the whole
 * list to ModuleManager.BuildPath in execute. Nothing is printed, and execute relies on parseArgs
 * having run first.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.kernel.ModuleManager;

import java.util.Vector;

public class MICommandSourceEdit extends AbstractMICommand {
	Vector<String> file_name_list = new Vector<>();
	String file_name ="";
	String count ="";
	public MICommandSourceEdit() {
		canExecWhileTargetRunning = false;
	} // constructor()

	public void execute() 
	{
		ModuleManager.getInstance().BuildPath(file_name_list);
	
	} // execute()


/* 
 * parseArgs(): reads the file count followed by that many file names,
 * converting separators to backslashes and stripping list brackets and commas.
 */
	protected void parseArgs() 
	{
		count = args[0];
		int noofargs=Integer.parseInt(count);
		// args[0] gives the count N, and names are read from args[1] through args[N], so args must
		// hold at least N names after the count.
		for(int i=1;i<=noofargs;i++)
		{
			file_name =args[i];
			file_name = file_name.replace('/','\\');
			file_name = file_name.replace("[", "");
			file_name = file_name.replace(",", "");
			file_name = file_name.replace("]", "");
			file_name_list.add(file_name);
			
		}
	} // parseArgs()

}
