/*
 * Told of each module that ModuleManager adds.
 */
package com.fennolio.debugger.kernel;

public interface ModuleListener
{
	void moduleLoaded(Module module);
}
