/*
 * NONE is the value that PlatformDescriptor.needsTarget treats as needing no target.
 */
package com.fennerix.discovery.cred;

/**
 * How a probe reaches its platform: the second token of a bundle's Probe-Platform header.
 */
public enum TransportType {
	NONE, ICMP, TCP, HTTP, HTTPS, SSH, SMB, LDAP, SQL, POWERSHELL
}
