/*
 * Checks whether the network reaches outside hosts, returning TRUE from call() as soon as one of
 * two hosts answers. Kind 0 tries a TLS handshake and a HEAD request against the first two
 * TorneRaService.DNS_SERVERS pairs. Any other kind sends a hand-built DNS query over UDP to the
 * first two DNS_ADDRESSES. Each socket is registered with the CancellationScope before its
 * blocking calls, and once the scope is no longer active the remaining hosts are skipped. An
 * exception during a host's attempt counts as that host not answering instead of escaping call().
 */
package unnamed;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.tornera.client.vpn.TorneRaService;

public final class NetworkProbeTask implements Callable {
    public final int kind;
    public final CancellationScope guard;

    public NetworkProbeTask(TorneRaService torneRaService, CancellationScope cancellationScope, int kind) {
        this.kind = kind;
        this.guard = cancellationScope;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        int kind = this.kind;
        CancellationScope cancellationScope = this.guard;
        switch (kind) {
            case 0: {
                // HTTPS probe: TLS handshake and a HEAD request against each host
                Pair[] hosts = TorneRaService.DNS_SERVERS;
                boolean reachable = false;
                // Hosts are tried in order and the loop breaks on the first success, so the second
                // host is contacted only if the first fails.
                for (int i = 0; i < 2; i++) {
                    Pair pair = hosts[i];
                    if (cancellationScope.isActive()) {
                        Object result;
                        try {
                            Socket socket = new Socket();
                            cancellationScope.register(socket);
                            boolean answered;
                            try {
                                // pair.first is the address dialled on port 443 with a 2000 ms
                                // connect timeout; pair.second is the name used for TLS and the
                                // Host header.
                                socket.connect(new InetSocketAddress((String) pair.first, 443), 2000);
                                socket.setSoTimeout(2500);
                                // The TLS socket is layered over the connected plain socket with
                                // autoClose true, so closing it also closes the underlying socket.
                                Socket createSocket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, (String) pair.second, 443, true);
                                SSLSocket sslSocket = (SSLSocket) createSocket;
                                cancellationScope.register(sslSocket);
                                try {
                                    sslSocket.setSoTimeout(2500);
                                    SSLParameters sslParameters = sslSocket.getSSLParameters();
                                    // With the "HTTPS" identification algorithm the handshake
                                    // checks the certificate against pair.second, so a certificate
                                    // for another name makes it throw and the host counts as down.
                                    sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                                    sslSocket.setSSLParameters(sslParameters);
                                    sslSocket.startHandshake();
                                    OutputStream outputStream = sslSocket.getOutputStream();
                                    byte[] bytes = ("HEAD / HTTP/1.1\r\nHost: " + pair.second + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                                    outputStream.write(bytes);
                                    sslSocket.getOutputStream().flush();
                                    // A single byte of reply is enough. read() returning -1
                                    // (closed before any data) counts as no answer, and a silent
                                    // server hits the 2500 ms read timeout and throws.
                                    answered = sslSocket.getInputStream().read() >= 0;
                                } catch (Throwable t) {
                                    // The socket is closed through closeFinally with the original
                                    // throwable, then the throwable is rethrown to the outer
                                    // catch.
                                    CommonUtils.closeFinally(sslSocket, t);
                                    throw t;
                                }
                                sslSocket.close();
                            } catch (Throwable t) {
                                CommonUtils.closeFinally(socket, t);
                                throw t;
                            }
                            socket.close();
                            result = Boolean.valueOf(answered);
                        } catch (Throwable t) {
                            result = new Failure(t);
                        }
                        // Any failure collapses to FALSE, so errors never propagate out of call().
                        if (result instanceof Failure) {
                            result = Boolean.FALSE;
                        }
                        if (((Boolean) result).booleanValue()) {
                            reachable = true;
                            break;
                        }
                    }
                }
                return Boolean.valueOf(reachable);
            }
            default: {
                // DNS probe: a UDP query whose reply must echo the query id
                String[] servers = TorneRaService.DNS_ADDRESSES;
                boolean reachable = false;
                for (int i = 0; i < 2; i++) {
                    String server = servers[i];
                    if (cancellationScope.isActive()) {
                        Object result;
                        try {
                            DatagramSocket datagramSocket = new DatagramSocket();
                            cancellationScope.register(datagramSocket);
                            boolean answered;
                            try {
                                // Connecting the datagram socket to port 53 fixes the destination
                                // for send and limits receive to packets from that server.
                                datagramSocket.connect(new InetSocketAddress(server, 53));
                                datagramSocket.setSoTimeout(2000);
                                // The query id is the low 16 bits of elapsedRealtime; for example,
                                // 123456789 ms gives 0xCD15 = 52501, which is sent as the bytes
                                // 205 and 21.
                                int queryId = (int) (SystemClock.elapsedRealtime() & 65535);
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // DNS header: the id, flags 0x0100 (recursion desired), one
                                // question, and zero answer, authority and additional records.
                                byteArrayOutputStream.write(new byte[]{(byte) (queryId >>> 8), (byte) queryId, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                                // The name is the id followed by ".example.com", written as
                                // length-prefixed labels: "52501.example.com" becomes 5 "52501", 7
                                // "example", 3 "com".
                                for (String label : (List<String>) StringSearchKt.split(queryId + ".example.com", new char[]{'.'}, 6)) {
                                    byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
                                    byteArrayOutputStream.write(labelBytes.length);
                                    byteArrayOutputStream.write(labelBytes);
                                }
                                // A zero byte ends the name, followed by QTYPE 1 (A) and QCLASS 1
                                // (IN).
                                byteArrayOutputStream.write(0);
                                byteArrayOutputStream.write(new byte[]{0, 1, 0, 1});
                                byte[] byteArray = byteArrayOutputStream.toByteArray();
                                datagramSocket.send(new DatagramPacket(byteArray, byteArray.length));
                                byte[] response = new byte[512];
                                DatagramPacket datagramPacket = new DatagramPacket(response, 512);
                                // Blocks for up to the 2000 ms timeout, then throws, which counts
                                // as no answer; replies longer than 512 bytes are cut to the
                                // buffer.
                                datagramSocket.receive(datagramPacket);
                                // A reply counts if it holds a full 12-byte header, echoes both id
                                // bytes and has the QR bit (0x80 of byte 2) set. The response code
                                // is not examined, so an error reply still counts as reachable.
                                answered = datagramPacket.getLength() >= 12 && (response[0] & 255) == (queryId >>> 8) && (response[1] & 255) == (queryId & 255) && (response[2] & 128) != 0;
                            } catch (Throwable t) {
                                CommonUtils.closeFinally(datagramSocket, t);
                                throw t;
                            }
                            datagramSocket.close();
                            result = Boolean.valueOf(answered);
                        } catch (Throwable t) {
                            result = new Failure(t);
                        }
                        if (result instanceof Failure) {
                            result = Boolean.FALSE;
                        }
                        if (((Boolean) result).booleanValue()) {
                            reachable = true;
                            break;
                        }
                    }
                }
                return Boolean.valueOf(reachable);
            }
        }
    }
}
