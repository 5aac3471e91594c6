/*
 * Lists the request kinds; Gson writes each by its constant name, such as Register.
 */
package com.ellazo.android.exp.fido.client.asmobj;

public enum Request {
	GetInfo,
	Register,
	Authenticate,
	Deregister,
	GetRegistrations,
	OpenSettings
}
