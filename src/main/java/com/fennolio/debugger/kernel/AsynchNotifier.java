/*
 * A task that tells the module listeners of one module off the caller's thread.
 */
package com.fennolio.debugger.kernel;

public interface AsynchNotifier extends Runnable
{
	void setModule(Module m);
}
