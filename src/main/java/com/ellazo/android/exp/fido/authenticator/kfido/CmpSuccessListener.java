package com.ellazo.android.exp.fido.authenticator.kfido;

import com.sg.welleza.api.cmp.CMPEventListener;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Map;

/**
 * On success, persists the CA publics and the sign and km certificates from the result map using
 * the seed and tag.
 */
final class CmpSuccessListener implements CMPEventListener
{
	private BioInfoCMPUtil util = null;
	private UserInfo userInfo = null;
	private byte[] seed = null;
	private String tag = null;

	CmpSuccessListener(BioInfoCMPUtil util, UserInfo userInfo, byte[] seed, String tag)
	{
		this.util = util;
		this.userInfo = userInfo;
		this.seed = seed;
		this.tag = tag;
	}

	@Override
	public final void onSuccess(Object response)
			throws CMPException
	{
		// The payload must be a Map; a missing key passes null to saveIssuedCerts, and a wrong
		// value type throws ClassCastException outside the try.
		Map map = (Map) response;
		try
		{
			BioInfoCMPUtil.saveIssuedCerts(this.util, this.userInfo, (byte[])map.get("caPubs"), (SGCertificate) map.get("signCert"), (SGCertificate) map.get("kmCert"), this.seed, this.tag);
		}
		catch (Exception e)
		{
			// Wraps any storage failure so it surfaces through the listener's declared
			// CMPException.
			throw new CMPException(e);
		}
	}
}
