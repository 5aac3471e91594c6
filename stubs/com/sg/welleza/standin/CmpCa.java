/*
 * Stand-in for a CA's CMP server (KISA profile), on 127.0.0.1: speaks the framed CMP of
 * cmp.CMPConnection over TCP (and POST application/pkixcmp over HTTP when asked), issues
 * certificates for ir/kur/krr from the requests' keys (with the VID sent encrypted in the request),
 * answers genm with its certificate, revokes on rr and records the confirmations. Requests of its
 * reference number are MAC-checked with its auth code; signed kur and rr are checked against a
 * valid certificate it issued to the sender, and answered signed with their own algorithm. A failed
 * check is answered with badMessageCheck.
 * Its CA key and certificate are made at start.
 */
package com.sg.welleza.standin;

import com.ellazo.security.asn1.vid.EncryptContent;
import com.ellazo.security.asn1.vid.EncryptedVID;
import com.ellazo.security.util.OID;
import com.sg.welleza.api.cmp.PKIMessageBuilder;
import com.sg.welleza.api.cmp.PKIMessageParser;
import com.sg.welleza.api.crypto.SGRsaCipher;
import com.sg.welleza.api.crypto.SGSignVerifier;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.cmp.KeyRecRepContent;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.crmf.CertTemplate;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.cmp.CMPCertificate;
import org.bouncycastle.asn1.cmp.CMPObjectIdentifiers;
import org.bouncycastle.asn1.cmp.CertOrEncCert;
import org.bouncycastle.asn1.cmp.CertRepMessage;
import org.bouncycastle.asn1.cmp.CertResponse;
import org.bouncycastle.asn1.cmp.CertifiedKeyPair;
import org.bouncycastle.asn1.cmp.ErrorMsgContent;
import org.bouncycastle.asn1.cmp.GenRepContent;
import org.bouncycastle.asn1.cmp.InfoTypeAndValue;
import org.bouncycastle.asn1.cmp.PKIBody;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIFreeText;
import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContentBuilder;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertReqMessages;
import org.bouncycastle.asn1.crmf.CertReqMsg;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.asn1.x509.X509Name;

import standin.LocalHttpServer;
import standin.LocalTcpServer;

public class CmpCa {
    public static final String CA_DN = "cn=Test CMP CA,o=yessign,c=kr";

    private final IssuingCa ca = new IssuingCa(CA_DN);
    private final byte[] caCert = ca.certificate;
    private final String referNumber;
    private final String authCode;
    /** The certificates issued. */
    private final List issued = Collections.synchronizedList(new ArrayList());
    /** Body types received, in order. */
    public final List received = Collections.synchronizedList(new ArrayList());
    private final LocalTcpServer tcp;
    private LocalHttpServer http;
    /** Serial numbers of the certificates revoked. */
    public final List revoked = Collections.synchronizedList(new ArrayList());

    /** Starts the CA on a free port of 127.0.0.1 for the reference number and auth code given. */
    public CmpCa(String referNumber, String authCode) throws Exception {
        this.referNumber = referNumber;
        this.authCode = authCode;
        tcp = new LocalTcpServer(c -> serve(c.getInputStream(), c.getOutputStream()));
    }

    public SGCertificate getCertificate() throws Exception {
        return SGCertificateFactory.getInstance().generateCertificate(caCert);
    }

    public int getPort() {
        return tcp.port();
    }

    public void close() throws IOException {
        tcp.stop();
        if (http != null)
            http.stop();
    }

    /** Serves the same CA over HTTP (POST application/pkixcmp); returns the URL. */
    public String startHttp() throws IOException {
        http = new LocalHttpServer() {
            {
                server.createContext("/", ex -> {
                    try {
                        byte[] reply = answer(ex.getRequestBody().readAllBytes());
                        ex.getResponseHeaders().set("Content-Type", "application/pkixcmp");
                        reply(ex, 200, reply == null ? new byte[0] : reply);
                    } catch (Exception e) {
                        e.printStackTrace();
                        reply(ex, 500, new byte[0]);
                    }
                });
            }
        };
        return http.base() + "/cmp";
    }

    private void serve(InputStream in, OutputStream out) throws Exception {
        DataInputStream din = new DataInputStream(in);
        while (true) {
            byte[] head = new byte[5];
            try {
                din.readFully(head);
            } catch (IOException eof) {
                return;
            }
            int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
            byte[] data = new byte[len - 1];
            din.readFully(data);
            byte[] reply = answer(data);
            {
                if (reply == null)
                    reply = new byte[0]; // a confirmation: answered with an empty finRep frame
                byte[] frame = new byte[5 + reply.length];
                int total = reply.length + 1;
                frame[0] = (byte) (total >>> 24);
                frame[1] = (byte) (total >>> 16);
                frame[2] = (byte) (total >>> 8);
                frame[3] = (byte) total;
                frame[4] = (byte) (reply.length == 0 ? 3 : 0);
                System.arraycopy(reply, 0, frame, 5, reply.length);
                out.write(frame);
                out.flush();
            }
        }
    }

    private byte[] answer(byte[] data) throws Exception {
        PKIMessage request = PKIMessage.getInstance(ASN1Object.fromByteArray(data));
        int type = request.getBody().getType();
        received.add(new Integer(type));
        if (type != PKIBody.TYPE_GEN_MSG && (request.getHeader().getProtectionAlg() == null
                || request.getHeader().getProtectionAlg().getObjectId().equals(CMPObjectIdentifiers.passwordBasedMac))) {
            PKIMessageParser check = new PKIMessageParser(referNumber, authCode);
            check.parse(data);
            try {
                check.verify();
            } catch (RuntimeException e) {
                return refuse(request, "protection check failed", false);
            }
        } else if ((type == PKIBody.TYPE_KEY_UPDATE_REQ || type == PKIBody.TYPE_REVOCATION_REQ) && !signedBySender(request)) {
            return refuse(request, "signature check failed", true);
        }
        switch (type) {
        case PKIBody.TYPE_GEN_MSG:
            return reply(request, PKIBody.TYPE_GEN_REP, new GenRepContent(new InfoTypeAndValue(
                    new DERObjectIdentifier("1.3.6.1.5.5.7.4.1"), cmpCert(caCert))), false);
        case PKIBody.TYPE_INIT_REQ:
        case PKIBody.TYPE_KEY_UPDATE_REQ:
            return reply(request, type + 1, certify(CertReqMessages.getInstance(request.getBody().getContent())), type != 0);
        case PKIBody.TYPE_KEY_RECOVERY_REQ: {
            CertResponse[] certs = certify(CertReqMessages.getInstance(request.getBody().getContent())).getResponse();
            ASN1EncodableVector v = new ASN1EncodableVector();
            v.add(new PKIStatusInfo(PKIStatus.granted));
            v.add(new DERTaggedObject(true, 0, certs[0].getCertifiedKeyPair().getCertOrEncCert().getCertificate()));
            v.add(new DERTaggedObject(true, 1, new DERSequence(cmpCert(caCert))));
            ASN1EncodableVector hist = new ASN1EncodableVector();
            for (int i = 1; i < certs.length; i++)
                hist.add(certs[i].getCertifiedKeyPair());
            v.add(new DERTaggedObject(true, 2, new DERSequence(hist)));
            return reply(request, PKIBody.TYPE_KEY_RECOVERY_REP, KeyRecRepContent.getInstance(new DERSequence(v)), false);
        }
        case PKIBody.TYPE_REVOCATION_REQ:
            // RevDetails of RFC 2510: certDetails, then revocationReason
            ASN1Sequence details = ASN1Sequence.getInstance(request.getBody().getContent().getDERObject());
            for (int i = 0; i < details.size(); i++)
                revoked.add(CertTemplate.getInstance(ASN1Sequence.getInstance(details.getObjectAt(i)).getObjectAt(0))
                        .getSerialNumber().getValue());
            return reply(request, PKIBody.TYPE_REVOCATION_REP,
                    new RevRepContentBuilder().add(new PKIStatusInfo(PKIStatus.granted)).build(), true);
        default:
            // Every body type not listed above lands here, cr and p10cr as well as the
            // confirmations, and gets no PKIMessage back: over TCP an empty finRep frame, over
            // HTTP an empty 200 reply. An RFC 4210 CA instead answers cr with cp and certConf with
            // pkiConf.
            return null; // confirmations are recorded only
        }
    }

    private byte[] refuse(PKIMessage request, String text, boolean signed) throws Exception {
        return reply(request, PKIBody.TYPE_ERROR, new ErrorMsgContent(new PKIStatusInfo(PKIStatus.REJECTION,
                new PKIFreeText(new DERUTF8String(text)), new PKIFailureInfo(PKIFailureInfo.badMessageCheck))), signed);
    }

    /** Whether the request's signature verifies with an unrevoked certificate issued here to its sender. */
    private boolean signedBySender(PKIMessage request) throws Exception {
        GeneralName sender = request.getHeader().getSender();
        if (request.getProtection() == null || sender.getTagNo() != GeneralName.directoryName)
            return false;
        X509Name name = X509Name.getInstance(sender.getName());
        byte[] part = new DERSequence(new ASN1Encodable[] { request.getHeader(), request.getBody() }).getDEREncoded();
        String alg = OID.getAlgName(request.getHeader().getProtectionAlg().getObjectId().getId());
        Object[] certs = issued.toArray();
        for (int i = 0; i < certs.length; i++) {
            X509CertificateStructure cert = (X509CertificateStructure) certs[i];
            if (!cert.getSubject().equals(name) || revoked.contains(cert.getSerialNumber().getValue()))
                continue;
            SGSignVerifier verifier = new SGSignVerifier(alg);
            verifier.init(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(cert.getSubjectPublicKeyInfo().getDEREncoded())));
            verifier.update(part);
            try {
                if (verifier.verify(request.getProtection().getBytes()))
                    return true;
            } catch (SGException e) {
                // a signature not of this key's size
            }
        }
        return false;
    }

    private static CMPCertificate cmpCert(byte[] der) throws IOException {
        return new CMPCertificate(X509CertificateStructure.getInstance(ASN1Object.fromByteArray(der)));
    }

    private CertRepMessage certify(CertReqMessages reqs) throws Exception {
        CertReqMsg[] msgs = reqs.toCertReqMsgArray();
        CertResponse[] reps = new CertResponse[msgs.length];
        for (int i = 0; i < msgs.length; i++) {
            byte[] spki = msgs[i].getCertReq().getCertTemplate().getPublicKey().getDEREncoded();
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(spki));
            com.ellazo.security.asn1.vid.VID vid = null;
            AttributeTypeAndValue[] regInfo = msgs[i].getRegInfo();
            for (int j = 0; regInfo != null && j < regInfo.length; j++) {
                if (regInfo[j].getType().getId().equals("1.2.410.200004.10.1.1.2")) {
                    EncryptedVID enc = EncryptedVID.getInstance(regInfo[j].getValue());
                    SGRsaCipher rsa = new SGRsaCipher("RSA");
                    rsa.init(ca.keys.getPrivate());
                    vid = EncryptContent.getInstance(ASN1Object.fromByteArray(rsa.doFinal(enc.getEncryptedVID().getOctets()))).getVid();
                }
            }
            String use = msgs[i].getCertReq().getCertReqId().getValue().intValue() == 0 ? "sign" : "km";
            CMPCertificate cert = cmpCert(ca.issue("CN=" + referNumber + "-" + use + ",OU=personal,O=yessign,C=kr", pub,
                    "Test User", vid));
            issued.add(cert.getX509v3PKCert());
            reps[i] = new CertResponse(msgs[i].getCertReq().getCertReqId(), new PKIStatusInfo(PKIStatus.granted),
                    new CertifiedKeyPair(new CertOrEncCert(cert)), null);
        }
        return new CertRepMessage(new CMPCertificate[] { cmpCert(caCert), cmpCert(caCert) }, reps);
    }

    /** The answer, signed by the CA, or MAC-protected with the auth code (the CA certificate goes to anyone, unprotected). */
    private byte[] reply(PKIMessage request, int type, ASN1Encodable content, boolean signed) throws Exception {
        PKIMessageBuilder b = new PKIMessageBuilder(referNumber, authCode);
        b.setSender(" ");
        b.setRecipient(" ");
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        b.setSenderNonce(nonce);
        if (request.getHeader().getSenderNonce() != null)
            b.setRecipientNonce(request.getHeader().getSenderNonce().getOctets());
        b.setBody(new PKIBody(type, content));
        if (signed) {
            b.setProtectionAlg(request.getHeader().getProtectionAlg().getObjectId());
            return b.generate(ca.keys.getPrivate()).getDEREncoded();
        }
        return b.generate(request.getBody().getType() != PKIBody.TYPE_GEN_MSG).getDEREncoded();
    }
}
