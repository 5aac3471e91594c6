/*
 * Provides helpers for an Android FIDO UAF authenticator-specific module: a name/data pair encoded
 * with KfidoCodec, resource id lookups by name, a SHA-1 hash of the calling app's signing
 * certificate, a SHA-256 hash over concatenated arrays, and registration and removal of one fixed
 * authenticator. Registration decodes an embedded metadata statement and attestation certificate
 * and creates a wrap key. When the device supports it, the wrap key is encrypted with a fresh
 * AndroidKeyStore AES key. Matching records are then written to the authenticator database and the
 * ASM database under two transactions opened and ended together. Unregistration deletes from both
 * databases and then removes the keystore entry.
 */
package com.ellazo.android.exp.fido.asm.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.google.gson.Gson;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.KeyStoreHelper;
import com.ellazo.android.exp.fido.asm.Logger2;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.kfido.KfidoCodec;
import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.metadata.MetadataStatement;
import com.ellazo.android.exp.fido.uaf.protocol.Version;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Instances hold one name/data pair used only by serialize; every other member is static and needs
 * no instance.
 */
public class AsmHelper {

    /**
     * Both fields are set only by the constructor and read only by serialize; a null value is
     * handed to KfidoCodec unchanged.
     */
    private String name = null;
    private byte[] data = null;

    public AsmHelper(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    /**
     * Encodes the name, then the data wrapped once more as an element, concatenates the two, and
     * wraps the result as a sequence. Only the data gets the extra element wrapper. The exact byte
     * layout is whatever KfidoCodec produces.
     */
    public byte[] serialize() throws IOException {
        ByteArrayOutputStream bob = new ByteArrayOutputStream();

        byte[] encodedName = KfidoCodec.encodeString(name);
        byte[] encodedData = KfidoCodec.encodeBytes(data);

        // The order of these two writes fixes the field order a reader of the sequence must
        // expect: name first, then data.
        bob.write(encodedName);
        bob.write(KfidoCodec.wrapElement(encodedData));

        return KfidoCodec.wrapSequence(bob.toByteArray());
    }

    /**
     * Returns 0 when the current package has no id resource of that name, as
     * Resources.getIdentifier does for unknown names.
     */
    public static int getIdResId(Context context, String name) {
        return getResourceId(context, "id/" + name);
    }

    public static int getLayoutResId(Context context, String name) {
        return getResourceId(context, "layout/" + name);
    }

    /**
     * The name already carries its type prefix, for example "layout/main", so defType is null and
     * only the package comes from the context.
     */
    private static int getResourceId(Context context, String name) {
        Resources resources = context.getResources();

        return resources.getIdentifier(name, null, context.getPackageName());
    }

    /**
     * Returns the SHA-1 digest (20 bytes) of the first signing certificate of the app that started
     * this activity, or null when the caller cannot be resolved. getCallingPackage is non-null
     * only when the activity was started for a result. If the caller's ApplicationInfo resolves,
     * the certificate comes from the first package sharing its uid. Otherwise the calling package
     * name is queried directly.
     */
    public static byte[] getSigningCertHash(Activity objActivity)
    {
        boolean noPackageName = false;
        String packageName = null;
        int uid = 0;

        // A NameNotFoundException here only switches to the name-based path below; uid stays 0 in
        // that case and is not used.
        try {
            ApplicationInfo applicationInfo =
                    objActivity.getPackageManager().getApplicationInfo(objActivity.getCallingPackage(), PackageManager.GET_META_DATA);
            uid = applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException ex) {
            noPackageName = true;
        }

        // Name-based path: any exception while reading or hashing the certificate is printed and
        // falls through to the final return null.
        if (noPackageName) {
            packageName = objActivity.getCallingPackage();
            if (packageName == null) {
                return null;
            }
            try {
                byte[] certEncoded = objActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
                InputStream certInStream = new ByteArrayInputStream(certEncoded);
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X509").generateCertificate(certInStream);
                // The digest covers the certificate's DER encoding as re-produced by
                // X509Certificate.getEncoded after parsing, not the raw signature bytes directly.
                byte[] certHash = MessageDigest.getInstance("SHA1").digest(cert.getEncoded());
                return certHash;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Several packages can share one uid; only the first entry returned by the package
            // manager is used below.
            String[] packageNamesForUid = objActivity.getPackageManager().getPackagesForUid(uid);
            if (packageNamesForUid == null) {
                return null;
            }

            try {
                // Only signatures[0] is hashed; additional signers of the package do not affect
                // the result.
                byte[] certEncoded = objActivity.getPackageManager().getPackageInfo(packageNamesForUid[0], PackageManager.GET_SIGNATURES).signatures[0].toByteArray();

                InputStream certInStream = new ByteArrayInputStream(certEncoded);
                X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X509").generateCertificate(certInStream);

                byte[] certHash = MessageDigest.getInstance("SHA1").digest(cert.getEncoded());
                return certHash;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }

        return null;
    }

    /**
     * Concatenates the four arrays in argument order and returns their SHA-256 digest of 32 bytes.
     * On AuthException from the hash helper it returns null instead of throwing. Example: inputs
     * {1}, {2}, {3}, {4} are hashed as the single 4-byte buffer 01 02 03 04, so swapping two
     * arguments changes the digest.
     */
    public static byte[] hashMergedBytes(byte[] target1, byte[] target2, byte[] target3, byte[] target4)
    {
        byte[] merged = ByteHelper.mergeMultipleByteArray(target1, target2, target3, target4);
        byte[] digested = null;
        try {
            digested = CryptoHelper.hashWithSHA256(merged);
        }
        catch (AuthException ex) {
            ex.printStackTrace();
        }
        return digested;
    }

    /**
     * Runs the numbered steps in order and returns false at the first step that fails. Returns
     * true only after both database transactions are marked successful and ended. Calling it again
     * deletes and recreates the keystore entry and inserts new database records.
     */
    public static boolean registerAuthenticator(Context context) {
        // 1. 인증기 AAID 결정
        String aaid = "0100#0010";
        // This alias string feeds the attestation-key value stored in step 3. The AndroidKeyStore
        // alias in step 5 is the bare AAID instead.
        String fidoAttestKeyAlias = "FIDO_AttestPrivateKey_"+aaid;
        byte[] fidoAttestKey = null;
        // Base64 text of the metadata statement, split across literal lines with embedded
        // newlines; MetadataStatementDecoder turns it into the object whose getters fill both
        // database records.
        final String b64metadataStatement =
                "ewogICJhYWlkIjogIjAxMDAjMDAxMCIsCiAgImFzc2VydGlvblNjaGVtZSI6ICJV\n" +
                "QUZWMVRMViIsCiAgImF0dGVzdGF0aW9uUm9vdENlcnRpZmljYXRlcyI6IFsKICAg\n" +
                "ICJNSUlEQXpDQ0FldWdBd0lCQWdJRUJXWHVoakFOQmdrcWhraUc5dzBCQVFzRkFE\n" +
                "QTRNUXN3Q1FZRFZRUUdFd0pMVWpFTk1Bc0dBMVVFQ2d3RVMwbERRVEVhTUJnR0Ex\n" +
                "VUVBd3dSUzBsRFFTQkdTVVJQSUZKdmIzUWdRMEV3SUJjTk1UY3dOakk0TURFeU16\n" +
                "TXhXaGdQTWpBMk56QTJNamd3TVRJek16RmFNRGd4Q3pBSkJnTlZCQVlUQWt0U01R\n" +
                "MHdDd1lEVlFRS0RBUkxTVU5CTVJvd0dBWURWUVFEREJGTFNVTkJJRVpKUkU4Z1Vt\n" +
                "OXZkQ0JEUVRDQ0FTSXdEUVlKS29aSWh2Y05BUUVCQlFBRGdnRVBBRENDQVFvQ2dn\n" +
                "RUJBSjB1ZFhGT1B5blhlZ2ZyMTZLbDlkWDZRZnhUWjBoZzVxN3ptb09yTTNmd0Vq\n" +
                "RVZIUnJ5a2h0d3ZiZDY5eGM4M3p1UXBPRjZ1WWJhNzR6dHhlTXNUTTdST1VkRVRS\n" +
                "d3ZnS3U2ZFpSUHRkTG42ZXluZ1BjZ2dFY1o1Tm5lUDE5WXVmdlZuYlpLZGwxS2Mx\n" +
                "U1QzY3Z4My9ycHEzaUJnNktyYjc3S0ZSdjJ5Qi9PZDlBZFpaa3ovazEyU1pOMC9R\n" +
                "R3pqT2EyY092MWlYRnBxRHdueXJuL0p5SDcxa0h6aUM0TmxEeTVoankySWdHa3RL\n" +
                "ZHUyc1VEVElON0Y0VzFVVkdBTXI0bnAxZjNUOUNmUVp5S3VBcjFlMTlEWmhLTFM5\n" +
                "R09qdW5xVnZrbkgrcE01VFoxRWVPM0kyNVZYOXIwQ2Q4WlVwbGpaV2taNnM2UUdn\n" +
                "eDJNRkp1d29zQ0F3RUFBYU1UTUJFd0R3WURWUjBUQVFIL0JBVXdBd0VCL3pBTkJn\n" +
                "a3Foa2lHOXcwQkFRc0ZBQU9DQVFFQVVTQ25jT0N4a0FrREFLbVh2MVlrVWo4bEE0\n" +
                "L0tvVzVTYi9OYU44dzg3L2ZtSVBkemp3ZVBvdXVwdks2NGRWdCtsa2FWNk8vMHJw\n" +
                "amlMQmYySVRUc3B4L01FRWJqbUJoaGQvaU4wOTNwZ3FXV1V0RHV1UXFNaWVLQmNR\n" +
                "Z2hubFlwN21aY01FUVZTYS9yeXFRM0VTZ3lhd2tueURjcURDdXhUZWR2QmtiOVA5\n" +
                "UTNQdFRaZU9DSzZBN3dwYmxGTVIyU2NyZ0JIcU15d1hCRDBnOVN4MTVUczcweGk0\n" +
                "VmJrekMvQ2Y0dERVcjl6dFYvYllnL0x0VE1wUkNkUVYwVjRQQkVWY2FSekVhbFdW\n" +
                "djk2RDdWeW9qdmNVemx6L0xCQUZXN3MwRnhkVTloNDg4MlRCaVNnb2pZMHhCNU9Z\n" +
                "RkxhYXVCZ3V3Zzg4ZnhGRVJ2ZS9yTmh1clJIUT09IgogIF0sCiAgImF0dGVzdGF0\n" +
                "aW9uVHlwZXMiOiBbCiAgICAxNTg3OSwKICAgIDE1ODgwCiAgXSwKICAiZGVzY3Jp\n" +
                "cHRpb24iOiAiS0lDQSBBbmRyb2lkIFNXIEF1dGhlbnRpY2F0b3IgZm9yIFJTQVNT\n" +
                "QV9QU1NfU0hBMjU2X0RFUiIsCiAgImljb24iOiAiZGF0YTppbWFnZS9wbmc7YmFz\n" +
                "ZTY0LGlWQk9SdzBLR2dvQUFBQU5TVWhFVWdBQUFHSUFBQUFVQ0FZQUFBQjIzdWpT\n" +
                "QUFBQUFYTlNSMElBcnM0YzZRQUFBQVJuUVUxQkFBQ3hqd3Y4WVFVQUFBQUpjRWha\n" +
                "Y3dBQURzUUFBQTdFQVpVckRoc0FBQWJkU1VSQlZGaEgzVmg3VUpSVkZQL3lENTBz\n" +
                "eTVsU1UzdU1NNDB6WlRscDVadktSMm9hYWs3MlZGTEpNU2RIeTNIVVNVdlRmSWVD\n" +
                "b0tLSTRBTjhvUGhLUmFWRVJNRUNOVVVUV0Irb0F6NXdZWmRkbG4yd3AzUE92Y3Qr\n" +
                "TEIvc0JxdUp2NW5mOE8zM25YdlB1ZWQzejMyZ3dQOEVaNFVOS29yendIN2pHTmp5\n" +
                "RXNHYUhRUFdjK3ZjUEI4TnRwd0VzRi8vQXh4RkY4QnBNOG1XanlZZWlCQU9mUTVZ\n" +
                "TTVlQktYRVFHQ0thUThsOEJZcm5hSEMyaXVyM1A4dS84eFF3aERZQlUwSmZzSnlj\n" +
                "QTQ2Q0RPbWg0ZU8rQ1VFejJid3JFRW9XaUNSUzhsbUFYNUJ6a1pqY2tzVUtHQ1Bi\n" +
                "Z0NtK0c1aDNENEd5QTE5QzJhRmdLRHM0R244UEE5UFdBREJHdFlPU3BjS2VpV0pV\n" +
                "OWlYN01jVjNCMXZ1RHVtNVljTHZRbGovamdURHJ5SkJKWXVRUzVBa0JzNXlTcm9s\n" +
                "ZFJxS2xJSkxrMTIyOEIyT1cxbFFuakVmU2plOExrUkJVYmwvOUVPaWtCOUx5aFJw\n" +
                "M2JEZ055RXE5TG00YkRRV0NjRVpUR0tVTEhRbFp5bzRIVlpwNlQrVVo0YUFZVmtq\n" +
                "SVFqNVE3K3VTckZmM2lldEdnYjhJb1JOdHhmME0rVU1wZVFqZWNuQXRkd2I3UG5K\n" +
                "dURtdnJicFJNNk9ZdEZGN0F3bk5GWWlpdThUWHo4QUpjR3lhdEhqNFVXOGhuQTRi\n" +
                "bVBkL2dldDZFSlFsalJYRTUzTGNUTDNCYVMvamhQRytvVVZNcmpHc2liU3VIWFR5\n" +
                "NGpoY01TU05BWFBpWUtnd0ZVcUxoeHYzYmJQMkJiUmMwVEpDeTVnaHBEcHAvUzlk\n" +
                "MDFaYVA5cGdJVjc5ZGljMCszUWpOQjJ4QVo3NHhFMzYzWFJFTEh3ZGZweU5hMFBN\n" +
                "Nzdrd2JQNFJlSG44ZG1qOVZUeTBHYjJsa3EyQzRxSHg4QmorWnJFNlpBdi9DbUVz\n" +
                "czhIMnRDc3dQZlpQK0doQk1ydzFaUSswRzdlTlkxR1B5UnNmL3pnV2xMNnJJWGhG\n" +
                "cXV5NUtqWWV6WVBoQzVPaC9ZUUVhREV5anZOVDJSN3o5ZFJuRytINU1WdWc1L1I5\n" +
                "TUhOVEpzZmxDMWdJcFhNSUtJT2l0UGwrSkx3VXZJMk5QVkhoZE1La3RlbWc5RnNO\n" +
                "eWpzUm9QU1BCT1dEdFc3Uzc1NHIrTnY0VldsUVpMRElsZ0wrRUdJV0RwYVQxd1A5\n" +
                "dkx1U2s4aCtCNjV4eDBIUEE1RDlQWWwyT0Q1dTh4NjJwVDU2aE1Ia3FIVFplMVZR\n" +
                "SG5nODFHWWc5anVJS1BORVBselA1SlA4OVY2Rjl1R1FwYnNyZTZnWlFvaHVZYUFN\n" +
                "aWRZbWR0cCtRdFV6dXE3UUFBTm1KNG5BYVJBZnJuUGJCK0l6QllFQjAreUlQcElq\n" +
                "VzFWSGZZUklUTCtLaVVmeGFiQTBlUEtyanB1UzNDdWNFL3pZMEdob09TcU9xN08x\n" +
                "aTFncEw0emRDcTlOM0FuOWYwcUNxZXRQd2NHc0c3TDM2bmdSYlhtc2dTb2ZSUEtM\n" +
                "NzU4WnVWa0k1Qm5IWUl3TjQwZzVYL3RlNVpNUUhTWW1zbkZTMWsxY1hoSkE2WTcy\n" +
                "TkZDMVV4S0RLcVBMY3VnNmRTOWsrakFMNmlvRUpVeDVlem42eEVHcVkzVXhJQndD\n" +
                "NXgyR2l6ZUtaWXY2Z1FRVEluZ2ttWDVqdFk4SkU4dFk1KzkzZzlJSEo0YVdHR2gz\n" +
                "NlBSTnR0T0NkeUZ3c0Mxd05qWEROWkJuR0pXa3B5TXFTNXdONHlLTzR4N2crMFd0\n" +
                "cmtJOFM3T1B5bDhkZzRzY1I1cTByRCtldzhyaENhWWxBaVk5WU1adjBsS0E5aVZO\n" +
                "ZXhJREo4aWVqSHhwV1JYZWhTRHkybGZEd0RFaGIwemV4WjM5VjlSVkNLNEd6NEc2\n" +
                "MkhzbHhDYm5Tc3Y2b1dWUW5FaXFsaDhVdkMwdWNWcDRHcGRrM29NODIxQUY0MlRl\n" +
                "Y2VLcXRIVERoNHBZQjA5U05mVERwWWpLVHIwZnVFZ1ZnZCtDOFhSVnBqb1ZlVU9k\n" +
                "aGFncERpSitDOTJUTFMzcmp1YWZieEpydnBZUFhCVWFEVjB2TGJYQlNkZXFXb29i\n" +
                "OTliTktUcHBLZURUSHRGeGtwanhQK0FKUld5UWVNS2dVbFBidWZZSTNEOTZZYmxt\n" +
                "NSt1NVRXMXcyaTJnL3hFVFR2K1RXcXhCdkNFYkk1cExhemY2empvZ05tbTFmeGV4\n" +
                "ZXVrWVdSL1FVYjVHRVdqY2VBRHc1VmpLK2ZETUU1SEZDT01qdndzK0NlRjVhbHFR\n" +
                "Y0Zhb1RhSjRPcUlsZzA1TjZLZ1Y3aTA3VGxZdlF6WE11NGRDNmFZM3dSVFgxWU5k\n" +
                "OEgwbnNLVE5sSlpWd2ZzRXJybWFBNlhZTUZsQnk0OUIxT0ZMc0Qvek9wejQ1eFpr\n" +
                "NU55RzlFdmFQSlZ6aDBraThrSEVzMCtpbk0wRjk4eFFiblBBWDNsMzRlTDFZazNt\n" +
                "M3ltRjFBdUYycHM4a2Q1MUNZWDE4bFRwbXhEZmFQK0xlZVgraTZKRFNnZ05YdTJR\n" +
                "bnVrZGZjTUJ6TjE2UnJieUg1YnVPaWQ4ME5tZUJreExKQWxEdmlscE5LdXBlbW5D\n" +
                "MEQwbndBdkpodlpEOWZoZFk2RkRTcWNRU00wV3g5QlNpMDM0NjdBWWxLNmhJZ1k2\n" +
                "ektoSnZ0VTU4ZXlUWW4xbEVmY25oTUFmbkRDdDRGQ2tscVBpMmJnbWJENnE0M041\n" +
                "WlRDZWZkQjdISVRTWVFrTW5udFl0dklmc25SRjhCMWV3anBPU2hRRHBNc1pIYkZy\n" +
                "aXNkbllsdlpCMTNtTWk3ZGtSN2RpTUdEQWYxblF1bURFNEh1VmV5dk5wLzRqV3pr\n" +
                "RldCSzlDbnVoNFVvTmxuNTluZjJ5cjFxUEgyNWlHL1F2dUp5b1JIT1lCdXR2dWh1\n" +
                "UVNYN29GQmt0SUN1d0tBWmkzY1c4VDVYb0RmTDNyeURscXRydDB2aDNGV3QvZ1RQ\n" +
                "WDd2SE5vNEtkVTRCL2dYUTQ4TFBFZ3lzWHdBQUFBQkpSVTVFcmtKZ2dnPT0iLAog\n" +
                "ICJ0Y0Rpc3BsYXlDb250ZW50VHlwZSI6ICJpbWFnZS9wbmciLAogICJ0Y0Rpc3Bs\n" +
                "YXlQTkdDaGFyYWN0ZXJpc3RpY3MiOiBbCiAgICB7CiAgICAgICJiaXREZXB0aCI6\n" +
                "IDE2LAogICAgICAiY29sb3JUeXBlIjogMiwKICAgICAgImNvbXByZXNzaW9uIjog\n" +
                "MCwKICAgICAgImZpbHRlciI6IDAsCiAgICAgICJoZWlnaHQiOiAyNDAsCiAgICAg\n" +
                "ICJpbnRlcmxhY2UiOiAwLAogICAgICAid2lkdGgiOiAzMjAKICAgIH0KICBdLAog\n" +
                "ICJ1cHYiOiBbCiAgICB7CiAgICAgICJtYWpvciI6IDEsCiAgICAgICJtaW5vciI6\n" +
                "IDAKICAgIH0KICBdLAogICJ1c2VyVmVyaWZpY2F0aW9uRGV0YWlscyI6IFsKICAg\n" +
                "IFsKICAgICAgewogICAgICAgICJ1c2VyVmVyaWZpY2F0aW9uIjogMgogICAgICB9\n" +
                "CiAgICBdCiAgXSwKICAiYXR0YWNobWVudEhpbnQiOiAxLAogICJhdXRoZW50aWNh\n" +
                "dGlvbkFsZ29yaXRobSI6IDQsCiAgImF1dGhlbnRpY2F0b3JWZXJzaW9uIjogMSwK\n" +
                "ICAiaXNTZWNvbmRGYWN0b3JPbmx5IjogZmFsc2UsCiAgImtleVByb3RlY3Rpb24i\n" +
                "OiAxLAogICJtYXRjaGVyUHJvdGVjdGlvbiI6IDEsCiAgInB1YmxpY0tleUFsZ0Fu\n" +
                "ZEVuY29kaW5nIjogMjU5LAogICJ0Y0Rpc3BsYXkiOiAzCn0=";

        // A null result means the embedded statement could not be decoded. Registration then stops
        // before any key or database work is done.
        MetadataStatement metadataStatement = MetadataStatementDecoder.decodeMetadataStatement(b64metadataStatement);
        if (metadataStatement  == null) {
            AsmLogger.log("KICA_ASM", "메타데이타 파일 읽기가 실패함");
            return false;
        }

        // 2. attestaionCertificate 가져오기
        String b64AttestCert = "MIIC5jCCAc6gAwIBAgIEJM1B0jANBgkqhkiG9w0BAQsFADA4MQswCQYDVQQGEwJL\n" +
                "UjENMAsGA1UECgwES0lDQTEaMBgGA1UEAwwRS0lDQSBGSURPIFJvb3QgQ0EwIBcN\n" +
                "MTcwNjI4MDEyODA1WhgPMjA2NzA2MjgwMTI4MDVaMDAxCzAJBgNVBAYTAktSMQ0w\n" +
                "CwYDVQQKDARLSUNBMRIwEAYDVQQDDAkwMTAwIzAwMTAwggEiMA0GCSqGSIb3DQEB\n" +
                "AQUAA4IBDwAwggEKAoIBAQCnQU3XmqHs8sMCkuMBuvjNL2dx+iHUpbvut5L3QwNa\n" +
                "dMBW7sLIJQ1p5GQBOxoSYKhKzxwhMr0FtWQI7DevOFY3fMI367W4A+ZRK80JQYPJ\n" +
                "3Z8CtYsjBYs34KzshcXS+FnltmHOEzoNi+Za3nQQRvltdoWwQV3tRSFhyi9d87zE\n" +
                "h2bWR5COPgbQDb6h74MXDP+XaiKG2vwFdtUuHQZv/D6VkJNcs/NgrVBK7DdeOIiI\n" +
                "TvG+Ztcmxjyj0OakLv8rK5wtK6Um1gbOWpC2XQvAQHhNNC+sbjRhK84rNBdLWefE\n" +
                "I76lgPH2f/ULMy6SOF/LSsmoz3ryFLgWAv/OiTAMPzMxAgMBAAEwDQYJKoZIhvcN\n" +
                "AQELBQADggEBAHE8n3j6WxAfYz9sr6ZZ63Ntxg0eaklZTYtZiddA8z9bHK5HVyot\n" +
                "rRL8FAkkRYh5EDOc/wz3FjwjyN6EmqOS2meLwLQzpM4zHUO+DxDNFcnfzvabWQ1H\n" +
                "7jC82thSpSW2PiwePRzB8hbDiZqE9nyQHLgXRzsGkP6KYARjFUmog1htWK4F87te\n" +
                "oMFcKjOUhIXLgHkiwflleiUmTXPC9l1rlHlyEHoo875m8SXgDf9rfi1mgLVheuTS\n" +
                "6e8KCBtuphWDEbXcBjK7h7ZxLpwybAH57pu77HVZTslz/SxnV9K08DoEDBx89yrM\n" +
                "yLE+9h2O9gORA1EfT4GzMnAYpyr5kYD9ROo=";
        byte[] attestationCert = Base64.decode(b64AttestCert, Base64.DEFAULT);
        if (attestationCert == null){
            return false;
        }
        // Wrapped in a one-element array because insertAuthenticatorInfo takes the certificates as
        // byte[][].
        byte[][] arrAttestCert = {attestationCert};
        // 3. attestaionKey 가져오기
        fidoAttestKey = fidoAttestKeyAlias.getBytes();
        if(fidoAttestKey == null) {
            return false;
        }

        // 4. Wrapkey 생성
        byte[] wrapKey = null;
        // A wrap key generation failure aborts registration before anything is written; the log
        // line reports the raw key length.
        try {
            wrapKey = CryptoHelper.generateWrapKey();
            AsmLogger.log("KICA_ASM", "FIDO Wrapkey lenth: " + wrapKey.length);

        }
        catch (AuthException ex) {
            ex.printStackTrace();
            return false;
        }

        // 5. wrapKey 암호화
        if(KeyStoreHelper.isKeyChainSupported())
        {
            try {
                if(KeyStoreHelper.isApi23OrLater())
                {
                    try
                    {
                        // This local variable shares the class's name, so calls such as
                        // containsKey, deleteKeyPair and encrypt inside this block resolve to the
                        // instance, not to static members.
                        KeyStoreHelper KeyStoreHelper = new KeyStoreHelper(context);
                        Logger2.log("AndroidKeystore", "=====================[UPPER]암호화 시작==========================");

                        // An existing entry under the AAID alias is removed first, so the
                        // generator below creates the key anew under the same alias.
                        if(KeyStoreHelper.containsKey(aaid)) {
                            KeyStoreHelper.deleteKeyPair(aaid);
                        }

                        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                        // The key is AES-256, CBC mode with PKCS7 padding, allowed to both encrypt
                        // and decrypt. Decrypting the stored wrap key later needs the same alias,
                        // mode and padding.
                        keyGenerator.init(new KeyGenParameterSpec.Builder(aaid, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                .setKeySize(256)
                                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                .build());

                        SecretKey generatedKey = keyGenerator.generateKey();
                        // The ciphertext replaces wrapKey, so step 6 stores the encrypted form
                        // rather than the raw key.
                        wrapKey = KeyStoreHelper.encrypt(generatedKey, wrapKey, aaid);

                        Logger2.log("AndroidKeystore", "=====================[UPPER]암호화 끝==========================");
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        // Any keystore failure is rethrown as AuthException so the outer handler
                        // turns it into a false return, before any database transaction has begun.
                        throw new AuthException(ex.getMessage());
                    }

                }
            }
            catch(AuthException ex)
            {
                ex.printStackTrace();
                return false;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return false;
            }
        }

        // 6. DB에 인증기 등록
        AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
        // The ASM helper's authenticator index is read before either transaction starts. It is
        // later written into the authenticator database by updateAuthenticatorIndex.
        ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);

        short authIndex = asmDBHelper.getAuthIndex(); // 인증기 고유식별번호
        // From here every exit ends both transactions. Only the final success path marks them
        // successful first, so an early return ends them unmarked.
        authDBHelper.beginTransaction();
        asmDBHelper.beginTransaction();

        boolean isSuccess = true;
        // Inserts the decoded metadata, the attestation key bytes, the certificate array and the
        // possibly encrypted wrap key, with the remaining arguments fixed as literals.
        isSuccess = AuthDBHelper.getInstance(context).insertAuthenticatorInfo(metadataStatement, fidoAttestKey, arrAttestCert, wrapKey, (short) 64, (byte) 10, (short) 2);
        if(isSuccess != true){
            authDBHelper.endTransaction();
            asmDBHelper.endTransaction();
            return false;
        }

        // The ASM record takes most values from the decoded metadata statement. A few are fixed
        // here: user enrolled, no settings, the UAFV1TLV assertion scheme, user verification 2,
        // not second-factor-only and not roaming.
        AsmAuthenticatorInfo authenticatorInfo = new AsmAuthenticatorInfo();
        authenticatorInfo.setAAID(metadataStatement.getAaid());

        Gson gson = new Gson();
        // The supported versions are stored as a JSON array produced by Gson, holding only version
        // 1.0.
        final Version[] UAF_Supported_Version = { new Version(1,0) };
        authenticatorInfo.setAsmVersions(gson.toJson(UAF_Supported_Version));

        authenticatorInfo.setUserEnrolled(true);
        authenticatorInfo.setHasSettings(false);
        authenticatorInfo.setAssertionScheme("UAFV1TLV");

        authenticatorInfo.setAuthenticationAlg(metadataStatement.getAuthenticationAlgorithm());
        authenticatorInfo.setAuthenticatorTypes(gson.toJson(metadataStatement.getAttestationTypes()));

        authenticatorInfo.setUserVerification(2);

        authenticatorInfo.setKeyProtection(metadataStatement.getKeyProtection());
        authenticatorInfo.setMatcherProtection(metadataStatement.getMatcherProtection());
        authenticatorInfo.setAttachmentHint(metadataStatement.getAttachmentHint());
        authenticatorInfo.setSecondFactorOnly(false);
        authenticatorInfo.setRoamingAuthenticator(false);

        authenticatorInfo.setTcDisplay(metadataStatement.getTcDisplay());
        authenticatorInfo.setContentType(metadataStatement.getTcDisplayContentType());
        authenticatorInfo.setTcPngs(gson.toJson(metadataStatement.getTcDisplayPNGCharacteristics()));

        authenticatorInfo.setTitle("KICA Finger Authenticator");
        authenticatorInfo.setDescription("KICA Finger Authenticator for RSASSA_PSS_SHA256_DER");

        authenticatorInfo.setIcon(metadataStatement.getIcon());

        // A local that shares the class's name; the index read and the two writes below go through
        // this instance, inside the transaction opened above.
        ASMDBHelper ASMDBHelper = com.ellazo.android.exp.fido.asm.db.ASMDBHelper.getInstance(context);
        // The record gets the current index and the stored next index becomes one higher. For
        // example, index 3 is given to this authenticator and 4 is saved. The short cast wraps
        // 32767 + 1 to -32768.
        short asmAuthIndex = ASMDBHelper.getAuthIndex(); // 인증기 고유식별번호
        authenticatorInfo.setAuthenticatorIndex(asmAuthIndex);

        // Evaluation short-circuits: if the insert fails, updateNextAuthIndex is not called and
        // the stored next index is left as it was.
        if (!ASMDBHelper.insertASMAuthenticator(authenticatorInfo) || !ASMDBHelper.updateNextAuthIndex((short)(asmAuthIndex + 1))) {
            isSuccess = false;
        }
        if(isSuccess != true){
            authDBHelper.endTransaction();
            asmDBHelper.endTransaction();
            return false;
        }

        // authIndex is narrowed to a byte, so only its low 8 bits are passed. For example, 300
        // becomes 44 and 200 becomes -56.
        if(!authDBHelper.updateAuthenticatorIndex(metadataStatement.getAaid().getBytes(), (byte)authIndex))
        {
            authDBHelper.endTransaction();
            asmDBHelper.endTransaction();
            return false;
        }

        // Reached only after all three writes succeed. Each transaction is marked successful and
        // then ended, the authenticator database first.
        authDBHelper.setTransactionSuccessful();
        asmDBHelper.setTransactionSuccessful();
        authDBHelper.endTransaction();
        asmDBHelper.endTransaction();
        return true;
    }
    /**
     * Deletes the fixed AAID from the authenticator database, then from the ASM database, inside
     * two transactions opened together. If either delete reports failure, it returns false and
     * ends both transactions unmarked. The ASM delete is not attempted when the first delete
     * fails. The keystore entry is removed only after both transactions are ended as successful.
     */
    public static boolean unregisterAuthenticator(Context context) throws AuthException {
        // DB에서 인증기 등록 해지
        AuthDBHelper authDBHelper = AuthDBHelper.getInstance(context);
        ASMDBHelper asmDBHelper = ASMDBHelper.getInstance(context);

        authDBHelper.beginTransaction();
        asmDBHelper.beginTransaction();

        // The same AAID as in registerAuthenticator; it is passed as default-charset bytes to the
        // authenticator database and as a string to the ASM database.
        String aaid = "0100#0010";
        byte[] AAID = aaid.getBytes();

        if (AuthDBHelper.getInstance(context).deleteAuthenticator(AAID) != true) {
            AsmLogger.log("KICA_ASM", "인증장치 DB 삭제가 실패함");

            authDBHelper.endTransaction();
            asmDBHelper.endTransaction();
            return false;
        }
        else if (ASMDBHelper.getInstance(context).deleteAuthenticator(aaid) != true) {
            AsmLogger.log("KICA_ASM", "ASM 인증장치 DB 삭제가 실패함");

            authDBHelper.endTransaction();
            asmDBHelper.endTransaction();
            return false;
        }
        else {
            // Both transactions are marked successful and ended before the keystore is touched, so
            // a keystore failure cannot undo the database deletions.
            authDBHelper.setTransactionSuccessful();
            asmDBHelper.setTransactionSuccessful();
            authDBHelper.endTransaction();
            asmDBHelper.endTransaction();

            // Keystore에서 삭제
            if(KeyStoreHelper.isKeyChainSupported()) {
                try {
                    KeyStoreHelper.deleteKeyPair(aaid);
                } catch (AuthException ex) {
                    ex.printStackTrace();
                }
            }

            return true;
        }

    }
}
