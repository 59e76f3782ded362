/*
 * Four severity levels, declared from least to most severe.
 */
package com.fennerix.logging;

/** Log levels, lowest first. */
public enum Level {
	DEBUG, INFO, WARN, ERROR
}
