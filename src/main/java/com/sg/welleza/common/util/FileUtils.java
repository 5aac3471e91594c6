/*
 * Reads files into strings or byte arrays and writes strings or bytes to files. Each method that
 * opens a file closes it in a finally block. The path-based byte reader delegates to the stream
 * reader, which reads until end of stream but leaves closing to its caller. Readers and writers
 * without an explicit encoding use the platform default charset.
 */
package com.sg.welleza.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;

public class FileUtils {

	/**
	 * Read File
	 * <br>
	 * @param file_name read file
	 */
	public static String readFile(String file_name, String encodeType) throws IOException {

		File file = new File(file_name);
		// A missing path or a directory yields null rather than an exception.
		if (!file.exists() || file.isDirectory()) return null;

		// The byte length only presizes the buffer; the decoded character count can differ.
		StringWriter out = new StringWriter((int)file.length());
		char[] buf = new char[1024];
		Reader reader = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file), encodeType);
			int charsRead = 0;
			while ((charsRead = reader.read(buf)) > 0) out.write(buf, 0, charsRead);
			out.flush();

		} finally {
			if(reader != null) reader.close();
		}
		return out.toString();
	}

	
	/**
	 * Copies in 10240-byte chunks until read returns -1; the caller owns is and must close it.
	 */
	public static byte[] readFile(InputStream is) throws IOException {

		ByteArrayOutputStream os = new ByteArrayOutputStream(10240);
        byte[] bytes = new byte[10240];

		for (;;) {
            int rc = is.read(bytes);
            if (rc == -1) break;
            os.write(bytes, 0, rc);
        }

        return os.toByteArray();
    }

	
    public static byte[] readFile(String pFileName) throws IOException {

    	FileInputStream fis = null;
    	
    	try {
     		fis = new FileInputStream(pFileName);
    		// The finally block closes the stream even when reading throws.
    		return readFile(fis);
    		
    	} finally {
            if (fis != null) fis.close();
        }

    }
    

    /**
     * Line terminators are dropped, so a file holding "a\nb" yields "ab". The catches swap the
     * original exceptions for new ones with fixed messages, so the cause is not passed on.
     */
    public static String readStringFromFileName(String pFileName) throws IOException {
    BufferedReader bufferReader = null;
    	try {
	    	try {
	    		bufferReader = new BufferedReader(new FileReader(pFileName));
	    	} catch ( FileNotFoundException fe ) {
				throw new FileNotFoundException("Designated file do not exist.");
	    	} catch ( IOException ie ) {
				throw new IOException("While read a file, input/output error occurred.");
	    	}
	
			StringBuffer bufString = new StringBuffer();
			String s;
	    	try {
				while ( (s = bufferReader.readLine()) != null ) {
				    bufString.append(s);
				}
			} catch ( FileNotFoundException fe ) {
				throw new FileNotFoundException("Designated file do not exist.");
			} catch ( IOException ie ) {
				throw new IOException("While read a file, input/output error occurred.");
			}
	
			return bufString.toString();

    	} finally {
    		if (bufferReader != null) bufferReader.close();
    	}
    }

    
    /**
     * Truncates any existing file. An IOException from opening or writing is replaced by one with
     * no message.
     */
    public static void writeBytesToFile(byte[] pBytes, String pFileName) throws IOException {
        
    	FileOutputStream fos = null;
    	
        try {
            try {
                fos = new FileOutputStream(pFileName);
                fos.write(pBytes);
                fos.close();
            } catch(IOException ex) {
                throw new IOException();
            }
        } finally {
        	if (fos != null) fos.close(); 
        }
    }
    
    
	/**
	 * iFlag true appends to the file and false truncates it.
	 */
	public static void writeFile(String str, String path, boolean iFlag) throws IOException {

		BufferedWriter bw = null;

		try {
			try {
		    	bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path , iFlag)));
		    	bw.write(str);
		    	bw.flush();

			} catch(IOException ex) {
				throw ex;
			} 
		} finally {
			try {
				// Data is flushed before close; a failure while closing is only logged and does not
				// reach the caller.
				if(bw != null) bw.close();
			} catch(IOException ex) {
				System.err.println("FileUtils writeFile() FileWriter close IOException. " + ex.toString());
			}
		}
	}
   
}
