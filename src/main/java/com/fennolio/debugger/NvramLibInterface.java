package com.fennolio.debugger;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.ptr.PointerByReference;

/**
 * An interface for the NvramLib dll.
 */
public interface NvramLibInterface extends Library 
{
	/**
	 * <b>The interface loads the x86 or the x64 dll, depending on the JVM data model.</b>
	 */

	NvramLibInterface INSTANCE = 
			(System.getProperty("sun.arch.data.model").matches("32") ? 
					Native.loadLibrary("NvramManager.dll",NvramLibInterface.class) :
						Native.loadLibrary("NvramManager_X64.dll", NvramLibInterface.class));

	/**
	 * <b>Extracts all the variables of the given byte array.</b>
	 * 
	 * @param pVarDataBuffer byte array which contains the precomputed NVRAM variable data
	 * 
	 * @param buffer_size size of the byte array
	 * 
	 * @return result of processing the buffer
	 */
	int ProcessVariables(final byte[] pVarDataBuffer, int buffer_size);	

	
	/**
	 * <b>Function to get the variable count in the NVRAM data buffer </b>
	 * 
	 * @return the number of nvram variables
	 */
	int GetVarCount();
 
	/**
	 * <b>Function to get the Variable Name.</b>
	 *  
	 * @param var_index The array index of the variable 
	 *                 
	 * @return Variable Name
	 */
	String GetVariableName(int var_index);
	
	/**
	 * <b>Function to get the pointer for data buffer present inside the dll.</b>
	 * 
	 * @param pVarData to get the pointer to the data buffer 
	 * 
	 * @param var_index The array index of the variable 
	 *                  
	 * @return status of the call
	 */
	int GetVarData(PointerByReference pVarData, int var_index);
	
	/**
	 * <b>Function to get the size of the data buffer present inside the dll.</b>
	 * 
	 * @param var_index The array index of the variable 
	 *                  
	 * @return size of the variable data
	 */
	int GetVariableDataSize(int var_index);
	
	/**
	 * <b>Function to get the variable attributes for the particular nvram variable.</b>
	 * 
	 * @param var_index The array index of the variable 
	 *                  
	 * @return Variable Attributes       
	 */
	int GetVarAttribute(int var_index);
	
	/**
	 * <b>Function to get the pointer for guid buffer present inside the dll.</b>
	 * 
	 * @param pVarGuid to get the pointer to the guid buffer 
	 * 
	 * @param var_index The array index of the variable 
	 *                  
	 * @return status of the call
	 */
	int GetVarGuid(PointerByReference pVarGuid, int var_index);
	
	/**
	 * <b>Function to get the error msg .</b>
	 *                   
	 * @return Error Msg 
	 */
	String GetErrorMsg();
}
