/*
 * Converts objects to and from Java serialization bytes using in-memory streams.
 */
package com.ellazo.android.exp.fido.uaf.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ConvertObject {

	public ConvertObject() {
		
	}
	
	/**
	 * Deserializes one object from buffer; any failure, such as malformed data or an unknown
	 * class, is printed and becomes null, so a null result cannot be told apart from a serialized
	 * null.
	 */
	public static Object ByteArrayToObject(byte[] buffer) {
		Object oResult;
		try 
		{
			ByteArrayInputStream baInputStream = new ByteArrayInputStream(buffer);
			ObjectInputStream oInputStream = new ObjectInputStream(baInputStream);    
			oResult = oInputStream.readObject();
		}
		catch  (Exception ex)
		{
			ex.printStackTrace();
			oResult = null;
		}
		return oResult;
	}
	
	public static byte[] objectToByteArray(Object obj) {
		byte[] oResult;
		try 
		{
			ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
			ObjectOutputStream oOutStream = new ObjectOutputStream(baOutStream);  
			oOutStream.writeObject(obj);
			oResult = baOutStream.toByteArray();		
		}
		catch  (Exception ex)
		{
			ex.printStackTrace();
			oResult = null;
		}
		return oResult;		
	}
}
