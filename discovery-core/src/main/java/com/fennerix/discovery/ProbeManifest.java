/*
 * Turns a probe manifest into a PlatformDescriptor: getPlatform loads a properties file, takes the
 * Probe-Platform entry and hands it to parsePlatformString. The parser reads the probe class and
 * transport from the first two comma-separated fields, then an optional semicolon list of
 * credential class names and an optional semicolon list of options. Credential names are resolved
 * as classes in Credential's package, and each option becomes an OptionDef through OptionDef.byId.
 */
package com.fennerix.discovery;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.PlatformDescriptor;
import com.fennerix.discovery.cred.TransportType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

public class ProbeManifest {
	/**
	 * Syntax:
	 * [probe-class] <comma> [target-transport]
	 * <comma> [ semicolon-separated-list-of-credentials ]
	 * <comma> [ option-key=option-value ; option-key=option-value ; ... ]
	 * <br>
	 * Options values may be enclosed in quotes.
	 */
	public static final String HEADER_PLATFORM = "Probe-Platform";
	public static final String HEADER_TIMEOUT = "Probe-Timeout";

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static PlatformDescriptor parsePlatformString(String platformStr) {
		PlatformStringTokenizer tokenizer = new PlatformStringTokenizer(platformStr, ",");
		// The first two fields are read unconditionally; only the credential and option fields are
		// guarded by hasMoreTokens.
		String probeClass = tokenizer.nextToken().trim();
		TransportType probeTransport = TransportType.valueOf(tokenizer.nextToken().trim());
		// Required credentials:
		List<Class<? extends Credential>> requiredCredentials = new ArrayList<>();
		if (tokenizer.hasMoreTokens()) {
			String credentialsList = tokenizer.nextToken().trim();
			StringTokenizer credTokenizer = new StringTokenizer(credentialsList, ";");
			while (credTokenizer.hasMoreTokens()) {
				// Tokens are not trimmed, so in "A; B" the second name is " B" and the class
				// lookup fails.
				String credentialName = credTokenizer.nextToken();
				// A bare name such as Foo is looked up as com.fennerix.discovery.cred.Foo through
				// Credential's class loader; any miss aborts the whole parse with a
				// RuntimeException.
				String fqCredentialName = Credential.class.getPackage().getName() + "." + credentialName;
				try {
					requiredCredentials.add(
							(Class<? extends Credential>) Credential.class.getClassLoader()
							.loadClass(fqCredentialName));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Unknown credentials type: "
							+ credentialName
							+ " (looked for: " + fqCredentialName + ")");
				}
			}
		}

		// Probe options:
		Set<OptionDef> options = new LinkedHashSet<>();
		// Options keep their written order in the LinkedHashSet; an entry equal to an earlier one,
		// by OptionDef's equality, is not added again.
		if (tokenizer.hasMoreTokens()) {
			String optionsList = tokenizer.nextToken().trim();
			StringTokenizer optionsTokenizer = new StringTokenizer(optionsList, ";");
			while (optionsTokenizer.hasMoreTokens()) {
				String optionKeyValue = optionsTokenizer.nextToken();
				int keyValSeparator = optionKeyValue.indexOf('=');
				OptionDef option;
				// Without '=' the whole entry text, e.g. verbose, is the id passed to byId, and
				// option() is called on the returned definition.
				if (keyValSeparator < 0) { // Boolean option
					option = OptionDef.byId(optionKeyValue);
					option.option();
				} else {
					// Only one leading and one trailing double quote are stripped, so "x" becomes
					// x while any inner quote is kept.
					String valueStr = optionKeyValue.substring(keyValSeparator + 1)
							// Remove leading / trailing quotes:
							.replaceAll("^\"", "")
							.replaceAll("\"$", "");
					// Any value containing null in any letter case, such as NULL or "null", yields
					// newDefault(null) instead of being parsed from text.
					if (valueStr.toLowerCase().contains("null")) {
						option = OptionDef.byId(optionKeyValue.substring(0, keyValSeparator)).newDefault(null);
					} else {
						option = OptionDef.byId(optionKeyValue.substring(0, keyValSeparator))
								.newDefaultFromString(valueStr);
					}
				}
				options.add(option);
			}
		}

		return new PlatformDescriptor(probeClass, probeTransport, requiredCredentials, options);
	}

	@Deprecated
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static PlatformDescriptor parsePlatformStringOld(String platformStr) {
		// This variant splits on every comma with a plain StringTokenizer, so a comma inside a
		// quoted option value starts a new field; the remaining steps match parsePlatformString.
		StringTokenizer tokenizer = new StringTokenizer(platformStr, ",");
		String probeClass = tokenizer.nextToken().trim();
		TransportType probeTransport = TransportType.valueOf(tokenizer.nextToken().trim());
		// Required credentials:
		List<Class<? extends Credential>> requiredCredentials = new ArrayList<>();
		if (tokenizer.hasMoreTokens()) {
			String credentialsList = tokenizer.nextToken().trim();
			StringTokenizer credTokenizer = new StringTokenizer(credentialsList, ";");
			while (credTokenizer.hasMoreTokens()) {
				String credentialName = credTokenizer.nextToken();
				String fqCredentialName = Credential.class.getPackage().getName() + "." + credentialName;
				try {
					requiredCredentials.add(
							(Class<? extends Credential>) Credential.class.getClassLoader()
							.loadClass(fqCredentialName));
				} catch (ClassNotFoundException e) {
					throw new RuntimeException("Unknown credentials type: "
							+ credentialName
							+ " (looked for: " + fqCredentialName + ")");
				}
			}
		}

		// Probe options:
		Set<OptionDef> options = new LinkedHashSet<>();
		if (tokenizer.hasMoreTokens()) {
			String optionsList = tokenizer.nextToken().trim();
			StringTokenizer optionsTokenizer = new StringTokenizer(optionsList, ";");
			while (optionsTokenizer.hasMoreTokens()) {
				String optionKeyValue = optionsTokenizer.nextToken();
				int keyValSeparator = optionKeyValue.indexOf('=');
				OptionDef option;
				if (keyValSeparator < 0) { // Boolean option
					option = OptionDef.byId(optionKeyValue);
					option.option();
				} else {
					String valueStr = optionKeyValue.substring(keyValSeparator + 1)
							// Remove leading / trailing quotes:
							.replaceAll("^\"", "")
							.replaceAll("\"$", "");
					if (valueStr.toLowerCase().contains("null")) {
						option = OptionDef.byId(optionKeyValue.substring(0, keyValSeparator)).newDefault(null);
					} else {
						option = OptionDef.byId(optionKeyValue.substring(0, keyValSeparator))
								.newDefaultFromString(valueStr);
					}
				}
				options.add(option);
			}
		}

		return new PlatformDescriptor(probeClass, probeTransport, requiredCredentials, options);
	}

	public static PlatformDescriptor getPlatform(File manifestFile) throws IOException {
		// Only a regular file is accepted; a directory or missing path raises
		// FileNotFoundException before any stream is opened.
		if (!manifestFile.isFile()) {
			throw new FileNotFoundException("Could not find manifest file: " + manifestFile);
		}
		Properties manifestProperties = new Properties();
		FileInputStream fis = new FileInputStream(manifestFile);

		// The finally block closes the stream even when load throws on malformed input.
		try {
			manifestProperties.load(fis);
		} finally {
			fis.close();
		}
		String platformStr = manifestProperties.getProperty(HEADER_PLATFORM);
		// A manifest without the Probe-Platform key is rejected with a RuntimeException naming the
		// file.
		if (platformStr == null) {
			throw new RuntimeException("Missing '" + HEADER_PLATFORM + "' in manifest file: " + manifestFile);
		}
		return parsePlatformString(platformStr);
	}

}
