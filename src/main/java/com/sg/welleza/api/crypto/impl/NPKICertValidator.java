/*
 * Validates an X.509 certificate, or a chain given as a list, by building a PKIX certification
 * path with the KICA provider, and keeps the built path for getCertPath. Settings come from
 * CryptoConfig's certificate-validation section when it is present, and init can replace them and
 * add trust anchors. Each public validate call makes a fresh CertPathCollector from the LDAP and
 * cache settings and has it download the chain and CRLs for the target. It then passes the
 * collector to validate(selector, collector), which wraps the collected certificates and CRLs in
 * collection stores, applies the policy, date and revocation settings, and runs the builder. Every
 * failure is reported as a CertValidatorException.
 */
package com.sg.welleza.api.crypto.impl;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.ellazo.security.KICAProvider;
import com.ellazo.security.certpath.CertPathCollector;
import com.ellazo.security.certpath.CollectorParameter;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509CollectionStoreParameters;
import org.bouncycastle.x509.ExtendedPKIXBuilderParameters;
import org.bouncycastle.x509.ExtendedPKIXParameters;
import org.bouncycastle.x509.X509Store;
import com.sg.welleza.api.crypto.CRLValidateParameter;
import com.sg.welleza.api.crypto.CertValidatorSPI;
import com.sg.welleza.api.crypto.ValidateParameter;
import com.sg.welleza.api.exception.CertValidatorException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class NPKICertValidator implements CertValidatorSPI {

    /**
     * Holds the last path that was built successfully; it stays null until a build succeeds, and a
     * failed build leaves the earlier path in place.
     */
    private CertPath path;

    /**
     * These policy flags and the initial policy set are copied into the PKIX parameters on every
     * build; the constructor or init may overwrite these defaults.
     */
    private boolean initialPolicyMappingInhibit = false;
    private boolean initialExplcitPolicy = false;
    private boolean initialAnyPolicyInhibit = false;
    private Set initialPolicySet = null;                

    /**
     * The collector receives this cache directory only when cacheUse is true and the path is not
     * null.
     */
    private String  cachePath = "crl_cache";
    private boolean cacheUse = false;
    private boolean revocationEnabled = true;
    
    /**
     * While the address is null the collector gets neither an LDAP address nor a port, so the port
     * is passed on only once an address is set.
     */
    private String  address = null;
    private int     port = 389;

    /**
     * Trust anchors from init(). Once set, getTrustAnchors
     * returns them for every later validation on this instance.
     */
    private HashSet trustAnchor = null;

    /**
     * The settings are copied only when both the CryptoConfig instance and its CertValidation
     * section exist; otherwise the field defaults stay. The initial policies are copied into a new
     * HashSet, so later changes to the configured collection do not reach this validator.
     */
    public NPKICertValidator() {
        if (CryptoConfig.getInstance() != null)
            if (CryptoConfig.getInstance().getCertValidation() != null) {
                CertValidation certValidation = CryptoConfig.getInstance().getCertValidation();
                this.initialAnyPolicyInhibit = certValidation.isAnyPolicyInhibited();
                this.initialPolicyMappingInhibit = certValidation.isPolicyMappingInhibited();
                this.initialExplcitPolicy = certValidation.isExplicitPolicyRequired();
                this.revocationEnabled = certValidation.isRevocationEnabled();

                this.initialPolicySet = new HashSet(certValidation.getInitialPolicies());

                this.cachePath = certValidation.getCachePath();
                this.cacheUse  = certValidation.isCacheEnabled();

                this.address = certValidation.getLdapAddress();
                this.port    = certValidation.getLdapPort();
            }
    }

    public CertPath getCertPath() {
        return path;
     }

    /**
     * A new collector is built on each call, so no downloaded chain or CRL is shared between
     * validations. For example, with a null address and cacheUse false, the parameter carries
     * neither LDAP settings nor cache settings.
     */
    CertPathCollector getCertPathCollector() throws NoSuchStoreException, NoSuchProviderException {
        CollectorParameter collectorParameter = new CollectorParameter();

        if (address != null) {
            collectorParameter.setLdapAddress(this.address);
            collectorParameter.setLdapPort(this.port);
        }

        if (this.cacheUse && this.cachePath != null)
            collectorParameter.setCachePath(this.cachePath);
        
        return new CertPathCollector(collectorParameter);

    }

    /**
     * Chooses anchors in this order: anchors already stored on this instance, then the non-empty
     * DefaultTrustAnchor set. With neither, an empty set is returned and the build is rejected.
     */
    Set getTrustAnchors(CertPathCollector certPathCollector) {
        if (trustAnchor != null) {
            return trustAnchor;
        }

        if (DefaultTrustAnchor.getInstance().getTrustAnchors().size() > 0)
             return DefaultTrustAnchor.getInstance().getTrustAnchors();

        // No configured anchors: the chain's own root is not trusted, so no anchor is offered.
        return new HashSet();
    }

    /**
     * A null parameter returns at once and keeps every current setting, and a type other than
     * CRLValidateParameter throws IllegalArgumentException. The address, policy, revocation and
     * cache settings are all replaced from the parameter, including by nulls. The stored anchors
     * change only when the parameter supplies a non-empty collection; a null or empty one keeps
     * whatever an earlier init stored.
     */
    public void init(ValidateParameter param) throws CertValidatorException {

        if (param == null)
            return;

        if (!(param instanceof CRLValidateParameter))
            throw new IllegalArgumentException("Parameter must be instance of CRLValidateParameter!");
        
        CRLValidateParameter crlValidateParameter = (CRLValidateParameter) param;

        this.address = crlValidateParameter.getAddress();
        this.port    = crlValidateParameter.getPort();

        this.initialAnyPolicyInhibit = crlValidateParameter.isInitialAnyPolicyInhibit();
        this.initialExplcitPolicy = crlValidateParameter.isInitialExplcitPolicy();
        this.initialPolicyMappingInhibit = crlValidateParameter.isInitialPolicyMappingInhibit();
        this.initialPolicySet =crlValidateParameter.getInitialPolicySet();
        this.revocationEnabled = crlValidateParameter.isRevocationEnabled();

        this.cacheUse = crlValidateParameter.getCacheUse();
        this.cachePath = crlValidateParameter.getCachePath();

        if (crlValidateParameter.getTrustAnchor() != null)
            if (crlValidateParameter.getTrustAnchor().size() > 0) {
                try {
                    // The KICA provider re-parses each SGCertificate from its encoded bytes into
                    // an X509Certificate, and each anchor is built with no name constraints. A
                    // parse error or a missing provider is reported as a CertValidatorException.
                    CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", KICAProvider.PROVIDER_NAME);
                    trustAnchor = new HashSet();
                    for (Iterator iterator = crlValidateParameter.getTrustAnchor().iterator(); iterator.hasNext();) {
                        SGCertificate sgCertificate = (SGCertificate) iterator.next();
                        X509Certificate x509Certificate = (X509Certificate)
                                certificateFactory.generateCertificate(new ByteArrayInputStream(sgCertificate.getEncoded()));
                        trustAnchor.add(new TrustAnchor(x509Certificate, null));
                    }
                } catch (CertificateException e) {
                    throw new CertValidatorException(e);
                } catch (NoSuchProviderException e) {
                    throw new CertValidatorException(e);
                }

            }
            
    }

    /**
     * The target is chosen by subject name only, so any collected certificate with the same
     * subject DN can serve as the end of the path. Provider, store, download and IO failures are
     * each reported with their own message.
     */
    public void validate(SGCertificate sgCertificate) throws CertValidatorException {

        try {
            
            X509Certificate x509Certificate = sgCertificate.getX509Certificate();
            
            CertPathCollector certPathCollector = this.getCertPathCollector();

            // The collector must be filled before validate(selector, collector). The stores read
            // its chain and CRLs.
            certPathCollector.downloadCertPath(0, x509Certificate);

            X509CertSelector certSelector = new X509CertSelector();
            // The selector matches on the DER-encoded subject name, which is compared as a
            // distinguished name and not as text.
            certSelector.setSubject(x509Certificate.getSubjectX500Principal().getEncoded());

            validate(certSelector, certPathCollector);

        } catch (NoSuchProviderException e) {
            throw new CertValidatorException("ProviderError!", e);
        } catch (NoSuchStoreException e) {
            throw new CertValidatorException("StoreError!", e);            
        } catch (CertPathBuilderException e) {
            throw new CertValidatorException("Certificate Or CRL download failure!", e);            
        } catch (IOException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        }

    }

    /**
     * The caller must fill the collector first, because its chain and its CRLs are read here once,
     * into fresh collection stores.
     */
    void validate(X509CertSelector certSelector, CertPathCollector certPathCollector)
            throws CertValidatorException {

        ExtendedPKIXParameters pkixParameters;
        CertPathBuilder builder;

        try {

            // An empty anchor set makes the PKIXBuilderParameters constructor throw
            // InvalidAlgorithmParameterException, which is reported as a validation failure. So
            // when init stored no anchors and no default anchors exist, every build fails.
            pkixParameters = ExtendedPKIXBuilderParameters.getInstance( new PKIXBuilderParameters(getTrustAnchors(certPathCollector), certSelector) );

            // The builder does not follow locations named inside certificates or CRLs, so the two
            // stores added below supply all the material.
            pkixParameters.setAdditionalLocationsEnabled(false);
            
            pkixParameters.setAnyPolicyInhibited(this.initialAnyPolicyInhibit);
            pkixParameters.setExplicitPolicyRequired(this.initialExplcitPolicy);
            pkixParameters.setPolicyMappingInhibited(this.initialPolicyMappingInhibit);

            // A null set, which is the field default, means that any initial policy is acceptable.
            pkixParameters.setInitialPolicies(this.initialPolicySet);

            // Validity is checked against the time of the call.
            pkixParameters.setDate(new Date());
            pkixParameters.setRevocationEnabled(this.revocationEnabled);

            pkixParameters.addStore(X509Store.getInstance("CERTIFICATE/COLLECTION",
                          new X509CollectionStoreParameters(certPathCollector.getCertificateChain()), KICAProvider.PROVIDER_NAME));

            pkixParameters.addStore(X509Store.getInstance("CRL/COLLECTION",
                          new X509CollectionStoreParameters(certPathCollector.getCRLs()), KICAProvider.PROVIDER_NAME));

            // The builder is taken from the provider registered as KICA; if that provider is
            // missing, the NoSuchProviderException is reported as a validation failure.
            builder = CertPathBuilder.getInstance("PKIX", "KICA");

            PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParameters);

            // Only a successful build reaches this line, so path always holds a path that was
            // built successfully.
            this.path = result.getCertPath();

        } catch (NoSuchProviderException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (NoSuchAlgorithmException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (NoSuchStoreException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        } catch (CertPathBuilderException e) {
            // Only a builder failure adds its own message to the text.
            throw new CertValidatorException("Certificate validation failure: " + e.getMessage(), e);
        }
        
    }

    /**
     * The whole list goes to the collector, and the subject of the first entry becomes the target.
     * The list must hold at least one certificate because entry 0 is read, and every entry must be
     * an SGCertificate or the cast throws ClassCastException. For a list [leaf, intermediate], the
     * builder searches for a path that ends at a certificate with the leaf's subject.
     */
    public void validate(List list) throws CertValidatorException {

        X509CertSelector certSelector;
        
        List certificateList = new ArrayList(list.size());

        for (int i = 0; i < list.size(); i++)
            certificateList .add(((SGCertificate)list.get(i)).getX509Certificate());

        try {

             CertPathCollector certPathCollector = this.getCertPathCollector();

             certPathCollector.downloadCertPath(certificateList);

             certSelector = new X509CertSelector();
             certSelector.setSubject(((X509Certificate) certificateList.get(0)).getSubjectX500Principal().getEncoded());

             validate(certSelector, certPathCollector);

         } catch (NoSuchProviderException e) {
            throw new CertValidatorException("ProviderError!", e);
        } catch (NoSuchStoreException e) {
            throw new CertValidatorException("StoreError!", e);
        } catch (CertPathBuilderException e) {
            throw new CertValidatorException("Certificate Or CRL download failure!", e);
        } catch (IOException e) {
            throw new CertValidatorException("Certificate validation failure.", e);
        }


    }
}
