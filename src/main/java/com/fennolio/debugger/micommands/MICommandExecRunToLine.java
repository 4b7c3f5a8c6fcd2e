/*
 * Runs the target to a chosen source line by placing a temporary breakpoint on it. parseArgs
 * splits the "file:line" argument. execute resolves the file name against the module holding the
 * current address, adds the breakpoint, prints ^done and the prompt, and resumes the target
 * through DbgCmdProceed only when a breakpoint was made. The setUserbp(true) and setUserbp(false)
 * calls bracket the breakpoint creation.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.breakpoints.AbstractBreakpoint;
import com.fennolio.debugger.breakpoints.BreakpointManager;
import com.fennolio.debugger.dbgcommands.DbgCmdProceed;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.kernel.Module;
import com.fennolio.debugger.kernel.ModuleManager;
import com.fennolio.debugger.kernel.RegisterSetFactory;

public class MICommandExecRunToLine extends AbstractMICommand {
	
	int CMD_BKPT_AMBIGUITY_DATA = 48;
	String address ="";
	String file_name ="";
	String module_name ="";
	int line_no =0;
	
	public MICommandExecRunToLine() {
		canExecWhileTargetRunning = false;
	} // constructor()

	public void execute() 
	{
		BreakpointManager.getInstance().setUserbp(true);
		AbstractBreakpoint bp = null;
		long cur_addr =	RegisterSetFactory.getRegisterSet().getCurrentAddress();
		Module currentModule = ModuleManager.getInstance().getModule(cur_addr);
		if(currentModule != null)
		{
			module_name = currentModule.getNick();
			
			// Swaps the short file name for the module's full path; an empty result clears
			// module_name, so no breakpoint is tried and bp stays null.
			String temp = ModuleManager.getInstance().getFilePathFromFileName(module_name, file_name);
			if(!temp.equalsIgnoreCase(""))
				file_name = temp;
			else
				module_name = "";
		}
		
		if(!module_name.equalsIgnoreCase(""))
		 bp = BreakpointManager.getInstance().addBreakpoint(file_name, line_no, module_name);
		//to check whether any breakpoint matched to this source line
		if ( bp != null )
		{
			bp.setTemporary(true);
			bp.displayed = false;
			
			Kernel.getInstance().setRunTOLine(true);
		}
		else
		{
			//To check : if any hardware reg reserved.
			int free_reg_count = BreakpointManager.getInstance().getRemainingHwRegistryCount();
			// The warning needs both a free hardware breakpoint register and a module at the
			// current address; otherwise the failure is silent apart from ^done.
			if(free_reg_count > 0 && currentModule != null)
			{ 
				Kernel.getInstance().dbgCoreShowMessageBox("Debugger Warning", 
				"Run To Line: \nUnable to match the source to a valid address in "+currentModule.getNick() +" module\n"
					+ "Select a valid source line from "+currentModule.getNick(), "warning");
			}
		}
		String outputStr = getToken()+ "^done";
		System.out.println(outputStr);
		showPrompt();
		BreakpointManager.getInstance().setUserbp(false);
		
		// The target is resumed only after ^done and the prompt are printed, and only when a
		// breakpoint exists, so a failed match leaves the target stopped.
		if(bp != null)
		new DbgCmdProceed().execTarget();
		
	} // execute()


/* 
 * parseArgs(): splits the "file:line" argument into the file name
 * (with backslash separators) and the line number.
 */
	protected void parseArgs() 
	{
		file_name = args[1];
		address="";
		
		file_name = file_name.replace('/','\\');
		
		int split_index = file_name.lastIndexOf(':');
		String str_line_no = file_name.substring(split_index+1);
		
		line_no = Integer.parseInt(str_line_no);
		
		file_name = file_name.substring(0,split_index);
		
	} // parseArgs()

}
