/*
 * Wraps one authentication request. parseMessage loads and validates the JSON. process then checks
 * the facet ID against any trusted facets, builds the final challenge parameters JSON into fcp,
 * and matches the request policy against the stored authenticator infos. Call setTrustedFacets and
 * setAuthenticatorInfos before process, because process reads the state they leave.
 */
package com.ellazo.android.exp.fido.uaf.processor;

import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticationRequest;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;
import com.ellazo.android.exp.fido.uaf.protocol.ChannelBinding;
import com.ellazo.android.exp.fido.uaf.protocol.FinalChallengeParams;
import com.ellazo.android.exp.fido.uaf.protocol.Policy;
import com.ellazo.android.exp.fido.uaf.protocol.TrustedFacets;

public class AuthReq {
	private AuthenticationRequest authReq;	
	
	private TrustedFacets trustedFacets;	
	/**
	 * Set when the last setTrustedFacets input failed to parse; while it is true, every process
	 * call throws code -14. This differs from never calling setTrustedFacets, which leaves
	 * trustedFacets null so that no facet check runs.
	 */
	private boolean trustedFacetsUnreadable = false;

	private String fcp; // FinalChallengeParams JSON
	private AuthenticatorInfo[] authInfos = null;
	
	public AuthReq() {
		authReq = new AuthenticationRequest();
	}
	
	public String getAppID() {
		return authReq.getHeader().getAppID();
	}
	
	public AuthenticationRequest getAuthReq() {
		return authReq;
	}

	public String getChallenge() {
		return authReq.getChallenge();
	}
	
	public String getFinalChallengeParams() {
		return fcp;
	}

	public String getOperation() {
		return authReq.getHeader().getOp();
	}
	
	public Policy getPolicy() {
		return authReq.getPolicy();
	}
	
	public boolean isPolicyEmpty() {
		return authReq.getPolicy().isEmpty();
	}
	
	public void parseMessage(String msg)throws UAFException {
		try {
			authReq.fromJSON(msg);
		}catch(Exception e) {
			// Parse failures and validation failures both surface as UAFException code 1400
			// carrying the inner message, so the code alone does not tell them apart.
			throw new UAFException(1400, e.getMessage());
		}
		try {
			authReq.validate();
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
	}
	
	public AuthenticatorInfo[][] process(String facetID, String cb) throws UAFException{
		AuthenticatorInfo[][] matchedInfos;
		//Check Trusted Facet ID
		if(trustedFacetsUnreadable)
			throw new UAFException(-14);
		if(trustedFacets!=null) {
			if(!trustedFacets.verifyFacetID(facetID))
				throw new UAFException(-14);
		}
		ChannelBinding channelBinding = new ChannelBinding();
		// Without cb, an empty ChannelBinding is still attached to the final challenge parameters.
		if(cb!=null) 
			channelBinding.fromJSON(cb);
		
		//Construct Final Challenge Paramter
		FinalChallengeParams fcParams = new FinalChallengeParams();
		//handle appID
		String appID = authReq.getHeader().getAppID();
		// A null or empty appID falls back to the facet ID; with appID "" and facetID F, fcp
		// carries appID F.
		if(appID==null || appID.isEmpty()) 
			fcParams.setAppID(facetID);
		else
			fcParams.setAppID(appID);
		//set things
		fcParams.setChallenge(authReq.getChallenge());
		fcParams.setFacetID(facetID);
		fcParams.setChannelBinding(channelBinding);
		
		//set fcp
		fcp = fcParams.toJSON();

		//check policy
		//TODO 1. check policy is empty, 2. check policy accepted is empty
		Policy pol = authReq.getPolicy();
		// fcp is already set at this point, so getFinalChallengeParams still works when this
		// returns null because the policy has no accepted list.
		if(pol.getAccepted()==null) {
			return null;
		}
					
		matchedInfos = pol.findMatches(authInfos);
		return matchedInfos;
	
	}

	public void setAuthenticatorInfos(AuthenticatorInfo[] ais) {
		this.authInfos = ais;
	}
	
	public void setTrustedFacets(String json) {
		try {
			trustedFacets = TrustedFacets.fromJSON(json);
			trustedFacetsUnreadable = false;
		} catch (Exception e) {
			trustedFacets = null;
			trustedFacetsUnreadable = true;
			e.printStackTrace();
		}
	}	
	
}
