/*
 * Creates TLS sockets for the https scheme of HttpEngine's Apache client. One SSLContext is built
 * lazily and reused. connectSocket connects with the params' connect timeout, applies the read
 * timeout and then checks the certificate host name. The layered createSocket wraps an already
 * connected socket and checks it the same way, and a failed check closes the socket and rethrows.
 */
package com.unionpay.client.mpos.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {
    private SSLContext sslContext = null;

    /**
     * Null key managers, trust managers and random source make the context use the platform
     * defaults; a failure becomes an IOException carrying only the message.
     */
    private static SSLContext createTrustAllContext()
            throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, (TrustManager[]) null, null);
            return context;
        } catch (Exception ex) {
            throw new IOException(ex.getMessage());
        }
    }

    /**
     * Apache's browser-compatible verifier starts the handshake if needed and throws on a name
     * mismatch; the socket is closed before the exception is rethrown.
     */
    private static void verifyHostname(SSLSocket sslSocket, String host)
            throws IOException {
        try {
            org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
                    .verify(host, sslSocket);
        } catch (IOException ex) {
            try {
                sslSocket.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
            throw ex;
        }
    }

    private SSLContext getSslContext()
            throws IOException {
        if (this.sslContext == null) {
            this.sslContext = createTrustAllContext();
        }
        return this.sslContext;
    }

    public Socket connectSocket(Socket socket, String host,
                                int port,
                                InetAddress localAddress, int localPort,
                                HttpParams params)
            throws IOException, UnknownHostException,
            ConnectTimeoutException {
        int connectionTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress = new InetSocketAddress(
                host, port);
        // A socket passed in must already be an SSLSocket or the cast fails; when it is null, a
        // new unconnected socket comes from createSocket.
        SSLSocket sslSocket = (socket != null) ? (SSLSocket) socket
                : (SSLSocket) createSocket();
        // When a local address is given, a negative local port is clamped to 0, which means any
        // free port.
        if ((localAddress != null) || (localPort > 0)) {
            if (localPort < 0) {
                localPort = 0;
            }
            sslSocket.bind(
                    new InetSocketAddress(localAddress, localPort));
        }
        try {
            sslSocket.connect(remoteAddress, connectionTimeout);
        } catch (IOException ex) {
            // Only a socket created here is closed on failure; a caller-supplied socket stays the
            // caller's to close.
            if (socket == null) {
                try {
                    sslSocket.close();
                } catch (IOException ignored) {
                    // nothing more to do
                }
            }
            throw ex;
        }
        // The read timeout is set before the host check, so a stalled handshake inside
        // verifyHostname also times out after soTimeout.
        sslSocket.setSoTimeout(soTimeout);
        verifyHostname(sslSocket, host);
        return (Socket) sslSocket;
    }

    public Socket createSocket()
            throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    public Socket createSocket(Socket socket, String host,
                               int port, boolean autoClose)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory()
                .createSocket(socket, host, port, autoClose);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    /**
     * Any two instances are equal and share one hash code, whatever their context state.
     */
    public boolean equals(Object other) {
        return (other != null) && (other.getClass().equals(
                TlsSocketFactory.class));
    }

    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

    public boolean isSecure(Socket socket)
            throws IllegalArgumentException {
        // Returns true for any socket passed in.
        return true;
    }
}
