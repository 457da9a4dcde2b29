/*
 * Wraps another SSLSocketFactory so that every socket returned by any of the five createSocket
 * overloads has TLSv1.2 as its only enabled protocol, while cipher suite queries go straight to
 * the wrapped factory. ThemeDataLoader.enableTls12 installs it in OkHttp on API 16 to 21.
 */
package com.master.pkmaster.data;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Enables TLSv1.2 on an otherwise unmodified SSLSocket.
 */
public class Tls12SocketFactory extends SSLSocketFactory {

    private static final String[] TLS_PROTOCOLS = { "TLSv1.2" };

    /**
     * All socket creation is forwarded to this factory; this class only adjusts the sockets it
     * returns.
     */
    final SSLSocketFactory delegate;

    public Tls12SocketFactory(SSLSocketFactory base) {
        this.delegate = base;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(final Socket s, final String host, final int port, final boolean autoClose) throws IOException {
        return enableTls12Protocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(final String host, final int port) throws IOException {
        return enableTls12Protocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final String host, final int port, final InetAddress localHost, final int localPort) throws IOException {
        return enableTls12Protocols(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(final InetAddress host, final int port) throws IOException {
        return enableTls12Protocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(final InetAddress address, final int port, final InetAddress localAddress, final int localPort) throws IOException {
        return enableTls12Protocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Non-SSL sockets pass through unchanged; setEnabledProtocols replaces the enabled list, so
     * only TLSv1.2 stays enabled on each SSL socket.
     */
    private Socket enableTls12Protocols(Socket socket) {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(TLS_PROTOCOLS);
        }
        return socket;
    }
}
