/*
 * Keeps the set of modules the target reports as loaded and answers lookups by address, handle,
 * name and load address. Load notifications arrive as byte packets in addLoadedModule, which
 * decodes them, rewrites the symbol path to a .pdb under a known build root, flags overlapped
 * older modules as unloaded, registers the module with the source-info provider, stores it and
 * notifies listeners on one background thread. The last added module drives
 * runtoLatestModuleEntry, which plants one breakpoint at its entry and resumes the target; the
 * breakpoint address and id are kept so the next call or clearHaltedDriverHistory can remove it.
 * handleTargetReboot resets the state.
 */
package com.fennolio.debugger.kernel;

import com.fennolio.debugger.FileLogger;
import com.fennolio.debugger.breakpoints.AbstractBreakpoint;
import com.fennolio.debugger.breakpoints.BreakpointManager;
import com.fennolio.debugger.dbgcommands.DbgCmdProceed;
import com.fennolio.debugger.symbolicinfo.SourceInfoProviderFactory;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ModuleManager {
	private static ModuleManager instance = null;
	Module last_module = null;
	Set<Module> loadedModules = new HashSet<Module>();
	public final static String DXE_CORE_NAME = "DxeCore";
	public final static String PEI_CORE_NAME = "PeiCore";
	public final static String SMM_CORE_NAME = "SmmCore";
	/**
	 * Set once a DxeCore module is reported and kept until handleTargetReboot; every module added
	 * afterwards is marked isDxe.
	 */
	boolean dxeCoreFlag = false;
	private boolean success = false ;
	byte[] data = null;
	/**
	 * Zero means no module-entry breakpoint is currently planted.
	 */
	private long moduleEntryAddress;
	private int moduleEntrybpId = -1;
	private List<ModuleListener> moduleListeners = new CopyOnWriteArrayList<ModuleListener>();
    /**
     * A single thread runs listener notifications one at a time, in the order modules were added,
     * off the caller's thread.
     */
    private ExecutorService fixedExecutorService = Executors.newSingleThreadExecutor();
    private Vector halted_mod_list = new Vector<String>();
    /**
     * Build roots that changePath grafts onto missing paths; entries equal to "Default" are
     * skipped.
     */
    private Vector<String> Build_path_list = new Vector();

	/**
	 * Created on the first call and shared by every later caller.
	 */
	public static ModuleManager getInstance() {
		if (instance == null) {
			instance = new ModuleManager();
		}
		return instance;
	}

	public Set<Module> getLoadedModules() {
		return loadedModules;
	}

	/**
	 * Prints every module when moduleName is null, otherwise only nicks matching it
	 * case-insensitively; the "\\n" literals print a backslash and n, not a newline, after each
	 * "~"-prefixed line.
	 */
	public void listLoadedDrivers(String moduleName) {
		Iterator<Module> modules = loadedModules.iterator();
		boolean found = false;

		int count = 1;
		if (!modules.hasNext()) {
			System.out.println("~Loaded Driver List is Empty\\n");
			return;
		}

		while (modules.hasNext()) {
			Module m = modules.next();
			if(moduleName == null) { // list all modules
				System.out.println("~" + Integer.toString(count++) + "." + m.getNick() + "\\n");
				System.out.println("~\\tEntryPoint: 0x"+ Long.toHexString(m.getEntryPoint()).toUpperCase() + "\\n");
				System.out.println("~\\tLoadedAddress: 0x" + Long.toHexString(m.getLoadAddress()).toUpperCase() + "\\n");
				System.out.println("~\\tSize: 0x" + Long.toHexString(m.getSize()).toUpperCase() + "\\n");
				System.out.println("~\\tHandle: 0x" + Long.toHexString(m.getHandle()).toUpperCase() + "\\n");
				System.out.println("~\\n");

			} else if(moduleName.equalsIgnoreCase(m.getNick()) ) { // check only for specific module
				System.out.println("~" + Integer.toString(count++) + "." + m.getNick() + "\\n");
				System.out.println("~\\tEntryPoint: 0x"+ Long.toHexString(m.getEntryPoint()).toUpperCase() + "\\n");
				System.out.println("~\\tLoadedAddress: 0x" + Long.toHexString(m.getLoadAddress()).toUpperCase() + "\\n");
				System.out.println("~\\tSize: 0x" + Long.toHexString(m.getSize()).toUpperCase() + "\\n");
				System.out.println("~\\tHandle: 0x" + Long.toHexString(m.getHandle()).toUpperCase() + "\\n");
				System.out.println("~\\n");
				found = true;
			}
		}

		if(moduleName != null && !found) {
			System.out.println("~Driver name " + moduleName + " not present in loaded driver list\\n");
		}
	}
        
    public void LISTSrcFiles(String moduleName)
    {
		Module module = getModuleByName(moduleName);
		
		if(module == null)
		{
			System.out.println("~Driver name " + moduleName + " is not present in loaded drivers list\\n");
			return;
		}
		List SRCFiles = module.getSRCFiles();
		if(SRCFiles.isEmpty())
		{
			System.out.println("~Source files list not available\\n");
			return;
		}
		
		
		System.out.println("~Source files associated with the module "+moduleName+"\\n");
		String temp;
		for (Iterator it = SRCFiles.iterator(); it.hasNext();)
		{
			 temp=(String)it.next();
			 temp=temp.toUpperCase();
	         System.out.println("~"+temp+"\\n");
	    }

    }
    
    
    /**
     * Keeps the caller's vector itself rather than a copy, so later changes the caller makes to it
     * are seen by changePath.
     */
    public void BuildPath(Vector <String> fileNameList)
    {
    	if(!Build_path_list.isEmpty())
    	{
    		Build_path_list.clear();
    	}
    	Build_path_list=fileNameList;
    }
    /**
     * Returns the first source entry containing the lowercased fileName, or "" when the module or
     * a match is missing; the test is a substring one, so "a.c" also matches "/src/data.c".
     */
    public String getFilePathFromFileName(String moduleName,String fileName)
    {
		Module module = getModuleByName(moduleName);
		
		if(module == null)
		{
			System.out.println("~Driver name " + moduleName + " is not present in loaded drivers list\\n");
			return "";
		}
		List SRCFiles = module.getSRCFiles();
		if(SRCFiles.isEmpty())
		{
			System.out.println("~Source files list not available\\n");
			return "";
		}
		
		String temp="";
		for (Iterator it = SRCFiles.iterator(); it.hasNext();)
		{
			 temp=(String)it.next();
			 if(temp.contains(fileName.toLowerCase()))
					 break;
			 else 
				 temp="";
	    }
		return temp;
    }

    public boolean isDxeCoreFlagSet(){
    	return this.dxeCoreFlag;
    }

	/**
	 * Forgets all modules, the DXE state and the last module, and clears the source-info
	 * provider's module data, so lookups start empty.
	 */
	public void handleTargetReboot() {
		loadedModules.clear();
		dxeCoreFlag = false;
		this.last_module = null;

		
	    SourceInfoProviderFactory.getProvider().clearModuleInfo();
	}
        
    //BreakAtEntry
    
	  public void setlastmodule(Module module) {
			this.last_module = module;
	    }
        public Set<Module> getloadedModule() {
		          return loadedModules;
        }
	  public void setmoduleEntryAddress(Long addr) {
	       this.moduleEntryAddress = addr;
        }
	  public void setmoduleEntrybpId(int bp) {
	       this.moduleEntrybpId = bp;
	  }
	  public long getmoduleEntryAddress() {
	       return this.moduleEntryAddress;
        }
	  public int getmoduleEntrybpId() {
	       return this.moduleEntrybpId;
    }
        public void clearloadedModules()
        {
                   loadedModules.clear();
       }
    	/**
    	 * Core modules are never run to; for others the nick is recorded, the entry must lie
    	 * inside some loaded module, any previous entry breakpoint is deleted first so only one
    	 * exists, and the target is resumed. It returns true even when addBreakpoint yields null,
    	 * in which case no address or id is stored.
    	 */
    	public boolean runtoLatestModuleEntry(){
			if(last_module == null) {
				return false;
			}
			if(last_module.getNick().equalsIgnoreCase(DXE_CORE_NAME)) {
				return false;
			}
			if(last_module.getNick().equalsIgnoreCase(PEI_CORE_NAME)) {
				return false;
			}
			if(last_module.getNick().equalsIgnoreCase(SMM_CORE_NAME)) {
				return false;
			}
			halted_mod_list.add(last_module.getNick());
			long addr = last_module.getEntryPoint();
			if(isAddressInvalid(addr)) return false;
			if(getmoduleEntryAddress()!=0) {
				BreakpointManager.getInstance().deleteBreakpoint(getInstance().getmoduleEntrybpId());
	        	setmoduleEntryAddress((long)0);
	        	FileLogger.getInstance().logAlways("Deleting the Bp that already exists at module entry");
			}
			AbstractBreakpoint bp=BreakpointManager.getInstance().addBreakpoint(addr);
        if(bp!=null){
        	this.setmoduleEntryAddress(addr);
        	this.setmoduleEntrybpId(bp.id);
        	
        }
		new DbgCmdProceed().execTarget();
		return true;
	}
	
       /**
        * Deletes the stored entry breakpoint when an id has been recorded and zeroes the entry
        * address.
        */
       public void clearHaltedDriverHistory(){
    	   halted_mod_list.clear();
         if(getInstance().getmoduleEntrybpId()!=-1)
    	   BreakpointManager.getInstance().deleteBreakpoint(getInstance().getmoduleEntrybpId());
    	   getInstance().setmoduleEntryAddress((long)0);
       }
    	/**
    	 * True when no loaded module's half-open range holds the address, including when the set
    	 * is empty; unload-flagged modules still count as valid ranges.
    	 */
    	public  boolean isAddressInvalid(long _addr) {
    		for( Module m: loadedModules ) {
    			long start = m.getLoadAddress();
    			long end   = start + m.getSize();
    			if(start <= _addr && end > _addr ) {
    				return false; // valid
    			} 
    		}
    		return true; // invalid
    	}
    
    	public Module getModuleByLoadAddress(long _addr) {
    		for( Module m: loadedModules ) {
    			if(m.getLoadAddress() == _addr ) {
    				return m;
    			}
    		}
    		return null;
    	}
    	/**
    	 * Returns 0 when no nick matches, so a module loaded at 0 cannot be told apart from a
    	 * miss.
    	 */
    	public long getLoadaddrByName(String module) {
    		for( Module m: loadedModules ) {
    			if(m.getNick().equalsIgnoreCase(module)) {
    				return m.getLoadAddress();
    			}
    		}
    		return 0;
    	}
    	
    	/**
    	 * Skips modules flagged as unloaded, so an overlapping newer module is found instead.
    	 */
    	public Module getModuleByAddress(long _addr) {
    		for( Module m: loadedModules ) {
    			if(!m.getunLoadFlag() && m.isAddressInRange(_addr))
    			{
    				return m;
    			}
    		}
    		return null;
    	}
    
    	public Module getModuleByHandle(long _handle) {
    		for( Module m: loadedModules ) {
    			if(m.isHandleMatching(_handle))
    			{
    				return m;
    			}
    		}
    		return null;
    	}
    	
    	
    	public Module getModuleByName(String modulename) {
    		for( Module m: loadedModules ) {
    			if(m.getNick().equalsIgnoreCase(modulename))
    			{
    				return m;
    			}
    		}
    		return null;
    	}
    	
    	public Module getLastLoadedModule() {
    		return last_module;
    	}

    	/**
    	 * When file does not exist, the workspace prefix of file is swapped for the part of
    	 * pdbpath before "\Build\", e.g. "C:\old\MdePkg\x.c" with pdbpath "D:\ws\Build\m.pdb"
    	 * becomes "D:\ws\MdePkg\x.c". pdbpath must contain "\Build\" after slash conversion, or
    	 * substring throws.
    	 */
    	public String changeFile(String file, String pdbpath){
    		String Path;
    		String fileName=file;
    		File file1 = new File(fileName);
    		if(!file1.exists()){
    			pdbpath=pdbpath.replace('/', '\\');
    			Path=pdbpath.substring(0,pdbpath.indexOf("\\Build\\"));
    			if(file.toLowerCase().contains("\\build\\")){
    				file=file.substring(0,file.toLowerCase().indexOf("\\build\\"));
    			}else if(file.toLowerCase().contains("pkg\\")){
    				file=file.substring(0,file.toLowerCase().indexOf("pkg\\"));
    				if(file.contains("\\")){
    					file=file.substring(0,file.lastIndexOf("\\"));
    				}
    			}else {
                    return file;
    			}
    			fileName=fileName.replace(file, Path);
    		}
    		return fileName;
    	}
    	
    	/**
    	 * For a missing path, each build root is tried by joining its prefix before "\Build" with
    	 * the path's tail from the last "\Build\", e.g. root "D:\ws\Build" and
    	 * "C:\a\Build\X\m.pdb" give "D:\ws\Build\X\m.pdb". The last attempt is returned even when
    	 * not found, after logging an error.
    	 */
    	public String changePath(String path)
    	{
    		Boolean found = false;
    		File file=new File(path);
    		if(!file.exists())
    		{
    			Iterator it = Build_path_list.iterator();
    			while(it.hasNext())
    			{
    				String temp = (String)it.next();
    				if(temp.equals("Default"))
    				{
    					continue;
    				}
    				
    				if(path.contains("\\Build\\"))
    				{
    					path = temp.substring(0,temp.indexOf("\\Build")) + path.substring(path.lastIndexOf("\\Build\\"));
    					file = new File(path);
    					if(file.exists())
    					{
    						found = true;
    						break;
    					}	
    				}
    				else
    				{
    					// A path without "\Build\" cannot be grafted, so the search stops.
    					break;
    				}
    				
    			}
    			
    			
    			// log Error message
    			if(!found)
    			{
    				FileLogger.getInstance().logerror("DebuggerCore: Unable to find file at  "+path);
    			}
    			
    		}
    		return path;
    	}
	
	public synchronized  boolean addLoadedModule(byte[] data) {
		// Packet layout: little-endian load address at bytes 1-8, size at 9-16, entry at 17-24.
		long load_addr = longFromBytes( data, 1, 8 );
		long   size      = longFromBytes( data, 9, 8 );
		long   entry      = longFromBytes( data, 17, 8 );
		long   handle      = 0;

		boolean sizeOutofBounds = false;
		// modules with no size are ignored
		if( size == 0 ) {
			// Zero-size modules are acknowledged as handled but never stored.
			return true;
		}

	    String path = "";
		try {
			//path should start at offset 27 and continue until 6 bytes from the end, every 2 bytes
			byte[] path_bytes = new byte[(data.length-27)/2];
	        int j = 0;
	        int i = 0;
	        // Takes every other byte from offset 27 up to 6 bytes before the end; the handle is
	        // then read as 4 bytes from where the loop stopped.
	        for (i = 27; i < data.length-6; i+=2) {
			    path_bytes[j++] = data[i];
		    }
	        
	        // We want the symbol file, not the actual module name.
	        path = new String( path_bytes);
	        //create a pdb path from this path
	        path=path.substring(0,path.lastIndexOf('.'))+".pdb";

	        path = changePath(path);
	        
	        handle = longFromBytes( data, i, 4);
		} catch( Exception e ) {
		    FileLogger.getInstance().logmsg( e.getMessage() );
			// Any decoding failure, such as a path with no '.', makes substring throw and reports
			// false.
			return false;
		}

		// Oversized modules get a fixed size and are not registered
		if( size > 8388608 ) {
			// Oversized modules still update the DXE state below but return before being stored.
			sizeOutofBounds = true;
			size = 327680; 		
		}
		
		Module module = new Module( path, "", load_addr, size, entry, handle );

		// If the module name is DxeCore then swith the dxeCoreFlag.
		//
		String moduleName = module.getNick();
		if( moduleName.equalsIgnoreCase( DXE_CORE_NAME ) ) {
		    if (!dxeCoreFlag) {
		    	FileLogger.getInstance().logAlways("DebuggerCore: Switch to Dxe Complete");	
		    }
		    dxeCoreFlag = true;
			HaltModuleManager.getInstance().SetDxeSwitch(true);
		} else {
			// Only a DxeCore load turns the switch on; any other module turns it off, while
			// dxeCoreFlag stays set.
			HaltModuleManager.getInstance().SetDxeSwitch(false);
		}
		//set the module isDxe value
		module.setDxe(dxeCoreFlag);
		if( sizeOutofBounds ) 
			return true;

		FileLogger.getInstance().logmsg("[breakpoint] Loaded Modules name is "+module.getNick());
		if( moduleName.equalsIgnoreCase( PEI_CORE_NAME ) ) {
		}
		
		SourceInfoProviderFactory.getProvider().setModuleLoadInfo(path, module.getLoadAddress(), size);
		
		// Runs before the add so the new module is not compared against itself; an equal module
		// already present makes both calls no-ops.
		checkUnloadedModule(module);
		
		loadedModules.add( module );
		
		this.notifyModuleListeners(module);		
		
		// Remembered for runtoLatestModuleEntry.
		last_module = module;
		return true;
	}

	// Reads len bytes starting at start as a little-endian value.
	public static long longFromBytes( byte[] data, int start, int len ) {
		long a = 0;
		long mask = 0xff;
		// The mask clips the sign-extended shift to byte i, e.g. byte 0xFF at i=1 gives 0xFF00
		// rather than a negative value.
		for( int i = 0; i < len; i++, mask <<= 8 )
			a |= (mask & ((long) data[start++]<<(i*8)));

		return a;
	}

	public void dumpModuleInfo() {

		long cur_addr = RegisterSetFactory.getRegisterSet().getCurrentAddress();
		boolean not_found = true;
	
		Module []modules = loadedModules.toArray(new Module[0]);
		if( modules != null ) {
			for( int i = modules.length-1; i >=0; i-- ) {
				Module module = modules[i];
				long start = module.getLoadAddress();
				long end   = start + module.getSize();
				if( not_found && (start <= cur_addr && end > cur_addr) ) {
					not_found = false;
				}
			}
		}
	}
	
	public void notifyNewModule(byte[] packet) {
		addLoadedModule( packet );
	}

	// Marks every loaded module overlapping the new module as unloaded.
	public void checkUnloadedModule(Module module){
		// Overlap uses inclusive ends and is detected when the new start or new end falls inside
		// an old range, or the old start inside the new one, e.g. old 0x1000 size 0x1000 covers
		// 0x1000-0x1FFF, so a new module at 0x1800, or at 0x800 with size 0x2000, flags it.
		if(loadedModules.contains(module))
		{
			return ;
		}
		else
		{
			Iterator <Module> it = loadedModules.iterator();
			long newstart = module.getLoadAddress();
			long newend   = newstart + module.getSize()-1;
			while(it.hasNext())
			{
				Module m1 = it.next();
				long oldstart = m1.getLoadAddress();
				long oldend = oldstart + m1.getSize()-1;
				
				if((oldstart <= newstart && newstart <= oldend) || (oldstart<= newend && newend<=oldend) || (newstart <= oldstart && oldstart <= newend))
				{
					m1.setunLoadFlag(true);
				}
			}
		}
	}
        
        /**
         * Returns a module, not flagged as unloaded, whose half-open range holds the address, or
         * null.
         */
        public Module getModule( long address ) {
		Module []modules = loadedModules.toArray(new Module[0]);
		if( modules != null ) {
			for( int i = modules.length-1; i >=0; i-- ) {
				Module module = modules[i];
				if(!module.getunLoadFlag() && module.isAddressInRange(address)){
				return module;
				}
			}
		}
		return null;
        }

	/**
	 * True when the current instruction address lies inside any loaded module, flagged or not.
	 */
	public boolean checkRange() {
		Module []modules = loadedModules.toArray(new Module[0]);
		long cur_addr = RegisterSetFactory.getRegisterSet().getCurrentAddress();
		if( modules != null ) {
			for( int i = modules.length-1; i >=0; i-- ) {
				Module module = modules[i];
				long start = module.getLoadAddress();
				long end   = start + module.getSize();
				if( start <= cur_addr && end > cur_addr ) {
					return true;
				}
			}
		}
		return false;
	}
	public synchronized void registerModuleListeners(ModuleListener listener){
		this.moduleListeners.add(listener);
	}
	public void notifyModuleListeners(Module module){
		// The module is passed through setModule before submission because the anonymous class
		// holds its own field; listeners run on the executor thread.
		AsynchNotifier asynch = 	new AsynchNotifier(){
			Module module;
			public void run(){
				for (ModuleListener listenerObject : moduleListeners) {
					listenerObject.moduleLoaded(module);
				}
			}
			public void setModule(Module m){
				module = m;
			}
		};
		asynch.setModule(module);
		fixedExecutorService.execute(asynch);
	}

}
