/*
 * Carries byte messages over a plain socket using a length-prefixed frame. connect opens the
 * socket through SGSocketFactory; send writes a 5-byte header and then the payload, and receive
 * reads one frame back. sendAndReceive chains the two for a request/response exchange. connect
 * must run before any other method, and close releases the socket.
 */
package com.sg.welleza.api.cmp;

import com.sg.welleza.api.util.SGSocketFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import lombok.SneakyThrows;

public class CMPConnection {

	/**
	 * 접속 Host 주소
	 */
    private String address;
    
    /**
     * Socket Port
     */
    private int port = 80;
    /**
     * Null until connect succeeds; send and receive refuse to run while it is null or closed.
     */
    private Socket socket;

	public CMPConnection(String address, int port) {
		this.address = address;
		this.port = port;
	}
    
    /**
     * Soket 종료
     */
	public void close() {
		// Close errors are ignored, so calling it repeatedly, or before connect, does nothing
		// harmful.
		try { if(socket != null) socket.close(); } catch(IOException ignore) {}
	}

	/**
	 * Socket 접속
	 * 
	 * @throws IOException
	 */
    public void connect() throws IOException {
    	socket = SGSocketFactory.getInstance().createSocket(this.address, this.port);
    }

    /**
     * Socket 종료 여부
     */
    public boolean isClosed() {
        // Requires a prior connect, since socket is still null before that.
        return this.socket.isClosed();
    }

    /**
     * 응답 수신
     * 
     * @throws IOException
     */
    @SneakyThrows
    byte[] receive() {
    	if (this.socket == null || this.socket.isClosed()) {
			throw new IllegalStateException("not connected!");
		}

    	// The header is four length bytes plus a fifth byte; the length counts that fifth byte as
    	// part of the body.
    	byte[] lbuf = new byte[5];
    	try {
	    	InputStream is = this.socket.getInputStream();
			int hread = 0;
			// A short read is retried until all 5 header bytes arrive or the stream ends.
			while (hread < lbuf.length) {
				int n = is.read(lbuf, hread, lbuf.length - hread);
				if (n < 0) {
					break;
				}
				hread += n;
			}
			int len = ByteUtils.bytesToInt(lbuf, 0, 4);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
			byte[] tbuf = new byte[1024];
			int copied = 0;
			// The header length includes the extra header byte, so the payload is one less. For
			// example, a header of 101 means 100 payload bytes are copied.
			int totalSize = len - 1;
			
			// Stops early if the peer closes, returning whatever was collected so far.
			while (copied < totalSize) {
				int size = is.read(tbuf);
				if (size < 0) {
					break;
				}
	
				baos.write(tbuf, 0, size);
				copied += size;
			}
			return baos.toByteArray();
		} catch (IOException e) {
			throw e;
		}
    }

	/**
	 * 데이터 전송
	 * 
	 * @param data
	 */
	@SneakyThrows
	public void send(byte[] data) {
		if (this.socket == null || this.socket.isClosed()) {
			throw new IllegalStateException("not connected!");
		}

		byte[] lbuf, buf = null;
		try {
			// first add length
			int totalLength = data.length + 1;
			lbuf = ByteUtils.intToBytes(totalLength);
			buf = new byte[5];
			// Right-aligns the encoded length within the first four header bytes; the fifth byte
			// stays zero.
			System.arraycopy(lbuf, 0, buf, 4 - lbuf.length, lbuf.length);

			OutputStream os = this.socket.getOutputStream();
			os.write(buf);
			os.write(data, 0, data.length);
			// Flushing before returning makes sure the whole frame has been sent before
			// sendAndReceive starts reading the reply.
			os.flush();
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * 데이터 전송후 응답수신
	 * 
	 * @param aData
	 * @throws IOException
	 */
	public byte[] sendAndReceive(byte[] aData) {
		this.send(aData);
		return this.receive();
	}
}
