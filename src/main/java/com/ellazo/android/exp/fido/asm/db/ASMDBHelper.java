/*
 * Stores and reads authenticator-management data in SQLite through one shared helper:
 * authenticator descriptions, per-key registration records, and a configuration row holding tokens
 * and an index. getInstance creates the single instance. Its constructor opens the writable
 * database, which runs onCreate on first use, and then turns on foreign-key enforcement so that
 * deleting an authenticator cascades to its registration rows. Each query method opens a cursor on
 * m_db, maps the matching rows through FingerprintHelper or KeyStoreHelper column readers or the
 * private cursor mapper, closes the cursor in finally, and turns exceptions into null or -1; write
 * methods report them as false. getKFIDODelCert leaves an AAID and key ID in instance fields that
 * getdeleteAAID and getdeleteKeyID read afterwards, so those getters only carry meaning after that
 * search.
 */
package com.ellazo.android.exp.fido.asm.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ellazo.android.exp.fido.asm.KeyStoreHelper;
import com.ellazo.android.exp.fido.asm.util.AsmLogger;
import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerprintHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Authenticator Management SQLiteHelper Class
 *
 */
public class ASMDBHelper extends SQLiteOpenHelper
{
    private static final String CLASS_TAG = ASMDBHelper.class.getSimpleName();
    private static final String LOG_TAG = "FIDO_ASM";

    /**
     * If DB_VERSION is raised, SQLiteOpenHelper calls onUpgrade on existing installs, and
     * onUpgrade drops and recreates all three tables.
     */
    private static final String DB_NAME = "kica_asm.db";
    private static final int DB_VERSION = 1;
    /**
     * Single shared instance guarded by the class lock; getInstance fills it and close clears it.
     */
    private static ASMDBHelper dbHelper = null;

    /**
     * One writable connection opened in the constructor and used by every method; it carries the
     * foreign_keys setting, which SQLite applies per connection.
     */
    private SQLiteDatabase m_db = null;
    
    // getKFIDODelCert에서 조회된 삭제 대상 AAID, KeyID 저장 필드
    private String m_delAAID = null;
    /**
     * Both fields keep the last matching row of the most recent getKFIDODelCert search and are not
     * reset when a later search finds nothing.
     */
    private String m_delKeyID = null;

    /**
     * Private so that callers go through getInstance and share one connection.
     */
    private ASMDBHelper(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);

        // Opening the writable database creates the file and runs onCreate the first time, or
        // onUpgrade when DB_VERSION is higher than the stored version.
        m_db = this.getWritableDatabase();
        // SQLite leaves foreign keys off by default and the setting is per connection; without
        // this, deleteAuthenticator would leave registration rows behind for the removed AAID.
        m_db.execSQL("PRAGMA foreign_keys=ON;");
    }

    
    /**
     * Sqlite 커서로부터 ASM 인증장치 정보를 생성하는 method
     *
     * @param cursor 	Sqlite 커서
     *
     * @return AsmAuthenticatorInfo Fido 인증장치 정보
     */
    private AsmAuthenticatorInfo getASMAuthenticator(Cursor cursor)
    {
        // Reads whichever row the cursor currently points at, so callers must position it first.
        // Columns mirror insertASMAuthenticator, and integer flags turn back into booleans by
        // comparing to 1, so 1 gives true and 0 gives false. A null projection in the calling
        // query supplies every column named here.
        AsmAuthenticatorInfo authenticatorInfo = new AsmAuthenticatorInfo();

        authenticatorInfo.setAAID(cursor.getString(cursor.getColumnIndex("aaid")));
        authenticatorInfo.setAuthenticatorIndex(cursor.getShort(cursor.getColumnIndex("authenticatorindex")));
        authenticatorInfo.setAsmVersions(cursor.getString(cursor.getColumnIndex("asmversions")));
        authenticatorInfo.setUserEnrolled(cursor.getInt(cursor.getColumnIndex("isuserenrolled")) == 1);
        authenticatorInfo.setHasSettings(cursor.getInt(cursor.getColumnIndex("hassettings")) == 1);
        authenticatorInfo.setAssertionScheme(cursor.getString(cursor.getColumnIndex("assertionscheme")));
        authenticatorInfo.setAuthenticationAlg(cursor.getShort(cursor.getColumnIndex("authenticationalg")));
        // The attestationtypes column feeds setAuthenticatorTypes, matching the getter
        // insertASMAuthenticator writes into that column.
        authenticatorInfo.setAuthenticatorTypes(cursor.getString(cursor.getColumnIndex("attestationtypes")));
        authenticatorInfo.setUserVerification(cursor.getInt(cursor.getColumnIndex("userverification")));
        authenticatorInfo.setKeyProtection(cursor.getShort(cursor.getColumnIndex("keyprotection")));
        authenticatorInfo.setMatcherProtection(cursor.getShort(cursor.getColumnIndex("matcherprotection")));
        authenticatorInfo.setAttachmentHint(cursor.getShort(cursor.getColumnIndex("attachmenthint")));
        authenticatorInfo.setSecondFactorOnly(cursor.getInt(cursor.getColumnIndex("issecondfactoronly")) == 1);
        authenticatorInfo.setRoamingAuthenticator(cursor.getInt(cursor.getColumnIndex("isroamingauthenticator")) == 1);
        authenticatorInfo.setSupportedExtensionIds(cursor.getString(cursor.getColumnIndex("supportedextensionids")));
        authenticatorInfo.setTcDisplay(cursor.getShort(cursor.getColumnIndex("tcdisplay")));
        authenticatorInfo.setContentType(cursor.getString(cursor.getColumnIndex("tccontenttype")));
        authenticatorInfo.setTcPngs(cursor.getString(cursor.getColumnIndex("tcpngs")));
        authenticatorInfo.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        authenticatorInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        authenticatorInfo.setIcon(cursor.getString(cursor.getColumnIndex("icon")));

        return authenticatorInfo;
    }

    
    /**
     * 저장된 데이터베이스 이름을 얻는 method<br>
     * (외부에서 데이터베이스 open시 사용)
     *
     * @return 	String 데이터베이스 이름
     */
    public static String getDBName()
    {
        // Same name passed to SQLiteOpenHelper, so code opening the file by name reaches the same
        // database.
        return DB_NAME;
    }

    /**
     * 싱글톤 인스턴스를 얻는 method
     *
     * @param context 	Context
     *
     * @return ASMDBHelper 인스턴스
     */
    public static synchronized ASMDBHelper getInstance(Context context)
    {
        // The static synchronized lock makes the null check and the creation atomic, so concurrent
        // first callers share one instance; later calls ignore their context argument.
        if (dbHelper == null)
        {
            dbHelper = new ASMDBHelper(context);
            AsmLogger.info(LOG_TAG, "Create ASM DB Instance");
        }
        return dbHelper;
    }

    /**
     * Starts a transaction on the shared connection; pair it with setTransactionSuccessful and
     * endTransaction so the writes in between commit together, since Android rolls back at
     * endTransaction unless setTransactionSuccessful ran first.
     */
    public void beginTransaction()
    {
        m_db.beginTransaction();
    }

    @Override
    public void close()
    {
        // Locks the same class object that the static synchronized getInstance uses, so clearing
        // the singleton cannot interleave with its creation; the next getInstance builds a fresh
        // helper and connection.
        synchronized (ASMDBHelper.class)
        {
            // Only clears the static reference when it points at this object, so closing an older
            // helper leaves a newer registered instance in place.
            if (dbHelper == this)
                dbHelper = null;
        }
        m_db.close();
    }

    
    /**
     * 등록정보 삭제 수행하는 method
     *
     * @param appId     	Application ID
     * @param keyId  		Key ID
     *
     * @return boolean 	삭제 결과 (성공 true, 실패 false)
     */
    public boolean deleteASMRegisterInfo(String appId, String keyId)
    {
        // Both arguments are bound as query parameters; a null in either returns false without
        // touching the database.
        if (appId == null)
        {
            AsmLogger.warning(LOG_TAG, "deleteASMRegisterInfo : appId\uac00 null\uc784");
            return false;
        } else if (keyId == null)
        {
            AsmLogger.warning(LOG_TAG, "deleteASMRegisterInfo : keyId\uac00 null\uc784");
            return false;
        }

        try
        {
            String whereClause 	= "appid = ? and keyid = ?";

            // The count of deleted rows is not checked, so true also comes back when no row had
            // this appid and keyid pair; false only means the delete threw.
            m_db.delete("kica_registerinfotbl", whereClause, new String[] { appId, keyId });
            return true;
        }
        catch (Exception e)
        {
            // Errors are printed and turned into false, so callers cannot tell a database failure
            // from a null argument by the result alone.
            e.printStackTrace();
            return false;
        }
    }

    
    /**
     * 인증장치 정보 삭제 수행하는 method
     *
     * @param aaid 	AAID
     *
     * @return boolean 	삭제 결과 (성공 true, 실패 false)
     */
    public boolean deleteAuthenticator(final String aaid)
    {
        try
        {
            String whereClause 	= "aaid = ?";

            // aaid is the primary key, so at most one row goes, and with foreign keys on, its rows
            // in kica_registerinfotbl are removed by the cascade. String.valueOf turns a null aaid
            // into the text null, which is bound as an ordinary string value.
            m_db.delete("kica_authenticatorinfotbl", whereClause, new String[] { String.valueOf(aaid) });
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Ends the transaction begun by beginTransaction, committing only if setTransactionSuccessful
     * was called in between, otherwise rolling back.
     */
    public void endTransaction()
    {
        m_db.endTransaction();
    }

    /**
     * AAID로 ASM인증장치 정보를 리턴하는 method
     *
     * @param aaid 	fido인증장치 고유번호
     *
     * @return AsmAuthenticatorInfo ASM 인증장치 정보
     */
    public AsmAuthenticatorInfo getASMAuthenticator(final String aaid)
    {
        Cursor cursor = null;
        AsmAuthenticatorInfo authenticatorInfo = null;

        try
        {
            final String selection 	= "aaid = ?";
            // The null projection fetches every column, which the private mapper needs because it
            // reads all authenticator columns by name.
            cursor = m_db.query("kica_authenticatorinfotbl", null, selection, new String[] { String.valueOf(aaid) }, null, null, null);

            // aaid is the primary key, so the count is 0 or 1; on 0 a warning is logged and null
            // is returned.
            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                authenticatorInfo = getASMAuthenticator(cursor);
            } else
            {
                AsmLogger.warning(LOG_TAG, "getAuthenticator : " + aaid + " \uc778\uc99d\uc7a5\uce58\uac00 \uc870\ud68c\ub418\uc9c0 \uc54a\uc74c");
            }
            return authenticatorInfo;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * 인증장치 인덱스로 ASM인증장치 정보를 리턴하는 method
     *
     * @param authenticatorIndex 	인증장치 인덱스
     *
     * @return AsmAuthenticatorInfo ASM 인증장치 정보
     */
    public AsmAuthenticatorInfo getASMAuthenticator(final short authenticatorIndex)
    {
        Cursor cursor = null;
        AsmAuthenticatorInfo authenticatorInfo = null;

        try
        {
            // The index is a short, so concatenation yields a numeric literal such as
            // authenticatorindex = 3 instead of a bound argument.
            final String selection 	= "authenticatorindex = " + authenticatorIndex;

            cursor = m_db.query("kica_authenticatorinfotbl", null, selection, null, null, null, null);

            // authenticatorindex has no unique constraint, so if two authenticators share an index
            // the count is 2 and null comes back, the same as when none match.
            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();
                authenticatorInfo = getASMAuthenticator(cursor);
            }
            else
            {
                AsmLogger.warning(LOG_TAG, "getAuthenticator : " + authenticatorIndex + "\uc778\ub371\uc2a4 \uc778\uc99d\uc7a5\uce58\uac00 \uc870\ud68c\ub418\uc9c0 \uc54a\uc74c");
            }

            return authenticatorInfo;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * ASM 설정정보를 리턴하는 method
     *
     * @return AsmConfig ASM 설정정보
     */
    public AsmConfig getASMConfig()
    {
        Cursor cursor 	= null;
        AsmConfig config = null;

        try
        {
            // The configuration table is read without a filter and must hold exactly one row; an
            // empty table or several rows both give null.
            cursor = m_db.query("kica_configtbl", null, null, null, null, null, null);

            if (cursor.getCount() == 1)
            {
                config = new AsmConfig();
                cursor.moveToFirst();

                // KeyStoreHelper reads the token and index columns from the current row, so
                // moveToFirst must come before these calls.
                config.setAsmToken(KeyStoreHelper.getAsmToken(cursor));
                config.setAuthIndex(KeyStoreHelper.getAuthIndex(cursor));
                config.setUvToken(KeyStoreHelper.getUvToken(cursor));
            } else
            {
                AsmLogger.warning(LOG_TAG, "getASMConfig : asmconfig \uc815\ubcf4\uac00 \uc5c6\uc74c");
            }
            return config;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * KeyID로 RegisterInfo 정보를 DB에서 얻는 함수
     *
     * @param keyId - KeyID
     */
    public RegisterInfo getASMRegisterInfo(String keyId)
    {
        // A null key ID returns null before any query runs.
        if (keyId == null)
        {
            AsmLogger.warning(LOG_TAG, "getASMRegisterInfo : keyId\uac00 null\uc784");
            return null;
        }

        Cursor cursor = null;
        RegisterInfo info = null;

        try
        {
            String selection = "keyid = ?";
            cursor = m_db.query("kica_registerinfotbl", null, selection, new String[] { keyId }, null, null, null);

            // 한개의 레코드가 검색 되어야 함
            int count = cursor.getCount();
            // Only a unique match is mapped. keyid has no unique constraint in the schema, so zero
            // rows return null silently, while two or more also return null but are logged.
            if (count == 1)
            {
                info = new RegisterInfo();
                cursor.moveToFirst();
                // The FingerprintHelper readers take the positioned cursor, so moveToFirst has to
                // precede them; the signcert and kmcert columns are not copied into RegisterInfo
                // here.
                info.setAAID(FingerprintHelper.getAaid(cursor));
                info.setCallerId(FingerprintHelper.getCallerId(cursor));
                info.setPersonaId(FingerprintHelper.getPersonaId(cursor));
                info.setAppId(FingerprintHelper.getAppId(cursor));
                info.setKeyHandle(FingerprintHelper.getKeyHandle(cursor));
                info.setKeyId(FingerprintHelper.getKeyId(cursor));
                info.setCurrentTimeStamp(FingerprintHelper.getCurrentTimestamp(cursor));
            } else if (count == 0)
            {
                info = null;
            } else // 2개 이상 검색 된 경우
            {
                info = null;

                AsmLogger.warning(LOG_TAG, "getASMRegisterInfo : KeyId (" + keyId + ")\uc5d0 \ud574\ub2f9\ud558\ub294 RegisterInfo\uac00 \uc5c6\uac70\ub098 \ub610\ub294 2\uac1c \uc774\uc0c1\uc784");
            }

            return info;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }
    
    
    /**
     * AppId와 KeyId로 RegisterInfo 정보를 DB에서 얻는 함수
     * 
     * @param appId - AppID
     * @param keyId - KeyID
     */
    public RegisterInfo getASMRegisterInfo(final String appId, final String keyId) {
        if (appId == null) {
            AsmLogger.warning(LOG_TAG, "getASMRegisterInfo : appId\uac00 null\uc784");
            return null;
        } else if (keyId == null) {
            AsmLogger.warning(LOG_TAG, "getASMRegisterInfo : keyId\uac00 null\uc784");
            return null;
        }

        Cursor cursor = null;
        RegisterInfo info = null;

        try {
            String selection = "appid = ? and keyid = ?";
            cursor = m_db.query("kica_registerinfotbl", null, selection, new String[] { appId, keyId }, null, null, null);

            // 한개의 레코드가 검색 되어야 함
            int count = cursor.getCount();
            // Same rule as the single-key lookup, narrowed by appid: exactly one row is mapped,
            // and any other count gives null.
            if (count == 1) {
                info = new RegisterInfo();
                cursor.moveToFirst();
                info.setAAID(FingerprintHelper.getAaid(cursor));
                info.setCallerId(FingerprintHelper.getCallerId(cursor));
                info.setPersonaId(FingerprintHelper.getPersonaId(cursor));
                info.setAppId(FingerprintHelper.getAppId(cursor));
                info.setKeyHandle(FingerprintHelper.getKeyHandle(cursor));
                info.setKeyId(FingerprintHelper.getKeyId(cursor));
                info.setCurrentTimeStamp(FingerprintHelper.getCurrentTimestamp(cursor));
            } else if (count == 0) {
                info = null;
            } else // 2개 이상 검색 된 경우
            {
                info = null;

                AsmLogger.warning(LOG_TAG, "getASMRegisterInfo :  AppId (" + appId + "), KeyId (" + keyId + ")\uc5d0 \ud574\ub2f9\ud558\ub294 RegisterInfo\uac00 \uc5c6\uac70\ub098 \ub610\ub294 2\uac1c \uc774\uc0c1\uc784");
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * ASM 토큰값을 리턴하는 method
     *
     * @return byte[] ASM 토큰
     */
    public byte[] getASMToken()
    {
        Cursor cursor 	= null;
        byte[] asmToken = null;

        try
        {
            // Reads the same single configuration row as getASMConfig but returns only the ASM
            // token, or null when the row count is not 1 or the read fails.
            cursor = m_db.query("kica_configtbl", null, null, null, null, null, null);

            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();

                asmToken = KeyStoreHelper.getAsmToken(cursor);
            } else
            {
                AsmLogger.warning(LOG_TAG, "getASMConfig : asmconfig \uc815\ubcf4\uac00 \uc5c6\uc74c");
            }
            return asmToken;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * 모든 ASM인증장치 정보를 리턴하는 method
     *
     * @return AsmAuthenticatorInfo[] ASM 인증장치 정보
     */
    public AsmAuthenticatorInfo[] getAllAuthenticators()
    {
        Cursor cursor = null;
        AsmAuthenticatorInfo[] authenticatorInfo = null;

        try
        {
            // Rows are ordered by aaid, so the returned array is in AAID order.
            cursor = m_db.query("kica_authenticatorinfotbl", null, null, null, null, null, "aaid");

            final int count = cursor.getCount();
            // An empty table logs a warning and returns null instead of an empty array, so callers
            // must check for null.
            if (count > 0)
            {
                List<AsmAuthenticatorInfo> infoList = new ArrayList<AsmAuthenticatorInfo>();

                cursor.moveToFirst();
                // The do-while after moveToFirst visits every row including the first, passing the
                // cursor at its current row to the private mapper each time.
                do
                {
                    infoList.add(getASMAuthenticator(cursor));
                } while (cursor.moveToNext());

                // Sizing the array to the cursor count lets toArray fill it directly; for example,
                // three rows produce a length-3 array.
                authenticatorInfo = infoList.toArray(new AsmAuthenticatorInfo[count]);
            }
            else
            {
                AsmLogger.warning(LOG_TAG, "getAllAuthenticators : \ub4f1\ub85d\ub41c \uc778\uc99d\uc7a5\uce58\uac00 \uc5c6\uc74c");
            }
            return authenticatorInfo;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * 해당 AAID, CallerId, PersonaId에 해당하는 
     * AppId를 모두 얻는 함수
     * 
     * @param aaid			AAId
     * @param callerId		CallerId
     * @param personaId		PersonaId
     * @return AppId 목록 (검색 결과가 없으면 null)
     */
    public String[] getAppIds(final String aaid, final String callerId, final String personaId) {
    	Cursor cursor = null;
    	String[] appIds = null;
    	
    	try {
    		String selection = "aaid = ? and callerid = ? and personaid = ?";
    		// String.valueOf maps null arguments to the text null, which is bound as a literal
    		// string and does not match SQL NULL columns.
    		String[] selectionArgs = new String[] { String.valueOf(aaid), String.valueOf(callerId), String.valueOf(personaId) };
    		
    		// The leading true makes this a SELECT DISTINCT on appid alone, so several keys
    		// registered under one app ID yield that app ID only once.
    		cursor = m_db.query(true, "kica_registerinfotbl", new String[] {"appid"},
    				selection, selectionArgs, null, null, null, null);
    		
    		// moveToFirst is false for an empty result, which leaves appIds null; otherwise the
    		// array length equals the distinct row count and index walks from 0 to count minus 1.
    		if (cursor.moveToFirst()) {
    			// 검색된 개수를 배열로 생성
    			appIds = new String[cursor.getCount()];
    			
    			int index = 0;
    			do {
    				appIds[index] = FingerprintHelper.getAppId(cursor);
    				index += 1;
    			} while (cursor.moveToNext());
    		}
    		
    		return appIds;
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    }

    /**
     * 설정정보의 인증장치 인덱스를 리턴하는 method
     *
     * @return short 인증장치 인덱스
     */
    public short getAuthIndex()
    {
        Cursor cursor 		= null;
        // -1 marks a missing configuration row or a failed read; the schema default for authindex
        // is 1.
        short authIndex 	= -1;

        try
        {
            cursor = m_db.query("kica_configtbl", null, null, null, null, null, null);

            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();

                authIndex = KeyStoreHelper.getAuthIndex(cursor);
            } else
            {
                AsmLogger.warning(LOG_TAG, "getASMConfig : asmconfig \uc815\ubcf4\uac00 \uc5c6\uc74c");
            }
            return authIndex;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return -1;
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Finds registration rows whose aaid and signcert both match, returns how many there are, and
     * stores the aaid and keyid of the last row visited in m_delAAID and m_delKeyID for
     * getdeleteAAID and getdeleteKeyID. For example, three matching rows return 3 and leave the
     * third row's values in the fields. No match returns -1 and leaves the fields as they were,
     * and an exception also returns -1.
     */
    public int getKFIDODelCert(String signAaid, String signSignCert)
    {
        Cursor cursor = null;
        int certCount = -1;
        
        try
        {
            // AAID와 Sign 인증서로 RegisterInfo 검색
            String selection = "aaid = ? and signcert = ?";
            
            cursor = m_db.query("kica_registerinfotbl", null, selection,
                    new String[] { String.valueOf(signAaid), String.valueOf(signSignCert) }, null, null, null);
            
            if (cursor.moveToFirst())
            {
                // 검색된 Sign 인증서 개수
                certCount = cursor.getCount();
                
                // Each pass overwrites both fields, so only the final row's values survive the
                // loop.
                do 
                {
                    // KeyID, aaid 값을 각각 삭제 필드에 업데이트 
                    m_delAAID   = FingerprintHelper.getAaid(cursor);
                    m_delKeyID  = FingerprintHelper.getKeyId(cursor);
                    
                } while(cursor.moveToNext());
            }
            
            return certCount;
            
        } catch (Exception e)
        {
            e.printStackTrace();
            
            return -1;
            
        } finally
        {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * Returns the keyhandle column for one exact combination of aaid, appid, callerid, personaid
     * and keyid. A single match returns its key handle; no match or several matches return null,
     * and only the several-match case is logged.
     */
    public String getKeyHandle(final String aaid, final String appId, final String callerId, final String personaId, final String keyId) {
        Cursor cursor 		= null;
        String keyHandle 	= null;

        try {
            String selection = "aaid = ? and appid = ? and callerid = ? and personaid = ? and keyid = ?";
            String[] selectionArgs = new String[] { String.valueOf(aaid), String.valueOf(appId),
                    String.valueOf(callerId), String.valueOf(personaId), String.valueOf(keyId) };
            cursor = m_db.query("kica_registerinfotbl", null, selection, selectionArgs, null, null, null);

            // 한개의 레코드가 검색 되어야 함
            int count = cursor.getCount();
            if (count == 1) {
                cursor.moveToFirst();

                keyHandle = FingerprintHelper.getKeyHandle(cursor);
            } else if (count == 0) {
                keyHandle = null;
            }
            else // 2개 이상 검색 된 경우
            {
                keyHandle = null;

                AsmLogger.warning(LOG_TAG, "getASMRegisterInfo :  AppId (" + appId + "), KeyId (" + keyId + ")\uc5d0 \ud574\ub2f9\ud558\ub294 KeyHandle\uc774 2\uac1c \uc774\uc0c1\uc784");
            }
            return keyHandle;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * AAID, AppID, callerID, PersonaID에 해당하는 
     * KeyHandle 리스트를 얻는 함수
     * 
     * @param aaid
     * @param appId
     * @param callerId
     * @param personaId
     * @return KeyHandle 목록 (검색 결과가 없으면 null)
     */
    public String[] getKeyHandles(final String aaid, final String appId,
            final String callerId, final String personaId) {
        Cursor cursor               = null;
        String[] keyHandles         = null;
        String[] keyHandlesSignCert = null;

        try {
            String selection = "aaid = ? and appid = ? and callerid = ? and personaid = ?";
            String[] selectionArgs = new String[] { String.valueOf(aaid), String.valueOf(appId),
                    String.valueOf(callerId), String.valueOf(personaId) };
            
            // All four filters are bound together, so rows that differ only in keyid each
            // contribute their own key handle.
            cursor = m_db.query("kica_registerinfotbl", null, selection, selectionArgs, null, null, null);

            // An empty result returns null instead of an empty array.
            if (!cursor.moveToFirst()) 
            {
                return null;
            }
            else
            {
                final int count = cursor.getCount();
                // keyHandles is sized to the row count, so each row fills one slot in cursor
                // order.
                keyHandles              = new String[count];
                keyHandlesSignCert      = new String[count];
                int index               = 0;
                
                do 
                {
                    keyHandles[index]           = FingerprintHelper.getKeyHandle(cursor);
                    keyHandlesSignCert[index]   = FingerprintHelper.getSignCert(cursor);
                    index++;
                    
                } while (cursor.moveToNext());
            }
            
            return keyHandles;
            
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    
    /**
     * 해당 AAID, AppId 에 해당하는 
     * KeyId를 모두 얻는 함수
     * 
     * @param aaid			AAId
     * @param appId			AppId
     * @return KeyId 목록 (검색 결과가 없으면 null)
     */
    public String[] getKeyIds(final String aaid, final String appId) {
    	Cursor cursor = null;
    	String[] keyIds = null;
    	
    	try {
    		// Selects every registration of one authenticator under one app ID; each row's keyid
    		// fills one slot, so two registered keys give a two-element array and no rows give
    		// null.
    		String selection = "aaid = ? and appid = ?";
    		
    		cursor = m_db.query("kica_registerinfotbl", null, selection,
    				new String[] { String.valueOf(aaid), String.valueOf(appId) }, null, null, null);
    		
    		if (cursor.moveToFirst()) {
    			// 검색된 개수를 배열로 생성
    			keyIds = new String[cursor.getCount()];
    			
    			int index = 0;
    			do {
    				keyIds[index] = FingerprintHelper.getKeyId(cursor);
    				index += 1;
    			} while (cursor.moveToNext());
    		}
    		
    		return keyIds;
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		return null;
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    }

    
    /**
     * 해당 AAID 에 해당하는 Sign 인증서 리스트를 반환
     * 
     * @param aaid      해당 인증장치 고유번호
     * @return Sign 인증서 목록 (Sign 인증서가 없으면 null)
     */
    public String[] getSignCertList(final String aaid)
    {
        Cursor cursor = null;
        String[] arrSignCertList = null;
        
        try 
        {
            // Each registration row of the AAID is visited, and rows whose signcert column is not
            // null are packed from index 0 upward.
            final String selection = "aaid = ?";
            cursor = m_db.query("kica_registerinfotbl", null, selection, new String[] { String.valueOf(aaid) }, null, null, null);
            
            if (!cursor.moveToFirst()) 
            {
                // 해당 데이터가 없을 경우
                return null;
            }
            else
            {
                // Sign 인증서 설정 개수
                arrSignCertList = new String[cursor.getCount()];
                
                int index = 0;
                do 
                {
                    String signCert = FingerprintHelper.getSignCert(cursor);
                    
                    if (signCert != null)
                    {
                        arrSignCertList[index]  = signCert;
                        index++;
                    }
                } while (cursor.moveToNext());
                
                // When every matching row has a null signcert, index stays 0 and null is returned,
                // the same as when no row matched.
                if (0 == index)
                {
                    return null;
                }
            }
            
            return arrSignCertList;
            
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return null;
        } 
        finally 
        {
            if (cursor != null)
                cursor.close();
        }
    }
    
    /**
     * 해당 AAID, AppId, KeyHandle에 해당 Sign 인증서를 반환
     * 
     * @param aaid      해당 fido인증장치 고유번호
     * @param appId     해당 Application ID
     * @param keyHandle KeyHandle 값
     * @return Sign 인증서 (검색 결과가 없으면 null)
     */
    public String getSignCerts(final String aaid, final String appId, final String keyHandle)
    {
        Cursor cursor = null;
        String signCert = null;
        
        try 
        {
            // AAID, AppId, KeyHandle로 RegisterInfo 검색
            final String selection = "aaid = ? and appid = ? and keyhandle = ?";
            // keyhandle has no unique constraint, so when several rows match, only the first row
            // the cursor returns supplies the sign certificate.
            final String[] selectionArgs = new String[] { String.valueOf(aaid), String.valueOf(appId), String.valueOf(keyHandle) };
            
            cursor = m_db.query("kica_registerinfotbl", null, selection, selectionArgs, null, null, null);
            
            if (!cursor.moveToFirst()) 
            {
                return null;
            }
            else
            {
                signCert = FingerprintHelper.getSignCert(cursor);
                return signCert;
            }
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return null;
        } 
        finally 
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * UV키 토큰값을 리턴하는 method
     *
     * @return byte[] UV키 토큰값
     */
    public byte[] getUVToken()
    {
        Cursor cursor = null;
        byte[] uvToken = null;

        try
        {
            // Same single-row pattern as getASMToken, reading the uvtoken column instead.
            cursor = m_db.query("kica_configtbl", null, null, null, null, null, null);

            if (cursor.getCount() == 1)
            {
                cursor.moveToFirst();

                uvToken = KeyStoreHelper.getUvToken(cursor);
            } else
            {
                AsmLogger.warning(LOG_TAG, "getASMConfig : asmconfig \uc815\ubcf4\uac00 \uc5c6\uc74c");
            }
            return uvToken;
        } catch (Exception e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (cursor != null)
            	cursor.close();
        }
    }
    
    /**
     * Holds the AAID of the last row visited by getKFIDODelCert; it stays null until that method
     * finds a match.
     */
    public String getdeleteAAID()
    {
        return m_delAAID;
    }
    
    /**
     * Holds the keyid from the same row as getdeleteAAID, so the two values always come from one
     * registration record.
     */
    public String getdeleteKeyID()
    {
        return m_delKeyID;
    }


    
    /**
     * 인증장치 정보 삽입 수행 method.
     *
     * @param authenticatorInfo ASM 인증장치 정보
     *
     * @return boolean 인증장치정보 삽입결과
     */
    public boolean insertASMAuthenticator(AsmAuthenticatorInfo authenticatorInfo)
    {
        // Column names must stay aligned with the private cursor mapper and the CREATE TABLE in
        // onCreate; booleans are stored as 1 or 0 because SQLite has no boolean type.
        ContentValues values = new ContentValues();

        values.put("aaid", authenticatorInfo.getAAID());
        values.put("authenticatorindex", authenticatorInfo.getAuthenticatorIndex());
        values.put("asmversions", authenticatorInfo.getAsmVersions());
        values.put("isuserenrolled", authenticatorInfo.isUserEnrolled() ? 1 : 0);
        values.put("hassettings", authenticatorInfo.isHasSettings() ? 1 : 0);
        values.put("assertionscheme", authenticatorInfo.getAssertionScheme());
        values.put("authenticationalg", authenticatorInfo.getAuthenticationAlg());
        values.put("attestationtypes", authenticatorInfo.getAuthenticatorTypes());
        values.put("userverification", authenticatorInfo.getUserVerification());
        values.put("keyprotection", authenticatorInfo.getKeyProtection());
        values.put("matcherprotection", authenticatorInfo.getMatcherProtection());
        values.put("attachmenthint", authenticatorInfo.getAttachmentHint());
        values.put("issecondfactoronly", authenticatorInfo.isSecondFactorOnly() ? 1 : 0);
        values.put("isroamingauthenticator", authenticatorInfo.isRoamingAuthenticator() ? 1 : 0);
        values.put("supportedextensionids", authenticatorInfo.getSupportedExtensionIds());
        values.put("tcdisplay", authenticatorInfo.getTcDisplay());
        values.put("tccontenttype", authenticatorInfo.getContentType());
        values.put("tcpngs", authenticatorInfo.getTcPngs());
        values.put("title", authenticatorInfo.getTitle());
        values.put("description", authenticatorInfo.getDescription());
        values.put("icon", authenticatorInfo.getIcon());

        long 	result = 0;

        try
        {
            // insertOrThrow throws on constraint errors instead of returning -1, so a duplicate
            // aaid (the primary key) or a null in a NOT NULL column lands in the catch and returns
            // false.
            result = m_db.insertOrThrow("kica_authenticatorinfotbl", null, values);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        // The -1 check covers a failed insert that reports through its row-id result instead of
        // throwing.
        return (result != -1);
    }

    
    /**
     * 등록정보 삽입 수행하는 method
     *
     * @param info ASM Regist Info
     *
     * @return boolean 삽입결과
     */
    public boolean insertRegisterInfo(RegisterInfo info)
    {
        // aaid must already exist in kica_authenticatorinfotbl; with foreign keys on, the insert
        // otherwise fails and the method returns false.
        ContentValues values = new ContentValues();
        values.put("aaid", info.getAAID());
        values.put("callerid", info.getCallerId());
        values.put("personaid", info.getPersonaId());
        values.put("appid", info.getAppId());
        values.put("keyhandle", info.getKeyHandle());
        values.put("keyid", info.getKeyId());
        values.put("currenttimestamp", info.getCurrentTimeStamp());
        
        // The value from getSessionId goes into signcert, and the value from getUserLabel goes
        // into kmcert only when a signcert is present, so a kmcert is never stored without a
        // signcert; absent columns stay NULL.
        String signCert = info.getSessionId();
        if (null != signCert)
        {
            values.put("signcert", signCert);
            
            String kmCert = info.getUserLabel();
            if (null != kmCert)
            {
                values.put("kmcert", kmCert);
            }
        }

        long 	result = 0;

        try
        {
            // The schema does not prevent duplicate appid and keyid pairs, and the unique-match
            // lookups later treat such duplicates as no result.
            result = m_db.insertOrThrow("kica_registerinfotbl", null, values);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return (result != -1);
    }

    
    /**
     * KFIDO용 등록정보 삭제 수행하는 method
     *
     * @param registID  등록 고유번호 (AAID)
     * @param keyId     Key ID
     *
     * @return boolean  삭제 결과 (성공 true, 실패 false)
     */
    public boolean kFIDODelASMRegisterInfo(String registID, String keyId)
    {
        // Works like deleteASMRegisterInfo but matches on aaid instead of appid; registID supplies
        // the aaid value.
        if (registID == null) {
            
            AsmLogger.warning(LOG_TAG, "deleteASMRegisterInfo : AAId\uac00 null\uc784");
            return false;
            
        } else if (keyId == null) {
            
            AsmLogger.warning(LOG_TAG, "deleteASMRegisterInfo : keyId\uac00 null\uc784");
            return false;
            
        }

        try
        {
            String whereClause  = "aaid = ? and keyid = ?";

            // Removes every row with this aaid and keyid pair; as with the other deletes, true
            // comes back even if no row matched.
            m_db.delete("kica_registerinfotbl", whereClause, new String[] { registID, keyId });
            
            return true;
            
        } catch (Exception e) {
            
            e.printStackTrace();
            return false;
            
        }
    }
    
    
    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        AsmLogger.info(LOG_TAG, "ASM DB onCreate");

        // aaid is the primary key, so each authenticator appears only once; SHORT is not a native
        // SQLite type and gets numeric affinity.
        db.execSQL( "CREATE TABLE kica_authenticatorinfotbl"
                    + " ( "
                    + "aaid TEXT NOT NULL, "
                    + "authenticatorindex SHORT NOT NULL, "
                    + "asmversions TEXT NOT NULL, "
                    + "isuserenrolled INTEGER NOT NULL, "
                    + "hassettings INTEGER NOT NULL, "
                    + "assertionscheme TEXT NOT NULL, "
                    + "authenticationalg SHORT NOT NULL, "
                    + "attestationtypes TEXT NOT NULL, "
                    + "userverification INTEGER NOT NULL, "
                    + "keyprotection SHORT NOT NULL, "
                    + "matcherprotection SHORT NOT NULL, "
                    + "attachmenthint SHORT NOT NULL, "
                    + "issecondfactoronly INTEGER NOT NULL, "
                    + "isroamingauthenticator INTEGER NOT NULL, "
                    + "supportedextensionids TEXT, "
                    + "tcdisplay SHORT NOT NULL, "
                    + "tccontenttype TEXT, "
                    + "tcpngs TEXT, "
                    + "title TEXT, "
                    + "description TEXT, "
                    + "icon TEXT, "
                    + "CONSTRAINT sqlite_autoindex_authenticatortbl_1 PRIMARY KEY (aaid)"
                    + ");"
        );

        // Each registration row references its authenticator's aaid with ON DELETE CASCADE; SQLite
        // table names are case-insensitive, so kica_authenticatorInfotbl resolves to the
        // authenticator table. keyhandle and keyid are nullable and have no unique constraint.
        db.execSQL( "CREATE TABLE kica_registerinfotbl"
                    + " ( "
                    + "aaid TEXT NOT NULL CONSTRAINT aaid_foreignkey "
                    + "REFERENCES kica_authenticatorInfotbl(aaid) ON DELETE CASCADE, "
                    + "callerid TEXT NOT NULL, "
                    + "personaid TEXT NOT NULL, "
                    + "appid TEXT NOT NULL, "
                    + "keyhandle TEXT, "
                    + "keyid TEXT, "
                    + "currenttimestamp INTEGER NOT NULL, "
            		+ "signcert TEXT, "
            		+ "kmcert TEXT"
                    + ");"
        );

        // Indexes on aaid and appid support the filters that most registration lookups start with.
        db.execSQL( "CREATE INDEX [aaid_idx] ON [kica_registerinfotbl] ([aaid]);" );

        db.execSQL( "CREATE INDEX [appid_idx] ON [kica_registerinfotbl] ([appid]);" );

        // The configuration table has no key; authindex defaults to 1, and the update methods
        // rewrite every row in it.
        db.execSQL( "CREATE TABLE kica_configtbl ( "
                    + "asmtoken BLOB(32), "
                    + "authindex INTEGER DEFAULT 1, "
                    + "uvtoken BLOB"
                    + ");"
        );

        // Seeds the configuration row through KeyStoreHelper; the getters and update methods
        // expect exactly one row to be there.
        db.execSQL(KeyStoreHelper.createTokenInsertQuery());
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // An upgrade discards all stored authenticators, registrations and tokens, and onCreate
        // then rebuilds the schema from scratch.
        db.execSQL("DROP TABLE IF EXISTS kica_authenticatorinfotbl");
        db.execSQL("DROP TABLE IF EXISTS kica_registerinfotbl");
        db.execSQL("DROP TABLE IF EXISTS kica_configtbl");

        onCreate(db);
    }

    /**
     * Marks the current transaction for commit at endTransaction; Android expects no further
     * database work between this call and endTransaction.
     */
    public void setTransactionSuccessful()
    {
        m_db.setTransactionSuccessful();
    }

    /**
     * 인증장치 인덱스 업데이트 method
     *
     * @param aaid 				FIDO 인증장치 고유번호
     * @param authenticatorIndex 인증장치 인덱스
     *
     * @return boolean 업데이트 결과
     */
    public boolean updateAuthenticatorIndex(final String aaid, final short authenticatorIndex)
    {
        int count = 0;
        try
        {
            ContentValues values = new ContentValues();

            final String whereClause = "aaid = ?";
            values.put("authenticatorindex", authenticatorIndex);

            // aaid is the primary key, so the update touches at most one row; true requires
            // exactly one, so an unknown aaid gives false.
            count = m_db.update("kica_authenticatorinfotbl", values, whereClause, new String[] { String.valueOf(aaid) });
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return (count == 1);
    }

    /**
     * 설정정보중 인증장치 인덱스를 업데이트 하는 method
     *
     * @param authIndex 인증장치 인덱스
     *
     * @return boolean 업데이트 결과
     */
    public boolean updateNextAuthIndex(short authIndex)
    {
        int count = 0;
        try
        {
            ContentValues values = new ContentValues();
            values.put("authindex", authIndex);

            // A null where clause updates every configuration row; true requires exactly one
            // updated row, so for example an empty table gives 0 and false.
            count = m_db.update("kica_configtbl", values, null, null);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return (count == 1);
    }

    /**
     * 설정정보중 UV 토큰값을 업데이트 하는 method
     *
     * @param bytes UV 토큰 값
     *
     * @return boolean 업데이트 결과
     */
    public boolean updateUVToken(byte[] bytes)
    {
        int count = 0;
        try
        {
            ContentValues values = new ContentValues();
            values.put("uvtoken", bytes);

            // Same single-row rule as updateNextAuthIndex; a null array stores SQL NULL in
            // uvtoken.
            count = m_db.update("kica_configtbl", values, null, null);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return (count == 1);
    }
}
