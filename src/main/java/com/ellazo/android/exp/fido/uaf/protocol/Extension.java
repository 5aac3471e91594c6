/*
 * A UAF extension entry with an id, a fail_if_unknown flag and data kept in base64url-encoded
 * form.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;

import java.io.UnsupportedEncodingException;

public class Extension implements UAFObject{
	private String data;
	private boolean fail_if_unknown;
	private String id;
	
	@Override
	public void fromJSON(String json) {
		Extension obj = GJson.gson.fromJson(json, Extension.class);
		this.id = obj.getId();
		this.data = obj.getData();
		this.fail_if_unknown = obj.isFail_if_unknown();
	}
	
	public String getData() {
		return this.data;
	}
	
	public String getId() {
		return this.id;
	}
	
	public boolean isFail_if_unknown() {
		return this.fail_if_unknown;
	}
	
	/**
	 * Encodes the string's UTF-8 bytes, so getData returns the base64url text, not the original
	 * string.
	 */
	public void setData(String data) {
		byte[] str = null;
		try {
			str = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		this.data = Base64URLHelper.encodeToString(str);
	}
	
	public void setData(byte[] data)
	{
		this.data = Base64URLHelper.encodeToString(data);
	}
	
	public void setFail_if_unknown(boolean fail_if_unknown) {
		this.fail_if_unknown = fail_if_unknown;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String toJSON() {
		return GJson.gson.toJson(this);
	}
	
	@Override
	public void validate() {
	}
}
