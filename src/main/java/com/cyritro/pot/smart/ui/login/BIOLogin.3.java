package com.cyritro.pot.smart.ui.login;

import android.view.View;
import com.cyritro.pot.smart.ui.SmartPageActivity;

/**
 * Declares View.OnClickListener but defines no onClick here.
 */
public class BIOLogin extends SmartPageActivity implements View.OnClickListener {

    /**
     * Log tag derived from the class name.
     */
    private static final String TAG = BIOLogin
            .class.getSimpleName();
}
