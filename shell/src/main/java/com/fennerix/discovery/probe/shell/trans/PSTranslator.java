/*
 * Builds Process elements for processes running on the target and links each to the main operating
 * system and, when a user name matches, to that account. It first runs a short ps to collect PIDs
 * and session IDs to exclude. It then runs a wide ps with fixed column widths and slices each row
 * at offsets derived from those widths. Rows are all gathered before any element is made, because
 * whether a PID goes into the instance ID depends on how many rows share the same command line. An
 * element that already exists with the same ID is left untouched.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Translator that lists running processes from fixed-width <code>ps</code>
 * output and adds a Process element for each of them.
 */
public class PSTranslator extends AbstractTranslator {	
	
	private final CommandLine cmdMyProcesses;
	private final CommandLine cmdPS;

	/**
	 * Column widths requested through ps's 'name:width' format; doRun derives its slicing offsets
	 * from them, so changing one width shifts every later column.
	 */
	private static final int PID_WIDTH = 10;
	private static final int USER_WIDTH = 50;
	private static final int ETIME_WIDTH = 25;
	private static final int COMM_WIDTH = 100;

	/**
	 * Static and shared by all instances, and each constructor call adds its patterns to it; a
	 * pattern must match the whole command line.
	 */
	private static final Set<Pattern> ignoredProcesses = new HashSet<>();
	
	public PSTranslator() {
		ignoredProcesses.add(Pattern.compile("^\\[kworker.*"));
		ignoredProcesses.add(Pattern.compile("^\\[scsi_tm.*"));
		ignoredProcesses.add(Pattern.compile("^\\[scsi_eh.*"));
		// Matches ps invocations carrying 'pid:' format options, such as the two this translator
		// runs.
		ignoredProcesses.add(Pattern.compile(".*ps .*pid:.*"));

		// Lists the processes that ps selects by default for the probing session; their PIDs and
		// session IDs are excluded from the main listing.
		cmdMyProcesses = addCommandLine("ps", "-o pid:" + PID_WIDTH + ",sid:" + PID_WIDTH);
		
		cmdPS = addCommandLine("ps", "-wwax -o " + 
		                        "pid:" + PID_WIDTH + "," + 
			                    "user:" + USER_WIDTH + "," +
			                    "etimes:" + ETIME_WIDTH + "," + 
			                    "comm:" + COMM_WIDTH + "," +
			                    "cmd");
	}

	@Override
	protected void doRun(final Shell shell, final TranslateContext ctx) {
		ComputerSystem sys = TranslatorUtil.getMainComputerSystem(ctx);
		if (sys == null) {
			return;
		}
		
		final OperatingSystem osSys = TranslatorUtil.getMainOperatingSystem(ctx);
		if (osSys == null) {
			return;
		}

		// Columns are separated by one space: PID spans 0 to 10, user 11 to 61, elapsed seconds 62
		// to 87, command name 88 to 188, and the full command line starts at 189.
		final int PID_START = 0;
		final int PID_END = PID_START + PID_WIDTH;
		
		final int USER_START = PID_END + 1;
		final int USER_END = USER_START + USER_WIDTH;
		
		final int ETIME_START = USER_END + 1;
		final int ETIME_END = ETIME_START + ETIME_WIDTH;
		
		final int COMM_START = ETIME_END + 1;
		final int COMM_END = COMM_START + COMM_WIDTH;
		
		final int CMD_START = COMM_END + 1;
		

		// Get list of PIDs to be ignored
		Set<String> pids = new HashSet<>();
		List<String> rs = exec(shell, cmdMyProcesses);
		for (int i=0; i<rs.size(); i++) {
			String line = rs.get(i);			
			if (i == 0 && line.trim().startsWith("PID")) {
				// First line might be a header
				continue;
			}

			// Each line must be at least PID_WIDTH characters long; everything after the
			// separating space is read as the session ID.
			String pid = line.substring(PID_START, PID_END).trim();
			String sid = line.substring(PID_END + 1, line.length()).trim();
			pids.add(pid);
			// Session IDs go into the same set, so a process whose PID equals one of them, its
			// session leader, is skipped too.
			pids.add(sid);
		}
		
		
		Map<String, Set<String>> pidsByCmd = new HashMap<>();
		List<PSProcess> discoveredPIDs = new ArrayList<>();
		
		Map<String, Account> userByUsername = new HashMap<>();
		// Indexes the accounts already in the context by name, so each process can be tied to the
		// account of its user.
		ctx.getElements(Account.class).forEach(account -> {
			if (account.getName() != null) {
				userByUsername.put(account.getName(), account);
			}
		});
		
		rs = exec(shell, cmdPS);
		for (int i=0; i<rs.size(); i++) {
			String line = rs.get(i);			
			if (i == 0 && line.trim().startsWith("PID")) {
				// First line is header "PID..."
				continue;
			}
			// Rows that end before the command-line column carry no command and are dropped.
			if (line.length() <= CMD_START) {
				continue;
			}
			
			String pid = line.substring(PID_START, PID_END).trim();
			if (pids.contains(pid)) {
				// do not include
				continue;
			}

			String user = line.substring(USER_START, USER_END).trim();
			String etime = line.substring(ETIME_START, ETIME_END).trim();
			String comm = line.substring(COMM_START, COMM_END).trim();
			String cmd = line.substring(CMD_START, line.length()).trim();			

			// A row with any blank field is dropped.
			if (pid.isBlank() || user.isBlank() || etime.isBlank() || comm.isBlank() || cmd.isBlank()) {
				continue;
			}

			if (isIgnored(cmd)) {
				continue;
			}
			
			// Collects the PIDs for each full command line, which decides the ID form below.
			Set<String> tmPids = pidsByCmd.get(cmd);
			if (tmPids == null) {
				tmPids = new HashSet<>();
				pidsByCmd.put(cmd, tmPids);
			}
			tmPids.add(pid);
			
			discoveredPIDs.add(new PSProcess(pid, user, etime, comm, cmd));
		}
		
		for (PSProcess psProcess : discoveredPIDs) {
			// The ID is '<system ID>.process[.<pid>].<user>.<SHA-256 of cmd>'. A lone sshd command
			// line gets no PID part, so its ID does not depend on the PID; two identical worker
			// rows with PIDs 101 and 102 each get their PID so their IDs stay distinct.
			String instanceID = sys.getInstanceID() + ".process";
			Set<String> tmPids = pidsByCmd.get(psProcess.cmd);
			if (tmPids != null && tmPids.size() > 1) {
				instanceID +="." + psProcess.pid;
			}

			try {
				// ID includes USER and a hash of CMD
				instanceID +=("." + psProcess.user + "." + sha256(psProcess.cmd.getBytes()));
			} catch (NoSuchAlgorithmException e) {
				// Without the digest, the process is skipped rather than given a less specific ID.
				continue;
			}
			
			// An element already registered under this ID is neither updated nor linked again.
			com.fennerix.cim.system.processing.Process pro = ctx.getElement(com.fennerix.cim.system.processing.Process.class, instanceID);
			if (pro == null) {
				pro = new com.fennerix.cim.system.processing.Process(ctx.getModelInstance());
				pro.setInstanceID(instanceID);
				pro.setName(psProcess.name);
			
				if (psProcess.pid != null) {
					try {
						// A PID that is not numeric leaves processId unset instead of failing the
						// run.
						pro.setCustomAttribute("processId", Long.parseLong(psProcess.pid));
					} catch (Exception ex) {
						// ignore
					}
				}

				if (psProcess.cmd != null) {
					pro.setCustomAttribute("commandLine", psProcess.cmd);
				}
				
				if (psProcess.user != null && !psProcess.user.isBlank()) {
					pro.setCustomAttribute("user", psProcess.user);
					// HostedDependency (Account -> Process)
					Account acc = userByUsername.get(psProcess.user);
					if (acc != null) {
						acc.assocAddHostedDependencyDependent(pro);
					}
				}
				
				if (psProcess.etime != null) {
					Long etime = Long.parseLong(psProcess.etime);
					if (etime > 0) {
						// etimes is elapsed seconds, so 3600 puts creationDate 3600000 ms before
						// now; 0 leaves it unset.
						pro.setCustomAttribute("creationDate", System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(etime));
					}
				}

				osSys.assocAddOSProcessPartComponent(pro);
			}
		}
	}
	
	
	
	/**
	 * Hex-encodes the digest as two lowercase digits per byte, padding a byte 0x0a to '0a', so the
	 * 32-byte digest becomes 64 characters.
	 */
	private String sha256(final byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA256");

		byte[] hash = digest.digest(bytes);

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			String hex = Integer.toHexString(0xff & hash[i]);
			if (hex.length() == 1)
				hexString.append('0');
			hexString.append(hex);
		}

		return hexString.toString();
	}
	
	
	
	/**
	 * True when any ignore pattern matches the entire command line, for example '[kworker/0:1]'.
	 */
	private boolean isIgnored(final String cmd) {
		for (Pattern p : ignoredProcesses) {
			if (p.matcher(cmd).matches()) {
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * Private class to hold data about discovered running process
	 */
	private static class PSProcess {
		final String pid;
		final String user;
		final String etime;
		/**
		 * Holds the ps comm column, which becomes the process name.
		 */
		final String name;
		final String cmd;
		
		public PSProcess(final String pid, final String user, final String etime, final String name, final String cmd) {
			this.pid = pid;
			this.user = user;
			this.etime = etime;
			this.name = name;
			this.cmd = cmd;
		}
	}
}
