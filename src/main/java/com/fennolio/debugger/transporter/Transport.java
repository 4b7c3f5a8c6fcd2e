/*
 * Keeps one connection to a debug target over a COM, USB 2 or USB 3 port chosen from user
 * preferences, and exchanges numbered packets over it. init opens the port, or for USB 3 starts a
 * timer that keeps retrying, and then registers this object with PacketReceiver, whose worker
 * thread calls packetAvailable for every incoming packet. A command is written with the current
 * host packet number, and its PacketSynchronizer is first registered in ackPktNumReg, or in
 * dataPktNumReg for its data reply. The caller then blocks on that synchronizer until
 * packetAvailable removes it, stores the reply and notifies it. Data packets nobody waits for, and
 * a few other command types, are handed to thread pools as AsynchEventThread tasks.
 */
package com.fennolio.debugger.transporter;

import com.fennolio.debugger.FileLogger;
import com.fennolio.debugger.WinSerialJNI;
import com.fennolio.debugger.WinUSB3JNI;
import com.fennolio.debugger.WinUSBJNI;
import com.fennolio.debugger.dbgcommands.AbstractDbgCmd;
import com.fennolio.debugger.dbgcommands.AbstractDbgDataCmd;
import com.fennolio.debugger.dbgcommands.AbstractDbgExpCmd;
import com.fennolio.debugger.dbgcommands.DbgCmdProceed;
import com.fennolio.debugger.dbgcommands.DbgCmdReadMemory256Bytes;
import com.fennolio.debugger.dbgcommands.DbgCmdStep;
import com.fennolio.debugger.incomingpackets.AbstractIncomingPacket;
import com.fennolio.debugger.incomingpackets.IncomingPacketClassifier;
import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.physical.IAMIDebugIO;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

public class Transport implements PacketListener {

    /**
     * Upper bound on the single wait in receivePacket; when it elapses the method returns whatever
     * the synchronizer holds, which can be null.
     */
    private static final int TRANSPORT_TIMEOUT = 500; // 500ms
    public static Transport instance = null;
    public String bulkUSBName = "";
    public boolean amiDebugRxConnected = false;
    public boolean UsbAuthKeyConnected = false;

    /**
     * Creation happens under the class lock, so concurrent first calls still produce a single
     * object.
     */
    public static Transport getInstance() {
        synchronized (Transport.class) {
            if (instance == null) {
                instance = new Transport();
            }
            return instance;
        }
    }
    IncomingPacketClassifier incomingPacketClassifier;
    /**
     * Byte counter: incrementing past 127 wraps to -128, so registry keys repeat after 256
     * commands.
     */
    public byte hostPktNum = 0;
    private byte targetPktNum = 0;
    private boolean initialized = false;
    /**
     * Raised for the duration of each write and each receive; sendPacket and receivePacket both
     * loop, printing a message, while it is true.
     */
    private boolean portbusy = false;

    private boolean reading = false;
    private boolean receiving = true;
    public IAMIDebugIO io;
    public IAMIDebugIO auth;
    Preferences prefs;
    final String STR_PORT_TYPE = "PortType";
    final String STR_PORT_NUMBER = "PortNumber";
    final String STR_PORT_CONTROL = "PortControl";
    String initialPortType = "USB 3";
    public String currentPortType = "";
    int initialPortNumber = 1;
    boolean initialPortControl = false;
    boolean portControl = false;

    public boolean getPortControl() {
        return portControl;
    }

    public void setPortControl(boolean portControl) {
        this.portControl = portControl;
    }
    /**
     * The pool runs up to three unsolicited data-packet tasks at once, while singleThread runs the
     * remaining asynchronous events one at a time in arrival order.
     */
    ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
    ExecutorService singleThread = Executors.newSingleThreadExecutor();
    /**
     * Keys are the host packet number of an outstanding command (ack map) or the expected data
     * command id (data map); an entry leaves its map only when a matching packet arrives.
     */
    ConcurrentMap<Byte, PacketSynchronizer> ackPktNumReg = new ConcurrentHashMap<Byte, PacketSynchronizer>();
    ConcurrentMap<Byte, PacketSynchronizer> dataPktNumReg = new ConcurrentHashMap<Byte, PacketSynchronizer>();

    PacketReceiver pcktReceiver = null;

    /**
     * This is a Singleton Class. We can't have two instances of this
     */
    private Transport() {
        // Any failure here is only logged, leaving the classifier or receiver null for later
        // calls.
        try {
            incomingPacketClassifier = new IncomingPacketClassifier();
            pcktReceiver = PacketReceiver.getInstance();
        } catch (Throwable t) {
            FileLogger.getInstance().printStackTrace("", t);
        }
    }

    public int init() {
        // A second call after success returns 0 without reopening the port.
        if (initialized == true) {
            return 0;
        }
        int retValue = 0;
        String dbgVersion = "";

        Preferences prefs = Preferences.userRoot().node("com/fennolio/debugger"); // returns the node, creating it if it doesn't exist
        currentPortType = prefs.get(STR_PORT_TYPE, initialPortType);
        // On a 64-bit JVM a stored "USB 2" choice is replaced by "USB 3", so WinUSBJNI is opened
        // here only on other data models.
        if (System.getProperty("sun.arch.data.model").equals("64") && currentPortType.equals("USB 2")) {
            currentPortType = "USB 3";
        }
        int portNo = 1;
        dbgVersion = Kernel.getInstance().versionNum();
        // Keeps the text between the first '(' and the first ')'; for example "Kernel 1.2 (Build
        // 5)" yields "Build 5".
        dbgVersion = dbgVersion.substring(dbgVersion.indexOf('(') + 1, dbgVersion.indexOf(')'));
        System.out.println("~\\n" + dbgVersion + " Launched..\\n");
        if (currentPortType.equals("COM")) {
            // Port number and flow control come from preferences only for COM; both USB branches
            // open port 1 with 1 as the first argument.
            portNo = prefs.getInt(STR_PORT_NUMBER, 1);
            portControl = prefs.getBoolean(STR_PORT_CONTROL, false);

            this.io = new WinSerialJNI();
            if (portControl) {
                System.out.println("~\\nSerial Debugger - COM " + (Integer.toString(portNo)) + "(Flow Control ON) Initializing...\\n");
                // The first argument to open is 1 with flow control on and 0 with it off.
                retValue = this.io.open(1, portNo);
            } else {
                System.out.println("~\\nSerial Debugger - COM " + (Integer.toString(portNo)) + "(Flow Control OFF) Initializing...\\n");
                retValue = this.io.open(0, portNo);
            }
        } else if (currentPortType.equals("USB 2")) {
            System.out.println("~\\nUSB Debugger Initializing...\\n");

            this.io = new WinUSBJNI();
            retValue = this.io.open(1, portNo);
            if (retValue != 0) {
                return retValue;
            }
        } else {
            System.out.println("~\\nUSB 3.0 Debugger Initializing !!\\n");
            this.io = new WinUSB3JNI();
            retValue = this.io.open(1, portNo);
            if (retValue != 0) {
                // First retry after 10 ms, then every 100 ms; the nonzero code is still returned,
                // and the timer calls set later once open succeeds.
                call(10L, 100L);
            }
        }
        if (retValue == 0) {
            initialized = true;
            // The listener is registered before listening starts, so even the first packet reaches
            // packetAvailable.
            pcktReceiver.setPacketListener(this);
            pcktReceiver.startListening(this.io);
            return retValue;
        }

        return retValue;
    }

    public void sendMsgToWin(String dbgMsg) {
        if (io != null) {
            io.writeMsg(dbgMsg);
        }
    }

    public void initPacketNum() {
        this.hostPktNum = 0;
        this.targetPktNum = 0;
    }

    /**
     * The target number takes _n and the host number _n+1: 5 gives target 5 and host 6, while 127
     * gives host -128.
     */
    public void setPacketNum(byte _n) {
        this.targetPktNum = _n;
        this.hostPktNum = _n;
        this.hostPktNum++;
    }

    public byte getTargetPacketNum() {
        return this.targetPktNum;
    }

    public void setTargetPacketNum(byte _s) {
        this.targetPktNum = _s;
    }

    /**
     * Acknowledges data packet _n, then moves both counters to _n+1 so the next command carries
     * the following number.
     */
    public void handleDataPkt(byte _n) {
        sendAck(_n);
        this.targetPktNum = this.hostPktNum = (byte) (_n + 1);
    }

    /**
     * Synchronized on this, so writes from different threads never interleave; portbusy
     * additionally makes receivePacket wait while a write is in progress.
     */
    private synchronized void sendPacket(AbstractOutgoingPacket _pkt) {
        while (this.portbusy == true) {
            System.out.println("~\\nSEND : Transport Busy so waiting\\n");
        }
        this.portbusy = true;
        this.io.writeToPort(_pkt.GetBytes(), _pkt.GetLen());
        this.portbusy = false;
    }

    public boolean isPortbusy() {
        return portbusy;
    }

    public void setPortbusy(boolean portbusy) {
        this.portbusy = portbusy;
    }

    /**
     * Waits at most once and only if no packet is stored yet; the check and the wait share the
     * synchronizer lock, so a reply stored and notified just before the wait is still returned,
     * and a timeout returns null.
     */
    public AbstractIncomingPacket receivePacket(PacketSynchronizer synchronizer, boolean dataWait) {
        while (this.portbusy == true) {
            System.out.println("~\\nRCV: Transport Busy so waiting\\n");
        }
        this.portbusy = true;

        synchronized (synchronizer) {
            if (!synchronizer.isPktAvailable()) {
                try {
                    synchronizer.wait(TRANSPORT_TIMEOUT);
                } catch (Exception e) {
                    // An interrupted wait surfaces as an unchecked exception to the caller.
                    throw new RuntimeException(e);
                }
            }
        }
        AbstractIncomingPacket recvdPacket = synchronizer.getPkt();
        this.portbusy = false;
        return recvdPacket;
    }

    // defined to send Console-In data to Target
    public void SendConInAck(byte _pktNum, byte[] DataToTarget, short len) {

        // Writes len bytes of DataToTarget behind a fixed header; the packet number is not taken
        // from _pktNum.
        OutgoingPacket pkt = new OutgoingPacket((byte) 0x3, (byte) 0xFF, (byte) 0xFE, (byte) 0x06, DataToTarget, len);
        sendPacket(pkt);
    }

    public void SendConInAck1(byte _pktNum) {

        // Same fixed header as SendConInAck but with no payload.
        OutgoingPacket pkt = new OutgoingPacket((byte) 0x3, (byte) 0xFF, (byte) 0xFE, (byte) 0x06);
        sendPacket(pkt);
    }

    public synchronized void sendAck(byte _pktNum) {
        // Echoes _pktNum so the target can match this acknowledgement to its packet.
        OutgoingPacket pkt = new OutgoingPacket((byte) 0xFF, (byte) 0xFF, AbstractIncomingPacket.TYPE_ACK, _pktNum);
        sendPacket(pkt);
    }

    public void simpleTransportLevelDebug(AbstractDbgCmd _cmd) {
        boolean printFlag0 = (_cmd instanceof DbgCmdReadMemory256Bytes);
        boolean printFlag1 = (_cmd instanceof DbgCmdProceed) || (_cmd instanceof DbgCmdStep);
        printFlag0 = false;
        printFlag1 = false;
        if (!printFlag0 && printFlag1) {
            Throwable t = new Throwable();
            String prefix = "[Transport](executeCmdWithoutOutput)";
            StackTraceElement[] stes = t.getStackTrace();
        }
    }

    public AbstractIncomingPacket executeCmdWithoutOutput(AbstractDbgCmd _cmd) {
        PacketSynchronizer synchronizer = null;
        AbstractIncomingPacket in = null;
        synchronized (this) {
            // The packet carries the current hostPktNum; registering under the same number before
            // sending lets an ack that arrives quickly still find its waiter.
            final OutgoingPacket pkt = new OutgoingPacket((byte) 0, this.hostPktNum, _cmd.getXportCommandId(), (byte) 0);
            pkt.setDbgCmd(_cmd.GetBytes(), _cmd.GetLen());
            synchronizer = new PacketSynchronizer(this.hostPktNum);

            // Example: with hostPktNum 7 the entry is keyed 7 and the counter becomes 8; an ack
            // whose byte 3 is 7 completes this call.
            this.ackPktNumReg.put(this.hostPktNum, synchronizer);
            this.hostPktNum++; //incremented for every use
            // Ensures the waiter cannot return a packet left over from an earlier use.
            synchronizer.clearPkt();
            sendPacket(pkt);
            in = receivePacket(synchronizer, false);
        }
        return in;
    }

    public synchronized AbstractIncomingPacket executeCmdWithOutput(AbstractDbgDataCmd _cmd) {
        // Registering the data synchronizer before the command is sent keeps a data reply that
        // follows the ack closely from being treated as an asynchronous event; registering it
        // under the lock keeps another thread's command with the same id from replacing it.
        PacketSynchronizer synchronizer = new PacketSynchronizer(_cmd.getExpectedDataCmdId());
        this.dataPktNumReg.put(_cmd.getExpectedDataCmdId(), synchronizer);
        AbstractIncomingPacket in = null;
        // Holding the lock across both waits keeps another command from interleaving between the
        // ack and the data reply.
        synchronized (this) {
            executeCmdWithoutOutput(_cmd);
            in = receivePacket(synchronizer, true);//special receiving
        }
        return in;
    }

    public synchronized void executeCmdExp(AbstractDbgExpCmd _cmd) {
        // Sent without registering a synchronizer, so nothing waits for or matches a reply.
        final OutgoingPacket pkt = new OutgoingPacket((byte) 0, (byte) 0xFF, (byte) 0xFE, _cmd.getExpSubCmd());
        pkt.setDbgCmd(null, (short) 0);
        sendPacket(pkt);
    }

    /*
     * This method is called by the working thread of PacketReceiver
     */
    @Override
    public void packetAvailable(byte[] packet, short len) {
        try {
            String trackString = null;
            PacketSynchronizer synchronizer = null;
            Set<Byte> regIntrospect = null;
            // For data packets this byte is matched against dataPktNumReg keys.
            final int dataCmdIndex = 4; //byte before CMD/ERR

            if (null != packet) {
                // Masking with 0xff prevents sign extension, so bytes 0x01, 0xFF, 0x81 print as
                // "[1,ff,81]" rather than with "ffffffff".
                trackString = new StringBuilder().append("[").append(Integer.toHexString(packet[1] & 0xff)).append(",").append(Integer.toHexString(packet[2] & 0xff)).append(",").append(Integer.toHexString(packet[3] & 0xff))
                        .append("]").toString();
                if (packet[1] == (byte) 0XFF && packet[2] == AbstractIncomingPacket.TYPE_ACK) {
                    regIntrospect = this.ackPktNumReg.keySet();
                    if (null != regIntrospect) {
                        Object objArr[] = regIntrospect.toArray();
                    }
                }

            }
            AbstractIncomingPacket pkt = this.incomingPacketClassifier.CreateIncomingPacketObject(packet, len);
            if (pkt.isAckPacket()) {
                // Acks are matched on byte 3, the echoed host packet number; the reply is stored
                // before notifyAll so the woken waiter sees it, and an ack with no registered
                // entry is dropped.
                synchronizer = this.ackPktNumReg.remove(packet[3]);
                if (synchronizer != null) {
                    synchronizer.setPkt(pkt);
                    synchronized (synchronizer) {
                        synchronizer.notifyAll();
                    }
                }

            } //data cmd
            else if (pkt.getCmdType() == AsynchEventThread.TYPE_DATA) {
                synchronizer = this.dataPktNumReg.remove(packet[dataCmdIndex]);
                if (synchronizer != null) {
                    synchronizer.setPkt(pkt);
                    synchronized (synchronizer) {
                        synchronizer.notifyAll();
                    }
                } else {
                    // A data packet with no waiting command is treated as an unsolicited event.
                    fixedThreadPool.execute(new AsynchEventThread(pkt));
                }
            } //Exception or PWR fail or Reboot Host
            else if ((pkt.getCmdType() == AsynchEventThread.TYPE_HALT) || (pkt.getCmdType() == (byte) 0xFD) || (pkt.getCmdType() == AsynchEventThread.TYPE_HELLO)) {
                // Packets of any other command type are ignored.
                singleThread.execute(new AsynchEventThread(pkt));
            }
        } catch (Exception e) {
            // Wrapped exceptions propagate into the PacketReceiver thread that called this method.
            throw new RuntimeException(e);
        }
    }

    /**
     * Same post-open steps as the success path of init, used by the retry timer once a port opens.
     */
    public void set() {
        this.initialized = true;
        pcktReceiver.setPacketListener(this);
        pcktReceiver.startListening(this.io);

    }

    /**
     * Each tick rereads the port type, replaces io with a new implementation and opens port 1; the
     * first success cancels the timer and calls set, so later ticks do not run.
     */
    public void call(long delay, long period) {
        System.out.println("~\\nWaiting for Target to Init USB 3.0 Debug Port and Cable...");
        final Timer timer = new Timer();

        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                Preferences prefs = Preferences.userRoot().node("com/fennolio/debugger");
                String portType = prefs.get(STR_PORT_TYPE, initialPortType);
                if (System.getProperty("sun.arch.data.model").equals("64") && portType.equals("USB 2")) {
                    portType = "USB 3";
                }
                if (portType.equals("USB 3")) {
                    io = new WinUSB3JNI();
                } else if (portType.equals("USB 2")) {
                    io = new WinUSBJNI();
                } else {
                    io = new WinSerialJNI();
                }
                int retValue = io.open(1, 1);
                if (retValue == 0) {
                    timer.cancel();
                    System.out.println("~Init - [OK]\\n\\n");
                    set();
                }
            }
        }, delay, period);

    }
}
