/*
 * Wraps a TransKeyProvider so AccessController.doPrivileged can fill its algorithm table; run
 * delegates to install, which always returns null.
 */
package com.quarira.transkey.jce;

import java.security.PrivilegedAction;

class ProviderInstallAction implements PrivilegedAction {

    final TransKeyProvider p;

    ProviderInstallAction(TransKeyProvider p) {
        this.p = p;
    }

    public Void install() {
        p.registerAlgorithms();
        return null;
    }

	@Override
	public Object run() {
		return install();
	}


}
