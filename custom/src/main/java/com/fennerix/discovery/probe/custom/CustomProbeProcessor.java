/*
 * Base for turning a connector result into model data, with one subclass per result type chosen by
 * the factory. The helpers name each reported value prefix:column for the attribute handler. Later
 * they read the chosen values back through CustomAttributeReader and set them on a ManagedElement
 * as custom attributes. A SHA-256 hex helper is also provided.
 */
package com.fennerix.discovery.probe.custom;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.connector.comm.ConnectorResult;
import com.fennerix.discovery.connector.table.TableConnectorResult;
import com.fennerix.discovery.pat.AttributeType;
import com.fennerix.discovery.pat.ProbeAttribute;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.pat.ProbeAttributeTarget;
import com.fennerix.discovery.probe.custom.table.TableProbeProcessor;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public abstract class CustomProbeProcessor<R extends ConnectorResult> {
	private static transient Logger log = LoggerFactory.getLogger(CustomProbeProcessor.class);

	private final ProbeLogger probeLogger;
	private final ProbeAttributeHandler paHandler;

	public CustomProbeProcessor(ProbeLogger probeLogger, ProbeAttributeHandler paHandler) {
		this.paHandler = paHandler;
		this.probeLogger = probeLogger;
	}

	/**
	 * A table result gets a TableProbeProcessor that shares the given logger and handler; any
	 * other type gives null, so callers must check the return value.
	 */
	public static CustomProbeProcessor<?> toProcessor(ProbeLogger probeLogger,
			ProbeAttributeHandler paHandler, ConnectorResult connectorResult) {
		if (connectorResult instanceof TableConnectorResult)
			return new TableProbeProcessor(probeLogger, paHandler);
		return null;
	}

	public abstract void processResult(CachingModelInstanceImpl cmi, R connectorResult)
			throws CustomProbeException;

	public ProbeAttributeHandler getPaHandler() {
		return paHandler;
	}

	public ProbeLogger getProbeLogger() {
		return this.probeLogger;
	}

	/**
	 * Report the given attribute value as available to the paHandler.
	 * 
	 * @param pat
	 *            attribute target
	 * @param pathPrefix
	 *            probe name
	 * @param columnName
	 *            column name
	 * @param value
	 *            attribute value
	 */
	public void reportAvailableProbeAttributes(ProbeAttributeTarget pat, String pathPrefix, String columnName,
			Object value) {
		// Without a handler nothing is reported and no reader is built.
		if (paHandler == null)
			return;
		// The name takes the form prefix:column, the same shape that applyProbeAttributes and
		// getAttributeColumnName split on, so a value reported as Disks:Size is matched later as
		// column Size.
		paHandler.reportAvailableAttribute(pat, pathPrefix + ":" + columnName,
				new CustomAttributeReader(columnName, value), pathPrefix);
	}

	public List<ProbeAttribute> getProbeAttributes(ProbeAttributeTarget pat) {
		return paHandler.getProbeAttributesToRead(pat);
	}

	/**
	 * Apply the extra attributes
	 * 
	 * @param object
	 * @param instance
	 * @param extraAttribute
	 * @param pathPrefix
	 */
	public static void applyProbeAttributes(Object object, ManagedElement instance, ProbeAttribute extraAttribute,
			String pathPrefix) {
		if (extraAttribute != null) {
			try {
				String customAttributeName = extraAttribute.getCustomAttributeName();
				String attributeName = extraAttribute.getAttributeName();
				AttributeType attributeType = extraAttribute.getAttributeType();
				
				// Check if Attribute Name starts with path prefix
				final String[] attributeParts = new String(attributeName).split(":");
				// The name must split into exactly two parts with a case-insensitive prefix match:
				// with prefix disks, DISKS:Size passes as column Size, while a:b:c or a bare Size
				// are ignored silently.
				if (attributeParts.length != 2 || !attributeParts[0].equalsIgnoreCase(pathPrefix)) {
					return;
				}
				String columnName = attributeParts[1];

				// Only set the custom attribute if it isn't already set
				if (instance.getCustomAttribute(customAttributeName) == null) {

					// The reader converts the raw object to the requested attribute type and
					// yields null when it doesn't fit, so values that can't be converted are never
					// set.
					CustomAttributeReader car = new CustomAttributeReader(columnName, object);
					Object value = car.readAttribute(attributeType);
					if (value != null) {
						int length;
						// A value whose text is 8192 characters or longer is dropped with a
						// warning instead of being stored.
						if ((length = value.toString().length()) < 8192) {
							instance.setCustomAttribute(customAttributeName, value);
						} else { // skipping
							log.warn("Skipping probe attribute " + extraAttribute + " due to length = " + length);
						}
					}
				} else {
					log.warn("Custom attribute '" + customAttributeName
							+ "' already set. Ignoring probe attribute + " + extraAttribute);
				}
			} catch (Exception e) {
				// Failures are logged and not rethrown, so callers never see an exception from
				// this method.
				log.error("Failed to process extra probe attribute: " + extraAttribute, e);
			}
		}
	}

	/**
	 * Runs the same prefix:column check as applyProbeAttributes and returns the column part, or
	 * null when the name doesn't match.
	 */
	public static String getAttributeColumnName(String attributeName, String pathPrefix) {
		// Check if Attribute Name starts with path prefix
		final String[] attributeParts = new String(attributeName).split(":");
		if (attributeParts.length == 2 && attributeParts[0].equalsIgnoreCase(pathPrefix)) {
			return attributeParts[1];
		}
		return null;
	}

	/**
	 * Apply SHA-256 hash to input bytes and return hex output string.
	 * 
	 * @param bytes
	 *            source bytes
	 * @return resulting hex of input bytes
	 * @throws NoSuchAlgorithmException
	 */
	protected String sha256(byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest sha256 = MessageDigest.getInstance("SHA256");
		byte[] d = sha256.digest(bytes);

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < d.length; i++) {
			// Adding 0x100 and then dropping the first hex digit zero-pads each byte to two
			// digits: 0x0a becomes 266, which is hex 10a, which becomes 0a.
			sb.append(Integer.toString((d[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
}
