/*
 * Identifies the target's operating system and records it in the context as the main
 * operating-system element. The generic sub-translator asks uname -o whether the system is Linux.
 * If so, it finds the distribution from the names of release and version files under /etc;
 * otherwise it matches uname -a output against known Unix flavours and reads the version from
 * uname -v. A separate sub-translator registered for HP-UX relies on uname -a alone. Both build
 * the instance ID from the OS class name, the target address and the detected name, and attach the
 * kernel release from uname -r when one comes back.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Translator used to collect information about various Unix flavours.
 */
public class MultiOSTranslator extends MultiTranslator {
	
	public MultiOSTranslator() {
		super(new GenericOSTranslator());

		addTranslator(new HPOSTranslator(), Flavour.HPUX);
	}


	/**
	 * Returns the first distribution in LinuxDistribution declaration order, not listing order,
	 * that names one of the listed paths exactly; entries not starting with /etc/ are skipped, and
	 * null input or no match gives null.
	 */
	private static LinuxDistribution getDistribution(final List<String> rs) {
		if (rs == null) {
			return null;
		}
		
		for (LinuxDistribution dist : LinuxDistribution.values()) {
			for (String f : rs) {
				if (f != null && f.startsWith("/etc/")) {
					if (dist.getFiles().contains(f)) {
						return dist;
					}
				}
			}
		}
		
		return null;
	}



	/**
	 * Substring test against each flavour's strings, with flavours tried in declaration order, so
	 * the first flavour with any of its strings found anywhere in the text wins; null text or no
	 * match gives null.
	 */
	private static UnixFlavor getFlavor(final String data) {
		if (data == null) {
			return null;
		}

		for (UnixFlavor flavor : UnixFlavor.values()) {
			for (String s : flavor.getStrings()) {
				if (data.contains(s)) {
					return flavor;
				}
			}
		}

		return null;
	}
	
	
	private static class HPOSTranslator extends AbstractTranslator {
		private CommandLine cmdUnameOSDescription = addCommandLine("uname", "-a");

		@Override
		protected void doRun(final Shell shell, final TranslateContext ctx) {
			// Nothing is recorded without a main computer system.
			if (TranslatorUtil.getMainComputerSystem(ctx) == null) {
				return;
			}
			
			String osDesc = execOneLine(shell, cmdUnameOSDescription);
			UnixFlavor os = getFlavor(osDesc);
			if (os != null) {
				OperatingSystem osSys = TranslatorUtil.getMainOperatingSystem(ctx);
				// The ID has the form '<class simple name>.<target address>.<flavour name>'.
				osSys.setInstanceID(osSys.getClass().getSimpleName() + "." + ctx.getTarget().getAddress() + "." + os.name());
				osSys.setName(os.name());
				osSys.setCaption(os.name());
				osSys.setDescription(osDesc);				

				String kernelVersion = execOneLine(shell, new CommandLine("uname", "-r"), false);
				if (kernelVersion != null && !kernelVersion.trim().isEmpty()) {
					osSys.setCustomAttribute("kernelVersion", kernelVersion);
				}

				ctx.setElement(osSys, "main");
			}
		}
	}

	
	/**
	 * Translator used to collect general information about various Unix
	 * flavours.
	 */
	private static class GenericOSTranslator extends AbstractTranslator {

		CommandLine cmdUnameOS = addCommandLine("uname", "-o");
		CommandLine cmdUnameOSVersion = addCommandLine("uname", "-v");
		CommandLine cmdUnameOSDescription = addCommandLine("uname", "-a");
		/**
		 * Directory listings whose entries are matched against LinuxDistribution; the _ver listing
		 * is tried first and the -rel listing only if that finds nothing.
		 */
		CommandLine cmdListRelFiles = addCommandLine("ls", "-1 /etc/*-rel*");
		CommandLine cmdListVerFiles = addCommandLine("ls", "-1 /etc/*_ver*");
		CommandLine cmdSystemDate = addCommandLine("date", "+\"%Y-%m-%d %H:%M:%S %Z\"");
		
		@Override
		protected void doRun(final Shell shell, final TranslateContext ctx) {
			OperatingSystem osSys = null;

			String rs = execOneLine(shell, cmdUnameOS, false);
			// Read up front for both branches; a null here lets the macOS case below take the
			// version from the uname -a text instead.
			String kernelVersion = execOneLine(shell, new CommandLine("uname", "-r"), false);
			if (rs != null && rs.contains("Linux")) {
				LinuxDistribution dist = null;
				// Any failure while listing or matching is swallowed so the next listing is still
				// tried; if both fail, dist stays null.
				try {
					dist = getDistribution(exec(shell, cmdListVerFiles));
				} catch (Exception ex) {
					// ignore
				}
				if (dist == null) {
					// if not found then look in rel files
					try {
						dist = getDistribution(exec(shell, cmdListRelFiles));
					} catch (Exception ex) {
						// ignore
					}
				}
				// Without a recognised distribution, a Linux target gets no operating-system
				// element from this run.
				if (dist != null) {
					osSys = TranslatorUtil.getMainOperatingSystem(ctx);
					// The ID ends with the distribution constant name, and DistUtil is then given
					// the shell, this translator, the distribution and the uname -a text to fill
					// in the remaining attributes.
					osSys.setInstanceID(osSys.getClass().getSimpleName() + "." + ctx.getTarget().getAddress() + "." + dist.name());

					DistUtil.populateOsInformation(shell, this, dist, execOneLine(shell, new CommandLine("uname", "-a"), false), osSys);

					if (kernelVersion != null && !kernelVersion.trim().isEmpty()) {
						osSys.setCustomAttribute("kernelVersion", kernelVersion);
					}
				}

			} else {
				rs = execOneLine(shell, cmdUnameOSDescription);
				UnixFlavor os = getFlavor(rs);
				if (os != null) {
					osSys = TranslatorUtil.getMainOperatingSystem(ctx);
					osSys.setInstanceID(osSys.getClass().getSimpleName() + "." + ctx.getTarget().getAddress() + "." + os.name());
					osSys.setName(os.name());
					osSys.setCaption(os.name());
									
					String version = "";
					// Non-empty uname -v lines are joined with ', ': lines 'A', '' and 'B' give
					// 'A, B, ', which is trimmed to 'A, B' below.
					for (String s : exec(shell, cmdUnameOSVersion, false)) {
						if (!s.isEmpty()) {
							version += s + ", ";
						}
					}
					// trim the trailing ", "
					version = version.replaceAll(", $", "");
					if (!version.trim().isEmpty()) {
						osSys.setVersion(version.trim());
					}
					
					// MacOS X
					if (kernelVersion == null &&
					     os == UnixFlavor.MacOS && 
					     rs != null)
					{
						// Only reached when uname -r gave nothing; takes the text between 'Darwin
						// Kernel Version ' and the next colon, so '... Darwin Kernel Version
						// 19.6.0: Thu ...' yields '19.6.0'.
						Pattern kernPattern = Pattern.compile(".*Darwin Kernel Version ([^:]+):.*", Pattern.CASE_INSENSITIVE);
						Matcher m = kernPattern.matcher(rs);
						if (m.matches()) {
							kernelVersion = m.group(1);
						}
					}
										
					if (kernelVersion != null && !kernelVersion.trim().isEmpty()) {
						osSys.setCustomAttribute("kernelVersion", kernelVersion);
					}
				}
			}

			if (osSys != null) {
				// Any ID set above is kept; only an absent or empty one is replaced by
				// '<class>.<address>', without a name suffix.
				if (osSys.getInstanceID() == null || osSys.getInstanceID().isEmpty()) {
					osSys.setInstanceID(osSys.getClass().getSimpleName() + "." + ctx.getTarget().getAddress());
				}
				ctx.setElement(osSys, "main");
				
				// Add 'uname -a' system info
				String osDesc = execOneLine(shell, cmdUnameOSDescription, false);
				// uname -a becomes the description only when none is set, so a description set
				// earlier in this run is kept.
				if (osDesc != null && !osDesc.isEmpty() && osSys.getDescription() == null) {
					osSys.setDescription(osDesc);
				}
			}
		}
	}

}
