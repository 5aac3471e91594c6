/*
 * Gathers a Version, an optional KICACertificate, KICACertificateInfo entries, Base64URL strings
 * of byte arrays to sign, Extension entries and one more Base64URL-encoded byte array, and writes
 * them out as JSON. Callers fill it through setters and add methods, then call toJSON or
 * toJSONPrettyFormat, both of which run validate first. fromJSON goes the other way and replaces
 * every field. Only the version and, when present, the certificate are checked.
 */
package com.ellazo.android.exp.fido.uaf.protocol.kfido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.protocol.Extension;
import com.ellazo.android.exp.fido.uaf.protocol.Version;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;
import com.ellazo.android.exp.fido.uaf.util.UAFArray;

import java.util.ArrayList;

public class KExclusiveData {
	private Version kuafSendVersion;
	private KICACertificate kCertificate;
	private KICACertificateInfo[] kCertificateInfos;
	private String[] kTobeSignData; // Base64URL 인코딩 후 값을 입력
	private Extension[] exts;
	private String kReqAuthExt;

	public KExclusiveData() {
		// An empty Version rather than null, so a newly built object fails validate with code -9
		// until a 1.0 version is set.
		kuafSendVersion = new Version();
		kCertificate = null;
		kCertificateInfos = null;
		kTobeSignData = null;    
		exts = null;
		kReqAuthExt = null;
	}

	/**
	 * The first call creates a one-element array; later calls hand the array to UAFArray.addObject
	 * and keep the array it returns.
	 */
	public void addExtension(Extension ext) {
		if(this.exts == null) {
			this.exts = new Extension[1];
			this.exts[0] = ext;
		} else {
			this.exts = (Extension[]) UAFArray.addObject(ext, this.exts);
		}
	}
	public void addKCertificateInfo(KICACertificateInfo kcertInfo) {
		if(this.kCertificateInfos == null) {
			this.kCertificateInfos = new KICACertificateInfo[1];
			this.kCertificateInfos[0] = kcertInfo;
		} else {
			this.kCertificateInfos = (KICACertificateInfo[]) UAFArray.addObject(kcertInfo, this.kCertificateInfos);
		}
	}

	public void fromJSON(String jsonObj) {
		// Uses the shared GJson.gson; every field, exts included, is copied from the parsed object.
		KExclusiveData obj = GJson.gson.fromJson(jsonObj, this.getClass());
		// Fields missing from the JSON keep the temporary object's constructor defaults, so an
		// absent version arrives as an empty Version rather than null.
		this.kuafSendVersion = obj.getVersion();
		this.kCertificate = obj.getKCertificate();
		this.kCertificateInfos = obj.getKCertificateInfo();
		this.kTobeSignData = obj.getTobeSignData();
		this.exts = obj.getExtensions();
		this.kReqAuthExt = obj.getReqAuthExt();
	}

	public Extension[] getExtensions() {
		return this.exts;
	}

	public KICACertificate getKCertificate() {
		return this.kCertificate;
	}
	public KICACertificateInfo[] getKCertificateInfo() {
		return this.kCertificateInfos;
	}
	public String getReqAuthExt() {
		return this.kReqAuthExt;
	}
	public String[] getTobeSignData() {
		return this.kTobeSignData;
	}
	public Version getVersion() {
		return this.kuafSendVersion;
	}

	public void setExtensions(Extension[] exts) {
		this.exts = exts;
	}

	public void setKCertificate(KICACertificate cert) {
		this.kCertificate = cert;
	}
	public void setKCertificateInfo(KICACertificateInfo[] certinfos) {
		this.kCertificateInfos = certinfos;
	}
	/**
	 * Stores the bytes Base64URL-encoded; getReqAuthExt returns that encoded string, not the
	 * original bytes.
	 */
	public void setReqAuthExt(byte[] reqAuthExt) { 
		this.kReqAuthExt = Base64URLHelper.encodeToString(reqAuthExt);
	}

	/**
	 * Replaces any earlier array with one encoded entry per list element, in list order; an empty
	 * list gives an empty array.
	 */
	public void setTobeSignData(ArrayList<byte[]> vos) {
		this.kTobeSignData = new String[vos.size()];
		for(int i = 0; i < vos.size(); i++) {
			kTobeSignData[i] = Base64URLHelper.encodeToString(vos.get(i));
		}
	}
	public void setVersion(Version version) {
		this.kuafSendVersion = version;
	}

	public String toJSON() throws Exception {   
		validate(); // 본 메소드를 호출하기 전에 데이터 설정을 꼭 해주어야 함.
		return GJson.gson.toJson(this);
	}
	/**
	 * Runs the same checks as toJSON, but serializes with a new pretty-printing Gson instead of
	 * the shared GJson.gson.
	 */
	public String toJSONPrettyFormat() throws Exception {
		validate();
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	} 

	public void validate() throws Exception  {
		ObjectCheck obj = new ObjectCheck(this.getClass().getName());
		obj.setObject(kuafSendVersion);
		obj.nullCheck();
		kuafSendVersion.validate();
		obj.setObject(kCertificate); 	
		// The certificate is optional and checked only when set; certificate infos, data to sign
		// and extensions are never checked here.
		if(kCertificate != null)
			kCertificate.validCheckData();
	}
}
