/*
 * Derives the Android facet ID of the app that started an activity and checks a request's app ID
 * against it. getFacetId hashes the caller's signing certificate. resolveAppId calls it and
 * accepts a null ID, an ID equal to that facet ID, or an https URL. Any other ID makes it throw a
 * UAFException.
 */
package com.ellazo.android.exp.fido.client.uafprocess;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Base64;

import com.ellazo.android.exp.fido.client.Logger2;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class FacetIdResolver {
	private static final String TAG = "a";
	
	/**
	 * Goes from the calling package to its uid, then to the first package under that uid and its
	 * first signature. It parses that signature as X.509 and Base64-encodes the SHA-1 of its DER
	 * form. A 20-byte digest would give 28 characters ending in one '=', so NO_PADDING leaves 27
	 * after the prefix. Returns null when the uid has no packages or a later step fails. A
	 * NameNotFoundException from the first lookup propagates.
	 */
	public static String getFacetId(Activity activity) throws NameNotFoundException {
		final ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getCallingPackage(), PackageManager.GET_META_DATA);
		final PackageManager pm = activity.getPackageManager();
		final String[] packageNames = pm.getPackagesForUid(ai.uid); // get apk packageName
		
		final String facetID = "android:apk-key-hash:";
		
		if(packageNames == null) {
			Logger2.debug(TAG, "packageNames is null");
			return null;
		}
		try {
			final PackageManager packageManager = activity.getPackageManager();
			final PackageInfo packageInfo = packageManager.getPackageInfo(packageNames[0],PackageManager.GET_SIGNATURES);
			final byte[] signature = packageInfo.signatures[0].toByteArray(); // get certificate
			
			ByteArrayInputStream cis = new ByteArrayInputStream(signature);
			
			final CertificateFactory cf = CertificateFactory.getInstance("X509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(cis);
			String ret = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(cert.getEncoded()), Base64.NO_PADDING|Base64.NO_WRAP);
			return facetID+ret;
		} 
		catch(NameNotFoundException e) {
			e.printStackTrace();
		}
		catch(CertificateException e) {
			e.printStackTrace();
		}
		catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A missing facet ID fails with 255 before the app ID is looked at. A non-https ID must equal
	 * the facet ID ignoring case, and then the computed facet ID is returned rather than the
	 * caller's spelling. A null ID is returned unchanged.
	 */
	public static String resolveAppId(final Activity activity, final String applicationId) throws NameNotFoundException, UAFException  {
		String ret = null;	
		String getFacetID = getFacetId(activity);
		Logger2.debug(TAG, "getFacetID := " +getFacetID);
		if(getFacetID == null) {
			throw new UAFException(255);
		}
		if(applicationId == null) {
			ret = applicationId;
			Logger2.debug(TAG, "in case that appid is null");
		}
		else if(!isHttpsUrl(applicationId) && getFacetID.equalsIgnoreCase(applicationId)) {
			ret = getFacetID;
			Logger2.debug(TAG, "in case that appid is facetid");
		}
		else if(isHttpsUrl(applicationId)) {
			ret = applicationId;
			Logger2.debug(TAG, "in case that appid is url");
		}
		else {
			throw new UAFException(7);
		}
		return ret;
	}

	private static boolean isHttpsUrl(final String value) {
		return value.regionMatches(true, 0, "https://", 0, 8) && value.length() > 8;
	}
}
