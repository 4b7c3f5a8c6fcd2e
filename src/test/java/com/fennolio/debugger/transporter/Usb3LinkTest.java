/*
 * USB 3, the default port: the program waits for the target, shakes hands with it when it comes,
 * and comes back by itself when the link drops and the target starts again.
 */
package com.fennolio.debugger.transporter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fennolio.debugger.TestRig;
import com.fennolio.debugger.kernel.ModuleManager;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class Usb3LinkTest
{
	@Test
	@Order(1)
	void theTargetStartedLaterGetsTheHandshakeAndReportsModulesAndAHalt() throws Exception
	{
		TestRig.startProgram();
		TestRig.OUT.await("Waiting for Target to Init USB 3.0 Debug Port and Cable...");
		TestRig.Target target = new TestRig.Target("--module", "/ws/Build/Foo.efi,0x7f000000,0x2000,0x7f000400,0x11", "--rip", "0x7f000100");
		TestRig.OUT.await("Init - [OK]");
		TestRig.OUT.await("HostInfo Packet Sent to Target [OK]");
		target.out.await("host info perf=0");
		TestRig.OUT.await("*stopped,frame={addr=\"0x7f000100\"}");
		assertNotNull(ModuleManager.getInstance().getModuleByName("Foo"));
		target.stop();
	}

	@Test
	@Order(2)
	void theLinkComesBackAfterItDropsAndTheHandshakeRunsAgain() throws Exception
	{
		TestRig.OUT.await("Waiting for Target to Init USB 3.0 Debug Port and Cable...");
		TestRig.Target target = new TestRig.Target("--rip", "0x2000");
		TestRig.OUT.await("Init - [OK]");
		target.out.await("host info perf=0");
		TestRig.OUT.await("*stopped,frame={addr=\"0x2000\"}");
		target.stop();
	}
}
