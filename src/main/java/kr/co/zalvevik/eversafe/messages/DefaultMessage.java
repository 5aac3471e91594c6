/*
 * Each constant pairs a string resource name, which MessageConverter looks up in the host app,
 * with the English text returned for "en" or when that resource is absent.
 */
package kr.co.zalvevik.eversafe.messages;

/**
 * The fixed messages of the SDK: the name of their string resource and the English text used when
 * the language is "en".
 */
public enum DefaultMessage {
    ES_MODULE_ERROR("es_module_error", "#01-902 The security module failed to start. Please run the app again."),
    ES_TOAST("es_toast_message", "Eversafe is protecting this app."),
    ES_UNKOWN("es_threat_unknown", "An unknown threat was found.");

    public final String resourceName;
    public final String english;

    DefaultMessage(String resourceName, String english) {
        this.resourceName = resourceName;
        this.english = english;
    }
}
