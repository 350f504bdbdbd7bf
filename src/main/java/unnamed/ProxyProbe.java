/*
 * Checks whether a local SOCKS5 proxy can carry real HTTPS traffic. For each target in a fixed
 * list of host and path pairs, probe opens a socket to the given local port, runs a SOCKS5
 * handshake with username/password authentication and asks the proxy to connect to that host on
 * port 443. It then runs TLS with host name checking over the same socket and sends a single HTTP
 * GET. A target passes only when the status line is HTTP/1.0 or HTTP/1.1 with code 200 or 204.
 * readFully supplies the exact-length reads that the binary handshake needs, and the cancellation
 * scope has each socket registered with it and is checked around every target.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class ProxyProbe {
    /**
     * Targets are tried in list order; each pair holds the host first and the request path second.
     */
    public static final List probeTargets = ListUtils.listOf(new Pair[]{new Pair("cp.cloudflare.com", "/generate_204"), new Pair("", "/generate_204"), new Pair("detectportal.firefox.com", "/success.txt")});

    /**
     * Returns the number of targets attempted and the number that passed. It stops after two
     * passes, so a fully reachable route gives 2 attempts and 2 passes, and with three targets
     * there are never more than 3 attempts.
     */
    public static RouteProbeSummary probe(int socksPort, String socksPassword, CancellationScope scope) {
        int attempts = 0;
        int successes = 0;
        for (Pair keyValuePair : (List<Pair>) probeTargets) {
            String host = (String) keyValuePair.first;
            String path = (String) keyValuePair.second;
            // A cancelled scope ends the loop before the next target is tried, and the counts
            // gathered so far are returned.
            if (!scope.isActive()) {
                break;
            }
            boolean passed;
            try {
                Socket socket = new Socket();
                scope.register(socket);
                try (Socket connection = socket) {
                    connection.connect(new InetSocketAddress("", socksPort), 1000);
                    // The connect waits at most 1000 ms and each later read at most 1500 ms; a
                    // timeout throws, and the catch below counts the target as failed.
                    connection.setSoTimeout(1500);
                    OutputStream outputStream = connection.getOutputStream();
                    InputStream inputStream = connection.getInputStream();
                    // SOCKS5 greeting
                    outputStream.write(new byte[]{5, 1, 2});
                    outputStream.flush();
                    // The greeting offers only method 2 (username/password), so any other choice
                    // from the server fails the target.
                    if (!Arrays.equals(readFully(inputStream, 2), new byte[]{5, 2})) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // username/password authentication
                    Charset charset = StandardCharsets.US_ASCII;
                    byte[] user = "probe".getBytes(charset);
                    byte[] secret = socksPassword.getBytes(charset);
                    // The auth message is version 1, then the user length and the user, then the
                    // password length and the password, with each length held in a single byte.
                    outputStream.write(ByteUtils.concat(ByteUtils.concat(ByteUtils.concat(new byte[]{1, (byte) user.length}, user), new byte[]{(byte) secret.length}), secret));
                    outputStream.flush();
                    // A reply of 1,0 means the credentials were accepted; anything else fails the
                    // target.
                    if (!Arrays.equals(readFully(inputStream, 2), new byte[]{1, 0})) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // CONNECT request addressed by domain name
                    byte[] hostBytes = host.getBytes(charset);
                    // The request header is version 5, command 1 (connect), reserved 0 and address
                    // type 3 (domain name), followed by the host length byte.
                    byte[] request = new byte[5];
                    request[0] = 5;
                    request[1] = 1;
                    request[2] = 0;
                    request[3] = 3;
                    request[4] = (byte) hostBytes.length;
                    // The port is sent as two big-endian bytes, 1*256+187 = 443, which matches the
                    // port used for TLS below.
                    outputStream.write(ByteUtils.concat(ByteUtils.concat(request, hostBytes), new byte[]{1, (byte) 187}));
                    outputStream.flush();
                    byte[] reply = readFully(inputStream, 4);
                    // Only reply code 0 counts as success; the fourth byte gives the type of the
                    // bound address that follows.
                    if (reply[0] != 5 || reply[1] != 0) {
                        throw new IllegalStateException("Check failed.");
                    }
                    // Type 1 keeps 4 address bytes, type 4 uses 16 and type 3 reads a length byte
                    // first. For example, a bound domain of 11 bytes makes the skip below read 13
                    // bytes, the extra 2 being the port.
                    int addressLength = 4;
                    byte addressType = reply[3];
                    if (addressType != 1) {
                        if (addressType != 3) {
                            if (addressType != 4) {
                                throw new IllegalStateException("socks_reply_invalid");
                            }
                            addressLength = 16;
                        } else {
                            addressLength = readFully(inputStream, 1)[0] & 0xff;
                        }
                    }
                    // skip the bound address and port
                    readFully(inputStream, addressLength + 2);
                    SocketFactory factory = SSLSocketFactory.getDefault();
                    // The TLS layer is built over the socket that is already tunnelled through the
                    // proxy, and autoClose true makes closing the TLS socket close that connection
                    // too.
                    SSLSocket tls = (SSLSocket) ((SSLSocketFactory) factory).createSocket(connection, host, 443, true);
                    scope.register(tls);
                    try (SSLSocket secure = tls) {
                        secure.setSoTimeout(1500);
                        SSLParameters sslParameters = secure.getSSLParameters();
                        // The HTTPS identification algorithm makes the handshake check the
                        // certificate against the host name, so a certificate issued for another
                        // name fails the target.
                        sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                        secure.setSSLParameters(sslParameters);
                        secure.startHandshake();
                        OutputStream tlsOutput = secure.getOutputStream();
                        // Connection: close asks the server to end the exchange after one
                        // response, and only the status line is read from it.
                        tlsOutput.write(("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nConnection: close\r\n\r\n").getBytes(charset));
                        secure.getOutputStream().flush();
                        String statusLine = new BufferedReader(new InputStreamReader(secure.getInputStream(), charset), 8192).readLine();
                        // readLine returns null when the stream ends first; that null becomes an
                        // empty string, which fails the pattern below.
                        String status = statusLine != null ? StringSearchKt.take(statusLine, 128) : null;
                        if (status == null) {
                            status = "";
                        }
                        // For example, "HTTP/1.1 204 No Content" passes, while "HTTP/1.1 301
                        // Moved" and "HTTP/2 200" do not.
                        passed = Pattern.compile("HTTP/1\\.[01] (200|204)( .*)?").matcher(status).matches();
                    }
                }
            } catch (Throwable th) {
                // Any exception, whether a timeout, a failed handshake check or a TLS error, just
                // marks this target as failed and moves on.
                passed = false;
            }
            // If the scope was cancelled while this target ran, its result is dropped rather than
            // counted.
            if (!scope.isActive()) {
                break;
            }
            attempts++;
            if (passed) {
                successes++;
            }
            // Two passes are enough, so the remaining targets are skipped.
            if (successes >= 2) {
                break;
            }
        }
        return new RouteProbeSummary(attempts, successes);
    }

    /**
     * Reads exactly length bytes, looping because a single read may return fewer; a length of 0
     * returns an empty array without reading.
     */
    public static final byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (true) {
            if (offset >= length) {
                return buffer;
            }
            int read = inputStream.read(buffer, offset, length - offset);
            // End of stream before length bytes have arrived throws, and probe counts that as a
            // failed target.
            if (read <= 0) {
                throw new IllegalStateException("Check failed.");
            }
            offset += read;
        }
    }
}
