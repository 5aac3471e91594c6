/*
 * Stand-in for the certificate authorities that Samsung Pass has certify its keys (the CA host and
 * port that the app hands the Pass framework stand-in): on 127.0.0.1, POST JSON
 * {op: issue|update|revoke|ocsp}. The bank's registration enrols a user's subject (enrol) and hands
 * back the reference number and authorisation code; issue certifies the public key it is sent with
 * the subject enrolled under those codes, in the CA of the request's CA code (O=KICA, CrossCert,
 * SignKorea, NCASign, TradeSign or yessign); update certifies a new key with the subject of the
 * certificate it is sent, when this CA signed that one; revoke keeps the serial, which ocsp then
 * answers as revoked.
 */
package com.samsung.android.authfw.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import standin.LocalHttpServer;

public class PassCa extends LocalHttpServer {
    private final KeyPair caKey;
    private final SecureRandom random = new SecureRandom();
    /** reference number -> {authorisation code, enrolled subject} */
    private final Map<String, String[]> enrolled = new ConcurrentHashMap<>();
    private final Set<BigInteger> revoked = new HashSet<>();
    private long serial = 1;

    public PassCa() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        caKey = g.generateKeyPair();
        server.createContext("/", this::handle);
    }

    /** The CA address as the app gives it: host:port. */
    public String address() {
        return "127.0.0.1:" + port();
    }

    /** The OCSP address. */
    public String url() {
        return "http://" + address() + "/";
    }

    /** Enrols a subject (e.g. "CN=Name()0001,OU=personal"); returns its reference number and authorisation code. */
    public String[] enrol(String subject) {
        String ref = String.format("%08d", random.nextInt(100000000));
        String auth = String.format("%016x", random.nextLong());
        enrolled.put(ref, new String[] {auth, subject});
        return new String[] {ref, auth};
    }

    private static String org(int caCode) {
        switch (caCode) {
            case 0x01: return "KICA";
            case 0x02: return "CrossCert";
            case 0x04: return "SignKorea";
            case 0x08: return "NCASign";
            case 0x10: return "TradeSign";
            case 0x20: return "yessign";
            default: throw new IllegalArgumentException("unknown CA code " + caCode);
        }
    }

    private X509Certificate certify(PublicKey key, X500Principal subject, X500Principal issuer) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial++));
        gen.setIssuerDN(issuer);
        gen.setSubjectDN(subject);
        gen.setNotBefore(new Date(System.currentTimeMillis() - 60000));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L * 365));
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(caKey.getPrivate());
    }

    private static X509Certificate parse(String b64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(Base64.getDecoder().decode(b64)));
    }

    private void handle(HttpExchange ex) {
        try {
            JSONObject req = new JSONObject(read(ex.getRequestBody()));
            JSONObject res = new JSONObject();
            int status = 200;
            switch (req.getString("op")) {
                case "issue": {
                    String[] user = enrolled.get(req.optString("refNumber"));
                    if (user == null || !user[0].equals(req.optString("authCode"))) {
                        status = 403;
                        break;
                    }
                    String o = ",O=" + org(req.getInt("caCode")) + ",C=KR";
                    res.put("certificate", encode(certify(key(req), new X500Principal(user[1] + o),
                            new X500Principal("CN=" + org(req.getInt("caCode")) + " CA" + o))));
                    break;
                }
                case "update": {
                    X509Certificate old = parse(req.getString("certificate"));
                    old.verify(caKey.getPublic());
                    res.put("certificate", encode(certify(key(req), old.getSubjectX500Principal(), old.getIssuerX500Principal())));
                    break;
                }
                case "revoke":
                    revoked.add(parse(req.getString("certificate")).getSerialNumber());
                    break;
                case "ocsp":
                    res.put("status", revoked.contains(parse(req.getString("certificate")).getSerialNumber()) ? "revoked" : "good");
                    break;
                default:
                    status = 400;
            }
            reply(ex, status, res.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            try {
                reply(ex, 500, new byte[0]);
            } catch (Exception ignored) {
            }
        }
    }

    private static PublicKey key(JSONObject req) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("publicKey"))));
    }

    private static String encode(X509Certificate cert) throws Exception {
        return Base64.getEncoder().encodeToString(cert.getEncoded());
    }
}
