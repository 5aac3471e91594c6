/*
 * Fetches named scripts from a remote server over TCP and keeps them in an in-memory cache keyed
 * by script name, each entry holding contents and a version. A single shared instance must be
 * created by initInstance before getInstance works; the address string it takes gives one host and
 * a list of ports. getScript splits a "+"-joined name list, has updateScript fetch either every
 * name or only uncached ones, then concatenates cached contents in request order. updateScript
 * opens one connection and exchanges length-prefixed frames through writeFrame and readFrame,
 * using the packet layout chosen by the static interface version: "01" sends one gzip request per
 * script, "02" sends one AES-encrypted gzip JSON request for the whole list, keyed from a random
 * nonce carried in the frame.
 */
package kr.co.solledor.sasapi.script;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.solledor.sasapi.common.Logger;
import kr.co.solledor.sasapi.common.SASEnvironment;
import kr.co.solledor.sasapi.common.SASException;
import kr.co.solledor.sasapi.util.Bytes;
import kr.co.solledor.sasapi.util.GZip;
import kr.co.solledor.sasapi.util.StringByByte;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ScriptManager {
	/**
	 * Stays null until initInstance runs; getInstance throws while it is null.
	 */
	private static ScriptManager scriptManager = null;
	
	/**
	 * Static, so setInterfaceVersion changes it for every instance and every later updateScript;
	 * only "01" and "02" select a branch there, and any other value sends nothing and still
	 * returns true.
	 */
	private static String interfaceVersion = "02";
	
	private static String defaultAddress = "127.0.0.1:1024:1025";
	
	/**
	 * writeFrame pads the payload length to this many decimal digits, e.g. 345 bytes becomes
	 * "000345", and readFrame reads the same width back; lengths above 999999 do not fit this
	 * width.
	 */
	private static int lengthFieldWidth = 6;		//Length Field Width
	/*
	 * IF_v01 getScript packet
	 *  Length Field            -> 6byte
	 *  Interface Version       -> 2byte
	 *  AppName                 -> 20byte
	 *  DeviceInfo              -> 1byte
	 *  ScriptVersion           -> 10byte
	 *  ScriptName              -> .......
	 * IF_v01 getScript result
	 *  Length Field      		-> 6byte
	 *  Interface Version       -> 2byte
	 *  Result Code   			-> 4byte
	 *  ScriptVersion           -> 10byte
	 *  ScriptBody				-> ........
	 */
	private static int interfaceVersionLength = 2;
	/**
	 * Passed as field widths to StringByByte.makeString when building a version-01 request.
	 */
	private static int appnameLength = 20;
	private static int deviceinfoLength = 1;
	private static int scriptVersionLength = 10;
	/**
	 * Width of the result code at the start of an unzipped version-01 reply, ahead of the ten-byte
	 * version.
	 */
	private static int resultCodeLength = 4;
	
	/*
	 * IF_v02 getScript packet
	 *  Length Field            -> 6byte
	 *  Interface Version       -> 2byte
	 *	Nonce					->20byte
	 *  Body					-> ....	
	 *
	 * IF_v02 getScript result
	 *  Length Field      		-> 6byte
	 *  Interface Version       -> 2byte
	 *  Nonce					-> 20byte
	 *	Body					-> .....
	 */
	private static int nonceLength = 20;	
	
	/**
	 * Version-02 JSON keys: the first four fill the request, and the reply is read through
	 * ResultCode, ScriptVersion and Script.
	 */
	private static String keyPlatform = "PlatformName"	;
	private static String keyApp = "AppName"			;
	private static String keyScript = "ScriptName"		;
	private static String keyScVersion = "ScriptVersion";
	private static String keyResultCode = "ResultCode"	;	
	private static String keyScriptFile = "Script";
	
	/**
	 * Filled by initInstance; updateScript tries the ports in array order and uses the first that
	 * connects.
	 */
	private String platformAddr = "";
	private int platformPort[] = null;
		
	//Application Information, Device Information
	private String appname = "";
	private String deviceinfo = ""; 
	
	//Script Version, Script Body
	private HashMap scriptCache = null;
	
	/**
	 * Only initInstance calls this; the cache starts empty, so every name is a miss until fetched.
	 */
	private ScriptManager(String appname, String device) {
		scriptCache = new HashMap();
		this.appname = appname;
		this.deviceinfo = device;
	}
	
	/**
	 * Throws instead of creating lazily because the address, app name and device info can only
	 * come from initInstance.
	 */
	public static synchronized ScriptManager getInstance() throws SASException {
		if(scriptManager == null) {
			throw new SASException("","ScriptManager is not initialized.");
		}
		return scriptManager;
	}
	
	/**
	 * Default address with empty app name and device info.
	 */
	public static synchronized void initInstance() throws SASException{
		initInstance(defaultAddress,"","");
	}
	
	/**
	 * Later calls are ignored even with different arguments, since the instance already exists.
	 */
	public static synchronized void initInstance(String addresses, String appName, String deviceInfo) throws SASException {
		if (scriptManager==null) {
			scriptManager = new ScriptManager(appName,deviceInfo);
			// Splitting on ':' means the host part cannot contain a colon; a non-numeric port
			// makes Integer.parseInt throw NumberFormatException.
			String[] tokens = addresses.split("\\:");
			if(tokens.length<2) {
				throw new SASException("","Invalid Address Exception");
			}
			
			scriptManager.platformAddr = tokens[0];
			scriptManager.platformPort = new int[tokens.length-1];
			for(int i = 0; i<scriptManager.platformPort.length; i++) {
				scriptManager.platformPort[i] = Integer.parseInt(tokens[i+1]);
			}
		}
	}
	
	/**
	 * Accepts any string of two or more characters and returns false, keeping the old value, on
	 * null or shorter input; the major and minor getters read its first two characters.
	 */
	public static boolean setInterfaceVersion(String ver) {
		if(ver==null) return false;
		if(ver.length()<interfaceVersionLength) return false;
		interfaceVersion = ver;
		return true;
	}
	
	/**
	 * True only if every "+"-separated name is cached, e.g. "a+b" with only "a" cached gives
	 * false; an empty name gives false.
	 */
	public boolean containsScript( String scName ) {
		if(scName.length()<=0) return false;
		String[] tokens = scName.split("\\+");
		for(int i = 0; i<tokens.length; i++) {
			if(scriptCache.containsKey(tokens[i])==false) return false;
		}		
		return true;
	}	
	
	public String getAppName() {
		return appname;
	}
	
	public String getDeviceInfo() {
		return deviceinfo;
	}
	
	public String getInterfaceVersion() {
		return interfaceVersion;
	}
	/**
	 * For "02" this gives "0" and getMinorVersion gives "2"; version 01 sends each as one
	 * character.
	 */
	public String getMajorVersion() {
		return interfaceVersion.substring(0, 1);
	}
	public String getMinorVersion() {
		return interfaceVersion.substring(1, 2);
	}
		
	public String getScript( String scName ) throws SASException {
		return getScript(scName,"POST");
	}	
	/**
	 * GET fetches only names missing from the cache, POST re-requests the whole list so cached
	 * entries are refreshed, and any other mode throws before connecting. The result joins
	 * contents in requested order with no separator; a name still uncached adds "".
	 */
	public String getScript( String scName, String mode ) throws SASException {
		String[] tokens = scName.split("\\+");		
		
		if("GET".equals(mode)) {
			//get script that is not exist in the cache.
			String updateName = "";
			for(int i = 0; i<tokens.length; i++) {
				if(containsScript(tokens[i])==true) {					
				} else {
					if(updateName.length()==0) {
						updateName = tokens[i];	
					} else {
						updateName += "+"+tokens[i];
					}
				}
			}
			// For "a+b+c" with only "b" cached this becomes "a+c"; if all are cached it is "" and
			// no connection is made.
			scName = updateName;
		}else if("POST".equals(mode)) {
			//Get all of Scripts from server.			
		
		} else throw new SASException("","Invalid mode");
		
		if(scName.length()>0) {
			updateScript(scName);
		}
				
		String result = "";
		for(int i = 0; i<tokens.length; i++) {
			result += getScriptContents(tokens[i]);			
		}
		return result;
	}	
	
	/**
	 * Returns "" for a name that is not cached.
	 */
	public String getScriptContents(String scName ) {
		if(containsScript(scName)==true) {
			return ((CachedScript)scriptCache.get(scName)).getContents();
		}
		else return "";
	}
	/**
	 * Ten zeros fill the ten-byte version field when there is no cached copy.
	 */
	public String getScriptVersion(String scName ) {
		if(containsScript(scName)==true) {
			return ((CachedScript)scriptCache.get(scName)).getVersion();
		}
		else return "0000000000";
	}
		
	//update Script - "+" sperated scriptname
	public void updateAllScripts() throws SASException {
		// Joins every cached name with "+" in HashMap iteration order so one updateScript call
		// refreshes them all; an empty cache makes no network call.
		String updateName = "";
		Set keys = scriptCache.keySet();
		Iterator iter = keys.iterator();
		while(iter.hasNext()) {
			String key = (String)iter.next();
			if(updateName.length()==0) {
				updateName = key;	
			} else {
				updateName += "+"+key;
			}
		}
		if(updateName.length()>0) {
			updateScript(updateName);
		}
	}
	/**
	 * Returns false without connecting for a null or empty name; otherwise it returns true or
	 * throws.
	 */
	public boolean updateScript(String scName) throws SASException 
	{
		if(scName ==null || scName.length()<=0) return false;
		
		Socket s = null;
		int i = 0;
		try{			
			int ports = platformPort.length;
			
			while(i<ports) {
				try {
					s = new Socket();
					s.connect(new InetSocketAddress(platformAddr, platformPort[i]),10000);					
					break;
				}catch(ConnectException e1) {
					// A refused connection moves to the next port; other failures reach the
					// s==null check below, which also advances, so each port is tried once with a
					// ten-second connect timeout.
					s = null;
					i++;
					continue;
				}catch(Exception e) {
					Logger.err(e.getMessage());
					e.printStackTrace();
					s = null;
				}
				
				
				if(s==null) {
					i++;
				}  
			}
			if(s!=null) {
				if(s.isConnected()==false) {
					Logger.err("s == null");
					throw new ConnectionFailedException("","Cannot connect SAS Script Server.");
				} else {					

					s.setSoTimeout(10000);	//Script Server로부터 읽을 떄 HANG 걸리면 안되기 때문에 Timeout을 건다. 
					InputStream  is = null;
					OutputStream os = null;
					
					JSONObject result = null;
					
					try {
						os = s.getOutputStream();
						is = s.getInputStream();
						
						// One request and reply per script over the same socket; the loop reuses
						// i, which held the port index.
						if("01".equals(getInterfaceVersion())) {
							String[] scripts = scName.split("\\+");
							for(i = 0; i<scripts.length; i++) {
								//make packet.
								String verinfo = StringByByte.makeString(getMajorVersion(),1)+StringByByte.makeString(getMinorVersion(),1);
								// Sending the cached version lets the reply carry result code 0001
								// when nothing changed; an uncached script sends ten zeros.
								String message = StringByByte.makeString(getAppName(),appnameLength)+
								                  StringByByte.makeString(getDeviceInfo(),deviceinfoLength)+
								                  StringByByte.makeString(getScriptVersion(scripts[i]),scriptVersionLength)+
												  scripts[i];
								// The two version characters stay uncompressed ahead of the gzip
								// body, so the layout can be read before unzipping.
								byte[] sendFrame = verinfo.getBytes();
								byte[] gzipmsg = GZip.zip(message.getBytes());
								byte[] sendFullFrame = new byte[sendFrame.length+gzipmsg.length];
								
								System.arraycopy(sendFrame, 0, sendFullFrame, 0, sendFrame.length);
								System.arraycopy(gzipmsg, 0, sendFullFrame, sendFrame.length, gzipmsg.length);										
								
								writeFrame(os,lengthFieldWidth,sendFullFrame);
								byte[] recvFrame = readFrame(is,lengthFieldWidth);					
								//Check Protocol
								if(recvFrame.length < interfaceVersionLength) {
									throw new SASException("","updateScript error : Invalid message ["+new String(recvFrame)+"]");
								}
								String ifversion = new String(recvFrame,0,interfaceVersionLength);
								
								// Everything after the two version bytes is gzip; unzipped it
								// holds the result code, the ten-byte version and the body.
								recvFrame = GZip.unzip(recvFrame,interfaceVersionLength,recvFrame.length-interfaceVersionLength);
								
								if(recvFrame.length < resultCodeLength) {
									throw new SASException("","updateScript error : Invalid message ["+new String(recvFrame)+"]");					
								}
								String resultCode = new String(recvFrame,0,resultCodeLength);
								// A 9999 code or an empty body throws and ends the loop, so
								// scripts earlier in the list stay updated and later ones are not
								// requested; 0001 leaves the cache as it is.
								if(resultCode.equals("9999")) {
									throw new ScriptNotFoundException("","Script is not exist. ["+scName+"]");
								} else if(resultCode.equals("0000")) {							
									// For an unzipped "0000" + "0000000003" + body, the version is
									// "0000000003" and the contents are the rest; a 0000 reply
									// shorter than 14 bytes throws here and the outer catch wraps
									// it as SASException.
									String scVersion = new String(recvFrame,resultCodeLength,scriptVersionLength);
									String scContent = new String(recvFrame,resultCodeLength+scriptVersionLength,recvFrame.length-(resultCodeLength+scriptVersionLength));
									
									if(scContent.length()==0) {
										throw new ScriptNotFoundException("","Script is empty. ["+scName+"]");
									}
									putScript(scripts[i],scContent,scVersion);				
								} else if(resultCode.equals("0001")) {
									//  Script version has not been modified. do nothing.
								} else {
									throw new SASException("","updateScript error : error code ["+resultCode+"]");
								}	
							}
						}
						else if("02".equals(getInterfaceVersion())) {
							////////////////////////////////////////////////////////////////
							//version 2 getScript
							// Interface Version(2byte) + Nonce(20byte) + AES encrypted GZip JSON body
							////////////////////////////////////////////////////////////////
						
							JSONObject recvJSON = null;
							
							String ifversion = "02";
														
							JSONObject req = new JSONObject();
							// Platform and app name come from SASEnvironment rather than the
							// instance fields, the whole "+"-joined list goes in one request, and
							// the version field is always ten zeros.
							req.put(keyPlatform, SASEnvironment.getString("_SAS_CONFIG_PLATFORM"));
							req.put(keyApp, SASEnvironment.getString("_SAS_CONFIG_APPNAME"));
							req.put(keyScript, scName);
							req.put(keyScVersion, "0000000000");							
							byte[] ifversionbyte = ifversion.getBytes();
							
							// The nonce is sent in the frame and is the only input to the key and
							// IV, so the receiver can derive the same key from it.
							byte[] nonce = new byte[nonceLength];
							java.util.Random ran = new Random();
							ran.nextBytes(nonce);
							
							byte[] ziplessJSON = GZip.zip(req.toJSONString().getBytes());
							byte[] plaintext = GZip.zip(req.toJSONString().getBytes());
							
							// The key is the first 16 bytes of SHA-256(nonce), giving AES-128; the
							// IV is the first 16 hex characters of that key as ASCII, i.e. the hex
							// of its first 8 bytes. decryptAES repeats this derivation, so the two
							// must change together.
							MessageDigest mdInPass = MessageDigest.getInstance("SHA-256");
							mdInPass.update(nonce);
							byte[] key = mdInPass.digest();
							byte[] key32bytes = new byte[16];
							System.arraycopy(key, 0, key32bytes, 0, 16);
							byte[] iv = Bytes.bytesToHexString(key32bytes).substring(0,16).getBytes();
							
							
				            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				            
				            SecretKeySpec keyspec = new SecretKeySpec(key32bytes, "AES");
				            cipher.init(Cipher.ENCRYPT_MODE, keyspec, new IvParameterSpec(iv));
														
				 			byte[] encrypted = cipher.doFinal(plaintext);
				 			
							// Frame body is 2 version bytes, 20 nonce bytes, then ciphertext;
							// writeFrame adds the length prefix.
							byte[] sendFullFrame = new byte[ifversionbyte.length+nonce.length+encrypted.length];
							
							System.arraycopy(ifversionbyte, 0, sendFullFrame, 0, ifversionbyte.length);
							System.arraycopy(nonce, 0, sendFullFrame, ifversionbyte.length, nonce.length);
							System.arraycopy(encrypted, 0, sendFullFrame, ifversionbyte.length+nonce.length, encrypted.length);

							decryptAES(encrypted,nonce);
							
							writeFrame(os,lengthFieldWidth,sendFullFrame);
							byte[] recvFrame = readFrame(is,lengthFieldWidth);
							
							
							// readFrame returns null when readFully hit an IOException while
							// reading the length field.
							if(recvFrame == null) {
								throw new SASException("","updateScript error : null");
							}						
							
							//Check Protocol
							if(recvFrame.length <= interfaceVersionLength+nonceLength) {
								throw new SASException("","updateScript error : Invalid message ["+Bytes.bytesToHexString(recvFrame)+"]");
							}
														
							byte[] bodyencrypted = new byte[recvFrame.length-(interfaceVersionLength+nonceLength)];
							
							System.arraycopy(recvFrame, interfaceVersionLength+nonceLength, bodyencrypted, 0, bodyencrypted.length);
							
							byte[] bodyplain = null;
							String respjson = null;
							try {
								// Decrypts then gunzips; any failure, such as bad padding, is
								// reported with the whole frame in hex.
								bodyplain = decryptAES(bodyencrypted,nonce);
			 					respjson = new String(GZip.unzip(bodyplain));
							}catch(Exception e) {
								e.printStackTrace();
								throw new SASException("","updateScript error : Invalid message ["+Bytes.bytesToHexString(recvFrame)+"]");								 
							}
							
							JSONParser par = new JSONParser();
							
							try {
								recvJSON = (JSONObject)par.parse(respjson);
							}catch(Exception e) {
							}
							// A parse failure leaves recvJSON null and leads to the
							// invalid-message exception below.
							if(recvJSON!=null) {
								String resultCode = (String)recvJSON.get(keyResultCode);
								String scVersion = (String)recvJSON.get(keyScVersion);
								String scContent = (String)recvJSON.get(keyScriptFile);
								
								if(resultCode.equals("9999")) {
									throw new ScriptNotFoundException("","Script is not exist. ["+scName+"]");
								} else if(resultCode.equals("0000")) {							
									if(scContent.length()==0) {
										throw new ScriptNotFoundException("","Script is empty. ["+scName+"]");
									}						
									// Stored under the full joined name, so "a+b" becomes one
									// cache key, whereas version 01 stores each script separately.
									putScript(scName,scContent,scVersion);
									
								} else if(resultCode.equals("0001")) {
									//  Script version has not been modified. do nothing.
								} else {
									throw new SASException("","updateScript error : error code ["+resultCode+"]");
								}
							} else {
								throw new SASException("","updateScript error : Invalid message ["+respjson+"]");	
							}
						}
					}catch(ScriptNotFoundException e) {
						e.printStackTrace();
						throw e;
					}catch(ConnectionFailedException e) {
						e.printStackTrace();
						throw e;
					}catch (SASException e) {
						e.printStackTrace();
						throw e;
					}catch(IOException e) {
						Logger.err(e.getMessage());
						e.printStackTrace();
						throw new SASException("",e.getMessage());
					}finally {
						// Streams and socket are closed on every exit path, each close failure
						// ignored so the rest still run.
						try {if(os!=null) os.close();}catch(Exception e){}
						try {if(is!=null) is.close();}catch(Exception e){}						
						try {if(s!=null) s.close();}catch(Exception e){}
					}
				}
			} else { //s == null
				Logger.err("s == null");
				throw new ConnectionFailedException("","Cannot connect SAS Script Server.");
			}
		}catch(ScriptNotFoundException e) {
			e.printStackTrace();
			throw e;
		}catch(ConnectionFailedException e) {
			e.printStackTrace();
			throw e;
		}catch(Exception e) {
			e.printStackTrace();
			throw new SASException(e);
		}
		return true;		
	}
	
		
	/**
	 * Writes the zero-padded decimal length, then the payload, then flushes; a non-positive width
	 * writes nothing at all.
	 */
	private static void writeFrame(OutputStream os, int sizeLen,byte[] SendBuff ) throws IOException 
	{
		if ( sizeLen <= 0 ) 
			return;
		
		String sLength = String.format("%0"+Integer.toString(sizeLen)+"d", SendBuff.length);
		os.write(sLength.getBytes());
		os.write(SendBuff);
		
		os.flush();
	}
	
	/**
	 * Reads exactly the width's bytes and parses them as decimal, throwing SASException on
	 * non-digits; returns null if readFully returned null.
	 */
	private static byte[] readFrame(InputStream is, int lengthFieldWidth) throws SASException
	{
		byte[] data = null;
		byte[] frame = readFully(is, lengthFieldWidth);
		if ( frame == null ) {
			return null;
		} else {
			int LengthField = 0;
			try{
				LengthField = Integer.parseInt(new String(frame));
			} catch(NumberFormatException nfe) {
				throw new SASException("recv error : LengthField ["+new String(frame)+"]");
			}
			data = readFully(is,LengthField);
			return data;
		}
	}	
	
	/**
	 * Loops because read may return fewer bytes than asked; end of stream before numBytes throws
	 * SASException, while an IOException is printed and null is returned.
	 */
	private static byte[] readFully(InputStream is, int numBytes) throws SASException
	{
		byte[] message = new byte[numBytes];
		int offset = 0;
		
		try{			
			int byteRCV = 0;
			while(offset < numBytes) {
				byteRCV = is.read(message,offset,(numBytes-offset));
				if(byteRCV==-1) break;
				offset+= byteRCV;
			}
			if(offset<numBytes) {
				throw new SASException("recv error : Size");
			}
			return message;
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Must mirror the key and IV derivation used for encryption in updateScript, since both sides
	 * take them only from the nonce.
	 */
	private static byte[] decryptAES(byte[] data,byte[] nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		MessageDigest mdInPass = MessageDigest.getInstance("SHA-256");
		mdInPass.update(nonce);
		byte[] key = mdInPass.digest();
		byte[] key32bytes = new byte[16];
		System.arraycopy(key, 0, key32bytes, 0, 16);
		byte[] iv = Bytes.bytesToHexString(key32bytes).substring(0,16).getBytes();
		
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		
		SecretKeySpec keyspec = new SecretKeySpec(key32bytes, "AES");
		cipher.init(Cipher.DECRYPT_MODE, keyspec, new IvParameterSpec(iv));
		
		byte[] decrypted = cipher.doFinal(data);

		return decrypted;
	}
	
	/**
	 * Replaces any existing entry for the same name.
	 */
	private void putScript(String scName,String sc,String version) {		
			CachedScript cs = new CachedScript(sc,version);
			scriptCache.put(scName,cs);
	}
	
}
