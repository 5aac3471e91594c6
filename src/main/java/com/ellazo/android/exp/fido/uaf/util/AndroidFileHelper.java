/*
 * Reads, writes and copies files either at a caller-given full path or, for the SD-named methods,
 * at a relative path resolved under the FIDO_Folder directory on external storage. Every method
 * builds that path the same way and opens its own streams. Failure is reported by returning false
 * or null rather than by throwing. Writers that take a relative path create missing parent folders
 * first, while the full-path writers and all readers expect the folder to exist. Text methods
 * decode and encode with a caller-named charset, and byte methods move raw content.
 */
package com.ellazo.android.exp.fido.uaf.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class AndroidFileHelper {
	/**
	 * Folder name placed directly under the external storage root; every relative path in this
	 * class is joined beneath it.
	 */
	private static String FIDO_Folder = "FIDO1.0";
	
	/**
	 * Appends str plus a line separator to the named file under FIDO_Folder, creating the folder
	 * and file when absent; existing content is kept because the FileWriter opens in append mode.
	 */
	public static boolean appendSDFile(String fileName, String str) {
		PrintWriter printWriter = null;
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + fileName;
			File file = new File(strSDPath);
			File dir = file.getParentFile();
			// If mkdirs fails, the later open throws IOException and the method returns false.
			if (!dir.exists()) dir.mkdirs();
			if (!file.exists()) file.createNewFile();
			FileWriter fileWriter = new FileWriter(file, true);
			printWriter  = new PrintWriter(fileWriter);
			FIDODebug.getDateTimeString();
			printWriter.println(str);
		} catch (IOException e) {
			return false;
		} finally {
            // Closing the PrintWriter flushes the line to disk; any exception from closing is
            // ignored, so the result depends only on the try block.
            try {
				printWriter.close();
			} catch (Exception e2) {}
        }

        return true;
	}

	/**
	 * Copies the file db byte for byte to relationFilePath under FIDO_Folder, overwriting any
	 * existing copy; on any I/O error it prints the exception and returns false.
	 */
	public static boolean exportDB(File db, String relationFilePath) {		// DB를 파일로 Export
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + relationFilePath;
			File newFile     = new File(strSDPath);
			File newDir      = newFile.getParentFile();
			if (!newDir.exists()) newDir.mkdirs();
			
			InputStream is = new FileInputStream(db);
		    OutputStream os = new FileOutputStream(newFile); 

			byte[] buf = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read reports end of stream with -1, so a 10000-byte
			// file moves as 4096, 4096 and 1808 bytes.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();

			return true;
		} catch (IOException e) {
			System.out.println(e);
			return false;
		}
	}

	/**
	 * Reverse of exportDB: overwrites db with the contents of relationFilePath under FIDO_Folder;
	 * the source must already exist because no folder is created here.
	 */
	public static boolean importDB(String relationFilePath, File db) {		// 파일을 DB로 Import
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + relationFilePath;
			
			File newFile = new File(strSDPath);				
			InputStream is = new FileInputStream(newFile);
		    OutputStream os = new FileOutputStream(db); 

			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
			
			return true;
		} catch (IOException e) {
			System.out.println(e);
			return false;
		}
	}

	/**
	 * Reads a whole file at a full path with a single read call into a buffer sized from
	 * File.length; returns null when the file cannot be opened or read.
	 */
	public static byte[] inputFile(String fullFilePath) {
		InputStream inStream;
		try {
			File file = new File(fullFilePath);
			inStream = new FileInputStream(file);
			byte[] buffer = new byte[(int)file.length()];
			int len = 0;
			try {
				len = inStream.read(buffer);
			} finally {
				try { inStream.close(); } catch (IOException e) {}
			}
			if (len == -1) {
				return null;
			}
			return buffer;
		} catch (IOException e) {
			return null;
		}        
	}

	/**
	 * Same as inputFile but for a path under FIDO_Folder; returns null on any IOException, such as
	 * a missing file.
	 */
	public static byte[] inputSDFile(String relationFilePath) {
		FileInputStream fis;
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + relationFilePath;
			File newFile = new File(strSDPath);
			fis = new FileInputStream(newFile);
			byte[] buf = new byte[(int)newFile.length()];
			try {
				fis.read(buf);
			} finally {
				try { fis.close(); } catch (IOException e) {}
			}
			return buf;
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Writes buf to a full path and replaces any existing content; the parent folder must exist,
	 * otherwise the open fails and the method returns false.
	 */
	public static boolean outputFile(byte[] buf, String fullFilePath) {
		FileOutputStream fos;
		try {
			File newFile = new File(fullFilePath);
			fos = new FileOutputStream(newFile);
			try {
				fos.write(buf);
			} finally {
				try { fos.close(); } catch (IOException e) {}
			}
		} catch (IOException e) {
			return false;
		}
		return true;        
	}

	/**
	 * Writes buf under FIDO_Folder, creating missing parent folders first and replacing any
	 * existing file.
	 */
	public static boolean outputSDFile(byte[] buf, String relationFilePath) {
		FileOutputStream fos;
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + relationFilePath;
			File newFile = new File(strSDPath);
			File newDir = newFile.getParentFile();
			if (!newDir.exists()) newDir.mkdirs();

			fos = new FileOutputStream(newFile);
			try {
				fos.write(buf);
			} finally {
				try { fos.close(); } catch (IOException e) {}
			}
		} catch (IOException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Decodes a file line by line with the named charset; an unknown charset name raises
	 * UnsupportedEncodingException, which is an IOException, so the result is null.
	 */
	public static String readFile(String filePath, String encoding) {
		BufferedReader reader = null;
		try {
			File file = new File(filePath);
			FileInputStream fis = new FileInputStream(file);     
			InputStreamReader isr = new InputStreamReader(fis, encoding);
			reader = new BufferedReader(isr); 
	    	StringBuffer strBuf = new StringBuffer();       
	        String line; 
	        while((line = reader.readLine()) != null) {
	        	// readLine strips \r\n, \n or \r, so the output always uses \n and ends with one:
	        	// "a\r\nb" becomes "a\nb\n", and an empty file gives an empty string.
	        	strBuf.append(line).append("\n");
	        }
	        return strBuf.toString();		
		} catch (IOException e) {
			return null;
		} finally {
			// reader is still null when opening failed before the chain was built, so only a
			// completed chain is closed here.
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Reads text the same way as readFile, but the path is relative to FIDO_Folder.
	 */
	public static String readSDFile(String relationFilePath, String encoding) {
		BufferedReader reader = null;
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + relationFilePath;
			File file = new File(strSDPath);
			FileInputStream fis = new FileInputStream(file);     
			InputStreamReader isr = new InputStreamReader(fis, encoding);
			reader = new BufferedReader(isr); 
	    	StringBuffer strBuf = new StringBuffer();       
	        String line; 
	        while((line = reader.readLine()) != null) {
	        	strBuf.append(line).append("\n");
	        }
	        return strBuf.toString();		
		} catch (IOException e) {
			return null;
		} finally {
			if (reader!=null) {
				try {
					reader.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Encodes str with the named charset and writes it to a full path, replacing old content;
	 * returns false if opening or encoding fails.
	 */
	public static boolean writeFile(String str, String filePath, String encoding) {	// text파일 쓰기
		BufferedWriter writer = null;
		try {
			File file = new File(filePath);
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
		    writer = new BufferedWriter(osw);
		    osw.write(str);
		} catch (IOException e) {
			return false;
		} finally {
			// Closing the writer also closes the OutputStreamWriter beneath it, which flushes the
			// encoded bytes to the file.
			if (writer!=null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}

	/**
	 * Writes text the same way as writeFile, under FIDO_Folder, creating missing parent folders
	 * first.
	 */
	public static boolean writeSDFile(String str, String relationFilePath, String encoding) {	// text파일 쓰기
		BufferedWriter writer = null;
		try {
			String strSDPath = Environment.getExternalStorageDirectory() + File.separator + FIDO_Folder + File.separator + relationFilePath;
			File file = new File(strSDPath);
			File dir = file.getParentFile();
			if (!dir.exists()) dir.mkdirs();
			
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
		    writer = new BufferedWriter(osw);
		    osw.write(str);
		} catch (IOException e) {
			return false;
		} finally {
			if (writer!=null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
		return true;
	}
	
}
