package com.lormerex.issacweb;

/**
 * class명 : Service <br/>
 * 기능설명 : <br/>
 */
public class Service {
	/** Service 명 */
	public String name;
	/** SSO 방식 */
	public String sso_method;
	/** Service URL */
	public String service_url;
	/** Icon Image URL */
	public String icon_url;
}
