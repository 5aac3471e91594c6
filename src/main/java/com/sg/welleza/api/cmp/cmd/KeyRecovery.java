/*
 * Plugs krr into IssueCommand: request body 9, answer expected as body 10, read by
 * KeyRecRepContentParser, a CertRepMessageParser subclass; with no session key, the confirmation
 * falls back to the user's MAC.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.KeyRecRepContentParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * Command to recover the certificates and the key management key (krr, answered by krp), then confirm them. The listener gets "signCert", "kmCert" and "caPubs".
 */
public class KeyRecovery extends IssueCommand {

	public KeyRecovery(UserInfo userInfo) {
		super(userInfo);
	}

	int requestType() {
		return 9;
	}

	CertRepMessageParser parser(SGPrivateKey signKey, SGPrivateKey kmKey) {
		return new KeyRecRepContentParser(signKey, kmKey);
	}
}
