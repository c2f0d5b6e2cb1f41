package com.garbenor.waiqing.test;

import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory of the https resources a web page loads through InterceptingWebViewClient:
 * the sockets of the platform's own TLS factory.
 */
public class WebSSLSocketFactory extends SSLSocketFactoryWrapper{

	public WebSSLSocketFactory(SSLSocketFactory factory){
		super(factory);
	}
}
