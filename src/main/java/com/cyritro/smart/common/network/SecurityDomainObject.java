package com.cyritro.smart.common.network;

import java.util.ArrayList;

/**
 * <pre>
 * com.cyritro.smart.common.network
 * SecurityDomainObject.java
 * </pre>
 *
 * @description : Security Domain Object
 */
public class SecurityDomainObject {
	
	/**
	 * Plain data holder: no setter checks its input, so any field may be null, including the list
	 * that toString prints as "null".
	 */
	private String domain;
	private boolean isIncluded;
	private String expirationDate;
	/**
	 * The list is stored and returned as the same reference, so changes made by a caller through
	 * getPinList are seen by this object too.
	 */
	private ArrayList<String> pinList;
	/**
	 * @return the domain
	 */
	public String getDomain() {
		return domain;
	}
	/**
	 * @return the isIncluded
	 */
	public boolean isIncluded() {
		return isIncluded;
	}
	/**
	 * @return the expirationDate
	 */
	public String getExpirationDate() {
		return expirationDate;
	}
	/**
	 * @return the pinList
	 */
	public ArrayList<String> getPinList() {
		return pinList;
	}
	/**
	 * @param domain the domain to set
	 */
	public void setDomain(String domain) {
		this.domain = domain;
	}
	/**
	 * @param isIncluded the isIncluded to set
	 */
	public void setIncluded(boolean isIncluded) {
		this.isIncluded = isIncluded;
	}
	/**
	 * @param expirationDate the expirationDate to set
	 */
	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	/**
	 * @param pinList the pinList to set
	 */
	public void setPinList(ArrayList<String> pinList) {
		this.pinList = pinList;
	}
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		buff.append("SecurityDomainObject{");
		buff.append("domain='").append(domain).append('\'');
		buff.append(", isIncluded=").append(isIncluded);
		buff.append(", expirationDate='").append(expirationDate).append('\'');
		buff.append(", pinList=").append(pinList);
		buff.append('}');
		return buff.toString();
	}
	
	

}
