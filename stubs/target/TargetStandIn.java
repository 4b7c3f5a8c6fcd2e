// Stand-in for the debug target (the device) used when testing the debugger core without hardware.
// Run: java stubs/target/TargetStandIn.java [--port N] [--mem ADDR=FILE]... [--nvram ADDR,HEADERLEN]
//        [--module PATH,BASE,SIZE,ENTRY,HANDLE]... [--rip ADDR]
// Listens on 127.0.0.1 (port: --port, else env TARGET_TCP_PORT, else 4700) and serves one connection at a time.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class TargetStandIn {
	static final int SOF = 0x7E, EOF_ = 0x7F, ESC = 0x7D;

	record Module(String path, long base, long size, long entry, int handle) {}

	static final List<Long> memAddrs = new ArrayList<>();
	static final List<byte[]> memData = new ArrayList<>();
	static final List<Module> modules = new ArrayList<>();
	static long nvramAddr = 0, nvramHeaderLen = 0, startRip = 0;

	public static void main(String[] args) throws Exception {
		String envPort = System.getenv("TARGET_TCP_PORT");
		int port = envPort != null && !envPort.isBlank() ? Long.decode(envPort.trim()).intValue() : 4700;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			String v = i + 1 < args.length ? args[i + 1] : null;
			if (v == null) throw new IllegalArgumentException("missing value for " + a);
			switch (a) {
				case "--port" -> port = Long.decode(v).intValue();
				case "--mem" -> {
					int eq = v.indexOf('=');
					memAddrs.add(Long.decode(v.substring(0, eq)));
					memData.add(Files.readAllBytes(Path.of(v.substring(eq + 1))));
				}
				case "--nvram" -> {
					String[] p = v.split(",");
					nvramAddr = Long.decode(p[0].trim());
					nvramHeaderLen = Long.decode(p[1].trim());
				}
				case "--module" -> {
					String[] p = v.split(",");
					modules.add(new Module(p[0], Long.decode(p[1].trim()), Long.decode(p[2].trim()),
						Long.decode(p[3].trim()), Long.decode(p[4].trim()).intValue()));
				}
				case "--rip" -> startRip = Long.decode(v);
				default -> throw new IllegalArgumentException("unknown option " + a);
			}
			i++;
		}
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
			System.out.println("listening " + server.getLocalPort());
			System.out.flush();
			while (true) {
				Socket s = server.accept();
				System.out.println("connected");
				try {
					new Conn(s).serve();
				} catch (IOException e) {
					// connection dropped; go back to accept
				} finally {
					try { s.close(); } catch (IOException e) { /* ignore */ }
				}
			}
		}
	}

	static int memByte(long addr) {
		for (int i = memAddrs.size() - 1; i >= 0; i--) {
			long off = addr - memAddrs.get(i);
			if (off >= 0 && off < memData.get(i).length) return memData.get(i)[(int) off] & 0xFF;
		}
		return 0xFF;
	}

	static long le(byte[] b, int off, int len) {
		long v = 0;
		for (int i = len - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
		return v;
	}

	static void putLe(ByteArrayOutputStream out, long v, int len) {
		for (int i = 0; i < len; i++) out.write((int) (v >>> (8 * i)) & 0xFF);
	}

	static String hex(long v) {
		return Long.toHexString(v);
	}

	/** State of one connection: breakpoints, counters and acks reset on each connect. */
	static class Conn {
		final Socket sock;
		final InputStream in;
		final OutputStream out;
		final LinkedHashMap<Integer, Long> breakpoints = new LinkedHashMap<>();
		final Set<Integer> acks = new HashSet<>();
		int counter = 1;
		volatile long rip = startRip;

		Conn(Socket s) throws IOException {
			sock = s;
			in = new BufferedInputStream(s.getInputStream());
			out = new BufferedOutputStream(s.getOutputStream());
		}

		void serve() throws IOException {
			send(new byte[] { 0, 0, (byte) 0x82, 0 }); // hello; own counter starts at 1 afterwards
			ByteArrayOutputStream frame = null;
			while (true) {
				int b = in.read();
				if (b < 0) return;
				if (b == SOF) {
					frame = new ByteArrayOutputStream();
				} else if (frame == null) {
					continue; // noise outside a frame
				} else if (b == EOF_) {
					handle(frame.toByteArray());
					frame = null;
				} else if (b == ESC) {
					int c = in.read();
					if (c < 0) return;
					frame.write(c);
				} else {
					frame.write(b);
				}
			}
		}

		synchronized int nextNumber() {
			int n = counter & 0xFF;
			counter++;
			return n;
		}

		/** Appends checksum and size, frames and sends one packet. */
		synchronized void send(byte[] p) throws IOException {
			int n = p.length + 4;
			int sum = 0;
			for (byte b : p) sum += b & 0xFF;
			byte[] full = Arrays.copyOf(p, n);
			full[n - 4] = (byte) sum;
			full[n - 3] = (byte) (sum >> 8);
			full[n - 2] = (byte) n;
			full[n - 1] = (byte) (n >> 8);
			out.write(SOF);
			for (byte b : full) {
				int v = b & 0xFF;
				if (v == ESC || v == SOF || v == EOF_) out.write(ESC);
				out.write(v);
			}
			out.write(EOF_);
			out.flush();
		}

		void sendData(int number, int dataId, byte[] payload) throws IOException {
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(0);
			p.write(number);
			p.write(0x04);
			p.write(0);
			p.write(dataId);
			p.writeBytes(payload);
			send(p.toByteArray());
		}

		void sendHalt(long addr) throws IOException {
			rip = addr;
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(0);
			p.write(nextNumber());
			p.write(0x85);
			p.write(0);
			p.write(0x8A);
			for (int r = 0; r < 16; r++) putLe(p, 0, 8); // RAX..R15
			putLe(p, addr, 8); // RIP
			putLe(p, 0x2, 8); // RFLAGS
			send(p.toByteArray());
		}

		void handle(byte[] p) throws IOException {
			int n = p.length;
			if (n < 8 || le(p, n - 2, 2) != n) {
				System.out.println("dropped bad packet");
				return;
			}
			int sum = 0;
			for (int i = 0; i < n - 4; i++) sum += p[i] & 0xFF;
			if ((sum & 0xFFFF) != le(p, n - 4, 2)) {
				System.out.println("dropped bad packet");
				return;
			}
			int kind = p[0] & 0xFF, number = p[1] & 0xFF, type = p[2] & 0xFF, arg = p[3] & 0xFF;
			byte[] body = Arrays.copyOfRange(p, 4, n - 4);
			if (kind == 0xFF && number == 0xFF && type == 0x81) {
				synchronized (acks) {
					acks.add(arg);
					acks.notifyAll();
				}
				System.out.println("ack " + arg);
			} else if (number == 0xFF && type == 0xFE) {
				if (arg == 3) System.out.println("smm entry break");
				else if (arg == 4) System.out.println("smm exit break");
				else System.out.println("exception 0x" + hex(arg));
			} else {
				send(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0x81, (byte) number });
				command(number, type, body);
			}
		}

		void command(int h, int id, byte[] rawBody) throws IOException {
			byte[] body = Arrays.copyOf(rawBody, Math.max(rawBody.length, 16)); // short bodies read as zeros
			switch (id) {
				case 0x00 -> {
					System.out.println("host info perf=" + (body[2] & 0xFF));
					Thread t = new Thread(this::sendModulesAndHalt, "module-loads");
					t.setDaemon(true);
					t.start();
				}
				case 0x11 -> {
					System.out.println("proceed");
					Long last = null;
					for (Long a : breakpoints.values()) last = a;
					if (last != null) sendHalt(last);
				}
				case 0x12 -> {
					System.out.println("step");
					sendHalt(rip);
				}
				case 0x13 -> {
					long addr = le(body, 0, 8);
					long len = le(body, 8, 4);
					System.out.println("read 0x" + hex(addr) + " " + len);
					sendData(h, id, readMem(addr, (int) Math.min(len, 1 << 24)));
				}
				case 0x14 -> {
					long addr = le(body, 0, 8);
					System.out.println("read256 0x" + hex(addr));
					sendData(h, id, readMem(addr, 256));
				}
				case 0x15 -> {
					System.out.println("nvram address");
					ByteArrayOutputStream p = new ByteArrayOutputStream();
					putLe(p, nvramAddr, 8);
					putLe(p, nvramHeaderLen, 4);
					sendData(h, id, p.toByteArray());
				}
				case 0x16 -> {
					boolean set = body[0] != 0;
					int reg = body[1] & 0xFF;
					long addr = le(body, 2, 8);
					if (set) {
						breakpoints.remove(reg); // re-insert so it counts as most recently set
						breakpoints.put(reg, addr);
						System.out.println("breakpoint " + reg + " set 0x" + hex(addr));
					} else {
						breakpoints.remove(reg);
						System.out.println("breakpoint " + reg + " clear 0x" + hex(addr));
					}
				}
				case 0x17 -> {
					long value = le(body, 1, 2);
					System.out.println("checkpoint " + (body[0] != 0 ? "add" : "remove") + " 0x" + hex(value));
				}
				default -> System.out.println("command 0x" + hex(id));
			}
		}

		byte[] readMem(long addr, int len) {
			byte[] r = new byte[len];
			for (int i = 0; i < len; i++) r[i] = (byte) memByte(addr + i);
			return r;
		}

		/** Runs on its own thread so the reader can still take the acks it waits for. */
		void sendModulesAndHalt() {
			try {
				for (Module m : modules) {
					int n = nextNumber();
					synchronized (acks) {
						acks.remove(n);
					}
					ByteArrayOutputStream p = new ByteArrayOutputStream();
					putLe(p, m.base(), 8);
					putLe(p, m.size(), 8);
					putLe(p, m.entry(), 8);
					putLe(p, m.path().length(), 2);
					p.writeBytes(m.path().getBytes(StandardCharsets.UTF_16LE));
					putLe(p, m.handle() & 0xFFFFFFFFL, 4);
					putLe(p, 0, 2);
					sendData(n, 0x8C, p.toByteArray());
					long deadline = System.currentTimeMillis() + 2000;
					synchronized (acks) {
						while (!acks.contains(n)) {
							long left = deadline - System.currentTimeMillis();
							if (left <= 0) break;
							acks.wait(left);
						}
						acks.remove(n);
					}
				}
				sendHalt(startRip);
			} catch (IOException | InterruptedException e) {
				// connection went away; the accept loop takes over
			}
		}
	}
}
