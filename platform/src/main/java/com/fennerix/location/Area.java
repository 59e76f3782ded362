package com.fennerix.location;

/** Where data is kept. */
public enum Area {
	/** The calling bundle's own data area. */
	BUNDLE
}
