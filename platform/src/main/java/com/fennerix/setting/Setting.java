/*
 * Holds a key, a value type and a declared default. getDefaultValue defers to ProgramSettings, so
 * a bundled property takes precedence over the declared default, which only getDeclaredDefault
 * returns directly.
 */
package com.fennerix.setting;

/**
 * One program setting: its key in the settings file (and as a system property), its value type
 * and the value used when neither the file nor a system property gives one.
 */
public class Setting<T> {

	private final String key;
	private final Class<T> type;
	private final T defaultValue;

	public Setting(String key, Class<T> type, T defaultValue) {
		this.key = key;
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String getKey() {
		return key;
	}

	public Class<T> getType() {
		return type;
	}

	/** The value shipped in discovery.properties, or the declared default if the file lacks the key. */
	public T getDefaultValue() {
		return ProgramSettings.shippedValue(this);
	}

	/**
	 * Package-private, so only ProgramSettings sees the raw declared value behind the bundled one.
	 */
	T getDeclaredDefault() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return key;
	}
}
