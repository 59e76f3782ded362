/*
 * Sends one GET request with Basic authentication to a fixed endpoint, asking for JSON, then
 * prints the status code and, only when it is 200, the response body.
 */
package test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;

public class JamfClassicAPI {
	
	public static void main (String[] args) throws IOException {
		
		URL url = new URL("https://jamf-tenant.example/JSSResource/computers");
		
		String authStr = "username:password";
		// The credential bytes use the platform default charset before base64 encoding.
		String encoding = new String(Base64.getEncoder().encode(authStr.getBytes()));
		String authHeader = "Basic " + encoding;
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestProperty("authorization", authHeader);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Accept", "application/json");
		
		int status = conn.getResponseCode();
		System.out.println("RESPONSE CODE: "+status);
		
		// Any other status, including other 2xx codes, prints the failure message without reading
		// a body.
		if (status == 200) {
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String output;
			// readLine drops line breaks, so the printed body is joined into one line.
			while((output = in.readLine()) != null) {
				sb.append(output);
			}
			in.close();

			System.out.println(sb.toString());			
		}
		else {
			System.out.println("GET Request FAILED");
		}
		
	}
	
}
