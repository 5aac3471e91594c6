/*
 * Plain holder for four strings, each set and read through a matching setter and getter, with no
 * checks or logic.
 */
package com.bradevan.mobile.android.info;

public class DeviceResult {

	private String result;
	private String resultStr;
	private String natip;
	private String sDeviceInfo;
	public String getNatip() {
		return natip;
	}
	public String getResult() {
		return result;
	}
	public String getResultStr() {
		return resultStr;
	}
	public String getsDeviceInfo() {
		return sDeviceInfo;
	}
	public void setNatip(String natip) {
		this.natip = natip;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public void setResultStr(String resultStr) {
		this.resultStr = resultStr;
	}
	public void setsDeviceInfo(String sDeviceInfo) {
		this.sDeviceInfo = sDeviceInfo;
	}

}
