/*
 * Adds nothing to HttpConnectorCache; it gives the probe its own cache class to load and save.
 */
package com.fennerix.discovery.probe.nutanix;

import com.fennerix.discovery.connector.http.cache.HttpConnectorCache;

public class NutanixCache extends HttpConnectorCache {
	
}
