/*
 * Holds what the debugger knows about one loaded module: its path, nick, load address, size, entry
 * point and handle, plus its source file lists, an unload flag and a load-time measurement. Two
 * instances are equal when nick and load address match, and hashCode hashes the same pair through
 * hashCodeString. When the constructor gets an empty nick, getNick derives it from the path on
 * first use and then rebuilds hashCodeString, so getNick should run before an instance is put into
 * a hashed set.
 */
package com.fennolio.debugger.kernel;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

// Notes
// The NICK is usually found by taking the module name
// and chopping off the path and extensions.

public class Module {

	private String path;
	private String nick = "";
	private long load_addr;
	private long size;
	private long entry;
	private long handle;
	private boolean isDxe = false;

	// startDateTime is taken when the Module instance is created.
	private long startDateTime = 0;
	// endDateTime is taken when loading of the Module is reported complete.
	private long endDateTime = 0;
	
	private long         timeDiff = 0;
	
	/**
	 * Cached nick+load_addr text behind hashCode, kept in step with equals; built in the
	 * constructor and rebuilt by computeNick and setLoadAddress.
	 */
	private String hashCodeString = null;
	// List of source files associated with a module
	private List SRCFiles = new ArrayList();
	//List of modified source file names
	LinkedHashMap<String, String> modSRCFiles = new LinkedHashMap<String, String>();
	private boolean unload=false;
	
	//
	// Construction for a loaded Module instance.
	// Parameters:
	//    path: The path of the module; the nick is computed from it when none is given.
	//    nick: The nick portion of the path of the loaded module.
	//    load_addr: The address the module is loaded at.
	//    size: The size portion of the loaded module.
	//    entry: The entry point of the loaded module.
	//    handle: The handle of the loaded module.
	//
	public Module( String _path, String _nick, long _load, long _size, long _entry, long _handle ) {
		// Backslashes become forward slashes here, so computeNick finds the separator with its
		// second search.
		path = _path.replace('\\', '/');
		nick = _nick;
		
		load_addr = _load;
		size      = _size;
		entry     = _entry;
		handle    = _handle;

		// Start of the load-time measurement that setLoadCompleteDateTime completes.
		startDateTime = System.nanoTime();

		hashCodeString = _nick+load_addr;
	}

	@Override
	public boolean equals( Object obj ) {
	    if(obj == null || !(obj instanceof Module)) {
	        return false;
	    }
	    Module thatObj = (Module)obj;
	    if(this.nick.equals(thatObj.nick) && this.load_addr==thatObj.load_addr) {
	        return true;
	    }
	    return false;
	}
	
	public int hashCode() {
	    return hashCodeString.hashCode();
	}
	
	public void setSRCFiles(String files)
	{
		// Splits on '#' and appends to any earlier entries; empty tokens are skipped, e.g.
		// "a.c##b.c" adds only a.c and b.c.
		StringTokenizer str=new StringTokenizer(files,"#");
		while(str.hasMoreTokens())
		{
			SRCFiles.add(str.nextToken());
		}	
	}
	
	public List getSRCFiles()
	{
		return SRCFiles;
	}
	public void setModSRCFiles(String modFiles,String orgFiles)
	{
		// Keys are lowercased, so lookups must pass lowercase modified names.
		modSRCFiles.put(modFiles.toLowerCase(), orgFiles);
	}
	public LinkedHashMap getModSRCFiles()
	{
		return modSRCFiles;
	}	
	
	public Boolean getunLoadFlag()
	{
		return unload;		
	}
	
	public void setunLoadFlag(Boolean unLoadFlag)
	{
		unload=unLoadFlag;
	}
	public String getPath() {
		return path;
	}
	
	public void setLoadCompleteDateTime(Date _loadDate,boolean printLog) {
		endDateTime = System.nanoTime();
		// Elapsed nanoseconds divided by 1000 give microseconds, e.g. 2,500,000 ns stores 2500.
		timeDiff = (endDateTime - startDateTime) / 1000;
	}

	public long getLoadTime() {
		return timeDiff;
	}
	
	private void computeNick() {
		boolean unknownMod = false;
		int slash_index = path.lastIndexOf('\\');
		if( slash_index < 0 )
			slash_index = path.lastIndexOf('/');
		if( slash_index < 0 ) unknownMod = true;
		int dot_index   = path.lastIndexOf('.');
		if( dot_index < 0 ) unknownMod = true;

		if( unknownMod )
		{
			if( dot_index < 0 ) {
				nick = path;
			} else {
				nick = path.substring( 0, dot_index );
			}
		}
		else 
		{
			// Takes the text between the last separator and the last dot, e.g. "/ws/Build/Foo.pdb"
			// gives "Foo", or the whole file name when the last dot lies before the separator
			// ("/ws/a.b/Foo" gives "Foo"); with no separator the text before the dot is kept, with
			// no dot the whole path.
			nick = path.substring( slash_index + 1, dot_index > slash_index ? dot_index : path.length() );
		}
		hashCodeString = nick+load_addr;
	}
	
	public boolean isAddressInRange( long _addr ) {
		long start = getLoadAddress();
		long end   = start + getSize();
		// Half-open range: with load 0x1000 and size 0x200, 0x11FF is inside and 0x1200 is not.
		if(start <= _addr && end > _addr ) {
			return true;
		} 
		return false;
	}
	public boolean isHandleMatching( long _handle ) {
		long handle = getHandle();
		if(handle == _handle) {
			return true;
		} 
		return false;
	}
	public String getNick() {
		if( nick.isEmpty() ) {
			computeNick();
		}
		return nick;
	}

	public long getEntryPoint() {
		return entry;
	}

	public long getLoadAddress() {
		return load_addr;
	}
	public long getHandle() {
		return handle;
	}
	
	protected void setLoadAddress(long _addr) {
		load_addr = _addr;
		hashCodeString = nick+load_addr;
	}        

	public long getSize() {
		return size;
	}

	public boolean isDxe() {
		return isDxe;
	}
	public void setDxe(boolean isDxe) 
	{
		this.isDxe=isDxe;
	}
}
