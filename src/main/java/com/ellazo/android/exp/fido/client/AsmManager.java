/*
 * Keeps a process-wide static registry of AsmSession objects, one per ASM launch intent, together
 * with counters and per-operation state. initialize creates the empty registry and starts
 * discovery through AsmRequester, and registerAsm puts each session at the slot taken from its
 * request code. The lookups scan sessions by AAID substring, and the two app ID methods pair each
 * session's authenticator infos by index with its app registration arrays, writing the matching
 * key IDs into those shared AuthenticatorInfo objects. clearState zeroes the counters, empties
 * each session in place and clears AsmRequester and AsmResponseReceiver state. Every method that
 * iterates asmSessions needs initialize to have run, since the vector starts null.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.Intent;

import com.ellazo.android.exp.fido.client.asmobj.AppRegistration;
import com.ellazo.android.exp.fido.uaf.protocol.AuthenticatorInfo;

import java.util.Vector;

public class AsmManager {

    /**
     * Slot position comes from the request code in registerAsm, so the index of a session carries
     * meaning and is kept across clearState.
     */
    private static Vector<AsmSession> asmSessions;
    /**
     * The four counters are only compared and zeroed in this class; nothing here increments them.
     */
    static int availableAsmCount;
    static int availableAppRegisterCount;
    static int currentAsmCount;
    static int currentAppRegisterCount;
    private static String currentAppId;
    // ASM GetInfo 응답의 K-FIDO 인증서 정보 확장 값 (없으면 null)
    static String kExclusiveData;

    private static final String logTag = "c";

    /**
     * Returns the first session in slot order with an authenticator whose AAID contains the given
     * AAID as a substring, or null if none does.
     */
    public static AsmSession findAsmByAuthenticatorInfo(AuthenticatorInfo authenticatorInfo) {
        AsmSession findedASM = null;

        for (AsmSession asm : asmSessions) {
            if (asm.containsAaid(authenticatorInfo.getAAID())) {
                findedASM = asm;
                break;
            }
        }

        return findedASM;
    }

    /**
     * Same substring match as findAsmByAuthenticatorInfo, taking the AAID string directly and
     * logging the outcome.
     */
    public static AsmSession findAsmByAaid(String AAID) {
        Logger2.log(logTag, "getASMByAAID in..");

        for (AsmSession asm : asmSessions) {
            if (asm.containsAaid(AAID)) {
                Logger2.log(logTag, "matching aaid : " + AAID);
                return asm;
            }
        }

        Logger2.log(logTag, "not matched : " + AAID);

        return null;
    }

    public static void registerAsm(int requestCode, Intent intent) {
        AsmSession asm = new AsmSession();
        asm.setIntent(intent);
        // Vector.add inserts at the index and shifts later slots; the index must lie between 0 and
        // the current size, so request code 0x08000000 maps to slot 0 and on an empty vector only
        // that code can be registered first.
        asmSessions.add(requestCode - 0x08000000, asm);
    }

    /**
     * A new vector discards any sessions from an earlier initialize before discovery is sent.
     */
    public static void initialize(Activity activity) {
        asmSessions = new Vector<AsmSession>();
        AsmRequester.sendDiscovery(activity);
    }

    public static boolean isAsmLimitReached() {
        Logger2.log(logTag, "currentASMCount : " + currentAsmCount
                + " , availableASMCount : " + availableAsmCount);
        // With both counts zero, as after clearState, this reports the limit as reached.
        return currentAsmCount >= availableAsmCount;
    }

    public static boolean isAppRegisterLimitReached() {
        Logger2.log(logTag, "currentAppRegisterCount : "
                + currentAppRegisterCount + " , availableAppRegisterCount : "
                + availableAppRegisterCount);
        return currentAppRegisterCount >= availableAppRegisterCount;
    }

    /**
     * Returns every authenticator with a registration for appId, setting its key IDs from that
     * registration; getAppRegistration(i) needs the session's registration vector sized to its
     * authenticator infos, or Vector.get throws.
     */
    public static AuthenticatorInfo[] getMatchingAuthInfos(String appId) {
        Logger2.log(logTag, "appid : " + appId);
        Vector<AuthenticatorInfo> result = new Vector<AuthenticatorInfo>();

        for (AsmSession asm : asmSessions) {
            if (asm != null) {
                Vector<AuthenticatorInfo> authInfos = asm.getAuthenticatorInfos();

                for (int i = 0; i < authInfos.size(); i++) {
                    if (asm.getAppRegistration(i) != null) {
                        for (AppRegistration appReg : asm.getAppRegistration(i)) {
                            Logger2.log(logTag, "Compare AppID : "
                                    + appReg.getAppID());
                            if (appReg.getAppID().equals(appId)) { // authenticator에 등록된 app만 추출해서 넣음
                                Logger2.log(logTag, "=======authinfo assign..========");
                                Logger2.log(logTag, "KeyID length : "
                                        + appReg.getKeyIDs().length);
                                for (int key = 0; key < appReg.getKeyIDs().length; key++) {
                                    Logger2.log(logTag, "KeyID Value ["
                                            + key + "] : "
                                            + appReg.getKeyIDs()[key]);
                                }
                                // Mutates the AuthenticatorInfo held by the session, so the key
                                // IDs stay on it for later callers.
                                authInfos.get(i).setKeyID(appReg.getKeyIDs());
                                // An authenticator is added once per matching registration.
                                result.add(authInfos.get(i));
                                Logger2.log(logTag, "=============================");
                            } else {
                                Logger2.log(logTag, "Rest KeyID Value : "
                                        + appReg.getKeyIDs()[0]);
                            }
                        }
                    }
                }
            }
        }

        // Gives an empty array when nothing matches, where getAuthInfosForAppId gives null.
        return result.toArray(new AuthenticatorInfo[result.size()]);
    }

    public static Vector<AsmSession> getAsmList() {
        return asmSessions;
    }

    /**
     * Two passes: the first counts matching registrations to size the array, the second fills it
     * in the same order; for example one match in the first session and two in the second give an
     * array of length 3, and zero matches return null.
     */
    public static AuthenticatorInfo[] getAuthInfosForAppId(String appId) {
        Logger2.log(logTag, "appid : " + appId);
        int matchCounter = 0;

        for (AsmSession asm : asmSessions) {
            if (asm != null) {
                Vector<AuthenticatorInfo> authInfos = asm.getAuthenticatorInfos();
                Logger2.log(logTag, "authinfos.size() = " + authInfos.size());

                for (int i = 0; i < authInfos.size(); i++) {
                    Logger2.log(logTag, "asm.getAppRegistration(" + i + ")= "
                            + asm.getAppRegistration(i));
                    if (asm.getAppRegistration(i) != null) {
                        for (AppRegistration appReg : asm.getAppRegistration(i)) {
                            Logger2.log(logTag, "appReg.getAppID : "
                                    + appReg.getAppID());
                            if (appReg.getAppID().equals(appId)) {
                                Logger2.log(logTag, "match point...");
                                matchCounter++;
                            }
                        }
                    }
                }
            }
        }

        AuthenticatorInfo[] result = null;
        if (matchCounter > 0) {
            result = new AuthenticatorInfo[matchCounter];

            // The counter is reused as the write index for the second pass.
            matchCounter = 0;
            for (AsmSession asm : asmSessions) {
                if (asm != null) {
                    Vector<AuthenticatorInfo> authInfos = asm.getAuthenticatorInfos();

                    for (int i = 0; i < authInfos.size(); i++) {
                        if (asm.getAppRegistration(i) != null) {
                            for (AppRegistration appReg : asm.getAppRegistration(i)) {
                                if (appReg.getAppID().equals(appId)) {
                                    Logger2.log(logTag, "authinfo assign..");
                                    authInfos.get(i).setKeyID(appReg.getKeyIDs());
                                    result[matchCounter] = authInfos.get(i);
                                    matchCounter++;
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Flattens every session's authenticator infos in slot order, first summing sizes to size the
     * array; sessions holding 2 and 1 infos give an array of 3.
     */
    public static AuthenticatorInfo[] getAllAuthenticatorInfos() {
        int authInfoCount = 0;
        for (AsmSession asm : asmSessions) {
            authInfoCount += asm.getAuthenticatorInfos().size();
        }

        AuthenticatorInfo[] result = new AuthenticatorInfo[authInfoCount];
        int i = 0;
        for (AsmSession asm : asmSessions) {
            for (AuthenticatorInfo info : asm.getAuthenticatorInfos()) {
                result[i++] = info;
            }
        }

        for (AuthenticatorInfo info : result) {
            Logger2.log(logTag, "authinfo's AAID := " + info.getAAID());
        }

        return result;
    }

    public static String getKExclusiveData() {
        return kExclusiveData;
    }

    public static String getCurrentAppId() {
        return currentAppId;
    }

    /**
     * Sessions are emptied with reset but stay in the vector, so their slots survive for the next
     * operation.
     */
    public static void clearState() {
        Logger2.log(logTag, "clear called...");
        availableAsmCount = 0;
        availableAppRegisterCount = 0;
        currentAsmCount = 0;
        currentAppRegisterCount = 0;
        if (asmSessions != null) {
            for (AsmSession intentAuthenticator : asmSessions) {
                intentAuthenticator.reset();
            }
        }

        currentAppId = null;
        kExclusiveData = null;
        AsmRequester.resetCounters();
        AsmResponseReceiver.clearAssertions();
    }
}
