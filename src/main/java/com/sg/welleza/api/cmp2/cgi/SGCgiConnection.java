/*
 * Sends one request to a server over TCP using hybrid encryption and returns the decrypted reply.
 * doOperation drives it: initCipher makes a fresh 8-byte DES session key and the ciphers,
 * getPublicKey fetches the server's RSA key as hex text, writeEncryptRequest sends the RSA-wrapped
 * key with the DES-encrypted payload, and readResponse decrypts the hex-encoded answer. Every
 * frame is a 4-byte length counting the kind byte and the body, then the kind byte, then the body.
 * connect must be called first, and sendAndReceive depends on the key state left by doOperation.
 */
package com.sg.welleza.api.cmp2.cgi;

import com.sg.welleza.api.crypto.SGRandom;
import com.sg.welleza.api.exception.SGCryptoException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import zenvetia.core.javax.crypto.Cipher;
import zenvetia.core.javax.crypto.NoSuchPaddingException;
import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactory;
import zenvetia.core.javax.crypto.spec.DESKeySpec;
import zenvetia.core.provider.rsa.RSAPublicKey;

/**
 * CGI Protocol 상에서 인증시스템과 통신을 지원하는 객체.
 * 
 * TCP/IP Protocol 상에서 지정된 host ip와 port로 연결하여 암호화된 요청을 보내고,
 * 인증시스템으로부터 암호화된 응답을 받는다.
 */
public class SGCgiConnection
{
	private String address = null;
	private int port = 0;

	private static String AsymmEncAlgo = "RSA";
	private static String symmEncAlgo = "DES/OFB/PKCS5Padding";

	/**
	 *<pre>
	 * MessageType를 정의하기 위한 상수값
	 * 1) CGIMSG_BINDREQ 32 공개키 요청
	 * 2) CGIMSG_MSG 34 암호화된 메시지
	 *</pre>	
	 */
	public static final byte CGIMSG_BINDREQ = 0x20;
	/**
	 * CGIMSG_BINDREQ is sent by getPublicKey, and CGIMSG_MSG is the kind doOperation uses for the
	 * encrypted request.
	 */
	public static final byte CGIMSG_MSG = 0x22;

	/**
	 * Raw DES key bytes, kept so writeEncryptRequest can RSA-encrypt exactly the bytes behind
	 * sessionKey for the server.
	 */
	private byte[] random = null;

	/**
	 * Server RSA key decoded from hex by getPublicKey; null until doOperation has run.
	 */
	private byte[] pubKeyBytes = null;

	private SecretKey sessionKey = null;

	private Socket socket = null;
	private DataInputStream fromServerStream = null;
	private DataOutputStream toServerStream = null;
	private Cipher encrypter;
	private Cipher decrypter;
	private Cipher rsacipher;
	/**
	 * Last decrypted reply, set by readResponse and returned by getData.
	 */
	private String responseData = null;

	public SGCgiConnection(String addr, int port)
	{
		this.address = addr;
		this.port = port;
	}

	/**
	 * Keeps printable ASCII 0x20 to 0x7e and turns every other byte into '.', so {0x41, 0x0A}
	 * becomes "A.".
	 */
	private static String bin2asc(byte[] binaryData)
	{
		StringBuffer convResult = new StringBuffer(100);
		for(int i = 0; i < binaryData.length; i++)
		{
			if(binaryData[i] >= 0x20 && binaryData[i] <= 0x7e)
			{
				convResult.append((char) binaryData[i]);
			} else
			{
				convResult.append('.');
			}
		}

		return convResult.toString();
	}

	/**
	 * Uses EUC-KR, falling back to the default charset when it is unsupported; readResponse
	 * decodes replies with the same charset.
	 */
	public static final byte[] convertStr2Bin(String str)
	{
		try
		{
			return str.getBytes("EUC-KR");
		} catch(UnsupportedEncodingException e)
		{
			return str.getBytes();
		}
	}

	private static void dumpByteArray(byte[] bytes)
	{
		dumpByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Prints 16 bytes per row, each row led by a 6-digit hex index and followed by an ASCII column
	 * in which bytes outside 0x20 to 0x7e show as '.'.
	 */
	private static void dumpByteArray(byte[] bytes, long startPosition, long range)
	{
		String hexStr = "";
		String asciiStr = "";
		int curChar;
		for(long i = startPosition; i < startPosition + range; i++)
		{
			if((i - startPosition) % 16 == 0)
			{
				hexStr += getHexString(i, 6) + "-";
			}

			hexStr += getHexString(bytes[(int) i]) + " ";

			curChar = bytes[(int) i] & 0xff;
			if(curChar < 0x20 || curChar >= 0x7f)
			{
				asciiStr += '.';
			} else
			{
				asciiStr += (char) curChar;
			}

			if((i - startPosition) % 16 == 15)
			{
				System.out.println(hexStr + " | " + asciiStr);
				hexStr = "";
				asciiStr = "";
			}
		}

		// Prints the final partial row when the range is not a multiple of 16.
		if(hexStr != "")
		{
			System.out.println(hexStr + " | " + asciiStr);
		}

	}

	private static String getHexString(byte number_)
	{
		return getHexString(number_ & 0xff, 2);
	}

	/**
	 * Builds the string from the lowest digit up, prepending each one, so it always has exactly
	 * length digits: 26 with length 2 gives 'A' and then '1', so "1A", and higher digits are
	 * dropped.
	 */
	private static String getHexString(long number_, int length)
	{
		String result = "";
		int curDigit;
		for(int i = 0; i < length; i++)
		{
			curDigit = (int) (number_ & 0xff);
			curDigit = curDigit % 16;
			if(curDigit < 10)
			{
				curDigit += '0';
				result = (char) curDigit + result;
			} else
			{
				curDigit += 'A';
				result = (char) (curDigit - 10) + result;
			}

			number_ /= 16;
		}

		return result;
	}

	/**
	 * Sends a 5-byte frame (int 2, the kind byte, one zero byte); the reply's length includes its
	 * kind byte, so len-1 bytes of hex text follow and are decoded into the key bytes.
	 */
	private byte[] getPublicKey() throws IOException
	{
		byte[] result = null;
		byte[] temp = new byte[1];
		toServerStream.writeInt(2);
		toServerStream.write(CGIMSG_BINDREQ);
		toServerStream.write(temp);
		toServerStream.flush();

		int len = fromServerStream.readInt();
		byte messageKind = fromServerStream.readByte();

		byte[] messageBytes = new byte[len - 1];
		fromServerStream.readFully(messageBytes);
		result = str2bin(new String(messageBytes));

		return result;
	}

	/**
	 * Big-endian low 16 bits, so 300 gives {0x01, 0x2C}; lengths above 65535 lose their high bits.
	 */
	private static byte[] htons(int port)
	{
		byte[] result = new byte[2];
		for(int i = 0; i < result.length; i++)
		{
			//input : 0x1234, i = 0; output[i] : 12 
			//input : 0x1234, i = 1; output[i] : 34
			result[i] = (byte) (port >> ((result.length - i - 1) * 8) & 0xff);
		}
		return result;
	}

	/**
	 * Each call draws new random bytes, so every doOperation uses a new session key.
	 */
	private void initCipher() throws SGCryptoException
	{
		try
		{
			SGRandom sr = new SGRandom();
			random = sr.generate(8);
			DESKeySpec desKeySpec = new DESKeySpec(random);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES", "ZenveTia_advance");
			this.sessionKey = keyFactory.generateSecret(desKeySpec);
			encrypter = Cipher.getInstance(symmEncAlgo, "ZenveTia_advance");
			decrypter = Cipher.getInstance(symmEncAlgo, "ZenveTia_advance");
			rsacipher = Cipher.getInstance(AsymmEncAlgo, "ZenveTia_advance");
		} catch(NoSuchAlgorithmException ne)
		{
			throw new SGCryptoException(ne);
		} catch(NoSuchProviderException pe)
		{
			throw new SGCryptoException(pe);
		} catch(NoSuchPaddingException pe)
		{
			throw new SGCryptoException(pe);
		} catch(Exception e)
		{
			throw new SGCryptoException("CA서버와 접속에 실패했습니다.", e);
		}
	}

	/**
	 * Reads a frame laid out like the requests, ignores its kind byte, decodes the hex body,
	 * decrypts it with the session key and decodes it as EUC_KR; any read or decrypt error becomes
	 * an SGCryptoException.
	 */
	private String readResponse() throws SGCryptoException
	{
		byte[] bytDataBuff = null;

		try
		{
			int len = fromServerStream.readInt();

			byte messageKind = fromServerStream.readByte();

			byte[] messageBytes = new byte[len - 1];
			fromServerStream.readFully(messageBytes);

			messageBytes = str2bin(new String(messageBytes));
			decrypter.init(Cipher.DECRYPT_MODE, sessionKey);
			bytDataBuff = decrypter.doFinal(messageBytes);
		} catch(Exception e)
		{
			throw new SGCryptoException("CA서버로부터  데이터 수신에 실패했습니다.\n", e);
		}

		String responseData;

		try
		{
			responseData = new String(bytDataBuff, "EUC_KR");
		} catch(UnsupportedEncodingException e)
		{
			responseData = new String(bytDataBuff);
		}
		this.responseData = responseData;
		return responseData;
	}

	/**
	 * Consumes two hex characters per pass (i is advanced twice), and since a value of 0 to 255
	 * has one or two hex digits and (1+1)/2 = (2+1)/2 = 1, each pair yields one byte: "0aFF" gives
	 * {0x0A, 0xFF}. An odd length makes substring throw, and non-hex text throws
	 * NumberFormatException.
	 */
	public static byte[] str2bin(String str)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int len = str.length();
		byte[] temp;
		int temp2;
		int shift;
		for(int i = 0; i < len; i++)
		{
			i++;
			temp2 = Integer.parseInt(str.substring(i - 1, i + 1), 16);
			shift = ((Integer.toHexString(temp2).length()) + 1) / 2;
			temp = new byte[shift];
			for(int j = 0; j < temp.length; j++)
			{
				temp[j] = (byte) ((temp2 >>> 8 * (shift - j - 1)) & 0xff);
			}
			try
			{
				bos.write(temp);
			} catch(IOException e)
			{
			}
		}
		return bos.toByteArray();
	}

	/**
	 * Body layout is [2-byte encrypted key length][RSA-encrypted key][2-byte payload length][DES
	 * payload]: a 128-byte key and a 24-byte payload make 156 bytes, so the frame length is 157.
	 */
	private void writeEncryptRequest(byte messageKind, String payload) throws SGCryptoException
	{
		byte[] messageBytes = null;

		try
		{
			RSAPublicKey pubKey = new RSAPublicKey(pubKeyBytes);
			rsacipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] encSessionKey = rsacipher.doFinal(random);

			// This exception and any other failure are caught by the handler below and rewrapped
			// with the send-failure message, so nothing is written unless encryption succeeds.
			if(encSessionKey.length > 0)
			{
				encrypter.init(Cipher.ENCRYPT_MODE, sessionKey);
				byte[] encPayloadBytes = encrypter.doFinal(convertStr2Bin(payload));

				byte[] encSessionKeyLen = htons(encSessionKey.length);
				messageBytes = new byte[2 + encSessionKey.length + 2 + encPayloadBytes.length];
				System.arraycopy(encSessionKeyLen, 0, messageBytes, 0, encSessionKeyLen.length);
				System.arraycopy(encSessionKey, 0, messageBytes, encSessionKeyLen.length, encSessionKey.length);
				System.arraycopy(htons(encPayloadBytes.length), 0, messageBytes, encSessionKeyLen.length + encSessionKey.length, 2);
				System.arraycopy(encPayloadBytes, 0, messageBytes, 2 + 2 + encSessionKey.length, encPayloadBytes.length);
			} else
			{
				throw new SGCryptoException("세션정보 암호화에 실패하였습니다. \n");
			}
		} catch(Exception e)
		{
			throw new SGCryptoException("CA서버로 데이터 전송에 실패했습니다.\n", e);
		}

		// Write request 
		writeRequest(messageKind, messageBytes);
	}

	/**
	 * The length written counts the kind byte as well, so it is the body length plus 1.
	 */
	private void writeRequest(byte messageKind, byte[] messageBytes) throws SGCryptoException
	{

		try
		{
			int bytesLen = messageBytes.length + 1;

			toServerStream.writeInt(bytesLen);
			toServerStream.write(messageKind);
			toServerStream.write(messageBytes);
			toServerStream.flush();
		} catch(IOException e)
		{
			throw new SGCryptoException("CA서버로 데이터 전송에 실패했습니다.\n", e);
		}
	}

	/**
	 * Must run before doOperation or sendAndReceive, because their streams stay null until here.
	 */
	public void connect() throws IOException
	{
		socket = new Socket(address, port);
		fromServerStream = new DataInputStream(socket.getInputStream());
		toServerStream = new DataOutputStream(socket.getOutputStream());
	}

	/**
	 * Closing the socket also closes its streams, and close errors are ignored.
	 */
	public void close()
	{
		try
		{
			if(socket != null)
				socket.close();
		} catch(IOException e)
		{
		}
	}

	/**
	 * A reply must start with "ok"; otherwise its text from index 4 on becomes the exception
	 * message.
	 */
	public String doOperation(String messageToServer) throws SGCryptoException
	{
		initCipher();
		try
		{
			pubKeyBytes = getPublicKey();
		} catch(IOException e)
		{
			throw new SGCryptoException("통신 장애가 발생하였습니다.", e);
		}
		writeEncryptRequest(CGIMSG_MSG, messageToServer);

		String serverResponse = readResponse();
		if(serverResponse == null)
			throw new SGCryptoException("CA서버로부터 데이터 수신에 실패했습니다.");

		if(!serverResponse.startsWith("ok"))
		{
			throw new SGCryptoException(serverResponse.substring(4, serverResponse.length()));
		}

		if(serverResponse.length() < 3)
			throw new SGCryptoException("response is too short!");

		return serverResponse;

	}

	/**
	 * Returns null until a reply has been read.
	 */
	public String getData()
	{
		return responseData;
	}

	/**
	 * Reuses the public key, session key and ciphers set by doOperation and skips its "ok" check;
	 * called before doOperation, the null state fails inside writeEncryptRequest and surfaces as
	 * SGCryptoException.
	 */
	public String sendAndReceive(byte messageKind, String messageToServer) throws SGCryptoException
	{
		// Write request 
		writeEncryptRequest(messageKind, messageToServer);

		// Read response
		return readResponse();
	}

}
