/*
 * Holds the state for an ASM GetRegistrations request, which has two stages: start and return the
 * response. executeTask wraps this object in a new GetRegistrationsStepTask for each step. The
 * helpers parse the raw JSON request and list, for the authenticator stored in m_authenticator,
 * each app ID registered for a caller together with its key IDs.
 */
package com.ellazo.android.exp.fido.asm.api.task;

import android.os.Bundle;

import com.ellazo.android.exp.fido.asm.ASMActivity;
import com.ellazo.android.exp.fido.asm.api.obj.AppRegistration;
import com.ellazo.android.exp.fido.asm.api.obj.GetRegistrationsOut;
import com.ellazo.android.exp.fido.asm.api.obj.GetRegistrationsRequest;
import com.ellazo.android.exp.fido.asm.db.ASMDBHelper;
import com.ellazo.android.exp.fido.asm.db.AsmAuthenticatorInfo;
import com.ellazo.android.exp.fido.authenticator.db.AuthDBHelper;

public class GetRegistrationsTask implements ASMTask {
    private static final String CLASS_TAG = "GetRegistrationsTask";

    public static final int Stage1_Start = 0x01;
    public static final int Stage2_ReturnGetRegistrationsResponse = 0x02;

    ASMActivity m_activity;
    private String m_strRequest;

    int m_currentStage;
    short m_statusCode;

    GetRegistrationsRequest m_request;
    GetRegistrationsOut m_getRegistrationsOut;

    AsmAuthenticatorInfo m_authenticator;

    ASMDBHelper m_asmDBHelper;
    AuthDBHelper m_authDBHelper;

    public GetRegistrationsTask( ASMActivity activity, String request, ASMDBHelper asmDbHelper, AuthDBHelper authDbhelper ) {
      m_activity = activity;
      m_strRequest = request;
      m_asmDBHelper = asmDbHelper;
      m_authDBHelper = authDbhelper;
    }

    /**
     * Parse errors print a stack trace and yield null, so callers must check the result.
     */
    final GetRegistrationsRequest createGetRegistrationsRequest() {
        GetRegistrationsRequest request = null;
        try {
            request =  GetRegistrationsRequest.fromJSON( m_strRequest );
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return request;
    }

    /**
     * m_authenticator must be set before this runs, since its AAID is read for every lookup. A
     * null app-ID list gives an empty array, so the result is never null. Each app ID is paired
     * with whatever key-ID array the database returns for that AAID and app ID.
     */
    final AppRegistration[] getAppRegistrations( String authenticatorIndex , String callerID ) {
      String[] appIds = m_asmDBHelper.getAppIds( m_authenticator.getAAID() , authenticatorIndex, callerID );
      if( appIds == null ) return new AppRegistration[0];

      AppRegistration[] registrationList = new AppRegistration[appIds.length];
      String[] keyIds;

      for( int i = 0 ; i< registrationList.length ; i++ ) {
        keyIds = m_asmDBHelper.getKeyIds( m_authenticator.getAAID() , appIds[i] );
        registrationList[i] = new AppRegistration( appIds[i] , keyIds );
      }
      return registrationList;
    }

    /**
     * Builds a fresh step task around this object for each call and runs the requested step with
     * its Bundle.
     */
    @Override
    public void executeTask( int step, Bundle data ) {
        GetRegistrationsStepTask task = new GetRegistrationsStepTask( this, (byte) 0 );
        task.execute( step, data );
    }
}
