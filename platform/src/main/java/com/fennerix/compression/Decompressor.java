/*
 * The reading counterpart of Compressor; CompressorBuilder.getDecompressor gives the zstd
 * implementation.
 */
package com.fennerix.compression;

import java.io.IOException;
import java.io.InputStream;

public interface Decompressor {

	/** Wraps the stream so that reading from the result gives the uncompressed data. */
	InputStream getDecompressionInputStream(InputStream in) throws IOException;
}
