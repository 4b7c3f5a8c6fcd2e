/*
 * The physical link to the debug target (COM, USB 2 or USB 3): opens the port and moves framed
 * packets over it.
 */
package com.fennolio.debugger.physical;

public interface IAMIDebugIO
{
	int open(int port_type, int port_addr);

	int close();

	int detectRx();

	String getDevName();

	int writeMsg(String msg);

	int writeToPort(byte[] buffer, short size);

	short readPacketFromPort(long waitTime, byte[] buffer);
}
