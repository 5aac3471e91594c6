/*
 * Plugs kur into IssueCommand: request body 7, answer expected as body 8, read by a plain
 * CertRepMessageParser.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * Command to renew the certificates (kur, answered by kup), then confirm them, signed with the
 * user's sign key. The listener gets "signCert", "kmCert" and "caPubs".
 */
public class KeyUpdate extends IssueCommand {

	public KeyUpdate(UserInfo userInfo) {
		super(userInfo);
	}

	int requestType() {
		return 7;
	}

	CertRepMessageParser parser(SGPrivateKey signKey, SGPrivateKey kmKey) {
		return new CertRepMessageParser(signKey, kmKey);
	}

	SGPrivateKey confirmKey() {
		// Used only when the answer has no session key; it comes from getSignPriKey, not from the
		// sign key pair used for parsing.
		return userInfo.getSignPriKey();
	}
}
