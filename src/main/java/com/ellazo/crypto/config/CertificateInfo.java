/*
 * Parses a Certificates DOM element into Certificate entries, keyed by their id attribute in
 * certMap, and records the ids in document order in ordering. Each Certificate reads its
 * attributes, picks sign, km and keystore file names from Resource children, and nests a Password
 * read from its first Password child. The first listed certificate serves as the default.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class CertificateInfo {
  public static class Certificate {
    /**
     * The defaults for type, id, dir and keyStoreType are replaced by attribute values in the
     * constructor. Only the four file names and keyStoreName keep their defaults when no matching
     * Resource child sets them.
     */
    private String type = "NPKI";

    private String id;

    private String dir = ".";

    private String signKeyFileName = "signPri.key";

    private String signCertFileName = "signCert.der";

    private String kmKeyFileName = "kmPri.key";

    private String kmCertFileName = "kmCert.der";

    private String keyStoreType = "pkcs8";

    private String keyStoreName = null;

    private Password password;

    public Certificate(Element element) {

      if (!element.getTagName().equals("Certificate")) {
        throw new IllegalArgumentException(
            "Illegal Configuration Data, Not Algorithm Element ,TagName="
                + element.getTagName());
      }

      this.id = element.getAttribute("id");

      this.type = element.getAttribute("type");

      this.keyStoreType = element.getAttribute("keystore");

      // The dir attribute is resolved through GlobalProperties.getGlobalValue before it is stored.
      this.dir = GlobalProperties.getInstance().getGlobalValue(
          element.getAttribute("dir"));

      List res = XmlUtils.getChildElements(element, "Resource");

      // Resource types are matched case-insensitively. A later Resource of the same type
      // overwrites an earlier one, and unrecognised types are ignored.
      for (int i = 0; i < res.size(); i++) {
        Element e = (Element) res.get(i);

        String rt = e.getAttribute("type");

        if (rt != null) {
          if (rt.equalsIgnoreCase("sign")) {
            this.signCertFileName = e.getAttribute("certFile");
            this.signKeyFileName = e.getAttribute("keyFile");
          } else if(rt.equalsIgnoreCase("km")) {
            this.kmCertFileName = e.getAttribute("certFile");
            this.kmKeyFileName = e.getAttribute("keyFile");
          } else if(rt.equalsIgnoreCase("keystore")) {
        	this.keyStoreName = e.getAttribute("filename");
          }
        }
      }

      this.password = new Password(XmlUtils.getFirstChildElement(element, "Password"));
    }

    public String getDir() {
      return dir;
    }

    public String getId() {
      return id;
    }
    
    public String getKeyStoreName() {
      return keyStoreName;
    }
    
    public String getKeyStoreType() {
      return keyStoreType;
    }

    public String getKmCertFileName() {
      return kmCertFileName;
    }

    public String getKmKeyFileName() {
      return kmKeyFileName;
    }

    public Password getPassword() {
      return password;
    }

    public String getSignCertFileName() {
      return signCertFileName;
    }

    public String getSignKeyFileName() {
      return signKeyFileName;
    }

    public String getType() {
      return type;
    }
  }

  /**
   * Holds the encode attribute and the text of the FileName and TextData children as plain
   * strings. No decoding or file reading happens here.
   */
  public static class Password {
    private String encodeType;

    private String fileName;

    private String textData;

    /**
     * The tag check fails on any element other than Password, and a null element fails at
     * getTagName.
     */
    public Password(Element element) {

      if (!element.getTagName().equals("Password")) {
        throw new IllegalArgumentException(
            "Illegal Configuration Data, Not Algorithm Element ,TagName="
                + element.getTagName());
      }

      this.encodeType = element.getAttribute("encode");

      this.fileName = XmlUtils.getChildElementValue(element, "FileName");

      this.textData = XmlUtils.getChildElementValue(element, "TextData");

    }

    public String getEncodeType() {
      return encodeType;
    }

    public String getFileName() {
      return fileName;
    }

    public String getTextData() {
      return textData;
    }
  }

  /**
   * With duplicate ids, certMap keeps the last Certificate while ordering lists the id once per
   * occurrence.
   */
  HashMap certMap = new HashMap();

  ArrayList ordering = new ArrayList();

  public CertificateInfo(Element element) {
    super();

    if (!element.getTagName().equals("Certificates")) {
      throw new IllegalArgumentException(
          "Illegal Configuration Data, Not Crypto Element");
    }

    List certs = XmlUtils.getChildElements(element, "Certificate");

    for (int i = 0; i < certs.size(); i++) {
      Element child = (Element) certs.get(i);

      Certificate cert = new Certificate(child);

      this.ordering.add(cert.getId());

      this.certMap.put(cert.getId(), cert);

    }
  }

  /**
   * The live internal map is returned, so changes made by callers affect this object.
   */
  public Map CertificateMap() {
    return certMap;
  }

  public Certificate getCertificate(String id) {
    return (Certificate) this.certMap.get(id);
  }

  public List getCertificateIds() {
    return this.ordering;
  }

  /**
   * This is the first Certificate in document order. With no Certificate children, ordering.get(0)
   * throws IndexOutOfBoundsException.
   */
  public Certificate getDefaultCertificate() {
    return (Certificate) this.certMap.get(this.ordering.get(0));
  }
}
