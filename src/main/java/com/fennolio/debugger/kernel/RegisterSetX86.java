/*
 * The x86-64 registers as the target reported them at its last halt. Ids: RAX RBX RCX RDX RSI RDI
 * RBP RSP R8-R15 are 0-15, RIP 16, RFLAGS 17.
 */
package com.fennolio.debugger.kernel;

import com.fennolio.debugger.variablemanager.Calculator;

public class RegisterSetX86
{
	public static final int RIP = 16;
	public static final int REG_COUNT = 18;
	private static final RegisterSetX86 instance = new RegisterSetX86();
	private long[] values = new long[REG_COUNT];

	public static RegisterSetX86 getInstance()
	{
		return instance;
	}

	/**
	 * Takes the halt packet's register block: 18 values of 8 bytes, little-endian, in id order.
	 */
	public synchronized void setValues(byte[] regs)
	{
		for (int i = 0; i < REG_COUNT; i++)
		{
			values[i] = Calculator.getValueFromArray(regs, i * 8, 8, true);
		}
	}

	public synchronized long getVal(int _id)
	{
		return values[_id];
	}

	public long getCurrentAddress()
	{
		return getVal(RIP);
	}
}
