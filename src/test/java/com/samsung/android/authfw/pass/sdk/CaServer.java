package com.samsung.android.authfw.pass.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.spongycastle.jce.X509Principal;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Small certificate authority for tests on 127.0.0.1: POST JSON {op: issue|update|revoke|ocsp}.
 * It certifies the public key it is sent when the reference number and authorisation code match
 * the one pair it knows, and keeps the serials it revoked.
 */
public class CaServer {
    public static final String REF = "REF-0001";
    public static final String AUTH = "AUTH-9999";
    private final HttpServer server;
    private final KeyPair caKey;
    private final Set<BigInteger> revoked = new HashSet<>();
    private long serial = 1;

    public CaServer() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        caKey = g.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cmp";
    }

    public void stop() {
        server.stop(0);
    }

    private X509Certificate certify(PublicKey key) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(serial++));
        gen.setIssuerDN(new X509Principal("CN=Test CA,O=yessign,C=KR"));
        gen.setSubjectDN(new X509Principal("CN=Hong Gildong()0001,OU=personal,O=yessign,C=KR"));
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
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            JSONObject req = new JSONObject(buf.toString("UTF-8"));
            JSONObject res = new JSONObject();
            int status = 200;
            switch (req.getString("op")) {
                case "issue":
                    if (!REF.equals(req.optString("refNumber")) || !AUTH.equals(req.optString("authCode"))) {
                        status = 403;
                        break;
                    }
                    // fall through: certify the key
                case "update": {
                    PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                            new X509EncodedKeySpec(Base64.getDecoder().decode(req.getString("publicKey"))));
                    res.put("certificate", Base64.getEncoder().encodeToString(certify(key).getEncoded()));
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
            byte[] body = res.toString().getBytes("UTF-8");
            ex.sendResponseHeaders(status, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        } catch (Exception e) {
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        }
    }
}
