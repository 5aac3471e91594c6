package com.cyritro.pot.smart.ui.cert;

import com.selvetra.ks.KSClient;
import com.selvetra.ks.KSDer;
import com.selvetra.ks.KSPkcs5;
import com.selvetra.ks.KSUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The certificate relays of the bank on 127.0.0.1, as the KS transfer tests make them. */
final class Relays {
    /** PKCS#12 (password "relaypass") of the relay whose certificate assets/woori.bks trusts. */
    private static final String RELAY_P12 = "MIIKUgIBAzCCCfwGCSqGSIb3DQEHAaCCCe0EggnpMIIJ5TCCBawGCSqGSIb3DQEHAaCCBZ0EggWZMIIFlTCCBZEGCyqGSIb3DQEMCgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFIiQ6RhQv5ULAiMwTS3wmffJu7NmAgInEAIBIDAMBggqhkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQx/aSnLOgx6dfjkmCYIzMWgSCBNBuZA2DUTdmEKiTsAiOwz9B+r8kMNWtdh+vEJ+fnSliE4EiOiBvCWusFSNPN3QSNR3HpCel0AQbLqZdofVz+2g/HK82mGa7qO+wpjY8YNLlBF267irdTjXLqQr/GN62dNI5dYgTcqFC+qYcNU63yj90oDwQOY3dYwjRgsg0q+blcrj05wAC1O5U8NuRnTBZ+QCqpjllxdS0ZxLVwAezx0/4mOjaLCl9oSwW8YaPVhsWptJ4kWq0K1lePa8TPTxC/0o+tyfeaniZMPAh8/Rz3nCgL+aUBKtgAEKApIlGv6JfdxZdx7gpddszQKaPaHPUtVgoD0j/oRvWNAVAwJLknmhI/LTx0hYdXdSH6lVL6VAWIQw/ucMTOnVgzOSXFppkWiDLL9eI/tPoNwJL3Jaoye1MFctjITuRfohsiHu+kuXSyGQ59BUSHhcoodJmrT54AdpeZJnuvKF/7Gxy6z4UMuf0YFs7nqIX+ZMEsI9+KPbO/U6GV/B+3Re9S/65RSMPZGAWh4lK51bDB+Pir4aGhd3bwQeyeSvdKkV5WkI/bI/Df69U8tGneE+khF2sxle9u5e95mjjNiGEDlnW358NhQan/YwJ1AKvsgUGHAefa31qcP5DonUcMt9BXVK+r2jb6NF/hg3lf1tXPxSRxvyjGazqRn2mNUcj/xfp7NguzOXbOEaNPCGHX5anx77OtsV/iFmA7oq56kqH7HIjJV7iBfGRHZSLzU80lOGScooFqkVb5xASToNyvxFBkFu4OWUBpq/7kiGJRFYqTO8sTe3bnDicUBK4vGqr9gAA6RUKheMkI6T4l1TJcdDMjB0e9kDXk745sgrjElgbyWFNt4+GyC/g3jOm5Wv4MGhbnNNoo3TP0EL7TmT+oTeA4L7FSkfaycqXkxebWI4IgxIP2bjy2D9pxzfoxwwEUHRU7TKYzc598EzUZAM9HpZmS/WK4jpMLDKZHq/EIAmUKPzrMBs1B678gn07eyVpzPXuAuK0Jtm2liKCmnp1sk3/bBIuEDxOwxECSAmFrMJOcaPrKKWyZE8bhUjR+v2bkDdvJFlRqLf4x1TwRWdSnWdHy6OMbQVwILy1Cg53+aEchxxNNgxRCF2SprD8H1HgRfkZCqmKjfJ10GKXi5sloRCgkWzQ7ixx/oIYodPx/Ns774SPbJ90esR/MmN3TvStqkmcc9nYcBnpDYatUcjoQK1OM2TgzTGXKm1d5QVLEWIA/KFoosIXJ8piyeQPsX8uCnP8FdZplCHEiYmHGZpIoHcPKkRW8Vx+b9lumRcNuuKx5/SYcHFSP/BnClrJctewqPsGfscEP/uJuLGy9AUYr35q4xPoN3PtKes4mbB91vGMV7/HH4bTwYt5H6syXDKu08Pbj+1DGuryCvZpk2EA+1tTCsRa7GXPfV4o0d2JEPoH7eswOQNizut70xbmXi89iw7uRMhTY1QolVX2uoTFHUPxo2vpLrVC/MlhxlM79fg1QRUhuJjF2E/qtgVjwEC0cUuscdKWWhQBoCoph3Er0itOHAgM4g/BWSKRzYl39keVSMTZAZ8H0ZfXZILkL/dm0+s48txsHIHq/3KCxUVPqxk55Tl1SxpNHrjxCKtm34OUXUu7avoPa0wfeNZlfkBq9MTzjwL8nBBcqDE+MBkGCSqGSIb3DQEJFDEMHgoAcgBlAGwAYQB5MCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTcyMzU5MTU3MzcwggQxBgkqhkiG9w0BBwagggQiMIIEHgIBADCCBBcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUxsaYKIJ7a8jXhzpsFUPryq/ZZQYCAicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBDo0ethByAK8dPm2M7lqlqLgIIDoMFtyVq8c6NG1l1nO9XJs0lDo/DYavJKENOlTL/kk4EGbdWSSAyp1HLKSJCYcSHcXJJhv2EmskQ3bJ2uaT9HgjCC4vDbv0DCo/YY1DBg5d7TlINuXhs+A+EIqxerFoyGpryQi5hOdyLhm3r+SvBf9NiPKipaLTiNCPWlB/oNbYehMke4/Was4YMI/TTWtqm3N4S18MnkrD8NqrP7h+WeuqgH/mrpt/Wcy+0BroBN5FRJLRZnTCaLT+/H3h0DI2Ha8lFpjYhnjy4rpY9VnPuf2njTIB+OTM0Q3vTLvoDVit2GY0BHnj0nc28bwGYWeKQ69YlCN3XTDMmTPWymk4nkzDg98qJqrFT2vu/472jiFBIaFqy1GTBZ6sTCqVZ4sg5W145OkH71ySN4qDq0pQowXcnyhATttydxV7Uhjf97BLiTBt/J6W+Z488FjpXxZ7aK/rbOTAu8IDY/hRp5kOCJu4/kQFKBkQV0e2ZhClnkxUu//NtKaFHhgFkRuOx5mG2UxlC7gGMzJgJ9Biv/OkBJjyFrzqrywIUwuhp1f5gEuqGkj098FuY3mMBDhB1IGyT2dNGXgCC9o6IJiuLR6V9oKCvb5fC66MsQIbN1Bvh9JtLvs9Vn8W+n8O0xBHRZuIWXscW+exNy4U2UoR/8CA3Pk7djzv0Ly106hZ5XcM+VGu7zzURnzVFy31/fcScIf6Dde70SDunyNvXTDmnnS4W/saKBgYm1S6xzKiatge0+VhvFjgbDUdBoQTTk77bLgqDhf/53VEXYgSJcOfctpapLunWINWyI6PG4WScQc9/VDuG6s0qQIS/403Ot5Qw/XcGH8lLZB+UVMcghgKf4O/ItsRIrluZJ++SN6HZUvJTwA1sDMrZUidz6nbQ6lrclDmREHzyyKpqLbYPnJQ8Kd8BI71XvFStTlkaTlGRnaUi6/1pxyTmFo+ke7QTLvFGen7ofoP7E68iFgtUuX0qQ8ZOOFM0P8ioVqCgpJQ4EJCwKgcPh6VNj4kc0LFZx1Qygv9qenYZtqKHId65P1UOFfcmML1yrUvSK7x0ov0LNlVBdilbp3V5df0HP52PbxVDuV35cqa7YiBlMpeWP1QJtOeWIxouhBKMNDv2D1fhZ/rAbU6PnSDtHYvPKIVWfJsDVS/CyDynZmMTGqFB7lrxsBb3azlp+KZyC5dsuwsVAn7qL6juamHtDK18PUzRQiE9vvAOoL1M2GVWoes/Wpzb0JzpF34AwTTAxMA0GCWCGSAFlAwQCAQUABCABV4zriPIp3666htZ2/w7DKgKFBSvRIOGVZwCS5HW3eQQUWXIUqpCKivR/rSAqpOR4h0n9JhsCAicQ";

    private Relays() {
    }

    /** The QR copy relay (HTTPS, trusted by woori.bks): answers CODE and the pair. */
    static HttpsServer qr(String code, byte[] cert, byte[] key) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(Base64.getDecoder().decode(RELAY_P12)), "relaypass".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "relaypass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/qr", ex -> {
            byte[] out = ("CODE=" + code + "\nCERT=" + Base64.getEncoder().encodeToString(cert) + "\nKEY="
                    + Base64.getEncoder().encodeToString(key) + "\n").getBytes("UTF-8");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        https.start();
        return https;
    }

    /**
     * The registration-number relay speaking KS tokens: key exchange, the connection number
     * 87654321, then the pair sealed with the shared password.
     */
    static ServerSocket hsa(String password, byte[] cert, byte[] key) throws IOException {
        ServerSocket socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = socket.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                KSClient session = new KSClient();
                byte[] clientKey = token(in);
                send(out, session.keyInit());
                session.keyFinal(clientKey);
                token(in);
                send(out, session.encrypt("87654321".getBytes()));
                byte[] salt = "0123456789abcdef".getBytes();
                byte[] k = new KSPkcs5().PBKDF2(password.getBytes(), salt, 1024, 32);
                byte[] pair = KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(cert), KSDer.OCTETSTRING(key)));
                byte[] sealed = KSUtil.encryptSeed(pair, Arrays.copyOf(k, 16), Arrays.copyOfRange(k, 16, 32));
                send(out, session.encrypt(KSDer.SEQUENCE(concat(KSDer.OCTETSTRING(salt), KSDer.OCTETSTRING(sealed)))));
                in.read();
            } catch (Exception e) {
                // closed
            }
        }).start();
        return socket;
    }

    private static byte[] token(DataInputStream in) throws IOException {
        in.readByte();
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }

    private static void send(OutputStream out, byte[] data) throws IOException {
        out.write(new byte[] { 0, (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
        out.write(data);
        out.flush();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
