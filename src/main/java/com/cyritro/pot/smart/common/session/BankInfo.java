/*
 * Plain holder for one bank entry parsed from the login response.
 */
package com.cyritro.pot.smart.common.session;

public class BankInfo {
	public String mBankCode;
	public String mBankName;
	public String  mBankAlias;
	public String mSecCodeYn;
}
