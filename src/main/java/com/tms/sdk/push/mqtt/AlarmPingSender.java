/*
 * The service argument is not kept; all ping behaviour comes from paho's TimerPingSender.
 */
package com.tms.sdk.push.mqtt;

import org.eclipse.paho.client.mqttv3.TimerPingSender;

/**
 * Keep-alive ping sender of the MQTT client; paho's timer-driven sender does the scheduling.
 */
public class AlarmPingSender extends TimerPingSender {

	public AlarmPingSender(MQTTService service) {
		super();
	}
}
