/*
 * Forwards clicks on the pattern screen's cancel button to the owning activity's cancel method.
 */
package com.quarira.transkey.pattern;

import android.view.View;

class CancelClickListener implements View.OnClickListener {
    final TransKeyPatternActivity activity;

    CancelClickListener(TransKeyPatternActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.cancel();
    }
}
