/*
 * Plain mutable settings holder: each setter stores its value as given, without checks, so a null
 * address or cache path and any port number are kept until read back.
 */
package com.ellazo.security.certpath;

/**
 * Where a CertPathCollector looks: the LDAP directory (address and port, 389 by default) and an
 * optional cache folder for what it downloads.
 */
public class CollectorParameter {
    /**
     * Null until set; there is no default directory address.
     */
    private String ldapAddress = null;
    private int ldapPort = 389;
    private String cachePath = null;

    public String getLdapAddress() {
        return ldapAddress;
    }

    public void setLdapAddress(String ldapAddress) {
        this.ldapAddress = ldapAddress;
    }

    public int getLdapPort() {
        return ldapPort;
    }

    public void setLdapPort(int ldapPort) {
        this.ldapPort = ldapPort;
    }

    public String getCachePath() {
        return cachePath;
    }

    public void setCachePath(String cachePath) {
        this.cachePath = cachePath;
    }
}
