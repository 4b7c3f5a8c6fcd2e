/*
 * Loads the native USB search library that matches the JVM's 32- or 64-bit data model from the
 * kernel's VeB directory. It exposes one lookup that forwards vendor and product id strings to
 * that library.
 */
package com.fennolio.debugger;

import com.fennolio.debugger.kernel.Kernel;

/**
 * This Class is to support calling the usb search module
 * in Native library
 * 
 */

public class UsbSearchJNI 
{
	static String dllName = "";
	static {
		try 
		{
			dllName = System.getProperty("sun.arch.data.model").matches("32") ?  "USBSearchDll.dll" : "USBSearchDll_X64.dll";
			
			// Loaded once, when the class initializes. On failure a message box is shown and the
			// class still loads, so a later native call throws UnsatisfiedLinkError.
			System.load(Kernel.getInstance().getVebPath() +"/" + dllName);
		}
		catch (UnsatisfiedLinkError e) 
		{
			Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error",
		               				"Unable to load '" + dllName + "': The specified module could not be found in "
								  + "the current VeB location.", "error");
		}
		catch (SecurityException e) 
		{
			Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error",
					"Unable to load '" + dllName + "': The specified module could not be found in "
						  + "the current VeB location.", "error");
		}
	}
	
	native boolean native_usbsearch(String vid,String pid);
	/**
	 * This method searches for a usb device with the given vendor/product id
	 * 
	 * @param vid  usb device vendor id
	 * @param pid  usb device product id
	 * @return		result of the native usb search
	 */
	public boolean checkUsbDevice(String vid,String pid)
	{
		return native_usbsearch(vid,pid);
	}
}
