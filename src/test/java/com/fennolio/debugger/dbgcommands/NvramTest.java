/*
 * compute-nvramvars through the program: the target stand-in holds a firmware volume the test
 * makes, and the NvramManager stand-in parses its variables.
 */
package com.fennolio.debugger.dbgcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fennolio.debugger.TestRig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Ordered because the first test starts the program in this JVM and the second relies on it still
 * running.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class NvramTest
{
	/**
	 * Offset where the variable records start, both in volume and in the --nvram argument given to
	 * the target.
	 */
	static final int HEADER = 0x48;
	/**
	 * 0x1100 bytes, stored least significant byte first at 0x20 as 0x00, 0x11.
	 */
	static final int SIZE = 0x1100;
	static final byte[] GUID1 = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
	static final byte[] GUID2 = { (byte) 0xa0, 0x7d, 0x7e, 0x7f, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 };
	static TestRig.Target target;

	/**
	 * The 23 fixed bytes are the 4-byte NVAR signature, 2 size bytes, 1 attribute byte and the
	 * 16-byte GUID, so Boot with 3 data bytes gives 23 + 4 + 1 + 3 = 31; write keeps only the low
	 * 8 bits, so the size goes out least significant byte first.
	 */
	static void record(ByteArrayOutputStream out, String name, int attributes, byte[] guid, byte[] data)
	{
		int size = 23 + name.length() + 1 + data.length;
		out.writeBytes("NVAR".getBytes());
		out.write(size);
		out.write(size >> 8);
		out.write(attributes);
		out.writeBytes(guid);
		out.writeBytes(name.getBytes());
		out.write(0);
		out.writeBytes(data);
	}

	/** A volume of SIZE bytes: header, two variables, then erased flash. */
	static byte[] volume()
	{
		byte[] fv = new byte[SIZE];
		// Everything past the records stays 0xFF, as erased flash reads.
		Arrays.fill(fv, (byte) 0xFF);
		System.arraycopy(DbgCmdComputeNvram.FileSystemGuid, 0, fv, 0x10, 16);
		fv[0x20] = (byte) SIZE;
		fv[0x21] = (byte) (SIZE >> 8);
		Arrays.fill(fv, 0x22, 0x28, (byte) 0);
		System.arraycopy("_FVH".getBytes(), 0, fv, 0x28, 4);
		ByteArrayOutputStream vars = new ByteArrayOutputStream();
		record(vars, "Boot", 7, GUID1, new byte[] { 1, 2, 3 });
		record(vars, "Lang", 3, GUID2, "en".getBytes());
		System.arraycopy(vars.toByteArray(), 0, fv, HEADER, vars.size());
		return fv;
	}

	/** (Re)starts the target with the volume at 0x100000. */
	static void startTarget(byte[] fv, boolean nvram) throws Exception
	{
		// The old target must go first so that the new one can take the same port.
		if (target != null)
		{
			target.stop();
		}
		File file = new File(TestRig.workDir("nvram"), "fv.bin");
		Files.write(file.toPath(), fv);
		target = nvram ? new TestRig.Target("--mem", "0x100000=" + file, "--nvram", "0x100000,0x48")
				: new TestRig.Target("--mem", "0x100000=" + file);
	}

	@Test
	@Order(1)
	void computeNvramVarsAnswersTheVariables() throws Exception
	{
		startTarget(volume(), true);
		TestRig.startProgram();
		TestRig.OUT.await("*stopped");
		TestRig.type("12-compute-nvramvars");
		// After 0002 comes each variable's name in hex with its zero terminator, then its GUID
		// bytes in array order; attributes and data do not appear in the answer.
		assertEquals("12^done,value=\"0002" + "426f6f7400" + "0102030405060708090a0b0c0d0e0f10"
				+ "4c616e6700" + "a07d7e7f000000000000000000000001\"", TestRig.OUT.await("12^"));
	}

	@Test
	@Order(2)
	void aMissingAddressSignatureGuidOrVariableAnswersError() throws Exception
	{
		// Without --nvram this is the missing-address case.
		startTarget(volume(), false);
		TestRig.OUT.await("*stopped");
		TestRig.type("20-compute-nvramvars");
		TestRig.OUT.await("20^error");
		byte[] fv = volume();
		// 0x28 + 3 is the last byte of _FVH, so the signature no longer matches.
		fv[0x2B] = 'X';
		startTarget(fv, true);
		TestRig.OUT.await("*stopped");
		TestRig.type("21-compute-nvramvars");
		TestRig.OUT.await("21^error");
		fv = volume();
		// 0x1F is the last byte of the file system GUID, which was copied to 0x10 through 0x1F.
		fv[0x1F]++;
		startTarget(fv, true);
		TestRig.OUT.await("*stopped");
		TestRig.type("22-compute-nvramvars");
		TestRig.OUT.await("22^error");
		fv = volume();
		// The first byte of the first record's NVAR signature, so no variable is found.
		fv[HEADER] = 'X';
		startTarget(fv, true);
		TestRig.OUT.await("*stopped");
		TestRig.type("23-compute-nvramvars");
		TestRig.OUT.await("23^error");
		target.stop();
	}
}
