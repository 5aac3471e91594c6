/*
 * Builds certificate path validation settings from a CertValidation DOM element. It reads boolean
 * flags from attributes, an optional LDAP address and port, trust anchor file names and initial
 * policy strings from child elements, and cache settings from a Cache child. Each field starts
 * with a default that the constructor may replace. The getters return the internal lists directly,
 * so callers that change them change this object.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class CertValidation {
  private boolean revocationEnabled = true;

  private boolean policyMappingInhibited = false;
  private boolean explicitPolicyRequired = false;
  private boolean anyPolicyInhibited = false;

  private boolean cacheEnabled = false;
  private String cachePath = null;

  private ArrayList trustAnchors = new ArrayList();

  private ArrayList initialPolicies = new ArrayList();
  
  private String ldapAddress = null;
  private int ldapPort = 389;

  public CertValidation(Element element) {
    super();
    
    
    if (!element.getTagName().equals("CertValidation")) {
      throw new IllegalArgumentException(
          "Illegal Configuration Data, Not CertValidation Element");
    }
    
    // revocationEnabled is checked with hasAttribute, so it keeps its true default when the
    // attribute is absent.
    this.revocationEnabled = element.hasAttribute("revocationEnabled") ? this.getBoolean(element.getAttribute("revocationEnabled")) : this.revocationEnabled;
    
    this.policyMappingInhibited = (element.getAttribute("policyMappingInhibited") != null) ? this.getBoolean(element.getAttribute("policyMappingInhibited")) : this.policyMappingInhibited;
    this.explicitPolicyRequired = (element.getAttribute("explicitPolicyRequired") != null) ? this.getBoolean(element.getAttribute("explicitPolicyRequired")) : this.explicitPolicyRequired;
    this.anyPolicyInhibited = (element.getAttribute("anyPolicyInhibited") != null) ? this.getBoolean(element.getAttribute("anyPolicyInhibited")) : this.anyPolicyInhibited;

    Element ldap = XmlUtils.getFirstChildElement(element, "LDAP");
    
    if (ldap != null) {
      this.ldapAddress = ldap.getAttribute("address");
      // The port must be a decimal integer. A non-numeric port makes parseInt throw
      // NumberFormatException out of the constructor.
      this.ldapPort = Integer.parseInt(ldap.getAttribute("port"));
    }
    
    // The filename of each X509Certificate child under the first TrustAnchor element is resolved
    // through GlobalProperties.getGlobalValue and added in document order.
    List tainfo = XmlUtils.getChildElements(XmlUtils.getFirstChildElement(
        element, "TrustAnchor"), "X509Certificate");

    for (int i = 0; i < tainfo.size(); i++) {
      Element ta = (Element) tainfo.get(i);

      this.trustAnchors
          .add(GlobalProperties.getInstance().getGlobalValue(
              ta.getAttribute("filename")));
    }

    // InitialPolicies elements are direct children of CertValidation. The text of each one becomes
    // a separate list entry.
    List infos = XmlUtils.getChildElements(element, "InitialPolicies");
   
    for (int i = 0; i < infos.size(); i++) {
      Element ip = (Element) infos.get(i);

      this.initialPolicies.add(XmlUtils.getNodeValue(ip));
    }

    Element cache = XmlUtils.getFirstChildElement(element, "Cache");

    this.cacheEnabled = (cache.getAttribute("enable") != null) ? this.getBoolean(cache.getAttribute("enable")) : this.cacheEnabled;
    
    Element cpath = XmlUtils.getFirstChildElement(cache, "Path");
    
    // The text of the Path child is resolved through GlobalProperties.getGlobalValue before it is
    // stored.
    this.cachePath = GlobalProperties.getInstance().getGlobalValue(XmlUtils.getNodeValue(cpath));
  
 }
  
  /**
   * Only a case-insensitive "true" yields true, e.g. "TRUE" gives true while "yes" or "1" give
   * false.
   */
  boolean getBoolean(String answer) {
	  return answer.equalsIgnoreCase("true");
  }

  public String getCachePath() {
    return this.cachePath;
  }

  public ArrayList getInitialPolicies() {
    return this.initialPolicies;
  }

  public String getLdapAddress() {
    return this.ldapAddress;
  }

  public int getLdapPort() {
    return this.ldapPort;
  }

  public ArrayList getTrustAnchors() {
    return this.trustAnchors;
  }

  public boolean isAnyPolicyInhibited() {
    return this.anyPolicyInhibited;
  }

  public boolean isCacheEnabled() {
    return this.cacheEnabled;
  }

  public boolean isExplicitPolicyRequired() {
    return this.explicitPolicyRequired;
  }

  public boolean isPolicyMappingInhibited() {
    return this.policyMappingInhibited;
  }

  public boolean isRevocationEnabled() {
    return this.revocationEnabled;
  }
}
