/*
 * Every method passes its arguments unchanged to mWrapper and returns that factory's result, so an
 * instance behaves exactly like the wrapped factory. A subclass can override a single method to
 * change one way of creating sockets. An IOException from the wrapped factory reaches the caller
 * unchanged.
 */
package com.garbenor.waiqing.test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * An SSLSocketFactory that makes its sockets with the factory it wraps (mWrapper).
 */
public class SSLSocketFactoryWrapper extends SSLSocketFactory{

	/**
	 * Each method uses it without a null check, so a null passed to the constructor fails with a
	 * NullPointerException at the first call, not at construction.
	 */
	final SSLSocketFactory mWrapper;

	public SSLSocketFactoryWrapper(SSLSocketFactory wrapper){
		mWrapper = wrapper;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mWrapper.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mWrapper.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the already connected socket s; autoClose decides whether closing the
		// TLS socket also closes s.
		return mWrapper.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns a socket that is not yet connected; the caller connects it later.
		return mWrapper.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return mWrapper.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return mWrapper.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return mWrapper.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return mWrapper.createSocket(address, port, localAddress, localPort);
	}
}
