/*
 * Builds Account and Group elements for the local users and groups listed in /etc/passwd and
 * /etc/group, and hangs them under the main computer system. First it collects login shells from
 * /etc/shells and, when a setting allows it, locked accounts from /etc/shadow, to decide each
 * account's enabled state. The passwd pass must run before the group pass, because it fills the
 * user-to-group map that gives each group its primary-group members.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.user.account.Account;
import com.fennerix.cim.user.group.Group;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translate user and group accounts
 *
 */
public class UsersAndGroupsTranslator extends AbstractTranslator {

	private static Logger log = LoggerFactory.getLogger(UsersAndGroupsTranslator.class);
	/**
	 * Only the passwd and group commands are registered through addCommandLine; the shadow and
	 * shells commands are just constructed.
	 */
	private CommandLine cmdPasswd;
	private CommandLine cmdGroups;
	private CommandLine cmdShadow;
	private CommandLine cmdShells;

	public UsersAndGroupsTranslator() {
		addFileRequirement("/etc/passwd");
		addFileRequirement("/etc/group");
		cmdPasswd = addCommandLine("cat", "/etc/passwd");
		cmdGroups = addCommandLine("cat", "/etc/group");
		cmdShadow = new CommandLine("cat", "/etc/shadow");
		cmdShells = new CommandLine("cat", "/etc/shells");
	}

	/**
	 * Matches exactly seven colon-separated passwd fields, and the name field may not contain '#'.
	 */
	private static Pattern rgxPasswd = Pattern.compile("^([^#:\n]+):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*)$", Pattern.CASE_INSENSITIVE);
	private static Pattern rgxGroup = Pattern.compile("^([^#:\n]+):([^:\n]*):([^:\n]*):([^:\n]*)$", Pattern.CASE_INSENSITIVE);
	/**
	 * Each match is one comma-separated member name from the fourth group field.
	 */
	private static Pattern rgxGroupMembers = Pattern.compile("([^,\n]+)");
	/**
	 * Only lines that start with '/' count as shells, so comments and blank lines are dropped.
	 */
	private static Pattern rgxShell = Pattern.compile("^(/.+)");
	/**
	 * Requires at least eight colon-separated fields, and the trailing .* absorbs the remaining
	 * shadow fields.
	 */
	private static Pattern rgxShadow = Pattern.compile("^([^#:\n]+):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*):([^:\n]*).*$", Pattern.CASE_INSENSITIVE);

	@Override
	protected void doRun(Shell shell, TranslateContext context) {
		ComputerSystem cs = TranslatorUtil.getMainComputerSystem(context);
		// Without a main computer system there is nothing to attach accounts to, so nothing is
		// produced.
		if(cs == null) return;
		String domain = cs.getName();
		//collect valid login shells
		Set<String> allowedShells = new HashSet<String>();
		// If reading fails, the set stays empty, and an empty set turns off the shell-based
		// disabling below.
		try {
			for(String line : exec(shell, cmdShells)) {
				Matcher mPasswd = rgxShell.matcher(line);
				if(mPasswd.matches()) allowedShells.add(mPasswd.group(1));
			}
		}
		catch(Exception e) {
			log.warn("Could not read /etc/shells");
		}
		Set<String>  disabledAccounts = new HashSet<String>();
		//hashes in /etc/shadow for accounts which can't log in
		try {
			// Shadow errors are swallowed, so locked accounts then come only from the shell check.
			boolean shadowAllowed = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SSH_READ_ETC_SHADOW);
			if(shadowAllowed) {
				for(String line : exec(shell, cmdShadow)) {
					Matcher mPasswd = rgxShadow.matcher(line);
					if(mPasswd.matches()) {
						String userName = mPasswd.group(1).trim();
						String password = mPasswd.group(2).trim();
						// A hash starting with "!" or "*" marks a locked account, e.g.
						// "daemon:*:..." adds daemon.
						if(password.startsWith("!") || password.startsWith("*"))  
							disabledAccounts.add(userName);
					}
				}
			}
		}
		catch(Exception e) {
		}
		
		//track which user IDs belong to which group IDs for accounts marked as belonging to groups
		Map<String, String> accountIDtoGroupID = new HashMap<String, String>();
		Set<String> accountNames = new HashSet<String>();
		for(String line : exec(shell, cmdPasswd)) {
			Matcher mPasswd = rgxPasswd.matcher(line);
			// The pattern is anchored to the whole line, so each line yields at most one match.
			while (mPasswd.find()) {
				
				String userName = mPasswd.group(1).trim();
				String password = mPasswd.group(2).trim();//ignore
				String userID = mPasswd.group(3).trim();
				String groupID = mPasswd.group(4).trim();
				String desc = mPasswd.group(5).trim();
				String dir = mPasswd.group(6).trim();
				String shell2 = mPasswd.group(7).trim();
				
				accountNames.add(userName);
				// An account whose shell is missing from a non-empty shells list, e.g.
				// /usr/sbin/nologin, is treated as disabled.
				if(!allowedShells.isEmpty() && !allowedShells.contains(shell2)) {
					disabledAccounts.add(userName);
				}
				// Keyed by user name, not user ID, so the group pass can look up accounts by name.
				accountIDtoGroupID.put(userName, groupID);
				// The instance ID has the form "<address>.account.<name>", which the group pass
				// rebuilds to find the same account.
				String iID = context.getTarget().getAddress() + ".account." + userName;
				Account a = context.getElement(Account.class, iID, true);
				// A null instance ID marks a newly created element, so the host association and
				// label are added only once.
				if(a.getInstanceID() == null) {
					a.setInstanceID(iID);
					cs.assocAddHostedDependencyDependent(a);
					a.setProperty("elementLabel", "UnixUser");
					
				}
				if(domain != null) {
					a.setCustomAttribute("domain", domain);
				}
				
				a.setName(TranslatorUtil.filterValue(userName));
				a.setElementName(TranslatorUtil.filterValue(userName));
				a.setUserID(TranslatorUtil.filterValue(userID));
				a.setDescription(TranslatorUtil.filterValue(desc));
				// Enabled state 3 is used for disabled accounts and 2 for enabled ones.
				if(disabledAccounts.contains(userName))
					a.setEnabledState(3);
				else a.setEnabledState(2);

				a.setCustomAttribute("localAccount", true);
				a.setDescriptions(new HashSet<String>(Arrays.asList("Local Account", "Directory: " + dir, "Shell: " + shell2)));
				
			}
		}
		for(String line : exec(shell, cmdGroups)) {
			Matcher mGroup = rgxGroup.matcher(line);
			// A line is skipped unless it has exactly four colon-separated fields.
			while (mGroup.find()) {
				String groupName = mGroup.group(1);
				String pwd = mGroup.group(2);
				String groupID = mGroup.group(3);
				String members = mGroup.group(4);
				
				String iID = context.getTarget().getAddress() + ".group." + groupName;
				Group a = context.getElement(Group.class, iID, true);
				if(a.getInstanceID() == null) {
					a.setInstanceID(iID);
					cs.assocAddHostedDependencyDependent(a);
					a.setProperty("elementLabel", "UnixGroup");
					
				}
				if(domain != null) {
					a.setCustomAttribute("domain", domain);
				}
				a.setName(groupName);
				a.setElementName(groupName);
				a.setDescription("GID: " + groupID);
				
				//convert gid to uids and add from passwd, if possible
				Set<String> groupMembers = new LinkedHashSet<String>();
				// Adds accounts whose primary group ID in passwd equals this group's ID; the map
				// holds only accounts seen in the passwd pass.
				for(Map.Entry<String, String> accountToGID : accountIDtoGroupID.entrySet()) {
					if(accountToGID.getValue().equals(groupID))
						groupMembers.add(accountToGID.getKey());
				}
				
				//add members from account list
				Matcher mGroupMembers = rgxGroupMembers.matcher(members);
				// Secondary members are listed by name; the LinkedHashSet drops duplicates already
				// added as primary members.
				while (mGroupMembers.find()) {
					groupMembers.add(mGroupMembers.group(1).trim());
				}
				
				//make any found account relationships
				for(String accountName : groupMembers) {
					
					iID = context.getTarget().getAddress() + ".account." + accountName;
					// Passing false looks up an existing account, so names with no passwd entry
					// yield null and are skipped.
					Account acct = context.getElement(Account.class, iID, false);
					if(acct != null) {
						a.assocAddHostedDependencyDependent(acct);
					}
				}
			}
		}
	}
}
