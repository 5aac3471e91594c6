/*
 * Relays fingerprint events from FingerprintHelper to the Authenticate_Callback of the owning
 * Authenticate_Wrapper, reading wrapper.callback at each event, so that field must be set before
 * any event arrives. Results go on as registration results and status events as verification
 * results.
 */
package com.ellazo.android.exp.fido.authenticator.local.wrapper;

import com.ellazo.android.exp.fido.authenticator.fingerprint.api.FingerprintCallback;

final class AuthCallbackAdapter implements FingerprintCallback
{
    private Authenticate_Wrapper wrapper = null;

    AuthCallbackAdapter(Authenticate_Wrapper wrapper)
    {
        this.wrapper = wrapper;
    }

    @Override
    public final void onResult(boolean bSuccess, String message)
    {
        wrapper.callback.onResultRegister(bSuccess, message);
    }

    @Override
    public final void onStatus(boolean bSuccess, String message)
    {
        String rMsg = null;

        if ( null != message )
        {
            // Matching ignores case, and only these two texts are replaced by AuthenticateCode
            // result strings; any other text, or null, is forwarded as received.
            if (message.equalsIgnoreCase("USER_CANCEL"))
            {
                rMsg = AuthenticateCode.AuthResult_UserCancel;
                message = rMsg;
            }
            else if (message.equalsIgnoreCase("5 identify failed"))
            {
                rMsg = AuthenticateCode.AuthResult_Locking_Wait;
                message = rMsg;
            }
        }

        wrapper.callback.onResultVerify(bSuccess,  message);
    }
}
