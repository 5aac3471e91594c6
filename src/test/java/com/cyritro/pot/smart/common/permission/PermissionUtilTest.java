/*
 * Runs PermissionCheckActvity as PermissionUtil starts it from a plain host activity. The screen's
 * intent is read from the host's shadow, and the screen is opened with it. The first start shows a
 * guide whose OK button raises the system prompt. The prompt's answer is then passed straight to
 * onRequestPermissionsResult. The tests show which permissions the screen asks for, what it
 * returns on success, and that a refused optional permission is remembered across instances while
 * a refused required one brings back the list. Several tests reopen the same intent, because that
 * remembered state outlives a single screen.
 */
package com.cyritro.pot.smart.common.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;

import com.cyritro.pot.smart.R;
import com.cyritro.smart.common.permission.PermissionCheckActvity;
import com.cyritro.smart.common.permission.PermissionData;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilTest {

    /**
     * A plain Activity is enough as the host: its shadow records every startActivityForResult.
     */
    private Activity host = Robolectric.buildActivity(Activity.class).setup().get();

    private PermissionCheckActvity open(Intent intent) {
        // setup runs onCreate through onResume, so the screen reads its intent and decides what to
        // show before the caller looks at it.
        return Robolectric.buildActivity(PermissionCheckActvity.class, intent).setup().get();
    }

    /** The required-permission screen for the camera, with its OK pressed so that the system prompt is up. */
    private PermissionCheckActvity cameraPromptShown() {
        ArrayList<PermissionData> camera = PermissionUtil.getPermissionDatas(host, PermissionEnum.CAMERA);
        PermissionUtil.startRequiredPermission(host, camera, 9);
        // The intent the host started is used to open the screen, just as the system would.
        PermissionCheckActvity screen = open(shadowOf(host).getNextStartedActivityForResult().intent);
        // On the first start only the guide is shown, and its OK button raises the system prompt.
        screen.findViewById(R.id.txt_per_ok).performClick();
        return screen;
    }

    private void answer(PermissionCheckActvity screen, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Every requested permission gets the same result.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        // The result is delivered by hand, because Robolectric shows no system prompt.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void requiredPermissionsAreAskedAndTheResultCarriesTheJson() throws Exception {
        ArrayList<PermissionData> all = PermissionUtil.getPermissionDatas(host, PermissionEnum.ALL);
        // Request code 7 and this JSON must come back in the result.
        PermissionUtil.startRequiredPermission(host, all, 7, new JSONObject("{\"TARGET\":\"LOGIN\"}"));
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);

        PermissionCheckActvity screen = open(started.intent);
        // The first start only shows the guide; its OK button asks for the required permissions.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_init_permission_guide).getVisibility());
        screen.findViewById(R.id.txt_per_ok).performClick();
        // Of the full list, only these two are asked for in required mode.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        answer(screen, PackageManager.PERMISSION_GRANTED);

        assertTrue(screen.isFinishing());
        // Granting both ends the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertTrue(result.getBooleanExtra(PermissionCheckActvity.INTENT_CHOICE_PERMISSION, false));
        // The JSON passed to startRequiredPermission comes back unchanged.
        assertEquals("{\"TARGET\":\"LOGIN\"}", result.getStringExtra(PermissionCheckActvity.INTENT_JSON_STRING));
    }

    @Test
    public void requiredModeGrantsAtOnceWhenOnlyOptionalOnesAreMissing() {
        // The two required permissions are granted before the screen opens.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ArrayList<PermissionData> all = PermissionUtil.getPermissionDatas(host, PermissionEnum.ALL);
        PermissionUtil.startRequiredPermission(host, all, 7);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The guide is shown only on the first start; opening the same intent again skips it.
        open(intent);   // first start: guide

        PermissionCheckActvity screen = open(intent);
        // With the required permissions already held, the second start finishes at once without
        // asking.
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra(PermissionCheckActvity.INTENT_CHOICE_PERMISSION, false));
    }

    @Test
    public void refusedOptionalPermissionIsRememberedAndNotAskedAgain() {
        // The entries at positions 3 and 4 of the full list, copied into a list of their own.
        ArrayList<PermissionData> location = new ArrayList<>(PermissionUtil.getPermissionDatas(host, PermissionEnum.ALL).subList(3, 5));
        PermissionUtil.startChoicePermission(host, location, 8);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;

        PermissionCheckActvity first = open(intent);
        first.findViewById(R.id.txt_per_ok).performClick();
        // The optional permissions are refused.
        answer(first, PackageManager.PERMISSION_DENIED);
        // A Choice flow ends as done even when the optional permission is refused.
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra(PermissionCheckActvity.INTENT_CHOICE_PERMISSION, false));

        // The refusal is remembered, so reopening the same intent finishes at once.
        PermissionCheckActvity again = open(intent);
        assertTrue(again.isFinishing());
        // No new system prompt was raised for the reopened screen.
        assertEquals(null, shadowOf(again).getLastRequestedPermission());
    }

    @Test
    public void refusedRequiredPermissionShowsTheListAgain() {
        PermissionCheckActvity screen = cameraPromptShown();
        // The camera, a required permission, is refused.
        answer(screen, PackageManager.PERMISSION_DENIED);

        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_permission).getVisibility());
        // The list holds one row, for the camera, and the screen stays open.
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.linear_require_list)).getChildCount());
        // The guide does not come back with the list.
        assertEquals(View.GONE, screen.findViewById(R.id.linear_init_permission_guide).getVisibility());
    }

    @Test
    public void aDismissedPromptGrantsNothing() {
        PermissionCheckActvity screen = cameraPromptShown();
        // the system prompt is dismissed: no permission and no result comes back
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, new String[0], new int[0]);

        // With empty results the screen neither finishes nor returns anything, and its permission
        // view stays up.
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.view_permission).getVisibility());
    }
}
