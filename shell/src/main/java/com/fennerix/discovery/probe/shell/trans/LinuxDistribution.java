/*
 * Maps each recognised distribution to the release or version file names that identify it. The OS
 * translator lists files under /etc and returns the first constant, in declaration order, whose
 * list contains one of the listed paths exactly. Because of that order, a path listed under two
 * constants, such as /etc/mandrake-release, resolves to the earlier one.
 */
package com.fennerix.discovery.probe.shell.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Enum that represents different Linux distributions.<br>
 * This can be probed by catting files because individual distributions have
 * their own version numbering scheme and file name; for example, <i>RHEL is
 * determined by cating /etc/redhat-release</i>.
 */
public enum LinuxDistribution {

	Linux_System_Base_compliant		("/etc/lsb_release"),
	Annvix							("/etc/annvix-release"),
	Arch_Linux						("/etc/arch-release"),
	Arklinux						("/etc/arklinux-release"),
	Aurox_Linux						("/etc/aurox-release"),
	BlackCat						("/etc/blackcat-release"),
	Cobalt							("/etc/cobalt-release"),
	Conectiva						("/etc/conectiva-release"),
	Debian							("/etc/debian_version", "/etc/debian_release"),
	Fedora_Core						("/etc/fedora-release"),
	Gentoo_Linux					("/etc/gentoo-release"),
	Immunix							("/etc/immunix-release"),
	Knoppix							("knoppix_version"),
	Linux_From_Scratch				("/etc/lfs-release"),
	Linux_PPC						("/etc/linuxppc-release"),
	Mandrake						("/etc/mandrake-release"),
	Mandriva_Mandrake_Linux			("/etc/mandriva-release", "/etc/mandrake-release", "/etc/mandakelinux-release"),
	MkLinux							("/etc/mklinux-release"),
	Novell_Linux_Desktop			("/etc/nld-release"),
	PLD_Linux						("/etc/pld-release"),
	RedHat							("/etc/redhat-release", "/etc/redhat_version"),
	Slackware						("/etc/slackware-version", "/etc/slackware-release"),
	SME_Server						("/etc/e-smith-release"),
	Solaris_SPARC					("/etc/release"),
	Sun_JDS							("/etc/sun-release"),
	SUSE_Linux						("/etc/SuSE-release", "/etc/novell-release"),
	SUSE_Linux_ES9					("/etc/sles-release"),
	Tiny_Sofa						("/etc/tinysofa-release"),
	TurboLinux						("/etc/turbolinux-release"),
	Ubuntu_Linux					("/etc/lsb-release"),
	UltraPenguin					("/etc/ultrapenguin-release"),
	UnitedLinux						("/etc/UnitedLinux-release"),
	VA_Linux						("/etc/va-release"),
	Yellow_Dog						("/etc/yellowdog-release"),
	System_Release					("/etc/system-release");



	/**
	 * File paths that identify this constant, kept in the order given and wrapped read-only, so
	 * callers of getFiles cannot change the shared state of the enum constant.
	 */
	private final List<String> files;
	
	
	
	/**
	 * Copies the varargs into a fresh list before wrapping it, so the constant owns its own list
	 * rather than the array passed in.
	 */
	LinuxDistribution(final String ... fileNames) {
		List<String> tmp	= new ArrayList<String>(fileNames.length);
		for (String s : fileNames) tmp.add(s);
		this.files			= Collections.unmodifiableList(tmp);
	}



	public List<String> getFiles() {
		return this.files;
	}
	
	
}
