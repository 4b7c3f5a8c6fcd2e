/*
 * Sets the kernel's SMM exit-break flag. The flag is applied in parseArgs, not in execute. An
 * argument of exactly "1" turns it on and any other value turns it off. With no arguments
 * setSmmExit is never called, and exitOn only keeps its default of true. execute calls getState on
 * the kernel, prints the token with ^done and shows the prompt.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.uicomm.UICommunicator;

/**
 * An <code>MICommandSmmExitBreak</code> object turns breaking on SMM exit
 * on or off in the kernel.
 */
public class MICommandSmmExitBreak extends AbstractMICommand {

    /** Whether breaking on SMM exit is enabled. */
    public boolean exitOn = true;
    UICommunicator uic ;
    private static final int CMD_SMM_STATE = 13;
    

    /** Default class constructor. */
    public MICommandSmmExitBreak() {
        this.canExecWhileTargetRunning = false;
    } /* constructor() */

    @Override
    public void execute() 
    {	
    	Kernel.getInstance().getState();
		String outputStr = getToken()+ "^done";
		System.out.println(outputStr);
		showPrompt();
	} // execute()

    @Override
    protected void parseArgs() 
    {            
    	if (args.length >= 1)
    	{
	        String str_exitOn = args[0];
	        Kernel kernel = Kernel.getInstance();
			if (str_exitOn.equals("1")) 
			{
				this.exitOn = true;
				 kernel.setSmmExit(this.exitOn); 
			}
			else
			{
				this.exitOn = false;
				 kernel.setSmmExit(this.exitOn); 
			}    	
		}
    } // parseArgs()
	
}
