/*
 * Stores one certificate record, a signing-certificate byte array and a file path, in a SQLite
 * table reached through one process-wide helper. getInstance builds the helper once, and the
 * constructor opens the writable database at once, so the table exists before any other call.
 * saveCert replaces whatever row is present with a single new row. Both getters treat anything
 * other than exactly one row as nothing stored and return null. clearStoredCert reads the stored
 * path to delete that file before it empties the table; reversing these steps would lose the path
 * before the file could be removed.
 */
package com.ellazo.android.exp.fido.authenticator.kfido;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellazo.android.exp.fido.asm.util.AsmLogger;

import java.io.File;

public final class CmpCertDbHelper extends SQLiteOpenHelper {
    /**
     * Set once by getInstance and never reset, so only the Context from the first call is used;
     * later contexts are ignored.
     */
    private static CmpCertDbHelper instance = null;
    private SQLiteDatabase database;

    private CmpCertDbHelper(Context context) {
        super(context, "kica_cmp.db", null, 1);
        // Opening here runs onCreate on first use, so the table exists before any query; every
        // other method works through this single handle.
        this.database = this.getWritableDatabase();
        this.database.execSQL("PRAGMA foreign_keys=ON;");
    }

    /**
     * synchronized stops two threads that both see null from creating two helpers.
     */
    public static synchronized CmpCertDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CmpCertDbHelper(context);
            AsmLogger.debug("KICA_ASM", "Create CMP DB Instance");
        }

        return instance;
    }

    /**
     * Returns only whether the table delete succeeded. The file step's outcome, including the
     * boolean from File.delete, does not affect the result.
     */
    public final boolean clearStoredCert() {
        try {
            // With no stored row, getCertPath returns null and new File(null) throws
            // NullPointerException. The catch below absorbs it, so the rows are still cleared.
            String certPath = this.getCertPath();
            File certFile = new File(certPath);
            if (certFile.exists()) {
                certFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.database.delete("kica_cmp", null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deleting first keeps the table at no more than one row, which both getters rely on. If the
     * insert then fails, the previous row is already gone and false comes back with the table
     * empty.
     */
    public final boolean saveCert(byte[] signCert, String certPath) {
        try {
            this.database.delete("kica_cmp", null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        ContentValues insertValues = new ContentValues();
        insertValues.put("signcert", signCert);
        insertValues.put("certpath", certPath);

        long insertId;
        try {
            insertId = this.database.insertOrThrow("kica_cmp", null, insertValues);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return insertId != -1L;
    }

    public final byte[] getSignCert() {
        Cursor cursor = null;

        byte[] signCert;
        try {
            try {
                cursor = this.database.query("kica_cmp", null, null, null, null, null, null);
                // Zero rows and more than one row both fall into the catch below and yield null;
                // the thrown message never reaches the caller.
                if (cursor.getCount() != 1) {
                    AsmLogger.warn("KICA_ASM", "getSignCert : signCert\uac00 \uc5c6\uc74c");
                    throw new Exception("\ub4f1\ub85d\ub41c \uc778\uc99d\uc11c\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.");
                }

                cursor.moveToFirst();
                signCert = cursor.getBlob(cursor.getColumnIndex("signcert"));
            } catch (Exception e) {
                e.printStackTrace();
                signCert = null;
            }

            return signCert;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    public final String getCertPath() {
        Cursor cursor = null;

        String certPath;
        try {
            try {
                cursor = this.database.query("kica_cmp", null, null, null, null, null, null);
                // Unlike getSignCert, this branch returns null directly; the finally block still
                // closes the cursor.
                if (cursor.getCount() != 1) {
                    AsmLogger.warn("KICA_ASM", "getCertPaht : \uc778\uc99d\uc11c \uc704\uce58 \uc815\ubcf4\uac00 \uc5c6\uc74c.");
                    certPath = null;
                    return certPath;
                }

                cursor.moveToFirst();
                certPath = cursor.getString(cursor.getColumnIndex("certpath"));
            } catch (Exception e) {
                e.printStackTrace();
                certPath = null;
                return certPath;
            }

            return certPath;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
    }

    @Override
    public final void close() {
        // Closes the one handle every method shares; getInstance keeps returning this same
        // instance afterwards.
        this.database.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        AsmLogger.debug("KICA_ASM", "CMP DB onCreate");
        // Both columns are NOT NULL, so saveCert with a null signCert or certPath fails in
        // insertOrThrow and returns false after the old row is already deleted.
        String createTable = "CREATE TABLE kica_cmp ( signcert TEXT NOT NULL, certpath TEXT NOT NULL); ";

        try {
            db.execSQL(createTable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String dropTable = "DROP TABLE IF EXISTS kica_cmp";
        // Any version change drops the stored row, so raising the version passed in the
        // constructor discards the saved certificate.
        db.execSQL(dropTable);
        this.onCreate(db);
    }
}
