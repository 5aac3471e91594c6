/*
 * Wipes every registered authenticator from both the ASM store and the authenticator store in one
 * call. The constructor fetches the two database helpers from a Context. deleteAllUser then reads
 * each store's full list and deletes the entries one AAID at a time, inside a transaction on that
 * store's helper.
 */
package com.ellazo.android.exp.fido.asm.util;

import android.content.Context;

import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;
import com.ellazo.android.exp.fido.authenticator.db.AuthenticatorRecord;

public class DeleteAllInfo
{
    private ASMDBHelper     asmDbHelper         = null;
    private AuthDBHelper    authDbHelper        = null;
    
    public DeleteAllInfo(Context context)
    {
        asmDbHelper     = ASMDBHelper.getInstance(context);
        authDbHelper    = AuthDBHelper.getInstance(context);
    }

    public boolean deleteAllUser()
    {
        // Both transactions open before any read. Each is marked successful only when its list
        // came back non-null, and both are ended at the close in either case.
        asmDbHelper.beginTransaction();
        authDbHelper.beginTransaction();
        
        AsmAuthenticatorInfo[] asmAutnticator = asmDbHelper.getAllAuthenticators();
        if (asmAutnticator != null) 
        {
            for (int authIndex = 0 ; authIndex < asmAutnticator.length ; authIndex++)
                asmDbHelper.deleteAuthenticator(asmAutnticator[authIndex].getAAID());
            
            asmDbHelper.setTransactionSuccessful();
        }
        
        AuthenticatorRecord[] authAutnticator = authDbHelper.getAllAuthenticators();
        if (authAutnticator != null)
        {
            for (int authIndex = 0 ; authIndex < authAutnticator.length ; authIndex++)
                authDbHelper.deleteAuthenticator(authAutnticator[authIndex].getAAID());
            
            authDbHelper.setTransactionSuccessful();
        }
        
        asmDbHelper.endTransaction();
        authDbHelper.endTransaction();
        // Every path that gets here returns true, so the result does not tell the caller whether
        // anything was deleted.
        return true;
    }
}
