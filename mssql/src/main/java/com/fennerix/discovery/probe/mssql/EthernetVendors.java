package com.fennerix.discovery.probe.mssql;

import com.fennerix.location.Area;
import com.fennerix.location.Locations;
import com.fennerix.vfs.IFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.FrameworkUtil;

/**
 * 
 * Checks whether a MAC address prefix belongs to a known vendor.
 * 
 * The known vendor prefixes are read from the data file
 * <code>ethernetvendors.txt</code> in the bundle's data folder. Each line of
 * the file must contain the first three octets of a MAC address, in Hex. We
 * only ever look at those 3 octets.
 * 
 */
public class EthernetVendors {

	/**
	 * Filled once on first use. If reading fails, it stays as loaded so far, possibly empty, and
	 * is never reloaded.
	 */
	private static Set<String> vendorPrefixes = null;

	/**
	 * Determines whether the given MAC address prefix is registered to any MAC
	 * address vendor. If the supplied mac is <code>null</code>, the method
	 * returns <code>false</code>.
	 * 
	 * <p>
	 * If the supplied mac is <code>"BAC011123344"</code>, the method looks in
	 * <code>ethernetvendors.txt</code> to see whether <code>"BAC011"</code> is
	 * registered to a company.
	 * </p>
	 * 
	 * <p>
	 * If the supplied MAC is <code> "BA-C0-11-12-33-44" </code> or
	 *   <code>"BA:C0:11:12:33:44"</code>, the method strips away the colons, minus
	 * and everything that is not a hexadecimal digit. The remainder is then
	 * considered and validated as if a proper MAC was supplied as described above.
	 * </p>
	 * 
	 * @param mac
	 *            a MAC address.
	 * @return <code>true</code> if the supplied MAC address prefix is
	 *         registered to a company.
	 */
	public static synchronized boolean isRegisteredToVendor(String mac) {
	
		if(mac == null) {
			return false;
		}
		
		// The method is synchronized, so only one thread ever performs this load.
		if (vendorPrefixes == null) {
			vendorPrefixes = new HashSet<String>();
			IFile macsFile = Locations
					.getDataFolder(
							FrameworkUtil.getBundle(EthernetVendors.class)
									.getBundleContext(), Area.BUNDLE,
							null, null).getFile("ethernetvendors.txt");

			InputStream macsStream = null;
			try {
				macsStream = macsFile.read();
				BufferedReader buff = new BufferedReader(
						new InputStreamReader(macsStream));
				String line = null;
				while ((line = buff.readLine()) != null) {
					line = line.trim();
					// Only lines of exactly six characters after trimming are kept, uppercased.
					// They are not checked for hex digits.
					if (line.length() == 6) {
						vendorPrefixes.add(line.toUpperCase());
				
					}
				}
			} catch (Exception e) {
			} finally {
				if (macsStream != null) {
					try {
						macsStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		// Uppercasing first keeps lowercase hex digits through the filter. For example,
		// "ba:c0:11:12:33:44" becomes "BAC011123344", and the prefix is "BAC011".
		mac = mac.toUpperCase();
		mac = mac.replaceAll("[^A-F0-9]+", "");
	
		// Fewer than six hex digits cannot form a prefix.
		if(mac.length() < 6) {
			return false;
		}
		mac = mac.substring(0, 6);
		
		return vendorPrefixes.contains(mac);
	}

}
