/*
 * Plain holder of a token's type and value, with no constructors or accessors declared here.
 */
package com.ellazo.android.exp.fido.uaf.application;

/**
 * ServerResponse의 additionalTokens 항목 (UAF Additional Token: 종류와 값)
 */
public class Token {

	private String type;	// Token 종류
	private String value;	// Token 값
}
