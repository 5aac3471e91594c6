/*
 * Builds lists of PermissionData entries for a PermissionEnum and launches PermissionCheckActvity
 * for a result so those permissions can be checked. getPermissionDatas picks one private builder
 * per supported category, and each builder reads titles and messages from the activity's string
 * resources. The public start overloads differ only by caller (Activity or Fragment), by Choice or
 * Required type, and by an optional JSON object. All of them go through the two private
 * startPermission methods, which pack the list, type and JSON into the Intent. The outcome comes
 * back to the caller's onActivityResult under the requestCode it passed.
 */
package com.cyritro.pot.smart.common.permission;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.cyritro.pot.smart.R;
import com.cyritro.smart.common.permission.PermissionCheckActvity;
import com.cyritro.smart.common.permission.PermissionData;

import java.util.ArrayList;

import org.json.JSONObject;

public class PermissionUtil {
    /**
     * Builds the full set of six entries in a fixed order: storage, phone, camera, fine location,
     * coarse location, contacts. Each entry takes the permission name, a title, a message, then
     * two strings. In this list storage and phone carry "Y" as the last argument, while camera,
     * both location entries and contacts carry "N".
     */
    private static ArrayList<PermissionData> getAllPermissionDatas(Activity activity) {
        ArrayList<PermissionData> permissionDatas = new ArrayList<>();
        PermissionData storage = new PermissionData(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                activity.getString(R.string.permission_title_storage), activity.getString(R.string.permission_msg_storage), "1", "Y");
        PermissionData phone = new PermissionData(android.Manifest.permission.READ_PHONE_STATE,
                activity.getString(R.string.permission_title_phone), activity.getString(R.string.permission_msg_phone), "2", "Y");
        PermissionData camera = new PermissionData(android.Manifest.permission.CAMERA,
                activity.getString(R.string.permission_title_camera), activity.getString(R.string.permission_msg_camera), "3", "N");
        // Fine and coarse location are separate entries, but they share the same title, message
        // and fourth argument "4". A change to one should usually be mirrored in the other.
        PermissionData location = new PermissionData(android.Manifest.permission.ACCESS_FINE_LOCATION,
                activity.getString(R.string.permission_title_location), activity.getString(R.string.permission_msg_location), "4", "N");
        PermissionData location1 = new PermissionData(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                activity.getString(R.string.permission_title_location), activity.getString(R.string.permission_msg_location), "4", "N");
        PermissionData contacts = new PermissionData(android.Manifest.permission.GET_ACCOUNTS,
                activity.getString(R.string.permission_title_contacts), activity.getString(R.string.permission_msg_contacts), "5", "N");
        permissionDatas.add(storage);
        permissionDatas.add(phone);
        permissionDatas.add(camera);
        permissionDatas.add(location);
        permissionDatas.add(location1);
        permissionDatas.add(contacts);
        return permissionDatas;
    }

    /**
     * Single-entry list, so the camera entry takes "1" and "Y" here rather than the "3" and "N" it
     * has in the full list.
     */
    private static ArrayList<PermissionData> getCameraPermissionDatas(Activity activity) {
        ArrayList<PermissionData> permissionDatas = new ArrayList<>();
        PermissionData camera = new PermissionData(android.Manifest.permission.CAMERA,
                activity.getString(R.string.permission_title_camera), activity.getString(R.string.permission_msg_camera), "1", "Y");
        permissionDatas.add(camera);
        return permissionDatas;
    }

    /**
     * Contacts is requested through the GET_ACCOUNTS permission, both here and in the full list.
     */
    private static ArrayList<PermissionData> getContactsPermissionDatas(Activity activity) {
        ArrayList<PermissionData> permissionDatas = new ArrayList<>();
        PermissionData contacts = new PermissionData(android.Manifest.permission.GET_ACCOUNTS,
                activity.getString(R.string.permission_title_contacts), activity.getString(R.string.permission_msg_contacts), "1", "Y");
        permissionDatas.add(contacts);
        return permissionDatas;
    }

    /**
     * Both location entries get "1" and "Y", unlike their "4" and "N" values in the full list.
     */
    private static ArrayList<PermissionData> getLocationPermissionDatas(Activity activity) {
        ArrayList<PermissionData> permissionDatas = new ArrayList<>();
        PermissionData location = new PermissionData(android.Manifest.permission.ACCESS_FINE_LOCATION,
                activity.getString(R.string.permission_title_location), activity.getString(R.string.permission_msg_location), "1", "Y");
        PermissionData location1 = new PermissionData(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                activity.getString(R.string.permission_title_location), activity.getString(R.string.permission_msg_location), "1", "Y");
        permissionDatas.add(location);
        permissionDatas.add(location1);
        return permissionDatas;
    }

    /**
     * Only ALL, CONTACTS, CAMERA and LOCATION have builders. NOT, STORAGE and PHONE fall to
     * default and get a new empty list, so the result is never null. A null permEnum makes the
     * switch throw NullPointerException.
     */
    public static ArrayList<PermissionData> getPermissionDatas(Activity activity, PermissionEnum permEnum) {
        ArrayList<PermissionData> permissionDatas;
        switch (permEnum) {
          case ALL:
              permissionDatas = getAllPermissionDatas(activity);
              break;
          case CONTACTS:
              permissionDatas = getContactsPermissionDatas(activity);
              break;
          case CAMERA:
              permissionDatas = getCameraPermissionDatas(activity);
              break;
          case LOCATION:
              permissionDatas = getLocationPermissionDatas(activity);
              break;
          default:
              permissionDatas = new ArrayList<>();
              break;
      }
      return permissionDatas;
    }

    /**
     * Choice overloads: each one forwards with PermissionType.Choice. The overloads without a JSON
     * argument pass null, so no JSON extra is added.
     */
    public static void startChoicePermission(Activity activity, ArrayList<PermissionData> permissionDatas, int requestCode) {
        startPermission(activity, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Choice, null);
    }
    public static void startChoicePermission(Activity activity, ArrayList<PermissionData> permissionDatas, int requestCode, JSONObject requestLoginReturnInfo) {
        startPermission(activity, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Choice, requestLoginReturnInfo);
    }
    public static void startChoicePermission(Fragment fragment, ArrayList<PermissionData> permissionDatas, int requestCode) {
        startPermission(fragment, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Choice, null);
    }
    public static void startChoicePermission(Fragment fragment, ArrayList<PermissionData> permissionDatas, int requestCode, JSONObject requestLoginReturnInfo) {
        startPermission(fragment, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Choice, requestLoginReturnInfo);
    }

    /**
     * A new Intent is built on every call. The JSON object is stored as its string form under
     * "intent_json_string", and only when it is non-null, so the receiver must handle that key
     * being absent.
     */
    private static void startPermission(Activity activity, ArrayList<PermissionData> permissionDatas, int requestCode, PermissionCheckActvity.PermissionType permissionType, JSONObject requestLoginReturnInfo) {
        Intent intent = new Intent(activity, PermissionCheckActvity.class);
        if (requestLoginReturnInfo != null) {
            intent.putExtra("intent_json_string", requestLoginReturnInfo.toString());
        }
        // PermissionType is an enum, so it travels through the Serializable putExtra overload.
        intent.putExtra("intent_per_type", permissionType);
        // putParcelableArrayListExtra only accepts Parcelable element types, so PermissionData
        // must stay Parcelable for this line to compile.
        intent.putParcelableArrayListExtra("intent_required", permissionDatas);
        // Starting from the activity sends the result to this activity's onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Mirror of the Activity version. The host activity supplies the Intent's context, but
     * starting through the fragment sends the result to the fragment's onActivityResult.
     */
    private static void startPermission(Fragment fragment, ArrayList<PermissionData> permissionDatas, int requestCode, PermissionCheckActvity.PermissionType permissionType, JSONObject requestLoginReturnInfo) {
        Intent intent = new Intent(fragment.getActivity(), PermissionCheckActvity.class);
        if (requestLoginReturnInfo != null) {
            intent.putExtra("intent_json_string", requestLoginReturnInfo.toString());
        }
        intent.putExtra("intent_per_type", permissionType);
        intent.putParcelableArrayListExtra("intent_required", permissionDatas);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Required overloads: identical to the Choice ones except they pass PermissionType.Required.
     */
    public static void startRequiredPermission(Activity activity, ArrayList<PermissionData> permissionDatas, int requestCode) {
        startPermission(activity, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Required, null);
    }
    public static void startRequiredPermission(Activity activity, ArrayList<PermissionData> permissionDatas, int requestCode, JSONObject requestLoginReturnInfo) {
        startPermission(activity, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Required, requestLoginReturnInfo);
    }
    public static void startRequiredPermission(Fragment fragment, ArrayList<PermissionData> permissionDatas, int requestCode) {
        startPermission(fragment, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Required, null);
    }
    public static void startRequiredPermission(Fragment fragment, ArrayList<PermissionData> permissionDatas, int requestCode, JSONObject requestLoginReturnInfo) {
        startPermission(fragment, permissionDatas, requestCode, PermissionCheckActvity.PermissionType.Required, requestLoginReturnInfo);
    }
}
