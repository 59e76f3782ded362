/*
 * Stores an object as gzip-compressed XML. The constructor serialises it through the given
 * XmlUtil, and getResults inflates and parses it back. The object is read as Object.class and cast
 * to T without a check, so a type mismatch surfaces only where the result is used.
 */
package com.fennerix.discovery;

import com.fennerix.util.xml.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CompressedResults<T> {
	
	private final byte[] compressed;
	
	
	public CompressedResults(XmlUtil xmu, T obj) throws CompressionError {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(65535);
				GZIPOutputStream gzout = new GZIPOutputStream(baos)) {
			
			xmu.writeToStream(obj, gzout);
			// Closing writes the gzip trailer before the bytes are captured.
			gzout.close();
			compressed = baos.toByteArray();
		}
		catch (IOException e) {
			throw new CompressionError("Failed to compress results", e);
		} 
	}


	public T getResults(XmlUtil xmu) throws CompressionError {
		try (GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
			return (T) xmu.readFromStream(Object.class, gzin);
		}
		catch (IOException e) {
			throw new CompressionError("Failed to decompress results", e);
		}
	}
	
}
