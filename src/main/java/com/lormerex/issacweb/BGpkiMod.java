/*
 * Lists, stores and removes certificate and key files kept under a GPKI folder on Android external
 * storage. getCertList finds _sig.cer and _env.cer files under CLASS1 or CLASS2 paths through
 * BGFileList and turns each into a CertData using one shared Certificate parser. saveCert_onBuf
 * reads the subject's ou and cn, the issuer's ou and the key usage to choose a class folder and a
 * file name, then writes the certificate and the decoded key bytes there. delCert removes a
 * record's certificate and the .key file with the same base name, and status comes back as int
 * codes with 0 for success.
 */
package com.lormerex.issacweb;

import android.os.Environment;
import android.util.Log;

import com.lormerex.issacweb.cert.Certificate;
import com.lormerex.issacweb.key.PrivateKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class BGpkiMod {

    /**
     * These are the status codes the public methods return: 0 means success and every other value
     * means failure.
     */
    private final int IW_SUCCESS = 0x0000;
    private final int IW_ERR_UNKOWN = -1;
    private final int IW_ERR_INVALID_CERTIFICATE = 3000;
    private final int IW_ERR_INVALID_INPUT = 3002;
    private final int IW_ERR_SDCARD_UNMOUNTED = 3035;
    private String TAG = "IWAndroid";

    BGFileList bgf;


    Certificate cert = new Certificate();
    PrivateKey prvKey = new PrivateKey();
    Util penta_util = new Util();


    int result = 0;

    public BGpkiMod() {
    }

    private String getExternalRootDir() {
        String extRootDir = null;
        boolean extRootDirAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (extRootDirAvailable == true)
            extRootDir = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            extRootDir = "unmounted";

        return extRootDir;
    }

    /**
     * Paths are compared in canonical form with a trailing separator, so .. segments cannot pass
     * as inside; an IOException counts as outside.
     */
    private boolean isInsideDir(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Splits sname on the regex spt and returns the rest of the first part that begins with
     * sindex, or an empty string if no part does. Matching is case-sensitive and spaces are kept:
     * cn=abc,ou=people with ou= and , gives people, but cn=abc, ou=people gives an empty string
     * because that part starts with a space.
     */
    public String String_split(String sname, String sindex, String spt) {
        String parts[] = sname.split(spt);
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].indexOf(sindex) == 0) {
                return parts[i].substring(sindex.length()); // CN=을 포함하지 않고 값만 뽑음
            }
        }
        return "";
    }


    public int delCert(CertData data) {
        int result = IW_SUCCESS;

        if (data == null) {
            result = IW_ERR_INVALID_CERTIFICATE;
            return result;
        }

        // Unlike BGNpkiMod.delCert, this deletes by certificate path rather than by key path, and
        // it removes files only, not folders.
        String rootDir = data.getCertPath();
        if (rootDir == null) {
            result = IW_ERR_INVALID_CERTIFICATE;
            return result;
        }

        File delCer = new File(rootDir);
        if (delCer.exists()) {
            delCer.delete();
        }
        // Only a path that ends in lowercase .cer yields a key path, made by replacing the last
        // four characters, so .../abc_sig.cer becomes .../abc_sig.key. The delete results are
        // ignored, and IW_SUCCESS comes back even when neither file existed.
        if (rootDir.endsWith(".cer")) {
            File delKey = new File(rootDir.substring(0, rootDir.length() - 4) + ".key");
            if (delKey.exists()) {
                delKey.delete();
            }
        }

        return result;
    }


    public List<CertData> getCertList(List<CertData> certData) {
        bgf = new BGFileList();
        Vector<String> strFileList = new Vector<String>();
        String rootDir = getExternalRootDir();

        if (rootDir.equals("unmounted")) return certData;
        rootDir += "/GPKI";

        File list = new File(rootDir);
        if (!list.isDirectory()) return certData;

        // setgpkiFile keeps only certificate files under a CLASS1 or CLASS2 path, and the fresh
        // BGFileList keeps earlier results out of this list.
        bgf.setgpkiFile(rootDir);
        strFileList = bgf.getList();

        if (cert.getCert() == null) {
            cert.certCreate();
        }

        for (int i = 0; i < strFileList.size(); i++) {
            CertData data = new CertData();
            String cert_path = strFileList.get(i);
            // The key path is the first key-like file in the certificate's folder in listFiles
            // order, not one derived from this certificate's name, and it can be null.
            String p_key_path = bgf.getPrivateKeyPath(cert_path);

            // A read failure is only logged, and the record is still added using whatever
            // certGetInfo returns afterward.
            if ((result = cert.readCertFile(cert_path)) != 0) {
                Log.e(TAG, "[readCertFile] Error (" + result + ")");
            }
            String policy = cert.certGetInfo(9); //policy
            String constraints = cert.certGetInfo(8); //basic_constraints
            String algorithm = cert.certGetInfo(7); //algorithm
            String usage = cert.certGetInfo(6); //usage
            String cert_serial = cert.certGetInfo(5); //cert_serial
            String expire_date = cert.certGetInfo(4); //expire_date
            String issue_date = cert.certGetInfo(3); //issue_date
            String issuer_name = cert.certGetInfo(2); //issuer_name
            String subject_name = cert.certGetInfo(1); // subject_name

            data.setPolicy(policy); //policy
            data.setConstraints(constraints); //basic_constraints
            data.setAlgorithm(algorithm); //algorithm
            data.setUsage(usage); //usage
            data.setCertPath(cert_path); //cert_path
            data.setKeyPath(p_key_path); //key_path
            data.setCert_serial(cert_serial); //cert_serial
            data.setExpire_date(expire_date); //expire_date
            data.setIssue_date(issue_date); //issue_date
            data.setIssuer_name(issuer_name); //issuer_name
            data.setSubject_name(subject_name); //subject_name

            certData.add(data);
        }

        return certData;
    }


    /**
     * Saves a certificate and its key under GPKI/certificate/class1 or class2 after rejecting a
     * missing certificate or key with IW_ERR_INVALID_INPUT.
     */
    public int saveCert_onBuf(Certificate sign_cert, PrivateKey p_key) {
        int ret = 0;

        // 잘못된 인증서_경우
        if (sign_cert.getCert() == null) {
            Log.e("saveCert", "certificate is null!!");
            ret = IW_ERR_INVALID_INPUT;
            return ret;
        }

        // 잘못된 사설키_경우
        if (p_key.getPrvKey() == null) {
            Log.e("saveCert", "private key is null!!");
            ret = IW_ERR_INVALID_INPUT;
            return ret;
        }

        // The subject is split on commas; sOu and sCn are empty when no part starts exactly with
        // lowercase ou= or cn=.
        String rP_item = sign_cert.certGetInfo(1);
        String sOu = String_split(rP_item, "ou=", ",");
        String sCn = String_split(rP_item, "cn=", ",");

        String cert_issuer_name = sign_cert.certGetInfo(2);
        String ou_statement_cn = String_split(cert_issuer_name, "ou=", ",");

        String key_usage = sign_cert.certGetInfo(6);

        // SDCard가 장착된 경우에만 파일 저장을 허용한다.
        String rootDir = getExternalRootDir();
        if (rootDir.equals("unmounted")) {
            ret = IW_ERR_SDCARD_UNMOUNTED;
            return ret;
        }
        rootDir += "/GPKI/certificate";

        // Only an issuer ou of GPKI, in any case, is accepted. A subject ou of PEOPLE picks class2
        // and GROUP OF SERVER picks class1, and anything else fails before any folder is created.
        if (ou_statement_cn.toUpperCase().equals("GPKI")) {
            if (sOu.toUpperCase().equals("PEOPLE")) {
                rootDir += "/class2";
            } else if (sOu.toUpperCase().equals("GROUP OF SERVER")) {
                rootDir += "/class1";
            } else {
                ret = IW_ERR_INVALID_CERTIFICATE;
                return ret;
            }
        } else {
            ret = IW_ERR_INVALID_CERTIFICATE;
            return ret;
        }

        File unit = new File(rootDir);
        // Both name forms are checked against the class folder, and if either one fails the
        // certificate is rejected; for example, a cn of ../x makes the plain form resolve outside
        // the folder.
        if (!isInsideDir(unit, new File(rootDir + "/" + sCn + "_sig" + ".cer"))
                || !isInsideDir(unit, new File(rootDir + "/SVR" + sCn + "_sig" + ".cer"))) {
            ret = IW_ERR_INVALID_CERTIFICATE;
            return ret;
        }
        if (!unit.isDirectory())
            unit.mkdirs();

        String sFullpath1 = null;
        String sFullpath2 = null;

        // The uppercased key usage must match exactly. PEOPLE accepts DIGITALSIGNATURE for _sig
        // and KEYENCIPHERMENT for _env, and GROUP OF SERVER also accepts DIGITALSIGNATURE |
        // NONREPUDIATION for _sig and adds an SVR prefix.
        if (ou_statement_cn.toUpperCase().equals("GPKI")) {
            if (sOu.toUpperCase().equals("PEOPLE")) {
                if (key_usage.toUpperCase().equals("DIGITALSIGNATURE")) {
                    sFullpath1 = rootDir + "/" + sCn + "_sig" + ".cer";
                    if ((result = sign_cert.writeCertFile(sFullpath1)) != 0) {
                        return result;
                    }
                } else if (key_usage.toUpperCase().equals("KEYENCIPHERMENT")) {
                    sFullpath2 = rootDir + "/" + sCn + "_env" + ".cer";
                    if ((result = sign_cert.writeCertFile(sFullpath2)) != 0) {
                        return result;
                    }
                } else {
                    ret = IW_ERR_INVALID_CERTIFICATE;
                    return ret;
                }
            } else if (sOu.toUpperCase().equals("GROUP OF SERVER")) {
                if (key_usage.toUpperCase().equals("DIGITALSIGNATURE")
                        || key_usage.toUpperCase().equals("DIGITALSIGNATURE | NONREPUDIATION")) {
                    sFullpath1 = rootDir + "/SVR" + sCn + "_sig" + ".cer";
                    if ((result = sign_cert.writeCertFile(sFullpath1)) != 0) {
                        return result;
                    }
                } else if (key_usage.toUpperCase().equals("KEYENCIPHERMENT")) {
                    sFullpath2 = rootDir + "/SVR" + sCn + "_env" + ".cer";
                    if ((result = sign_cert.writeCertFile(sFullpath2)) != 0) {
                        return result;
                    }
                } else {
                    ret = IW_ERR_INVALID_CERTIFICATE;
                    return ret;
                }
            } else {
                ret = IW_ERR_INVALID_CERTIFICATE;
                return ret;
            }
        }

        // Private Key 파일 생성
        File p_key_file = null;

        // The key file is chosen by the same rules as the certificate, so class2/abc_sig.cer pairs
        // with class2/abc_sig.key, which is the pairing delCert depends on. p_key_file is never
        // null here, because every other combination has already returned above.
        if (sOu.toUpperCase().equals("PEOPLE")) {
            if (key_usage.toUpperCase().equals("DIGITALSIGNATURE")) {
                p_key_file = new File(rootDir + "/" + sCn + "_sig" + ".key");
            } else if (key_usage.toUpperCase().equals("KEYENCIPHERMENT")) {
                p_key_file = new File(rootDir + "/" + sCn + "_env" + ".key");
            }
        } else if (sOu.toUpperCase().equals("GROUP OF SERVER")) {
            if (key_usage.toUpperCase().equals("DIGITALSIGNATURE")
                    || key_usage.toUpperCase().equals("DIGITALSIGNATURE | NONREPUDIATION")) {
                p_key_file = new File(rootDir + "/SVR" + sCn + "_sig" + ".key");
            } else if (key_usage.toUpperCase().equals("KEYENCIPHERMENT")) {
                p_key_file = new File(rootDir + "/SVR" + sCn + "_env" + ".key");
            }
        }

        FileOutputStream fos;
        try {
            // Writes the base64-decoded key bytes, creating or truncating the file; an IOException
            // returns IW_ERR_UNKOWN with the certificate already on disk.
            fos = new FileOutputStream(p_key_file);
            fos.write(Util.base64Decode(p_key.getReadablePrvKey()));
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return IW_ERR_UNKOWN;
        }

        return IW_SUCCESS;
    }
}
