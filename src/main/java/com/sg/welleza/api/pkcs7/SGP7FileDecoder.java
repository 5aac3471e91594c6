/*
 * Streams the body of a file through a DataParser and writes what it returns to an output file.
 * The input starts with a 4-byte length followed by that many bytes of PKCS7 encoding, and the
 * body starts at offset empty.length. decode reads the length and the encoding first and passes
 * them to the parser through setDetachedData. It then feeds the body in chunks to update, writes
 * each returned block, and ends with doFinal. readFully and decode share the inherited readBuffer
 * and writeBuffer, so readFully leaves readBuffer cleared for the body loop.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SGP7FileDecoder extends FileCommon {

	private DataParser parser = null;

	public SGP7FileDecoder(DataParser parser) {
		this.parser = parser;
	}

	public static void main(String[] args) throws SGCryptoException, IOException {
		SGAPI.init();
		
		SGCertificateSet keySet = new SGCertificateSet();
		keySet.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/signCert.der")));
		keySet.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/signPri.key"), "PASSWORD"));
		keySet.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/kmCert.der")));
		keySet.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/kmPri.key"), "PASSWORD"));
		
		// RandomAccessFile in "rw" mode does not truncate, so deleting the old output first keeps
		// stale trailing bytes out of the result and its reported size.
		new File("BerReader.exe").delete();
		
		SGSignedAndEnvelopedData decodeData = new SGSignedAndEnvelopedData();
		decodeData.init(SGSignedAndEnvelopedData.DETACHED, keySet.getKmCertificate(), keySet.getKmPrivateKey());

		SGP7FileDecoder test = new SGP7FileDecoder(decodeData);
		
		long fileSize = test.decode("p7.out", "BerReader.exe");
		System.out.println("Decoded fileSize = " + fileSize);
	}

	/**
	 * Reads exactly len - off bytes into b, starting at index 0 of b, one readBuffer load at a
	 * time, with the last load limited to what remains. For example, a 4096-byte buffer and a len
	 * of 10000 give loads of 4096, 4096 and 1808. Any read that fills less than the limit,
	 * including -1 at end of file, throws IOException.
	 */
	private int readFully(FileChannel fc, byte[] b, int off, int len)
			throws IOException {
		int byteLeft = len - off;
		int totalRead = 0;
		
		while (byteLeft > 0) {
			readBuffer.clear();
			
			if (readBuffer.capacity() > byteLeft)
				readBuffer.limit(byteLeft);
	
			int readCount = fc.read(readBuffer);
			
			if (readCount < readBuffer.limit()) {
				System.out.println("readCount = "+readCount);
				System.out.println("readBuffer.limit() = "+readBuffer.limit());
				throw new IOException("Fail to read the full buffer!");
			}
			else {
				byteLeft -= readCount;
	
				totalRead += readValue(readBuffer, b, totalRead, readCount);
			}
		}
		readBuffer.clear();
		
		return (totalRead);
	}
	
	
	public long decode(String inFileName, String outFileName) {
		return ((Long) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				RandomAccessFile file = null;
				FileChannel outFileChannel = null;
				FileChannel inFileChannel = null;
				long fileSize = -1;

				try {
					file = new RandomAccessFile(outFileName, "rw");
					outFileChannel = file.getChannel();

					inFileChannel = new RandomAccessFile(inFileName, "r").getChannel();
					
					// Limiting the cleared readBuffer to 4 bytes reads only the size field and
					// leaves the channel at the start of the encoding.
					readBuffer.limit(4);
					int readCount = inFileChannel.read(readBuffer);
					if (readCount < readBuffer.limit()) {
						throw new IOException("Failed to read the size field!");
					}
					byte[] sizeBytes = new byte[4];
					readValue(readBuffer, sizeBytes);
					int pkcs7Len = ByteUtils.bytesToInt(sizeBytes);
					// Rejects a negative length or one longer than the bytes left, so a corrupt
					// field cannot force a huge allocation. For example, a 100-byte file at
					// position 4 accepts at most 96.
					if (pkcs7Len < 0 || pkcs7Len > inFileChannel.size() - inFileChannel.position()) {
						throw new IOException("Invalid size field: " + pkcs7Len);
					}
					byte[] pkcs7Data = new byte[pkcs7Len];
					readFully(inFileChannel, pkcs7Data, 0, pkcs7Data.length);
					System.out.println("pkcs7Data.length = "+pkcs7Data.length);
					parser.setDetachedData(pkcs7Data);

					int readSize = 0;
					// Jumps to empty.length instead of continuing after the encoding, so the body
					// is read from the same offset however long the encoding was.
					inFileChannel.position(empty.length);
					int bytesread = 0;
					// Each chunk that readValue copies out of readBuffer must fit in these 10000
					// bytes.
					byte[] b = new byte[10000];
					byte[] plainData = null;
					int writeSize = 0;
					while ((bytesread = inFileChannel.read(readBuffer)) > 0) {
						readValue(readBuffer, b, 0, bytesread);
						plainData = parser.update(b, 0, bytesread);
						writeSize += plainData.length;
						copyValue(plainData, writeBuffer);
						outFileChannel.write(writeBuffer);
						readSize += bytesread;
						readBuffer.clear();
						writeBuffer.clear();
					}
					System.out.println("readSize = "+readSize);
					// doFinal returns whatever output the parser still holds after the last
					// update, and it is written like the other chunks.
					plainData = parser.doFinal();
					copyValue(plainData, writeBuffer);
					outFileChannel.write(writeBuffer);
					writeSize += plainData.length;
					System.out.println("writeSize = "+writeSize);
					System.out.println("decrypted.length = "+file.length());

					fileSize = new Long(outFileChannel.size()).longValue();
					

				} catch (Exception e) {
					// Any failure, from opening the files through parsing, yields -1, and finally
					// still closes the channels and the file.
					e.printStackTrace();
					fileSize = -1;
					return new Long(fileSize);

				} finally {
					if (inFileChannel != null)
						try {inFileChannel.close();} catch (IOException ex) {}

					if (outFileChannel != null)
						try {outFileChannel.close();} catch (IOException ex) {}

					if (file != null)
						try {file.close();} catch (IOException ex) {}

				}

				return new Long(fileSize);
			}
		}));
	}
}
