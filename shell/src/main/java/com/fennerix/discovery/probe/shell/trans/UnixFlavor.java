/*
 * Defines the Unix operating system flavors, each holding a read-only list of the label strings
 * given to its constructor. Most flavors carry one label, while MacOS also carries a second
 * string.
 */
package com.fennerix.discovery.probe.shell.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public enum UnixFlavor {
	AIX("AIX"),
	BSD("BSD/OS"),
	CLIX("CLIX"),
	Tru64Unix("Tru64 Unix"),
	DYNIX("DYNIX"),
	EsixUnix("Esix Unix"),
	FreeBSD("FreeBSD"),
	GNUHerd("GNU Herd"),
	HALSPARC64("HAL SPARC64/OS"),
	HPUX("HP-UX"),
	Irix("Irix"),
	MacOS("MacOS", "root:xnu"),
	NetBSD("NetBSD"), 
	NonStopUX("NonStop-UX"), 
	LynxOS("LynxOS"), 
	OpenBSD("OpenBSD"),
	OpenLinux("OpenLinux"), 
	Openstep("Openstep"), 
	ReliantUnix("Reliant Unix"), 
	SCOUnix("SCO Unix"),
	Solaris("Solaris"),
	SuSE("SuSE"), 
	UNICOS("UNICOS"), 
	UTS("UTS");
	
	private final List<String> strings;
	
	private UnixFlavor(String... strings) {
		List<String> list = new ArrayList<>(strings.length);
		for(String s : strings) list.add(s);
		// The varargs are copied into a new list and wrapped read-only, so callers of getStrings
		// cannot change the list shared by the constant.
		this.strings = Collections.unmodifiableList(list);
	}
	
	public List<String> getStrings() {
		return strings;
	}
}
