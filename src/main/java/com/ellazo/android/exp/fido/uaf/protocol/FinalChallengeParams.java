/*
 * Carries the final challenge parameters: AppID, challenge, facet ID and channel binding. Their
 * wire form is base64url-encoded UTF-8 JSON, which fromJSON decodes and parses and toJSON
 * produces. verify compares this instance with another whose TrustedFacets must be set, throwing
 * on the first mismatch.
 */
package com.ellazo.android.exp.fido.uaf.protocol;

import com.ellazo.android.exp.fido.uaf.application.GJson;
import com.ellazo.android.exp.fido.uaf.exception.InvalidException;
import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.util.Base64URLHelper;
import com.ellazo.android.exp.fido.uaf.util.ObjectCheck;

import java.io.UnsupportedEncodingException;

public class FinalChallengeParams implements UAFObject {
	private String appID;
	private final int appIDMaxSize = 512;
	private String challenge;
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	private ChannelBinding channelBinding;
	private String facetID;
	private final int facetIDMaxSize = 512;
	/**
	 * Transient, so it stays out of the encoded form; verify reads it only from its argument.
	 */
	transient private TrustedFacets trustedFacets;
	
	public FinalChallengeParams() {
	}
	
	@Override
	public void fromJSON(String json) throws InvalidException {
		byte[] values=null;
		String str="";
		
		values = Base64URLHelper.decode(json);
		
		try {
			str = new String(values,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new InvalidException(-12, getClass().getName());
		}
		
		FinalChallengeParams obj = GJson.gson.fromJson(str, getClass());
		this.appID = obj.getAppID();
		this.challenge = obj.getChallenge();
		this.facetID = obj.getFacetID();
		this.channelBinding = obj.getChannelBinding();
	}
	
	public String getAppID() {
		return appID;
	}
	
	public String getChallenge() {
		return challenge;
	}
	
	public ChannelBinding getChannelBinding() {
		return channelBinding;
	}
	
	public String getFacetID() {
		return facetID;
	}
	
	public TrustedFacets getTrustedFacets() {
		return this.trustedFacets;
	}
	
	public void setAppID(String appID) {
		this.appID = appID;
	}
	
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}
	
	public void setChannelBinding(ChannelBinding cb) {
		this.channelBinding = cb;
	}
	
	public void setFacetID(String facetID) {
		this.facetID = facetID;
	}
	
	public void setTrustedFacets(TrustedFacets trustedFacets)
	{
		this.trustedFacets = trustedFacets;
	}
	
	@Override
	public String toJSON() {
		// Returns null if UTF-8 encoding fails, though Java always supports UTF-8.
		String json = GJson.gson.toJson(this);
		String b64Json=null;
		
		try {
			b64Json = Base64URLHelper.encodeToString(json.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return b64Json;
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck oc = new ObjectCheck(getClass().getName());
		oc.setObject(this.appID);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(appIDMaxSize);
		oc.setObject(this.challenge);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(challengeMaxSize);
		oc.bufferMinCheck(challengeMinSize);
		oc.setObject(this.facetID);
		oc.nullCheck();
		oc.emptyCheck();
		oc.bufferMaxCheck(facetIDMaxSize);
		oc.setObject(this.channelBinding);
		oc.nullCheck();
		oc.emptyCheck();
	}

	/**
	 * Returns true or throws, never false. If fcp's AppID is empty, this AppID must be a trusted
	 * facet of fcp; otherwise the two must be equal. The facet check always runs, so fcp must
	 * carry TrustedFacets. With checkCB, this side's binding drives the comparison. Mismatches
	 * raise code 1498, and a binding mismatch raises 1490.
	 */
	public boolean verify(FinalChallengeParams fcp,boolean checkCB) throws UAFException {
		if(fcp.getAppID().isEmpty())
		{
			if(!fcp.getTrustedFacets().verifyFacetID(this.appID))
			{
				UAFException e = new UAFException(1498, "AppID is not found in TrustedFacets");
				throw e;
			}
		}else
		{
			if (!this.appID.equals(fcp.getAppID())) {
				UAFException e = new UAFException(1498, "AppID mismatched");
				throw e;
			}
		}

		if (!this.challenge.equals(fcp.getChallenge())) {
			UAFException e = new UAFException(1498, "Challenge value mismatched");
			throw e;
		}

		// the facet ID must be listed in the trusted facets
		if(!fcp.getTrustedFacets().verifyFacetID(this.facetID))
		{
			UAFException e = new UAFException(1498, "FacetID is not found in TrustedFacets");
			throw e;
		}

		if(checkCB){
			if (!this.channelBinding.verify(fcp.getChannelBinding())) {
				UAFException e = new UAFException(1490);
				throw e;
			}
		}

		return true;
	}
}
