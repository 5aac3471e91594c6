/*
 * Holds the settings for certificate path and revocation checks: policy flags, an initial policy
 * set, whether revocation checking runs, a cache directory and cache flag, trust anchors, and a
 * flag reported as 1 or 0. The no-argument constructor seeds these from the global CertValidation
 * config when both CryptoConfig and that config exist; otherwise the field defaults stand. The
 * other constructors then adjust the cache settings, and callers change values through the setters
 * and read them back through the getters.
 */
package com.sg.welleza.api.crypto;

import com.ellazo.crypto.config.CertValidation;
import com.ellazo.crypto.config.CryptoConfig;
import com.sg.welleza.api.key.SGCertificate;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CRLValidateParameter extends ValidateParameter{
    public static final int CRL_FROM_CACHE  = 0;
    public static final int CRL_FROM_LDAP   = 1;




    private boolean initialPolicyMappingInhibit = false;
    private boolean initialExplcitPolicy = false;
    private boolean  initialAnyPolicyInhibit = false;
    private Set initialPolicySet = null;




    private boolean revocationEnabled = true;


    private String cachePath = "crl_cache" ;
    private boolean cacheUse = false;



    /**
     * Trust anchors are kept in a HashSet, so adding an equal certificate twice keeps a single
     * entry.
     */
    private HashSet trustAnchors = new HashSet();

    private boolean isMPKI = false;

    public CRLValidateParameter(){
        // Starts with no address and port -1; when config is present, its LDAP address and port
        // replace these further down.
        super(null,-1);



        if(CryptoConfig.getInstance() != null && CryptoConfig.getInstance().getCertValidation() != null){
            CertValidation cv = CryptoConfig.getInstance().getCertValidation() ;
            this.initialAnyPolicyInhibit = cv.isAnyPolicyInhibited() ;
            this.initialPolicyMappingInhibit = cv.isPolicyMappingInhibited() ;
            this.initialExplcitPolicy = cv.isExplicitPolicyRequired() ;
            // Copies the configured policies into a new HashSet that this object owns.
            this.initialPolicySet = new HashSet( cv.getInitialPolicies()) ;
            this.revocationEnabled = cv.isRevocationEnabled();
            this.cachePath = cv.getCachePath() ;
            this.cacheUse = cv.isCacheEnabled();

            setAddress(cv.getLdapAddress());
            setPort(cv.getLdapPort()) ;
        }

    }

    public void addTrustAnchor(SGCertificate cert){
        this.trustAnchors.add(cert);
    }


    public CRLValidateParameter(String cachePath){
        // Runs the config-driven constructor first, then forces the given cache path and turns
        // cache use on whatever the config said.
        this();

        this.cachePath = cachePath;
        cacheUse = true ;

    }
    public CRLValidateParameter(String cachePath,String address,int port){

        // Does not run the no-argument constructor, so the policy, revocation and cache-use fields
        // keep their declared defaults (cache off, revocation on) instead of config values.
        super(address,port);

        this.cachePath = cachePath;



    }



    public String getCachePath() {
        return cachePath;
    }

    public boolean getCacheUse() {
        return cacheUse;
    }

    public Set getInitialPolicySet() {
        return initialPolicySet;
    }



    /**
     * Returns a read-only view of the live set, so anchors added later show through it.
     */
    public Collection getTrustAnchor(){
        return Collections.unmodifiableCollection(trustAnchors);
    }


    public boolean isInitialAnyPolicyInhibit() {
        return initialAnyPolicyInhibit;
    }





    public boolean isInitialExplcitPolicy() {
        return initialExplcitPolicy;
    }



    public boolean isInitialPolicyMappingInhibit() {
        return initialPolicyMappingInhibit;
    }

    /**
     * Reports the flag as an int: 1 when set, 0 otherwise.
     */
    public int isMPKI(){
        return isMPKI ? 1 : 0;
    }



    public boolean isRevocationEnabled() {
        return revocationEnabled;
    }

    public void setCachePath(String path) {
        cachePath = path;
    }

    public void setCacheUse(boolean b) {
        cacheUse = b;
    }


    public void setInitialAnyPolicyInhibit(boolean b) {
        initialAnyPolicyInhibit = b;
    }

    public void setInitialExplcitPolicy(boolean b) {
        initialExplcitPolicy = b;
    }

    public void setInitialPolicyMappingInhibit(boolean b) {
        initialPolicyMappingInhibit = b;
    }



    public void setMPKI(boolean b) {
        isMPKI = b;
    }




    public void setRevocationEnabled(boolean b) {
        revocationEnabled = b;
    }

    /**
     * Adds to the existing anchors rather than replacing them, so anchors added earlier stay.
     */
    public void setTrustAnchor(Collection anchors) {
        trustAnchors.addAll(anchors);
    }

    /**
     * Stores the caller's set as given, replacing the copy taken from config.
     */
    public void setUserInitialPolicySet(Set initialPolicies) {
        initialPolicySet = initialPolicies;
    }

}
