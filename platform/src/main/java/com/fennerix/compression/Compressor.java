/*
 * Hides a compression format behind one method that wraps an output stream; CompressorBuilder
 * supplies the implementations.
 */
package com.fennerix.compression;

import java.io.IOException;
import java.io.OutputStream;

public interface Compressor {

	/**
	 * Wraps the stream so that what is written to the result arrives compressed; closing the result
	 * closes the wrapped stream. sizeHint is the expected uncompressed size, or -1 when unknown.
	 */
	OutputStream getCompressionOutputStream(OutputStream out, long sizeHint) throws IOException;
}
