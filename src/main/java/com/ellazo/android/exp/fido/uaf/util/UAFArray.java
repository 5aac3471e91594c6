/*
 * Appends one element by copying the array into a list, adding the element and converting back, so
 * each call returns a new array one longer and leaves the input untouched.
 */
package com.ellazo.android.exp.fido.uaf.util;

import com.ellazo.android.exp.fido.uaf.protocol.UAFObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class
 */
public class UAFArray {
	/**
	 * The result is always a plain Object[], whatever the runtime type of the array passed in.
	 */
	public static Object[] addObject(Object obj, Object[] array) {
		List<Object> lstObj = new ArrayList<Object>(Arrays.asList(array));
		lstObj.add(obj);
		
		return lstObj.toArray(new Object[lstObj.size()]);
	}
	
	public static UAFObject[] addUAFObject(UAFObject obj, UAFObject[] array) {
		List<UAFObject> lstObj = new ArrayList<UAFObject>(Arrays.asList(array));
		lstObj.add(obj);
		
		return lstObj.toArray(new UAFObject[lstObj.size()]);
	}
}
