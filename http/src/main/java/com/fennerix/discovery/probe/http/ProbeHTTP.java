/*
 * Discovers HTTP and HTTPS services on a target host and turns them into model objects, including
 * the TLS certificates the servers present. call() resolves the address and issues one
 * non-redirecting GET per configured HTTP port. It adds any HTTPS port named in a redirect, then
 * probes each HTTPS port with a trust manager that records the server's certificate chain. All
 * responses go into a ResponseCache that is saved, and a cache that already exists is reused
 * instead of probing again. Secure responses become an IPv4 endpoint, TCP endpoints, HTTP services
 * and deduplicated certificates, all built on the shared mInst and ipEp fields. testCredential
 * repeats the probing without cache or model and reports only which ports answered.
 */
package com.fennerix.discovery.probe.http;

import com.fennerix.cim.core.service.ProtocolService;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.TCPProtocolEndpoint;
import com.fennerix.cim.user.publickey.X509Certificate;
import com.fennerix.cim.user.publickey.X509Infrastructure;
import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelInstanceImpl;
import com.fennerix.model.ModelUtil;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.DatatypeConverter;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class ProbeHTTP extends AbstractProbe implements CredentialTester {
	private Target target;

	private ModelInstanceImpl mInst;
	private IPProtocolEndpoint ipEp;

	/**
	 * Port lists probed by both call() and testCredential; the static initializer may replace
	 * either list with a configured one.
	 */
	static List<Integer> defaultHttpPorts = Arrays.asList(80, 8080);
	static List<Integer> defaultHttpsPorts = Arrays.asList(443, 8443);
	/**
	 * Milliseconds, applied as both the connect timeout and the socket read timeout of every
	 * request.
	 */
	static final int TIMEOUT = 3000;
	private static Logger log = LoggerFactory.getLogger(ProbeHTTP.class);

	/**
	 * Certificates already translated during this probe, keyed by normalized issuer plus serial
	 * number, so a certificate served on several ports becomes one model object.
	 */
	private Map<String,X509Certificate> uniqueCerts = new HashMap<String, X509Certificate>();

	static {
		// The program setting wins over the system property, and the built-in defaults stay only
		// when both are absent or unparsable; for example "80, 8081" yields [80, 8081], while
		// "80,x" yields null and falls through.
		List<Integer> ports = parsePorts(ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_HTTP_PORTS));
		if (ports == null)
			ports = parsePorts(System.getProperty("probe.http.ports"));
		if (ports != null) {
			ProbeHTTP.defaultHttpPorts = ports;
			log.debug("HTTP ports selected from system property: " + ports);
		}

		ports = parsePorts(ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_HTTP_SECURE_PORTS));
		if (ports == null)
			ports = parsePorts(System.getProperty("probe.http.secure_ports"));
		if (ports != null) {
			ProbeHTTP.defaultHttpsPorts = ports;
			log.debug("HTTPS ports selected from system property: " + ports);
		}
	}

	/**
	 * Installed as the only trust manager of a per-request SSLContext so the handshake hands it
	 * the server chain, which probeHttpsPort then passes on in the response.
	 */
	class CustomTrustManager implements X509TrustManager {
		List<java.security.cert.X509Certificate> certChain = null;
		public void checkClientTrusted(java.security.cert.X509Certificate[] xcs,String string) throws java.security.cert.CertificateException {
		}
		public java.security.cert.X509Certificate[] getAcceptedIssuers() {
			return null;
		}
		/**
		 * Throws nothing, so the handshake goes on for whatever chain is offered; the chain is
		 * copied in server order and stays null if this is never called.
		 */
		public void checkServerTrusted(java.security.cert.X509Certificate[] xcs,String string) throws java.security.cert.CertificateException {
			if (xcs != null) {
				certChain = new ArrayList<java.security.cert.X509Certificate>(xcs.length);
				for (java.security.cert.X509Certificate c: xcs) {
					certChain.add(c);
				}
			}
		}
	}

	@Override
	public ProbeResult call() throws Exception {
		progress(0);
		target = getTarget();

		// A cached result skips all network probing; only a newly built cache is saved, at the end
		// of this block.
		ResponseCache cache = loadCache(ResponseCache.class,null);

		if (cache == null) {
			String ip = null;
			try {
				ip = getAddressResolver().getHostAddress(target.getAddress());
			} catch (UnknownHostException e) {
				return new ProbeResult(ProbeResult.Status.NO_RESPONSE, "Unknown host: " + target.getAddress());
			}

			cache = new ResponseCache(ip);
			// Copied so that ports found in redirects are added to this run's list only, never to
			// the shared static defaults.
			List<Integer> httpsPorts = new ArrayList<Integer>(defaultHttpsPorts);

			Response resp;
			int x=0;
			for (int p: defaultHttpPorts) {
				// Integer progress over 5 to 50 for HTTP ports; with two ports it reports 5, then
				// 5+45*1/2 = 27.
				progress(5+(45*x/defaultHttpPorts.size()));
				x++;
				try {
					resp = probeHttpPort(target.getAddress(), p);

					if (resp != null) {
						cache.addResponse(resp);

						// Check redirect to secure port
						if (resp instanceof ActiveResponse) {
							ActiveResponse r = (ActiveResponse) resp;
							URI u = r.getNewLocation();
							if (u != null && u.getScheme() != null && u.getScheme().equalsIgnoreCase("https")) {
								int port = u.getPort();
								// A redirect URI without an explicit port yields -1, so the HTTPS
								// default of 443 is used.
								if (port < 0)
									port = 443;
								if (!httpsPorts.contains(port)) {
									httpsPorts.add(port);
									log.debug("Found new HTTPS port ("+port+") in redirect response '"+u+"' from initial request on " + resp.getUrl());
								}
							}
						}
					}
				} catch (Exception ex) {
					// A failure on one port is logged and the loop moves on, so one bad port never
					// stops the others.
					log.debug("Failed HTTP request on " + this.target.getAddress()+":"+p, ex);
				}
			}

			x=0;
			for (int p: httpsPorts) {
				progress(50+(45*x/httpsPorts.size()));
				x++;
				try {
					resp = probeHttpsPort(target.getAddress(), p);

					if (resp != null)
						cache.addResponse(resp);
				} catch (Exception ex) {
					log.debug("Failed HTTP request on " + this.target.getAddress()+":"+p, ex);
				}
			}

			saveCache(cache, null);
			progress(90);
		}

		// Only HTTPS responses produce model output; a host answering plain HTTP alone is reported
		// as no response.
		if (!cache.hasActiveSecureResponses()) {
			return new ProbeResult(ProbeResult.Status.NO_RESPONSE);
		}

		//Create the model
		mInst = new ModelInstanceImpl();
		// mInst and ipEp must exist before translateSecureService runs, because every endpoint and
		// service is created in mInst and bound to ipEp.
		ipEp = new IPProtocolEndpoint(mInst);
		ipEp.setInstanceID(cache.getIp());
		ipEp.setIPv4Address(cache.getIp());
		ipEp.setProperty("elementLabel", "IPv4");
		ipEp.setProtocolIFType(IPProtocolEndpoint.ProtocolIFType_Enum.IPV4.getValue());

		for (ActiveSecureResponse response : cache.getSecureResponses()) {
			translateSecureService(response);
		}

		progress(100);
		return new ProbeResult(mInst);
	}

	/**
	 * Returns an ActiveResponse on any HTTP answer, a ConnectFailed carrying the exception message
	 * for the network and protocol errors listed, and null for any other IOException.
	 */
	private Response probeHttpPort(String host, int port) {
		DefaultHttpClient httpclient = new DefaultHttpClient();

		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpProtocolParams.setUserAgent(params, "vScope");

		//Do not follow redirects
		HttpClientParams.setRedirecting(params, false);

		URI url = null;

		if (port == 80)
			url = URI.create("http://"+host);
		else 
			url = URI.create("http://"+host+":"+port);

		HttpGet req = new HttpGet(url);

		CloseableHttpResponse httpResp = null;
		try {
			httpResp = httpclient.execute(req);
			return new ActiveResponse(url, httpResp);
		} catch (ConnectException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (ConnectTimeoutException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (SocketException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (SocketTimeoutException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (NoHttpResponseException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (ClientProtocolException e) {
			return new ConnectFailed(url, e.getMessage());
		} catch (IOException e) {
			log.warn("Failed issuing GET on " + url, e);
			return null;
		} finally {
			// Runs after the return value has been built, so the response object is constructed
			// before the connection manager shuts down.
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Like probeHttpPort, but the URL always carries the port and an SSLException still yields an
	 * ActiveSecureResponse, so a certificate recorded before a failed handshake is not lost.
	 */
	private Response probeHttpsPort(String host, int port) {
		SSLContext ctx;

		//Custom trust manager that records the server's certificate chain
		CustomTrustManager customTrustManager = new CustomTrustManager();

		//Create a custom SSLContext with our custom TrustManager
		try {
			ctx = SSLContext.getInstance("TLS");
			// Null key managers and a null random source let the platform supply its defaults;
			// only trust handling is replaced.
			ctx.init(null, new TrustManager[] { customTrustManager }, null);
		} catch (GeneralSecurityException e) {
			log.error("Failed to create custom SSLContext",e);
			return null;
		}

		//Create the custom socket factory with custom context
		//No host verifier
		SSLSocketFactory socketFactory = new SSLSocketFactory(ctx, NoHostnameVerifier.INSTANCE);
		// Registering the custom factory under "https" for this port makes the request below use
		// the recording trust manager and no hostname check.
		Scheme sch = new Scheme("https", port, socketFactory);

		//Create the client
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getConnectionManager().getSchemeRegistry().register(sch);
		HttpParams params = httpclient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpProtocolParams.setUserAgent(params, "vScope");

		//Do not follow redirects
		HttpClientParams.setRedirecting(params, false);

		//Create the URI
		URI url = URI.create("https://"+host+":"+port);
		HttpGet req = new HttpGet(url);
		CloseableHttpResponse httpResp = null;
		try {
			httpResp = httpclient.execute(req);
			return new ActiveSecureResponse(url, httpResp, customTrustManager.certChain);
		} catch (SSLException e) {
			// certChain may still be null here if the handshake failed before the server's
			// certificates were checked.
			return new ActiveSecureResponse(url, e, customTrustManager.certChain);
		} catch (ConnectException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (ConnectTimeoutException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (SocketException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (SocketTimeoutException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (NoHttpResponseException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (ClientProtocolException e) {
			return new ConnectFailed(url, e.getMessage());

		} catch (IOException e) {
			log.warn("Failed issuing GET on " + url, e);
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Builds a TCP endpoint bound to ipEp and a ProtocolService that depends on it; IDs join
	 * address, class name and port, e.g. 10.0.0.5.TCPProtocolEndpoint.443 and that ID plus
	 * .ProtocolService.
	 */
	private ProtocolService translateService(ActiveResponse response) {
		TCPProtocolEndpoint tcpEp = new TCPProtocolEndpoint(mInst);
		tcpEp.setInstanceID(target.getAddress()+"."+tcpEp.getClass().getSimpleName()+"."+response.getPort());
		tcpEp.setProtocolIFType(TCPProtocolEndpoint.ProtocolIFType_Enum.TCP.getValue());
		tcpEp.setPortNumber(response.getPort());

		ProtocolService service = new ProtocolService(mInst);
		service.setInstanceID(target.getAddress()+"."+tcpEp.getClass().getSimpleName()+"."+response.getPort()+"."+service.getClass().getSimpleName());
		service.assocAddServiceSAPDependencyAntecedent(tcpEp);

		tcpEp.assocAddBindsToAntecedent(ipEp);

		// Status 2xx sets health 5, 4xx sets 15 and 500 and above set 20; codes below 200 and 3xx
		// leave the health state unset.
		if (response.getResponseCode() >= 200 && response.getResponseCode() < 300)
			service.setHealthState(5);
		else if (response.getResponseCode() >= 400 && response.getResponseCode() < 500)
			service.setHealthState(15);
		else if (response.getResponseCode() >= 500)
			service.setHealthState(20);

		service.setProtocol(ProtocolService.Protocol_Enum.OTHER.getValue());
		service.setOtherProtocol("HTTP");

		// The Server header becomes the service name when present and non-empty.
		String s = response.getHeader("Server");
		if (s != null && !s.isEmpty())
			service.setName(response.getHeader("Server"));
		else 
			log.debug("Unhandled service response header: Missing response header");

		return service;
	}

	/**
	 * Uses the same instance ID scheme as translateService, so a port's TCP endpoint gets the same
	 * ID whichever path creates it.
	 */
	private TCPProtocolEndpoint translateTCPProtocolEndpointForFailedResponse(ActiveResponse response) {
		TCPProtocolEndpoint tcpEp = new TCPProtocolEndpoint(mInst);
		tcpEp.setInstanceID(target.getAddress()+"."+tcpEp.getClass().getSimpleName()+"."+response.getPort());
		tcpEp.setProtocolIFType(TCPProtocolEndpoint.ProtocolIFType_Enum.TCP.getValue());
		tcpEp.setPortNumber(response.getPort());
		tcpEp.assocAddBindsToAntecedent(ipEp);
		return tcpEp;
	}

	/**
	 * A response judged to be HTTP gets a service, and its certificate is linked to that service;
	 * otherwise the certificate is linked straight to a bare TCP endpoint for the port.
	 */
	private void translateSecureService(ActiveSecureResponse response) {
		ProtocolService service = null;

		//Create the service
		if (response.isHttp())
			service = translateService(response);

		if (response.getCertificate() != null) {
			try {
				//Create the cert
				X509Certificate cert = translateCert(response.getCertificate());

				//Link the cert to the service
				if (service != null) {
					cert.assocAddCredentialContextElementProvidingContext(service);
				} else if (service == null && !response.isHttp()) {
					//Not an HTTP service; link the cert to the TCP endpoint instead
					TCPProtocolEndpoint ep = translateTCPProtocolEndpointForFailedResponse(response);
					if (ep != null)
						cert.assocAddConcreteDependencyAntecedent(ep);
				}
			} catch (RuntimeException e) {
				log.warn("Failed to parse X509 cert: " + response.getCertificate(), e);
				// Rethrown after logging, so a certificate that cannot be translated ends the
				// whole call() rather than being skipped.
				throw e;
			}
		}
	}

	/**
	 * SHA-1 over the DER encoding, as lowercase hex with two digits per byte; any failure is
	 * logged and yields null.
	 */
	private String getThumbprint(java.security.cert.X509Certificate x509) {
		if (x509 == null)
			return null;

		String fingerprint = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] der = x509.getEncoded();
			md.update(der);
			byte[] digest = md.digest();

			fingerprint = DatatypeConverter.printHexBinary(digest).toLowerCase();

		}  catch (Exception e) {
			log.warn("Failed to compute thumbprint for certificate", e);
		}
		return fingerprint;
	}

	/**
	 * Hex form of the serial, falling back to decimal if hex conversion throws; null when there is
	 * no certificate or serial.
	 */
	private String getSerialNumber(java.security.cert.X509Certificate x509) {
		String serialNumber = null;

		if (x509 != null && x509.getSerialNumber() != null) {
			try {
				serialNumber = x509.getSerialNumber().toString(16);

			}  catch (Exception e) {
				log.warn("Failed to compute thumbprint for certificate", e);
				serialNumber = x509.getSerialNumber().toString();
			}
		}
		return serialNumber;
	}

	/**
	 * Returns the cached model object when the same issuer and serial were already seen, so
	 * repeated certificates skip all the parsing below and are counted once.
	 */
	private X509Certificate translateCert(java.security.cert.X509Certificate cert) {
		String serialNumber = getSerialNumber(cert);
		String issuerName = cert.getIssuerX500Principal().getName().trim();
		String subjectName = cert.getSubjectX500Principal().getName().trim();

		// Spaces are dropped and case folded, e.g. issuer "CN=Test CA,O=Lab" with serial "1a2b"
		// gives key "cn=testca,o=lab.1a2b", which is also the instance ID.
		String k = (issuerName+"."+serialNumber).replace(" ", "").toLowerCase();
		X509Certificate cc = uniqueCerts.get(k);
		if (cc != null)
			return cc;

		X509Certificate c = new X509Certificate(mInst);

		//Create unique instance ID based on issuer name and serial number
		c.setInstanceID(k);
		c.addSerialNumber(serialNumber);
		c.setIssuerName(issuerName);
		c.setIssued(ModelUtil.getDateFormat().format(cert.getNotBefore()));
		c.setExpires(ModelUtil.getDateFormat().format(cert.getNotAfter()));

		//Add the fingerprint
		String fingerprint = getThumbprint(cert);
		if (fingerprint != null) {
			c.addFingerprints(fingerprint);		
			try {
				// The round trip through BigInteger drops leading zero digits, so a digest
				// starting "00ab" is stored here as "ab…" while the full form stays in the
				// fingerprints.
				BigInteger b = new BigInteger(fingerprint, 16);
				c.addSHA1Fingerprint(b.toString(16).toLowerCase());
			}  catch (Exception e) {
				log.debug("Failed to convert fingerprint to hex", e);
				//ignored
			}
		}

		if (!subjectName.isEmpty())
			c.setSubject(subjectName);

		if (c.getSubject() != null) {
			try {
				// Parsing failures are swallowed, so a subject that is not a valid LDAP name
				// simply gets no locality, organization or similar attributes.
				LdapName ldapDN = new LdapName(c.getSubject());
				if (ldapDN != null) {
					for (Rdn rdn : ldapDN.getRdns()) {
						if (rdn.getValue() instanceof String) {
							if ("L".compareToIgnoreCase(rdn.getType()) == 0) {
								c.setCustomAttribute("locality", rdn.getValue());
							} else if ("O".compareToIgnoreCase(rdn.getType()) == 0) {
								c.setCustomAttribute("organization", rdn.getValue());
							} else if ("ST".compareToIgnoreCase(rdn.getType()) == 0) {
								c.setCustomAttribute("state", rdn.getValue());
							} else if ("C".compareToIgnoreCase(rdn.getType()) == 0) {
								c.setCustomAttribute("country", rdn.getValue());
							} else if ("CN".compareToIgnoreCase(rdn.getType()) == 0) {
								c.setCustomAttribute("commonName", rdn.getValue());
							} else if ("OU".compareToIgnoreCase(rdn.getType()) == 0) {
								// OU may repeat, so each one is appended to a list kept in the
								// attribute; unlike the others it stores rdn.toString(), i.e.
								// "OU=value", not the bare value.
								List<String> ouList;
								if (c.getCustomAttribute("ou") instanceof List<?>) {
									ouList = (List<String>) c.getCustomAttribute("ou");
								} else {
									ouList = new ArrayList<String>();
								}
								ouList.add(rdn.toString());
								c.setCustomAttribute("ou", ouList);
							}
						}
					}
				}
			} catch (Exception e) {
				//ignored
			}
		}

		//Set the public key
		PublicKey pubKey = cert.getPublicKey();
		// Key size is the RSA modulus length, the DSA prime p length or the EC group order length,
		// e.g. 256 bits for a P-256 key.
		if (pubKey instanceof RSAPublicKey) {
			c.setPublicKeyAlgorithm(X509Certificate.PublicKeyAlgorithm_Enum.RSA.getValue());
			c.setPublicKeySize(((RSAPublicKey) pubKey).getModulus().bitLength());
		} else if (pubKey instanceof DSAPublicKey) {
			c.setPublicKeyAlgorithm(X509Certificate.PublicKeyAlgorithm_Enum.DSA.getValue());
			c.setPublicKeySize(((DSAPublicKey)pubKey).getParams().getP().bitLength());
		} else if (pubKey instanceof ECPublicKey) {
			c.setPublicKeyAlgorithm(X509Certificate.PublicKeyAlgorithm_Enum.ECDSA.getValue());
			c.setPublicKeySize(((ECPublicKey)pubKey).getParams().getOrder().bitLength());
		} else {
			c.setPublicKeyAlgorithm(X509Certificate.PublicKeyAlgorithm_Enum.UNKNOWN.getValue());
		}

		if (pubKey.getEncoded() != null)
			c.addPublicKey(DatatypeConverter.printHexBinary(pubKey.getEncoded()));

		c.setSignatureAlgorithm(1);
		c.setOtherSignatureAlgorithm(cert.getSigAlgName());
		c.setSignatureAlgorithmOID(cert.getSigAlgOID());
		c.setCustomAttribute("signature", DatatypeConverter.printHexBinary(cert.getSignature()));

		//Determine certificate version
		switch (cert.getVersion()) {
		case 1:
			c.setVersion(X509Infrastructure.Version_Enum.V1.getValue());
			break;
		case 2:
			c.setVersion(X509Infrastructure.Version_Enum.V2.getValue());
			break;
		case 3:
			c.setVersion(X509Infrastructure.Version_Enum.V3.getValue());
			break;
		default:
			c.setVersion(X509Infrastructure.Version_Enum.UNKNOWN.getValue());
		}
		//Sets the unmapped raw value as custom attribute
		c.setCustomAttribute("certificateVersion", cert.getVersion());

		//Create extension entry for each critical extension
		if (cert.getCriticalExtensionOIDs() != null && !cert.getCriticalExtensionOIDs().isEmpty()) {
			for (String oid : cert.getCriticalExtensionOIDs()) {
				c.addExtensionID(oid);
				c.addIsCritical(true);
			}
		}

		//Create extension entry for each non-critical extension
		if (cert.getNonCriticalExtensionOIDs() != null && !cert.getNonCriticalExtensionOIDs().isEmpty()) {
			for (String oid : cert.getNonCriticalExtensionOIDs()) {
				c.addExtensionID(oid);
				c.addIsCritical(false);
			}
		}

		//Sets the ASN encoded value of each extension
		if (c.getExtensionID() != null) {
			// Values are appended in the order of the ID list built above; each OID in it came
			// from the certificate, so getExtensionValue has an encoded value to return.
			for (String oid : (List<String>) (List) c.getExtensionID()) {
				c.addExtensionValue(DatatypeConverter.printHexBinary(cert.getExtensionValue(oid)));
			}
		}

		//Set the key usage values
		if (cert.getKeyUsage() != null) {
			// Index i is the X.509 keyUsage bit number; bits 0 to 5 map to named values, and later
			// bits such as cRLSign (6) are recorded as UNKNOWN.
			for (int i=0; i<cert.getKeyUsage().length; i++) {
				if (cert.getKeyUsage()[i]) {
					switch(i) {
					case 0: c.addKeyUsage(X509Certificate.KeyUsage_Enum.DIGITAL_SIGNATURE.getValue());
					break;
					case 1: c.addKeyUsage(X509Certificate.KeyUsage_Enum.NON_REPUDIATION.getValue());
					break;
					case 2: c.addKeyUsage(X509Certificate.KeyUsage_Enum.KEY_ENCIPHERMENT.getValue());
					break;
					case 3: c.addKeyUsage(X509Certificate.KeyUsage_Enum.DATA_ENCIPHERMENT.getValue());
					break;
					case 4: c.addKeyUsage(X509Certificate.KeyUsage_Enum.KEY_AGREEMENT.getValue());
					break;
					case 5: c.addKeyUsage(X509Certificate.KeyUsage_Enum.KEY_CERTIFICATE_SIGNATURE.getValue());
					break;
					}

					if (i > 5) {
						c.addKeyUsage(X509Certificate.KeyUsage_Enum.UNKNOWN.getValue());
					}
				}
			}
		}

		try {
			//Set the alternate name
			if (cert.getSubjectAlternativeNames() != null && !cert.getSubjectAlternativeNames().isEmpty()) {
				// Each Java alternative-name entry is a [type, value] list; the first entry's
				// value becomes the alt subject whatever its type.
				c.setAltSubject(((List<?>)cert.getSubjectAlternativeNames().iterator().next()).get(1).toString());
				List<String> altSubjectNames = new ArrayList<String>();
				if (cert.getSubjectAlternativeNames() != null) {
					for (List<?> altName : cert.getSubjectAlternativeNames()) {
						// Only string values are collected, so names Java returns as byte arrays
						// are left out of subjectAltNames.
						if (altName.size() > 1 && altName.get(1) instanceof String) {
							String name = (String) altName.get(1);
							if (name != null && !name.isEmpty())
								altSubjectNames.add(name);
						}
					}
				}
				c.setCustomAttribute("subjectAltNames", altSubjectNames);
			}

			//Set the extended key usage
			if (cert.getExtendedKeyUsage() != null) {
				c.setExtendedKeyUsage(new HashSet<String>(cert.getExtendedKeyUsage()));
			}
		} catch (CertificateParsingException e) {
			log.warn("Failed to extract some data from X509 cert",e);
		}

		//Is the certificate currently within its validity period
		try {
			// Checked against the current time when the probe runs, so the flag reflects only the
			// moment of discovery.
			cert.checkValidity();
			c.setIsValid(true);
		} catch (CertificateException e) {
			c.setIsValid(false);
		}

		// Stored only after a full translation, so a certificate that threw part way is never
		// cached.
		uniqueCerts.put(k, c);
		return c;
	}

	/**
	 * Splits on commas and trims each token; a single unparsable token rejects the whole string
	 * with null so callers keep their defaults.
	 */
	private static List<Integer> parsePorts(String str) {
		if (str == null)
			return null;

		StringTokenizer tok = new StringTokenizer(str, ",");
		List<Integer> ports = new ArrayList<Integer>();
		while (tok.hasMoreTokens()) {
			try {
				ports.add(Integer.parseInt(tok.nextToken().trim()));
			} catch (NumberFormatException e) {
				log.error("Failed to parse ports: " + str);
				return null;
			}
		}
		return ports;
	}

	@Override
	public CredentialTestResult testCredential(Credential cred, Target target) {
		List<Integer> httpsPorts = new ArrayList<Integer>(defaultHttpsPorts);
		// A sorted set keeps the reported port list ordered and free of duplicates.
		Set<Integer> ports = new TreeSet<Integer>();

		Response resp;
		int x=0;
		for (int p: defaultHttpPorts) {
			progress(5+(45*x/defaultHttpPorts.size()));
			x++;
			try {
				resp = probeHttpPort(target.getAddress(), p);

				if (resp != null) {
					if (resp instanceof ActiveResponse) {
						ActiveResponse r = (ActiveResponse) resp;
						URI u = r.getNewLocation();
						// An HTTP port that redirects is not counted as answering; an https
						// redirect only adds its port to the HTTPS list.
						if (u != null) {
							if (u.getScheme() != null && u.getScheme().equalsIgnoreCase("https")) {
								int port = u.getPort();
								if (port < 0)
									port = 443;
								if (!httpsPorts.contains(port)) {
									httpsPorts.add(port);
									log.debug("Found new HTTPS port ("+port+") in redirect response '"+u+"' from initial request on " + resp.getUrl());
								}
							}
						} else {
							ports.add(resp.getPort());
						}
					}
				}
			} catch (Exception ex) {
				log.debug("Failed HTTP request on " + target.getAddress()+":"+p, ex);
			}
		}

		x=0;
		for (int p: httpsPorts) {
			progress(50+(45*x/httpsPorts.size()));
			x++;
			try {
				resp = probeHttpsPort(target.getAddress(), p);

				if (resp != null) {
					// ActiveSecureResponse is an ActiveResponse, so HTTPS ports count both for
					// full replies and for TLS failures that produced a response object.
					if (resp instanceof ActiveResponse) {
						ports.add(resp.getPort());
					}
				}
			} catch (Exception ex) {
				log.debug("Failed HTTP request on " + target.getAddress()+":"+p, ex);
			}
		}

		// OK only when at least one port was counted above; otherwise the target is reported as
		// not answering.
		if (ports.isEmpty())
			return new CredentialTestResult(CredentialTestResult.Result.NO_ANSWER, "Target not answering");
		else
			return new CredentialTestResult(CredentialTestResult.Result.OK, "Target answering on ports: " + ports);
	}

}
