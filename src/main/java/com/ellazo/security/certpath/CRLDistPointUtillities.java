/*
 * Reads the CRL distribution points extension once, in the constructor, and keeps every URI found
 * in a full name; getLdapLocation then picks the first ldap one. A certificate without the
 * extension gives an empty list, and any parse failure becomes a CertPathBuilderException.
 */
package com.ellazo.security.certpath;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;

import java.security.cert.CertPathBuilderException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * The URIs of a certificate's CRL distribution points.
 */
public class CRLDistPointUtillities {
    private final List uris = new ArrayList();

    public CRLDistPointUtillities(X509Certificate cert) throws CertPathBuilderException {
        byte[] ext = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
        if (ext == null)
            return;
        try {
            // getExtensionValue returns the extension value wrapped in an OCTET STRING, so the
            // bytes are parsed twice: once to unwrap the octets and once for the CRLDistPoint
            // sequence.
            CRLDistPoint dp = CRLDistPoint.getInstance(
                    ASN1Object.fromByteArray(ASN1OctetString.getInstance(ASN1Object.fromByteArray(ext)).getOctets()));
            DistributionPoint[] points = dp.getDistributionPoints();
            for (int i = 0; i < points.length; i++) {
                DistributionPointName name = points[i].getDistributionPoint();
                // Points named relative to the issuer, or with no name at all, are skipped.
                if (name == null || name.getType() != DistributionPointName.FULL_NAME)
                    continue;
                GeneralName[] names = GeneralNames.getInstance(name.getName()).getNames();
                // Only URI general names are kept; directory names and the other kinds are
                // ignored.
                for (int j = 0; j < names.length; j++)
                    if (names[j].getTagNo() == GeneralName.uniformResourceIdentifier)
                        uris.add(DERIA5String.getInstance(names[j].getName()).getString());
            }
        } catch (Exception e) {
            throw new CertPathBuilderException("cannot read the CRL distribution points", e);
        }
    }

    /** The first ldap:// distribution point, or null. */
    public String getLdapLocation() {
        for (int i = 0; i < uris.size(); i++)
            if (((String) uris.get(i)).toLowerCase().startsWith("ldap://"))
                return (String) uris.get(i);
        return null;
    }
}
