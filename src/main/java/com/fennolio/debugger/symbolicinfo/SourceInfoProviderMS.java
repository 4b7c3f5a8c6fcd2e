/*
 * Source information from the symbol adapter library (MicrosoftSymbolManagerJNI). It registers
 * itself with ModuleManager when created and gives each loaded module the list of its source
 * files. diaRegMap pairs the symbol engine's (CodeView AMD64) register ids with RegisterSetX86
 * ids.
 */
package com.fennolio.debugger.symbolicinfo;

import com.fennolio.debugger.kernel.Module;
import com.fennolio.debugger.kernel.ModuleListener;
import com.fennolio.debugger.kernel.ModuleManager;

public class SourceInfoProviderMS implements ModuleListener
{
	private static SourceInfoProviderMS instance = null;

	public final int[][] diaRegMap = {
			{ 328, 0 }, { 329, 1 }, { 330, 2 }, { 331, 3 }, { 332, 4 }, { 333, 5 }, { 334, 6 }, { 335, 7 },
			{ 336, 8 }, { 337, 9 }, { 338, 10 }, { 339, 11 }, { 340, 12 }, { 341, 13 }, { 342, 14 }, { 343, 15 },
			{ 33, 16 }, { 34, 17 } };

	private MicrosoftSymbolManagerJNI symbolManager = new MicrosoftSymbolManagerJNI();

	public static synchronized SourceInfoProviderMS getInstance()
	{
		if (instance == null)
		{
			instance = new SourceInfoProviderMS();
			ModuleManager.getInstance().registerModuleListeners(instance);
		}
		return instance;
	}

	@Override
	public void moduleLoaded(Module module)
	{
		int count = symbolManager.getfilecount(module.getPath(), module.getNick(), module.getLoadAddress(), module.getSize());
		StringBuilder files = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			files.append(symbolManager.getfilename(i)).append('#');
		}
		module.setSRCFiles(files.toString());
	}

	public int setModuleLoadInfo(String path, long addr, long len)
	{
		return symbolManager.setModuleLoadInfo(path, addr, len);
	}

	public int clearModuleInfo()
	{
		return symbolManager.clearModuleInfo();
	}

	public int computeAddress(String _file_name, int _line_no)
	{
		return symbolManager.computeAddress(_file_name, _line_no);
	}

	public long getMatchedAddress(int _index)
	{
		return symbolManager.getMatchedAddress(_index);
	}

	public long getMatchedModuleAddress(int _index)
	{
		return symbolManager.getMatchedModuleAddress(_index);
	}
}
