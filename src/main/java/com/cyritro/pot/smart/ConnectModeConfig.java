/*
 * Holds the build-wide connection mode constant, fixed here to REAL.
 */
package com.cyritro.pot.smart;

import com.cyritro.pot.smart.common.constant.Constants;

public final class ConnectModeConfig {
	public static final Constants.ConnectMode connectMode = Constants.ConnectMode.REAL;
}
