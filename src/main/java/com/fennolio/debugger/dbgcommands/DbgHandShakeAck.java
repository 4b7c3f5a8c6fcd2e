/*
 * Builds and sends the 6-byte host acknowledgement in the handshake. Byte 0 is 1, byte 1 is the
 * host type 2, byte 2 mirrors the performance-window flag, and bytes 3-5 stay zero. Construction
 * itself switches performance mode and clears the halted driver history, so these side effects
 * happen even if the packet is never sent.
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.kernel.ModuleManager;
import com.fennolio.debugger.kernel.PerfMeasurementManager;
import com.fennolio.debugger.transporter.Transport;

public class DbgHandShakeAck extends AbstractDbgDataCmd {

	private byte hostType = 2;
	private byte[] bytes = new byte[6];

	public DbgHandShakeAck() {
		bytes[0] = 1;
		bytes[1] = hostType;
		PerfMeasurementManager pm = PerfMeasurementManager.getInstance();
		
		if(pm.getPerfWindowFlag()) {
			bytes[2] = 1;
			// The perf mode flag is set to match the byte sent, so host and target agree on
			// measurement mode.
			pm.setPerfModeFlag(true);
			System.out.println("~\\nDebuggerCore: Performance Measurements mode Enabled\\n");
		} else {
			bytes[2] = 0;
			pm.setPerfModeFlag(false);
		}
		
		// clear the halted driver history
		ModuleManager.getInstance().clearHaltedDriverHistory();
				
	}

	@Override
	public boolean execTarget() {
		// Sends without waiting for a reply, so execTarget always reports success.
		Transport.getInstance().executeCmdWithoutOutput(this);
		System.out.println("~HostInfo Packet Sent to Target " + "[OK]" + "\\n\\n");
		return true;
	}

	@Override
	public byte[] GetBytes() {
		return bytes;
	}

	@Override
	public short GetLen() {
		return (short) bytes.length;
	}
}
