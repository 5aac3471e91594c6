/*
 * Starts the host app's UAFClient activity for a UAF intent type through startActivityForResult,
 * storing the built intent as pendingIntent and the package name in a static. The stored context
 * must be an Activity, since both start methods cast it. startUafIntent launches only for DISCOVER
 * or an unrecognised type: the other three listed types throw KICARPException before any launch.
 * startUafIntentWithDevice adds a deviceId and, per type, the message, channel bindings and
 * exclusive data, throwing when a required one is null. isUafClientInstalled queries the
 * PackageManager for the FIDO operation intent and does not depend on the start methods.
 */
package com.ellazo.android.exp.fido.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.ellazo.android.exp.fido.rp.api.exception.KICARPException;

import java.io.Serializable;

/**
 * UAFIntentType values: CHECK_POLICY, UAF_OPERATION, DISCOVER, UAF_OPERATION_COMPLETION_STATUS
 */
public final class UafIntentLauncher {

    /**
     * Set just before each launch, so it holds the most recently started intent.
     */
    private Intent pendingIntent = null;
    private String matchedPackageName = null;
    private String matchedActivityName = null;
    private Context context = null;
    /**
     * Sent only with DISCOVER intents, as the KICADiscoverKey extra.
     */
    private int discoverKey = 0;
    /**
     * Static, so it is shared by every launcher; both start methods set it to the host context's
     * package name.
     */
    private static String lastPackageName;

    /**
     * Creates a launcher that always uses discover key 0.
     *
     * @param aContext    (Activity)
     * @param discoverKey ignored
     */
    public UafIntentLauncher(Context aContext, int discoverKey) {
        this.context = aContext;
        this.discoverKey = 0;
    }
    /**
     * Keeps the given discover key, unlike the two-argument constructor.
     */
    public UafIntentLauncher(Context aContext, int discoverKey, int pwConfig) {
        this.context = aContext;
        this.discoverKey = discoverKey;
    }

    public static String getLastPackageName() {
        return lastPackageName;
    }

    public final void startUafIntent(
            String UAFIntentType,
            String message,
            String channelBindings,
            int code,
            String exclusiveData) throws KICARPException {
        Intent intent = new Intent();
        String packageName = this.context.getPackageName();
        lastPackageName = this.context.getPackageName();
        Logger2.log("KICA_Client", "Package : " + packageName + "/ ActivityName : com.ellazo.android.exp.fido.client.uafprocess.UAFClient");
        ComponentName cn = new ComponentName(packageName, "com.ellazo.android.exp.fido.client.uafprocess.UAFClient");
        lastPackageName = packageName;
        intent.setComponent(cn);
        intent.putExtra("UAFIntentType", UAFIntentType);
        // For DISCOVER only the type and discover key go into the intent; an unrecognised type
        // launches with just the type extra.
        if (UAFIntentType.equals("DISCOVER")) {
            Logger2.log("KICA_Client", "### UAFDiscover ###");
            intent.putExtra("KICADiscoverKey", discoverKey);
        }  else if (UAFIntentType.equals("CHECK_POLICY")) {
            Logger2.log("KICA_Client", "### UAFCheckPolicy ###");
            // CHECK_POLICY, UAF_OPERATION and UAF_OPERATION_COMPLETION_STATUS each throw here
            // whatever message holds, so no activity starts for them.
            throw new KICARPException("message is requried attribute");
        } else if (UAFIntentType.equals("UAF_OPERATION")) {
            Logger2.log("KICA_Client", "### UAFOperation ###");
            throw new KICARPException("message is requried attribute");
        } else if (UAFIntentType.equals("UAF_OPERATION_COMPLETION_STATUS")) {
            Logger2.log("KICA_Client", "### UAFOperationCompletionStatus ###");
            throw new KICARPException("message is requried attribute");
        }

        this.pendingIntent = intent;
        ((Activity) this.context).startActivityForResult(intent, code);
        ((Activity) this.context).overridePendingTransition(0, 0);
    }


    public final void startUafIntentWithDevice(
            String UAFIntentType,
            String message,
            String channelBindings,
            int code,
            String exclusiveData,
            String deviceId) throws KICARPException {
        Intent intent = new Intent();
        String packageName = this.context.getPackageName();
        lastPackageName = this.context.getPackageName();
        Logger2.log("KICA_Client", "Package : " + packageName + "/ ActivityName : com.ellazo.android.exp.fido.client.uafprocess.UAFClient");
        ComponentName cn = new ComponentName(packageName, "com.ellazo.android.exp.fido.client.uafprocess.UAFClient");
        lastPackageName = packageName;

        intent.setComponent(cn);
        intent.putExtra("UAFIntentType", UAFIntentType);
        // Added for every type, including when deviceId is null.
        intent.putExtra("deviceId",deviceId);
        if (UAFIntentType.equals("DISCOVER")) {
            Logger2.log("KICA_Client", "### UAFDiscover ###");
            intent.putExtra("KICADiscoverKey", discoverKey);
        } else if (UAFIntentType.equals("CHECK_POLICY")) {
            Logger2.log("KICA_Client", "### UAFCheckPolicy ###");
            // A null message throws before launch, so pendingIntent keeps its previous value.
            if (message == null)
                throw new KICARPException("message is requried attribute");
            intent.putExtra("message", message);
        } else if (UAFIntentType.equals("UAF_OPERATION")) {
            Logger2.log("KICA_Client", "### UAFOperation ###");
            if (message == null)
                throw new KICARPException("message is requried attribute");
            Logger2.log("KICA_Client", "[Intent Type]msg : " + message);
            intent.putExtra("message", message);
            // Channel bindings are required for UAF_OPERATION only, and are checked after the
            // message extra is already set.
            if (channelBindings == null)
                throw new KICARPException("channelbinding is requiered attribute");
            Logger2.log("KICA_Client", "[Intent Type]cha : " + channelBindings);
            intent.putExtra("channelBindings", channelBindings);
            // Exclusive data is optional and is added only when present.
            if (exclusiveData != null) {
                Logger2.log("KICA_Client", "[Intent Type]ExclusiveData : " + exclusiveData);
                intent.putExtra("exclusiveData", exclusiveData);
            }
        } else if (UAFIntentType.equals("UAF_OPERATION_COMPLETION_STATUS")) {
            Logger2.log("KICA_Client", "### UAFOperationCompletionStatus ###");
            if (message == null)
                throw new KICARPException("message is requried attribute");
            Logger2.log("KICA_Client", "msg : " + message);
            intent.putExtra("message", message);
            // The Serializable cast selects the putExtra(String, Serializable) overload, storing
            // an explicit null responseCode extra.
            intent.putExtra("responseCode", (Serializable) null);
        }
        this.pendingIntent = intent;

        ((Activity) this.context).startActivityForResult(intent, code);

        ((Activity) this.context).overridePendingTransition(0, 0); // no transition animation

    }


    /**
     * True only if an activity for the FIDO operation intent belongs to the package
     * com.ellazo.android.exp.fido.client, compared without case; the match fields are cleared after
     * every package that does not match.
     */
    public final boolean isUafClientInstalled() {
        Intent intent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setType("application/fido.uaf_client+json");
        PackageManager pm = this.context.getPackageManager();

        // Walks resolved activities, stopping at the first whose package equals the expected name
        // ignoring case.
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, PackageManager.GET_META_DATA)) {

            this.matchedPackageName = resolveInfo.activityInfo.packageName;
            if (matchedPackageName.equalsIgnoreCase("com.ellazo.android.exp.fido.client")) {
                this.matchedActivityName = resolveInfo.activityInfo.name;
                break;
            }

            this.matchedActivityName = null;
            this.matchedPackageName = null;
        }

        // Both fields must be set, which after a non-matching last entry they are not; if the
        // query returns no activities the fields keep their values from an earlier call.
        return this.matchedPackageName != null && this.matchedActivityName != null;

    }

    public final Intent getPendingIntent() {
        return this.pendingIntent;
    }

}
