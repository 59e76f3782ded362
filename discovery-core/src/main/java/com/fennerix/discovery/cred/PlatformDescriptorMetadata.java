package com.fennerix.discovery.cred;

/**
 * Descriptive data about a supported platform.
 */
public class PlatformDescriptorMetadata {
}
