package com.fennerix.discovery.connector.comm;

public enum HttpMethod {
	GET, POST
}
