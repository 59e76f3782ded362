/*
 * Asks the service on UDP port 1434 of a host which TCP ports its database instances listen on.
 * request opens a socket, sends a one-byte query, reads a single reply within the timeout and
 * parses its text into a list of ports. The socket is closed in finally, even when sending,
 * receiving or parsing fails.
 */
package com.fennerix.discovery.probe.sccm;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MSSQLServerBrowser {
	static final int DEFAULT_PORT = 1434;
	static final int TIMEOUT = 2000;
	
	static byte SRV_RESP = 0x05;
	
	protected static transient Logger log = LoggerFactory.getLogger(MSSQLServerBrowser.class);
	private final InetAddress host;
	
	public MSSQLServerBrowser(InetAddress host) {
		this.host = host;
	}
	
	/**
	 * If no reply arrives within 2000 ms, receive throws SocketTimeoutException, which is an
	 * IOException.
	 */
	public List<Integer> request() throws IOException {
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(TIMEOUT);
			sendRequest(socket);
			String response = recvResponse(socket);
			log.debug("Response: " + response);
			return parseResponse(response);
		} finally {
			socket.close();
		}
	}

	private void sendRequest(DatagramSocket socket) throws IOException {
		byte[] request = new byte[] {0x03};							// CLNT_UCAST_EX
		socket.send(new DatagramPacket(request, request.length, host, DEFAULT_PORT));
	}

	/**
	 * The reply must start with 0x05 followed by a two-byte little-endian length. Only that many
	 * bytes after the three-byte header become the string, decoded with the platform default
	 * charset.
	 */
	private String recvResponse(DatagramSocket socket) throws IOException {
		byte[] buf = new byte[5000];
		socket.receive(new DatagramPacket(buf, buf.length));

		if (buf[0] != SRV_RESP) {
			throw new IOException("Unexpected response header value: " + buf[0]);
		}
		int len = littleEndian(buf, 1);
		if (len > buf.length-3) {
			throw new IOException("Invalid length value in response header: " + len);
		}
		return new String(Arrays.copyOfRange(buf, 3, 3+len));
	}
	
	/**
	 * Instances are separated by ';;' and consist of key;value pairs. An instance without a tcp
	 * value is counted as port 1433, one without an InstanceName is skipped, and an unparseable
	 * port is logged and left out.
	 */
	private List<Integer> parseResponse(String response) throws IOException {
		List<Integer> ports = new ArrayList<Integer>();
		for (String instance : response.split(";;")) {
			String name = getValue(instance, "InstanceName");
			String port = getValue(instance, "tcp");
			if (port == null) {
				port = "1433";
			}
			
			if (name == null || port == null) {
				log.debug("Skipped instance because name or tcp-port is null: " + instance);
				continue;
			}
			
			try {
				ports.add(Integer.parseInt(port));
			} catch (NumberFormatException nfe) {
				log.warn("Failed to parse port number: '" + port + "'");
			}
		}
		return ports;
	}
	
	/**
	 * The low byte comes first, so the bytes 0x10, 0x01 give 16 + 256 = 272.
	 */
	private int littleEndian(byte[] buf, int n) {
		return (buf[n] & 0xFF) + ((buf[n+1] & 0xFF) << 8);
	}
	
	/**
	 * For 'InstanceName;A;tcp;1500', the key tcp is found at index 15, so the value starts at 19
	 * and, with no later ';', runs to the end, giving '1500'.
	 */
	private String getValue(String src, String key) {
		int p;			// key position
		int v0, v1;		// value start, end position
		
		p = src.indexOf(key + ";");
		if (p < 0) return null;
		v0 = p + key.length() + 1;
		v1 = src.indexOf(';', v0);
		if (v1 < 0) v1 = src.length();
		return src.substring(v0, v1);
	}
	
}
