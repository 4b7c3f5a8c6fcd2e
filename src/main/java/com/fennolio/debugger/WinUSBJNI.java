/*
 * Carries debugger packets over a USB device through native calls. The static block loads the
 * library, and the thin wrappers forward open, close, detection, device name and message writes.
 * writeToPort sends the payload between 0x7E and 0x7F flags, putting 0x7D before any payload byte
 * that equals one of the three flag values. readPacketFromPort runs a state machine that strips
 * the flags and escapes again. PrintData dumps traffic in both directions when verbose output is
 * on, and the error-throttling fields persist between reads.
 */
package com.fennolio.debugger;

import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.physical.IAMIDebugIO;

/**
 * JNI bridge for communication with AMI Debug through a windows usb device
 *
 */
public class WinUSBJNI implements IAMIDebugIO {
	
	/**
	 * Set before loading so the error message can name the library even when the load fails.
	 */
	static String dllName = "";
	
	static {
		// The property value "32" selects the 32-bit library and anything else the X64 one; the
		// file is loaded from the VeB path.
		try {
			dllName = 
					(System.getProperty("sun.arch.data.model").matches("32"))?
							"WinUSBNative.dll":"WinUSBNative_X64.dll";
			FileLogger.getInstance().logmsg("Loading " + dllName + "!");
			
			System.load(Kernel.getInstance().getVebPath() + "/" + dllName);
			
			FileLogger.getInstance().logmsg("Load Done!");
		}
		catch (UnsatisfiedLinkError e) {
			FileLogger.getInstance().logmsg(e.getMessage());

			Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error", "Unable to load '" + dllName + "': The specified module could not be found in the current VeB location.", "error");
		}
		catch (SecurityException e2) {
			FileLogger.getInstance().logmsg(e2.getMessage());
			Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error", "Unable to load '" + dllName + "': The specified module could not be found in the current VeB location.", "error");
		}
	}

	native int native_open(int port_type,int port_addr);
	native int native_close();
	native byte native_readByte(int wait_ms);
	native int native_writeByte(byte data);
	native int native_detectRx();
	native String native_getDevName();
	native int native_writeMsg(String msg);
	
	/**
	 * Accumulated failureCount of reads that gave up; reset to zero whenever a full packet
	 * arrives.
	 */
	int continuousError = 0;
	boolean logFlag = true;
	final static int MAX_ERROR = 10;
	
	boolean opened = false;
	boolean consolePkt = false;
	
	/**
	 * A nonzero native status is logged and explained on the consoles, then returned unchanged.
	 * Only status 0 sets opened.
	 */
	public int open(int port_type, int port_addr) {
		int i = native_open(port_type, port_addr);
		if (i != 0){
			FileLogger.getInstance().logerror("Unable to open USB port. Communication with target failed !");
			System.out.println("@\\nCommunication with target failed. Check AptioVDebugger console for more info");
			System.err.println("\\nCommunication with target failed\n");
			System.out.println("~\\n-> Unable to open USB port. This could happen if the usb cable is not connected");
			System.out.println("~\\n-> Please refer AptioVDebugger.chm for additional information \\n");
		}
		else
			opened = true;
		return i;
		
	}
	
	public int detectRx(){
		return native_detectRx();
	}
	
	public String getDevName(){
		return native_getDevName();
	}
	
	public int close() {
		return native_close();
	}

	/**
	 * Unlike the caller-visible return value, which is always 0, exceptions from the native writes
	 * are not caught here and reach the caller.
	 */
	public int writeToPort(byte[] buffer, short size) {
		byte data;
		native_writeByte((byte)0x7e);
		for(int indx = 0; indx < size; indx++){			
				switch (buffer[indx]) {
        		case 0x7e:
        		case 0x7F:
        		case 0x7D:
        			native_writeByte((byte)0x7D);
        			break;
        		default: break;
        		}
        		data = buffer[indx];
        		native_writeByte(data);
		}
		native_writeByte((byte)0x7F);		//end of frame
		PrintData(buffer, size, true);
		return 0;
	}

	// reads one framed packet from the target
	// states: 0 wait for start flag, 1 inside packet, 3 after escape byte, 5 packet complete
	@Override
	public short readPacketFromPort(long waitTime, byte[] buffer) {
		
		short indx = 0;
		int state = 0;
		byte val = 0;
		short len = 0;
		
		int failureCount = 0;
		
		// Exits only through the complete state or the early return on repeated read failures.
		while (5 != state && 4 != state) {
			val = 0;
			try {
				val = native_readByte((int) waitTime);
			}
			catch (Exception e) {
				// Exceptions are retried until failureCount exceeds 50, so the 52nd exception in
				// one call returns 0. The first give-up is logged and raises continuousError to
				// 51. Since 51 is at least MAX_ERROR, the next give-up clears logFlag and logging
				// stays off until a packet completes.
				if (failureCount > 50 ) {
					if (continuousError < MAX_ERROR  && logFlag) {
						FileLogger.getInstance().logerror(e.getMessage());
						continuousError += failureCount;
					}
					else if (continuousError >= MAX_ERROR) {
						if (opened) {
						}
						logFlag = false;
					}
					return 0;
				}
				failureCount++;
				continue;
			}
			switch (state) {
				case 0:
					if (0x7E == val) {
						indx = 0;
						// After the start flag each byte waits 100 ms, whatever waitTime the
						// caller passed.
						waitTime = 100;
						state = 1;
					}
					break;

				case 1:
					if (0x7F == val) {		//reached end of Packet
						len = indx;
						state = 5;
					}
					else if (0x7D == val) {	//handle control characters
						state = 3;
					}
					else if (0x7E == val){
						indx = 0;
						waitTime = 100;
						state = 1;
					}
					else if (indx < buffer.length && indx < Short.MAX_VALUE) {
						buffer[indx] = val;
						indx++;
					}
					else {		//frame longer than buffer, drop it
						state = 0;
					}
					break;

				// The escaped byte is copied literally and the machine returns to collecting.
				case 3:
					if (indx < buffer.length && indx < Short.MAX_VALUE) {
						buffer[indx] = val;
						indx++;
						state = 1;
					}
					else {		//frame longer than buffer, drop it
						state = 0;
					}
					break;

				default:
					System.err.println("\n ERROR: invalid state in receiving packet");
			}
		}
		// Success clears throttling. The returned length counts only payload bytes, so wire bytes
		// 7E 01 7D 7E 02 7F give len 3.
		logFlag = true;
		continuousError = 0;
		PrintData(buffer, len, false);
		return len;
	}
	
	/**
	 * Prints the packet as four hex groups: bytes 0-3, the bytes from index 4 up to length-4, two
	 * bytes at length-4, and the last two bytes. Hex is not zero-padded.
	 */
	public void PrintData(byte[] pakt, short length, boolean send){
		String str_hdr, str_ctrl, str_chks, str_size;
		str_hdr = str_ctrl = str_chks = str_size = "";
		boolean dontShowKeepAlive = false;
		int iValue = 0;
		
		int dispMsg = 0xff & pakt[2];
		// Incoming packets whose byte 2 is 0xFD or 0x82 are left out of the received output.
		if((dispMsg == 0xFD) || (dispMsg == 0x82)){
			dontShowKeepAlive = true;
		}
		
		for (int i = 0; i < 4; i++){
			int inter_Var = 0xff & pakt[i];
			String sendbyte = Integer.toHexString(inter_Var);
			str_hdr += " " + sendbyte;
		}
		// Labels apply only at length 8, where no middle bytes are appended. For example, byte 2 =
		// 0xFE with byte 3 = 1 prints " EXP RESET ", and byte 3 values above 4 print " EXCEPTION
		// ".
		if(length ==8){
			int cmd = 0xff & pakt[2];
			iValue = 0xff & pakt[3];
			if(cmd == 0x81) {//if it is a ACK
				str_ctrl = " ACK ";
			}
			else if(cmd == 0xFE){
				switch(iValue){
					case 0:	str_ctrl = " EXP BREAK "; break; //0xFE00
					case 1:	str_ctrl = " EXP RESET "; break; //0xFE01
					case 2: str_ctrl = " EXP ALIVE "; break;
					case 3:	str_ctrl = " EXP SMMENT "; break;
					case 4:	str_ctrl = " EXP SMMEXT "; break;
					default:str_ctrl = " EXCEPTION "; break;
				}
			}
		}		
		for (int i = 4; i < length-4; i++){

			int inter_Var = 0xff & pakt[i];
			String sendbyte = Integer.toHexString(inter_Var);
			str_ctrl += " " + sendbyte;
		}
		for (int i = Math.max(length-4, 0); i < length-2; i++){
			int inter_Var = 0xff & pakt[i];
			String sendbyte = Integer.toHexString(inter_Var);
			str_chks += " " + sendbyte;
		}
		for (int i = Math.max(length-2, 0); i < length; i++){
			int inter_Var = 0xff & pakt[i];
			String sendbyte = Integer.toHexString(inter_Var);
			str_size += " " + sendbyte;
		}
		if (send)
		{
			if(Kernel.getInstance().is_Verbose_Output())
			{
				if(str_ctrl.equalsIgnoreCase(" ACK ")){
					System.out.println("~Host -->Send ACK Num " + Integer.toHexString(iValue) +  " \\n");
				}
				else{
					System.out.println("~Host --> [" + str_hdr + " ][" + str_ctrl + " ][" + str_chks + " ][" + str_size + " ]\\n");
				}			
			}
		}
		else 
		{
			if(Kernel.getInstance().is_Verbose_Output() && (!dontShowKeepAlive))
			{
				
				// Only a packet longer than 8 bytes can have str_ctrl begin with its byte 4, so
				// this fires when that byte is 0x8A.
				if(str_ctrl.startsWith(" 8a")){
					System.out.println("~\\n\\n\\n\\nBREAKPOINT PACKET\\n");				
				}				
				if(str_ctrl.equalsIgnoreCase(" ACK "))
				{
					System.out.println("~Targ -->Recv ACK Num " + Integer.toHexString(iValue) + " \\n");
					
				}
				else{
					System.out.println("~Targ <-- [" + str_hdr + " ][" + str_ctrl + " ][" + str_chks + " ][" + str_size + " ]\\n");				
				}
			}
		}		
	}	

	@Override
	public int writeMsg(String wPktMsg) {
		return native_writeMsg(wPktMsg);	
	}
}
