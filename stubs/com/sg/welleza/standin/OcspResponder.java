/*
 * Stand-in for a CA's OCSP responder, on 127.0.0.1 (HTTP POST): answers each request (with its
 * nonce) from the responder's revoked list, which its caller fills (revoked), signed with the
 * responder's key and carrying the responder's certificate, both given by the caller.
 */
package com.sg.welleza.standin;

import com.sg.welleza.api.crypto.SGSigner;
import com.sg.welleza.api.key.SGPrivateKey;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.CertStatus;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPRequest;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.ocsp.Request;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.ocsp.RevokedInfo;
import org.bouncycastle.asn1.ocsp.SingleResponse;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x500.X500Name;

import standin.LocalHttpServer;

public class OcspResponder extends LocalHttpServer {
    private final byte[] responderCert;
    private final SGPrivateKey responderKey;
    private final String responderDn;
    /** Serial numbers answered as revoked. */
    public final Set revoked = Collections.synchronizedSet(new HashSet());

    public OcspResponder(byte[] responderCert, SGPrivateKey responderKey, String responderDn) throws Exception {
        this.responderCert = responderCert;
        this.responderKey = responderKey;
        this.responderDn = responderDn;
        server.createContext("/", this::handle);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] answer = answer(OCSPRequest.getInstance(ASN1Object.fromByteArray(ex.getRequestBody().readAllBytes())));
            ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
            reply(ex, 200, answer);
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, new byte[0]);
        }
    }

    private byte[] answer(OCSPRequest req) throws Exception {
        ASN1EncodableVector responses = new ASN1EncodableVector();
        DERGeneralizedTime now = new DERGeneralizedTime(new Date());
        for (int i = 0; i < req.getTbsRequest().getRequestList().size(); i++) {
            Request r = Request.getInstance(req.getTbsRequest().getRequestList().getObjectAt(i));
            // Only the serial number of the CertID is matched, and the issuer name and key hashes
            // are ignored. A serial not in revoked is always answered good, never unknown, as a
            // real responder may answer for a certificate it does not know.
            BigInteger serial = r.getReqCert().getSerialNumber().getValue();
            // The revocation time given is the time of the request, and the reason is always
            // keyCompromise, unlike a real responder, which reports when and why the certificate
            // was revoked.
            CertStatus status = revoked.contains(serial)
                    ? new CertStatus(new RevokedInfo(now, new CRLReason(CRLReason.keyCompromise))) : new CertStatus();
            responses.add(new SingleResponse(r.getReqCert(), status, now, null, null));
        }
        X509Extensions exts = null;
        if (req.getTbsRequest().getRequestExtensions() != null
                && req.getTbsRequest().getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce) != null) {
            Vector oids = new Vector();
            Vector values = new Vector();
            oids.add(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
            values.add(req.getTbsRequest().getRequestExtensions().getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce));
            exts = new X509Extensions(oids, values);
        }
        ResponseData data = new ResponseData(new ResponderID(new X500Name(responderDn)), now, new DERSequence(responses), exts);
        SGSigner signer = new SGSigner("SHA256withRSA");
        signer.init(responderKey);
        byte[] sig = signer.sign(data.getDEREncoded());
        BasicOCSPResponse basic = new BasicOCSPResponse(data, new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption),
                new DERBitString(sig), new DERSequence(ASN1Object.fromByteArray(responderCert)));
        return new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.SUCCESSFUL),
                new ResponseBytes(OCSPObjectIdentifiers.id_pkix_ocsp_basic, new DEROctetString(basic.getDEREncoded()))).getDEREncoded();
    }
}
