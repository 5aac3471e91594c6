/*
 * Finds certificate files under the app's data directory and external storage, builds
 * KSCertificate objects from them, and filters lists of them by expiry, issuer CN, issuer DN or
 * policy OID. Public getters choose one or more storage roots. Most of them first call
 * ensureDirectoryTree to create the expected folder layout. They then hand each root to a folder
 * loader that lists files, reads bytes with KSUtil.readFile and keeps the certificates it can
 * build. Paths are assembled from text returned by KSX501Name.decodeString and
 * KSAddress.decodeString, and the class holds no state between calls, so each call rescans the
 * disk.
 */
package com.selvetra.ks;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 인증서를 읽어들이는 데이터에 적용되는 필터 API이다.
 */

public final class KSCertificateLoader
        implements KSCertificateDirectory {

    /**
     * Loads through loadGpkiCertificates from the single directory that getAbsolutePath resolves
     * for its decoded location marker; an IOException from the scan passes to the caller.
     */
    private static Iterable collectCertificatesFromRoot(Context context) throws IOException {

        String srcDir = getAbsolutePath(KSX501Name.decodeString(""), context);
        return loadGpkiCertificates(context, new String[] { srcDir });

    }

    /**
     * Walks a folder tree depth first and returns the certificates of valid format it can build.
     * It returns null, not an empty list, when the folder can't be listed or has no entries, so
     * callers must check for null. A read failure surfaces as IOException and stops the whole
     * walk.
     */
    private static List collectCertificatesRecursively(String path) throws IOException {
        String[] fileList = (new File(path)).list();
        if (fileList == null) {
            return null;
        }
        if (fileList.length == 0) {
            return null;
        }

        List result = new ArrayList();
        for (String file: fileList) {
            // A subfolder is scanned recursively before the same entry is tested as a file below,
            // so a folder whose name contains the marker text still reaches the file checks.
            if ((new File(path + KSAddress.decodeString("") + file)).isDirectory()) {
                List childCerts =
                        collectCertificatesRecursively(path + KSX501Name.decodeString("") + file);
                if (childCerts != null) {
                    // Children already passed the validity check inside the recursive call, so
                    // checking again keeps the same set.
                    for (KSCertificate cert: (List<KSCertificate>) childCerts) {
                        if (cert.isValidFormat()) {
                            result.add(cert);
                        }
                    }
                }
            }

            // Only entry names containing the first marker text are treated as certificate
            // candidates; all others are skipped here.
            if (!file.contains(KSAddress.decodeString(""))) {
                continue;
            }

            // The parent name of the joined entry path is compared with each of the eight
            // subfolder names. A match, or a name containing the second marker text, skips the
            // entry, so files whose folder name equals one of those names are left out.
            String currentDir = (new File(path + KSX501Name.decodeString("") + file)).getParentFile().getName();
            boolean isSpecialDir = false;
            for (String dirName : getSubfolderNames()) {
                isSpecialDir |= currentDir.equals(dirName);
            }
            if (isSpecialDir || file.contains(KSAddress.decodeString(""))) {
                continue;
            }

            // A null read result skips the entry; the certificate records path plus decoded text
            // as its location.
            byte[] data = KSUtil.readFile(path + KSX501Name.decodeString("") + file);
            if (data != null) {
                KSCertificate cert =
                        new KSCertificate(data, path + KSAddress.decodeString(""));
                if (cert.isValidFormat()) {
                    result.add(cert);
                }
            }
        }

        return result;
    }

    /**
     * Returns a new list of the certificates for which isExpired is false, in input order. For
     * example, three inputs with the second expired give a two-element list of the first and
     * third. Every element must be a KSCertificate or the cast fails.
     */
    public static Iterable FilterByExpiredTime(Iterable certificates) {

        ArrayList trustedCertList = new ArrayList();
        Iterator it = certificates.iterator();
        while (it.hasNext()) {

            KSCertificate currentCert = (KSCertificate) it.next();
            if (!currentCert.isExpired()) trustedCertList.add(currentCert);

        }
        return trustedCertList;
    }

    /**
     * Vector counterpart with the same rule and order; the result is always a new Vector, never
     * the input.
     */
    public static Vector FilterByExpiredTime(Vector certificateVector) {

        Vector filteredVector = new Vector();
        for (int i = 0; i < certificateVector.size(); i++) {
            if (!((KSCertificate) certificateVector.get(i)).isExpired())
                filteredVector.add(certificateVector.get(i));

        }

        return filteredVector;
    }

    /**
     * Returns null when the file built from rootPath and decoded text doesn't exist, or when the
     * constructor throws KSException; both failures are only printed. If reading fails, certData
     * stays null and is still handed to the constructor, and the empty string is passed as the key
     * path.
     */
    private static KSCertificate loadCertificateFile(String rootPath) {

        KSCertificate certificate = null;
        String certFilePath = rootPath + KSX501Name.decodeString("");

        if ((new File(certFilePath)).exists()) {

            byte[] certData = null;
            try {
                certData = KSUtil.readFile(certFilePath);
            } catch (IOException e2) {
                e2.printStackTrace();
            }
            try {

                certificate = new KSCertificate(certData, rootPath, certFilePath, "");
            } catch (KSException e1) {
                e1.printStackTrace();
            }
        }

        return certificate;
    }

    /**
     * Creates the folder layout under src, lists one folder beneath it, and gathers certificates
     * from each entry after getUserPathFromOrgPath resolves it. A failure on one entry is caught
     * inside the loop, so only that entry is dropped and the rest are still scanned. A folder that
     * can't be listed yields an empty Vector.
     */
    private static Vector loadCertificatesFromDirectory(String src, Context context) {

        Vector certificates = new Vector();
        Vector subDirectory = new Vector();

        // Runs before listing so the folder exists on first use; a fresh root then gives an empty
        // result instead of failing.
        ensureDirectoryTree(src, context);
        String dirName = src + KSX501Name.decodeString("") + "";

        String[] fileList = (new File(dirName)).list();

        if (fileList != null) {

            for (int i = 0; i < fileList.length; i++) {

                try {

                    Vector certsInDir = loadCertificateFilesIn(getUserPathFromOrgPath(dirName + KSAddress.decodeString("")
                            + fileList[i]));

                    for (int k = 0; k < certsInDir.size(); k++) {
                        certificates.addElement(certsInDir.elementAt(k));
                    }

                } catch (Exception e) {
                    subDirectory = new Vector();
                }

            }
        }

        return certificates;
    }

    /**
     * Creates the folder layout under whichever root getDefaultStorageRoot picks at this moment.
     */
    private static void prepareStorageDirectories(Context context) {
        ensureDirectoryTree(getDefaultStorageRoot(context), context);
    }

    /**
     * Copies certificates into a new Vector in iteration order. A null argument gives an empty
     * Vector instead of an exception, and any element that isn't a KSCertificate raises
     * ClassCastException.
     */
    public static Vector IterableToVector(Iterable certListIterable) {

        Vector certList = new Vector();
        if (certListIterable == null) {
            return certList;
        }
        Iterator iterator = certListIterable.iterator();

        while (iterator.hasNext()) {
            KSCertificate certificate = (KSCertificate) iterator.next();
            certList.add(certificate);
        }

        return certList;
    }

    /**
     * Scans the directory that getAbsolutePath picks for this decoded location through
     * loadCertificatesFromPaths, which passes the empty suffix.
     */
    private static Iterable loadCertificatesFromAppRoot(Context context) throws IOException {
        return loadCertificatesFromPaths(context, new String[] { getAbsolutePath(KSX501Name.decodeString(""), context) });
    }

    /**
     * Treats each entry of location as a certificate folder. It builds a certificate path, derives
     * a data path and a key path from it by appending decoded text, reads the data path and builds
     * a KSCertificate. Returns null for a null location and an empty Vector when location is
     * missing or not a folder. Throws when the listing is null. Any failure for one entry is
     * swallowed, so that entry is simply omitted.
     */
    private static Vector loadCertificateFilesIn(String location) throws Exception {

        if (location == null) return null;

        File dir = new File(location);
        Vector certificateVector = new Vector();

        if ((!dir.exists()) || (!dir.isDirectory())) return certificateVector;

        String[] fileList = dir.list();

        // list() returns null on an I/O error even though the folder was just seen to exist;
        // throwing here lets loadCertificatesFromDirectory drop this entry.
        if (fileList == null) {

            throw new Exception();
        }

        for (String file: fileList) {

            String derFile = null;
            String keyFile = null;
            String certFile = null;
            byte[] keyBytes = null;

            try {
                certFile = location + KSAddress.decodeString("") + file;
                derFile = certFile + KSX501Name.decodeString("");
                keyFile = certFile + KSAddress.decodeString("");
                keyBytes = KSUtil.readFile(derFile);
                KSCertificate userCert = new KSCertificate(keyBytes, certFile, derFile, keyFile);
                certificateVector.addElement(userCert);

            } catch (Exception e1) {
            }
        }

        return certificateVector;
    }

    /**
     * Same as loadCertificatesFromAppRoot but with the other decoded location marker, which
     * getAbsolutePath uses to choose between the app data directory and external storage.
     */
    private static Iterable loadCertificatesFromDefaultRoot(Context context) throws IOException {
        return loadCertificatesFromPaths(context, new String[] { getAbsolutePath(KSAddress.decodeString(""), context) });
    }

    /**
     * rootPath is appended to the resolved base as is, with no separator inserted, then scanned
     * through loadGpkiCertificates.
     */
    private static Iterable loadCertificatesFromPath(Context context, String rootPath) throws IOException {

        String baseDir = getAbsolutePath(KSX501Name.decodeString(""), context);
        String targetDir = baseDir + rootPath;
        return loadGpkiCertificates(context, new String[] { targetDir });

    }

    private static Iterable loadCertificatesFromPaths(Context context, String[] rootDirs) throws IOException {
        return loadCertificatesFromPathsWithSuffix(context, rootDirs, "");
    }

    /**
     * For each root, creates the folder layout and then collects certificates according to filter;
     * the text of filter is also placed in the middle of every scanned path. Only certificates
     * whose isValidFormat is true are returned, in root order and then subfolder order.
     * IOException from collectCertificatesRecursively reaches the caller.
     */
    private static Iterable loadCertificatesFromPathsWithSuffix(Context context, String[] rootDirs, String filter)
        throws IOException {
        List result = new ArrayList();

        // 루트 디렉터리 하위 폴더들의 인증서를 로드
        if (filter == "") {
            // Each root is paired with each of the eight subfolder names, so one root leads to
            // eight recursive scans; null results from missing or empty folders are skipped.
            for (String root: rootDirs) {

                ensureDirectoryTree(root, context);

                for (String subDir: getSubfolderNames()) {
                    List certs = collectCertificatesRecursively(root + KSAddress.decodeString("") + filter +
                            KSX501Name.decodeString("") + subDir + KSAddress.decodeString(""));

                    if (certs != null) {
                        for (KSCertificate cert: (List<KSCertificate>) certs) {
                            if (cert.isValidFormat()) {
                                result.add(cert);
                            }
                        }
                    }
                }
            }
        }
        // 루트 디렉터리 하위 폴더의 인증서를 로드
        else if (filter == "") {
            // Loads two fixed folders per root with loadCertificatesFromFolder. An exception from
            // either ends the work for that root, keeps what was already added, and moves on to
            // the next root.
            for (String root: rootDirs) {
                ensureDirectoryTree(root, context);

                Vector certHardMatCA = null;
                Vector certHardMatUser = null;

                try {
                    certHardMatCA = loadCertificatesFromFolder(root + KSX501Name.decodeString("")
                            + filter + KSAddress.decodeString("")
                            + "" + KSX501Name.decodeString("")
                            + "");

                    if (certHardMatCA != null) {
                        for (KSCertificate cert: (List<KSCertificate>) certHardMatCA) {
                            if (cert.isValidFormat()) {
                                result.add(cert);
                            }
                        }
                    }

                    certHardMatUser = loadCertificatesFromFolder(root + KSAddress.decodeString("")
                            + filter + KSX501Name.decodeString("")
                            + "" + KSAddress.decodeString("")
                            + "");
                    if (certHardMatCA != null) {
                        for (KSCertificate cert: (List<KSCertificate>) certHardMatUser) {
                            if (cert.isValidFormat()) {
                                result.add(cert);
                            }
                        }
                    }
                } catch (Exception e) {
                    certHardMatCA = new Vector();
                    certHardMatUser = new Vector();
                }
            }
        }
        return result;
    }

    /**
     * Puts the KSAddress text before each segment unless the text built so far already ends with
     * the KSX501Name text; with no segments the result is the empty string.
     */
    private static String joinPaths(String... segments) {
        String full = "";
        for (String segment: segments) {
            if (!full.endsWith(KSX501Name.decodeString(""))) {
                full = full + KSAddress.decodeString("");
            }
            full = full + segment;
        }

        return full;
    }

    /**
     * Reads every entry of location whose name contains the marker text as a certificate file. The
     * key path is the certificate path with each occurrence of one decoded text replaced by
     * another, across the whole path including its folder part. A missing location gives an empty
     * Vector, a null listing throws, and an entry that fails to read or parse is omitted.
     */
    private static Vector loadCertificatesFromFolder(String location) throws Exception {
        File root = new File(location);
        Vector certs = new Vector();
        if ((!root.exists())) {
            return certs;
        }
        String[] result = root.list();
        if (result == null) {
            throw new Exception();
        }
        for (int i = 0; i < result.length; i++) {
            if (result[i].indexOf(KSAddress.decodeString("")) == -1) {
                continue;
            }
            String certFile = location + KSX501Name.decodeString("") + result[i];
            String keyFile = certFile.replace(KSAddress.decodeString(""), KSX501Name.decodeString(""));
            try {
                byte[] keyBytes = KSUtil.readFile(certFile);
                KSCertificate userCert = new KSCertificate(keyBytes, location, certFile, keyFile);
                certs.addElement(userCert);
            } catch (Exception exception) {
            }
        }

        return certs;
    }

    /**
     * Creates the folder layout under rootPath, then looks in two numbered folders below a fixed
     * prefix. Folders that don't exist are passed over, and an exception while loading one drops
     * only that folder, so the other can still contribute.
     */
    private static Vector loadCertificatesFromNumberedFolders(String rootPath, Context context) {

        Vector cAcertificates = new Vector();
        Vector subDirectory = new Vector();

        ensureDirectoryTree(rootPath, context);

        // The bounds give exactly j = 1 and j = 2, the suffixes appended through Integer.toString.
        for (int j = 1; j <= 2; j++) {

            String path = rootPath + KSAddress.decodeString("") + ""
                    + KSX501Name.decodeString("") + ""
                    + KSAddress.decodeString("") + Integer.toString(j);

            if (((new File(path)).exists())) {

                try {

                    Vector certsInDir = loadCertificatesFromFolder(path);

                    for (int k = 0; k < certsInDir.size(); k++) {
                        cAcertificates.addElement(certsInDir.elementAt(k));
                    }
                } catch (Exception e) {
                    subDirectory = new Vector();
                }
            }
        }

        return cAcertificates;
    }

    /**
     * Compares the current external storage state with a decoded state name; the state is read on
     * every call, so the result can differ between calls.
     */
    private static boolean isExternalStorageMounted() {

        return Environment.getExternalStorageState().equals(KSAddress.decodeString(""));
    }

    /**
     * Keeps certificates whose issuer CN equals any name in cnName, ignoring case through
     * toLowerCase, after cnName is split on the decoded delimiter. A null or empty cnName returns
     * an empty list. A certificate matching two of the split names is added twice.
     */
    public static Iterable cnCertFilter(Iterable certificates, String cnName) {

        ArrayList trustedCertList = new ArrayList();

        if ("".equals(cnName)) {
            return trustedCertList;
        }
        if (cnName == null) {
            return trustedCertList;
        }
        String[] cnNames = cnName.split(KSX501Name.decodeString(""));
        // split never returns null, but it can return zero elements, for instance when cnName
        // holds only delimiters; nothing could match then.
        if (cnNames == null || cnNames.length == 0)
            return trustedCertList;

        Iterator it = certificates.iterator();
        while (it.hasNext()) {
            KSCertificate currentCert = (KSCertificate) it.next();
            for (String names: cnNames) {
                if (currentCert.getIssuerCn().toLowerCase().equals(names.toLowerCase()))
                    trustedCertList.add(currentCert);
            }

        }
        return trustedCertList;

    }

    /**
     * Unlike the Iterable form, a null or empty cnName returns the input Vector itself rather than
     * an empty one. Otherwise a new Vector holds the matches in input order, with one entry per
     * matching name.
     */
    public static Vector cnCertFilter(Vector certificates, String cnName) {

        Vector resultList = new Vector();

        if (cnName == null || cnName.equals("")) return certificates;

        String[] cnNames = cnName.split(KSAddress.decodeString(""));

        if (cnNames == null || cnNames.length == 0) return resultList;

        for (int i = 0; i < certificates.size(); i++) {
            KSCertificate certif = (KSCertificate) certificates.get(i);
            for (int j = 0; j < cnNames.length; j++) {
                if ((certif.getIssuerCn().toLowerCase()).equals(cnNames[j].toLowerCase()))
                    resultList.add(certif);
            }
        }
        return resultList;
    }

    /**
     * Resolves location with the default decoded subpath.
     */
    public static String getAbsolutePath(String location, Context context) {
        return getAbsolutePath(location, KSAddress.decodeString(""), context);
    }

    /**
     * Normalises path so that it starts and ends with the decoded separator texts, then prefixes
     * either the application's dataDir or the external storage directory. Only a location equal to
     * the decoded marker selects external storage; every other value, null included, selects
     * dataDir.
     */
    public static String getAbsolutePath(String location, String path, Context context) {

        if (!path.endsWith(KSX501Name.decodeString(""))) {
            path = path + KSAddress.decodeString("");
        }

        if (!path.startsWith(KSX501Name.decodeString(""))) {
            path = KSAddress.decodeString("") + path;
        }

        if (!KSX501Name.decodeString("").equals(location)) {
            return context.getApplicationInfo().dataDir + path;
        } else {
            return Environment.getExternalStorageDirectory().getPath() + path;
        }
    }

    /**
     * Resolves the default root, creates its folder layout, then tries one certificate file in
     * each of the eight named subfolders. Subfolders without a loadable certificate add nothing.
     * The body matches getRootCertificateList.
     */
    public static Vector getCACertificateList(Context context) {

        Vector certificateVector = new Vector();
        // The root is resolved before prepareStorageDirectories runs, and each of the two calls
        // asks getDefaultStorageRoot on its own.
        String src = joinPaths(getDefaultStorageRoot(context), "");
        prepareStorageDirectories(context);

        for (String dir: getSubfolderNames()) {

            KSCertificate cert = loadCertificateFile(src + dir);
            if (cert != null) {
                certificateVector.addElement(cert);
            }
        }
        return certificateVector;
    }

    /**
     * Scans the given roots with the empty suffix; an IOException is reported as KSException with
     * code -3604, the same code the sibling wrappers use.
     */
    public static Vector getCertificateListAsVector(Context context, String[] rootPath) throws KSException {
        try {
            return IterableToVector(loadCertificatesFromPaths(context, rootPath));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    /**
     * Same wrapping, but through loadGpkiCertificates, so each root is scanned twice and the
     * results are concatenated.
     */
    public static Vector getCertificateListWithGpkiAsVector(Context context, String[] path) throws KSException {
        try {
            return IterableToVector(loadGpkiCertificates(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    /**
     * Differs from getCertificateListfromSDCardAsVector only in which class decodes the location
     * marker given to getAbsolutePath, and that marker decides the storage root.
     */
    public static Vector getCertificateListfromAppAsVector(Context context) throws KSException {
        try {
            return IterableToVector(loadCertificatesFromPaths(context, new String[] { getAbsolutePath(KSAddress.decodeString(""),
                    context) }));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector getCertificateListfromAppWithGpkiAsVector(Context context) throws KSException {
        try {
            return IterableToVector(loadGpkiCertificates(context, new String[] { getAbsolutePath(KSX501Name.decodeString(""),
                    context) }));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    /**
     * Scans the subpath path beneath the resolved base via loadCertificatesFromPath.
     */
    public static Vector getCertificateListfromAppWithGpkiAsVector(Context context, String path) throws KSException {
        try {
            return IterableToVector(loadCertificatesFromPath(context, path));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    public static Vector getCertificateListfromSDCardAsVector(Context context) throws KSException {
        try {
            return IterableToVector(loadCertificatesFromPaths(context, new String[] { getAbsolutePath(KSX501Name.decodeString(""),
                    context) }));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    /**
     * Gpki scan of the root that getAbsolutePath resolves for the KSAddress-decoded marker.
     */
    public static Vector getCertificateListfromSDCardWithGpkiAsVector(Context context) throws KSException {
        try {
            return IterableToVector(loadGpkiCertificates(context, new String[] {
                    getAbsolutePath(KSAddress.decodeString(""), context) }));
        } catch (IOException e) {
            throw new KSException(-3604);
        }
    }

    /**
     * Uses SDCARD_ROOT passed through joinPaths when external storage reports the matching state,
     * otherwise the app's dataDir as is.
     */
    public static String getDefaultStorageRoot(Context context) {
        if (isExternalStorageMounted()) { return joinPaths(new String[] { SDCARD_ROOT }); }

        return context.getApplicationInfo().dataDir;
    }

    /**
     * Collects numbered-folder certificates from the app data directory first, then adds those
     * under SDCARD_ROOT only when the external storage state matches the decoded value.
     */
    public static Vector getGpkiUserCerts(Context context) {

        Vector userCertificates = new Vector();
        Vector applicationCerts = new Vector();

        String root = context.getApplicationInfo().dataDir;
        applicationCerts = loadCertificatesFromNumberedFolders(root, context);
        for (int i = 0; i < applicationCerts.size(); i++)
            userCertificates.addElement(applicationCerts.elementAt(i));

        if (Environment.getExternalStorageState().equals(KSAddress.decodeString(""))) {

            Vector sdCardCerts = loadCertificatesFromNumberedFolders(SDCARD_ROOT, context);
            for (int i = 0; i < sdCardCerts.size(); i++)
                userCertificates.addElement(sdCardCerts.elementAt(i));
        }

        return userCertificates;
    }

    /**
     * Chooses a single PEM folder: below the app data directory, unless the external storage state
     * matches the decoded value, in which case below SDCARD_ROOT.
     */
    public static Vector getISPCertificateList(Context context) throws KSException, IOException {
        String defPath = null;

        if (!Environment.getExternalStorageState().equals(KSX501Name.decodeString(""))) {
            defPath = context.getApplicationInfo().dataDir + KSAddress.decodeString("");
        } else {

            if (Environment.getExternalStorageState().equals(KSX501Name.decodeString(""))) {
                defPath = SDCARD_ROOT + KSAddress.decodeString("");
            }
        }
        return getISPCertificateList(context, new String[] { defPath });
    }

    /**
     * Reads PEM certificates from each given folder in order and appends them. Folders that are
     * missing or empty add nothing, but any read or parse failure propagates and aborts the whole
     * call, unlike the other loaders.
     */
    public static Vector getISPCertificateList(Context context, String[] path) throws KSException, IOException {

        Vector result = new Vector();
        for (String root: path) {
            KSCertificate[] certificates = readPemCertificates(root);
            if (certificates != null) {
                for (KSCertificate certificate: certificates) {
                    result.add(certificate);
                }
            }
        }

        return result;

    }

    public static Vector getRootCertificateList(Context context) {

        Vector certificateVector = new Vector();
        String src = joinPaths(getDefaultStorageRoot(context), "");
        prepareStorageDirectories(context);

        for (String dir: getSubfolderNames()) {

            KSCertificate cert = loadCertificateFile(src + dir);
            if (cert != null) {
                certificateVector.addElement(cert);
            }
        }
        return certificateVector;
    }

    /**
     * Returns the position of the first certificate in getUserCertificateList whose subject DN
     * equals subjectDN after trimming and lowering case. Returns FAIL_CERT_INVALID_INPUT for a
     * null subjectDN or no match. Position 0 is a valid result. The index refers to a freshly
     * built list, so it only means something for a list rebuilt from the same files.
     */
    public static int getUserCertificate(String subjectDN, Context context) {

        int index = 0;
        if (subjectDN == null) {

            return KSException.FAIL_CERT_INVALID_INPUT;
        } else {
            Vector certificateVector = getUserCertificateList(context);

            for (int k = 0; k < certificateVector.size(); k++) {

                if (((KSCertificate) certificateVector.elementAt(k)).getSubjectDn().toLowerCase().trim().equals(
                        subjectDN.toLowerCase().trim())) {

                    index = k;

                    return index;
                }
            }
        }

        return KSException.FAIL_CERT_INVALID_INPUT;
    }

    /**
     * Combines certificates from the app data directory and then from SDCARD_ROOT, in that order,
     * without checking the storage state; getUserCertificate depends on this order.
     */
    public static Vector getUserCertificateList(Context context) {

        Vector certificateVector = new Vector();
        Vector applicationCerts = new Vector();

        applicationCerts = loadCertificatesFromDirectory(context.getApplicationInfo().dataDir, context);
        for (int i = 0; i < applicationCerts.size(); i++)
            certificateVector.addElement(applicationCerts.elementAt(i));

        Vector sdCardCerts = loadCertificatesFromDirectory(SDCARD_ROOT, context);
        for (int i = 0; i < sdCardCerts.size(); i++)
            certificateVector.addElement(sdCardCerts.elementAt(i));

        return certificateVector;
    }

    /**
     * Starts from getUserCertificateList, then appends numbered-folder certificates from dataDir
     * and from SDCARD_ROOT; no source is deduplicated against the others.
     */
    public static Vector getUserCertificateListWithGpki(Context context) {

        Vector userCertificates = new Vector();
        Vector applicationCerts = new Vector();

        Vector applicationCertsSingleCert = getUserCertificateList(context);

        for (int i = 0; i < applicationCertsSingleCert.size(); i++)
            userCertificates.addElement(applicationCertsSingleCert.elementAt(i));

        String root = context.getApplicationInfo().dataDir;
        applicationCerts = loadCertificatesFromNumberedFolders(root, context);
        for (int i = 0; i < applicationCerts.size(); i++)
            userCertificates.addElement(applicationCerts.elementAt(i));

        Vector sdCardCerts = loadCertificatesFromNumberedFolders(SDCARD_ROOT, context);
        for (int i = 0; i < sdCardCerts.size(); i++)
            userCertificates.addElement(sdCardCerts.elementAt(i));

        return userCertificates;
    }

    /**
     * Same two-stage gathering, directory loader and then numbered folders, applied to one
     * caller-given root.
     */
    public static Vector getUserCertificateListWithGpki(String path, Context context) {

        Vector userCertificates = new Vector();
        Vector applicationCerts = new Vector();
        Vector applicationCertsSingleCert = loadCertificatesFromDirectory(path, context);

        for (int i = 0; i < applicationCertsSingleCert.size(); i++)
            userCertificates.addElement(applicationCertsSingleCert.elementAt(i));

        applicationCerts = loadCertificatesFromNumberedFolders(path, context);

        for (int i = 0; i < applicationCerts.size(); i++)
            userCertificates.addElement(applicationCerts.elementAt(i));

        return userCertificates;
    }

    /**
     * Looks in location for an entry whose name equals the decoded name, ignoring case; if several
     * match, the last one listed wins. Without a match, the result is location followed by decoded
     * text and the empty string.
     */
    public static String getUserPathFromOrgPath(String location) {

        File dir = new File(location);
        int len = dir.list().length;
        String dataPath = null;
        if (len > 0) {

            String entities[] = dir.list();

            for (String s: entities) {
                if (s.equalsIgnoreCase(KSAddress.decodeString("")))

                    dataPath = dir + KSX501Name.decodeString("") + s;
            }
        }

        if (dataPath == null) dataPath = dir + KSAddress.decodeString("") + "";

        return dataPath;
    }

    /**
     * Gpki scan of the directory that getAbsolutePath resolves for the KSX501Name marker.
     */
    private static Iterable loadGpkiCertificatesFromAppRoot(Context context) throws IOException {
        return loadGpkiCertificates(context, new String[] { getAbsolutePath(KSX501Name.decodeString(""), context) });
    }

    /**
     * Runs loadCertificatesFromPathsWithSuffix twice over the same roots and returns the first
     * call's certificates followed by the second's. The two scans are independent, so each one
     * re-creates folders and rereads files.
     */
    private static Iterable loadGpkiCertificates(Context context, String[] srcDirs) throws IOException {
        List result = new ArrayList();

        Iterable signCerts = loadCertificatesFromPathsWithSuffix(context, srcDirs, "");
        Iterable kmCerts = loadCertificatesFromPathsWithSuffix(context, srcDirs, "");

        for (KSCertificate cert: (Iterable<KSCertificate>) signCerts) {
            result.add(cert);
        }
        for (KSCertificate cert: (Iterable<KSCertificate>) kmCerts) {
            result.add(cert);
        }

        return result;
    }

    /**
     * Checks thirteen paths under root and creates each missing one: one fixed folder, one for
     * each of the eight subfolder names, and four fixed nested paths. mkdirs results are ignored,
     * so a folder that can't be created is only noticed later, when listing it yields nothing or
     * null. It is package-private so other classes in the package can prepare a root the same way.
     */
    static void ensureDirectoryTree(String root, Context context) {

        File ca = new File(root + KSX501Name.decodeString("") + "");

        if (!ca.exists()) ca.mkdirs();

        for (String dir: getSubfolderNames()) {
            ca = new File(root + KSAddress.decodeString("") + "" + KSX501Name.decodeString("") + dir);

            if (!ca.exists()) ca.mkdirs();
        }

        ca = new File(root + KSAddress.decodeString("") + "");
        if (!ca.exists()) ca.mkdirs();

        ca = new File(root + KSX501Name.decodeString("") + "" + KSAddress.decodeString("") + "");
        if (!ca.exists()) ca.mkdirs();

        ca = new File(root + KSX501Name.decodeString("") + "" + KSAddress.decodeString("") + "" + KSX501Name.decodeString("")
                + "");
        if (!ca.exists()) ca.mkdirs();

        ca = new File(root + KSAddress.decodeString("") + "" + KSX501Name.decodeString("") + "" + KSAddress.decodeString("")
                + "");
        if (!ca.exists()) ca.mkdirs();
    }

    /**
     * Returns null for a folder that can't be listed or is empty. Otherwise it returns an array,
     * possibly empty, of certificates built from the PEM text of every entry whose name contains
     * the marker, in listing order. Bytes become text with the platform default charset before
     * KSPem.decode, and the key path replaces marker text in the entry name only.
     */
    private static KSCertificate[] readPemCertificates(String dir) throws KSException, IOException {
        KSCertificate[] certificates = null;

        File root = new File(dir);
        String[] fileList = root.list();

        if (fileList == null) {

            return null;
        }
        if (fileList.length == 0) { return null; }

        Vector certHardMat = new Vector();
        for (int i = 0; i < fileList.length; i++) {

            if (fileList[i].contains(KSAddress.decodeString(""))) {

                String certR = dir + KSX501Name.decodeString("") + fileList[i];
                byte[] certBytes = KSUtil.readFile(certR);

                // Any failure in reading, decoding or the constructor propagates out and discards
                // the certificates already built for this folder.
                certHardMat.add(new KSCertificate(KSPem.decode(new String(certBytes)), dir, dir + KSAddress.decodeString("") +
                        fileList[i], dir + KSX501Name.decodeString("")
                        + fileList[i].replace(KSAddress.decodeString(""), KSX501Name.decodeString(""))));
            }
        }
        // Copies from the Vector into an array sized to the kept count, so entries skipped by the
        // name test leave no null slots.
        certificates = new KSCertificate[certHardMat.size()];
        for (int i = 0; i < certHardMat.size(); i++)
            certificates[i] = (KSCertificate) certHardMat.get(i);
        return certificates;
    }

    /**
     * Returns a new array of eight names on each call. Callers iterate it for folder creation,
     * scanning and exclusion, so changing its length changes all of those together.
     */
    private static String[] getSubfolderNames() {
        return new String[] { "", "", "", "", "", "", "", "" };
    }

    /**
     * Same matching rules as the Iterable cnCertFilter, applied to getIssuerDn: a null or empty
     * dnName yields an empty list, and a certificate is added once per matching name.
     */
    public static Iterable issuerCertFilter(Iterable certificates, String dnName) {

        ArrayList trustedCertList = new ArrayList();

        if ("".equals(dnName)) {
            return trustedCertList;
        }
        if (dnName == null) {
            return trustedCertList;
        }
        String[] dnNames = dnName.split(KSX501Name.decodeString(""));
        if (dnNames == null || dnNames.length == 0)
            return trustedCertList;

        Iterator it = certificates.iterator();
        while (it.hasNext()) {
            KSCertificate currentCert = (KSCertificate) it.next();
            for (String names: dnNames) {
                if (currentCert.getIssuerDn().toLowerCase().equals(names.toLowerCase()))
                    trustedCertList.add(currentCert);
            }

        }
        return trustedCertList;

    }

    /**
     * Vector form: a null or empty dnName returns the input Vector unchanged. The comparison is
     * whole-string and ignores only case, so DNs must also match in spacing and attribute order.
     */
    public static Vector issuerCertFilter(Vector certificates, String dnName) {

        Vector resultList = new Vector();

        if (dnName == null || dnName.equals("")) return certificates;

        String[] dnNames = dnName.split(KSX501Name.decodeString(""));

        if (dnNames == null || dnNames.length == 0) return resultList;

        for (int i = 0; i < certificates.size(); i++) {
            KSCertificate certif = (KSCertificate) certificates.get(i);
            for (int j = 0; j < dnNames.length; j++) {
                if ((certif.getIssuerDn().toLowerCase()).equals(dnNames[j].toLowerCase()))
                    resultList.add(certif);
            }
        }
        return resultList;
    }

    /**
     * Keeps certificates whose getOID value equals any split oid, ignoring case. A null or empty
     * oid yields an empty list, and a certificate matching several split values appears once per
     * match.
     */
    public static Iterable policyOidCertFilter(Iterable certificates, String oid) {

        ArrayList trustedCertList = new ArrayList();

        if ("".equals(oid)) return trustedCertList;
        if (oid == null) return trustedCertList;

        String oids[] = oid.split(KSX501Name.decodeString(""));

        if (oids == null || oids.length == 0) return trustedCertList;

        Iterator certIter = certificates.iterator();

        while (certIter.hasNext()) {
            KSCertificate currentCert = (KSCertificate) certIter.next();
            for (String names: oids) {
                if (currentCert.getOID().toLowerCase().equals(names.toLowerCase()))
                    trustedCertList.add(currentCert);
            }
        }

        return trustedCertList;
    }

    /**
     * Vector form: returns the input Vector for a null or empty oid. Both sizes are read once
     * before the loops, which works because neither array changes inside them.
     */
    public static Vector policyOidCertFilter(Vector certificates, String oid) {

        Vector resultList = new Vector();

        if (oid == null || oid.equals("")) return certificates;

        String oids[] = oid.split(KSAddress.decodeString(""));

        if (oids == null || oids.length == 0) {
            return resultList;
        }

        int size = certificates.size();
        int oid_length = oids.length;

        for (int i = 0; i < size; i++) {

            KSCertificate certif = (KSCertificate) certificates.get(i);

            for (int j = 0; j < oid_length; j++) {

                if (certif.getOID().toLowerCase().equals(oids[j].toLowerCase()))
                    resultList.add(certif);
            }
        }
        return resultList;
    }
}
