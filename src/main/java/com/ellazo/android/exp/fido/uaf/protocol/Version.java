/*
 * Holds a protocol version as nullable Short major and minor fields, reads and writes it as JSON
 * with Gson, and checks it. The default constructor leaves both fields null, so validate throws
 * code -9 until both are set, and only 1.0 passes validate or isValid. The getters, equals,
 * isValid and fromJSON all unbox the fields, so each needs both set or throws
 * NullPointerException.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;

public class Version implements UAFObject {
	private Short	major	= null;
	private Short	minor	= null;
	
	public Version() {  // explicit default
		major = null;
		minor = null;
	}
	
	/**
	 * The narrowing casts keep only the low 16 bits, so 65537 becomes 1.
	 */
	public Version(int major, int minor) {
		this.major = (short) major;
		this.minor = (short) minor;
	}
	
	static public boolean isValid(Version version) {
		if((version.major.shortValue() != 1) || (version.minor.shortValue() != 0)) {
			return false;
		}
		return true;
	}
	
	//! compare with version
	public boolean equals(Version version) {
		if(major != version.getMajor()) 		return false;
		if(minor != version.getMinor()) 		return false;
		return true;
	}

	@Override
	public void fromJSON(String jsonMessage) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		Version version = gson.fromJson(jsonMessage, this.getClass());
		this.major = version.getMajor();
		this.minor = version.getMinor();
	}

	
	public short getMajor() {
		return major.shortValue();
	}
	public short getMinor() {
		return minor.shortValue();
	}
	
	public void setMajor(short major) {
		this.major = major;
	}
	public void setMinor(short minor) {
		this.minor = minor;
	}

	@Override
	public String toJSON() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		// Gson leaves out null fields by default, so a default-constructed Version serializes as
		// {}.
		return gson.toJson(this);
	}

	@Override
	public void validate() throws InvalidException {
		if(major == null || minor == null) {
			
			throw new InvalidException(-9, this.getClass().getName());
		}
		// only version 1.0 is accepted
		if(major.shortValue() != 1 || minor.shortValue() != 0){
			throw new InvalidException(-12, this.getClass().getName());
		}
	}

}
