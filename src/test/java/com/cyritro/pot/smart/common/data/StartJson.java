package com.cyritro.pot.smart.common.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start JSON the server sends (StartingInfo.setData), with the apps, links and banners the
 * tests use.
 */
public final class StartJson {

    private StartJson() {
    }

    public static JSONObject link(String id, String pageId, String title, String actionUrl) throws JSONException {
        return new JSONObject().put("LINK_ID", id).put("PAGE_ID", pageId).put("PAGE_TITLE", title)
                .put("IWEB_ACTION", actionUrl == null ? "" : "iwebaction:" + new JSONObject().put("ACTION_URL", actionUrl));
    }

    public static JSONObject app(String id, String pkg, String sso) throws JSONException {
        return new JSONObject().put("APP_ID", id).put("STORE_MESSAGE", id + " is not installed. Install it?")
                .put("STORE_URL", "market://details?id=" + pkg).put("SCHEME", pkg).put("USE_SSO", sso);
    }

    public static JSONObject base() throws JSONException {
        return new JSONObject()
                .put("APP_ID", "SMTPOT").put("APP_NAME", "Smart Banking").put("APP_VER", "1.0.0").put("APP_MIN_VER", "1.0.0")
                .put("APP_UPDATE_MESSAGE", "").put("OID", "OID1").put("SERVER_TIME", "20260101120000").put("SESSION_TIME", 600)
                .put("V3_AVAILABLE", "F").put("EVERSAFE_AVAILABL", "F").put("SMTPOT_BS_AVAILABLE", "T")
                .put("APP_INFO", new JSONArray()
                        .put(app("SMTMPB", "com.example.mpb", "T"))
                        .put(app("BANKSIGN", "com.example.banksign", "N")))
                .put("LINK_INFO", new JSONArray()
                        .put(link("LINK_QUICK_10", "SCACC0010", "Accounts", "/acc/list.do"))
                        .put(link("LINK_QUICK_2", "SCTRF0002", "Transfer", "/trf/main.do"))
                        .put(link("LINK_QUICK_X", "SCXXX0000", "Broken", "/x.do"))
                        .put(link("LINK_QUICK_3", "SCLON0003", "Loans", "/loan.do"))
                        .put(link("LINK_CART", "SCCRT0001", "Cart", "/cart.do"))
                        .put(link("LINK_SEARCH", "SCSRC0001", "Search", "/search.do"))
                        .put(link("LINK_DROPDOWN_1", "SCDRP0001", "Deposits", "/dep.do"))
                        .put(link("LINK_DROPDOWN_2", "SCDRP0002", "", null))
                        .put(link("LINK_DROPDOWN_3", "SCDRP0003", "Loans", "/loan.do"))
                        .put(link("LINK_DROPDOWN_4", "SCDRP0004", "", null))
                        .put(link("LINK_DROPDOWN_5", "SCDRP0005", "", null))
                        .put(link("LINK_DROPDOWN_6", "SCDRP0006", "", null))
                        .put(link("LINK_ALRIME", "SCALM0001", "Alerts", "/alim.do"))
                        .put(link("LINK_PIN_MAIN", "SCPIN0001", "PIN", "/pin/main.do"))
                        .put(link("LINK_BS_ISSUE", "SCBSI0001", "BankSign issue", "/bs/issue.do"))
                        .put(link("LINK_BS_ISSUE_ADD", "SCBSI0002", "BankSign add bank", "/bs/add.do")))
                .put("BANNER_INFO", new JSONArray()
                        .put(new JSONObject().put("BANNER_ID", "B1").put("IMAGE_PATH", "/img/b1.png").put("IMAGE_ALT", "Event")
                                .put("IWEB_ACTION", "iwebaction:" + new JSONObject().put("ACTION_URL", "/event.do"))));
    }
}
