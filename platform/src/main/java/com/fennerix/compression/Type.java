/*
 * Formats for which CompressorBuilder can build streams; ZSTD is the only one.
 */
package com.fennerix.compression;

/** Compression formats. */
public enum Type {
	ZSTD
}
