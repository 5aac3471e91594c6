package com.bradevan.mobile.android.info;

import android.content.Context;

import com.bradevan.mobile.android.SharableStorage;
import com.bradevan.mobile.android.logging.IpInsideClient;
import com.bradevan.mobile.android.util.CertScanHelper;
import com.bradevan.mobile.android.util.CryptoUtil;
import com.bradevan.mobile.android.util.TraceKeyGenerator;

import org.json.JSONObject;

import java.util.Map;

/**
 * The anti-fraud report of i3GAFData: the device-info protocol string for the customer's fields,
 * and its delivery to the WAS (SharableStorage "WASUrl", with "ExtraParams") together with the
 * NAT IP learned from the collector (deviceKey).
 */
public class InfoReporter {
	public int timeout = 3000;
	public String deviceKey = "";

	private final Context context;
	private final int customerCode;
	private final String[] fields;

	public InfoReporter(Context context, int customerCode, String keyWord, String sKey, String additionalData1,
			String additionalData2, String additionalData3) {
		this.context = context;
		this.customerCode = customerCode;
		this.fields = new String[]{keyWord, sKey, additionalData1, additionalData2, additionalData3};
	}

	/**
	 * The protocol string (CertScanHelper text of the encrypted payload); "" when it cannot be
	 * built.
	 */
	public String getEncryptedInfo() {
		try {
			DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);
			dic.setCustomerInfo(context, customerCode, fields[0], fields[1], fields[2], fields[3], fields[4]);
			dic.phoneInfo.traceKey = new TraceKeyGenerator((byte) 0).getKey();
			dic.buildEncryptedPayload();
			byte[] payload = dic.getPayload();
			return CertScanHelper.encode(payload, payload.length);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Posts the report and the NAT IP to the WAS; true when it answers 200.
	 */
	public boolean send(String info) {
		Object url = SharableStorage.getInstance().get("WASUrl");
		if (url == null) {
			return false;
		}
		String sender = info;
		Object extra = SharableStorage.getInstance().get("ExtraParams");
		if (extra instanceof Map && !((Map<?, ?>) extra).isEmpty()) {
			sender += "&eParams=" + CryptoUtil.encrypt(new JSONObject((Map<?, ?>) extra).toString());
		}
		return IpInsideClient.sendWasRequest(sender, deviceKey, timeout, url.toString()) == 0;
	}
}
