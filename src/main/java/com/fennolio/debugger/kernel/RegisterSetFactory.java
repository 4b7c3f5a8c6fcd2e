/*
 * Hands out the register set of the target's processor.
 */
package com.fennolio.debugger.kernel;

public class RegisterSetFactory
{
	public static RegisterSetX86 getRegisterSet()
	{
		return RegisterSetX86.getInstance();
	}
}
