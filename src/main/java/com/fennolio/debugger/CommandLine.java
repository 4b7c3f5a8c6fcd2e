/*
 * Reads text commands line by line from standard input and turns each one into a queued command
 * object. Each line's dashed command word is looked up in a fixed table of class names in
 * com.fennolio.debugger.micommands, and that class is created by reflection. The built command is
 * handed to a queue shared with another thread. The constructor fills the table and stores the
 * queue; run must then execute on its own thread, and quitCmd may be called from another thread to
 * close the input that run reads. A one-second watchdog timer and the input loop share the
 * kernel's after-one-second flag: each new line clears it, and a later tick sets it again once the
 * kernel reports execution as finished.
 */
package com.fennolio.debugger;

import com.fennolio.debugger.kernel.Kernel;
import com.fennolio.debugger.micommands.AbstractMICommand;
import com.fennolio.debugger.micommands.MICommandDummy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.ClosedByInterruptException;
import java.util.Hashtable;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 
 * This class is for maintaining the command line Interface
 * and process input comming from the command console 
 */
public class CommandLine implements Runnable
{
	
	/**
	 * MI command Hash table 
	 */
	private Hashtable<String, String> miCmds;
		
	/**
	 * MI command queue
	 */
	private Queue<AbstractMICommand>	miTaskQ;
	
	
	/**
	 * Watch dog timer, wakes after every one sec
	 */
	class CmdtaskWatchdog extends TimerTask
	{
		/**
		 * Runs on the timer thread every second. It only ever sets the flag to true, and only
		 * while the execution-finished flag is set, whereas run clears it on every input line. So
		 * the flag turns true at the first tick after the last command once execution has
		 * finished. Both sides lock the object returned by getAfterOneSecFlag.
		 */
		public void run()
		{
			synchronized (Kernel.getInstance().getAfterOneSecFlag())
			{
				if(Kernel.getInstance().getExecFinishedFlag())
				{
					Kernel.getInstance().setAfterOneSecFlag(true);
				}
			}
		}
	}
	
	/**
	 * 
	 * A reader to read the input from command line
	 */
	private BufferedReader reader = null;
		
	/**
	 * The queue is stored, not copied. Command words absent from the table still produce a
	 * command, as MICommandDummy.
	 */
	public CommandLine(Queue<AbstractMICommand> _miTaskQ)
	{
		miTaskQ = _miTaskQ;
		miCmds = new Hashtable<String, String>();
		miCmds.put("reboot-target", "MICommandReboot");
		miCmds.put("halt-module", "MICommandHaltModule");
		miCmds.put("gdb-exit", "MICommandExit");
		miCmds.put("list-features", "MICommandListFeature");
		miCmds.put("environment-cd", "MICommandDummy");
		miCmds.put("gdb-set", "MICommandDummy");
		miCmds.put("thread-info", "MICommandThreadInfo");
		miCmds.put("list-thread-groups", "MICommandListThreadGroups");
		miCmds.put("thread-list-ids", "MICommandThreadListIds");
		miCmds.put("file-exec-and-symbols", "MICommandFileExecAndSym");
		miCmds.put("break-insert", "MICommandBreakInsert");
		miCmds.put("break-delete", "MICommandBreakDelete");
		miCmds.put("break-disable", "MICommandBreakDisable");
		miCmds.put("break-enable", "MICommandBreakEnable");		
		miCmds.put("break-list", "MICommandBreakList");
		miCmds.put("exec-step", "MICommandExecStep");
		miCmds.put("exec-step-instruction", "MICommandExecStepInstruction");
		miCmds.put("exec-next", "MICommandExecNext");
		miCmds.put("exec-next-instruction", "MICommandExecNextInstruction");
		
		miCmds.put("step-out", "MICommandExecUntil");
		miCmds.put("exec-return", "MICommandExecUntil");
		miCmds.put("exec-finish", "MICommandExecUntil");
		miCmds.put("exec-run", "MICommandExecRun");
		miCmds.put("exec-continue", "MICommandExecContinue");
		miCmds.put("exec-interrupt", "MICommandExecInterrupt");
		miCmds.put("exec-jump", "MICommandExecJump");
		miCmds.put("stack-info-depth", "MICommandStackInfoDepth");
		miCmds.put("stack-list-frames", "MICommandStackListFrames");
		miCmds.put("data-disassemble", "MICommandDataDisassemble");
		miCmds.put("stack-list-locals", "MICommandStackListLocals");
		miCmds.put("data-read-memory-bytes", "MICommandMemoryRead");
		miCmds.put("data-write-memory-bytes", "MICommandMemoryWriteByte"); //(Write Memory in Byte)
		miCmds.put("data-write-memory", "MICommandMemoryWrite");
		miCmds.put("data-list-register-names", "MICommandListRegNames");
		miCmds.put("data-list-register-values", "MICommandListRegValues");
		miCmds.put("var-delete", "MICommandVarDelete");
		miCmds.put("var-create", "MICommandVarCreate");
		miCmds.put("var-show-attributes", "MICommandVarShowAttributes");
		miCmds.put("var-list-children", "MICommandVarListChildren");
		miCmds.put("var-info-path-expression", "MICommandVarInfoPathExpression");
		miCmds.put("var-assign", "MICommandVarAssign");
		miCmds.put("var-update", "MICommandVarUpdate");
		miCmds.put("var-set-format", "MICommandVarSetFormat");
		miCmds.put("var-evaluate-expression", "MICommandVarEvaluateExpr");
		miCmds.put("data-evaluate-expression", "MICommandDataEvaluateExpr");
		miCmds.put("break-on-smmentry", "MICommandSmmEntryBreak");
		miCmds.put("break-on-smmexit", "MICommandSmmExitBreak");
		miCmds.put("scan-pci", "MICommandScanPCI");
		miCmds.put("read-pci", "MICommandReadPCI");
		miCmds.put("write-pci", "MICommandWritePCI");
		miCmds.put("load-fv", "MICommandLoadFV");
		miCmds.put("msg-log", "MICommandMsgLog");
		miCmds.put("read-pcimmap", "MICommandPCIMemMap");
		miCmds.put("read-pm", "MICommandReadPerfM");
		miCmds.put("notify-pm", "MICommandNotifyPerfM");
		miCmds.put("pei-bp", "MICommandPEIInitBreakpoint");
		miCmds.put("dxe-bp", "MICommandDXEInitBreakpoint");
		miCmds.put("add-brkpt", "MICommandBreakpointAdd");
		miCmds.put("rem-brkpt", "MICommandBreakpointRem");
		miCmds.put("halt-chkpt", "MICommandCheckpointHalt");
		miCmds.put("read-io", "MICommandIORead");
		miCmds.put("write-io", "MICommandIOWrite");
		miCmds.put("read-cpuinfo", "MICommandReadCpuID");
		miCmds.put("read-msr", "MICommandMsrRead");
		miCmds.put("write-msr", "MICommandMsrWrite");
		miCmds.put("read-iio", "MICommandreadiio");
		miCmds.put("write-iio", "MICommandWriteiio");
		miCmds.put("interpreter-exec","MICommandIntExec");
		miCmds.put("dumpoption-op","MICommandInspectionOperations");
		miCmds.put("conditionoptions-op","MICommandBreakpointConditionsOps");
		miCmds.put("list-handles", "MICommandListHandles");
		miCmds.put("expand-handles", "MICommandExpandHandles");
		miCmds.put("expand-protocols","MICommandExpandProtocols");
		miCmds.put("target-state", "MICommandGetTargetState");
		miCmds.put("compute-nvramvars", "MICommandComputeNvram");
		miCmds.put("read-nvramvar", "MICommandNVRAMReadVar");
		miCmds.put("smmoc-read", "MICommandSMMOutConRead");
		miCmds.put("cur-tpl","MICommandGetCurrentTPL");
		miCmds.put("exec-runtoline","MICommandExecRunToLine");
		miCmds.put("get-checkpointInfo","MICommandCheckpointInfo");
		miCmds.put("gdt-descriptors","MICommandGetGdtDescriptors");
		miCmds.put("idt-descriptors","MICommandGetIdtDescriptors");
		miCmds.put("ldt-descriptors","MICommandGetLdtDescriptors");
		miCmds.put("force-refresh-ui","MICommandForceRefreshUI");
		miCmds.put("source-edit","MICommandSourceEdit");
	}
	
	
	/**
	 * Closes standard input under the reader and clears the reader, so a repeated call does
	 * nothing; a close failure is only logged. The reader itself is not closed: a blocked readLine
	 * holds its lock. Its next read fails and ends run.
	 */
	public void quitCmd()
	{
		try
		{
			if (reader != null)
			{
				System.in.close();
				reader = null;
			}
			
		} catch(IOException e)
		{
			FileLogger.getInstance().logerror("IO Exception occured:" + e.getMessage());
		}
	}
	
	
	public void run()
	{
		AbstractMICommand amic = null;
		String cmdName = "";
		String line = "";

		// The prompt is printed once, before the first read, not after each command.
		System.out.println("(gdb)");
		
		try
		{
			reader = new BufferedReader(new InputStreamReader(System.in));
						
			Timer debuggerTimer = new Timer("CommandLine Watchdog", true);
	    	// First tick comes one second after run starts, then one every second; the timer's
	    	// thread is a daemon, so it keeps no process alive once run has ended.
	    	debuggerTimer.schedule(new CmdtaskWatchdog(), 1000 , 1000);			
			
			// The loop ends when readLine returns null at end of input; any exception escaping the
			// body also ends it, through the catch blocks below.
			while((line = reader.readLine()) != null)
			{
				// Cleared under the same lock the watchdog uses, so a tick cannot interleave with
				// the reset.
				synchronized (Kernel.getInstance().getAfterOneSecFlag()) 
				{
					Kernel.getInstance().setAfterOneSecFlag(false);
				}
				
				cmdName = "";
				amic = null;
				// Lines without a dash are ignored and produce no command.
				if (line.contains("-")) 
				{
					String[] parts  = line.split("-", -1);
					// Example: for "12-break-insert main.c:10", parts[0] is "12", rest is
					// "break-insert main.c:10" and cmdName is "break-insert". Only the text before
					// the first dash is dropped, so dashes inside the command word are kept; a line
					// of dashes alone still has an empty parts[0].
					String rest = line.substring(parts[0].length() + 1);
					cmdName = rest.split(" ")[0]; 
							
					try
					{
						String miCommand = miCmds.get(cmdName);
						if (miCommand != null)
						{
							// The fully qualified name is the fixed package plus the table entry;
							// an entry without a matching class lands in the
							// ClassNotFoundException branch.
							String className = "com.fennolio.debugger.micommands." + miCommand;
							Class<?> c = Class.forName(className);
							amic = (AbstractMICommand)c.newInstance();
						}
						else
						{
							// Dummy command
							amic = new MICommandDummy();
						}
												
						FileLogger.getInstance().logmsg("[debug] The MI class " + amic);
					} 
					catch (ClassNotFoundException e)
					{
						FileLogger.getInstance().logerror(cmdName + ": invalid command.");
						FileLogger.getInstance().logmsg("Exception:" + e.getMessage());
						// The line is skipped and reading continues with the next line.
						continue;
					}
					catch (InstantiationException e)
					{
						e.printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
					
					
					// build receives the full raw line, prefix included, and runs on this reader
					// thread before the command is queued.
					amic.build(line);
					
					// Adding and notifying under the queue's monitor hands commands over in the
					// order the lines were read.
					synchronized (miTaskQ)
					{
						miTaskQ.add(amic);
						miTaskQ.notifyAll();
					}
					
				} // if

			}// while
			
		} 
		catch(ClosedByInterruptException cbIe)
		{
			// Reached when the blocked read is interrupted; like the other handlers it only logs,
			// and run then returns.
			FileLogger.getInstance().logmsg("[Kernel] Command Line processor closed " + cbIe.getMessage());
		}
		catch(IOException e)
		{
			FileLogger.getInstance().logmsg("[Kernel] IO Exception " + e.getMessage());
		}
		catch (Exception e)
		{
			FileLogger.getInstance().logmsg("[Kernel]Exception " + e.getMessage());
		}
	}
}
