/*
 * Stands for every command the core accepts but has nothing to do for: it answers ^done.
 */
package com.fennolio.debugger.micommands;

public class MICommandDummy extends AbstractMICommand {
	public void execute()
	{
		System.out.println(getToken() + "^done");
		showPrompt();
	} // execute()
}
