package com.cyritro.pot.smart.ui.map;

import static com.cyritro.pot.smart.ui.setting.Screens.idle;
import static com.cyritro.pot.smart.ui.setting.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.cyritro.pot.smart.R;
import com.cyritro.pot.smart.common.data.WooriPrefs;
import com.cyritro.pot.smart.common.session.SessionManager;
import com.cyritro.pot.smart.ui.setting.Screens;
import com.cyritro.smart.common.network.LocalServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

/** Job 12: the branch, ATM, apartment and coupon map, opened by its page ids, on a device with GPS. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LinkedBlockingQueue<JSONObject> asked = new LinkedBlockingQueue<>();
    private LocalServer server;
    private String places;

    @Before
    public void setUp() throws Exception {
        Screens.startInfo();
        SessionManager.clear();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5);
        here.setLongitude(127.0);
        shadowOf(locations).simulateLocation(here);
        WooriPrefs.putMapAgreement(context, false);
        WooriPrefs.putMapSearchRange(context, "1000");
        WooriPrefs.putMapSearchType(context, "1");
        places = "[]";
        server = Screens.appServer(r -> {
            try {
                asked.add(Screens.requestData(r).put("ID", Screens.requestId(r)));
                return Screens.ok(new JSONObject().put("_info_list", new JSONArray(places)));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
    }

    @After
    public void tearDown() {
        Screens.stop(server);
    }

    private static JSONObject branch(String name, String category) throws Exception {
        return new JSONObject().put("_search_type", "1").put("_br_cd", "100").put("_map_x_pt", "127.001").put("_map_y_pt", "37.501")
                .put("_br_nm", name).put("_addr", "Seoul").put("_tel_no_call", "02-000-0000").put("_tel_no", "020000000")
                .put("_dtl_url", "/br/100.do").put("_awaiter", "-1").put("_is_365", "1").put("_is_global", "0")
                .put("_is_24atm", "0").put("_map_category", category);
    }

    private static String mapText(FragmentActivity map) {
        return ((TextView) map.getSupportFragmentManager().findFragmentById(R.id.map_viewer).getView()).getText().toString();
    }

    /** Agrees to the location notice, waits out the 2 s fix and returns the request sent. */
    private JSONObject agreeAndSearch(Activity map) throws Exception {
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.map_alert_agree), Screens.message(agree));
        Screens.ok(agree);
        assertTrue(WooriPrefs.getMapAgreement(context));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return asked.poll(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void branchSearchAroundTheDevice() throws Exception {
        places = new JSONArray().put(branch("Myeongdong", "1")).put(branch("City Hall ATM", "2")).toString();
        FragmentActivity map = (FragmentActivity) Screens.openNativePage("ACTION_ALL_BRANCH", null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.ll_type_layout).getVisibility());

        JSONObject sent = agreeAndSearch(map);
        assertEquals("SCCNT0010", sent.getString("ID"));
        assertEquals("1", sent.getString("_search_type"));
        assertEquals("1000", sent.getString("_range"));
        assertEquals("37.5", sent.getString("_map_y_pt"));
        assertEquals("127.0", sent.getString("_map_x_pt"));
        waitFor(() -> mapText(map).contains("City Hall ATM"));
        assertEquals("Map\nMyeongdong\nCity Hall ATM", mapText(map));

        // the ATM filter and the 500 m range search again and are kept for the next visit
        map.findViewById(R.id.btn_atm).performClick();
        assertEquals("3", asked.poll(10, java.util.concurrent.TimeUnit.SECONDS).getString("_search_type"));
        assertFalse(map.findViewById(R.id.btn_atm).isEnabled());
        map.findViewById(R.id.img_btn_500m).performClick();
        JSONObject narrower = asked.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("500", narrower.getString("_range"));
        assertEquals("3", narrower.getString("_search_type"));
        assertEquals("500", WooriPrefs.getMapSearchRange(context));
        assertEquals("3", WooriPrefs.getMapSearchType(context));
    }

    @Test
    public void apartmentAndCouponSearchesUseTheirOwnRequests() throws Exception {
        Activity apartments = Screens.openNativePage("ACTION_MAP_APT", null);
        assertEquals(View.GONE, apartments.findViewById(R.id.ll_type_layout).getVisibility());
        assertEquals(View.VISIBLE, apartments.findViewById(R.id.ll_link_layout).getVisibility());
        JSONObject sent = agreeAndSearch(apartments);
        assertEquals("SCCNT0011", sent.getString("ID"));
        assertEquals("2000", sent.getString("_range"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("주변에 등록된 단지가 없습니다.", ShadowToast.getTextOfLatestToast());

        WooriPrefs.putMapAgreement(context, false);
        Activity coupons = Screens.openNativePage("ACTION_MAP_COUPON", null);
        sent = agreeAndSearch(coupons);
        assertEquals("SCCNT0012", sent.getString("ID"));
        assertFalse(sent.has("_mng_no"));
    }

    @Test
    public void declinedLocationShowsTheDefaultPlaceWithoutSearching() throws Exception {
        Activity map = Screens.openNativePage("ACTION_ALL_BRANCH", null);
        Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        idle();
        assertFalse(WooriPrefs.getMapAgreement(context));
        Thread.sleep(300);
        assertTrue(asked.isEmpty());
        assertEquals("Map", mapText((FragmentActivity) map));
    }

    @Test
    public void aBranchShownFromAPageIsPinnedWithoutASearch() throws Exception {
        Activity map = Screens.openNativePage("ACTION_ALL_BRANCH", branch("Jongno", "1").toString());
        assertEquals(View.GONE, map.findViewById(R.id.ll_submit).getVisibility());
        assertTrue(map.getIntent().hasExtra("extra_post_data"));
        Thread.sleep(300);
        idle();
        assertTrue(asked.isEmpty());
    }
}
