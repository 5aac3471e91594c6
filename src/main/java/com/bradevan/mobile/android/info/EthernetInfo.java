/*
 * Holds one network interface's name, MAC, client and gateway IPv4 and two DNS values. readFrom
 * fills it from a byte buffer and writeTo serializes it into a PacketBuffer. readFrom reads a
 * length-prefixed name, six MAC bytes, then the gateway and client IPs, and leaves dns1 and dns2
 * at their earlier values. writeTo tags each field with a DeviceInfoCodes code chosen by the
 * interface number, so several interfaces can share one packet. The text getters format the values
 * for the debug dump in describeEthernet.
 */
package com.bradevan.mobile.android.info;

import android.util.Log;

import com.bradevan.mobile.android.logging.DeviceInfoCodes;
import com.bradevan.mobile.android.logging.PacketBuffer;
import com.bradevan.mobile.android.util.ByteUtil;
import com.bradevan.mobile.android.util.NetUtil;

public final class EthernetInfo {
	/**
	 * Cap, in encoded bytes, on the name that getIfName returns.
	 */
	public static final byte MAX_NAME_LENGTH = 0x10;
	public static final byte MAC_LENGTH = 0x06;
	int clientIp;
	int dns1;
	int dns2;
	int gatewayIp;
	/**
	 * Six bytes after construction or reset; setMacAddress copies into this array instead of
	 * replacing it, and copyMacTo relies on that length.
	 */
	private byte[] macAddress = null;
	private String ifName;

	
	public EthernetInfo() {
		ifName = "";
		clientIp = 0;
		macAddress = null;
		macAddress = new byte[MAC_LENGTH];
		gatewayIp = 0;
		dns1 = 0;
		dns2 = 0;
	}

	/**
	 * Returns the index just past the consumed bytes, or startIdx for a null or empty buffer. If
	 * the buffer ends early, the exception is logged and no field is updated, because all setters
	 * run after the last read.
	 */
	public final int readFrom(byte[] buffer, int startIdx) {

		String iface = "";
		int client = 0;
		int gateway = 0;
		byte[] macArr = new byte[MAC_LENGTH];
		byte[] macArrCopy = new byte[MAC_LENGTH];
		int idx = startIdx;
		
		if(buffer== null || buffer.length <= 0) return startIdx;
		
		try {
			
			// The name length is two bytes with the low byte first: 0x05 0x00 gives 5, and 0x00
			// 0x01 gives 256.
			int nameLength = 0;

			// name length
			nameLength = (0x0ff&buffer[idx]) + ((0x0ff&buffer[idx + 1]) << 8);
			idx += 2;

			if (nameLength > 0) {

				for (int i = 0; i < nameLength; i++) {
					// Each byte is cast straight to a char, one byte per character; a byte above
					// 0x7F sign-extends to a char near 0xFFFF.
					iface += (char) buffer[idx + i];
				}
				idx += nameLength;

			}

			// mac
			for (int i = 0; i < MAC_LENGTH; i++) {
				macArr[i] = buffer[idx + i];
			}
			idx += MAC_LENGTH;

			// gateway ip
			gateway = ((0x0ff&buffer[idx]) << 24) + (
				(0x0ff&buffer[idx + 1]) << 16) + (
				(0x0ff&buffer[idx + 2]) << 8) + (
					(0x0ff&buffer[idx + 3]));
			// Both IPs are built big-endian: bytes 0xC0 0xA8 0x00 0x01 give 0xC0A80001.
			idx += 4;

			// client ip
			client = ((0x0ff&buffer[idx]) << 24) + (
				(0x0ff&buffer[idx + 1]) << 16) + (
				(0x0ff&buffer[idx + 2]) << 8) + (
					(0x0ff&buffer[idx + 3]));
			idx += 4;

			// set value to ethernet info
			setIfName(iface);
			setMacAddress(macArr);
			setGatewayIp(gateway);
			setClientIp(client);
			
			
			copyMacTo(macArrCopy);
		
		} catch (Exception e) {
			Log.e("EthInfoManager", "network info parse error", e.fillInStackTrace());
		}

		return idx;

	}

	/**
	 * Returns 0 and writes nothing when the name is empty. Otherwise each field is preceded by the
	 * DeviceInfoCodes code for interface number count. Zero IPs and DNS values are skipped, but
	 * the MAC is always written. Returns packet.getPosition().
	 */
	public final int writeTo(PacketBuffer packet, int count) {

		String iface;
		int ret = 0;
		byte[] copyBuffer = new byte[MAC_LENGTH];

		// The getter decides here, so a null name counts as empty too.
		if (getIfName().length() <= 0) {
			ret = 0;
		} else {

			// write ethernet info
			try {

				iface = getIfName();
				
				if (iface != null && iface.length() > 0) {
					packet.writeByte(DeviceInfoCodes.lookupNetInfoCode(count,"IFNAME"));
					packet.writeString(iface);
				}

				if (clientIp != 0) {
					packet.writeByte(DeviceInfoCodes.lookupNetInfoCode(count,"CLIENTIP"));
					packet.writeInt(clientIp);
				}

				if (gatewayIp != 0) {
					packet.writeByte(DeviceInfoCodes.lookupNetInfoCode(count,"GATEWAYIP"));
					packet.writeInt(gatewayIp);
				}

				copyMacTo(copyBuffer);

				packet.writeByte(DeviceInfoCodes.lookupNetInfoCode(count,"MAC"));
				// The MAC is sent even when all zero, with its six-byte length passed as a short.
				packet.writeBytes(copyBuffer, (short) copyBuffer.length);

				if (dns1 != 0) {
					packet.writeByte(DeviceInfoCodes.lookupNetInfoCode(count,"DNS1"));
					packet.writeInt(dns1);
				}

				if (dns2 != 0) {
					packet.writeByte(DeviceInfoCodes.lookupNetInfoCode(count,"DNS2"));
					packet.writeInt(dns2);
				}

			} catch (Exception e) {
				Log.e("EthInfoManager", "ethernet data setting error", e
						.fillInStackTrace());
			}

			// The position is returned even after a logged failure, so a partly written packet
			// still reports where it stopped.
			ret = packet.getPosition();
		}

		copyBuffer = null;
		return ret;

	}

	public final String getIfName() {

		if (ifName == null) {
			return "";
		}

		// The limit counts encoded bytes, not chars, so a name with multibyte characters can be
		// cut to fewer than 16 characters.
		if (ifName.getBytes().length > MAX_NAME_LENGTH) {
			return NetUtil.truncateUtf8(ifName, MAX_NAME_LENGTH);
		}

		return ifName;
	}

	public final void setIfName(String name) {
		
		if(name == null) return;
		
		if (name.getBytes().length > MAX_NAME_LENGTH) {
			ifName = name.substring(0, MAX_NAME_LENGTH);
		}

		ifName = name;
	}

	public final void setMacAddress(byte[] macArr) {
		
		if(macArr==null) return;
		
		// An array of any length other than six is ignored and the previous MAC stays.
		if (macArr.length != MAC_LENGTH) {
			return;
		}

		for (int i = 0; i < macArr.length; i++) {
			macAddress[i] = macArr[i];
		}

	}

	public final String getClientIpText() {

		// Zero gives "0" instead of a dotted address.
		if (clientIp == 0) {
			return "0";
		}

		return NetUtil.intToIp(clientIp);
	}

	public final String getMacText() {

		String mac = "";
		for (int i = 0; i < MAC_LENGTH; i++) {
			mac += ByteUtil.toHex(macAddress[i]);
			if (i < MAC_LENGTH - 1) {
				mac += "-";
			}
		}
		return mac.toUpperCase();
	}

	
	private int getClientIp() {
		return clientIp;
	}

	
	private int getDns2() {
		return dns2;
	}

	private int getDns1() {
		return dns1;
	}

	private int getGatewayIp() {
		return gatewayIp;
	}

	private void reset() {
		ifName = "";
		clientIp = 0;
		macAddress = null;
		macAddress = new byte[MAC_LENGTH];
		gatewayIp = 0;
		dns1 = 0;
		dns2 = 0;
	}

	private void setClientIp(int client) {
		clientIp = client;
	}

	private void setDns1(int dnsVal) {
		dns1 = dnsVal;
	}

	private void setDns2(int dnsVal) {
		dns2 = dnsVal;
	}

	private void setGatewayIp(int gateway) {
		gatewayIp = gateway;
	}

	private String getGatewayIpText() {
		return NetUtil.intToIp(gatewayIp);

	}

	/**
	 * dest must hold at least six bytes.
	 */
	private void copyMacTo(byte[] dest) {
		for (int i = 0; i < macAddress.length; i++)
			dest[i] = macAddress[i];
	}

	private String getDns1Text() {
		return NetUtil.intToIp(dns1);
	}

	private String getDns2Text() {
		return NetUtil.intToIp(dns2);

	}

	/**
	 * Empty for an unnamed interface, otherwise six lines tagged [ETHn]. Unlike getClientIpText,
	 * the gateway and DNS values go to NetUtil.intToIp even when zero.
	 */
	private String describeEthernet(int number) {

		String log = "";
		String iface = getIfName();
		
		if (iface.length() <= 0) {
			return log;
		} else {
			log += "[ETH" + number + "]Interface name: " + getIfName() + "\n";
			log += "[ETH" + number + "]ClientIPv4: " + getClientIpText() + "\n";
			log += "[ETH" + number + "]MacAddress: " + getMacText() + "\n";
			log += "[ETH" + number + "]GatewayIPv4: " + getGatewayIpText()+ "\n";
			log += "[ETH" + number + "]Dns1IPv4: " + getDns1Text() + "\n";
			log += "[ETH" + number + "]DNS2IPv4: " + getDns2Text() + "\n";
		}

		return log;

	}
}
