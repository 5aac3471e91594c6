/*
 * Holds the key names and codes of the JSON request protocol plus two helpers that build request
 * payloads. makeRequestJSONDataString wraps a caller's body under _REQ_DATA next to an H_LANG
 * header of KO, and convertParamListToString joins name/value pairs into a form string such as
 * a=1&b=2. The nested classes group the header keys, body keys and numeric action codes.
 */
package com.cyritro.smart.common.network;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ###_설명_### JSON 통신 규격
 */

@SuppressWarnings({"SameReturnValue", "SpellCheckingInspection", "WeakerAccess"})
public final class Protocol {

    public static final String LANG = "KO";
    public static final String PARAM_COM_SMT_UNIQUEID = "_COM_SMT_UNIQUEID";
    public static final String PARAM_COM_USER_HPNO = "_COM_USER_HPNO";
    public static final String PARAM_ID = "__ID";
    public static final String PARAM_JSON_DATA = "_JSON_DATA";
    public static final String PARAM_ROOT_CHECK_RESULT_YN = "_ROOT_CHECK_RESULT_YN";
    public static final String PARAM_WITH_YOU = "withyou";

    /**
     * key=value 방식의 parameter list를 string구문으로 변환하여 반환
     *
     * @param paramList paramList
     * @return String
     */
    public static String convertParamListToString(List<NameValuePair> paramList) {
        // Pairs are joined in list order with '&' only between them and no leading '?', e.g.
        // [(a,1),(b,2)] gives a=1&b=2; a null value appears as the text null. An empty list gives
        // an empty string, and a null list throws NullPointerException.
        StringBuilder dataBuilder = new StringBuilder();

        for (int i = 0; i < paramList.size(); i++) {
            NameValuePair nameValueParam = paramList.get(i);
            dataBuilder.append(nameValueParam.getName()).append("=").append(
                    nameValueParam.getValue());

            if (i < paramList.size() - 1) {
                dataBuilder.append("&");
            }
        }

        return dataBuilder.toString();
    }

    /**
     * 네트워크 통신시 필요한 JSON 형식의 데이터(JSONObject to String) 생성
     *
     * @param requestBody requestBody
     * @return String 네트워크를 통해 전달되는 json문자열
     */
    public static String makeRequestJSONDataString(JSONObject requestBody) {

        // The result holds H_LANG set to KO and _REQ_DATA set to the given object; with a null
        // requestBody, put removes the key, so the output has only H_LANG.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put(Protocol.JSONHeader.H_LANG, Protocol.LANG);
            jsonRequest.put(Protocol.JSONBody._REQ_DATA, requestBody);

        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, neither of which occurs here,
            // so the returned string is still built if it ever fires.
            e.printStackTrace();
        }

        return jsonRequest.toString();
    }

    /**
     * ###_설명_### Action Code
     */
    public static class Action {
        /**
         * Plain int codes: ACTION_NONE 1000 and ACTION_EXIT_APPLICATION 9999 sit outside the 1001
         * to 1007 range used by the move actions.
         */
        public static final int ACTION_EXIT_APPLICATION = 9999;
        public static final int ACTION_MOVE_FIRST = 1001;
        public static final int ACTION_MOVE_GO_APP = 1003;
        public static final int ACTION_MOVE_GO_WEB = 1005;
        public static final int ACTION_MOVE_GO_WEB_WITH_PARAM = 1007;
        public static final int ACTION_MOVE_HOME = 1002;
        public static final int ACTION_MOVE_LOGIN_HOME = 1004;
        public static final int ACTION_MOVE_LOGIN_VIEW = 1006;
        public static final int ACTION_NONE = 1000;
    }

    /**
     * ###_설명_### JSON Body Parameter Codes
     */
    public static class JSONBody {
        public static final String _REQ_DATA = "_REQ_DATA";
        public static final String _RES_DATA = "_RES_DATA";
    }

    /**
     * ###_설명_### JSON Header Parameter Codes
     */
    public static class JSONHeader {
        public static final String H_ACTION_CD = "H_ACTION_CD";
        public static final String H_LANG = "H_LANG";
        public static final String H_RETURN_CD = "H_RETURN_CD";
        public static final String H_RETURN_MSG = "H_RETURN_MSG";
        public static final String H_RETURN_URL = "H_RETURN_URL";
    }
}
