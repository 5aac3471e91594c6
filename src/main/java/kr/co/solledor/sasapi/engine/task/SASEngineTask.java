/*
 * Serves one client socket on its own thread with a length-prefixed protocol: six ASCII digits
 * giving a length, then that many bytes of request text. The request goes to the shared SASManager
 * at index 0. This object, registered as the completion listener, receives the result in
 * onSASRunCompleted, while run polls the finished flag every 10 ms. The reply is written back in
 * the same framing, and the socket is closed at the end either way.
 */
package kr.co.solledor.sasapi.engine.task;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.SASRunCompletedListener;
import kr.co.solledor.sasapi.SASRunStatusChangedListener;

public class SASEngineTask implements Runnable, SASRunCompletedListener, SASRunStatusChangedListener {
	private Socket clientSock = null;
	
	private boolean finished = false;
	private String result = "";
	
	public SASEngineTask(Socket client) {
		clientSock = client;
	}

	@Override
	public void onSASRunCompleted(int threadIdx, String jsonResult) {
		// result is stored before finished is set, because the polling loop reads result as soon
		// as it sees the flag.
		result = jsonResult;
		finished = true;
	}

	@Override
	public void onSASRunStatusChanged(int threadIdx, int statusCode) {
	}
	
	@Override
	public void run() {
		InputStream input;
		OutputStream output;

		try {
			input = clientSock.getInputStream();
			output = clientSock.getOutputStream();

			/* 전문의 길이를 먼저 읽는다. */
			byte[] readData = readFully(input, 6);
			byte[] readBuff = null;

			if (readData != null) {
				// The prefix is parsed as decimal, so "000042" asks for 42 more bytes; both reads
				// use the platform default charset.
				readBuff = readFully(input, Integer.parseInt(new String(readData)));
			}

			String recvRequest = new String(readBuff);

			System.out.println("---------> : " + recvRequest);

			/* 항상 1개의 SAS 엔진에서만 동작한다. (항상 인덱스는 0) */
			SASManager.initInstance();

			SASManager sas = SASManager.getInstance();
			SASManager.setDebugMode(true);

			sas.addSASRunCompletedListener(this);
			sas.addSASRunStatusChangedListener(this);

			sas.run(0, recvRequest);

			/* 처리가 완료될때까지 기다린다. */
			while (true) {
				try {
					Thread.sleep(10);
				} catch (Exception ignore) {
				}

				// The loop has no timeout and ends only when the completion callback fires.
				if (finished == true) {
					break;
				}
			}

			// The length is counted in bytes of the default encoding and written as six
			// zero-padded digits, so 42 becomes 000042, matching the request framing.
			byte[] resultSet = result.getBytes();

			/* 전문의 길이를 기록... */
			output.write(String.format("%06d", resultSet.length).getBytes());
			
			/* 전문을 기록... */
			output.write(resultSet);
			output.flush();

			System.out.println("<--------- : " + result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				clientSock.close();
			} catch (IOException ignore) {
			}
		}
	}

	public void start() {
		(new Thread(this)).start();
	}

	/* 요청한 만큼의 길이의 전문이 읽혔음을 확인한다. */
	private static byte[] readFully(InputStream input, int len) throws IOException {
		// read may return fewer bytes than asked for, so it is repeated until len bytes arrive; an
		// early end of stream gives null rather than a short array.
		byte[] data = new byte[len];

		int readLen = 0;
		int size = 0;

		while (readLen < len) {
			size = input.read(data, readLen, len - readLen);

			if (size == -1) {
				break;
			}

			readLen += size;
		}

		if (readLen == 0) {
			return null;
		} else if (readLen < len) {
			return null;
		}

		return data;
	}
}
