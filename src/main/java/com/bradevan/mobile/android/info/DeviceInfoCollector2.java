package com.bradevan.mobile.android.info;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bradevan.mobile.android.logging.PacketBuffer;
import com.bradevan.mobile.android.util.ByteUtil;
import com.bradevan.mobile.android.util.CryptoUtil;
import com.bradevan.mobile.android.util.NetUtil;
import com.bradevan.mobile.android.util.PermissionUtil2;
import com.bradevan.mobile.android.util.TraceKeyGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Collects the device information of the I3G protocol: the phone (model, OS, IMEI, device id,
 * trace key), the network (EthInfoManager: interfaces, Wi-Fi, proxy, operator, flags) and the
 * customer's fields, and builds the payload: "I3G", version, length, then tag-value fields, AES
 * encrypted (CryptoUtil, default key) and followed by the SHA-256 of the plain packet.
 */
public class DeviceInfoCollector2 {
	public static final int VERSION = 1;

	public final NetworkInfo networkInfo;
	public final PhoneInfo phoneInfo;
	private int serverType;
	private String[] customerInfo = new String[0];
	private byte[] payload = new byte[0];

	public DeviceInfoCollector2(Context context) {
		this.phoneInfo = new PhoneInfo(context);
		this.networkInfo = new NetworkInfo(context);
	}

	/**
	 * The network part: the wrapped EthInfoManager and the network's trace key.
	 */
	public static class NetworkInfo {
		private final EthInfoManager eth;
		public final WifiInfoManager wifiInfo;
		public final TraceKeyGenerator traceKey = new TraceKeyGenerator((byte) 0);

		NetworkInfo(Context context) {
			eth = new EthInfoManager(context, (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE),
					NetUtil.getNetworkType(context));
			wifiInfo = eth.wifiInfo;
		}

		/**
		 * "[mac:1:0:wlan0];" for the Wi-Fi MAC, "" when there is none.
		 */
		public String getSummary() {
			return eth.getSummary();
		}

		/**
		 * The identity of the device on the network: its Wi-Fi MAC, "" when unknown.
		 */
		public String getImei() {
			String mac = wifiInfo == null ? "" : wifiInfo.getMacAddress();
			return mac == null || mac.equals("00-00-00-00-00-00") ? "" : mac;
		}

		int writeTo(PacketBuffer buffer) {
			return eth.writeTo(buffer);
		}
	}

	/**
	 * The phone part; traceKey is set by whoever builds the protocol.
	 */
	public static class PhoneInfo {
		private final Context context;
		public String traceKey = "";

		PhoneInfo(Context context) {
			this.context = context;
		}

		/**
		 * The device id this SDK keeps in the app's files (it stands for a disk serial).
		 */
		public String getHddInfo() {
			return DeviceIdStore.getDeviceId(context);
		}

		/**
		 * The IMEI when the app may read it, else "".
		 */
		@SuppressWarnings("deprecation")
		public String getImei() {
			try {
				if (PermissionUtil2.isPermissionGranted(context, Manifest.permission.READ_PHONE_STATE)) {
					String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					return imei == null ? "" : imei;
				}
			} catch (Exception ignored) {
			}
			return "";
		}

		public String getTraceKey() {
			return traceKey;
		}
	}

	/**
	 * One of the single values: 11 the network summary, 21 the device id, otherwise the Wi-Fi MAC.
	 */
	public String getValue(Context context, int infoType) {
		switch (infoType) {
			case 11:
				return networkInfo.getSummary();
			case 21:
				return phoneInfo.getHddInfo();
			default:
				return getMacAddress();
		}
	}

	public String getMacAddress() {
		return networkInfo.wifiInfo == null ? "" : networkInfo.wifiInfo.getMacAddress();
	}

	public void setCustomerInfo(Context context, int serverType, String swVersion, String serviceNo, String appId,
			String accessMedia, String extraParams) {
		this.serverType = serverType;
		this.customerInfo = new String[]{swVersion, serviceNo, appId, accessMedia, extraParams};
	}

	public void buildEncryptedPayload() throws NoSuchAlgorithmException, IOException {
		PacketBuffer packet = new PacketBuffer(new byte[8192]);
		packet.writeByte((byte) 'I');
		packet.writeByte((byte) '3');
		packet.writeByte((byte) 'G');
		packet.writeByte((byte) VERSION);
		packet.writeShort((short) 0);
		text(packet, 0x01, Build.MODEL);
		text(packet, 0x02, Build.VERSION.RELEASE);
		text(packet, 0x03, phoneInfo.getImei());
		text(packet, 0x04, phoneInfo.getHddInfo());
		text(packet, 0x05, phoneInfo.getTraceKey());
		packet.writeByte((byte) 0x06);
		packet.writeInt(serverType);
		for (int i = 0; i < customerInfo.length; i++) {
			text(packet, 0x09 + i, customerInfo[i]);
		}
		networkInfo.writeTo(packet);
		byte[] plain = java.util.Arrays.copyOf(packet.finish(), packet.getPosition());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			CryptoUtil cu = new CryptoUtil();
			cu.init();
			out.write(cu.encrypt(ByteUtil.pad(plain, plain.length)));
		} catch (IOException | NoSuchAlgorithmException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		out.write(MessageDigest.getInstance("SHA-256").digest(plain));
		payload = out.toByteArray();
	}

	private static void text(PacketBuffer packet, int tag, String value) {
		if (value != null && value.length() > 0) {
			packet.writeByte((byte) tag);
			packet.writeString(NetUtil.truncateUtf8(value, 255));
		}
	}

	/**
	 * The payload made by buildEncryptedPayload (empty before).
	 */
	public byte[] getPayload() {
		return payload;
	}
}
