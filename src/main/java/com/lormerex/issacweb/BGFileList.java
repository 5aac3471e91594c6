/*
 * Collects certificate file paths by walking a directory tree recursively, and finds a private-key
 * file in the same folder as a given certificate path. Both scan methods append their matches to
 * one shared list, which getList returns, so results from several scans on one instance add up
 * rather than replace each other. getPrivateKeyPath does not use the list and needs only a
 * certificate path that contains a forward slash.
 */
package com.lormerex.issacweb;

import java.io.File;
import java.util.Vector;

public class BGFileList {

    /**
     * setFile and setgpkiFile add full paths here and nothing in this class removes them, so a
     * fresh scan needs a fresh instance; getList hands out this same Vector.
     */
    private Vector<String> cDataList;

    public BGFileList() {
        cDataList = new Vector<String>();
    }

    public Vector<String> getList() {
        return cDataList;
    }

    /**
     * Returns the first non-directory entry, in listFiles order, whose lowercased name is exactly
     * signpri.key or ends with _sig.key or _env.key, and returns null if none matches. For
     * example, /a/b/SignCert.der with SignPri.key beside it gives /a/b/SignPri.key.
     */
    public String getPrivateKeyPath(String fullCertPath) {
        File file;
        String directoryPath = getDirectoryName(fullCertPath);

        File directory = new File(directoryPath);
        File[] entries = directory.listFiles();

        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory() == false) {
                String keyFile = entries[i].getName().toLowerCase();

                if (keyFile.equals("signpri.key")) {
                    file = entries[i];
                } else if (keyFile.endsWith("_sig.key")) {
                    file = entries[i];
                } else if (keyFile.endsWith("_env.key")) {
                    file = entries[i];
                } else {
                    continue;
                }

                return file.getPath();
            }
        }

        return null;
    }

    public void setFile(String directoryPath) {
        String fileName;
        File[] entries;

        File directory = new File(directoryPath);
        entries = directory.listFiles();
        // listFiles returns null for a missing path or a non-directory, which also ends the
        // recursion there.
        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.length; i++) {
            File entry = entries[i];

            if (entries[i].isDirectory() == false) {
                String fullPath = entry.getPath();
                fileName = entry.getName().toLowerCase();
                // This uppercased copy is used only for the case-insensitive folder test below.
                String computeFullPath = fullPath.toUpperCase();

                // Keeps signcert.cer or signcert.der in any case, and only when USER appears
                // anywhere in the full path in any case, including in a parent folder name; for
                // example, .../USER/cn=abc/SignCert.der is kept.
                if (fileName.equals("signcert.cer") == true || fileName.equals("signcert.der") == true) {
                    if (computeFullPath.indexOf("USER") > -1) {
                        cDataList.add(fullPath);
                    }
                }

            } else {
                // Directories are walked depth-first, so matches inside a folder enter the list
                // before matches in its later siblings.
                setFile(entry.getPath());
            }
        }
    }

    public void setgpkiFile(String directoryPath) {
        String fileName;
        File[] entries;

        File directory = new File(directoryPath);
        entries = directory.listFiles();
        if (entries == null) {
            return;
        }

        for (int i = 0; i < entries.length; i++) {
            File entry = entries[i];

            if (entries[i].isDirectory() == false) {
                String fullPath = entry.getPath();
                fileName = entry.getName().toLowerCase();
                String computeFullPath = fullPath.toUpperCase();

                // Keeps _sig.cer and _env.cer files in any case whose full path contains CLASS1 or
                // CLASS2 in any case; both branches apply the same path test.
                if (fileName.endsWith("_sig.cer")) {
                    if (computeFullPath.indexOf("CLASS1") > -1 || computeFullPath.indexOf("CLASS2") > -1) {
                        cDataList.add(fullPath);
                    }
                } else if (fileName.endsWith("_env.cer")) {
                    if (computeFullPath.indexOf("CLASS1") > -1 || computeFullPath.indexOf("CLASS2") > -1) {
                        cDataList.add(fullPath);
                    }
                }

            } else {
                setgpkiFile(entry.getPath());
            }
        }
    }

    /**
     * Method use to get the directory path of a file.
     *
     * @param path File path.
     * @return Return directory path of file.
     */
    private String getDirectoryName(String path) {
        String fullPath = path;
        // Cuts at the last forward slash and drops it. A path without a slash gives lastIndexOf
        // -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
        String directoryPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
        return directoryPath;
    }

    /**
     * Method use to get file extension.
     *
     * @param file File name.
     * @return Extension of the file, without the dot.
     */
    private String getFileNameExtension(String file) {
        // Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the whole
        // name comes back: a.b.cer gives cer and readme gives readme.
        String fileNameExtension = file.substring(file.lastIndexOf(".") + 1, file.length());
        return fileNameExtension;
    }

}
