/*
 * Maps a Type and a Level to Compressor and Decompressor implementations, built as lambdas over
 * the zstd-jni streams. Only ZSTD and NORMAL are known; any other value throws
 * IllegalArgumentException, and a null value throws NullPointerException from the switch.
 */
package com.fennerix.compression;

import com.github.luben.zstd.ZstdInputStream;
import com.github.luben.zstd.ZstdOutputStream;

public final class CompressorBuilder {

	/** zstd's own default level */
	private static final int ZSTD_LEVEL_NORMAL = 3;

	private CompressorBuilder() {
	}

	public static Compressor getCompressor(Type type, Level level) {
		switch (type) {
		case ZSTD:
			// The level is resolved before the lambda is built, so an unsupported level fails in
			// getCompressor rather than when a stream is opened.
			final int zstdLevel = zstdLevel(level);
			// zstd streams need no size in advance, so the hint is not used.
			return (out, sizeHint) -> new ZstdOutputStream(out, zstdLevel);
		default:
			throw new IllegalArgumentException("Unsupported compression type " + type);
		}
	}

	public static Decompressor getDecompressor(Type type) {
		switch (type) {
		case ZSTD:
			return in -> new ZstdInputStream(in);
		default:
			throw new IllegalArgumentException("Unsupported compression type " + type);
		}
	}

	private static int zstdLevel(Level level) {
		switch (level) {
		case NORMAL:
			return ZSTD_LEVEL_NORMAL;
		default:
			throw new IllegalArgumentException("Unsupported compression level " + level);
		}
	}
}
