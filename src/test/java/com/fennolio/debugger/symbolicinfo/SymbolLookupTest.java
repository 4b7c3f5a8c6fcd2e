/*
 * The symbol engine's lookups in MicrosoftSymbolManagerJNI against the target stand-in holding
 * small PE images the test makes, and the USB device search.
 */
package com.fennolio.debugger.symbolicinfo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolio.debugger.TestRig;
import com.fennolio.debugger.UsbSearchJNI;
import com.fennolio.debugger.variablemanager.Calculator;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

public class SymbolLookupTest
{
	/**
	 * Foo.efi, the image with a .pdata section, is mapped here and its module covers BASE up to
	 * BASE + 0x3000, so the data mapped at BASE + 0x2000 falls inside it.
	 */
	static final long BASE = 0x7f000000L;
	/**
	 * The image without a .pdata section, registered as NoPdata.efi.
	 */
	static final long NO_PDATA = 0x7c000000L;
	/**
	 * Only the two bytes "MZ" are mapped here, so the module BadPe.efi has no PE header to find at
	 * the offset its image would name.
	 */
	static final long BAD_PE = 0x7d000000L;
	/**
	 * A module is registered at this base but no memory file is mapped there, so not even the "MZ"
	 * mark can be read.
	 */
	static final long NO_MZ = 0x7e000000L;
	static TestRig.Target target;
	static MicrosoftSymbolManagerJNI symbols;

	/**
	 * A PE image with its PE header at 0x100: headers, a .text section and, if asked, a .pdata
	 * section of three adjacent entries (each end is the next one's start).
	 */
	static byte[] image(boolean pdata)
	{
		// The 0x1100 bytes reach past the .pdata table at 0x1000, whose 36 bytes end at 0x1024; PE
		// fields are little-endian.
		ByteBuffer b = ByteBuffer.allocate(0x1100).order(ByteOrder.LITTLE_ENDIAN);
		// The dword at 0x3C is the offset of the PE header.
		b.put(0, (byte) 'M').put(1, (byte) 'Z').putInt(0x3C, 0x100);
		b.put(0x100, (byte) 'P').put(0x101, (byte) 'E');
		// The field at PE header + 6 is the section count and the field at + 0x14 is the optional
		// header size, so the section table starts at 0x100 + 0x18 + 0xF0 = 0x208.
		b.putShort(0x106, (short) (pdata ? 2 : 1)).putShort(0x114, (short) 0xF0);
		// In a section header the virtual size is at + 8 and the RVA at + 12: .text spans RVAs
		// 0x400 to 0x500.
		b.put(0x208, ".text".getBytes()).putInt(0x210, 0x100).putInt(0x214, 0x400);
		if (pdata)
		{
			// The second section header follows 40 bytes later at 0x230; 36 bytes make three
			// 12-byte entries at RVA 0x1000, and the whole file is mapped at BASE, so file offset
			// equals RVA.
			b.put(0x230, ".pdata".getBytes()).putInt(0x238, 36).putInt(0x23C, 0x1000);
			// Each triple is a begin RVA, an end RVA and an unwind RVA, covering 0x400–0x480,
			// 0x480–0x500 and 0x500–0x600.
			int[] entries = { 0x400, 0x480, 0x2000, 0x480, 0x500, 0x2010, 0x500, 0x600, 0x2020 };
			for (int i = 0; i < entries.length; i++)
			{
				b.putInt(0x1000 + 4 * i, entries[i]);
			}
		}
		return b.array();
	}

	/**
	 * Writes the bytes to a file and returns its path for a memory option.
	 */
	static String file(File dir, String name, byte[] bytes) throws Exception
	{
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file.getPath();
	}

	@BeforeAll
	static void start() throws Exception
	{
		File dir = TestRig.workDir("symbols");
		// Options are an address with a file to map, and a module as path, base, size, entry and
		// handle. data.bin is mapped twice: at 0x100000, outside every module, and at BASE +
		// 0x2000, inside Foo.efi.
		target = new TestRig.Target("--mem", BASE + "=" + file(dir, "pe.bin", image(true)),
				"--mem", NO_PDATA + "=" + file(dir, "nopdata.bin", image(false)),
				"--mem", BAD_PE + "=" + file(dir, "badpe.bin", new byte[] { 'M', 'Z' }),
				"--mem", "0x100000=" + file(dir, "data.bin", new byte[] { 1, 2, 3, 4 }),
				"--mem", (BASE + 0x2000) + "=" + dir + "/data.bin",
				"--module", "C:\\fw\\Foo.efi," + BASE + ",0x3000,0x7f000400,1",
				"--module", "C:\\fw\\NoPdata.efi," + NO_PDATA + ",0x2000,0x7c000400,2",
				"--module", "C:\\fw\\BadPe.efi," + BAD_PE + ",0x1000,0x7d000400,3",
				"--module", "C:\\fw\\NoMz.efi," + NO_MZ + ",0x1000,0x7e000400,4",
				"--rip", "0x7f000480");
		TestRig.startProgram();
		// The symbol manager is made only after the first halt has been reported.
		TestRig.OUT.await("*stopped");
		symbols = new MicrosoftSymbolManagerJNI();
	}

	@Test
	void memoryIsReadThroughTheModuleCacheInsideModulesAndDirectlyOutside() throws Exception
	{
		// BASE + 0x2001 lies in Foo.efi, so the bytes come from one 256-byte block read at
		// 0x7f002000; 2 and 3 are offsets 1 and 2 of data.bin.
		assertArrayEquals(new byte[] { 2, 3 }, symbols.readmemory(BASE + 0x2001, 2));
		target.out.await("read256 0x7f002000");
		// 0x100001 lies outside every module, so exactly the asked two bytes are read.
		assertArrayEquals(new byte[] { 2, 3 }, symbols.readmemory(0x100001, 2));
		target.out.await("read 0x100001 2");
		// A negative length gives an empty array.
		assertEquals(0, symbols.readmemory(0x100000, -1).length);
	}

	@Test
	void registersAreTheOnesOfTheLastHalt()
	{
		// Register 33 is expected to hold the halt address given by the rip option; an unknown
		// register number gives -1.
		assertEquals(0x7f000480L, symbols.readreg(33));
		assertEquals(-1, symbols.readreg(999));
	}

	@Test
	void imageForVaGivesTheCoveringModule()
	{
		// BASE + 0x2fff is the last byte of the 0x3000-byte module, and 0x1000 lies in no module.
		assertEquals(BASE, symbols.imageForVA(BASE + 0x2fff));
		assertEquals(-1, symbols.imageForVA(0x1000));
	}

	@Test
	void readpDataGivesTheCoveringEntryRebased()
	{
		// 0x480 ends the first entry and starts the second, and the second is expected. Its three
		// RVAs come back as 8-byte values with BASE added: 0x480, 0x500 and 0x2010.
		byte[] cells = symbols.readpData(BASE + 0x480, 24);
		assertEquals(BASE + 0x480, Calculator.getValueFromArray(cells, 0, 8, true));
		assertEquals(BASE + 0x500, Calculator.getValueFromArray(cells, 8, 8, true));
		assertEquals(BASE + 0x2010, Calculator.getValueFromArray(cells, 16, 8, true));
	}

	@Test
	void readpDataAnswersEachFailureWithItsLength()
	{
		// Lengths 1 are expected for no module, no "MZ" and no PE header, and 2 for a valid PE
		// without .pdata. 0 is expected for an address beyond the last entry, which ends at RVA
		// 0x600.
		assertEquals(1, symbols.readpData(0x1000, 24).length);
		assertEquals(1, symbols.readpData(NO_MZ + 0x10, 24).length);
		assertEquals(1, symbols.readpData(BAD_PE + 0x10, 24).length);
		assertEquals(2, symbols.readpData(NO_PDATA + 0x410, 24).length);
		assertEquals(0, symbols.readpData(BASE + 0x700, 24).length);
	}

	@Test
	void usbDevicesAreFoundUnderTheDevicesDirectory() throws Exception
	{
		// The device directory is taken from USB_DEVICES_DIR; its vendor and product files end in
		// a newline.
		File device = new File(System.getenv("USB_DEVICES_DIR"), "1-1");
		device.mkdirs();
		Files.write(new File(device, "idVendor").toPath(), "046d\n".getBytes());
		Files.write(new File(device, "idProduct").toPath(), "c52b\n".getBytes());
		assertTrue(new UsbSearchJNI().checkUsbDevice("046d", "c52b"));
		assertFalse(new UsbSearchJNI().checkUsbDevice("046d", "0001"));
	}
}
