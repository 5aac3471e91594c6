/*
 * Applied by the HTTPS server to each connection: it takes the context's default SSL parameters
 * and sets client authentication to not required before handing them over.
 */
package kr.co.solledor.sasapi.engine.listener;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * HTTPS settings of the listener: the context's default parameters, no client certificate.
 */
public class SslContextConfigurator extends HttpsConfigurator {
	public SslContextConfigurator(SSLContext context) {
		super(context);
	}

	@Override
	public void configure(HttpsParameters params) {
		SSLParameters sslParams = getSSLContext().getDefaultSSLParameters();
		sslParams.setNeedClientAuth(false);
		params.setSSLParameters(sslParams);
	}
}
