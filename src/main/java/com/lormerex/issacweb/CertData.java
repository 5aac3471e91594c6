/*
 * Holds one certificate's listing data as plain fields with getters and setters and no validation.
 * getCertList in both modules fills every field except the row id, and each delCert reads one of
 * the two paths.
 */
package com.lormerex.issacweb;

public class CertData {
    /**
     * This field has only a getter and a setter; the listing code never sets it, so it stays 0
     * unless a caller sets it.
     */
    private long mRowId;
    private String policy;
    private String basic_constraints;
    private String algorithm_name;
    private String usage;
    /**
     * This is the path of the scanned certificate file; BGpkiMod.delCert deletes it and derives
     * the .key path from it.
     */
    private String cert_path;
    /**
     * This is the key file found in the certificate's folder, or null when none was found;
     * BGNpkiMod.delCert rejects null and otherwise removes this path's parent folder.
     */
    private String key_path;
    /**
     * The name, date and serial fields hold the certGetInfo strings as returned, unparsed, so the
     * dates are plain text.
     */
    private String subject_name;
    private String issuer_name;
    private String issue_date;
    private String expire_date;
    private String cert_serial;

    public CertData() {
    }

    public String getAlgorithm() {
        return algorithm_name;
    }

    public String getCertPath() {
        return cert_path;
    }

    public String getCert_serial() {
        return cert_serial;
    }

    public String getConstraints() {
        return basic_constraints;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getIssue_date() {
        return issue_date;
    }

    public String getIssuer_name() {
        return issuer_name;
    }

    public String getKeyPath() {
        return key_path;
    }

    public String getPolicy() {
        return policy;
    }

    public String getSubject_name() {
        return subject_name;
    }

    public String getUsage() {
        return usage;
    }

    public long getmRowId() {
        return mRowId;
    }

    /**
     * Some setter names differ from their fields: setAlgorithm writes algorithm_name and
     * setConstraints writes basic_constraints.
     */
    public void setAlgorithm(String algorithm_name) {
        this.algorithm_name = algorithm_name;
    }

    public void setCertPath(String cert_path) {
        this.cert_path = cert_path;
    }

    public void setCert_serial(String cert_serial) {
        this.cert_serial = cert_serial;
    }

    public void setConstraints(String basic_constraints) {
        this.basic_constraints = basic_constraints;
    }

    public void setExpire_date(String expire_date) {
        this.expire_date = expire_date;
    }

    public void setIssue_date(String issue_date) {
        this.issue_date = issue_date;
    }

    public void setIssuer_name(String issuer_name) {
        this.issuer_name = issuer_name;
    }

    public void setKeyPath(String key_path) {
        this.key_path = key_path;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public void setSubject_name(String subject_name) {
        this.subject_name = subject_name;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public void setmRowId(long mRowId) {
        this.mRowId = mRowId;
    }

}
