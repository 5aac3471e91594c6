/*
 * Mutable holder of a directory or responder address and port, passed to a validator's init. Both
 * values can be changed after construction, and no range is checked on the port.
 */
package com.sg.welleza.api.crypto;

/**
 * Settings of a certificate validation: the address and port of the directory (CRL) or
 * responder it asks.
 */
public class ValidateParameter {
	private String address;
	private int port;

	public ValidateParameter(String address, int port) {
		this.address = address;
		this.port = port;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
