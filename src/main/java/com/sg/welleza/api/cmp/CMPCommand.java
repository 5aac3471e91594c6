/*
 * One operation with the CA, run by execute; failures surface as CMPException.
 */
package com.sg.welleza.api.cmp;

/**
 * A CMP exchange with the CA.
 */
public interface CMPCommand {
	public void execute() throws CMPException;
}
