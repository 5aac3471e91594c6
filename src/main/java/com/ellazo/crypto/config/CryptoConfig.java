/*
 * Reads the crypto settings file into one shared object. getInstance(path) parses the XML and
 * replaces the current instance, and getInstance() returns whatever was last loaded. Each section
 * maps to its own class. Crypto and Logger fall back to defaults when absent, while the other
 * sections stay null. Both static accessors are synchronized on the class, so a load and a read
 * never overlap.
 */
package com.ellazo.crypto.config;

import com.sg.welleza.common.util.XmlUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * The server configuration (conf/crypto-config.xml), loaded by getInstance(path) and then
 * answered by getInstance() (null until loaded):
 * <pre>
 * &lt;CryptoConfig&gt;
 *   &lt;Crypto&gt;&lt;Encryption name="SEED/CBC/PKCS5"/&gt;&lt;Signature name="SHA1withRSA"/&gt;&lt;/Crypto&gt;
 *   &lt;Logger&gt;&lt;Writer class="com.ellazo.logging.impl.ConsoleWriter" level="INFO"&gt;
 *       &lt;Param name="MessageFormat" value="..."/&gt;&lt;/Writer&gt;&lt;/Logger&gt;
 *   &lt;Certificates&gt;...&lt;/Certificates&gt;           (CertificateInfo)
 *   &lt;CertValidation&gt;...&lt;/CertValidation&gt;       (CertValidation)
 *   &lt;OcspValidation .../&gt;                        (OcspValidation)
 * &lt;/CryptoConfig&gt;
 * </pre>
 * Every section is optional.
 */
public class CryptoConfig {
	/**
	 * Assigned only after a file is fully parsed, so a failed load keeps the previous
	 * configuration.
	 */
	private static CryptoConfig instance = null;

	/**
	 * These defaults stand when the file has no Crypto or Logger section.
	 */
	private CryptoInfo cryptoInfo = new CryptoInfo(null);
	private LoggerInfo loggerInfo = new LoggerInfo(null);
	private CertificateInfo certificateInfo = null;
	private CertValidation certValidation = null;
	private OcspValidation ocspValidation = null;

	/** The name of an algorithm of the configuration. */
	public static class Algorithm {
		private final String name;

		Algorithm(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** The default encryption and signature algorithms. */
	public static class CryptoInfo {
		private final Algorithm encryptionAlg;
		private final Algorithm signatureAlg;

		CryptoInfo(Element element) {
			Element enc = element == null ? null : XmlUtils.getFirstChildElement(element, "Encryption");
			Element sig = element == null ? null : XmlUtils.getFirstChildElement(element, "Signature");
			// A missing Encryption or Signature child gives the default name. A child without a
			// name attribute gives an empty name, since DOM getAttribute returns an empty string
			// for a missing attribute.
			encryptionAlg = new Algorithm(enc != null ? enc.getAttribute("name") : "SEED/CBC/PKCS5");
			signatureAlg = new Algorithm(sig != null ? sig.getAttribute("name") : "SHA1withRSA");
		}

		public Algorithm getEncryptionAlg() {
			return encryptionAlg;
		}

		public Algorithm getSignatureAlg() {
			return signatureAlg;
		}
	}

	/** The log writers: one settings map per Writer element (its attributes and Params). */
	public static class LoggerInfo {
		/**
		 * Holds one Map per Writer, in document order, keyed by class, level and each Param name.
		 */
		private final List loggerConfig = new ArrayList();

		LoggerInfo(Element element) {
			if (element == null)
				return;
			List ws = XmlUtils.getChildElements(element, "Writer");
			for (int i = 0; i < ws.size(); i++) {
				Element w = (Element) ws.get(i);
				Map m = new HashMap();
				m.put("class", w.getAttribute("class"));
				// level is left out when empty, so readers see no key rather than an empty value.
				if (w.getAttribute("level").length() > 0)
					m.put("level", w.getAttribute("level"));
				List ps = XmlUtils.getChildElements(w, "Param");
				for (int j = 0; j < ps.size(); j++) {
					Element p = (Element) ps.get(j);
					// Param values go through GlobalProperties substitution. A Param named class
					// or level overwrites that attribute's entry, and a repeated name keeps the
					// last value.
					m.put(p.getAttribute("name"), GlobalProperties.getInstance().getGlobalValue(p.getAttribute("value")));
				}
				loggerConfig.add(m);
			}
		}

		public List getLoggerConfig() {
			return loggerConfig;
		}
	}

	private CryptoConfig(Element root) {
		Element e;
		// Only the first element of each section name is read; later duplicates are ignored.
		if ((e = XmlUtils.getFirstChildElement(root, "Crypto")) != null)
			cryptoInfo = new CryptoInfo(e);
		if ((e = XmlUtils.getFirstChildElement(root, "Logger")) != null)
			loggerInfo = new LoggerInfo(e);
		if ((e = XmlUtils.getFirstChildElement(root, "Certificates")) != null)
			certificateInfo = new CertificateInfo(e);
		if ((e = XmlUtils.getFirstChildElement(root, "CertValidation")) != null)
			certValidation = new CertValidation(e);
		if ((e = XmlUtils.getFirstChildElement(root, "OcspValidation")) != null)
			ocspValidation = new OcspValidation(e);
	}

	/** The loaded configuration, or null. */
	public static synchronized CryptoConfig getInstance() {
		return instance;
	}

	/** Loads the configuration file and makes it the current one. */
	public static synchronized CryptoConfig getInstance(String path) throws IOException, ConfigException {
		// A missing file throws FileNotFoundException here, before the try, so it is never wrapped
		// in ConfigException.
		InputStream in = new FileInputStream(path);
		try {
			instance = new CryptoConfig(XmlUtils.loadDocument(in).getDocumentElement());
			return instance;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ConfigException("cannot read the configuration " + path, e);
		} finally {
			in.close();
		}
	}

	public CryptoInfo getCryptoInfo() {
		return cryptoInfo;
	}

	public LoggerInfo getLoggerInfo() {
		return loggerInfo;
	}

	public CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}

	public CertValidation getCertValidation() {
		return certValidation;
	}

	public OcspValidation getOcspValidation() {
		return ocspValidation;
	}
}
