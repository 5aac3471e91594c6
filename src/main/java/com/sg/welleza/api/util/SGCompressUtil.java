/*
 * GZIP-compresses and decompresses byte arrays and whole files. getCompressFilePath builds an
 * "SGCompress_" name ending in ".zip" in the source file's directory, and getDecompressFilePath
 * turns that into an "SGDecompress_" name. The file methods stream data through the shared copy
 * helper.
 */
package com.sg.welleza.api.util;

import com.sg.welleza.api.exception.SGCompressException;
import com.sg.welleza.common.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 압축 유틸 클래스
 */
public class SGCompressUtil {

	
	/**
	 * Initial capacity of the in-memory output buffers and the chunk size used by
	 * getDecompressedData.
	 */
	private static final int iBufferSize = 3072;//512*6
	
	public static String getCompressFilePath(String sFilePath) {
		return getCompressFilePath( new File(sFilePath) );
	}
	
	public static String getCompressFilePath(File oFile) {
		String sParentDir = oFile.getAbsolutePath();
		String sFileName = oFile.getName();
		
		// Keeps the absolute path up to and including its last separator, so /data/a.txt gives
		// /data/SGCompress_a.txt.zip.
		int li = sParentDir.lastIndexOf(File.separator);
		li += 1;
		
		sParentDir = sParentDir.substring(0, li);
		
		String sChanged = "SGCompress_" + sFileName + ".zip";
		
		return sParentDir + sChanged;
	}
	
	public static byte[] getCompressedData(byte[] abBuff) throws IOException {
		
		ByteArrayOutputStream bais = new ByteArrayOutputStream(abBuff.length);
		bais.write(abBuff);

		ByteArrayOutputStream baos = new ByteArrayOutputStream(iBufferSize);
		GZIPOutputStream gzos = new GZIPOutputStream(baos);
		gzos.write(bais.toByteArray());
		// finish must run before toByteArray so the GZIP trailer is part of the returned bytes.
		gzos.finish();
		byte abTarget[] = baos.toByteArray();

		gzos.close();
		bais.close();
		baos.close();
		return abTarget;
	}
	
	public static byte[] getDecompressedData(byte[] abBuff) throws SGCompressException, IOException {
		byte[] abTarget = null;
		
		byte[] buff = new byte[iBufferSize];
		GZIPInputStream gs = null;


		ByteArrayOutputStream os = new ByteArrayOutputStream(iBufferSize);
		ByteArrayInputStream is = new ByteArrayInputStream( abBuff );

		try {
			gs = new GZIPInputStream(is);
		} catch(IOException ioe) {
			// Input without a valid GZIP header is reported as SGCompressException with this
			// message key rather than as IOException.
			throw new SGCompressException("sg.compression.notInGzipFormat", ioe);
		}

		while(true){	
			int j = gs.read(buff);
			
			// End of stream is signalled by -1, and a zero-byte read also ends the loop.
			if(j<=0) break;

			os.write(buff, 0, j);
		}
		
		abTarget = os.toByteArray();

		os.close();
		gs.close();
		is.close();
		return abTarget;
	}
	
	
	/**
	 * 기본 버퍼 크기(8024)로 스트림 복사
	 */
	public static long copy(InputStream input, OutputStream output) throws IOException {
		return copy(input, output, 8024);
	}
	
	/**
	 * 스트림 복사, 복사한 바이트 수 반환
	 */
	public static long copy(InputStream input, OutputStream output, int buffersize) throws IOException {
		
		byte[] buffer = new byte[buffersize];
		long count = 0;
		int len;
		// Copies until read returns -1 and counts the bytes written. Neither stream is closed
		// here.
		while ( -1 != (len = input.read(buffer))) {
			
			output.write(buffer, 0, len);
			count += len;
		}

		return count;
	}
	
	/**
	 * 압축파일 생성
	 */
	public static void makeCompressFile(File file, String zipFileName ) throws IOException {
		/**
		 * 압축파일이 이미 있다면 먼저 삭제함.
		 */
		new File(zipFileName).delete();
				
		/**
		 * 압축파일 쓰기
		 */
		new File(zipFileName);
		// Try-with-resources closes the GZIP stream before its file stream, so the trailer is
		// written before the file closes.
		try (FileOutputStream zFos = new FileOutputStream(zipFileName);
			GZIPOutputStream gz = new GZIPOutputStream( zFos );
			
			InputStream input = new FileInputStream(file)) {
			
			copy(input,gz);
		}
	}
	
	/**
	 * 압축해제 파일 생성
	 */
	public static void makeDecompressFile( String sCompressFilePath , String outputFilePathOut ) throws IOException {
		
		/**
		 * 파일이 이미 있다면 먼저 삭제함.
		 */
		new File(outputFilePathOut).delete();

		/**
		 * 압축해제 파일  쓰기
		 */
		new File(outputFilePathOut);

		InputStream in = new FileInputStream(sCompressFilePath);
		GZIPInputStream gz = new GZIPInputStream(in);
		
		FileOutputStream fos = new FileOutputStream(outputFilePathOut);
		
		copy(gz,fos);
		
		gz.close();
		in.close();
		fos.close();
	}
	
	/**
	 * 압축해제 파일명 반환
	 */
	public static String getDecompressFilePath(String sFilePath) {
		
		int nLen;
		
		File oFile = new File(sFilePath);
		
		String sParentDir = oFile.getAbsolutePath();
		String sFileName = oFile.getName();
		
		int nLi = sParentDir.lastIndexOf(File.separator);
		nLi += 1;
		
		sParentDir = sParentDir.substring(0, nLi);
		
		sFileName = StringUtils.replace(sFileName, "SGCompress_", "");
		
		nLen = sFileName.length();
		
		// Drops the last four characters, the ".zip" added by getCompressFilePath, so
		// SGCompress_a.txt.zip becomes SGDecompress_a.txt. A name under four characters throws
		// StringIndexOutOfBoundsException.
		sFileName = sFileName.substring(0, nLen - 4);
		
		String sChanged = "SGDecompress_" +sFileName;
	
		return sParentDir + sChanged;
	
	}
	
}
