/*
 * Opens the map screen by its page ids with Robolectric and checks the place-search requests it
 * sends to the site and the place names it shows. setUp makes a com.google.android.gms package
 * present, enables GPS at a fixed location, clears the map agreement and stores a 1000 range and
 * search type 1. asked drains the site's request queue up to the next SCCNT001x request,
 * agreeAndSearch accepts the location dialog and runs 2 s of main-looper time, and mapText reads
 * the map fragment's view as text.
 */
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
import com.cyritro.pot.smart.standin.BankSite;
import com.cyritro.pot.smart.ui.setting.Screens;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Job 12: the branch, ATM, apartment and coupon map, opened by its page ids, on a device with GPS. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private BankSite site;

    @Before
    public void setUp() throws Exception {
        site = Screens.site();
        SessionManager.clear();
        // Registers a package named com.google.android.gms with the shadow package manager, so the
        // app finds it when it checks for that package.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // at the Myeongdong branch of the bank's data
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(37.5636);
        here.setLongitude(126.9826);
        shadowOf(locations).simulateLocation(here);
        // With the agreement false, every map opens with the agreement dialog that agreeAndSearch
        // answers; range 1000 and type 1 are what the first search should send.
        WooriPrefs.putMapAgreement(context, false);
        WooriPrefs.putMapSearchRange(context, "1000");
        WooriPrefs.putMapSearchType(context, "1");
        // Drops the requests sent during setup, so asked and the isEmpty checks see only the map's
        // requests.
        site.received.clear();
    }

    @After
    public void tearDown() {
        Screens.stop(site);
    }

    /** The next place search the map sent the bank: its data with its request id as ID. */
    private JSONObject asked() throws Exception {
        // take returns null once the queue is empty; requests with other ids are consumed and
        // discarded, so each call moves past them for good.
        for (BankSite.Request r = site.take(); r != null; r = site.take()) {
            if (r.id() != null && r.id().startsWith("SCCNT001")) {
                // Adds the request id into the returned data as ID; null is returned when no
                // SCCNT001x request is queued.
                return r.data().put("ID", r.id());
            }
        }
        return null;
    }

    private static String mapText(FragmentActivity map) {
        // In these tests the map fragment's view is a TextView listing the place names, one per
        // line.
        return ((TextView) map.getSupportFragmentManager().findFragmentById(R.id.map_viewer).getView()).getText().toString();
    }

    /** Agrees to the location notice, waits out the 2 s fix and returns the request sent. */
    private JSONObject agreeAndSearch(Activity map) throws Exception {
        AlertDialog agree = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(map.getString(R.string.map_alert_agree), Screens.message(agree));
        Screens.ok(agree);
        assertTrue(WooriPrefs.getMapAgreement(context));
        // Runs the main looper 2 s ahead, so the delayed location fix and the search it triggers
        // run before asked is called.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return asked();
    }

    @Test
    public void branchSearchAroundTheDevice() throws Exception {
        FragmentActivity map = (FragmentActivity) Screens.openNativePage("ACTION_ALL_BRANCH", null);
        assertEquals(View.VISIBLE, map.findViewById(R.id.ll_type_layout).getVisibility());

        JSONObject sent = agreeAndSearch(map);
        assertEquals("SCCNT0010", sent.getString("ID"));
        // The stored type and range are sent as strings, with latitude as _map_y_pt and longitude
        // as _map_x_pt.
        assertEquals("1", sent.getString("_search_type"));
        assertEquals("1000", sent.getString("_range"));
        assertEquals("37.5636", sent.getString("_map_y_pt"));
        assertEquals("126.9826", sent.getString("_map_x_pt"));
        waitFor(() -> mapText(map).contains("City Hall ATM"));
        // The text starts with "Map" and then lists each place the search returned.
        assertEquals("Map\nMyeongdong\nCity Hall ATM", mapText(map));

        // the ATM filter and the 500 m range search again and are kept for the next visit
        map.findViewById(R.id.btn_atm).performClick();
        // The ATM filter sends a new search with type 3 straight away, and its button is disabled
        // while selected.
        assertEquals("3", asked().getString("_search_type"));
        assertFalse(map.findViewById(R.id.btn_atm).isEnabled());
        map.findViewById(R.id.img_btn_500m).performClick();
        JSONObject narrower = asked();
        assertEquals("500", narrower.getString("_range"));
        assertEquals("3", narrower.getString("_search_type"));
        // Both the new range and the new type are stored, so the next visit starts with them.
        assertEquals("500", WooriPrefs.getMapSearchRange(context));
        assertEquals("3", WooriPrefs.getMapSearchType(context));
    }

    @Test
    public void apartmentAndCouponSearchesUseTheirOwnRequests() throws Exception {
        Activity apartments = Screens.openNativePage("ACTION_MAP_APT", null);
        assertEquals(View.GONE, apartments.findViewById(R.id.ll_type_layout).getVisibility());
        // The apartment map hides the type filter and shows its link layout instead.
        assertEquals(View.VISIBLE, apartments.findViewById(R.id.ll_link_layout).getVisibility());
        JSONObject sent = agreeAndSearch(apartments);
        assertEquals("SCCNT0011", sent.getString("ID"));
        // The apartment search sends a range of 2000 even though the stored range is 1000.
        assertEquals("2000", sent.getString("_range"));
        // The reply arrives asynchronously, so the test waits for a toast before checking its
        // text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("주변에 등록된 단지가 없습니다.", ShadowToast.getTextOfLatestToast());

        // The first agreement stored true; resetting it makes the coupon map show its own dialog,
        // instead of getLatestAlertDialog returning the earlier one.
        WooriPrefs.putMapAgreement(context, false);
        Activity coupons = Screens.openNativePage("ACTION_MAP_COUPON", null);
        sent = agreeAndSearch(coupons);
        assertEquals("SCCNT0012", sent.getString("ID"));
        // The coupon search sends no _mng_no.
        assertFalse(sent.has("_mng_no"));
    }

    @Test
    public void declinedLocationShowsTheDefaultPlaceWithoutSearching() throws Exception {
        Activity map = Screens.openNativePage("ACTION_ALL_BRANCH", null);
        // Declining keeps the agreement false, and the map shows only its default text.
        Screens.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        idle();
        assertFalse(WooriPrefs.getMapAgreement(context));
        // The pause gives any background search time to reach the site before the test asserts
        // that none arrived.
        Thread.sleep(300);
        assertTrue(site.received.isEmpty());
        assertEquals("Map", mapText((FragmentActivity) map));
    }

    @Test
    public void aBranchShownFromAPageIsPinnedWithoutASearch() throws Exception {
        // Passes the third branch's JSON as the page data, so the map opens on that branch with
        // the submit layout hidden and sends no search.
        Activity map = Screens.openNativePage("ACTION_ALL_BRANCH", site.data.getJSONArray("BRANCHES").getJSONObject(2).toString());
        assertEquals(View.GONE, map.findViewById(R.id.ll_submit).getVisibility());
        assertTrue(map.getIntent().hasExtra("extra_post_data"));
        Thread.sleep(300);
        idle();
        assertTrue(site.received.isEmpty());
    }
}
