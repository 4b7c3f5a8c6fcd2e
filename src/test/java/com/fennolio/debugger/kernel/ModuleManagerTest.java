/*
 * ModuleManager's bookkeeping of module loads, in the program started in this JVM with no
 * target.
 */
package com.fennolio.debugger.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolio.debugger.TestRig;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tests run in no set order against one ModuleManager, and modules stay loaded between them, so
 * each test uses its own names and address ranges.
 */
public class ModuleManagerTest
{
	static ModuleManager manager = ModuleManager.getInstance();

	@BeforeAll
	static void start() throws Exception
	{
		// Started once; the tests call ModuleManager directly rather than typing commands.
		TestRig.startProgram("PortType", "COM");
	}

	/** A module-load payload as the target sends it. */
	static byte[] load(String path, long base, long size, long entry, int handle)
	{
		// 27 bytes hold the type byte, three longs and the short length; the path takes two bytes
		// per character, and 6 more hold the handle and a zero short, so the 13-character
		// C:\fw\Foo.efi gives 27 + 26 + 6 = 59 bytes.
		ByteBuffer b = ByteBuffer.allocate(27 + 2 * path.length() + 6).order(ByteOrder.LITTLE_ENDIAN);
		// The length counts characters, not bytes.
		b.put((byte) 0x8C).putLong(base).putLong(size).putLong(entry).putShort((short) path.length());
		b.put(path.getBytes(StandardCharsets.UTF_16LE)).putInt(handle).putShort((short) 0);
		return b.array();
	}

	@Test
	void aLoadIsDecodedAndLookedUpByAddressHandleNameAndLoadAddress()
	{
		assertTrue(manager.addLoadedModule(load("C:\\fw\\Foo.efi", 0x10000, 0x1000, 0x10400, 0x55)));
		Module m = manager.getModuleByName("foo");
		// The .efi path comes back as a .pdb path with forward slashes, and the nick is the file
		// name without its extension.
		assertEquals("C:/fw/Foo.pdb", m.getPath());
		assertEquals("Foo", m.getNick());
		assertEquals(0x10000, m.getLoadAddress());
		assertEquals(0x1000, m.getSize());
		assertEquals(0x10400, m.getEntryPoint());
		assertEquals(0x55, m.getHandle());
		// The range runs from base up to base + size, exclusive: 0x10fff is inside, 0x11000 is
		// not.
		assertSame(m, manager.getModuleByAddress(0x10fff));
		assertNull(manager.getModuleByAddress(0x11000));
		assertSame(m, manager.getModuleByHandle(0x55));
		assertSame(m, manager.getModuleByLoadAddress(0x10000));
		// Name lookups ignore case, so foo and FOO both find Foo.
		assertEquals(0x10000, manager.getLoadaddrByName("FOO"));
		assertSame(m, manager.getLastLoadedModule());
		assertTrue(manager.addLoadedModule(load("C:\\fw\\Empty.efi", 0x90000, 0, 0x90000, 1)));
		// A zero-size load still returns true but leaves nothing to find by name.
		assertNull(manager.getModuleByName("Empty"));
	}

	@Test
	void dxeCoreSwitchesLaterModulesToDxe()
	{
		assertTrue(manager.addLoadedModule(load("C:\\fw\\DxeCore.efi", 0x30000, 0x1000, 0x30000, 1)));
		assertTrue(manager.isDxeCoreFlagSet());
		manager.addLoadedModule(load("C:\\fw\\Later.efi", 0x40000, 0x1000, 0x40000, 2));
		// Modules loaded after DxeCore are marked as DXE.
		assertTrue(manager.getModuleByName("Later").isDxe());
	}

	@Test
	void aNewModuleOverlappingOlderOnesMarksThemUnloaded()
	{
		manager.addLoadedModule(load("C:\\fw\\Old.efi", 0x20000, 0x2000, 0x20000, 3));
		manager.addLoadedModule(load("C:\\fw\\New.efi", 0x21000, 0x1000, 0x21000, 4));
		// Old spans 0x20000 to 0x22000 and New spans 0x21000 to 0x22000, so the overlap marks Old
		// unloaded.
		assertTrue(manager.getModuleByName("Old").getunLoadFlag());
		assertFalse(manager.getModuleByName("New").getunLoadFlag());
		// 0x20800 lies only in Old, which no longer counts once unloaded, while getModule finds
		// New at 0x21800.
		assertNull(manager.getModuleByAddress(0x20800));
		assertSame(manager.getModuleByName("New"), manager.getModule(0x21800));
	}

	@Test
	void changeFileMovesASourceUnderTheBuildRootOfThePdb()
	{
		// The pdb's Build folder sits under D:/ws, and the source tail from mdepkg, MdePkg or
		// Build onwards moves there, keeping its case; C:\old\x.c has no such part and comes back
		// unchanged.
		assertEquals("D:\\ws\\mdepkg\\x.c", manager.changeFile("c:\\old\\mdepkg\\x.c", "D:/ws/Build/m.pdb"));
		assertEquals("D:\\ws\\MdePkg\\x.c", manager.changeFile("C:\\old\\MdePkg\\x.c", "D:/ws/Build/m.pdb"));
		assertEquals("D:\\ws\\Build\\X64\\x.c", manager.changeFile("C:\\old\\Build\\X64\\x.c", "D:/ws/Build/m.pdb"));
		assertEquals("C:\\old\\x.c", manager.changeFile("C:\\old\\x.c", "D:/ws/Build/m.pdb"));
	}

	@Test
	void driverAndSourceListsAreWrittenForTheFrontEnd() throws Exception
	{
		File dir = TestRig.workDir("modules");
		// Each line gives a source file, a line number and an address, which is where the module's
		// source list comes from.
		Files.write(new File(dir, "Listed.pdb").toPath(), "c:\\ws\\pkg\\a.c 1 10\nc:\\ws\\pkg\\b.c 2 20\n".getBytes());
		// The .efi path maps to Listed.pdb in the same directory.
		manager.addLoadedModule(load(dir + "/Listed.efi", 0x50000, 0x1000, 0x50400, 0x77));
		manager.listLoadedDrivers("listed");
		// Console lines start with ~ and carry the newline as the two characters \n.
		TestRig.OUT.await("~1.Listed\\n");
		TestRig.OUT.await("~\\tEntryPoint: 0x50400\\n");
		TestRig.OUT.await("~\\tHandle: 0x77\\n");
		manager.listLoadedDrivers("Nowhere");
		TestRig.OUT.await("~Driver name Nowhere not present in loaded driver list\\n");
		// The source files are filled in on another thread, so the test waits for them before
		// listing.
		TestRig.await(() -> !manager.getModuleByName("Listed").getSRCFiles().isEmpty());
		manager.LISTSrcFiles("Listed");
		TestRig.OUT.await("~Source files associated with the module Listed\\n");
		// Source paths are listed in upper case.
		TestRig.OUT.await("~C:\\WS\\PKG\\A.C\\n");
		TestRig.OUT.await("~C:\\WS\\PKG\\B.C\\n");
	}
}
