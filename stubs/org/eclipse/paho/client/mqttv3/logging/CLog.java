/*
 * Stand-in for the vendor-patched paho's CLog: switches paho's own java.util.logging output between
 * everything (debug) and warnings only.
 */
package org.eclipse.paho.client.mqttv3.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CLog {

	public static void setDebugMode(boolean debug) {
		Logger.getLogger("org.eclipse.paho.client.mqttv3").setLevel(debug ? Level.ALL : Level.WARNING);
	}
}
