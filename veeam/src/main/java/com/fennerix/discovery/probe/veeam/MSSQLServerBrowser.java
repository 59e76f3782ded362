package com.fennerix.discovery.probe.veeam;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements a minimal client for the SQL Server Resolution Protocol (SSRP). <br>
 * This protocol is used by SQL Server Browser Service, and is exposed when the "Discover 
 * Instances" option is chosen in Microsoft SQL Server Management Studio's connection dialog.
 *
 */
public class MSSQLServerBrowser {
	/**
	 * UDP port the SQL Server Browser service answers SSRP requests on.
	 */
	static final int DEFAULT_PORT = 1434; 
	/**
	 * Receive timeout in milliseconds; a host that stays silent makes request throw
	 * SocketTimeoutException after this.
	 */
	static final int TIMEOUT = 2000; //TODO timeout duration might need fine tuning
	
	/**
	 * First byte every reply must carry; recvResponse rejects anything else.
	 */
	static byte
		SRV_RESP 			= 0x05;
	
	private final InetAddress host;
	private static final Logger log = LoggerFactory.getLogger(MSSQLServerBrowser.class);
	
	/**
	 * Constructor that saves the address of the host 
	 * that this MSSQLServerBrowser shall query.
	 * 
	 * @param host
	 */
	public MSSQLServerBrowser(InetAddress host) {
		this.host = host;
	}
	
	/**
	 * Sends a request for instances, then awaits and parses a response.
	 * 
	 * @return a list of <code>Integer</code> containing the ports of all SQL Server Instances (found from parsing the response)
	 * @throws IOException 
	 */
	public List<Integer> request() throws IOException {
		// A fresh socket per request, closed in finally even when send, receive or parsing throws.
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
	
	/**
	 * Sends the request to the host that this MSSQLServerBrowser is attached to.
	 * Will query for instances excluding dedicated administrator connections (DAC).
	 * 
	 * @param socket
	 * @throws IOException 
	 */
	private void sendRequest(DatagramSocket socket) throws IOException {
		//TODO Consider making it possible to query for including dedicated administrator connections (DAC).
		byte[] request = new byte[] {0x03}; // unicast request for all instances
		
		DatagramPacket packet = new DatagramPacket(request, request.length, host, DEFAULT_PORT);
		socket.send(packet);
	}
	
	/**
	 * Attempts to recieve a response to the request sent in {@link #sendRequest(DatagramSocket)}. <br>
	 * Does a simple sanity check to ensure that the reported length of the returned message is
	 * not longer than the receive buffer. The message content following the 3 byte header
	 * is decoded with the platform default charset.
	 * 
	 * @param socket
	 * @return The recieved content from the socket, as a new string.
	 * @throws IOException 
	 */
	private String recvResponse(DatagramSocket socket) throws IOException {
		// The buffer size caps the accepted reply. DatagramPacket drops datagram bytes beyond it,
		// and the length check below rejects header lengths that would overrun it.
		byte[] responseBuf = new byte[5000];
		DatagramPacket packet = new DatagramPacket(responseBuf, responseBuf.length);
		
		// Blocks for at most TIMEOUT milliseconds.
		socket.receive(packet);
		
		//Verify the first byte of the response
		if(responseBuf[0] != SRV_RESP)
			throw new IOException("Unexpected response header value: " + responseBuf[0]);

		
		//Grab the length encoded within the message
		int length = littleEndian(responseBuf, 1); //Note this is encoded as little-endian
		// The header takes 3 bytes (type plus 2-byte length), so at most 4997 payload bytes fit.
		// For example, length 4997 copies bytes 3 to 4999.
		if(length > responseBuf.length-3) // Check that the reported length fits within the buffer
			throw new IOException("Invalid length value in response header: " + length);
		
		//Copy the data from the byte array to a string that starts with the 3rd byte and is length long
		return new String(Arrays.copyOfRange(responseBuf, 3, 3+length));
	}

	/**
	 * Parses the response String from {@link #recvResponse(DatagramSocket)}
	 * 
	 * @param response
	 * @return
	 * @throws IOException
	 */
	private List<Integer> parseResponse(final String response) throws IOException {
		// Collects the port of every named instance, including the default 1433 filled in below.
		List<Integer> dacList = new ArrayList<>();
		
		//Each instance is separated by ";;"
		for(String instance : response.split(";;")) {
			//For every instance we check if the instance has a name and a tcp port:
			String instanceName = getValue(instance, "InstanceName");
			//If there is no TCP port, SQL Server's default port (1433) will be used
			String port = getValue(instance, "tcp");
			if(port == null) 
				port = "1433";
			
			// After the default above, port is never null here, so only a missing InstanceName
			// skips an instance.
			if(instanceName != null && port != null) {
				try {
					// A non-numeric tcp value is logged and skipped, and the remaining instances
					// are still parsed.
					int portNumber = Integer.parseInt(port);
					dacList.add(portNumber);
				} catch(NumberFormatException e) {
					log.warn("Failed to parse port number: '"+port+"'");
				}
			} else {
				log.debug("Skipped instance because name or tcp-port is null: "+instance);
			}
		}

		return dacList;
	}
	
	/**
	 * Takes a block of bytes and a starting point, 
	 * then converts the two bytes starting at
	 * <code>index</code> from little-endian to an <code>int</code>.
	 * 
	 * @param raw
	 * @param index
	 * @return
	 */
	private int littleEndian(final byte[] raw, final int index) {
		// For example, bytes 0x10, 0x01 give 0x0110 = 272. Masking with 0xFF stops bytes above
		// 0x7F from sign-extending.
		return ((int)raw[index  ] & 0xFF) 
			|  ((int)raw[index+1] & 0xFF) << 8;
	}
	
	/**
	 * Extracts the value from a string formatted as 'key;value;'.
	 * Note that this will only match the first occurrence of the key.
	 * 
	 * @param instance
	 * @param key
	 * @return
	 */
	private String getValue(final String instance, final String key) {
		// For example, in "InstanceName;SQL1;tcp;1433;" the key "tcp" finds "tcp;", and the value
		// runs to the next ';', giving "1433".
		int start = instance.indexOf(key+";");
		if(start < 0)
			return null;
		
		int end = instance.indexOf(';', start+key.length()+1);
		// A value at the end with no trailing ';' runs to the end of the string.
		if(end < 0)
			end = instance.length();
		
		return instance.substring(
				start+key.length()+1, //+1 for the ';' right-hand limiter
				end //exclusive
		);
	}
}
