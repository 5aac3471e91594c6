/*
 * Holds dotted-decimal object identifier strings as public constants: X.500 name attributes, X.509
 * certificate and CRL extensions, CMS content types and attributes, digest, signature, cipher and
 * password-based encryption algorithms, and certificate policy identifiers. The class has no
 * methods or instance fields, so nothing here parses or checks these values. Each constant is a
 * compile-time constant, so Java copies its value into every class that reads it. Any class that
 * uses a constant must be recompiled after that value changes.
 */
package dorlato.asn1;

public class OID {
    /**
     * The six short names C, CN, L, O, OU and ST all sit under the 2.5.4 attribute arc, as does
     * id_at_surname further down. An equals check against one of them only matches the exact
     * dotted form written here.
     */
    public static final String C = "2.5.4.6";
    public static final String CN = "2.5.4.3";
    public static final String L = "2.5.4.7";
    public static final String O = "2.5.4.10";
    public static final String OU = "2.5.4.11";
    public static final String ST = "2.5.4.8";
    /**
     * The cipher constants here and below name only an algorithm. Key sizes, IVs and other
     * parameters are not held in this class.
     */
    public static final String desCBC = "1.3.14.3.2.7";
    public static final String des_ede3_cbc = "1.2.840.113549.3.7";
    /**
     * This value differs from id_hmacWithSHA1 further down, so the two constants cannot stand in
     * for each other in a string comparison.
     */
    public static final String hMACWithSHA1 = "1.3.6.1.5.5.8.1.2";
    public static final String has160 = "1.2.410.200004.1.2";
    public static final String id_EncryptedVID = "1.2.410.200004.10.1.1.2";
    public static final String id_PBES2 = "1.2.840.113549.1.5.13";
    public static final String id_PBKDF2 = "1.2.840.113549.1.5.12";
    public static final String id_VID = "1.2.410.200004.10.1.1.1";
    public static final String id_at_surname = "2.5.4.4";
    /**
     * This value differs from id_it_CAProtEncCert under 1.3.6.1.5.5.7.4. Code that checks either
     * one will not match the other.
     */
    public static final String id_dorlato_CAProtEncCert = "1.2.410.200005.1.10.1";
    /**
     * The id_ce_ constants from here down are X.509 extension identifiers under the 2.5.29 arc.
     * Each differs from the others only in its last component, for example 35 here and 19 for
     * basicConstraints.
     */
    public static final String id_ce_authorityKeyIdentifier = "2.5.29.35";
    public static final String id_ce_basicConstraints = "2.5.29.19";
    public static final String id_ce_cRLDistributionPoints = "2.5.29.31";
    public static final String id_ce_cRLNumber = "2.5.29.20";
    public static final String id_ce_cRLReason = "2.5.29.21";
    public static final String id_ce_certificatePolicies = "2.5.29.32";
    public static final String id_ce_deltaCRLIndicator = "2.5.29.27";
    public static final String id_ce_extendedKeyUsage = "2.5.29.37";
    public static final String id_ce_holdInstructionCode = "2.5.29.23";
    public static final String id_ce_inhibitAnyPolicy = "2.5.29.54";
    public static final String id_ce_invalidityDate = "2.5.29.24";
    public static final String id_ce_issuerAltName = "2.5.29.18";
    public static final String id_ce_issuingDistributionPoint = "2.5.29.28";
    public static final String id_ce_keyUsage = "2.5.29.15";
    public static final String id_ce_nameConstraints = "2.5.29.30";
    public static final String id_ce_policyConstraints = "2.5.29.36";
    public static final String id_ce_policyMappings = "2.5.29.33";
    public static final String id_ce_subjectAltName = "2.5.29.17";
    public static final String id_ce_subjectDirectoryAttribute = "2.5.29.9";
    public static final String id_ce_subjectKeyIdentifier = "2.5.29.14";
    /**
     * id_contentType, id_messageDigest and id_signingTime share the 1.2.840.113549.1.9 prefix.
     * They differ only in the final arc: 3, 4 and 5.
     */
    public static final String id_contentType = "1.2.840.113549.1.9.3";
    /**
     * Each id_cp_ pair below differs only in its last arc. Swapping a company value for a personal
     * one still gives a well-formed string, so a mix-up would not show as a format error.
     */
    public static final String id_cp_crosscert_company = "1.2.410.200004.5.4.1.2";
    public static final String id_cp_crosscert_personal = "1.2.410.200004.5.4.1.1";
    public static final String id_cp_ktfc_company = "1.2.410.200005.1.1.5";
    public static final String id_cp_ktfc_personal = "1.2.410.200005.1.1.1";
    public static final String id_cp_ktnet_company = "1.2.410.200012.1.1.3";
    public static final String id_cp_ktnet_personal = "1.2.410.200012.1.1.1";
    public static final String id_cp_ncasign_company = "1.2.410.200004.5.3.1.2";
    public static final String id_cp_ncasign_personal = "1.2.410.200004.5.3.1.9";
    public static final String id_cp_ncasign_public = "1.2.410.200004.5.3.1.1";
    public static final String id_cp_zenvetia_company = "1.2.410.200004.5.2.1.1";
    public static final String id_cp_zenvetia_personl = "1.2.410.200004.5.2.1.2";
    public static final String id_cp_signkorea_company = "1.2.410.200004.5.1.1.7";
    public static final String id_cp_signkorea_personal = "1.2.410.200004.5.1.1.5";
    /**
     * This identifier is 1.2.840.113549.1.9 followed by 16.1.4. It is therefore longer than, and
     * distinct from, the attribute identifiers in that same prefix.
     */
    public static final String id_ct_TSTInfo = "1.2.840.113549.1.9.16.1.4";
    public static final String id_data = "1.2.840.113549.1.7.1";
    public static final String id_encryptedData = "1.2.840.113549.1.7.6";
    public static final String id_envelopedData = "1.2.840.113549.1.7.3";
    public static final String id_hmacWithSHA1 = "1.2.840.113549.2.7";
    /**
     * Unlike the other constants, this value ends in a dot. Each of the three hold-instruction
     * constants below begins with it and adds one more arc: 1, 2 or 3.
     */
    public static final String id_holdInstruction = "1.2.840.10040.2.";
    public static final String id_holdInstruction_callissuer = "1.2.840.10040.2.2";
    public static final String id_holdInstruction_none = "1.2.840.10040.2.1";
    public static final String id_holdInstruction_reject = "1.2.840.10040.2.3";
    /**
     * This identifier is distinct from id_dorlato_CAProtEncCert even though the names share a
     * suffix.
     */
    public static final String id_it_CAProtEncCert = "1.3.6.1.5.5.7.4.1";
    public static final String id_kisa_identifyData = "1.2.410.200004.10.1.1";
    public static final String id_messageDigest = "1.2.840.113549.1.9.4";
    public static final String id_pe_authorityInfoAccess = "1.3.6.1.5.5.7.1.1";
    public static final String id_pkix_ocsp = "1.3.6.1.5.5.7.48.1";
    public static final String id_pkix_ocsp_basic = "1.3.6.1.5.5.7.48.1.1";
    public static final String id_qt_cps = "1.3.6.1.5.5.7.2.1";
    public static final String id_qt_unotice = "1.3.6.1.5.5.7.2.2";
    /**
     * id_VID, id_EncryptedVID and id_randomNum each extend id_kisa_identifyData by one arc: 1, 2
     * and 3.
     */
    public static final String id_randomNum = "1.2.410.200004.10.1.1.3";
    public static final String id_regCtrl_oldCertID = "1.3.6.1.5.5.7.5.1.5";
    public static final String id_regCtrl_regToken = "1.3.6.1.5.5.7.5.1.1";
    public static final String id_signedData = "1.2.840.113549.1.7.2";
    public static final String id_signingTime = "1.2.840.113549.1.9.5";
    /**
     * kcdsa1 and its two signature variants differ only in the last arc: 21, 22 and 23.
     */
    public static final String kcdsa1 = "1.2.410.200004.1.21";
    public static final String kcdsa1WithHAS160 = "1.2.410.200004.1.22";
    public static final String kcdsa1WithSHA1 = "1.2.410.200004.1.23";
    public static final String md2WithRSAEncryption = "1.2.840.113549.1.1.2";
    public static final String md4WithRSAEncryption = "1.2.840.113549.1.1.3";
    public static final String md5 = "1.2.840.113549.2.5";
    public static final String md5WithRSAEncryption = "1.2.840.113549.1.1.4";
    /**
     * This value has 113533 in its third component, where most RSA-arc constants here have 113549.
     * A prefix test written for the 1.2.840.113549 arc will therefore not match it.
     */
    public static final String passwordBasedMac = "1.2.840.113533.7.66.13";
    public static final String pbeWithMD5AndDES_CBC = "1.2.840.113549.1.5.3";
    public static final String pbeWithSHAAnd128BitRC2_CBC = "1.2.840.113549.1.12.1.5";
    public static final String pbeWithSHAAnd3_KeyTripleDES_CBC = "1.2.840.113549.1.12.1.3";
    public static final String pbeWithSHAAnd40BitRC2_CBC = "1.2.840.113549.1.12.1.6";
    public static final String rc2_cbc = "1.2.840.113549.3.2";
    public static final String rsaEncryption = "1.2.840.113549.1.1.1";
    public static final String seedCBC = "1.2.410.200004.1.4";
    public static final String seedCBCWithSHA1 = "1.2.410.200004.1.15";
    /**
     * This is seedCBC with an extra trailing arc, 2. Any test using startsWith(seedCBC) matches
     * both values, so an exact equals check is needed to tell them apart.
     */
    public static final String seedCBC_p12 = "1.2.410.200004.1.4.2";
    public static final String seedCFB = "1.2.410.200004.1.6";
    public static final String seedECB = "1.2.410.200004.1.3";
    public static final String seedOFB = "1.2.410.200004.1.5";
    /**
     * sha1 sits under 1.3.14.3.2, while the sha256, sha384 and sha512 constants sit under
     * 2.16.840.1.101.3.4.2. The two groups share no common prefix.
     */
    public static final String sha1 = "1.3.14.3.2.26";
    public static final String sha1WithRSAEncryption = "1.2.840.113549.1.1.5";
    public static final String sha256 = "2.16.840.1.101.3.4.2.1";
    public static final String sha256WithRSAEncryption = "1.2.840.113549.1.1.11";
    public static final String sha384 = "2.16.840.1.101.3.4.2.2";
    public static final String sha384WithRSAEncryption = "1.2.840.113549.1.1.12";
    public static final String sha512 = "2.16.840.1.101.3.4.2.3";
    public static final String sha512WithRSAEncryption = "1.2.840.113549.1.1.13";

    /**
     * All members are static, so an instance created here carries no data of its own.
     */
    public OID() {
    }
}
