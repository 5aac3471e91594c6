/*
 * Gathers Wi-Fi details once, in the constructor: the IP and MAC from WifiManager, the SSID, DNS
 * servers from system properties, the DHCP gateway, and whether the given network type is Wi-Fi.
 * When the API MAC is empty or all zero it falls back in turn to the metainfo file in the files
 * directory, to the connection info after switching Wi-Fi on, and to /sys/class/net entries.
 * source records a label for the path taken. A valid MAC is written back to metainfo for later
 * runs. Construction can block for minutes, since switching Wi-Fi polls every 100 ms up to 3000
 * times.
 */
package com.bradevan.mobile.android.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.bradevan.mobile.android.CollectionInfoManager;
import com.bradevan.mobile.android.logging.PacketBuffer;
import com.bradevan.mobile.android.util.ByteUtil;
import com.bradevan.mobile.android.util.CryptoUtil;
import com.bradevan.mobile.android.util.NetUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public final class WifiInfoManager {
  /**
   * Interface number; initialize always leaves it at -1.
   */
  byte ethNo;
  private String ethName;
  private int ipAddress;
  private int gateway;
  int dns1;
  int dns2;
  private String macAddress;
  private String ssid;
  boolean isWifi = false;
  private String source = "";
  private String placeholder="";
  /**
   * Cipher bytes from the last saveEncodedFile, null if encryption failed.
   */
  private byte[] storedBytes = null;
  
  public WifiInfoManager(Context context, String networkType) {
    initialize(context, networkType);
  }
  

  
  /**
   * Upper-cases the file text and keeps its first 17 characters, the length of a separated MAC
   * such as 00:1A:2B:3C:4D:5E; shorter content, an empty path or an unreadable file gives "".
   */
  private String readMacUpper(String path) {
	
	  String macVal = "";
	  String  cache = "";
	  
	  if(path =="") return macVal;
		  
	  try {
		  
		  cache = readFileAsString(path);
		  macVal = cache.toUpperCase();
		  
	  	  macVal = macVal.length() >= 17 ? macVal.substring(0, 17) : "";
	  } catch (IOException e) {
		  e.printStackTrace();
		  return macVal;
	  }
	  
	  return macVal;
  }
  
  
  /**
   * Keeps the file text only if, lower-cased, it matches six two-digit hex groups joined by one
   * separator, '-' or ':'. The \1 back-reference makes the first separator repeat, so
   * "00-1a-2b-3c-4d-5e" passes and "00:1a-2b-3c-4d-5e" does not. Because matches needs the whole
   * string, a trailing newline also gives "".
   */
  private String readMacAddress(String path)
	{
		String macVal = "";
		String cache = "";
				
		if(path =="") return macVal;
		
		try {
			cache = readFileAsString(path).toString();
			if( cache.toLowerCase().matches("[0-9a-f]{2}([-:])[0-9a-f]{2}(\\1[0-9a-f]{2}){4}$") == false )
                 macVal = "";    
			else
			 macVal = cache;
		} catch (IOException e) {
			e.printStackTrace();
			return macVal;
		}
		
		if(cache == null) return macVal; 
		return macVal;
		
	}

	
/**
 * Runs once from the constructor and sets every field the getters read. The MAC is tried in this
 * order: API, metainfo file, API again after enabling Wi-Fi, the detected wireless interface's
 * sysfs address, then wlan0. Each step runs only while isMacValid is false.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
  private void initialize(Context context, String networkType) {
    WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    if (wifiInfo != null) {
      // The API value goes through NetUtil.swapEndian before storing, as the DHCP gateway does
      // below.
      setIpAddress(NetUtil.swapEndian(wifiInfo.getIpAddress()));
      setMacAddress(wifiInfo.getMacAddress());
      setMacAddress(wifiInfo.getMacAddress());
      source = "API";
      
      
      
      // When ForceWifiMAC is allowed and the API MAC is valid, it is written to metainfo and read
      // back. The read-back value then replaces it.
      if(CollectionInfoManager.getInstance().isAllowed("ForceWifiMAC") && isMacValid()){
    	  saveEncodedFile(context.getFilesDir().getPath()+"/metainfo", this.getMacAddress());
    	  setMacAddress(readMacAddress(context.getFilesDir().getPath()+"/metainfo"));
      }
      
      
      // Invalid means empty or 00-00-00-00-00-00 after setMacAddress has turned colons into
      // dashes.
      if(!isMacValid())
      {
    	  // fall back to the MAC stored in the metainfo file
    	  setMacAddress(readMacAddress(context.getFilesDir().getPath()+"/metainfo"));      
    	  source = "ENCODE FILE";
    	  
    	  if(!isMacValid()){
    		  // n is true only when this code switched Wi-Fi on, so Wi-Fi is switched back off at
    		  // the end only in that case.
    		  boolean n = enableWifi(wifiManager);
    		  wifiInfo =  wifiManager.getConnectionInfo();
	    	  if( (wifiInfo != null) && (wifiInfo.getMacAddress() != null ) && (wifiInfo.getMacAddress().length() > 0))
	    	  {
	    		  setMacAddress(wifiInfo.getMacAddress());
	    	  }else{
		      
			      String ethInterface = findWirelessInterface();
			      
			      // findWirelessInterface returns the literal "failed" when no interface has a
			      // wireless subdirectory.
			      if (!ethInterface.equalsIgnoreCase("failed")) {
			    	  setMacAddress(readMacUpper("/sys/class/net/" + ethInterface + "/address"));
			      }
			      
	    	  }
	      
  		      source = "WIFI FILE";
  			  // 파일 읽기 실패
  		      if(!isMacValid()){
  		    	  setMacAddress(readMacUpper("/sys/class/net/wlan0/address"));
  		      }
  		      
  		      if(!isMacValid())
  		    	   setMacAddress("");
  		      
  		
  		   if(n) 
  		   		resetWifi(wifiManager, context);
    	  }
    		  
    		
      }
      
      // Persisting every valid MAC lets the metainfo fallback find it on later runs.
      if(isMacValid())
    	  saveEncodedFile(context.getFilesDir().getPath()+"/metainfo", this.getMacAddress());
        
      // wifiInfo may be the one fetched again after enabling Wi-Fi; an empty or null SSID falls
      // back to the BSSID.
      String currentSsid = wifiInfo.getSSID();
      ssid = NetUtil.replaceSpecialChars(currentSsid == null || currentSsid.length() <= 0 ? wifiInfo.getBSSID() : currentSsid);
    }
    if (wifiManager != null){
      DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
      try {
    	    // SystemProperties is a hidden platform class, reached by reflection; if the lookup or
    	    // invoke fails, the error is printed and both DNS values stay 0.
    	    Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
    	    ArrayList servers = new ArrayList<String>();
    	    for (String name : new String[] { "net.dns1", "net.dns2" }) {
    	      String value = (String) get.invoke(null, name);
    	      // Empty values and duplicates are dropped, so when net.dns1 equals net.dns2 only
    	      // dns1 is set.
    	      if ((value != null) && (!"".equals(value)) && !servers.contains(value))
    	      {
    	        servers.add(value);
    	      }
    	    }
    	    // Parse failures from NetUtil.ipToInt are swallowed, keeping whatever was assigned
    	    // before the failure.
    	    try {
        	    if (servers.size() > 0) {
        	      dns1 = NetUtil.ipToInt((String) servers.get(0));
        	    }
        	    if (servers.size() >= 2) {
        	      dns2 = NetUtil.ipToInt((String) servers.get(1));
        	    }
    	    }catch(Exception e){
    	    	
    	    }
    	  }
    	  catch (Exception e) {
    	    e.printStackTrace();
    	  }
      
      setGateway(NetUtil.swapEndian(dhcpInfo.gateway));
    }
    setWifiFlag(networkType);
    setEthNo((byte) -1);
  }

  /**
   * Writes code 71 plus the number when ethNo is non-negative, and code 72 plus the SSID when the
   * SSID is non-empty. Returns packet.getPosition().
   */
  private int writeTo(PacketBuffer packet) {
    // Masking and casting back to byte keeps the signed value, so the -1 set by initialize stays
    // -1 and no number is written.
    byte number = (byte)(this.ethNo & 0xFF);
    if (number >= 0) {
      packet.writeByte((byte)71);
      packet.writeByte(number);
    }
    
    
    String ssid = getSsid();
    if (ssid.length() > 0) {
      packet.writeByte((byte)72);
      packet.writeString(ssid);
    }
    return packet.getPosition();
  }

  private void setEthNo(byte number) {
    ethNo = number;
  }
  
  private void setIpAddress(int val) {
    ipAddress = val;
  }

  /**
   * Returns at once if Wi-Fi is already off. Otherwise it disables Wi-Fi and polls every 100 ms,
   * up to 3000 times (about five minutes), until Wi-Fi reports off, then waits the same way for
   * the mobile network to connect.
   */
  private static void resetWifi(WifiManager wifiManager, Context context){
	  
    if(!wifiManager.isWifiEnabled()){
      return;
    }

    wifiManager.setWifiEnabled(false);

    for(int i=0;i<3000; i++){
    	
    	try {
    		Thread.sleep( 100 );
       } catch (InterruptedException e) {
       }
        
      if(!wifiManager.isWifiEnabled())
      {
        Log.i("wifi", "wifi DisConneted");
        break;
      }
    }
   
    
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	NetworkInfo activeNelwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 

    // A missing mobile network, or one already connected, ends the wait here.
    if(activeNelwork == null || activeNelwork.isConnected())
    {
      return;
    }
    

     for(int i=0;i<3000; i++){
      try {
         Thread.sleep( 100 );
         } catch (InterruptedException e) {
         }
       
      activeNelwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if(activeNelwork != null && activeNelwork.isConnected())
	  {
        Log.i("3G", "3G Conneted");
        break;
      }
    }
    Log.i("3G", "3G DisConneted");
  }

  /**
   * False means Wi-Fi was already on, so the caller skips the later reset. Otherwise the result is
   * true, even if Wi-Fi never reported enabled within the 3000 polls.
   */
  private static boolean enableWifi(WifiManager wifiManager){
    if(wifiManager.isWifiEnabled()){
      return false;
    }

    wifiManager.setWifiEnabled(true);
    for(int i=0;i<3000; i++){
      try {
         Thread.sleep( 100 );
         } catch (InterruptedException e) {
         }
       
      if(wifiManager.isWifiEnabled() ){
    	  return true;
      }
    }
    
    return true;
  }
  
  /**
   * An interface counts as wireless when /sys/class/net/<name> holds a subdirectory named wireless
   * in any letter case; an unreadable or missing directory gives false.
   */
  private static boolean isWirelessInterface(String ethPath){
    boolean ret = false;
    File file = new File("/sys/class/net/"+ethPath);
    File[] subs = file.listFiles();
    if (subs == null) return ret;
    for(File sub : subs){
      if(sub.isDirectory()){
        if("WIRELESS".equals(sub.getName().toUpperCase())){
          ret = true;
        }
      }
    }

    return ret;
  }


  /**
   * Encrypts encVal into storedBytes, then writes the bytes of encVal itself to szAddr, creating
   * or overwriting the file; that text is what readMacAddress later matches against the MAC
   * pattern. Returns true only when encryption, the write and a decrypt of the padded cipher bytes
   * all succeed, and false at once if no file exists after createNewFile.
   */
  private boolean saveEncodedFile(String szAddr, String encVal)
  {
	  CryptoUtil cu = new CryptoUtil();
	  FileOutputStream fos = null;
	  boolean encSuccess = false;
	  boolean fileSuccess = false;
	  boolean saved = false;
	  
	  cu.key="ENCRYPTION_KEY";
	  cu.init();
	  
	  byte[] encrypted = null;
	  byte[] key = encVal.getBytes();

	  try {
		  encrypted=cu.encrypt(ByteUtil.pad(key,key.length));
		  String  encryptedString = new String(encrypted);
		  encSuccess = true;
	  } catch (Exception e1)
	  {
		  encSuccess = false;
	  }

	  try {
		 File file = new File(szAddr);
		 file.createNewFile();
		 
		 if(!file.exists())
			 return false;
		 
	     fos = new FileOutputStream(file);
         fos.write(encVal.getBytes());
         fos.close();
         fileSuccess = true;
	  }catch (IOException e) {
          e.printStackTrace();
          fileSuccess=  false;
	  }
	  
	  
	  try {
		  storedBytes = encrypted;
		  // When encryption failed, storedBytes is null, this call throws, and saved stays false.
		  cu.decrypt(ByteUtil.pad(storedBytes,storedBytes.length));
		  saved = encSuccess && fileSuccess;
	  } catch (Exception e) {
	  }

	  // skipped when encryption produced nothing
	  if (storedBytes != null)
		  new String(storedBytes);
     
	return saved;
}

  
/**
 * Reads the whole file in 1024-char chunks. Any failure, including a missing file, is logged and
 * gives "" instead of throwing.
 */
private static String readFileAsString(String filePath) throws java.io.IOException {
	StringBuffer fileData = new StringBuffer(1000);
	BufferedReader reader = null;
    try {
    		reader = new BufferedReader(new FileReader(filePath));
	        char[] buf = new char[1024];
	        int numRead = 0;
	        
	        while((numRead=reader.read(buf)) != -1){
	                String readData = String.valueOf(buf, 0, numRead);
	                fileData.append(readData);
	        }
	        reader.close();
    }catch(Exception e){
    	Log.e("I3GWifiInfo", "loadFileAsString Error", e.fillInStackTrace() );
    	return "";
    }
	        
return fileData.toString();
}
  
  private void setGateway(int gtway) {
    gateway = gtway;
  }

  private void setDns1(int dnsNo) {
    dns1 = dnsNo;
  }
  
  private void setDns2(int dnsNo) {
    dns2 = dnsNo;
  }

  private void setMacAddress(String mac) {
    // Null, or 12 chars or fewer, becomes "". Colons turn into dashes, so 00:1a:2b:3c:4d:5e
    // becomes 00-1a-2b-3c-4d-5e. Case is kept here; getMacAddress upper-cases on read.
    macAddress = (mac != null) && (mac.length() > 12) ? mac.replace(":", "-") : "";
  }
  
  private boolean isMacValid(){
	  
	  // Compares the upper-cased form, so a lowercase or colon-separated all-zero MAC stored
	  // through setMacAddress is also rejected.
	  return !getMacAddress().equals("") && 	!getMacAddress().equals("00-00-00-00-00-00");
	  
  }
  
  private String findWirelessInterface(){
    File[] subs = new File("/sys/class/net").listFiles();
    if (subs == null) return "failed";
    for(File sub : subs){
      if(sub.isDirectory()){
    	Log.i("Andorid-Directory:", sub.getName());
        if(isWirelessInterface(sub.getName())){
        	// Also remembers the name for getEthName.
        	ethName = sub.getName();
          return sub.getName();
        }
      }
    }

    return "failed";
  }

  private void setWifiFlag(String networkType) {
    isWifi = "WIFI".equals(networkType);
  }

  private int getEthNo() {
    return this.ethNo;
  }

  private int getIpAddress() {
    return ipAddress;
  }

  private int getGateway() {
    return gateway;
  }
  
  private int getDns1() {
    return dns1;
  }

  private int getDns2() {
	    return dns2;
	  }

  private byte[] getMacBytes() {
    byte[] bytes = new byte[6];
    if ((macAddress != null) && (macAddress.length() > 0)) {
      byte[] raw = macAddress.replace("-", "").getBytes();
      int length = raw.length;
      if (length <= 6) {
        for (int i = 0; i < length; i++) {
          bytes[i] = raw[i];
        }
      }
    }

    return bytes;
  }

  public final String getEthName() {
	  
	  if(ethName ==null)
		  return "";
	  
	  return ethName;
  }
  
  public final String getSsid() {
    if (ssid == null) {
      return "";
    }
    // Above 16 encoded bytes, the SSID is shortened by NetUtil.toBytes16.
    if(ssid.getBytes().length > 16)
    {
    	return NetUtil.toBytes16(ssid);
    }

    return ssid;
  }

  /**
   * Only when the SSID holds multibyte characters (byte count differs from char count) are chars
   * of type 5, Character.OTHER_LETTER such as CJK ideographs, replaced with '_'.
   */
  private void setSsid(WifiInfo wifiInfo) {
    String ssid = wifiInfo.getSSID();
    if ((ssid == null) || (ssid.length() <= 0)) {
      ssid = wifiInfo.getBSSID();
    }

    if (ssid != null) {
      byte[] bytes = ssid.getBytes();
      char[] chars = ssid.toCharArray();
      if (bytes.length != chars.length) {
        StringBuilder sb = new StringBuilder();
        for (char c : chars) {
          if (Character.getType(c) == 5) {
            c = '_';
          }
          sb.append(c);
        }
        ssid = sb.toString();
      }
    }
    this.ssid = ssid;
  }

  private boolean isWifi() {
    return isWifi;
  }

  public final String getMacAddress() {
    if (macAddress == null) {
      return "";
    }

    return macAddress.toUpperCase();
  }
  
  private String getSource() {
	    if (source == null) {
	      return "";
	    }
	    return source;
	  }

  public final String toDebugString() {
	  
	  String result = "";
	  try{
		  // A null source prints as empty; a formatting failure is logged and the result stays "".
		  result = String.format("Wifi EthNO: %d\nWifi SSID: %s\nWifi MAC: %s\nWifi Eth: %s\nWifi His: %s\n", ethNo, getSsid(), getMacAddress(), getEthName(), (source != null) ? source: "");
		  
	  }catch(Exception e){
		  Log.e("WifiInfoManager", "debug error", e.fillInStackTrace());
		  
	  }
    return result;
  }
}
