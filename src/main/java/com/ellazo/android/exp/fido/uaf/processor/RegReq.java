/*
 * Wraps one registration request and follows the same path as authentication: parse and validate
 * the JSON, then in process match the policy, check the facet ID and build the final challenge
 * parameters JSON into fcp. Set the authenticator infos and trusted facets first, because process
 * reads them from fields.
 */
package com.ellazo.android.exp.fido.uaf.processor;

import com.ellazo.android.exp.fido.uaf.exception.UAFException;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;
import com.ellazo.android.exp.fido.uaf.protocol.ChannelBinding;
import com.ellazo.android.exp.fido.uaf.protocol.FinalChallengeParams;
import com.ellazo.android.exp.fido.uaf.protocol.Policy;
import com.ellazo.android.exp.fido.uaf.protocol.RegistrationRequest;
import com.ellazo.android.exp.fido.uaf.protocol.TrustedFacets;

public class RegReq {

	private RegistrationRequest regReq;	
	
	private String fcp; // FinalChallengeParams JSON
	private AuthenticatorInfo[] authInfos;

	private TrustedFacets trustedFacets;
	/**
	 * True after a failed setTrustedFacets; process then always throws -14 until a later call
	 * parses successfully.
	 */
	private boolean trustedFacetsUnreadable = false;
	
	public RegReq() {
		regReq = new RegistrationRequest();
	}
	
	public String getAppID() {
		return regReq.getHeader().getAppID();
	}
	
	public String getChallenge() {
		return regReq.getChallenge();
	}

	public String getFinalChallengeParams() {
		return fcp;
	}
	
	public String getOperation() {
		return regReq.getHeader().getOp();
	}
	
	public Policy getPolicy() {
		return regReq.getPolicy();
	}

	public RegistrationRequest getRegisterRequest() {
		return regReq;
	}
	
	// msg 는 json 이어야 한다
	public void parseMessage(String msg) throws UAFException {
		try {
			regReq.fromJSON(msg);
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
		try {
			regReq.validate();
		}catch(Exception e) {
			throw new UAFException(1400, e.getMessage());
		}
	}

	// 등록 프로세스
	// FCP 만들기
	
	public AuthenticatorInfo[][] process(String facetID, String cb) throws UAFException {
		AuthenticatorInfo[][] matchedInfos;
		
		//check policy
		matchedInfos = regReq.getPolicy().findMatches(authInfos);
		
		//Check Trusted Facet ID
		if(trustedFacetsUnreadable) {
			// This is reached only after findMatches has already run, so a facet failure discards
			// the matches and keeps whatever fcp an earlier call produced.
			throw new UAFException(-14);
		}
		if(trustedFacets!=null) {
			if(!trustedFacets.verifyFacetID(facetID)) {
				throw new UAFException(-14);
			}
		}
		ChannelBinding channelBinding = new ChannelBinding();
		if(cb!=null) 
			channelBinding.fromJSON(cb);

		FinalChallengeParams fcParams = new FinalChallengeParams();
		//handle appID
		String appID = regReq.getHeader().getAppID();
		// A null or empty appID is replaced by facetID; appID "" with facetID F gives appID F in
		// fcp.
		if(appID==null || appID.isEmpty()) 
			fcParams.setAppID(facetID);
		else
			fcParams.setAppID(appID);
		//set things
		fcParams.setChallenge(regReq.getChallenge());
		fcParams.setFacetID(facetID);
		fcParams.setChannelBinding(channelBinding);
			
		//set fcp
		fcp = fcParams.toJSON();
		
		return matchedInfos;			
	}

	public void setAuthenticatorInfos(AuthenticatorInfo[] ais) {
		// The caller's array itself is kept, so later edits by the caller change what process
		// matches against. A null ais throws NullPointerException at ais.length.
		this.authInfos = new AuthenticatorInfo[ais.length];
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
