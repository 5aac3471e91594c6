/*
 * Wraps a pluggable transport that sends an encoded CMP message and returns the reply bytes.
 * getInstance parses the URL string with the nested URL class, and the private constructor picks
 * the SPI by scheme: http and https get the HTTP implementation, cmp gets the socket one, and
 * anything else is rejected. close, connect and sendAndReceive all forward straight to that single
 * SPI, so a new transport is added by subclassing SPI.
 */
package com.sg.welleza.api.cmp2;

import com.sg.welleza.api.cmp2.impl.CMPHttpConnection;
import com.sg.welleza.api.cmp2.impl.CMPSocketConnection;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * CMP Protocol 상의 인증시스템과 통신을 지원하는 객체<br>
 * engineXXXX() 메소드를 구현함으로써 사용자가 새로운 기능의 <code>CMPConnection</code> 객체를 생성할 수 있다.
 */
public class CMPConnection
{
	public abstract static class SPI
	{
		/* connection을 닫기 위해 사용되는 추상 메서드 */
		public abstract void engineClose();

		/* connection을 연결하기 위해 사용되는 추상 메서드 */
		public abstract void engineConnect() throws IOException;

		/* 실제 메시지를 보내고 응답 값을 리턴하기 위해 사용되는 추상 메서드 */
		public abstract byte[] engineSendAndReceive(byte[] message) throws IOException;

	}

	public static class URL
	{
		String protocol;
		String host;
		int port;
		String path;

		public URL(String url) throws MalformedURLException
		{
			int pos = url.indexOf("://");
			if(pos < 0)
				throw new MalformedURLException("Illegal Url String. url: " + url);

			this.protocol = url.substring(0, pos);
			pos += 3;
			int pos2 = url.indexOf("/", pos);
			if(pos2 > 0)
				path = url.substring(pos2 + 1);
			int colonPos = url.indexOf(":", pos);
			// The host ends at the colon if there is one, otherwise at the first slash, otherwise
			// at the end of the string.
			String host = url.substring(pos, (colonPos < 0 ? pos2 < 0 ? url.length() : pos2 : colonPos));
			int port = colonPos < 0 ? getDefaultPort(protocol) : Integer.parseInt(url.substring(colonPos + 1, pos2 < 0 ? url
					.length() : pos2));

			this.host = host;
			this.port = port;
		}

		int getDefaultPort(String protocol)
		{
			if(protocol.equalsIgnoreCase("http"))
				return 80;
			if(protocol.equalsIgnoreCase("https"))
				return 443;
			if(protocol.equalsIgnoreCase("cmp"))
				return 4502;
			return 80;
		}

		public String getHost()
		{
			return host;
		}

		public String getPath()
		{
			return path;
		}

		public int getPort()
		{
			return port;
		}

		public String getProtocol()
		{
			return protocol;
		}

		@Override
		public String toString()
		{
			if(protocol == null)
				return super.toString();
			String url = new StringBuffer().append(protocol).append("://").append(host).append(":").append(port).append(path == null ? "/" : "/" + path)
					.toString();
			return url;
		}
	}

	/**
	 * getInstance()에서 호출될 constructor. 해당 protocol에 맞는 spi를 생성.
	 */
	private CMPConnection(URL url)
	{
		SPI spi = null;
		if(url.getProtocol().equals("http") || url.getProtocol().equals("https"))
			spi = new CMPHttpConnection(url);
		else if(url.getProtocol().equals("cmp"))
			spi = new CMPSocketConnection(url);
		else
			throw new IllegalArgumentException("Illegal URL String, url=" + url.toString());
		this.spi = spi;
	}

	public static CMPConnection getInstance(String urlSpec) throws MalformedURLException
	{
		return new CMPConnection(new URL(urlSpec));
	}

	public static void main(String[] args) throws MalformedURLException
	{
		URL url = new URL("cmp://localhost:389");
		System.out.println(url.toString());

		url = new URL("cmp://localhost:389/");
		System.out.println(url.toString());

		url = new URL("cmp://localhost/");
		System.out.println(url.toString());

		url = new URL("cmp://localhost/ca/request.do");
		System.out.println(url.toString());

		url = new URL("cmp://localhost:8080/ca/request.do");
		System.out.println(url.toString());

	}

	// CMPConnection은 사용한 connection 객체를 명시적으로 닫아줄 수 있는 close()를 제공.
	public void close()
	{
		spi.engineClose();
	}

	// CMPConnection은 connection을 맺어줄 수 있는 connect()를 제공.
	public void connect() throws IOException
	{
		spi.engineConnect();
	}

	private SPI spi;

	// CA와 클라이언트의 message 전송 및 응답을 담당하는 method.
	public byte[] sendAndReceive(byte[] message) throws IOException
	{
		return spi.engineSendAndReceive(message);
	}
}
