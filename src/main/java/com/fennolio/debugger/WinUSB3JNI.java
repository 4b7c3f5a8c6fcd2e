/*
 * Moves debugger packets over a USB link through JNI. The static initializer loads the native
 * library, and open, close, detectRx, getDevName and writeMsg pass straight to native calls.
 * writeToPort and readPacketFromPort wrap payloads in a byte-stuffed frame: 0x7E starts it, 0x7F
 * ends it, and any payload byte equal to 0x7E, 0x7F or 0x7D is preceded by 0x7D. Both directions
 * end by handing the packet to PrintData, which prints it only when verbose output is on. The
 * error counters are instance fields, so log throttling carries over from one read call to the
 * next.
 */
package com.fennolio.debugger;

import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.physical.IAMIDebugIO;
import com.fennolio.debugger.transporter.PacketReceiver;
import com.fennolio.debugger.transporter.Transport;

public class WinUSB3JNI implements IAMIDebugIO {

	/**
	 * Sum of failure counts from reads that gave up. It is cleared after any completed packet, and
	 * once it reaches MAX_ERROR further read errors are no longer logged.
	 */
	int continuousError = 0;
	boolean logFlag = true;
	final static int MAX_ERROR = 10;
	
	/**
	 * Set only by a successful open; close does not clear it.
	 */
	boolean opened = false;
	boolean consolePkt = false;
	
	static String dllName = "";
	
	static {
		// The library name follows the JVM data model property: "32" picks the 32-bit build and
		// any other value the X64 one. Both branches load from the VeB path.
		try {
			dllName = 
					(System.getProperty("sun.arch.data.model").matches("32"))?
							"WinUSB3Native.dll":"WinUSB3Native_X64.dll";

			FileLogger.getInstance().logmsg("Loading " + dllName + "!");

			if (System.getProperty("sun.arch.data.model").matches("32")){
				System.load(Kernel.getInstance().getVebPath() + "/" + dllName);
			} 
			else {
				System.load(Kernel.getInstance().getVebPath() + "/" + dllName);
			}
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
	 * Returns the native status unchanged; only 0 counts as success and marks the port opened.
	 */
	public int open(int port_type, int port_addr) {
		int i = native_open(port_type, port_addr);
		if (i == 0)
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
	 * Frames the payload byte by byte; for example, payload 01 7E 02 goes out as 7E 01 7D 7E 02
	 * 7F. It returns 0 even when a native call throws, and the exception is only logged.
	 */
	public int writeToPort(byte[] buffer, short size) {
		try {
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
		catch (Exception e) {
			FileLogger.getInstance().logerror(e.getMessage());
		}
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
		
		while (5 != state && 4 != state) {
			val = 0;
			try {
				val = native_readByte((int) waitTime);
			}
			catch (Exception e) {
				if(Kernel.getInstance().is_Verbose_Output())
					System.out.println("~ USB3JNI Msg : "+e.getMessage()+"\\n");
				// This one native message ends the read at once: listening stops, Transport is
				// called, and 0 is returned with no retry.
				if(e.getMessage().equalsIgnoreCase("No data or read failure")){
					PacketReceiver.getInstance().stopListening(null);
					Transport.getInstance().call(0L, 10L); 
					return 0;
				}					
				// Other read errors are retried. failureCount reaches 51 after 51 exceptions, and
				// the next exception returns 0. The first such give-up is logged and adds 51 to
				// continuousError, which then exceeds MAX_ERROR, so later give-ups only clear
				// logFlag and stay silent until a packet completes.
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
						// Once a frame has started, later bytes are read with a fixed 100 ms wait
						// instead of the caller's waitTime.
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

				// The byte after 0x7D is stored as is, whatever its value, which undoes the
				// stuffing done by writeToPort.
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
		// A completed frame resets throttling, so the next failure is logged again. len excludes
		// both flags and every escape byte.
		logFlag = true;
		continuousError = 0;
		PrintData(buffer, len, false);
		return len;
	}
	
	/**
	 * Splits the packet for a console dump into bytes 0-3, the middle bytes 4 to length-5, then
	 * two bytes each at length-4 and length-2. Each byte is shown as unpadded hex, so 0x05 prints
	 * as 5.
	 */
	public void PrintData(byte[] pakt, short length, boolean send){
		String str_hdr, str_ctrl, str_chks, str_size;
		str_hdr = str_ctrl = str_chks = str_size = "";
		boolean dontShowKeepAlive = false;
		int iValue = 0;
		
		// Received packets with 0xFD or 0x82 in byte 2 are never printed.
		int dispMsg = 0xff & pakt[2];
		if((dispMsg == 0xFD) || (dispMsg == 0x82)){
			dontShowKeepAlive = true;
		}
		
		for (int i = 0; i < 4; i++){
			int inter_Var = 0xff & pakt[i];
			String sendbyte = Integer.toHexString(inter_Var);
			str_hdr += " " + sendbyte;
		}
		// Only 8-byte packets get a label, and with length 8 the middle loop is empty. For
		// example, 0x81 at byte 2 and 0x03 at byte 3 leave str_ctrl exactly " ACK ", which prints
		// as ACK number 3.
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
				
				// str_ctrl begins with byte 4 only for packets longer than 8 bytes, so this banner
				// marks such a packet whose byte 4 is 0x8A.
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
