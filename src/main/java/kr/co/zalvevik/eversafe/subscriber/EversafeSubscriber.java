/*
 * Callback contract through which the app learns of Eversafe's state changes, errors, warnings,
 * threats and session changes; the two onEversafeError forms differ only in whether a code comes
 * with the message.
 */
package kr.co.zalvevik.eversafe.subscriber;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeThreat;

/**
 * Receives the state changes, errors and threats of Eversafe (EversafeHelper.setSubscriber).
 */
public interface EversafeSubscriber {

    enum EversafeState {
        e_READY,
        e_INITIALING,
        e_INITIALIZED,
        e_DOWNLOADING,
        e_DOWNLOADED,
        e_AUTHORIZED,
        e_LAUNCHING,
        e_LAUNCHED,
        e_BYPASS,
        e_TERMINATED
    }

    void onEversafeStateChanged(EversafeState state);

    void onEversafeError(String message);

    void onEversafeError(String code, String message);

    void onEversafeWarning(String message);

    void onEversafeThreatFound(ArrayList<EversafeThreat> threats);

    void onEversafeSessionIdChanged(String sessionId);

    void onEversafeSessionTokenChanged(String sessionToken);
}
