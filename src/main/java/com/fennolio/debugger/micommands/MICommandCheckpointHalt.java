/*
 * Adds or removes a checkpoint through the CheckpointManager singleton. parseArgs fills the
 * category, type and address from args. execute then adds when the type is 0, removes by category
 * for any other type, and prints the token followed by ^done.
 */
package com.fennolio.debugger.micommands;

import com.fennolio.debugger.kernel.CheckpointManager;

public class MICommandCheckpointHalt extends AbstractMICommand {
	int cpType = 0;
	@SuppressWarnings("unused")
	int cpGenre = 0;
	@SuppressWarnings("unused")
	int cpSize = 0;
	String cpAddress = "";
	String cpCat ="";
	public MICommandCheckpointHalt() {
		canExecWhileTargetRunning = true;
	} // constructor()

	public void execute() 
	{
		if ( cpType == 0 )
		{
			CheckpointManager.getInstance().handleAddChkPt(cpCat, cpAddress);	
		}
		else
		{
			CheckpointManager.getInstance().handleRemChkPt(cpCat);
		}
		String outputStr = getToken()+ "^done";
		System.out.println(outputStr);
		
	} // execute()

	protected void parseArgs() 
	{
		cpCat = args[0]; //COMMAND ATTRIBUTES
		cpType=Integer.parseInt(args[1]);
		// Only the "chk" category reads a third argument as the address; for other categories
		// cpAddress keeps its earlier value.
		if(cpCat.equalsIgnoreCase("chk"))
		{
			cpAddress=args[2];
		}
	}
}
