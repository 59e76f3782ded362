/*
 * Levels that CompressorBuilder maps to format-specific settings; NORMAL is the only one.
 */
package com.fennerix.compression;

/** Compression levels. */
public enum Level {
	NORMAL
}
