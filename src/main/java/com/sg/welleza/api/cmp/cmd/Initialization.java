/*
 * Plugs ir into IssueCommand: request body 0, answer expected as body 1, read by a plain
 * CertRepMessageParser; with no session key, the confirmation falls back to the user's MAC.
 */
package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CertRepMessageParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.key.SGPrivateKey;

/**
 * Command to issue certificates (ir, answered by ip), then confirm them. The listener gets "signCert", "kmCert" and "caPubs".
 */
public class Initialization extends IssueCommand {

	public Initialization(UserInfo userInfo) {
		super(userInfo);
	}

	int requestType() {
		return 0;
	}

	CertRepMessageParser parser(SGPrivateKey signKey, SGPrivateKey kmKey) {
		return new CertRepMessageParser(signKey, kmKey);
	}
}
