/*
 * An eagerly created singleton that writes log text asynchronously. The log methods only place a
 * message with a mode in an unbounded queue, and a single worker thread started by the constructor
 * takes messages in order. Mode 1 lines are appended with a timestamp to debuggerlog.txt under the
 * kernel's VeB path, and mode 2 lines are printed to the console. The file is opened on the worker
 * thread when it starts, so callers do not wait on file writes.
 */
package com.fennolio.debugger;

import com.fennolio.debugger.kernel.Kernel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;

public final class FileLogger implements Runnable {

	BufferedWriter bw = null;
	private static final FileLogger instance = new FileLogger();

	//Disable any log type by modifying the flag
	public static final boolean MSG_ON = true;
	public static final boolean WARN_ON = true;
	public static final boolean ERROR_ON = true;

	SimpleDateFormat formatter = null;
	/**
	 * Size limit in bytes (1024 * 1024); above it the old log is overwritten instead of appended
	 * to.
	 */
	final long oneMB = 1048576;
	Thread  thread = null;

	boolean isThreadAlive = false;
	/**
	 * Unbounded, so offer always succeeds and messages wait here until the worker takes them.
	 */
	LinkedBlockingQueue<LogInfo> lbqLogInfo = new LinkedBlockingQueue<LogInfo>();      

	private FileLogger(){		

		formatter = new SimpleDateFormat ("yyyy-MM-dd 'at' HH:mm::ss z");

		//Create the logging thread
		Thread t = new Thread(this);                
		t.start();
	}

	public static FileLogger getInstance(){
		return instance;
	}

	public void run() {
		isThreadAlive = true;
		Date date = null;
		LogInfo msgInfo = null;

		// If the file cannot be opened the worker exits, and queued messages are never written or
		// printed.
		if(bw == null)
		{
			initializeBuffer();
			if(bw == null)
				return;
		}		
		
		//Monitor queue for data and send it
		while (isThreadAlive){
			try{				
				// Blocks until a message arrives. An exception here or during the write is
				// swallowed, and the loop continues with the next message.
				msgInfo = lbqLogInfo.take();

				//If type is a regular message then route it to the file if not print it to the console.
				if(msgInfo.mode == 1) {
					date = new Date();            	
					bw.write("[" + formatter.format(date) + "]: ");
					bw.write(msgInfo.msg);					
					bw.write("\r\n");
					bw.flush();					
				}
				else {
					//Print it on Console
					System.out.println(msgInfo.msg);
				}
			}catch(Exception e){
				e.getMessage();
			}
		}
	}

	private void initializeBuffer(){
		long fileSize = 0;
		boolean append = true;

		//Read the file size
		try{
			//Get the url to the file
			URL url = new File(Kernel.getInstance().getVebPath() + "/debuggerlog.txt").toURI().toURL();
			InputStream stream = url.openStream();
			// The size comes from available() on a freshly opened stream. Any failure, including a
			// missing file, switches to overwrite mode.
			fileSize = stream.available();
			stream.close();

			//If file size is more than oneMB then overwrite the file
			if(fileSize > oneMB)
				append = false;
		}catch(Exception e){
			//File does not exist create it and inform the user
			append = false;
			System.out.println("~\\nCreating debuggerlog.txt !");
		}

		//open the file for writing here
		try {

			bw = new BufferedWriter(new FileWriter(Kernel.getInstance().getVebPath() + "/debuggerlog.txt", append));
		} catch (Exception e) {
			System.err.println("Error initializing logger !" + e.getMessage());
		}   
	}

	public void logAlways(String msg) {
		writeMessage(msg);
	}

	public void logmsg(String msg) {
		if (MSG_ON && (msg != null))
			writeMessage(msg);
	}

	public void logWarning(String msg) {
		if (WARN_ON)
			writeMessage(msg);
	}

	public void logerror(String msg) {
		if (ERROR_ON)
			writeMessage(msg);
	}

	/**
	 * Uses mode 2 and bypasses the ON flags, so the text goes to standard output from the worker
	 * thread instead of to the file.
	 */
	public void logSysOut(String msg) {	    
		LogInfo logInfo = new LogInfo(msg, 2);
		lbqLogInfo.offer(logInfo);
	}

	/**
	 * Logs one line per stack frame and then the message, all through logmsg, so output depends on
	 * MSG_ON and a null message line is dropped.
	 */
	public void printStackTrace(String prefix, Throwable t) {
		StackTraceElement stk[] = t.getStackTrace();
		for (int i = 0 ; i < stk.length; i++) {
			this.logmsg(prefix + " " + stk[i]);
		}
		this.logmsg(prefix + " " + t.getMessage());
	}

	private synchronized void writeMessage(String msg){

		LogInfo logInfo = new LogInfo(msg, 1);
		lbqLogInfo.offer(logInfo);
	}

	@Override
	protected void finalize() throws Throwable{
		bw.close();

	}

}
