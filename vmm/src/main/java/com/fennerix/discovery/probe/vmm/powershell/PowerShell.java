/*
 * Drives one long-lived powershell.exe process that reads commands from standard input. execute
 * wraps each command in echo markers that carry its id, registers a pending response in resultMap
 * and writes the line. It then polls resultMap every 50 ms until the StreamConsumer thread, which
 * parses the merged stdout and stderr, replaces the entry with a finished response, or until a
 * timeout hits. Remote commands run through Invoke-Command on a PS-Session that newPSSession must
 * have created first. close removes the remaining sessions, exits the shell and logs the timings
 * per command class.
 */
package com.fennerix.discovery.probe.vmm.powershell;

import com.fennerix.discovery.probe.vmm.powershell.command.AbstractCommand;
import com.fennerix.discovery.probe.vmm.powershell.command.AbstractXmlOutputCommand;
import com.fennerix.discovery.probe.vmm.powershell.command.Get_ConsoleEncoding;
import com.fennerix.discovery.probe.vmm.powershell.command.Get_ConsoleWidth;
import com.fennerix.discovery.probe.vmm.powershell.command.New_PSSession;
import com.fennerix.discovery.probe.vmm.powershell.command.NonAbortableCommand;
import com.fennerix.discovery.probe.vmm.powershell.command.Remove_PSSession;
import com.fennerix.discovery.probe.vmm.powershell.command.Set_ConsoleWidth;
import com.fennerix.discovery.probe.vmm.powershell.command.Set_TrustedHosts;
import com.fennerix.discovery.probe.vmm.powershell.command.ShellExit;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.ErrorResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.TextResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.TimeoutErrorResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class PowerShell implements IPowerShell {

	private static final int RESPONSE_TIMEOUT_MS = 15 * 60 * 1000; // 15 minutes

	/**
	 * Shared with StreamConsumer: execute puts a pending placeholder under the id and the reader
	 * thread overwrites it with the finished response; every access in this class is synchronized
	 * on this map.
	 */
	private Map<String, AbstractResponse> resultMap = new HashMap<String, AbstractResponse>();

	private ProcessBuilder pb;

	private Process p;

	private PrintWriter writer;

	private StreamConsumer streamConsumer;

	private Thread scThread;

	/**
	 * Session variable names, always stored with a leading '$'; remote commands may only use names
	 * in this list, and the first entry is the default.
	 */
	private List<String> psSessionVars = new ArrayList<String>();

	/**
	 * Summed wall time in ms per command class simple name, kept in first-use order and logged by
	 * close.
	 */
	private Map<String, Long> executionTimes = new LinkedHashMap<String, Long>();

	/**
	 * Once set, execute refuses every command that is not a NonAbortableCommand; this class never
	 * clears it.
	 */
	private boolean isAborted = false;

	private boolean abortPrinted = false;

	public PowerShell() throws IOException {

		// '-Command -' makes PowerShell read commands from standard input, and -NoExit keeps it
		// running between them.
		this.pb = new ProcessBuilder("powershell.exe", "-NoExit", "-Command", "-");
		// Merging stderr into stdout lets the single StreamConsumer thread see error text as well.
		this.pb.redirectErrorStream(true);

		this.p = this.pb.start();
		Logger.getLogger(this.getClass()).debug("Started");

		this.writer = this.initWriter(null);

		this.streamConsumer = new StreamConsumer(this.p, this.resultMap);
		this.scThread = new Thread(this.streamConsumer);
		this.scThread.start();
	}

	/**
	 * Replaces the writer on the process input with one in the given charset, flushing the old one
	 * first so buffered text is not lost; on a null encoding or a failing Charset.forName the
	 * platform default charset is used. The old writer is only flushed, since closing it would
	 * close the process input stream it shares.
	 */
	private PrintWriter initWriter(String encoding) {

		if (this.writer != null) {
			this.writer.flush();
		}

		if (encoding != null) {
			try {
				this.writer = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(this.p
						.getOutputStream()), Charset.forName(encoding)), true);
				return this.writer;
			} catch (Exception e) {
				Logger.getLogger(this.getClass()).error("Failed to initialize writer", e);
			}
		}

		this.writer = new PrintWriter(
				new OutputStreamWriter(new BufferedOutputStream(this.p.getOutputStream())), true);

		return this.writer;
	}
	
	@Override
	public void abort() {
		// Only sets the flag; a command already waiting in execute keeps polling until it finishes
		// or times out.
		this.isAborted = true;
		
	}
	
	@Override
	public boolean isAborted() {
		return this.isAborted;
	}

	@Override
	public void close() {
		// Order matters: sessions are removed while the shell still runs, then ShellExit is sent,
		// then the process gets 10 seconds to end before it is destroyed.
		try {

			long totalTime = 0;
			for (Long time : this.executionTimes.values()) {
				totalTime += (time != null ? time : 0);
			}
			Logger.getLogger(this.getClass()).debug(
					"Execution statistics (Total: " + totalTime + "ms): " + this.executionTimes);

			// Remove existing PS-Sessions
			for (String psSessionVar : new ArrayList<String>(this.psSessionVars)) {
				// Iterates over a copy because removePSSession removes the name from psSessionVars
				// on success.
				this.removePSSession(psSessionVar);
			}

			new ShellExit().runCommand(this, null, null);

			if (!this.p.waitFor(10, TimeUnit.SECONDS)) {
				if (this.p.isAlive()) {
					this.p.destroy();
					Logger.getLogger(this.getClass()).debug("Destroyed still alive shell");
				}
			}

			Logger.getLogger(this.getClass()).debug("Closed");

		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns null for an abortable command after abort, when the reader thread has ended, or when
	 * a remote command has no usable session. Otherwise it returns the finished response, a
	 * TimeoutErrorResponse, or the still-pending response if the command does not wait or polling
	 * is interrupted.
	 */
	public AbstractResponse execute(AbstractCommand command) {

		if (this.isAborted && !(command instanceof NonAbortableCommand)) {
			if (!this.abortPrinted) {
				Logger.getLogger(this.getClass()).error(
						"Cannot execute command - Probe has been aborted");
				this.abortPrinted = true;
			}
			return null;
		} else if (this.scThread == null || !this.scThread.isAlive()) {
			Logger.getLogger(this.getClass()).error(
					"Cannot execute command - PowerShell has been closed");
			return null;
		}

		String id = command.getId();
		Logger.getLogger(this.getClass()).debug(
				"Executing " + command + " + (ID: " + id + ")");


		// For id abc the shell runs echo "<VMMRESULT START ID=abc>";try { cmd } Catch { echo
		// "<VMMERROR START ID=abc>" $_.Exception.Message "<VMMERROR END ID=abc>" } Finally { echo
		// "<VMMRESULT END ID=abc>" }, so the result markers frame the output even when the command
		// throws. Ids with characters outside [_a-zA-Z0-9-] never match StreamConsumer's patterns
		// and stay pending until the timeout.
		String tryCmdStart = "echo \"<VMMRESULT START ID=" + id + ">\";" + "try { ", tryCmdEnd = " }", catchCmdEnd = " Catch { echo \"<VMMERROR START ID="
				+ id + ">\" $_.Exception.Message " + "\"<VMMERROR END ID=" + id
				+ ">\" } " + "Finally { echo \"<VMMRESULT END ID=" + id + ">\" }";

		// isHostQuery is true only when the command text is exactly Get-SCVMHost, without
		// arguments.
		boolean isXmlCommand = command instanceof AbstractXmlOutputCommand, isLocalCmd = command.isLocalCommand(), isHostQuery = command
				.getCommand().equals("Get-SCVMHost");

		String fullCommand;
		// Local commands run directly in this shell, and their XML conversion uses no -depth,
		// unlike the remote branches.
		if (isLocalCmd) {
			fullCommand = tryCmdStart + command.getCommand()
					+ (isXmlCommand ? " | ConvertTo-Xml -As string" : "")
					+ tryCmdEnd + catchCmdEnd;

		} else {

			String psSessionVar = command.getPsSessionVar();

			if (psSessionVar == null && this.psSessionVars != null
					&& !this.psSessionVars.isEmpty()) {
				psSessionVar = this.psSessionVars.get(0); // use first session
															// in case session
															// name has not
															// been specified
			}

			if (psSessionVar != null && !psSessionVar.startsWith("$")) {
				// add "$" prefix to session name
				psSessionVar = "$" + psSessionVar;
			}

			// Both failures return null before anything is written to the shell; a named session
			// that newPSSession never created is rejected rather than replaced by the first one.
			if (psSessionVar == null) {
				Logger.getLogger(this.getClass()).error(
						"Cannot execute remote command - No PS Session exists!");
				return null;

			} else if (!this.psSessionVars.contains(psSessionVar)) {
				Logger.getLogger(this.getClass()).error(
						"Cannot execute remote command - No PS Session named '"
								+ psSessionVar + "' exists!");
				return null;
			}

			// Host queries drop the RegisteredStorageFileShares property and add a
			// vScopeObjectType note property before the XML conversion.
			if (isHostQuery) {
				fullCommand = "Invoke-Command -Session " + psSessionVar + " -ScriptBlock {"
						+ tryCmdStart + command.getCommand()
						+ (isXmlCommand ? " | Select -ExcludeProperty \"RegisteredStorageFileShares\" -Property * | Add-Member -NotePropertyName \"vScopeObjectType\" -NotePropertyValue \"Microsoft.SystemCenter.VirtualMachineManager.Host\" -PassThru | ConvertTo-Xml -As string -depth "
								+ command.getXmlDepth() : "") + tryCmdEnd + catchCmdEnd + "}";

			} else {
				// The whole wrapped command sits inside the ScriptBlock, so the markers are echoed
				// remotely and arrive as output of Invoke-Command.
				fullCommand = "Invoke-Command -Session " + psSessionVar + " -ScriptBlock {"
						+ tryCmdStart + command.getCommand()
						+ (isXmlCommand ? " | ConvertTo-Xml -As string -depth "
								+ command.getXmlDepth() : "") + tryCmdEnd + catchCmdEnd
						+ "}";
			}
		}

		// Registered before the command is written, so the reader thread finds the placeholder's
		// type (XML or text) even if the output arrives at once.
		AbstractResponse response =
				(command instanceof AbstractXmlOutputCommand ? new XMLResponse(id, true)
						: new TextResponse(id, true));

		synchronized (this.resultMap) {
			this.resultMap.put(id, response);
		}

		this.writer.println(fullCommand);
		this.writer.flush();

		response = this.getResponse(id);
		// t0 is taken after sending, so both the timeout and the recorded time exclude the write.
		long t0 = System.currentTimeMillis();

		while (this.scThread.isAlive() && command.waitForResponse() && response != null
				&& response.isPending()) {

			// Example: getTimeOutMs() returning 5000 ends the wait just after 5000 ms, at the
			// first check past that mark; a null falls back to RESPONSE_TIMEOUT_MS.
			Long waitTime = (command.getTimeOutMs() != null ? command.getTimeOutMs()
					: RESPONSE_TIMEOUT_MS);

			long timeSpent = System.currentTimeMillis() - t0;

			if (timeSpent > waitTime) {
				List<String> errorMessage = Arrays.asList(new String[] { "Time out ("
						+ timeSpent + "ms) occured for '" + command.getClass().getSimpleName()
						+ "' + (ID: " + id + ")" });
				// A timeout returns at once, so its time is not added to executionTimes and
				// updateProgress is not called.
				return new TimeoutErrorResponse(id, errorMessage);
			}

			try {
				// An interrupt ends the wait, and the current, possibly pending, response is
				// returned.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}

			response = this.getResponse(id);
		}

		Long time = this.executionTimes.get(command.getClass().getSimpleName());
		if (time == null) {
			time = (long) 0;
		}

		time = time + (System.currentTimeMillis() - t0);

		this.executionTimes.put(command.getClass().getSimpleName(), time);

		// update current progress
		command.updateProgress();

		return response;
	}

	@Override
	public AbstractResponse getResponse(String id) {
		AbstractResponse response;
		synchronized (this.resultMap) {
			response = this.resultMap.get(id);
		}

		return response;
	}

	/**
	 * Prepares the local shell and then creates a remote session in the given variable. The
	 * computer name becomes the TrustedHosts value, the console code page is applied to reader and
	 * writer, and the console width is raised to at least 1024; failures of these steps are only
	 * logged. Throws IOException if the name already exists, and 'srv' and '$srv' count as the
	 * same name.
	 */
	public AbstractResponse newPSSession(String computerName, String domainUserName,
			String password, String sessionVar) throws IOException {

		// add "$" prefix to session name
		if (!sessionVar.startsWith("$")) {
			sessionVar = "$" + sessionVar;
		}

		if (this.psSessionVars.contains(sessionVar)) {
			throw new IOException("A PS-Session named '" + sessionVar + "' already exists");
		}

		String trustedHosts = computerName;
		AbstractResponse response =
				new Set_TrustedHosts(trustedHosts).runCommand(this, null, null);

		if (response instanceof ErrorResponse) {
			Logger.getLogger(this.getClass()).error(
					"Failed to set TrustedHosts to \"" + trustedHosts
							+ "\". Cannot guarantee successful login. Error: "
							+ ((ErrorResponse) response).getErrorMessage());
		}

		// read the console encoding and apply it to the reader and writer
		Get_ConsoleEncoding consoleEncodingCmd = new Get_ConsoleEncoding();
		response = consoleEncodingCmd.runCommand(this, null, null);

		if (response instanceof ErrorResponse) {
			Logger.getLogger(this.getClass()).error(
					"Failed to get console encoding. Cannot guarantee successful script output decoding. Error: "
							+ ((ErrorResponse) response).getErrorMessage());
		} else {

			// The reader switch is deferred to StreamConsumer, while the writer is replaced at
			// once so later commands are encoded with this code page.
			String encoding = consoleEncodingCmd.getCodePage();
			if (encoding != null && this.streamConsumer != null) {
				this.streamConsumer.setEncoding(encoding);
			}

			if (encoding != null) {
				this.initWriter(encoding);
			}
		}

		// increase console width to 1024 if it is smaller
		Get_ConsoleWidth consoleWidthCmd = new Get_ConsoleWidth();
		response = consoleWidthCmd.runCommand(this, null, null);

		if (response instanceof ErrorResponse) {
			Logger.getLogger(this.getClass())
					.error("Failed to get console width. Cannot guarantee successful script output. Error: "
							+ ((ErrorResponse) response).getErrorMessage());
		} else {

			Integer width = consoleWidthCmd.getWidth();
			Integer height = consoleWidthCmd.getHeight();

			Logger.getLogger(this.getClass()).debug(
					"Console dimensions: " + width + " x " + height);

			// Example: a reported width of 120 is raised to 1024, 2000 is left alone, and a null
			// width skips the change.
			if (width != null && width < 1024) {
				width = 1024;

				Logger.getLogger(this.getClass()).debug(
						"Setting new console dimensions: " + width + " x " + height);
				response = new Set_ConsoleWidth(width).runCommand(this, null, null);

				if (response instanceof ErrorResponse) {
					Logger.getLogger(this.getClass()).error(
							"Failed to set console width to " + width
									+ ". Cannot guarantee successful script output. Error: "
									+ ((ErrorResponse) response).getErrorMessage());
				}
			}
		}

		response =
				new New_PSSession(computerName, domainUserName, password, sessionVar)
						.runCommand(this, null, null);

		// Only an ErrorResponse keeps the name unrecorded; any other response, null included,
		// records it.
		if (!(response instanceof ErrorResponse)) {
			this.psSessionVars.add(sessionVar);
		}

		return response;
	}

	/**
	 * Sends Remove_PSSession for the '$'-prefixed name without checking psSessionVars first, and
	 * forgets the name unless an ErrorResponse comes back.
	 */
	public AbstractResponse removePSSession(String sessionVar) {
		// add "$" prefix to session name
		if (!sessionVar.startsWith("$")) {
			sessionVar = "$" + sessionVar;
		}

		AbstractResponse response =
				new Remove_PSSession(sessionVar).runCommand(this, null, null);

		if (!(response instanceof ErrorResponse)) {
			this.psSessionVars.remove(sessionVar);
		}

		return response;
	}

	/**
	 * Reads the merged process output line by line on its own thread. A result START marker opens
	 * a buffer for its id, non-blank lines go into it, and an error START marker flags it. The
	 * result END marker turns the buffer into an ErrorResponse, XMLResponse or TextResponse in
	 * resultMap.
	 */
	private static class StreamConsumer implements Runnable {

		private BufferedReader reader;

		/**
		 * Set from the caller's thread by setEncoding and taken over by run; volatile so the
		 * reader thread sees the new value.
		 */
		private volatile BufferedReader nextReader;

		private final InputStream processInputStream;

		/**
		 * Markers must fill the whole line, and ids may hold only letters, digits, '_' and '-'.
		 */
		private static Pattern cmdResultStart = Pattern
				.compile("^<VMMRESULT START ID=([_a-zA-Z0-9-]+)>$"), cmdResultEnd = Pattern
				.compile("^<VMMRESULT END ID=([_a-zA-Z0-9-]+)>$"), cmdErrorStart = Pattern
				.compile("^<VMMERROR START ID=([_a-zA-Z0-9-]+)>$"), cmdErrorEnd = Pattern
				.compile("^<VMMERROR END ID=([_a-zA-Z0-9-]+)>$");

		private Map<String, AbstractResponse> resultMap;

		public StreamConsumer(Process process, Map<String, AbstractResponse> resultMap) {
			this.processInputStream = process.getInputStream();
			this.resultMap = resultMap;
			this.reader = new BufferedReader(new InputStreamReader(this.processInputStream));
		}

		/**
		 * Prepares a reader in the given charset without touching the one in use; on null or an
		 * unknown charset name, a default-charset reader is prepared instead. Both readers wrap
		 * the same process stream.
		 */
		public void setEncoding(String encoding) {

			if (encoding != null) {
				try {
					this.nextReader =
							new BufferedReader(new InputStreamReader(
									this.processInputStream, encoding));
					Logger.getLogger(this.getClass()).debug(
							"Setting charset for stream consumer: " + encoding);
					return;
				} catch (Exception e) {
					Logger.getLogger(this.getClass()).error(
							"Failed to set charset for stream consumer: " + e.getMessage(), e);
				}
			}

			Logger.getLogger(this.getClass()).debug(
					"Setting default charset for stream consumer: "
							+ Charset.defaultCharset());
			this.nextReader = new BufferedReader(new InputStreamReader(this.processInputStream));
		}

		@Override
		public void run() {
			// State carries across lines, and a new START marker discards any unfinished buffer.
			String line, currentId = null;
			List<String> resultLines = null;
			boolean isErrorResult = false;

			try {
				while ((line = this.reader.readLine()) != null) {

					Matcher rs = cmdResultStart.matcher(line), re = cmdResultEnd.matcher(line), es = cmdErrorStart
							.matcher(line), ee = cmdErrorEnd.matcher(line);

					if (rs.matches()) {
						currentId = rs.group(1);
						resultLines = new ArrayList<String>();
						isErrorResult = false;

					} else if (re.matches()) {
						// An END marker without a preceding START is ignored.
						if (currentId != null) {
							synchronized (this.resultMap) {
								if (isErrorResult) {
									this.resultMap.put(currentId, new ErrorResponse(currentId,
											resultLines));

								} else if (this.resultMap.get(currentId) instanceof XMLResponse) {
									this.resultMap.put(currentId, new XMLResponse(currentId,
											resultLines));

								} else {
									this.resultMap.put(currentId, new TextResponse(currentId,
											resultLines));
								}
							}
						}

					} else if (es.matches()) {
						// The error message lines join the same buffer as any output printed
						// before the exception.
						if (currentId != null) {
							isErrorResult = true;
						}

					} else if (ee.matches()) {
						// ignore match

					} else if (resultLines != null && !line.trim().isEmpty()) {
						// Blank lines are dropped, and so is every line before the first START
						// marker, while resultLines is still null.
						resultLines.add(line);
					}

					// A reader from setEncoding takes over once the old one holds no more input.
					if (this.nextReader != null && !this.reader.ready()) {
						this.reader = this.nextReader;
						this.nextReader = null;
					}
				}

				// Reached when the process output ends; the thread then stops, and execute refuses
				// new commands.
				this.reader.close();

			} catch (IOException e) {
				Logger.getLogger(this.getClass()).error(
						"Fatal Error - Failed to read output from PowerShell: " + e);
			}
		}
	}
}
