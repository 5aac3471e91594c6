/*
 * Lists, stores and removes certificate and private-key files kept under an NPKI folder on Android
 * external storage. getCertList finds USER certificate files through BGFileList, reads each one
 * with a single shared Certificate instance and copies its info fields into CertData records.
 * saveCert and saveCert_onBuf build a folder from the issuer and subject names and write
 * SignCert.der and SignPri.key into it, and delCert removes the folder that holds a record's key.
 * Status comes back as int codes with 0 for success, and the instance field result holds the last
 * status from the read and write calls.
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

public class BGNpkiMod {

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


    /**
     * This parser is created lazily in getCertList and reused for every file read there.
     */
    Certificate cert = new Certificate();
    PrivateKey prvKey = new PrivateKey();
    Util penta_util = new Util();


    /**
     * getCertList and both save methods write this field; the save methods return it when a write
     * call reports a nonzero status.
     */
    int result = 0;

    public BGNpkiMod() {
    }

    /**
     * Returns the absolute external storage root only while the storage state is MEDIA_MOUNTED.
     * Otherwise it returns the string unmounted, which callers compare against instead of checking
     * for null.
     */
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
     * Both paths are made canonical so that .. segments and symlinks are resolved before the
     * prefix check. Appending the separator stops /x/USER2 from counting as inside /x/USER, and
     * any IOException counts as outside.
     */
    private boolean isInsideDir(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath() + File.separator;
            return target.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    public int delCert(CertData data) {
        int result = IW_SUCCESS;

        if (data == null) {
            result = IW_ERR_INVALID_CERTIFICATE;
            return result;
        }

        String rootDir = data.getKeyPath();
        // A null key path, possible from getPrivateKeyPath, is rejected here.
        if (rootDir == null) {
            result = IW_ERR_INVALID_CERTIFICATE;
            return result;
        }
        // The folder handed to deleteDir is the key file's parent, so
        // /sdcard/NPKI/X/USER/cn=a/SignPri.key gives /sdcard/NPKI/X/USER/cn=a. A key path with no
        // slash makes substring(0, -1) throw.
        int point = rootDir.lastIndexOf("/");
        rootDir = rootDir.substring(0, point);

        File deldir = new File(rootDir);
        if (deldir.exists()) {
            penta_util.deleteDir(rootDir);
        }

        return result;
    }


    public List<CertData> getCertList(List<CertData> certData) {
        // A new BGFileList on each call keeps paths from earlier calls out of this result.
        bgf = new BGFileList();
        Vector<String> strFileList = new Vector<String>();
        String rootDir = getExternalRootDir();

        // Every exit returns the caller's own list, unchanged when storage is unmounted or no NPKI
        // folder exists, and extended with new records otherwise.
        if (rootDir.equals("unmounted")) return certData;
        rootDir += "/NPKI";

        File list = new File(rootDir);
        if (!list.isDirectory()) return certData;

        bgf.setFile(rootDir);
        strFileList = bgf.getList();

        // certCreate runs only while getCert returns null, so one parser serves all later calls on
        // this instance.
        if (cert.getCert() == null) {
            cert.certCreate();
        }

        for (int i = 0; i < strFileList.size(); i++) {
            CertData data = new CertData();
            String cert_path = strFileList.get(i);
            String p_key_path = bgf.getPrivateKeyPath(cert_path);

            // A read failure is only logged, and the record is still built and added using
            // whatever certGetInfo returns after the failed read.
            if ((result = cert.readCertFile(cert_path)) != 0) {
                Log.e(TAG, "[readCertFile] Error (" + result + ")");
            }
            // Info indexes 9 down to 1 are copied into the matching CertData fields. The key path
            // comes from BGFileList and is null when no key file sits beside the certificate.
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
     * Rejects a missing certificate or key with IW_ERR_INVALID_INPUT, builds the target folder and
     * writes SignCert.der, then writes SignPri.key by passing passwd to writePrvkeyFile.
     */
    public int saveCert(Certificate sign_cert, PrivateKey p_key, String passwd) {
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

        String issuer_name = sign_cert.certGetInfo(2);

        // SDCard가 장착된 경우에만 파일 저장을 허용한다.
        String rootDir = getExternalRootDir();
        if (rootDir.equals("unmounted")) {
            ret = IW_ERR_SDCARD_UNMOUNTED;
            return ret;
        }
        rootDir += "/NPKI";

        // The uppercased issuer name picks the issuer folder by the first of five keywords it
        // contains, tested in this order, so an issuer that contains both the first and the fourth
        // keyword goes to the first one's folder. If no keyword matches, the method returns
        // IW_ERR_INVALID_CERTIFICATE before anything is written.
        if (issuer_name.toUpperCase().indexOf("YESSIGN") > -1) {
            rootDir += "/yessign";
        } else if (issuer_name.toUpperCase().indexOf("TRADESIGN") > -1) {
            rootDir += "/TradeSign";
        } else if (issuer_name.toUpperCase().indexOf("SIGNKOREA") > -1) {
            rootDir += "/SignKorea";
        } else if (issuer_name.toUpperCase().indexOf("CROSSCERT") > -1) {
            rootDir += "/CrossCert";
        } else if (issuer_name.toUpperCase().indexOf("KICA") > -1) {
            rootDir += "/KICA";
        } else {
            ret = IW_ERR_INVALID_CERTIFICATE;
            return ret;
        }

        rootDir += "/USER";
        File userDir = new File(rootDir);
        // The subject name is used unchanged as a folder under USER, for example
        // .../USER/cn=abc,ou=x. The isInsideDir check rejects any subject whose canonical path
        // would resolve outside USER, such as one containing ../.
        String dirName = sign_cert.certGetInfo(1/* NID_SUBJECT_NAME 주체 정보 */);
        rootDir += "/" + dirName;
        if (!isInsideDir(userDir, new File(rootDir + "/" + "SignCert.der"))) {
            ret = IW_ERR_INVALID_CERTIFICATE;
            return ret;
        }
        File unit = new File(rootDir);
        if (!unit.isDirectory()) {
            // mkdirs also creates any missing NPKI, issuer and USER folders above the subject
            // folder.
            unit.mkdirs();
        }

        // Certificate 파일 생성
        if ((result = sign_cert.writeCertFile(rootDir + "/" + "SignCert.der")) != 0) {
            return result;
        }

        // Private Key 파일 생성
        if ((result = p_key.writePrvkeyFile(rootDir + "/" + "SignPri.key", passwd)) != 0) {
            return result;
        }
        return IW_SUCCESS;
    }

    /**
     * Uses the same checks and folder layout as saveCert, but the key file gets the raw bytes from
     * base64-decoding getReadablePrvKey, and no password is involved.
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

        String issuer_name = sign_cert.certGetInfo(2);

        // SDCard가 장착된 경우에만 파일 저장을 허용한다.
        String rootDir = getExternalRootDir();
        if (rootDir.equals("unmounted")) {
            ret = IW_ERR_SDCARD_UNMOUNTED;
            return ret;
        }
        rootDir += "/NPKI";

        if (issuer_name.toUpperCase().indexOf("YESSIGN") > -1) {
            rootDir += "/yessign";
        } else if (issuer_name.toUpperCase().indexOf("TRADESIGN") > -1) {
            rootDir += "/TradeSign";
        } else if (issuer_name.toUpperCase().indexOf("SIGNKOREA") > -1) {
            rootDir += "/SignKorea";
        } else if (issuer_name.toUpperCase().indexOf("CROSSCERT") > -1) {
            rootDir += "/CrossCert";
        } else if (issuer_name.toUpperCase().indexOf("KICA") > -1) {
            rootDir += "/KICA";
        } else {
            ret = IW_ERR_INVALID_CERTIFICATE;
            return ret;
        }

        rootDir += "/USER";
        File userDir = new File(rootDir);
        String dirName = sign_cert.certGetInfo(1/* NID_SUBJECT_NAME 주체 정보 */);
        rootDir += "/" + dirName;
        if (!isInsideDir(userDir, new File(rootDir + "/" + "SignCert.der"))) {
            ret = IW_ERR_INVALID_CERTIFICATE;
            return ret;
        }
        File unit = new File(rootDir);
        if (!unit.isDirectory()) {
            unit.mkdirs();
        }

        // Certificate 파일 생성
        if ((result = sign_cert.writeCertFile(rootDir + "/" + "SignCert.der")) != 0) {
            return result;
        }

        // Private Key 파일 생성
        File p_key_file = new File(rootDir + "/" + "SignPri.key");
        FileOutputStream fos;
        try {
            // FileOutputStream creates or truncates SignPri.key, and any IOException returns
            // IW_ERR_UNKOWN after the certificate has already been written.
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
