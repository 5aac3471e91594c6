/*
 * Builds the file layout that the decoder reads. A placeholder of empty.length bytes is written
 * first. The input is then streamed in chunks through the generator's update and doFinal, and each
 * returned block is appended. Finally the encoding from generator.getEncoded is written over the
 * start of the placeholder, preceded by its 4-byte length. The generator must already have its
 * recipients and signers, as main sets up. encode returns the output file size, or 0 on any
 * failure.
 */
package com.sg.welleza.api.pkcs7;

import com.sg.welleza.api.SGAPI;
import com.sg.welleza.api.crypto.SGFile;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGPkcs7Exception;
import com.sg.welleza.api.key.SGCertificateFactory;
import com.sg.welleza.api.key.SGCertificateSet;
import com.sg.welleza.api.key.SGKeyFactory;
import com.sg.welleza.common.util.ByteUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class SGP7FileEncoder extends FileCommon {

	private DataGenerator generator = null;

	public SGP7FileEncoder(DataGenerator generator) {
		this.generator = generator;
	}

	public static void main(String[] args) throws SGCryptoException, SGPkcs7Exception, IOException {
		SGAPI.init();
		
		SGCertificateSet keySet = new SGCertificateSet();
		keySet.setSignCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/signCert.der")));
		keySet.setSignPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/signPri.key"), "PASSWORD"));
		keySet.setKmCertificate(SGCertificateFactory.getInstance().generateCertificate(new File("myCert/kmCert.der")));
		keySet.setKmPrivateKey(SGKeyFactory.getInstance().generatePrivate(SGFile.readBytes("myCert/kmPri.key"), "PASSWORD"));
		
		SGSignedAndEnvelopedDataGenerator encodeData = new SGSignedAndEnvelopedDataGenerator("AES256/CBC/PKCS5","SHA-256");

		encodeData.init(1);
		encodeData.addRecipient(keySet.getKmCertificate());
		encodeData.addSignerCertificate(keySet);

		// The "rw" RandomAccessFile keeps existing bytes, so the old output is removed first.
		new File("p7.out").delete();
		
		SGP7FileEncoder test = new SGP7FileEncoder(encodeData);
		
		long fileSize = test.encode("c:\\BerReader.exe", "p7.out");
		System.out.println("Encoded fileSize = " + fileSize);
	}

	
	public long encode(String inFileName, String outFileName) {
		return ((Long) AccessController.doPrivileged(new PrivilegedAction() {
			// Keeping the streams as fields of the action lets finally close whichever ones were
			// opened.
			RandomAccessFile file = null;
			FileChannel outFileChannel = null;
			FileInputStream fis = null;
			FileChannel inFileChannel = null;
			
			public Object run() {
				
				try {
					file = new RandomAccessFile(outFileName, "rw");
					outFileChannel = file.getChannel();

					fis = new FileInputStream(inFileName);
					inFileChannel = fis.getChannel();

					// Reserves the header region so body output begins at offset empty.length,
					// which is where the decoder starts reading the body.
					ByteBuffer dstBuffer = copyValue(empty, writeBuffer);
					outFileChannel.write(dstBuffer);
					
					int bytesread = 0;
					byte[] plainData = null;
					byte[] b = new byte[10000];
					long fileSize = -1;
					
					long s = System.currentTimeMillis();
					int readSize = 0;
					int writeSize = 0;
					while ((bytesread = inFileChannel.read(readBuffer)) > 0) {
						readValue(readBuffer, b, 0, bytesread);
						plainData = generator.update(b, 0, bytesread);
						outFileChannel.write(copyValue(plainData, writeBuffer));
						writeSize += plainData.length;
						readSize += bytesread;
						readBuffer.clear();
					}
					// getEncoded is called only after doFinal, once every input chunk has passed
					// through update.
					plainData = generator.doFinal();
					outFileChannel.write(copyValue(plainData, writeBuffer));
					writeSize += plainData.length;
					System.out.println("time: " + (System.currentTimeMillis()-s) + " ms");
					System.out.println("readSize = "+readSize);
					System.out.println("writeSize = "+writeSize);

					byte[] pkcs7Data = generator.getEncoded();
					
					byte[] sizeBytes = new byte[4];
					System.out.println("pkcs7Data.length = "+pkcs7Data.length);
					// The decoder turns these 4 bytes back into the encoding's length with
					// ByteUtils.bytesToInt.
					ByteUtils.intToBytes(pkcs7Data.length, sizeBytes);
					// Rewinding to 0 overwrites the placeholder. The 4 length bytes plus the
					// encoding must fit within empty.length, or they would overwrite the start of
					// the body. For example, a 1000-byte encoding needs a region of at least 1004
					// bytes.
					outFileChannel.position(0);
					outFileChannel.write(copyValue(sizeBytes, writeBuffer));
					outFileChannel.write(copyValue(pkcs7Data, writeBuffer));

					fileSize = new Long(outFileChannel.size()).longValue();
					return new Long(fileSize);

				} catch (Exception e) {
					e.printStackTrace();
					// Failures print the stack trace and return 0, whereas the decoder returns -1.
					return new Long(0);

				} finally {
					if (inFileChannel != null)
						try {inFileChannel.close();} catch (IOException ex) {}
						
					if (outFileChannel != null)
						try {outFileChannel.close();} catch (IOException ex) {}

					if (fis != null)
						try {fis.close();} catch (IOException ex) {}

					if (file != null)
						try {file.close();} catch (IOException ex) {}

				}
			}
		}));
	}

}
