/*
 * Keeps one checkpoint value per category and tells the target when one is added or removed.
 */
package com.fennolio.debugger.kernel;

import com.fennolio.debugger.dbgcommands.DbgCmdCheckpoint;

import java.util.HashMap;

public class CheckpointManager
{
	private static final CheckpointManager instance = new CheckpointManager();
	private HashMap<String, Integer> checkpoints = new HashMap<String, Integer>();

	public static CheckpointManager getInstance()
	{
		return instance;
	}

	/**
	 * The address is hex text; an empty one stands for 0.
	 */
	public synchronized void handleAddChkPt(String _cat, String _address)
	{
		int value = _address.isEmpty() ? 0 : Integer.parseInt(_address, 16);
		checkpoints.put(_cat, value);
		new DbgCmdCheckpoint(true, value).execTarget();
	}

	/**
	 * A category that was never added sends nothing.
	 */
	public synchronized void handleRemChkPt(String _cat)
	{
		Integer value = checkpoints.remove(_cat);
		if (value != null)
		{
			new DbgCmdCheckpoint(false, value).execTarget();
		}
	}
}
