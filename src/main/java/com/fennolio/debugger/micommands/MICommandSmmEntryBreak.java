/*
 * Sets the kernel's SMM entry-break flag. The flag is applied in parseArgs, not in execute. An
 * argument of exactly "1" turns it on, any other value turns it off, and an empty argument list
 * leaves the kernel untouched. execute then calls getState on the kernel, prints the token with
 * ^done and shows the prompt.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.uicomm.UICommunicator;

/**
 * An <code>MICommandSmmEntryBreak</code> object turns breaking on SMM entry
 * on or off in the kernel.
 */
public class MICommandSmmEntryBreak extends AbstractMICommand {

    /** Whether breaking on SMM entry is enabled. */
    public boolean entryOn = false;
    UICommunicator uic ;
    private static final int CMD_SMM_STATE = 13;
    

    /** Default class constructor. */
    public MICommandSmmEntryBreak() {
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
	        String str_entryOn = args[0];
	        Kernel kernel = Kernel.getInstance();
			if (str_entryOn.equals("1")) 
			{
				this.entryOn = true;
	        	kernel.setSmmEntry(this.entryOn); 
			}
			else
			{
				this.entryOn = false;
	        	kernel.setSmmEntry(this.entryOn); 				
			}    	
		}
    } // parseArgs()
	
}
