/*
 * Chooses between the host app's string resources, found by name at run time, and built-in English
 * text. The language is fixed at construction: "en" in any case selects English and skips every
 * resource lookup. Any other value, including null, reads resources and falls back to English, or
 * to the text passed in, when a name is missing.
 */
package kr.co.zalvevik.eversafe.messages;

import android.content.Context;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity;

/**
 * Turns the module's codes into the texts shown to the user, from the app's string resources
 * (es_*), or in English when the language given is "en".
 */
public class MessageConverter {
    private final Context context;
    private final boolean english;

    public MessageConverter(Context context, String lang) {
        this.context = context;
        this.english = "en".equalsIgnoreCase(lang);
    }

    public String convertAVSubject(EversafeDashboardActivity.ChildPageType type) {
        return type.subject;
    }

    public String convertAVDescription(EversafeDashboardActivity.ChildPageType type) {
        return type.description;
    }

    /**
     * Gives each threat the text of its type (string es_threat_<type>); a threat whose type has no
     * text keeps its own.
     */
    public void convertThreatsMessage(ArrayList<EversafeThreat> threats) {
        if (english) {
            // In English the threats keep their own descriptions untouched.
            return;
        }
        for (EversafeThreat threat : threats) {
            // For a threat type named X this looks up es_threat_X; the list is changed in place.
            String text = string("es_threat_" + threat.getThreatType().name());
            if (text != null) {
                threat.setLocalizedDescription(text);
            }
        }
    }

    /**
     * The module's session error ("#01-902 ...") inside the localized session error text.
     */
    public String convertSessionErrorMessage(String message) {
        if (english) {
            return message;
        }
        int id = context.getResources().getIdentifier("es_session_error", "string", context.getPackageName());
        // getString(id, message) formats the resource with the module's text as its argument; with
        // no es_session_error resource the module text is returned alone.
        return id == 0 ? message : context.getString(id, message);
    }

    public String getResourceString(DefaultMessage message) {
        if (english) {
            return message.english;
        }
        String text = string(message.resourceName);
        return text == null ? message.english : text;
    }

    /**
     * The same text, read through the app's R class by reflection.
     */
    public String getResourceStringReflectMecro(DefaultMessage message) {
        if (english) {
            return message.english;
        }
        try {
            Class<?> strings = Class.forName(context.getPackageName() + ".R$string");
            return context.getString(strings.getField(message.resourceName).getInt(null));
        } catch (Exception e) {
            // Any failure, such as no R class under the package name or no field of that name,
            // falls back to the getIdentifier lookup.
            return getResourceString(message);
        }
    }

    private String string(String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
