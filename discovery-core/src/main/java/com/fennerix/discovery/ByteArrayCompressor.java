/*
 * Gzip-compresses and inflates byte arrays. compress refuses small inputs by throwing
 * NotCompressedException, so callers keep those raw. All other failures are wrapped in
 * CompressionError.
 */
package com.fennerix.discovery;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class ByteArrayCompressor {
	
	public static int MIN_UNCOMPRESSED_SIZE = 25600;
	public static int MAX_BUF_SIZE = 131072;
	
	public byte[] compress(byte[] data) throws NotCompressedException, CompressionError {
		// With the default threshold, any input below 25600 bytes, or null, is rejected rather
		// than compressed.
		if (data == null || data.length < MIN_UNCOMPRESSED_SIZE) throw new NotCompressedException("Data not compressed");
		try {
			// The initial buffer is a quarter of the input, capped at MAX_BUF_SIZE. For example,
			// 100000 bytes starts at 25000.
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(data.length / 4, MAX_BUF_SIZE));
					GZIPOutputStream gzout = new GZIPOutputStream(baos)) {
				
				gzout.write(data);
				// Closing first writes the gzip trailer, so toByteArray returns a complete stream.
				gzout.close();
				
				return baos.toByteArray();
			}
		}
		catch (Exception e) {
			throw new CompressionError("Failed to compress data", e);
		}
	}
	
	public byte[] decompress(byte[] data) throws CompressionError {
		// Null input gives null instead of an error.
		if (data == null) return null;
		try {
			try (GZIPInputStream gzin = new GZIPInputStream(new ByteArrayInputStream(data));
					ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 2)) {
			
				byte[] buf = new byte[32768];				
				int len = 0;
				while ((len = gzin.read(buf)) >= 0) {
					baos.write(buf, 0, len);
				}
				
				baos.flush();
				return baos.toByteArray();
			}
		}
		catch (Exception e) {
			throw new CompressionError("Failed to decompress data", e);
		}
	}
	
	public InputStream decompressToStream(byte[] data) throws CompressionError {
		try {
			// Null becomes an empty array. Because the GZIPInputStream constructor reads the
			// header, empty input fails here as a CompressionError.
			return new GZIPInputStream(new ByteArrayInputStream(data != null ? data : new byte [0]));
		}
		catch (Exception e) {
			throw new CompressionError("Failed to decompress data", e);
		}
	}
	
}
