/*
 * Each check lower-cases the name with Locale.ROOT, so the result does not depend on the default
 * locale, and then looks for any keyword as a substring; a null name never matches. Server wins
 * over client: a name containing server or any Linux or Unix keyword is a server.
 */
package com.fennerix.model;

import java.util.Locale;

/**
 * Classifies operating system names ("Windows Server 2019 Standard", "Microsoft Windows NT
 * Workstation 10.0", "Ubuntu 22.04") by keywords. Unknown or null names are none of the kinds.
 */
public class ClassifyUtil {

	private static final String[] LINUX = { "linux", "ubuntu", "centos", "red hat", "rhel", "suse", "debian", "fedora",
			"rocky", "alma", "mint", "gentoo", "arch" };
	private static final String[] UNIX = { "unix", "aix", "solaris", "sunos", "hp-ux", "freebsd", "openbsd", "netbsd" };
	private static final String[] MAC = { "mac os", "macos", "os x" };

	/**
	 * Linux falls to the default and tests only the Linux keywords; a null type makes the switch
	 * throw NullPointerException.
	 */
	public static boolean is(String os, OsType type) {
		switch (type) {
		case Client:
			return isClientOS(os);
		case Server:
			return isServerOS(os);
		case Windows:
			return isWindowsOS(os);
		default:
			return has(os, LINUX);
		}
	}

	public static boolean isWindowsOS(String os) {
		return has(os, "windows");
	}

	public static boolean isServerOS(String os) {
		return has(os, "server") || has(os, LINUX) || has(os, UNIX);
	}

	public static boolean isClientOS(String os) {
		// Windows 11 Pro contains windows and no server keyword, so it is a client; Debian 12
		// matches debian, a server keyword, so it is not.
		return !isServerOS(os) && (isWindowsOS(os) || has(os, MAC));
	}

	private static boolean has(String os, String... words) {
		if (os == null) {
			return false;
		}
		String s = os.toLowerCase(Locale.ROOT);
		for (String w : words) {
			if (s.contains(w)) {
				return true;
			}
		}
		return false;
	}
}
