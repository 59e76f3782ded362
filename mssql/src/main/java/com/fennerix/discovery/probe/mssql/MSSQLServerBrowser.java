/*
 * Finds SQL Server instances on one host over UDP. request() opens a socket with a two-second
 * receive timeout and sends a single-byte query to port 1434. It reads one reply datagram, checks
 * its header byte and two-byte little-endian length, and turns the payload into text. That text is
 * then split into one MSSQLInstance per record. Records are separated by ";;" and hold alternating
 * name;value fields. The socket is closed in the finally block whether the exchange succeeds or
 * throws.
 */
package com.fennerix.discovery.probe.mssql;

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

	private static final Logger log = LoggerFactory.getLogger(MSSQLServerBrowser.class);
	
    static final int DEFAULT_PORT = 1434;
    /**
     * Receive timeout in milliseconds; if no reply arrives in time, receive throws
     * SocketTimeoutException, which request() passes on as an IOException.
     */
    static final int TIMEOUT = 2000;
    /**
     * A valid reply must start with this byte; any other first byte makes recvResponse throw.
     */
    static byte SRV_RESP = 0x05;

    private final InetAddress host;

    public MSSQLServerBrowser(InetAddress host) {
        this.host = host;
    }

    public List<MSSQLInstance> request() throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT);
            sendRequest(socket);
            String response = recvResponse(socket);
            log.debug("Response: "+response);
            return parseResponse(response);
        } finally {
            socket.close();
        }
    }

    private void sendRequest(DatagramSocket socket) throws IOException {
        byte[] packetData = new byte[] {0x03}; // request all instances
        DatagramPacket packet = new DatagramPacket(packetData,
                packetData.length, host, DEFAULT_PORT);
        socket.send(packet);
    }

    private String recvResponse(DatagramSocket socket) throws IOException {
        // A reply longer than 5000 bytes is cut to the buffer size by DatagramSocket.
        byte[] recvBuffer = new byte[5000];
        DatagramPacket packet = new DatagramPacket(recvBuffer, recvBuffer.length);
        socket.receive(packet);
        if (recvBuffer[0] != SRV_RESP){
            throw new IOException("Unexpected response header value: " +recvBuffer[0]);
        }
        // Bytes 1 and 2 give the payload length, low byte first.
        int respDataLength = littleEndian(recvBuffer, 1);
        // Keeps the copy inside the buffer: the payload starts at offset 3, so the largest
        // accepted length is 4997.
        if (respDataLength > recvBuffer.length-3){
            throw new IOException("Invalid length value in response header: " + respDataLength);
        }

        // Decoded with the platform default charset.
        return new String(Arrays.copyOfRange(recvBuffer, 3, 3 + respDataLength));
    }

    private List<MSSQLInstance> parseResponse(String resp) throws IOException {
        List<MSSQLInstance> instances = new ArrayList<MSSQLInstance>();
        // split drops trailing empty strings, so a reply ending in ";;" yields no empty final
        // record.
        for (String instance : resp.split(";;")){
        	
            String serverName = getValue(instance, "ServerName");
            String instanceName = getValue(instance, "InstanceName");
            String version = getValue(instance, "Version");
            String tcp = getValue(instance, "tcp");
            // A record without a tcp field gets port 1433, so only a missing InstanceName leads to
            // the skip branch below.
            if (tcp == null) {
            	tcp = "1433";
            }
            if (instanceName != null && tcp != null){
	            try {
	                instances.add(new MSSQLInstance(serverName, instanceName, version, Integer.parseInt(tcp)));
	            } catch (NumberFormatException ex) {
	                // Skip instances without correct port number.
	                log.warn("Failed to parse port number: '"+tcp+"'");
	            }
            } else {
            	log.debug("Skipped instance because name or tcp-port is null: "+instance);
            }
        }
        return instances;
    }

    private int littleEndian(byte[] data, int offset) {
        // Combines two unsigned bytes, e.g. 0x2C at offset and 0x01 after it give 44 + 256 = 300.
        return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8);
    }

    private String getValue(String instance, String valueName) {
        // Matches the first plain substring "name;", not a whole field, then returns the text up
        // to the next ';' or the end. For example, "ServerName;DB1;InstanceName;SQLEXPRESS" with
        // "InstanceName" gives "SQLEXPRESS".
        int idx = instance.indexOf( valueName +";");
        if (idx < 0){
            return null;
        }
        int nextColon = instance.indexOf(';',idx+valueName.length()+1);
        if (nextColon<0) nextColon = instance.length();
        return instance.substring(idx+valueName.length()+1,nextColon);
    }
}
