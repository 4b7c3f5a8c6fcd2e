/*
 * Reads the NVRAM firmware volume from the target and turns its variables into a list for the
 * kernel and a byte block for the UI. execTarget drives the order: it fetches the volume address
 * and header length, checks the volume signature and GUID, reads the volume size, then reads the
 * whole volume. It then drops the header bytes and hands the rest to the native library behind
 * NvramLibInterface. The NVRAM_ADDRESS and NVRAM_HEADER fields carry values between these steps,
 * and NVRAM_HEADER is only set as a side effect of getNvramAddress.
 */
package com.fennolio.debugger.dbgcommands;

import com.fennolio.debugger.FileLogger;
import com.fennolio.debugger.NvramLibInterface;
import com.fennolio.debugger.NvramVariable;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.memorymanager.MemoryManager;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class DbgCmdComputeNvram extends AbstractDbgDataCmd {

    /**
     * Four ASCII bytes expected at EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE_OFFSET from the volume
     * start; checkSignature compares them as a whole string.
     */
    static final String EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE = "_FVH";

    static final int EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE_OFFSET = 0x28;

    static final int EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE_SIZE = 4;

    /**
     * Sixteen bytes compared one by one, in stored order, with the bytes at FileSystemGuid_OFFSET;
     * any difference makes checkGUID return false.
     */
    static final byte FileSystemGuid[]
            = new byte[]{
                (byte) 0x78, (byte) 0xe5, (byte) 0x8c, (byte) 0x8c, (byte) 0x3d,
                (byte) 0x8a, (byte) 0x1c, (byte) 0x4f, (byte) 0x99, (byte) 0x35,
                (byte) 0x89, (byte) 0x61, (byte) 0x85, (byte) 0xc3, (byte) 0x2d,
                (byte) 0xd3};

    static final int FileSystemGuid_OFFSET = 16;

    static final int FileSystemGuid_SIZE = 16;

    /**
     * Static, so every instance shares it; it is reassigned at the start of each execTarget before
     * parse uses it.
     */
    static NvramLibInterface nvramLibInterface;

    /**
     * Holds the UI byte block from the last successful run; it stays null until then, and
     * getOutput returns it as is.
     */
    private byte[] resolvedData = null;

    long NVRAM_ADDRESS = 0;

    /**
     * Count of leading bytes of the volume buffer that execTarget skips before parsing, filled
     * from the address reply.
     */
    int NVRAM_HEADER = 0;

    private static int NVRAM_HEADER_SIZE = 4;

    private static int NVRAM_ADDRESS_SIZE = 8;

    /**
     * Chosen from the JVM data model: "32" selects the 32-bit name and any other value selects the
     * X64 name. In the shown code it appears only in load-error messages.
     */
    String dllName = ((System.getProperty("sun.arch.data.model").matches("32"))
            ? "NVRAMManager.dll" : "NVRAMManager_X64.dll");

    static final int VARIABLE_NON_VOLATILE = 1;

    static final int NVRAM_FLAG_BOOTSERVICE = 0x2;

    static final int NVRAM_FLAG_RUNTIME = 0x4;

    /**
     * Runs DbgCmdGetNvramAddress and splits its reply: bytes 0-7 give the little-endian volume
     * address, and bytes 8-11 give the little-endian header length, which is stored in
     * NVRAM_HEADER. For example, address bytes 00 00 10 FF 00 00 00 00 decode to 0xFF100000.
     * Returns 0 on failure, and execTarget treats 0 as an error.
     */
    private long getNvramAddress() {
        byte[] addressBuffer = null;
        long nvramAddress = 0;

        DbgCmdGetNvramAddress readNvramAddress = new DbgCmdGetNvramAddress();
        boolean success = readNvramAddress.execTarget();

        if (success) {
            addressBuffer = readNvramAddress.getOutput();
            byte[] nvramAddrBuffer = new byte[NVRAM_ADDRESS_SIZE];
            byte[] nvramHeaderBuff = new byte[NVRAM_HEADER_SIZE];
            System.arraycopy(addressBuffer, 0, nvramAddrBuffer, 0, NVRAM_ADDRESS_SIZE);
            System.arraycopy(addressBuffer, NVRAM_ADDRESS_SIZE, nvramHeaderBuff, 0, NVRAM_HEADER_SIZE);
            ByteBuffer nvramAddressByteBuffer = ByteBuffer.wrap(nvramAddrBuffer);
            nvramAddressByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            nvramAddress = nvramAddressByteBuffer.getLong();
            ByteBuffer nvramHeaderByteBuffer = ByteBuffer.wrap(nvramHeaderBuff);
            nvramHeaderByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            NVRAM_HEADER = nvramHeaderByteBuffer.getInt();
            return nvramAddress;
        } else {
            FileLogger.getInstance().logmsg("DbgCmdGetNvramAddress:: Initial NVRAM Address calculation Failure");
            return 0;
        }
    }

    /**
     * Reads 8 bytes at address + 0x20 and decodes them as a little-endian long, cast to int. It
     * returns 0 on a failed read, which makes execTarget stop.
     */
    private int getFvSize(long NVRAM_ADDRESS) {
        byte[] fvSizeDataBuffer = null;
        DbgCmdReadMemory readFvSizeMem = new DbgCmdReadMemory(NVRAM_ADDRESS + 0x20, 8);
        boolean success = readFvSizeMem.execTarget();
        if (success) {
            fvSizeDataBuffer = readFvSizeMem.getOutput();
            ByteBuffer fvSizeByteBuffer = ByteBuffer.wrap(fvSizeDataBuffer);
            fvSizeByteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            return (int) fvSizeByteBuffer.getLong();
        } else {
            FileLogger.getInstance().logmsg("DbgCmdGetNvramAddress:: FV size calculation Failure");
            return 0;
        }
    }

    /**
     * Reads size bytes from the volume start in one target read. Returns null on failure; the log
     * line then prints "null".
     */
    private byte[] getFvDataBuffer(long NVRAM_ADDRESS, int size) {
        byte[] readData = null;

        DbgCmdReadMemory readMem = new DbgCmdReadMemory(NVRAM_ADDRESS, size);
        boolean success = readMem.execTarget();

        if (success) {
            readData = readMem.getOutput();
        } else {
            FileLogger.getInstance().logmsg("DbgCmdGetNvramAddress:: NVRAM Buffer Data Read Failure");
        }

        FileLogger.getInstance().logmsg("DbgCmdGetNvramAddress::Data buffer:" + Arrays.toString(readData));
        return readData;

    }

    /**
     * Formats 16 raw bytes as an uppercase GUID string. The first three groups are byte-reversed
     * and the last two keep memory order. Bytes 00 01 02 ... 0F become
     * 03020100-0504-0706-0809-0A0B0C0D0E0F.
     */
    private String createGuid(byte[] buff) {
        byte[] first = new byte[4];
        byte[] second = new byte[2];
        byte[] third = new byte[2];
        byte[] fourth = new byte[2];
        byte[] last = new byte[6];

        System.arraycopy(buff, 0, first, 0, 4);
        System.arraycopy(buff, 4, second, 0, 2);
        System.arraycopy(buff, 6, third, 0, 2);
        System.arraycopy(buff, 8, fourth, 0, 2);
        System.arraycopy(buff, 10, last, 0, 6);
        String firstPart = String.format("%02x%02x%02x%02x", first[3], first[2], first[1], first[0]).toUpperCase();
        String secondPart = String.format("%02x%02x", second[1], second[0]).toUpperCase();
        String thirdPart = String.format("%02x%02x", third[1], third[0]).toUpperCase();
        String fourthPart = String.format("%02x%02x", fourth[0], fourth[1]).toUpperCase();
        String lastPart = String.format("%02x%02x%02x%02x%02x%02x", last[0], last[1], last[2], last[3], last[4], last[5]).toUpperCase();
        return firstPart + "-" + secondPart + "-" + thirdPart + "-" + fourthPart + "-" + lastPart;
    }

    @Override
    public boolean execTarget() {
        try {
            // Locks only this instance; the static nvramLibInterface is still shared with other
            // instances.
            synchronized (this) {
                nvramLibInterface = NvramLibInterface.INSTANCE;
                NVRAM_ADDRESS = getNvramAddress();//gets NVRAM Address from Target

                if (NVRAM_ADDRESS == 0) {
                    return false;
                }

                // Both header checks read straight through MemoryManager; either mismatch or read
                // error aborts before the size read.
                if (!checkSignature(NVRAM_ADDRESS) || !checkGUID(NVRAM_ADDRESS)) {
                    return false;

                }
                int fvSize = getFvSize(NVRAM_ADDRESS);
                if (fvSize == 0) {
                    return false;
                }
                byte[] mainDataBuffer = getFvDataBuffer(NVRAM_ADDRESS, fvSize);
                if (mainDataBuffer == null) {
                    return false;
                }
                int fvlength = mainDataBuffer.length;
                // The header length is measured from the volume start. For example, a 0x10000-byte
                // volume with a header of 0x48 leaves 0xFFB8 bytes for parsing. A header larger
                // than the buffer makes the array allocation throw, which the generic catch turns
                // into false.
                int effectiveLength = fvlength - NVRAM_HEADER;
                byte[] outnvReadListInfo = new byte[effectiveLength];
                System.arraycopy(mainDataBuffer, NVRAM_HEADER, outnvReadListInfo, 0, effectiveLength);

                // Function to parse above Nvram data buffer//
                ArrayList<NvramVariable> parentVariableList = parse(outnvReadListInfo, effectiveLength);
                if (parentVariableList == null) {
                    return false;
                }

                //saving Nvram list in the kernel//
                Kernel.getInstance().saveNvramVarList(parentVariableList);
                // Formatting runs only after the list is saved to the kernel; the list is stored
                // even if formatting fails and leaves resolvedData null.
                resolvedData = formatListDataForUI(parentVariableList);
            }

            return true;
        } catch (UnsatisfiedLinkError e) {
            FileLogger.getInstance().logmsg("Cannot Load " + dllName + "! " + e.getMessage());
            Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error", "Unable to load '" + dllName + "': The specified module could not be found.", "error");

            return false;
        } catch (SecurityException e) {
            FileLogger.getInstance().logmsg("Cannot load " + dllName + "!" + " " + e.getMessage());
            Kernel.getInstance().dbgCoreShowMessageBox("Debugger Load Error" , "Unable to load '" + dllName + "': The specified module could not be found.", "error");
            return false;
        } catch (Exception e) {
            // Any other exception is only logged, and control falls through to the final return
            // false.
            FileLogger.getInstance().logerror("DbgCmdComputeNvram:: Error:" + e.getMessage());
        }

        return false;
    }

    /**
     * Decodes the four bytes with the platform charset and requires an exact match with the
     * signature text; a read exception counts as a mismatch.
     */
    boolean checkSignature(long _startAddress) {
        try {
            byte[] bytes = MemoryManager.getInstance().readMemory(_startAddress
                    + EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE_OFFSET, EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE_SIZE);

            String signature = new String(bytes);
            if (!EFI_FIRMWARE_VOLUME_HEADER_SIGNATURE.equals(signature)) {

                return false;
            } else {

                return true;
            }
        } catch (Exception e) {
            FileLogger.getInstance().logerror("DbgCmdComputeNvram:: Error:" + e.getMessage());
            return false;
        }
    }

    boolean checkGUID(long _startAddress) {
        try {
            byte[] bytes = MemoryManager.getInstance().
                    readMemory(_startAddress + FileSystemGuid_OFFSET, FileSystemGuid_SIZE);

            boolean match = false;

            // A short read cannot match, so match stays false unless exactly 16 bytes came back.
            if (bytes.length == FileSystemGuid_SIZE) {
                match = true;

                for (int i = 0; i < FileSystemGuid_SIZE; i++) {
                    if (bytes[i] != FileSystemGuid[i]) {
                        match = false;
                        break;
                    }
                }

            }

            return match;
        } catch (Exception e) {
            FileLogger.getInstance().logerror("DbgCmdComputeNvram:: Error:" + e.getMessage());
            return false;
        }

    }

    /**
     * Requires ProcessVariables to run before the per-index getters. A status of -1 means the
     * buffer had no variable signature, and a count of -1 means processing did not happen; both
     * return null so execTarget fails. The length argument is passed through to the native call.
     */
    ArrayList<NvramVariable> parse(byte[] dataBuff, int length) {
        ArrayList<NvramVariable> foundVars = new ArrayList<NvramVariable>();
        NvramVariable nvramVariable;

        int status = nvramLibInterface.ProcessVariables(dataBuff, length);
        if (status==-1){
        	FileLogger.getInstance().logmsg("No Nvar signature in present in provided  FV buffer ");
        	return null;
        }
        int varcount = nvramLibInterface.GetVarCount();
        if (varcount == -1) {
            FileLogger.getInstance().logmsg("DbgCmdComputeNvram:: processVariables function should be executed before"
                    + " calling getVarCount function");
            return null;
        }

        for (int j = 0; j < varcount; j++) {
            String varName = nvramLibInterface.GetVariableName(j);

            int varDataSize = nvramLibInterface.GetVariableDataSize(j);

            // The native side returns a pointer to its own copy of the data; getByteArray copies
            // varDataSize bytes into a Java array so the variable keeps its own bytes.
            PointerByReference pDataRef = new PointerByReference();
            nvramLibInterface.GetVarData(pDataRef, j);
            Pointer p = pDataRef.getValue();
            byte[] dataArray = p.getByteArray(0, varDataSize);
            PointerByReference pref = new PointerByReference();
            nvramLibInterface.GetVarGuid(pref, j);
            Pointer q = pref.getValue();
            // The GUID is always read as 16 bytes, matching what createGuid expects.
            byte[] guidDataArr = q.getByteArray(0, 16);
            int varAttribute = nvramLibInterface.GetVarAttribute(j);

            nvramVariable = new NvramVariable();
            nvramVariable.varName = varName;
            nvramVariable.data = dataArray;
            nvramVariable.dataSize = varDataSize;
            nvramVariable.guidBuffer = guidDataArr;
            nvramVariable.guidStr = createGuid(guidDataArr);
            // The attribute is narrowed to a byte, so only its low 8 bits are kept.
            nvramVariable.flag = (byte) varAttribute;

            foundVars.add(nvramVariable);

        }
        // The native status text is fetched once after the loop and only logged; it does not
        // change the result.
        String msgerr = nvramLibInterface.GetErrorMsg();
        FileLogger.getInstance().logmsg("DbgCmdComputeNvram::native code status of Nvram :" + msgerr);
        return foundVars;

    }

    /**
     * The command sends no packet of its own; all target traffic goes through the sub-commands run
     * in execTarget.
     */
    @Override
    public byte[] GetBytes() {
        return null;
    }

    @Override
    public short GetLen() {
        return 0;
    }

    public byte[] getOutput() {
        return resolvedData;
    }

    /**
     * Builds the UI block: a 2-byte big-endian variable count, then for each variable its name in
     * the platform charset, a zero byte and its 16 GUID bytes. For example, one variable named
     * "Boot" gives 00 01, then 'B' 'o' 'o' 't' 00, then 16 GUID bytes: 23 bytes in total. Returns
     * null if building throws.
     */
    private byte[] formatListDataForUI(ArrayList<NvramVariable> parentVariableList) {
        byte[] formattedData = null;

        try {
            ByteBuffer varCountBuff = ByteBuffer.allocate(2);
            varCountBuff.putShort((short) parentVariableList.size());
            byte[] varCount = varCountBuff.array();
            ArrayList<Byte> DataArrList = new ArrayList<Byte>();

            DataArrList.add(varCount[0]);
            DataArrList.add(varCount[1]);

            // each variable: zero-terminated name followed by its GUID bytes
            for (NvramVariable var : parentVariableList) {
                byte[] varNameBuffer = var.varName.getBytes();
                for (int x = 0; x < varNameBuffer.length; x++) {
                    DataArrList.add(varNameBuffer[x]);
                }
                DataArrList.add((byte) 0);
                byte[] varGuidBuffer = var.guidBuffer;
                for (int x = 0; x < varGuidBuffer.length; x++) {
                    DataArrList.add(varGuidBuffer[x]);
                }
            }
            byte[] result = new byte[DataArrList.size()];
            for (int i = 0; i < DataArrList.size(); i++) {
                result[i] = DataArrList.get(i);
            }

            formattedData = result;
            
           } catch (Exception e) {
            FileLogger.getInstance().logmsg("NVRAM: " + e.getMessage());
        }

        return formattedData;

    }

}
