/*
 * Reads details out of X.509 certificates and their distinguished-name strings. It maps the o=
 * value of a subject DN to a short CA name, a display label and a numeric code, reformats validity
 * timestamps, takes the common name, reads the first certificate policy OID, and pulls a Vid
 * structure out of the subject alternative names. getVid and getVirtualId share one path:
 * getSubjectAlternativeNames turns the extension into [tag, value] lists, getVidClass picks the
 * otherName entry with a fixed OID, getUserInfo unpacks its attributes, and Vid parses the
 * matching attribute value. Most helpers log and return null or 0 instead of throwing, and no
 * state is shared between calls.
 */
package com.samsung.android.authfw.pass.sdk.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.ASN1OctetString;
import org.spongycastle.asn1.ASN1OutputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.ASN1TaggedObject;
import org.spongycastle.asn1.DERObjectIdentifier;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.DERTaggedObject;
import org.spongycastle.asn1.DERUTF8String;
import org.spongycastle.asn1.crmf.AttributeTypeAndValue;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.PolicyInformation;
import org.spongycastle.asn1.x509.X509Extension;
import org.spongycastle.asn1.x509.X509Extensions;
import org.spongycastle.asn1.x509.X509Name;

public class CertificateUtil {
    private static final String TAG = CertificateUtil.class.getSimpleName();

    /**
     * Holds filter settings with no logic of its own. The authenticator type list is created on
     * the first add, so getAuthenticatorTypeList returns null until addAuthenticatorType has been
     * called. The CA code defaults to 0, the DN to null and the validity check to false.
     */
    public static class CertificateFilter {
        private List<String> mAuthenticatorTypeList;
        private int mCaCode;
        private String mDn;
        private boolean mValidityCheck = false;

        public void addAuthenticatorType(String authenticatorType) {
            if (mAuthenticatorTypeList == null) {
                mAuthenticatorTypeList = new ArrayList<String>();
            }

            mAuthenticatorTypeList.add(authenticatorType);
        }

        public List<String> getAuthenticatorTypeList() {
            return mAuthenticatorTypeList;
        }

        public int getCa() {
            return mCaCode;
        }

        public String getDn() {
            return mDn;
        }

        public boolean getValidityCheck() {
            return mValidityCheck;
        }

        public void setCa(int caCode) {
            mCaCode = caCode;
        }

        public void setDn(String dn) {
            mDn = dn;
        }

        public void setValidityCheck(boolean enable) {
            mValidityCheck = enable;
        }
    }

    /**
     * ASN.1 model of a Vid: a SEQUENCE holding a hash AlgorithmIdentifier followed by an optional,
     * explicitly tagged [0] OCTET STRING. It is built either from a parsed sequence or from its
     * two parts, and it is re-encoded through toASN1Primitive.
     */
    private static class Vid implements ASN1Encodable {
        AlgorithmIdentifier hashAlg;
        ASN1OctetString virtualID;

        /**
         * Reads elements in order. The first becomes hashAlg; the second must be a tagged object
         * with tag 0, and any other tag throws IllegalArgumentException. A missing second element
         * leaves virtualID null, and elements after the second are ignored.
         */
        private Vid(ASN1Sequence seq) {
            Enumeration e = seq.getObjects();

            if (e.hasMoreElements()) {
                hashAlg = AlgorithmIdentifier.getInstance(e.nextElement());
            }

            if (e.hasMoreElements()) {
                ASN1TaggedObject o = (ASN1TaggedObject) e.nextElement();
                switch (o.getTagNo()) {
                    case 0:
                        virtualID = ASN1OctetString.getInstance(o, true);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown tag number: " + o.getTagNo());
                }
            }
        }

        public Vid(AlgorithmIdentifier hashAlg, ASN1OctetString virtualID) {
            this.hashAlg = hashAlg;
            this.virtualID = virtualID;
        }

        /**
         * Adds obj as an explicit context tag only when it is present, so an absent optional field
         * leaves no trace in the encoding.
         */
        private void addOptional(ASN1EncodableVector v, int tagNo, ASN1Encodable obj) {
            if (obj != null) {
                v.add(new DERTaggedObject(true, tagNo, obj));
            }
        }

        /**
         * Returns an existing Vid unchanged and parses an ASN1Sequence into a new one; any other
         * type of object causes an IllegalArgumentException.
         */
        public static Vid getInstance(Object o) {
            if (o instanceof Vid) {
                return (Vid) o;
            } else if (o instanceof ASN1Sequence) {
                return new Vid((ASN1Sequence) o);
            }

            throw new IllegalArgumentException("unknown object in factory: "
                    + o.getClass().getName());
        }

        public static Vid getInstance(ASN1TaggedObject obj, boolean explicit) {
            return getInstance(ASN1Sequence.getInstance(obj, explicit));
        }

        /**
         * Serializes through toASN1Primitive, so the bytes are the DER sequence built there, with
         * virtualID included only when it is set.
         */
        public byte[] getEncoded() throws IOException {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ASN1OutputStream aOut = new ASN1OutputStream(bOut);

            aOut.writeObject(this);

            return bOut.toByteArray();
        }

        public AlgorithmIdentifier getHashAlg() {
            return hashAlg;
        }

        public ASN1OctetString getVirtualID() {
            return virtualID;
        }

        /**
         * <pre>
         * Vid ::= SEQUENCE {
         *      hashAlg                 AlgorithmIdentifier,
         *      virtualID[0]    EXPLICIT OCTET STRING OPTIONAL }
         * </pre>
         *
         * @return an ASN1Primitive
         */
        public ASN1Primitive toASN1Primitive() {
            ASN1EncodableVector vec = new ASN1EncodableVector();

            vec.add(hashAlg);
            addOptional(vec, 0, virtualID);

            return new DERSequence(vec);
        }
    }
    /**
     * Maps the subject DN to a code through getCaName. Each recognized name gives a distinct
     * single-bit value (1, 2, 4, 8, 0x10 or 0x20). Anything else gives 0, including the default
     * name "test" and the null returned for an empty DN. A null certificate also gives 0.
     */
    public static int getCaCode(final X509Certificate cert) {
        if(cert == null) {
            Log.e(TAG, "cert is null");
            return 0;
        }

        String lowerCaseDnName = getLowerCaseDnName(cert.getSubjectDN().getName());
        String caName = getCaName(lowerCaseDnName);

        int caCode = 0;

        if("KICA".equals(caName))
            caCode = 0x00000001;
        else if ("CrossCert".equals(caName))
            caCode = 0x00000002;
        else if ("NCASign".equals(caName))
            caCode = 0x00000008;
        else if ("SignKorea".equals(caName))
            caCode = 0x00000004;
        else if ("TradeSign".equals(caName))
            caCode = 0x00000010;
        else if ("yessign".equals(caName))
            caCode = 0x00000020;
        else
            caCode = 0;

        return caCode;
    }

    /**
     * Lower-cases the whole DN and returns the name for the first o= pattern found, checking them
     * in a fixed order. Matching is by substring, so the pattern may sit anywhere in the text. A
     * DN with none of the patterns yields "test", while a null or empty DN yields null.
     */
    public static String getCaName(final String dnName) {
        if(dnName == null || dnName.length() == 0) {
            Log.e(TAG, "dnName is null");
            return null;
        }

        String ca = "test";

        if (dnName.toLowerCase(Locale.KOREA).indexOf("o=kica") > -1) {
            ca = "KICA";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=crosscert") > -1) {
            ca = "CrossCert";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=ncasign") > -1) {
            ca = "NCASign";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=signkorea") > -1) {
            ca = "SignKorea";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=tradesign") > -1) {
            ca = "TradeSign";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=yessign") > -1) {
            ca = "yessign";
        }

        return ca;
    }

    /**
     * Runs the same substring checks as getCaName but returns a Korean display label, and null
     * when nothing matches. dnName must not be null, because it is lower-cased without a check.
     */
    public static String getCertOrg(final String dnName) {
        String org = null;

        if (dnName.toLowerCase(Locale.KOREA).indexOf("o=kica") > -1) {
            org = "한국정보인증";
        } else if (dnName.toLowerCase(Locale.KOREA)
                .indexOf("o=crosscert") > -1) {
            org = "한국전자인증";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=ncasign") > -1) {
            org = "한국전산원";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=signkorea") > -1) {
            org = "코스콤";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=tradesign") > -1) {
            org = "KTNET";
        } else if (dnName.toLowerCase(Locale.KOREA).indexOf("o=yessign") > -1) {
            org = "금융결제원";
        }

        return org;

    }

    /**
     * Converts a timestamp in the yyyyMMddHHmmss pattern to the yyyy-MM-dd HH:mm:ss pattern, using
     * the default locale and time zone for both steps.
     */
    public static String getDate(String validTMst) {
        Date date = null;
        try {
            date = new SimpleDateFormat("yyyyMMddHHmmss").parse(validTMst);
        } catch (ParseException e) {
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String result = sdf.format(date);

        return result;
    }

    /**
     * Builds a Korean validity label from the first eight characters, split as 4, 2 and 2 digits
     * for year, month and day. A null string or one shorter than eight characters throws inside
     * the try and yields an empty string.
     */
    public static String getLastDate(String validTMst) {
        String result = "";
        try {
            result = validTMst.substring(0, 4) + "년"
                    + validTMst.substring(4, 6) + "월"
                    + validTMst.substring(6, 8) + "일 까지 유효함";
        } catch (Exception e) {
            return "";
        }

        return result;
    }

    /**
     * Lower-cases only the attribute keys of a DN and leaves the values alone. Example:
     * "CN=abc,OU=x,O=y,C=KR" becomes "cn=abc,ou=x,o=y,c=KR", the form that getName searches for.
     */
    public static String getLowerCaseDnName(final String dn) {
        return dn.replace("CN=", "cn=")
                .replace("OU=", "ou=")
                .replace("O=", "o=")
                .replace("C=", "c=")
                .replace("L=", "l=")
                .replace("ST=", "st=");
    }

    /**
     * Returns the text between the common-name key and the first comma in the whole string, so the
     * common name must come before any comma. The key is searched in lower case and switches to
     * the upper-case form only when the DN starts with it. Any exception, such as a missing comma,
     * gives null. Example: "cn=abc,ou=x" gives "abc".
     */
    public static String getName(String dnName) {

        String name = null;

        try {
            int idx = dnName.indexOf("cn=");

            if (dnName.startsWith("CN=")) {
                idx = dnName.indexOf("CN=");
            }

            name = dnName.substring(idx + 3, dnName.indexOf(","));
        } catch (Exception e) {
        }
        return name;
    }
    /**
     * Decodes the certificatePolicies extension in two passes, because getExtensionValue returns
     * the DER OCTET STRING that wraps the extension contents. The first pass unwraps that OCTET
     * STRING and the second reads the inner SEQUENCE of policies. Only the first PolicyInformation
     * is read, and its OID is returned in dotted form. A certificate without the extension gives
     * null.
     */
    public static String getPolicyOid(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue(X509Extension.certificatePolicies.getId());
        DEROctetString oct = null;
        ASN1Sequence seq = null;

        if (ext == null) {
            Log.e(TAG, "ext is null");
            return null;
        }

        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(ext);

            ASN1InputStream in = new ASN1InputStream(byteIn);
            oct = (DEROctetString) in.readObject();
        } catch (IOException e) {
            Log.e(TAG, "oct error");
            return null;
        }

        try {
            ByteArrayInputStream byteIn = new ByteArrayInputStream(oct.getOctets());
            ASN1InputStream in = new ASN1InputStream(byteIn);
            seq = (ASN1Sequence) in.readObject();
        } catch (IOException e) {
            Log.e(TAG, "seq error");
            return null;
        }

        return PolicyInformation.getInstance((ASN1Sequence) seq.getObjectAt(0)).getPolicyIdentifier().getId();
    }

    /**
     * Rebuilds the subject alternative names as an unmodifiable collection of two-item lists: the
     * Integer tag, then a value whose type depends on the tag. directoryName gives a string,
     * iPAddress the raw octets, registeredID a dotted OID string, and the other tags the ASN.1
     * object from GeneralName.getName. Any failure, including an unknown tag, is rethrown as
     * CertificateParsingException carrying the cause's message.
     */
    private static Collection getSubjectAlternativeNames(X509Certificate cert)
            throws CertificateParsingException {
        try {
            ArrayList temp = new ArrayList();
            byte[] ext = cert.getExtensionValue(X509Extensions.SubjectAlternativeName.getId());
            // Unwraps the OCTET STRING around the extension value before parsing the GeneralNames
            // sequence inside it.
            ASN1OctetString oct = (ASN1OctetString) (new ASN1InputStream(ext).readObject());
            ASN1Sequence seq = DERSequence.getInstance(new ASN1InputStream(oct.getOctets()).readObject());

            Enumeration e = seq.getObjects();

            while (e.hasMoreElements()) {
                GeneralName g = GeneralName.getInstance(e.nextElement());
                Integer gn = new Integer(g.getTagNo());
                ArrayList list = new ArrayList();

                list.add(gn);

                switch (g.getTagNo()) {
                    case GeneralName.ediPartyName:
                    case GeneralName.x400Address:
                    case GeneralName.otherName:
                        list.add(g.getName());
                        break;
                    case GeneralName.directoryName:
                        list.add(X509Name.getInstance(g.getName()).toString());
                        break;
                    case GeneralName.dNSName:
                    case GeneralName.rfc822Name:
                    case GeneralName.uniformResourceIdentifier:
                        list.add(g.getName());
                        break;
                    case GeneralName.iPAddress:
                        list.add(DEROctetString.getInstance(g.getName()).getOctets());
                        break;
                    case GeneralName.registeredID:
                        list.add(DERObjectIdentifier.getInstance(g.getName()).getId());
                        break;
                    default:
                        throw new IOException("tag error:" + g.getTagNo());
                }

                temp.add(list);
            }

            return Collections.unmodifiableCollection(temp);
        } catch (Exception e) {
            throw new CertificateParsingException(e.getMessage());
        }
    }

    /**
     * Unpacks a user-info sequence. The first element is read as a UTF8 string and then dropped.
     * The second must be a non-empty sequence, and its items are converted to
     * AttributeTypeAndValue in order. Returns null when the second element is missing or empty.
     */
    private static AttributeTypeAndValue[] getUserInfo(ASN1Sequence seq) {
        Enumeration e = seq.getObjects();
        if (e.hasMoreElements()) {
            DERUTF8String.getInstance(e.nextElement());
        }

        ASN1Sequence atts = null;

        if (e.hasMoreElements()) {
            atts = (ASN1Sequence) e.nextElement();

            if (atts.size() < 1) {
                Log.e(TAG, "atts size error");
                return null;
            }

            AttributeTypeAndValue[] atvs = new AttributeTypeAndValue[atts.size()];

            for (int i = 0; i < atts.size(); i++) {
                atvs[i] = AttributeTypeAndValue.getInstance(atts.getObjectAt(i));
            }

            return atvs;
        }

        return null;
    }
    /**
     * Returns the Vid re-encoded as DER bytes, or null when no Vid is found or encoding fails.
     */
    public static byte[] getVid(X509Certificate cert) {
        Vid vid = getVidClass(cert);

        if (vid == null) {
            Log.e(TAG, "vid is null");
            return null;
        }

        try {
            return vid.getEncoded();
        } catch (IOException e) {
            Log.e(TAG, "ioException");
        }

        return null;
    }

    /**
     * Searches the subject alternative names for otherName entries (tag 0) and treats each value
     * as a SEQUENCE of a type OID and [0]-tagged content. For an entry whose OID equals vidOid,
     * the content is parsed with getUserInfo, and if several entries match, the last one wins. It
     * then looks for the attribute whose type is vidVal and parses its value as a Vid. Returns
     * null when no user info is found, or when no attribute matches.
     */
    private static Vid getVidClass(X509Certificate cert) {
        ASN1ObjectIdentifier vidOid = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1");
        // Appends one more arc to the base OID, giving 1.2.410.200004.10.1.1.1.
        ASN1ObjectIdentifier vidVal = new ASN1ObjectIdentifier(vidOid + ".1");

        ArrayList list = null;
        try {
            // Copies the unmodifiable collection into a list so that entries can be read by index.
            list = new ArrayList(getSubjectAlternativeNames(cert));
        } catch (CertificateParsingException e) {
            Log.e(TAG, "certificate parsing error");
            return null;
        }

        AttributeTypeAndValue[] userInfo = null;

        for (int i = 0; i < list.size(); i++) {
            List item = (List) list.get(i);

            if (((Integer) item.get(0)).intValue() != 0) {
                    continue;
            }

            ASN1Sequence seq = (ASN1Sequence) item.get(1);

            if (ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).equals(vidOid)) {
                    ASN1TaggedObject tagObj = ASN1TaggedObject.getInstance(seq.getObjectAt(1));

                if (tagObj.getTagNo() == 0) {
                    userInfo = getUserInfo((ASN1Sequence) tagObj.getObject());
                }
            }
        }

        Vid vid = null;

        if (userInfo != null) {
            for (int i = 0; i < userInfo.length; i++) {
                    if (userInfo[i].getType().equals(vidVal)) {
                        vid = Vid.getInstance(userInfo[i].getValue());
                    }
            }
        } else {
            Log.e(TAG, "user info is null");
            return null;
        }

        return vid;
    }

    /**
     * Returns the raw octets of the Vid's tagged virtual ID, or null when no Vid is found.
     */
    public static byte[] getVirtualId(X509Certificate cert) {
        Vid vid = getVidClass(cert);

        if (vid == null) {
            Log.e(TAG, "vid is null");
            return null;
        }

        return vid.getVirtualID().getOctets();
    }

    /**
     * Reports whether the fixed OID text occurs anywhere in the lower-cased DN string; dnName must
     * not be null.
     */
    public static boolean isKICACert(String dnName) {
        if (dnName.toLowerCase(Locale.KOREA).indexOf("1.2.410.200004.5.2") > -1) {
            return true;
        }

        return false;
    }
}
