package com.fennerix.util.xml;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.basic.StringConverter;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Writes objects of any class to XML and reads them back, field by field, in UTF-8. Classes are
 * loaded through the given class loader. Every type may be read: the XML is this program's own.
 */
public class XmlUtil {

	private static final Logger log = LoggerFactory.getLogger(XmlUtil.class);

	private final XStream xstream;

	public XmlUtil(ClassLoader classLoader) {
		xstream = new XStream();
		// Class names found in the XML are resolved through this loader.
		xstream.setClassLoader(classLoader);
		xstream.addPermission(AnyTypePermission.ANY);
	}

	/** Read strings are interned, so equal strings share one instance. */
	public void useInterning() {
		// Registered after construction, this converter takes precedence over XStream's built-in
		// String converter.
		xstream.registerConverter(new StringConverter() {
			@Override
			public Object fromString(String str) {
				return str.intern();
			}
		});
	}

	/** Reads elements named className as cls. */
	public void setAlias(String className, Class<?> cls) {
		// The alias also applies when writing, so instances of cls are written as elements named
		// className.
		xstream.alias(className, cls);
	}

	/** Writes the object; the stream is flushed but left open. */
	public void writeToStream(Object obj, OutputStream out) throws IOException {
		final Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
		try {
			xstream.toXML(obj, writer);
		} catch (XStreamException e) {
			throw new IOException("Failed to write " + (obj != null ? obj.getClass().getName() : "null") + " as XML", e);
		}
		// The writer buffers encoded bytes, so without this flush part of the XML could stay
		// unwritten. The writer is not closed, because that would close out as well.
		writer.flush();
	}

	/** Reads one object of the given type; the stream is left open. */
	public <T> T readFromStream(Class<T> type, InputStream in) throws IOException {
		final Object obj;
		try {
			obj = xstream.fromXML(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (XStreamException e) {
			throw new IOException("Failed to read " + type.getName() + " from XML", e);
		}
		// A null result passes this check and is returned as null. A different type gives, for
		// example, "Expected java.lang.String in XML but read java.lang.Integer".
		if (obj != null && !type.isInstance(obj))
			throw new IOException("Expected " + type.getName() + " in XML but read " + obj.getClass().getName());
		return type.cast(obj);
	}

	/** Same as {@link #readFromStream(Class, InputStream)}. */
	public <T> T read(Class<T> type, InputStream in) throws IOException {
		return readFromStream(type, in);
	}

	/** Parses XML text into a DOM document; null when the text is empty or not well-formed XML. */
	public static Document toDocument(String xml) {
		if (xml == null || xml.isBlank())
			return null;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Secure processing makes the JDK parser enforce its processing limits while it reads
			// the text.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			final DocumentBuilder builder = factory.newDocumentBuilder();
			// Report errors only through the exception, not on the console.
			builder.setErrorHandler(new DefaultHandler());
			// Malformed text makes DefaultHandler.fatalError throw a SAXException, which the catch
			// below handles.
			return builder.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Any failure, including a parser that rejects one of the settings above, is logged at
			// debug level and gives null.
			log.debug("Failed to parse XML: " + e);
			return null;
		}
	}
}
