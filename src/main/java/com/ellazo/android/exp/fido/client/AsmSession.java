/*
 * Holds what one ASM reported: its launch intent, its authenticator infos, extra infos and one
 * AppRegistration array per authenticator, kept at the same index as that authenticator.
 * resizeAppRegistrations has to run after addAuthenticatorInfos and before setAppRegistration or
 * getAppRegistration, because Vector.set and get throw for indexes at or past the size. Padding
 * from setSize leaves null entries, which AsmManager skips as having no registrations. reset
 * empties the object so AsmManager can reuse it in the same slot.
 */
package com.ellazo.android.exp.fido.client;

import android.content.Intent;

import com.ellazo.android.exp.fido.client.asmobj.AppRegistration;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Vector;

public class AsmSession {

    private final String logTag = AsmSession.class.getSimpleName();
    private Intent intent;
    private Vector<AuthenticatorInfo> authenticatorInfos;
    private Vector<AuthenticatorInfo> extraAuthenticatorInfos;
    private Vector<AppRegistration[]> appRegistrations;
    private String appId;

    public AsmSession() {
        this.authenticatorInfos = new Vector<AuthenticatorInfo>();
        this.extraAuthenticatorInfos = new Vector<AuthenticatorInfo>();
        this.appRegistrations = new Vector<AppRegistration[]>();
        this.appId = null;
    }

    public final Intent getIntent() {
        return intent;
    }

    /**
     * Matches by substring and keeps scanning, so the index of the last matching authenticator
     * wins; with AAIDs "A#1" and "A#12" a query of "A#1" returns the second one's index, and no
     * match returns -1.
     */
    public final Short findAuthenticatorIndex(String aaidValue) {
        Short authenticatorIndex = -1;
        for (int i = 0; i < authenticatorInfos.size(); i++) {
            if (authenticatorInfos.get(i).getAAID().indexOf(aaidValue) != -1) {
                authenticatorIndex = authenticatorInfos.get(i).getAuthenticatorIndex();
            }
        }

        return authenticatorIndex;
    }

    public final void setAppRegistration(int index, AppRegistration[] appRegistration) {
        Logger2.log(logTag,
                this.toString() + " reginfolist.add : ["
                        + index + "] = "
                        + appRegistration + " reginfolist instance is "
                        + appRegistrations.toString());
        // Throws if index is not below the size set by resizeAppRegistrations.
        appRegistrations.set(index, appRegistration);
    }

    public final void setIntent(Intent intent) {
        this.intent = intent;
    }
    public final void addExtraAuthenticatorInfo(AuthenticatorInfo val) {
        extraAuthenticatorInfos.add(val);
    }
    /**
     * Appends to the existing list, so calling it twice without reset duplicates entries.
     */
    public final void addAuthenticatorInfos(AuthenticatorInfo[] authenticatorInfos) {
        for (int i = 0; i < authenticatorInfos.length; i++) {
            this.authenticatorInfos.add(authenticatorInfos[i]);
        }
    }

    public final AppRegistration[] getAppRegistration(int index) {
        Logger2.log(logTag,
                this.toString() + " reginfolist.get : ["
                        + index + "] = "
                        + appRegistrations.get(index) + " reginfolist instance is "
                        + appRegistrations.toString());
        return appRegistrations.get(index);
    }

    public final Vector<AuthenticatorInfo> getAuthenticatorInfos() {
        return authenticatorInfos;
    }

    /**
     * True when any authenticator AAID contains the argument as a substring, not only on exact
     * equality.
     */
    public final boolean containsAaid(String AAID) {
        for (AuthenticatorInfo authInfo : authenticatorInfos) {
            if (authInfo.getAAID().indexOf(AAID) != -1) {
                return true;
            }
        }
        return false;
    }

    public final void resizeAppRegistrations() {
        // Grows with null entries or truncates, matching the registration slots to the current
        // authenticator count.
        appRegistrations.setSize(authenticatorInfos.size());
    }

    public final void reset() {
        intent = null;
        appId = null;
        authenticatorInfos.clear();
        extraAuthenticatorInfos.clear();
        appRegistrations.clear();
    }
}
