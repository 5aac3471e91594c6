/*
 * Starts an HTTPS server whose key material and trusted certificates both come from a JKS store
 * embedded as Base64 text, and sends every request to one HttpTaskSingle handler. main reads the
 * debug.mode and debug.port system properties, initializes SASManager, then builds a listener and
 * calls start, which runs run on a new thread. run decodes the store, builds key and trust
 * managers from it, creates a TLS context, binds the server and then polls stopRequested every 50
 * ms. stop sets that flag, and run then shuts the server down, so the flag is the state shared
 * between the caller's thread and the listener thread.
 */
package kr.co.solledor.sasapi.engine.listener;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kr.co.solledor.sasapi.SASManager;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.engine.task.HttpTaskSingle;
import kr.co.solledor.sasapi.util.Base64;
import kr.co.solledor.sasapi.util.StringUtil;

/**
 * <h1>서버 Master Listener</h1>
 * 
 * [시작 옵션]
 * 
 * -Ddebug.mode=true (디버그 모드 활성화/비활성화)
 * -Ddebug.port=[port-number] (리스닝 포트 번호 설정. 디폴트 : 35751)
 */
public class HttpListener implements Runnable {
    
    /**
     * Listening port set by the constructor; the default of 0 is always overwritten before run
     * reads it.
     */
    private int port = 0;
    /**
     * Written by start and stop on the caller's thread and read by the polling loop in run on the
     * listener thread.
     */
    private boolean stopRequested = false;
    /**
     * Base64 text of a JKS store, split into lines joined with "\n"; run strips those breaks and
     * decodes the same text twice, once for the key store and once for the trust store.
     */
    private String keystoreBase64 = "/u3+7QAAAAIAAAAEAAAAAgAIY2hhaW5jYTEAAAFZaBLIwwAFWC41MDkAAAV4MIIFdDCCBFygAwIB\n" +
            "AgIQJ2buVutJ846r13Ci/ITeIjANBgkqhkiG9w0BAQwFADBvMQswCQYDVQQGEwJTRTEUMBIGA1UE\n" + 
            "ChMLQWRkVHJ1c3QgQUIxJjAkBgNVBAsTHUFkZFRydXN0IEV4dGVybmFsIFRUUCBOZXR3b3JrMSIw\n" + 
            "IAYDVQQDExlBZGRUcnVzdCBFeHRlcm5hbCBDQSBSb290MB4XDTAwMDUzMDEwNDgzOFoXDTIwMDUz\n" + 
            "MDEwNDgzOFowgYUxCzAJBgNVBAYTAkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAO\n" + 
            "BgNVBAcTB1NhbGZvcmQxGjAYBgNVBAoTEUNPTU9ETyBDQSBMaW1pdGVkMSswKQYDVQQDEyJDT01P\n" + 
            "RE8gUlNBIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIIC\n" + 
            "CgKCAgEAkehUktIKVrGsDSTdxc9EZ3SZKzejfSNwAHG8U9/E+ioSj0t/EFa9n3Byt2F/yUsPF6c9\n" + 
            "47AEYe7/EZfH9IY+Cvo+XPmT5jR62RRr55yzhaCCenavcZDX7P0N+pxs+t+wgvQUfvm+xKYvT3+Z\n" + 
            "f7X8Z0NyvQwA1onrayzT7Y+YHBSrfuXjbvzYqOSSJNpDa2K4Vf3qwbxstovzDo2a5JtsaZn4eEgw\n" + 
            "RdWt4Q08RWD8MpZRJ7xnw8outmvqRsfHIKCxH2XeSAi6pE6p8oNGN4Tr6MyBSENnTnIqm1y9TBso\n" + 
            "ilwie7SrmNnu4FGDwwlGTm0+mfqVF9p8M1dBPI1R7Qu2XK8sYxrfV8g/vOldxJuvRZnio1oktLqp\n" + 
            "Vj3Pb6r/SVi+8Kj/9Lit6Tf7urj0Czr56ENCHonYhMsT8dm74YlguIwoVqwUHZwK53Hrzw7dPamW\n" + 
            "oUi9PPevtQ0iTMARgexWO/bTouJbt7IEIlKVgJNp6I5MZfGRAy1wdALqi2cVKWlSArvX31BqVUa/\n" + 
            "oKMoYX9w0MOiqiwhqkfOKJwGRXa/ghgntNWutMtQ5mv0TIZxMOmm3xaG4Nj/QN370EKIf6MzOi5c\n" + 
            "HkERgWPOGHFrK+ymircxXDpqR+DDeVnWIBqv8mqYqnK8V0rSS527EPywTEHl7R09XiidnMy/s1Ha\n" + 
            "p0flhFMCAwEAAaOB9DCB8TAfBgNVHSMEGDAWgBStvZh6NLQm9/rEJlTvA73gJMtUGjAdBgNVHQ4E\n" + 
            "FgQUu69+Aj36pvE8hI6t7jiY7NkyMtQwDgYDVR0PAQH/BAQDAgGGMA8GA1UdEwEB/wQFMAMBAf8w\n" + 
            "EQYDVR0gBAowCDAGBgRVHSAAMEQGA1UdHwQ9MDswOaA3oDWGM2h0dHA6Ly9jcmwudXNlcnRydXN0\n" + 
            "LmNvbS9BZGRUcnVzdEV4dGVybmFsQ0FSb290LmNybDA1BggrBgEFBQcBAQQpMCcwJQYIKwYBBQUH\n" + 
            "MAGGGWh0dHA6Ly9vY3NwLnVzZXJ0cnVzdC5jb20wDQYJKoZIhvcNAQEMBQADggEBAGS/g/FfmoXQ\n" + 
            "zbihKVcN6Fr30ek+8nYEbvFScLsePP9NDXRqzIGCJdPDoCpdTPW6i6FtxFQJdcfjJw5dhHk3QBN3\n" + 
            "9bSsHNA7qxcS1u80GH4r6XnTq1dFDK8o+tDb5VCViLvfhVdpfZLYUspzgb8c8+a4bmYRBbMelC1/\n" + 
            "kZWSWfFMzqORcUx8Rww7Cxn2obFshj5cqsQugsv5B5a6SE2Q8pTIqXOi6wZ7I53eovNNVZ96YUWY\n" + 
            "GGjHXkBrI/V5eu+MtWuLt29G9HvxPUsE2JOAWVrgQSQdso8VYFhH2+9uRv0V9dlfmrPb2LjkQLPN\n" + 
            "lzmuhbsdjrzch5vRpu/xO28QOG8AAAACAAZyb290Y2EAAAFZaBG/9AAFWC41MDkAAAQ6MIIENjCC\n" + 
            "Ax6gAwIBAgIBATANBgkqhkiG9w0BAQUFADBvMQswCQYDVQQGEwJTRTEUMBIGA1UEChMLQWRkVHJ1\n" + 
            "c3QgQUIxJjAkBgNVBAsTHUFkZFRydXN0IEV4dGVybmFsIFRUUCBOZXR3b3JrMSIwIAYDVQQDExlB\n" + 
            "ZGRUcnVzdCBFeHRlcm5hbCBDQSBSb290MB4XDTAwMDUzMDEwNDgzOFoXDTIwMDUzMDEwNDgzOFow\n" + 
            "bzELMAkGA1UEBhMCU0UxFDASBgNVBAoTC0FkZFRydXN0IEFCMSYwJAYDVQQLEx1BZGRUcnVzdCBF\n" + 
            "eHRlcm5hbCBUVFAgTmV0d29yazEiMCAGA1UEAxMZQWRkVHJ1c3QgRXh0ZXJuYWwgQ0EgUm9vdDCC\n" + 
            "ASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALf3GjPm8gAELTngTlvtH7xsD821+iO2zt6b\n" + 
            "ETOXpClMfZOfvUq8k+0DGuOPz+VtUFrWlymUWoCwSXrbLpX9uMq/NzgtHj6RQa1wVsfwTz/oMp50\n" + 
            "ysiQVOnGXw94nZpAPA6sYapeFI+eh6FqUNzXmk6vBbOmcZSccbNQYArHE504B4YCqOmoaSYYkKtM\n" + 
            "sE8jqzpPhNjfzp/haW+710LXa0Tkx63ubUFfclpxCDezeWWkWaCUN/cALw3CknLa0Dhy2xSoRcRd\n" + 
            "Kn23tNbE7qzNE0S3ySvdQwAl+mG5aWpYIxG3pzOPVnVZ9c0p10a3CitlttNCbxWyuHv77+ldU9U0\n" + 
            "WicCAwEAAaOB3DCB2TAdBgNVHQ4EFgQUrb2YejS0Jvf6xCZU7wO94CTLVBowCwYDVR0PBAQDAgEG\n" + 
            "MA8GA1UdEwEB/wQFMAMBAf8wgZkGA1UdIwSBkTCBjoAUrb2YejS0Jvf6xCZU7wO94CTLVBqhc6Rx\n" + 
            "MG8xCzAJBgNVBAYTAlNFMRQwEgYDVQQKEwtBZGRUcnVzdCBBQjEmMCQGA1UECxMdQWRkVHJ1c3Qg\n" + 
            "RXh0ZXJuYWwgVFRQIE5ldHdvcmsxIjAgBgNVBAMTGUFkZFRydXN0IEV4dGVybmFsIENBIFJvb3SC\n" + 
            "AQEwDQYJKoZIhvcNAQEFBQADggEBALCb4IUlwtYj4g+WBpKdQZic2YR5gdkeWxQHIzZlj7DYd7us\n" + 
            "QWxHYINRsPkyPef89iYTx4AWpb9a/IfPeHmJIZriTAcKhjW88t5RxNKWt9x+Tu5w/Rw56wwCURQt\n" + 
            "jr0W4MHfRnXnJK3s9EK0hZNwEGe6nQY1ShjTK3rMUUKhemPR5ruhxSvCNr4TDea9Y355e6cJDUCr\n" + 
            "at2PisP29owaQgVR1EX1n6diIWgVIEM8med8vSTYqZEXc4g/VhsxOBi0cQ+azcgOno4uG+GMmIPL\n" + 
            "HzHxREzGBHNJdmAPx/i9F4BrLunMTA5amnkPIAou1Z5jJh5VkpTYghdae9C8x49OhgQAAAABAAEx\n" + 
            "AAABWWgcUj8AAAUBMIIE/TAOBgorBgEEASoCEQEBBQAEggTpuRZzU5DRH+AhK+1+/PgGN2+ERgVK\n" + 
            "Dcyq6q8sz7toeyagccS27M9j7knuLH7DqOBIe3Wj1mKOFtaEUQ6Nmru0lZ5k63GJ4Z4mwjULd72d\n" + 
            "0wG4rMIZ4orxpJuj+AWMjID7cVlMSPWdoCsXkDnjQVvEkcSE13mZgDAEHbpfk2hHo3gUSxB71eEJ\n" + 
            "kv6kWca5CS1SUXpG5dZp86Vd5GXYMHjPTP4+cDNV5JorSN6EcUK7xWISB/UT7K6O1ytJh0qv+wkI\n" + 
            "f3Xqs/eMWrfhVXvBXPXH0P7Fsg28Pzk5AUMEUAcalfqcOGWLIQm8iOaE2mdX+f3R8ttDuxZx5g8K\n" + 
            "K4c9McxVeZdW7nUzEJ/8CcpFjo1lQuY9KMdwdrz6wXgRJ5vHxzKXGvUPybUKFME31mrIkhvvnSce\n" + 
            "zFpUpCbx8aChQ4ZBR0NmglLWcspQnX/qg97yURS4Ynaw3duCTeWZx0t/3cS9iiBB+/0zIO8MW8D6\n" + 
            "Jb087uSgqwHgwhu/kVYCA2zwC4Wpgf2ALwFvkPGfbrqfe5mFQZuMiF0qjRhfLQXRSNf4ZOW5CJ2N\n" + 
            "Y33Ah/d6NJLifrPSiN95kmIVcd3wF6g+ZqUmNSr+P/uxuQIo8FIKDBnBCZ8xU3QUJu8Ds5Oghw15\n" + 
            "kgheu3hEgSNKC633rUYAc10J0yWjy9gKT7IohYGICscK61l13QJkc0pFhSgvz4nyMPsGC356J64w\n" + 
            "PKOCESd6PZUQ/DZuRG/c+3P67GN3HQVCIXc8F4V3zvFCBXDRz03FhtUviBXbIbNurujMqTCnp0Mj\n" + 
            "oJM0IyJBWonEpL/2Kl+haAeEd8t6hLDeScAnFEDpR9dxbeWb1OCyiLBJVqn6xA/QnW3vrmvpPZ6r\n" + 
            "lm9gfqoHV9zTY6Y1t6bLAYCR01vRkbyj2MBjJhheLjsw/Iyqm2IrYGR7Qya5bhxXe/SASlbWkbtY\n" + 
            "50o9hjIm8tRjZEQBIT4Bgb+NyIbya5QW006LB4LYDLuv4tqUyqXv8Mjs7pQE1fScMZiV/AfqekK6\n" + 
            "tFJsBR4EHphu8JI96So6LID0bRNo9N+mltlrH1rKoVHZGvF5yYo50r1XWt40qLRz2rh8MJI5VyW/\n" + 
            "ThCaOgc8VLqHsGYIQrhgNyyYlvhPxp/n1R5pAnpwiTO1frHajzyDzF8LQbCCY/0a6ZZvB+PLrjnU\n" + 
            "84NpLk/kpaYTxbbMBWg6fuRiN0F+Tt1dLU1EvUs10z6PNg7wBouDcXMf6xA4uaoiDHjHhRe7KBv3\n" + 
            "TPVRR6CQZ7MRB5T7CZ8mffV01uH//itNhwe78YDWaWsUkNksMF/joa5ZQXGctsfRmOS3vriOFQGt\n" + 
            "UM+GyhKisn8C4TNYUx3qddRvCP3sLy3IQQpUCJgLpogdDYN/COsFNabWmXX+Kw6bGKXwEhS0h911\n" + 
            "73M85acC6K/3/jdsJPItwyyT+Is2WaF4ll/qmMbjLmuu4K+bMdfcDY3UuO7n0xsUDwjXrQEWLyls\n" + 
            "FI1BaQ52mnwhO1x6qHIq7zPZIerH71mXHiCfSoeL/UM3UO5RTUuA34nrO5jzlPMx1jh1kAZX1gGV\n" + 
            "NPUCZ/kE+PwWTuFAHSu3OG5rjW6EaMrzamxSpoca5UXSttSyOdXv7XNOrxWXBED86AunMFvwHBL+\n" + 
            "oz49Bih0LN7sCoCaIypoKfltLt+AmXCrr+PFQXNY87yakHuPOOmSAAAAAQAFWC41MDkAAAWaMIIF\n" + 
            "ljCCBH6gAwIBAgIRAMb/fPd7kCTTxuX8Kz108M8wDQYJKoZIhvcNAQELBQAwgZAxCzAJBgNVBAYT\n" + 
            "AkdCMRswGQYDVQQIExJHcmVhdGVyIE1hbmNoZXN0ZXIxEDAOBgNVBAcTB1NhbGZvcmQxGjAYBgNV\n" + 
            "BAoTEUNPTU9ETyBDQSBMaW1pdGVkMTYwNAYDVQQDEy1DT01PRE8gUlNBIERvbWFpbiBWYWxpZGF0\n" + 
            "aW9uIFNlY3VyZSBTZXJ2ZXIgQ0EwHhcNMTYwMzIyMDAwMDAwWhcNMTkwMzIyMjM1OTU5WjCBnjEh\n" + 
            "MB8GA1UECxMYRG9tYWluIENvbnRyb2wgVmFsaWRhdGVkMUAwPgYDVQQLEzdIb3N0ZWQgYnkgS29y\n" + 
            "ZWEgSW5mb3JtYXRpb24gQ2VydGlmaWNhdGUgQXV0aG9yaXR5LCBJbmMuMR4wHAYDVQQLExVFc3Nl\n" + 
            "bnRpYWxTU0wgV2lsZGNhcmQxFzAVBgNVBAMMDiouY29vY29uLmNvLmtyMIIBIjANBgkqhkiG9w0B\n" + 
            "AQEFAAOCAQ8AMIIBCgKCAQEA1kV3QeFFNBYCJDfDqfgR2iNhT4Y302UOs+7PvfVtDprY2Y0FEzey\n" + 
            "vB0Q6zznrskIBaBMjtXbXL20jZNWsgE7UAKiKjcnA61usW2oUPC0b/FFZF4uM5hyyboL/CBZNmff\n" + 
            "cr3eF/KfklJD21awXkNmflzs2PLKpE6H/lNrX96EMzYYMd6I1VJ0COwx6TeHq3QirNMqc0rYs9Ap\n" + 
            "p17UyRLUGI0+BT3ZH3hu5QYDUgCIehR4f7DS7zTfNVHV0t+B8dXi4P3HRnFkb0SsJYQnTGnmRw/4\n" + 
            "+4J2NN2PSSqMhMwlA6b7waDAyATfaTGzHi+VBIyal4c9g46QxDgo81iFx6h/CwIDAQABo4IB2TCC\n" + 
            "AdUwHwYDVR0jBBgwFoAUkK9qOpRaC9iQ6hJWc99DtDoo2ucwHQYDVR0OBBYEFEZWfxw/EAOy3wR/\n" + 
            "a1UQd9SnXPjYMA4GA1UdDwEB/wQEAwIFoDAMBgNVHRMBAf8EAjAAMB0GA1UdJQQWMBQGCCsGAQUF\n" + 
            "BwMBBggrBgEFBQcDAjBPBgNVHSAESDBGMDoGCysGAQQBsjEBAgIHMCswKQYIKwYBBQUHAgEWHWh0\n" + 
            "dHBzOi8vc2VjdXJlLmNvbW9kby5jb20vQ1BTMAgGBmeBDAECATBUBgNVHR8ETTBLMEmgR6BFhkNo\n" + 
            "dHRwOi8vY3JsLmNvbW9kb2NhLmNvbS9DT01PRE9SU0FEb21haW5WYWxpZGF0aW9uU2VjdXJlU2Vy\n" + 
            "dmVyQ0EuY3JsMIGFBggrBgEFBQcBAQR5MHcwTwYIKwYBBQUHMAKGQ2h0dHA6Ly9jcnQuY29tb2Rv\n" + 
            "Y2EuY29tL0NPTU9ET1JTQURvbWFpblZhbGlkYXRpb25TZWN1cmVTZXJ2ZXJDQS5jcnQwJAYIKwYB\n" + 
            "BQUHMAGGGGh0dHA6Ly9vY3NwLmNvbW9kb2NhLmNvbTAnBgNVHREEIDAegg4qLmNvb2Nvbi5jby5r\n" + 
            "coIMY29vY29uLmNvLmtyMA0GCSqGSIb3DQEBCwUAA4IBAQBafeiFtsc7XSq965yXqIFY0h+y5gvO\n" + 
            "c/RC9Pqr5lYRt1PkzetqOM1SzuOj7fNf2vGuYWrsbW+T6Ffm0SdVc3oPcOcWD7xLAlrVqR9n3R7z\n" + 
            "LPf9JPYxUDH/AFKyVkqOehUTegKp5vNpQtZ2AhrqlXqMG9/5uA0VBGHqQwofB3aH5hDeyOWEUboC\n" + 
            "nZv8ctyHRIICMsf692mqbVYBjXijrx/5vODg7RzWNoqwMyaPuUqBAhcdGZFDrpL5uQYAbEnpn+wU\n" + 
            "S0hXy7/kvEOkWqHS2f2zzEcGJy2JyJekrTdQG1PzdYe2+FhjmKdMhduPvhCx/JfGTwvbVCzLaqZO\n" + 
            "H/EaDFV6AAAAAgAIY2hhaW5jYTIAAAFZaBMLrAAFWC41MDkAAAYMMIIGCDCCA/CgAwIBAgIQKy5u\n" + 
            "6tl1NmwUim7bo3yMBzANBgkqhkiG9w0BAQwFADCBhTELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdy\n" + 
            "ZWF0ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExp\n" + 
            "bWl0ZWQxKzApBgNVBAMTIkNPTU9ETyBSU0EgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTQw\n" + 
            "MjEyMDAwMDAwWhcNMjkwMjExMjM1OTU5WjCBkDELMAkGA1UEBhMCR0IxGzAZBgNVBAgTEkdyZWF0\n" + 
            "ZXIgTWFuY2hlc3RlcjEQMA4GA1UEBxMHU2FsZm9yZDEaMBgGA1UEChMRQ09NT0RPIENBIExpbWl0\n" + 
            "ZWQxNjA0BgNVBAMTLUNPTU9ETyBSU0EgRG9tYWluIFZhbGlkYXRpb24gU2VjdXJlIFNlcnZlciBD\n" + 
            "QTCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAI7CAhnhoFmk6zg1jSz9AdDTScBkxwti\n" + 
            "BUUWOqigwAwCfx3M28ShbXcDow+G+eMGnD4LgYqbSRutA776S9uMIO3Vzl5ljj4Nr0zCsLdFXlIv\n" + 
            "NN5IJGS0Qa4Al/e+Z96e0HqnU4A7fK31llVvl0cKfIWLIpeNs4TgllfQcBhglo/uLQeTnaG6ytHN\n" + 
            "e+nEKpooIZFNb5JPJaXyejXdJtxGpdCsWTWM/06RQ1A/WZMebFEh7lgUq/51UHg+TLAchhP6a5i8\n" + 
            "4DuUHoVS3AOTJBhuyydRReZw3iVDpA3hSqXttn7IzW3uLh0nc13cRTCAquOyQQuvvUSH2rnlG51/\n" + 
            "ruWFgqUCAwEAAaOCAWUwggFhMB8GA1UdIwQYMBaAFLuvfgI9+qbxPISOre44mOzZMjLUMB0GA1Ud\n" + 
            "DgQWBBSQr2o6lFoL2JDqElZz30O0Oija5zAOBgNVHQ8BAf8EBAMCAYYwEgYDVR0TAQH/BAgwBgEB\n" + 
            "/wIBADAdBgNVHSUEFjAUBggrBgEFBQcDAQYIKwYBBQUHAwIwGwYDVR0gBBQwEjAGBgRVHSAAMAgG\n" + 
            "BmeBDAECATBMBgNVHR8ERTBDMEGgP6A9hjtodHRwOi8vY3JsLmNvbW9kb2NhLmNvbS9DT01PRE9S\n" + 
            "U0FDZXJ0aWZpY2F0aW9uQXV0aG9yaXR5LmNybDBxBggrBgEFBQcBAQRlMGMwOwYIKwYBBQUHMAKG\n" + 
            "L2h0dHA6Ly9jcnQuY29tb2RvY2EuY29tL0NPTU9ET1JTQUFkZFRydXN0Q0EuY3J0MCQGCCsGAQUF\n" + 
            "BzABhhhodHRwOi8vb2NzcC5jb21vZG9jYS5jb20wDQYJKoZIhvcNAQEMBQADggIBAE4rdk+SHGI2\n" + 
            "ibp3wScF9BzWRJ2pmj6q1WZmAT7qSeaiNbz69t2Vjpk1mA42GHWx3d1Qcnyu3HeIzg/3kCDKo2cu\n" + 
            "H1Z/e+FE6kKVxF0NAVBGFfKBiVlsit2M8RKhjTpCipj4SzR7JzsItG8kO3KdY3RYPBpsP0/HEZrI\n" + 
            "qPW1N+8QRcZs2eBelSaz662jue5/DJpmNXMyYE7l3YphLG5SEXdoltMYdVEVABt0iN3hxzgEQyjp\n" + 
            "Fv3ZBdRdRydg1vs4O2xyopT4Qhrf7W8GjEXCBgCq5Ojc2bXhc3js9iPc0d1sjhqPpepUfJa3w/5V\n" + 
            "jo1JXvxku88+vZbrac2/4EjxYoIQ5QxGV/Iz2tDIY+3GH5QFlkoakdH368+PUq4NCNk+qKBR6cGH\n" + 
            "dNXJ93SrLlP7u3r7l+L4HyaPs9Kg4DdbKDsx5Q5XLVq4rXmsXiBmGqW5prU5wfWYQ//u+aen/e7K\n" + 
            "JD2AFsQXj4rBYKEMrltDR5FL1ZoXX/nUh8HCjLfn4g8wGTeGrODcQgPmlKidrv0PJFGUzpII0fxQ\n" + 
            "8ANAe4hZ7Q7drNJ3gjTcBpUC2JD5Leo31Rpg0Gcg19hCC0Wvgmje3WYkN5AplBlGGSW4gNfL1IYo\n" + 
            "akRwJiNiqZ+Gb7+6kHDSVneFeO/qJakXzlByjAA6quPbYzSf+AZxAeKCINT+b72x8gpDn7kkITbj\n" + 
            "GWEbvaAew/rPfdM=";
    
    /**
     * 생성자
     * @param port 리스닝 포트 번호
     */
    public HttpListener (int port) {
        // No range check here; a port outside 0..65535 is rejected only later, when run builds the
        // InetSocketAddress.
        this.port = port;
    }
    
    /**
     * Main
     */
    public static void main(String[] args) {
        // Any exception from SASManager.initInstance or listener creation is printed and main
        // simply returns, so startup stops before a listener thread exists.
        try {
            System.setProperty("file.encoding", "UTF-8");
            
            // Both properties are optional; when they are missing, debug mode stays unchanged and
            // the default port is used.
            String debugMode = System.getProperty("debug.mode");
            String debugPort = System.getProperty("debug.port");
            // Default port, used when debug.port is absent or cannot be parsed.
            int port = 35751;
            
            // The match ignores case, so "TRUE" or "True" enable debug mode, while "yes" or "1"
            // leave it unchanged.
            if (debugMode != null && debugMode.compareToIgnoreCase("true") == 0) {
                SASManager.setDebugMode(true);
            }
            
            // Only a value that StringUtil.isNull does not flag is parsed; otherwise port stays
            // 35751.
            if (StringUtil.isNull(debugPort) == false) {
                try {
                    // A value such as "36000" is used as is, while "99999999999" overflows int and
                    // "abc" is not a number, so both throw and fall back to 35751. "70000" parses
                    // without error but fails later in run.
                    port = Integer.parseInt(debugPort);
                } catch (Exception e) {
                    // Any parse failure falls back to the same default instead of aborting
                    // startup.
                    port = 35751;
                }
            }
        
            //
            // SAS Manager 초기화 
            //
            SASManager.initInstance();
            
            // Listener 시작
            HttpListener listener = new HttpListener(port);
            // main returns right after this call; the JVM keeps running because the new thread
            // inherits the non-daemon status of the main thread.
            listener.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 리스너 구동 프로세스
     */
    @Override
    public void run() {
        // Everything from keystore loading to shutdown runs inside this try, so any failure ends
        // the listener thread after printing its stack trace.
        try {
            System.out.println("----------------------------------");
            // The banner shows the version read from the _SAS_CONFIG_VERSION configuration key.
            System.out.println("------  iSASService v" + SASEnvironment.getString("_SAS_CONFIG_VERSION") + "  ------");
            System.out.println("----------------------------------");
            
            // Removes the line breaks used to split the constant, so only Base64 characters reach
            // Base64.decode; the field keeps the stripped form afterwards.
            keystoreBase64 = keystoreBase64.replace("\n", "");
            
            //
            // Key Store 및 TrustServer CA 생성
            //
                         
            // Key Store 생성 
            KeyStore keyStore = KeyStore.getInstance("JKS");
            // The password must match the one the embedded store was written with; otherwise load
            // throws and the server never binds its port.
            keyStore.load(new ByteArrayInputStream(Base64.decode(keystoreBase64)), "<keystore-password>".toCharArray());
            // The key managers use the platform's default algorithm, while the trust managers
            // below name SunX509 explicitly.
            KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password is used to recover the private keys, so the store's key entries
            // must share the store password.
            kmFactory.init(keyStore, "<keystore-password>".toCharArray());
            
            // TrustServer CA 생성 
            KeyStore trustStore = KeyStore.getInstance("JKS");
            // A second, separate KeyStore is loaded from the same bytes, so the server trusts
            // exactly the certificates held in its own store.
            trustStore.load(new ByteArrayInputStream(Base64.decode(keystoreBase64)), "<keystore-password>".toCharArray());
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("SunX509");
            // Only certificate entries in the store act as trust anchors for the trust manager.
            tmFactory.init(trustStore);
            
            // Passing null as the SecureRandom makes the context use the platform's default random
            // source.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmFactory.getKeyManagers(), tmFactory.getTrustManagers(), null);
            
            //
            // HTTPS 서버 시작 
            //
            HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 50);
            // The context built above reaches the server through SslContextConfigurator; the
            // server is bound on all interfaces with a backlog of 50 pending connections.
            server.setHttpsConfigurator(new SslContextConfigurator(sslContext));
            // Every request path falls under "/", so a single HttpTaskSingle handles all requests.
            server.createContext("/", new HttpTaskSingle());
            // Each exchange runs on a pooled thread that is created on demand and reused when
            // idle, so slow handlers do not block the dispatcher thread.
            server.setExecutor(Executors.newCachedThreadPool());
            // The call returns at once, because the server dispatches on its own thread;
            // "Ready..." is printed only after the port is bound and the TLS setup has succeeded.
            server.start();
            
            System.out.println("Ready...");
          
            // The listener thread stays here until stopRequested turns true, and in the shown code
            // only stop sets it.
            while (stopRequested == false) {
                // Interrupts and other sleep exceptions are swallowed, so interrupting this thread
                // does not end the loop; only the flag does.
                try { Thread.sleep(50); } catch(Exception e) {}
            }
            
            // Stops accepting new connections and waits up to 60 seconds for exchanges already in
            // progress before closing.
            server.stop(60);
        } catch (Exception e) {
            // After a failure the thread ends; nothing restarts it, and start has already returned
            // true to its caller.
            e.printStackTrace();
        }
    }
    
    /**
     * 서버 구동 
     */
    public boolean start () {
        // Clearing the flag lets a listener stopped earlier run again instead of leaving its
        // polling loop at once.
        stopRequested = false;
        // run executes on a new thread, so this method returns before the keystore is loaded or
        // the port is bound.
        new Thread(this).start();
        // The result is always true and says nothing about whether the server actually came up.
        return true;
    }
    
    /**
     * 서버 정지 요청
     */
    public boolean stop () {
        // Only raises the flag; the listener thread notices it within one 50 ms poll and then
        // spends up to 60 seconds in server.stop.
        stopRequested = true;
        // Returns true even when the listener was never started or has already stopped.
        return true;
    }
}
