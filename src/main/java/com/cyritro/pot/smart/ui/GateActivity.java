/*
 * Acts as a pass-through entry point that opens MainActivity and then finishes itself. It reads
 * the launching URI's iwebaction query parameter, turns every "$$" into "&" (so a$$b becomes a&b),
 * and stores the result on the incoming intent as extra_page_move_action.
 */
package com.cyritro.pot.smart.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.cyritro.pot.smart.common.util.Logger;

/**
 * GATE Activity
 */
public class GateActivity extends SmartPageActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");
        setContentView(new View(this));

        final Intent intent = getIntent();

        Uri uri = intent.getData();
        if (uri != null) {
            String iWebAction = uri.getQueryParameter("iwebaction");

            if (iWebAction != null)
                intent.putExtra("extra_page_move_action", iWebAction.replace("$$", "&"));
        }

        final Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // Runs after the extra is added, so the copied extras include extra_page_move_action. The
        // CLEAR_TOP and SINGLE_TOP flags let an existing MainActivity receive the intent instead
        // of being stacked again.
        mainIntent.putExtras(intent);
        startActivity(mainIntent);
        finish();
    }

}
