/*
 * Bridges the debugger to a native symbol adapter library. A static initializer loads the 32- or
 * 64-bit adapter from the VeB directory. Most public methods forward one-to-one to native
 * functions for symbol, line, assembly, local and global variable, call-stack and source-file
 * queries. The remaining Java methods readmemory, readreg, imageForVA and readpData answer memory,
 * register, image-base and .pdata lookups from the debugger's module, memory and register
 * managers; nothing in this file calls them.
 */
package com.fennolio.debugger.symbolicinfo;

import com.fennolio.debugger.FileLogger;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.kernel.Module;
import com.fennolio.debugger.kernel.ModuleManager;
import com.fennolio.debugger.kernel.RegisterSetX86;
import com.fennolio.debugger.memorymanager.InstructionSecManager;
import com.fennolio.debugger.memorymanager.MemoryManager;
import com.fennolio.debugger.variablemanager.Calculator;

public class MicrosoftSymbolManagerJNI {

	// adapter library matching the JVM's bitness
	static String dllName = System.getProperty("sun.arch.data.model").matches("32") ? "SymbolManagerAdapter.dll"
			: "SymbolManagerAdapter_X64.dll";

	static {
		try{
			try {
				FileLogger.getInstance().logmsg("Loading " + dllName + "!");
				// System.load takes a full path, so the adapter is looked for only in the VeB
				// directory and not on java.library.path.
				System.load(Kernel.getInstance().getVebPath() + "/" +dllName);		
				FileLogger.getInstance().logmsg("Load Done!");				
			}  catch (UnsatisfiedLinkError e) {
				// A load failure is logged and shown in a message box but does not abort class
				// initialization; later calls to the native methods then fail at call time.
				FileLogger.getInstance().logmsg(e.getMessage());				
				Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error", 
		         "Unable to load '" + dllName + "': The specified module could not be found in the current VeB location." , "error");
				FileLogger.getInstance().logerror("Failed to load lib SymbolManagerAdapter " + Kernel.getInstance().getVebPath());		
			}
		}
		catch(Exception e) {
			FileLogger.getInstance().logerror("Java class path error : " + e);
			e.printStackTrace();
		}
	}
	
//////////////////Constants/////////////////////////////////////////////////	
	public static final int FOURBYTE = 4;
	/**
	 * Size in bytes of one section header in the PE section table; readpData steps through the
	 * table by this amount.
	 */
	public static final int SECTION_SIZE = 40;
	/**
	 * Each .pdata entry holds three 4-byte image-relative values: begin address, end address and
	 * unwind-info address.
	 */
	public static final int UNWIND_DATA_SIZE = 12;
	public static final int VIRTUAL_ADDRESS_OFFEST_IN_SECTION_HEADER = 12;
	public static final int SIZE_OF_SECTION_OFFEST_IN_SECTION_HEADER = 8;
	/**
	 * The DOS header keeps the offset of the PE signature at 0x3C; readpData reads its four
	 * little-endian bytes.
	 */
	public static final int PE_HEADER_POINTER_OFFSET = 0x3c;
///////////////////Native Functions Declare,Should implemented by Native DLL///////
	native int native_initialize_com();
	native int native_init_breakpoint_context();
	native int native_set_proc_mode(int modeLongOrReal);
	native int native_set_register(int regID,long hi_lo);
	native int native_set_module_load_Info(String path,long addr,long len);
	
	
	native int native_compute_source_info(long module_base, long offset);
	native int native_compute_address(String FileName, int lineNo);
	native long native_get_matched_addr(int index);
	native long native_get_matched_module_addr(int index);
		
	native long native_get_func_start_addr(long entryAddr);
	native int  native_get_func_len(long entryAddr);
	native String native_get_func_name(long entryAddr);
	native String native_get_func_file_name(long entryAddr);
	
	////line info
	native int native_get_line_no(long index);
	native long native_get_line_start_addr(long index);
	native long native_get_line_end_addr(long index);
	
	////assembly info
	native int native_compute_assembly_info(long module_base, 
			int memBytes_len,byte[] mem_bytes, int max_ins);
	native String native_get_asm_instruction(long index);
	native long native_get_asm_address(long index);
	native long native_get_asm_length(long index);
	native long native_get_asm_offset(long index);

	//////formatting
	native int native_discover_local_variables(long eip);
	native String native_get_local_var(int item_index);
	native String native_get_global_var(long addr, String varName);
	
	native int native_clear_module_info();
	native String native_get_filename(int index);
	native int native_build_srcfiles_to_imagemap(String pdbPath,String nickname,long imageBase,long imageSize);
	native long[] native_get_call_stack(long eip);
	native int native_set_veb_path(String vebPath);
	
/////////////////JAVA Methods For use/////////////////////////////////////////
public String getGlobalVariable(long _addr, String _varname)
{
	return native_get_global_var(_addr, _varname);
}

public long[] getCallStack(long eip){
	return native_get_call_stack( eip );	
}

public int setVebpath(String _vebpath){
	return native_set_veb_path( _vebpath );	
}	

public String getFuncLocalSymData(int _index)
{
	return native_get_local_var(_index);
}

public int initializeCom()
{
	return native_initialize_com();
}

public int initBreakpointContext()
{
	return native_init_breakpoint_context();
}

public int setProcMode(int modeLongOrReal)
{
	return native_set_proc_mode(modeLongOrReal);
}

public int setRegister(int  regID, long hi_lo)
{
	return native_set_register(regID,hi_lo);
}

public int setModuleLoadInfo(String path, long addr,long len)
{
	return native_set_module_load_Info(path,addr,len);
}
/*********************Function procedure**********************/
public long getFuncStartAddr(long _addr)
{
	return native_get_func_start_addr(_addr);
}

public int getFuncLen(long _addr)
{
	return native_get_func_len(_addr);
}

public String getFuncName(long _addr)
{
	return native_get_func_name(_addr);
}

public String getFuncFileName(long _addr)
{
	return native_get_func_file_name(_addr);
}
/*************************Line Info***************************/
public int getLineNo(long _index)
{
	return native_get_line_no(_index);
}


public long getLineStartAddr(long _index)
{
	return native_get_line_start_addr(_index);
}

public long getLineEndAddr(long _index)
{
	return native_get_line_end_addr(_index);
}

/************************Assembly Part****************************/
public int computeAssemblyInfo(long _start, int _mem_bytes_len, byte[] _mem_bytes, int _max_ins)
{
	return native_compute_assembly_info(_start, _mem_bytes_len, _mem_bytes, _max_ins);
}
/************************Source Part******************************/
public int computeAddress(String _file_name, int _line_no)
{
	return native_compute_address(_file_name, _line_no);
}

public int computeSourceInfo(long _start, long _end)
{
	return native_compute_source_info(_start, _end);	
}

public String getAsmInstruction(long _index)
{
	return native_get_asm_instruction(_index);	
}

public long getAsmAddress(long _index)
{
	return native_get_asm_address(_index);	
}

public long getAsmOffset(long _index)
{
	return native_get_asm_offset(_index);	
}

public long getAsmLength(long _index)
{
	return native_get_asm_length(_index);	
}

public long getMatchedAddress(int _index)
{
	return native_get_matched_addr(_index);		
}

public long getMatchedModuleAddress(int _index)
{
	return native_get_matched_module_addr(_index);			
}

/****************Formatting***************************************************************/
public int discoverFuncLocalSymData(long _addr)
{
	return native_discover_local_variables(_addr);	
}


/******************file string ***********************************************************************/
public int clearModuleInfo()
{
	return native_clear_module_info();
}
/**
 * Builds the native source-file map for one image from its PDB path, nickname, base and size, and
 * returns the native call's int result; getfilename then reads names by index.
 */
public int getfilecount(String _pdbpath,String _nickname,long _addr,long _size)
{
	return native_build_srcfiles_to_imagemap(_pdbpath,_nickname,_addr,_size);
}

public String getfilename(int _index)
{
	return native_get_filename(_index);
}

/**********Read memory for System Reserved***********************/
public byte[] readmemory(long address, int size) {
	try {
		// Addresses inside a known module are read through InstructionSecManager and all others
		// through MemoryManager. Any exception is logged and yields an empty array instead of
		// propagating.
		Module currentModule = ModuleManager.getInstance().getModule(address);
		if (currentModule != null) {
			return InstructionSecManager.getInstance().readMemory(address, size);
		} else {
			return MemoryManager.getInstance().readMemory(address, size);
		}
	} catch (Exception e) {
		FileLogger.getInstance().logerror(e.getMessage());
		return new byte[0];
	}
}
public long readreg(long regid) {
	// Rows of diaRegMap pair an id in column 0 with a RegisterSetX86 id in column 1; the first row
	// whose column 0 matches decides, and an unmapped id returns -1.
	for (int i = 0; i < SourceInfoProviderMS.getInstance().diaRegMap.length; i++) {
		if (SourceInfoProviderMS.getInstance().diaRegMap[i][0] == regid) {
			return RegisterSetX86.getInstance().getVal(SourceInfoProviderMS.getInstance().diaRegMap[i][1]);
		}
	}
	return -1;
}
public long imageForVA(long address) {
	// Returns the load address of the module covering address, or -1 when no module covers it.
	Module currentModule = ModuleManager.getInstance().getModule(address);
	if (currentModule != null) {
		return currentModule.getLoadAddress();
	}
	return -1;
}

public byte[] readpData(long address,int size) {
	try {
		// Finds the .pdata entry whose range covers address in its module's image and packs its
		// begin, end and unwind addresses, rebased to absolute values, into a size-byte array.
		// Failures use distinct lengths: 1 byte for no module or a bad MZ or PE signature, 2 bytes
		// when no .pdata section exists, and 0 bytes when no entry matches or an exception occurs.
		Module currentModule = ModuleManager.getInstance().getModule(address);
		long loadaddress=0;
		if(currentModule == null)
			return new byte[1];
		
		loadaddress = currentModule.getLoadAddress();
		byte[] MZbytes = InstructionSecManager.getInstance().readMemory(loadaddress, 2);
		// 0x4D 0x5A is the "MZ" DOS signature that must open the loaded image.
		if (MZbytes ==null || MZbytes.length != 2 || (MZbytes[0] &0xff) != 0x4D || (MZbytes[1] &0xff) != 0x5A) {//4D 5A
			return new byte[1];
		}
		
		byte[] peHdrOffsetBytes = InstructionSecManager.getInstance().readMemory(loadaddress+PE_HEADER_POINTER_OFFSET, FOURBYTE);
		int peHdrOffset = (int)Calculator.getValueFromArray(peHdrOffsetBytes, 0, FOURBYTE, true);
		
		//check PE signature
		byte[] PEbytes = InstructionSecManager.getInstance().readMemory(loadaddress+peHdrOffset, 2);
		// 0x50 0x45 are the "PE" bytes of the PE signature.
		if (PEbytes ==null || PEbytes.length != 2 || (PEbytes[0] &0xff) != 0x50 || (PEbytes[1] &0xff) != 0x45) {//50 45
			return new byte[1];
		}
		
		//Calculate the start address of PE Coff Header
		int peCoffHdrOffset = peHdrOffset + FOURBYTE;
		
		
		//Calculate the size of PE Optional Header
		int pesizeOfOptionHdrOffset = peCoffHdrOffset + 16;// 16 = 4+2+10
		
		// SizeOfOptionalHeader sits 16 bytes into the COFF header, after Machine,
		// NumberOfSections, TimeDateStamp, PointerToSymbolTable and NumberOfSymbols (2+2+4+4+4).
		byte[] peOptionalHeaderSizebyes = InstructionSecManager.getInstance().readMemory(loadaddress+pesizeOfOptionHdrOffset, 2);
		int peOptionalHeaderSize = (int)Calculator.getValueFromArray(peOptionalHeaderSizebyes, 0, 2, true); 

		
		//Calculate the start address of the section headers
		int peOptionalHdrOffset = pesizeOfOptionHdrOffset + 4;//4 = 2+2
		// The optional header follows the 20-byte COFF header, and the section table follows the
		// optional header, so its size is needed to reach the first section header.
		int peSectionHdrOffset = peOptionalHdrOffset + peOptionalHeaderSize;
		
		//Calculate the number of sections
		byte[] numberOfSectionbytes = InstructionSecManager.getInstance().readMemory(loadaddress+peCoffHdrOffset+2, 2);
		long sectionHdrOffset = peSectionHdrOffset;
		// NumberOfSections is the 2-byte field right after the 2-byte Machine field.
		int numberOfSection = (int)Calculator.getValueFromArray(numberOfSectionbytes, 0, 2, true);
		
		
		int pDataSectionOffset = 0;
		int pDataSectionSize = 0;
		boolean pDataSectionFound = false;
		// sectionHdrOffset walks the section table 40 bytes at a time, e.g. the third header
		// starts at peSectionHdrOffset + 80; with zero sections the loop is skipped and the 2-byte
		// sentinel follows.
		for(int index = 0; index < numberOfSection; index++){
			//read section's string
			String sectionName = new String(InstructionSecManager.getInstance().readMemory(loadaddress + sectionHdrOffset, 8));
			// Section names are 8 bytes padded with zero bytes, so non-printable characters are
			// removed before ".pdata" can compare equal.
			sectionName = sectionName.replaceAll("[^\\p{Print}]", "");
			if(sectionName.equalsIgnoreCase(".pdata")){
				//read, SizeOfVirtualAddressOfSectionOffset = sizeOf(Section String Size) + sizeof(virtualsize) = 8+4 = 12
				int virtualAddrOfSection = (int)Calculator.getValueFromArray(InstructionSecManager.getInstance().readMemory(loadaddress + sectionHdrOffset + VIRTUAL_ADDRESS_OFFEST_IN_SECTION_HEADER,FOURBYTE),0,FOURBYTE, true);
				// Within a section header, VirtualSize sits at offset 8 and VirtualAddress at
				// offset 12. The section is then read at load address plus VirtualAddress, as laid
				// out in memory, for VirtualSize bytes.
				pDataSectionOffset = virtualAddrOfSection;
				//read pdata size,over it in VirtualSize
				pDataSectionSize = (int)Calculator.getValueFromArray(InstructionSecManager.getInstance().readMemory(loadaddress + sectionHdrOffset + SIZE_OF_SECTION_OFFEST_IN_SECTION_HEADER,FOURBYTE),0,FOURBYTE, true);
				pDataSectionFound = true;
				break;
			}else{
				sectionHdrOffset += SECTION_SIZE;
			}
		}
		if(!pDataSectionFound){
			return new byte[2];
		}
		//read pData section data.
		byte[] pDataSectionBytes =InstructionSecManager.getInstance().readMemory(loadaddress + pDataSectionOffset, pDataSectionSize);
		// This buffer serves first as 12-byte scratch space for each entry and then as the result,
		// so size must be at least 12.
		byte[] unwindinfoBytes = new byte[size];
		long startAddress = 0;
		long endAddress = 0;
		long unwindaddress = 0;
		boolean entryFound = false;
		// The condition stops before a partial trailing entry, e.g. a .pdata size of 30 visits
		// only entries 0 and 1.
		for(int i = 0; ((i+1)*UNWIND_DATA_SIZE <= pDataSectionSize); i++){
			System.arraycopy(pDataSectionBytes, (i)*UNWIND_DATA_SIZE, unwindinfoBytes, 0, UNWIND_DATA_SIZE);
			startAddress = Calculator.getValueFromArray(unwindinfoBytes, 0, FOURBYTE, true);
			endAddress = Calculator.getValueFromArray(unwindinfoBytes, FOURBYTE, FOURBYTE, true);
			unwindaddress = Calculator.getValueFromArray(unwindinfoBytes, 2*FOURBYTE, FOURBYTE, true);
			// Entry addresses are image-relative, so they are rebased by loadaddress before the
			// comparison; the end is exclusive, so an address at one entry's end is the next one's.
			if(address >= (startAddress + loadaddress) && (address < (endAddress + loadaddress))){
				entryFound = true;
				break;
			}	
		}
		if(entryFound){
			// Each of the three values gets size/3 bytes, e.g. size 24 writes 8-byte cells at
			// offsets 0, 8 and 16 over the scratch data.
			int sizecell = size/3;
			System.arraycopy(Calculator.getByteArrayFromLong(startAddress+loadaddress, sizecell), 0, unwindinfoBytes, 0, sizecell);
			System.arraycopy(Calculator.getByteArrayFromLong(endAddress+loadaddress, sizecell), 0, unwindinfoBytes, sizecell, sizecell);
			System.arraycopy(Calculator.getByteArrayFromLong(unwindaddress+loadaddress, sizecell), 0, unwindinfoBytes, 2*sizecell, sizecell);
			return unwindinfoBytes;
		} else {
			return new byte[0];
		}
	} catch (Exception e) {
		FileLogger.getInstance().logerror(e.getMessage());
	}
	return new byte[0];
}
}
