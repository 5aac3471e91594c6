/*
 * Builds the SQL that seeds one default row of kica_configtble: user verify 1, token lifetime 0,
 * and the hash of a fixed passcode literal written as a hex blob. If CryptoHelper throws
 * AuthException, the method returns null instead of SQL.
 */
package com.ellazo.android.exp.fido.authenticator.db;

import com.ellazo.android.exp.fido.uaf.auth.common.AuthException;
import com.ellazo.android.exp.fido.uaf.auth.crypto.CryptoHelper;
import com.ellazo.android.exp.fido.uaf.util.ByteHelper;

public final class DefaultConfigSeed 
{
    public static String buildInsertSql(){
        byte[] hashed;
        
    	try {
    		hashed = CryptoHelper.hashWithSHA256("1234".getBytes());
    	} catch (AuthException ex) {
    		return null;
    	}
    	
        // x'…' is SQLite's blob literal, so the hash is stored as bytes rather than as text.
        return "INSERT INTO kica_configtble (userverify, tokenlifetime, passcode) VALUES (1, 0, x'" + ByteHelper.byteArrayToHexString(hashed) + "');";
    }
}
