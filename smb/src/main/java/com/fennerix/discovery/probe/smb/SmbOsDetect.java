package com.fennerix.discovery.probe.smb;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * The whole exchange runs in the constructor: it sends NEGOTIATE, answers a negotiate reply with
 * SESSION_SETUP, then reads the OS and LAN manager strings from the session setup reply.
 */
public class SmbOsDetect {

	private final byte[] NEGOTIATE = {
			0x00, 0x00, 0x00, 0x2f, (byte) 0xff, 0x53, 0x4d, 0x42, 0x72, 0x00, 0x00, 0x00,
			0x00, 0x08, (byte) 0xc8, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x13, 0x37, 0x00, 0x00, 0x00, 0x01,
			0x00, 0x0c, 0x00, 0x02, 0x4e, 0x54, 0x20, 0x4c, 0x4d, 0x20, 0x30, 0x2e,
			0x31, 0x32, 0x00 };

	private final byte[] SESSION_SETUP = {
			0x00, 0x00, 0x00, 0x4a, (byte) 0xff, 0x53, 0x4d, 0x42, 0x73, 0x00, 0x00, 0x00,
			0x00, 0x08, (byte) 0xc8, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x13, 0x37, 0x00, 0x00, 0x00, 0x02,
			0x0d, (byte) 0xff, 0x00, 0x00, 0x00, 0x00, 0x40, 0x01, 0x00, 0x01, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0xfc,
			(byte) 0xe3, 0x01, (byte) 0x80, 0x0d, 0x00, 0x00, 0x00, 0x55, 0x6e, 0x69, 0x78, 0x00,
			0x53, 0x61, 0x6d, 0x62, 0x61, 0x00
	};

	private Logger log;
	char [][] debug;	// for logging purposes if an exception occurs
	int debugCounter;

	private String nativeOs;
	private String nativeLanMan;

	public SmbOsDetect(String hostname) throws Exception {
		log = Logger.getLogger(this.getClass());
		debug = new char[2][1024];
		debugCounter = 0;

		nativeOs = "";
		nativeLanMan = "";

		char[] rcvData;
		Socket s = new Socket(hostname, 445);
		try {
		// Each read blocks at most 3000 ms, then throws SocketTimeoutException, which is an
		// IOException.
		s.setSoTimeout(3000);
		OutputStream os = s.getOutputStream();
		BufferedReader bf = new BufferedReader(new InputStreamReader(s.getInputStream()));

		int i = 0;

		os.write(NEGOTIATE);

		rcvData = new char[1024];

		// Initial loop to get the data
		while(debugCounter < debug.length && bf.read(rcvData) != -1){

			// debug holds two buffers, which also caps the loop at two reads: the negotiate reply
			// and the session setup reply.
			debug[debugCounter++] = rcvData.clone();	// keep the received bytes for logging

			// if the received header starts with 0xff,0x53,0x4d,0x42 (\xFF...SMB) and the next four key indices are 0x00 then continue
			if (rcvData[5] == 'S' && rcvData[6] == 'M' && rcvData[7] == 'B' && rcvData[9] == 0x00 && rcvData[10] == 0x00 && rcvData[11] == 0x00 && rcvData[12] == 0x00) {

				// byte indicating the command name (0x72 = negotiate)
				// if we have a negotiate command
				if(rcvData[8] == 0x72){
					// A fresh zeroed buffer stops bytes left from the earlier reply being read as
					// string content.
					rcvData = new char[1024];

					os.write(SESSION_SETUP);
					continue;
				}
				// if we have a session_setup_andx response
				else if(rcvData[8] == 0x73){

					i = 45;	// from what I see, this is the offset where this gets interesting

					// Skip the padding before the OS string, stopping at the end of the buffer
					while(i < rcvData.length && rcvData[i] == '\0'){
						i ++;
					}
					// Reaches the end of the buffer if there is no OS string after the padding
					if(i >= rcvData.length){

						// Reached when only nul padding follows offset 45. Both buffers are
						// dumped, and the OS and LAN manager strings stay empty.
						String debugOutput = "";
						// This takes our reference array and writes it to a string
						for(char[] smbDebug: debug){

							for(char split: smbDebug){
								// Each char is logged as its code, for example 'S' as ".83.",
								// followed by a printable line with nul shown as "null".
								debugOutput += "." + (int) split + ".";
							}
							debugOutput += "\n";

							for(char printChar : smbDebug){

								if(printChar == '\0'){
									debugOutput += "null";
								}
								else{
									debugOutput += printChar;
								}

							}
							debugOutput += "\n";
						}
						log.error("SMB ArrayIndexOutOfBoundsException on target " + hostname + ". Data:\n" + debugOutput);
					}

					while(i < rcvData.length && rcvData[i] != 0x00){
						nativeOs += rcvData[i++];
					}

					// Skips the nul ending the OS string, so the LAN manager string starts right
					// after it.
					i++;

					// using the same process as above get the LAN Manager Identifier
					while(i < rcvData.length && rcvData[i] != 0x00){
						nativeLanMan += rcvData[i++];
					}

					rcvData = new char[1024];
				}

				break;
			}
			// essential header values are missing
			else{
				// A reply without the SMB header ends the exchange with both strings empty, which
				// ProbeSMB reports as FAILED.
				break;
			}
		}

		os.close();
		bf.close();
		} finally {
			s.close();
		}
	}

	public String getNativeOs(){
		return this.nativeOs;
	}

	public String getNativeLanMan(){
		return this.nativeLanMan;
	}
}
