package com.fennerix.discovery.probe.shell.ssh;

import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.CredentialResult;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTestResult.Result;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.cred.UserPrivateKeyCredential;
import com.fennerix.discovery.probe.shell.CommandResult;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelUtil;
import com.fennerix.setting.ProgramSettings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.schmizz.sshj.Config;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.DisconnectReason;
import net.schmizz.sshj.common.Message;
import net.schmizz.sshj.common.SSHPacket;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.HostKeyVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.UserAuthImpl;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive;
import net.schmizz.sshj.userauth.method.AuthMethod;
import net.schmizz.sshj.userauth.method.AuthPassword;
import net.schmizz.sshj.userauth.method.AuthPublickey;
import net.schmizz.sshj.userauth.method.PasswordResponseProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;

public class SSHShellSSHJ extends SSHShell implements HostKeyVerifier {
    private static Logger log = LoggerFactory.getLogger(SSHShellSSHJ.class);

    private static Config config = new CustomSshConfig();

    private SSHClient ssh;

    private PublicKey hostKey = null;

    private String successfulAddress = null;

    private Credential successfulCredential = null;

    private int successfulPort = 22;
    
    private ProbeLogger probeLogger;

    public SSHShellSSHJ(ProbeLogger log) {
    	this.probeLogger = log;
    	initSSHClient();
    }

    private void initSSHClient() {
        ssh = new SSHClient(config);

        // Set the timeouts
        setTimeout(10000, 120000);

        // Accept any host key; the last one seen is remembered
        ssh.addHostKeyVerifier(this);
    }

    public void setTimeout(int connectTimeout, int readTimeout) {
        ssh.setTimeout(readTimeout);
        ssh.setConnectTimeout(connectTimeout);
    }

    public void setAborted(boolean aborted) {
        super.setAborted(aborted);

        if (aborted && ssh != null && ssh.getTransport() != null) {
            ssh.getTransport().disconnect(DisconnectReason.BY_APPLICATION, "Probe aborted");
        }
    }

    private boolean reconnect() {
        if (successfulAddress == null || successfulCredential == null) {
            return false;
        }

        if (ssh != null) {
            try {
                ssh.disconnect();
            } catch (Exception e) {
                log.warn("Failed disconnecting", e);
            }

            initSSHClient();

            try {
                ssh.connect(successfulAddress, successfulPort);
            } catch (IOException e) {
                log.debug("Failed to reconnect: " + e.getMessage(), e);
            }

            CredentialTestResult result = auth(getUsername(successfulCredential), successfulCredential);

            if (result != null) {
                System.out.println("Message: " + result.getMessage() + " / " + result.getException());
            } else {
                return true;
            }
        }

        return false;
    }

    public void login(String address, Credential credential, int port) throws SSHException {
        try {
            ssh.connect(address, port);
        } catch (IOException e) {
            throw new SSHException("Failed to connect", parseException(e));
        }

        CredentialTestResult result = auth(getUsername(credential), credential);

        if (result != null) {
            throw new SSHException("Failed to authenticate", result);
        }

        successfulAddress = address;
        successfulCredential = credential;
        successfulPort = port;
    }

    public Credential login(AbstractProbe probe, String address, String currentUsername, List<Credential> credentials,
            List<Integer> ports) throws SSHException {
        Credential result = null;
        int port = 22;

        if (ports != null && !ports.isEmpty()) {
            port = ports.iterator().next();
        }

        try {
            ssh.connect(address, port);
        } catch (IOException e) {
            throw new SSHException("Failed to connect", parseException(e));
        }

        Map<String, Set<Credential>> attempted = new LinkedHashMap<String, Set<Credential>>();

        try {
            for (int index = 0; index < credentials.size(); index++) {
                Credential credential = credentials.get(index);

                if (ports != null && ports.size() > index) {
                    port = ports.get(index);
                }

                Set<Credential> list = attempted.get(currentUsername);

                if (list == null) {
                    list = new LinkedHashSet<Credential>();
                    attempted.put(currentUsername, list);
                }

                list.add(credential);

                CredentialTestResult testResult = auth(currentUsername, credential);

                if (testResult == null) {
                    result = credential;
                    break;
                }
                // Report the failed credential back to the probe
                probe.credentialResult(credential, new CredentialResult(testResult));

                if (testResult.getMessage().contains("Disconnected") || !ssh.isConnected()) {
                    // The server disconnected us (e.g. after too many failed attempts), reconnect and retry

                    try {
                        ssh.disconnect();
                    } catch (IOException e) {
                        // Already disconnected
                    }

                    initSSHClient();

                    try {
                        ssh.connect(address, port);

                        log.info("Re-connected due to: " + testResult.getMessage());
                    } catch (IOException e) {
                        log.warn("Failed to re-connect after: " + testResult.getMessage());
                        throw new SSHException("Failed to connect", parseException(e));
                    }

                    testResult = auth(currentUsername, credential);

                    if (testResult == null) {
                        result = credential;
                        break;
                    }

                    // Report the failed credential back to the probe
                    probe.credentialResult(credential, new CredentialResult(testResult));
                }

            }
        } finally {
            if (result == null) {
                try {
                    ssh.close();
                } catch (IOException e) {
                }
            }
        }

        if (result == null) {
            log.debug("No valid credentials. Attempted: " + attempted);
            return null;
        } else {
            successfulAddress = address;
            successfulCredential = result;
            successfulPort = port;

            // Report back that the credential worked
            probe.credentialResult(result, new CredentialResult(CredentialResult.Status.OK));

            log.debug("Connected as " + result + " to " + address + " (Server version: "
                    + ssh.getConnection().getTransport().getServerVersion() + ")");
            return result;
        }
    }

    private String getUsername(Credential credential) {
        if (credential instanceof UserCredential) {
            return ((UserCredential) credential).getUsername();
        } else if (credential instanceof UserPrivateKeyCredential) {
            return ((UserPrivateKeyCredential) credential).getUsername();
        } else {
            throw new IllegalArgumentException("Unknown credential type: " + credential.getClass().getName());
        }
    }

    private List<AuthMethod> toAuthMethod(Credential credential) {
        Set<String> allowed = getAllowedAuthMethods();

        if (credential instanceof UserCredential) {
            final String pwd = ((UserCredential) credential).getPassword();

            PasswordFinder finder = new PasswordFinder() {
                public char[] reqPassword(Resource<?> params) {
                    return pwd.toCharArray();
                }

                public boolean shouldRetry(Resource<?> passwordResource) {
                    return false;
                }
            };

            List<AuthMethod> result = new ArrayList<AuthMethod>();

            if (allowed != null) {
                if (allowed.contains("password")) {
                    result.add(new AuthPassword(finder));
                } else if (allowed.contains("keyboard-interactive")) {
                    result.add(new AuthKeyboardInteractive(new PasswordResponseProvider(finder)));
                }
            } else {
                result.add(new AuthPassword(finder));
                result.add(new AuthKeyboardInteractive(new PasswordResponseProvider(finder)));
            }

            return result;
        } else if (credential instanceof UserPrivateKeyCredential) {
            UserPrivateKeyCredential sshCredential = (UserPrivateKeyCredential) credential;

            List<AuthMethod> methods = new ArrayList<AuthMethod>();

            if (allowed == null || allowed.contains("publickey")) {
                KeyProvider keyProvider = ssh.loadKeys(sshCredential.getKeyPair());

                methods.add(new AuthPublickey(keyProvider));
            }

            return methods;
        } else {
            throw new IllegalArgumentException("Unknown credential type: " + credential.getClass().getName());
        }
    }

    private CredentialTestResult auth(String username, Credential credential) {
        List<AuthMethod> authMethods = toAuthMethod(credential);

        if (authMethods.isEmpty()) {
            return new CredentialTestResult(Result.WRONG_TYPE, "Target does not support credential type: "
                    + credential.getClass().getSimpleName());
        }

        try {
            ssh.auth(username, authMethods);

            // Worked
            return null;
        } catch (UserAuthException e) {
            if (ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_SSH_DEBUGGING) && e.getMessage() != null
                    && e.getMessage().toLowerCase().contains("exhausted available authentication methods")) {
                Set<String> exhausted = new LinkedHashSet<String>();
                for (AuthMethod method : authMethods) {
                    exhausted.add(method.getName());
                }
                log.debug("Exhausted available methods: " + exhausted);
            }

            return parseException(e);
        } catch (TransportException e) {
            return parseException(e);
        }
    }

    public boolean isConnected() {
        return ssh.isConnected();
    }

    protected CommandResult doExec(String cmd, String input) throws SSHException {
        Session session;
        try {
            session = ssh.startSession();
        } catch (net.schmizz.sshj.common.SSHException e) {
            throw new SSHException("Failed opening new channel (SSHException): " + e.getMessage(), e);
        }

        try {
            Session.Command command = session.exec(cmd);

            if (input != null) {
                OutputStreamWriter w = new OutputStreamWriter(command.getOutputStream());

                w.write(input);
                w.flush();
                // The channel's stream sends no EOF when closed, so the command gets its end of input here
                ssh.getTransport().write(new SSHPacket(Message.CHANNEL_EOF).putUInt32(session.getRecipient()));
            }

            List<String> output = read(command.getInputStream());

            List<String> errorLines = null;

            try {
                if (!ModelUtil.safeEquals(command.getExitStatus(), 0)) {
                    if (command.getErrorStream() != null) {
                        errorLines = read(command.getErrorStream());
                    }
                }
            } catch (Exception ignore) {
            }

            command.close();

            return new CommandResult(command.getExitStatus(), output, errorLines);
        } catch (Exception e) {
            throw new SSHException("Failed exec '" + cmd + "': " + e.getMessage(), e);
        } finally {
            try {
                session.close();
            } catch (Exception e) {
                log.warn("Failed closing channel", e);
            }
        }
    }

    protected boolean execSudo(String password) throws SSHException {
        Session session;

        try {
            session = ssh.startSession();
        } catch (net.schmizz.sshj.common.SSHException e) {
            throw new SSHException("Failed opening new channel (SSHException): " + e.getMessage(), e);
        }

        boolean success = false;

        String sudoError = "";

        try {
            Session.Command command = session.exec(SUDO_CMD + " -v -p '" + "password:" + "'");

            BufferedInputStream errorStream = new BufferedInputStream(command.getErrorStream());

            errorStream.mark(16 * 1024);

            if (readMatch(errorStream, "password:")) {
                OutputStreamWriter ow = new OutputStreamWriter(command.getOutputStream());

                ow.write(password);
                ow.flush();

                // TODO Do not loop 100ms, use the inputstream/outputstream for a read with timeout 100ms

            } else {
                errorStream.reset();
            }

            OK: while (true) {
                if (command.isOpen()) {
                    // Give sudo some time to respond
                    Thread.sleep(100);

                    // We might read more on stderr, if the sudo failed so do
                    // this first
                    if (errorStream.available() > 0) {
                        BufferedReader brStdErr = new BufferedReader(new InputStreamReader(errorStream));

                        // Read the message on Stream, probably sudo returned
                        // "Sorry, try again"
                        sudoError = brStdErr.readLine();

                        log.debug("sudo returned more on stderr, probably password error: '" + sudoError + "'");

                        command.signal(Signal.TERM);
                        command.close();
                        brStdErr.close();
                        success = false;

                        // Exit out, sudo must have failed
                        break OK;
                    }

                    if (command.getExitStatus() == null) {
                        continue;
                    }

                    command.close();
                }

                if (command.getExitStatus() != null && command.getExitStatus() == 0) {
                    success = true;
                    break OK;
                } else {
                    log.debug("sudo exited with error (ExitCode: " + command.getExitStatus() + ") (sudoError: "
                            + sudoError + ")");

                    success = false;
                    break OK;
                }
            }
        } catch (Exception e) {
            throw new SSHException("Failed exec 'sudo': " + e.getMessage(), e);
        } finally {
            try {
                session.close();
            } catch (Exception e) {
            	
                log.warn("Failed closing channel", e);
            }

            if (!success) {
                // Check if this is not just a missconfiguration in /etc/sudoers
                if (sudoError != null && sudoError.toLowerCase().contains("tty to run")) {
                    probeLogger.debug(
                    		"sudo failed. Server requires tty to run sudo. " +
                                            "Please make sure that /etc/sudoers does not contain the line " +
                                            "'Defaults requiretty'. Exact message from server: '" +
                            sudoError + "'");
                } else {
                    probeLogger.debug("sudo failed. " + sudoError);
                }

                session = null;

                try {
                    session = ssh.startSession();
                } catch (Exception e) {
                    log.debug("Failed to create session after failed sudo. Server might have disconnected us. Attempt to reconnect. Error: " + e.getMessage(), e);

                    if (!reconnect()) {
                        log.debug("Failed to reconnect after failed sudo");
                    } else {
                        log.debug("Reconnected after failed sudo");
                    }

                    // Return false, the others will fail due to sudo access but at least at this point Discovery would be reconnected

                } finally {
                    try {
                        if (session != null) {
                            session.close();
                        }
                    } catch (Exception e) {
                        log.warn("Failed closing channel", e);
                    }
                }
            }
        }

        return success;
    }

    public void close() {
        try {
            ssh.disconnect();
        } catch (Exception e) {
            log.warn("Failed disconnecting", e);
        }
    }

    public boolean verify(String hostname, int port, PublicKey key) {
        hostKey = key;

        return true;
    }

    public PublicKey getHostKey() {
        return hostKey;
    }

    @SuppressWarnings("unchecked")
    public Set<String> getAllowedAuthMethods() {
        try {
            Field allowedMethods = UserAuthImpl.class.getDeclaredField("allowedMethods");

            allowedMethods.setAccessible(true);

            Set<String> set = (Set<String>) allowedMethods.get(ssh.getUserAuth());

            if (set == null) {
                return null;
            }
            return new HashSet<String>(set);
        } catch (Exception e) {
            return null;
        }
    }

    private CredentialTestResult parseException(IOException e) {
        if (e instanceof UnknownHostException) {
            return new CredentialTestResult(Result.UNKNOWN_HOST, "Unknown host");
        }

        String message = e.getMessage();

        if (message != null) {
            if (message.startsWith("timeout") || message.contains("timed out")) {
                return new CredentialTestResult(Result.NO_ANSWER, message);
            } else if (message.startsWith("Connection refused")) {
                return new CredentialTestResult(Result.CONNECTION_REFUSED, message);
            } else if (message.contains("unreachable")) {
                return new CredentialTestResult(Result.UNREACHABLE, message);
            } else {
                return new CredentialTestResult(Result.ERROR, "Connect failed: " + message);
            }
        } else {
            return new CredentialTestResult(Result.ERROR, "Connect failed: " + e);
        }
    }

    private CredentialTestResult parseException(net.schmizz.sshj.common.SSHException e) {
        String message = e.getMessage();

        if (message != null) {
            if (message.startsWith("timeout") || message.contains("timed out")) {
                return new CredentialTestResult(Result.NO_ANSWER, message);
            } else if (message.startsWith("Connection refused")) {
                return new CredentialTestResult(Result.CONNECTION_REFUSED, message);
            } else if (message.toLowerCase().contains("auth fail")) {
                return new CredentialTestResult(Result.ACCESS_DENIED, message);
            } else if (message.toLowerCase().contains("auth not allowed")) {
                return new CredentialTestResult(Result.FAILED, message);
            } else if (message.startsWith("Exhausted available authentication methods")) {
                // Disconnected during authentication
                if (e.getCause() != null && e.getCause().getMessage() != null
                        && e.getCause().getMessage().toLowerCase().contains("disconnected")) {
                    return new CredentialTestResult(Result.WRONG_ANSWER, e.getCause().getMessage());
                }

                if (e.getCause() != null && e.getCause().getMessage() != null) {
                    return new CredentialTestResult(Result.ACCESS_DENIED, e.getCause().getMessage());
                }
                if (e.getCause() != null) {
                    return new CredentialTestResult(Result.ACCESS_DENIED, message + " ("
                            + e.getCause().getClass().getSimpleName() + ")");
                }
                return new CredentialTestResult(Result.ACCESS_DENIED, message);
            } else {
                return new CredentialTestResult(Result.ERROR, message);
            }
        } else {
            return new CredentialTestResult(Result.ERROR, "Unknown error: " + e);
        }
    }

    private boolean readMatch(InputStream stream, String match) throws IOException {
        Reader reader = new InputStreamReader(stream);

        for (int i = 0; i < match.length(); i++) {
            int ch = reader.read();

            if (ch != match.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Config that never uses a blocking random source.
     */
    static class CustomSshConfig extends DefaultConfig {
        @Override
        protected void initRandomFactory(boolean blocking) {
            super.initRandomFactory(false);
        }
    }
}
