/*
 * Implements the debug I/O interface over a native serial library, chosen by JVM data model and
 * loaded from the VeB path when the class initializes. Outgoing packets are framed with start byte
 * 126 and end byte 127, using 125 as an escape prefix. Incoming bytes are unframed by a small
 * state machine that reverses that scheme. Both directions pass the raw packet to PrintData, which
 * splits it into header, body, checksum and size fields for verbose console output. The error
 * counters persist across reads on the same instance and limit repeated error logging.
 */
package com.fennolio.debugger;

import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.physical.IAMIDebugIO;

public class WinSerialJNI implements IAMIDebugIO
{

	/**
	 * Sum of the failure counts from reads that gave up; any read that completes a packet resets
	 * it to 0.
	 */
	int continuousError = 0;
	/**
	 * Cleared once continuousError reaches MAX_ERROR, which stops further failing reads from
	 * logging; a completed read sets it again.
	 */
	boolean logFlag = true;
	final static int	MAX_ERROR = 10;
	boolean opened = false;
	
	static String dllName = "";

	static 
	{
		try 
		{
			if(System.getProperty("sun.arch.data.model").matches("32"))
			{
				dllName= "WinSerialNative.dll";
			}
			else
			{
				dllName = "WinSerialNative_X64.dll";
			}

			FileLogger.getInstance().logmsg("Loading " + dllName + "!");
			System.load(Kernel.getInstance().getVebPath() +"/" + dllName);
			FileLogger.getInstance().logmsg("Load Done!");
		}
		catch (UnsatisfiedLinkError e) 
		{
			FileLogger.getInstance().logmsg("Cannot find " + dllName + "!");
			Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error",
		               				"Unable to load '" + dllName + "': The specified module could not be found in "
								  + "the current VeB location." , "error");
		}
		catch (SecurityException e) 
		{
			FileLogger.getInstance().logmsg("Cannot find " + dllName + "!");
			Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error",
						"Unable to load '" + dllName + "': The specified module could not be found in "
						  + "the current VeB location." , "error");
		}
	}

	native int native_open(int port_type, int port_addr);

	native int native_close();

	native byte native_readByte(int timeout);

	native int native_writeByte(byte value);

	native int native_detectRx();

	native String native_getDevName();

	native int native_writeMsg(String msg);

	native int native_flush();

	/**
	 * This method creates a connection to the Physical Device
	 * 
	 * @param port_type physical port type
	 * @param port_addr In case of Serial/Com Port this is the Port Serial/COM No[1|2|3...]                       
	 * @return 0 if the device was opened, otherwise the native error code
	 */
	@Override
	public int open(int port_type, int port_addr)
	{
		// Only a zero result marks the port as opened. Any other value is logged, shown in a
		// message box and returned unchanged.
		int result = native_open(port_type, port_addr);
		if(result != 0)
		{
			FileLogger.getInstance().logerror("Unable to open COM port. Communication with target failed !");
			
			Kernel.getInstance().dbgCoreShowMessageBox("Debugger : COM Port Error","Unable to Open COM Port " + Integer.toString(port_addr) + "\n"
					+ "TroubleShooting Options :\n"
					+ "- Check if any other application is using this COM port\n"
					+ "- Check and Verify the COM port No in Device Manager\n"
					+ "- Check if AptioVDebugger using this COM port is already running\n"
					+ "- Check-and-end any unknown java.exe in the process monitor and restart debugging session\n", "error");
		}
		else
		{
			opened = true;
		}
		return result;
	}

	/**
	 * This method checks the device for any rx data
	 *           
	 * @return result of the native rx detection
	 */
	@Override
	public int detectRx()
	{
		return native_detectRx();
	}

	/**
	 * This method get the device name
	 *           
	 * @return  (String) device name
	 */
	@Override
	public String getDevName()
	{		
		return native_getDevName();
	}

	/**
	 * This method closes the already open Device   
	 */
	@Override
	public int close()
	{	
		return native_close();
	}	

	@Override
	public int writeMsg(String msg)
	{
		return 0;
	}

	/**
	 * This method writes the data into the Port, framed by 126 (start) and 127 (end);
	 * bytes 125, 126 and 127 in the data are escaped with a preceding 125
	 * @params bytes the data to write
	 * @params len length of the data
	 *                   
	 * @return always 0
	 */
	@Override
	public int writeToPort(byte []bytes,short len)
	{
		// If writing the start byte returns 1, the packet is abandoned before any data is sent,
		// and 0 is still returned.
		int rtnVal = native_writeByte((byte) 126);
		if (rtnVal == 1)
		{
			return 0;
		}
		
		for(int i=0;i<len;i++)
		{
			boolean bEscSeq = false; 
			
			// Example: data {0x01, 0x7E} goes out as 126, 1, 125, 126, 127. Only 125, 126 and 127
			// get the 125 prefix, and the return codes of data bytes are not checked.
			switch (bytes[i])
			{
			case 125:
			case 126:
			case 127:
				bEscSeq = true;
				break;
			}

			if (bEscSeq)
			{
				rtnVal = native_writeByte((byte) 125);
			}
			rtnVal = native_writeByte(bytes[i]);
		}
		
		rtnVal = native_writeByte((byte) 127);
		
		// Flushed once after the end byte, not after each data byte.
		native_flush();
		
		// Prints the unescaped input bytes, not the framed stream.
		PrintData(bytes, len, true);
		
		return 0;

	}

	/**
	 * This method reads a packet from the Port
	 * 
	 * @params wait read timeout for the first byte
	 * @params bytes response packet is stored in this buffer
	 * @return length of the packet, 0 on repeated read failures
	 */
	@Override
	public short readPacketFromPort(long wait , byte [] bytes)
	{
		short indx = 0;
		// 0 - idle, 1 - inside packet, 3 - escape sequence, 4/5 - done
		int state = 0;
		byte val = 0;
		short len = 0;
		int failureCount = 0;

		// States 4 and 5 end the loop; only state 5 is ever set here, on the end byte.
		while (5 != state && 4 != state)
		{
			val = 0;

			try 
			{

				// wait is the timeout for the first byte; after a start byte it is replaced by 100
				// for the rest of the packet.
				val = native_readByte((int) wait);		
			
			} catch (Exception e)
			{
				// Each exception increments failureCount until it exceeds 50, so the 52nd
				// exception in one call returns 0. The error is logged only while logFlag is set
				// and continuousError is under MAX_ERROR. Because 51 is added per give-up, one
				// logged give-up pushes continuousError past 10, and the next give-up clears
				// logFlag.
				if (failureCount > 50)
				{
					if (continuousError < MAX_ERROR)
					{
						if (logFlag)
						{
							FileLogger.getInstance().logerror(e.getMessage());
							continuousError = continuousError + failureCount;
						}
					}
					else
					{
						if (continuousError >= MAX_ERROR)
						{
						   if (opened)
							{
							}
							logFlag = false;
						}
					}
					return 0;
				}
				else
				{
					failureCount++;
				}
				continue;

			}

			/* Receive the packet into the buffer */
			switch (state)
			{
			case 0:

				// Bytes arriving before a start byte are discarded.
				if (126 == val)
				{
					indx = 0;
					wait = 100;
					state = 1;
				}
				break;

			case 1:

				if (127 == val)
				{
					// The length counts only stored data bytes; frame and escape bytes are
					// excluded.
					len = indx;
					state = 5;
				}
				else
				{
					if (125 == val)
					{
						// we have got an escape sequence
						state = 3;
					}
					else
					{
						// A second start byte inside a packet restarts it and discards the bytes
						// stored so far.
						if (126 == val)
						{
							// We have got unexpected start byte. Drop the previous data.
							indx = 0;
							wait = 100;
							state = 1;
						}
						else if (indx < bytes.length)
						{
							// normal data
							bytes[indx] = val;
							indx++;
						}
						else
						{
							// Packet does not fit into the buffer. Drop it and wait for the next start byte.
							indx = 0;
							state = 0;
						}
					}
				}
				break;

			case 3:

				// The byte after an escape is stored as is, even when it is 125, 126 or 127.
				// Example: 126, 1, 125, 127, 127 yields bytes {1, 127} and length 2.
				if (indx < bytes.length)
				{
					bytes[indx] = val;
					indx++;
					state = 1;
				}
				else
				{
					// Packet does not fit into the buffer. Drop it and wait for the next start byte.
					indx = 0;
					state = 0;
				}
				break;

			default:
				System.err.println("\n ERROR: invalid state in receiving packet");
				break;
			}
		}

		// A completed packet resets the error throttling.
		logFlag = true;
		continuousError = 0;

		PrintData(bytes, len, false);

		return len;
	}


	/** 
	  * Format the Packet based on  the Ack or Not Ack or Exception  and Prints the data which is written or read
	  * 
	  */
	public void PrintData(byte []data,short len,boolean writing)
	{
		String str = "";
		String hdr = "";
		String chk = "";
		String size = "";

		boolean tracemessage = false; 

		// Reads bytes 0 to 3 regardless of len, so data must hold at least 4 bytes; byte 2 gives
		// the packet type.
		int msgType = 0xFF & data[2];

		if( msgType == 253 || msgType == 130 )
		{
			tracemessage = true;
		}
		
		for (int i = 0; i < 4; i++)
		{
			int d = 0xFF & data[i];
			String h = Integer.toHexString(d);
			hdr = hdr + " " + h;
		}

		// An 8-byte packet has an empty body, so only its type label appears. Type 129 prints ACK,
		// and type 254 prints an exception whose kind comes from byte 3.
		if(len == 8)
		{
			int d = 0xFF & data[2];
			int bt = 0xFF & data[3];
			if(d == 129)
				str=" ACK ";
			else if(d == 254)
			{
				switch(bt)
				{
				case 0:
					str=" EXP BREAK ";
					break;
				case 1:
					str=" EXP RESET ";
					break;
				case 2:
					str=" EXP ALIVE ";
					break;
				case 3:
					str=" EXP SMMENT ";
					break;
				case 4:
					str=" EXP SMMEXT ";
					break;
				default:
					str=" EXCEPTION ";
					break;
				}
			}
		}

		// Layout by position: bytes 0-3 are the header, 4 up to len-5 the body, the two bytes
		// before the last two the checksum, and the last two the size. Example: len 10 gives body
		// 4-5, checksum 6-7 and size 8-9.
		for (int i = 4; i < len - 4; i++)
		{
			int d = 0xFF & data[i];
			String h = Integer.toHexString(d);
			str = str + " " + h;
		}

		for (int i = Math.max(len - 4, 0); i < len - 2; i++)
		{
			int d = 0xFF & data[i];
			String h = Integer.toHexString(d);
			chk = chk + " " + h;
		}

		for (int i = Math.max(len - 2, 0); i < len; i++)
		{
			int d = 0xFF & data[i];
			String h = Integer.toHexString(d);
			size = size + " " + h;
		}

		/*
		 * With verbose output enabled, the communication data between host and target
		 * is printed on the console
		 */
		if(writing == true)
		{
			if (Kernel.getInstance().is_Verbose_Output())
				System.out.println("~Host --> [" + hdr +" ][" + str + " ][" + chk +" ][" + size + " ]\\n");
		}
		else
		{
			// Received trace messages (type 253 or 130) are never printed, while sent ones are.
			// The "\\n" in the string prints a backslash and an n, not a newline.
			if (Kernel.getInstance().is_Verbose_Output() && ! tracemessage)
				System.out.println("~Targ <-- [" + hdr + " ][" + str + " ][" + chk +" ][" + size+ " ]\\n");
		}
	} //end of function
}
