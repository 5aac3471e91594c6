/*
 * Collects device information and reports it to collection and WAS servers, returning plain
 * strings or DeviceResult objects. Most methods build a new I3GService, take an II3GService from
 * its onBindo(context), call the service in a fixed order and copy what it returns into the
 * result. If a RemoteException is thrown, the String methods return "". Several methods write the
 * customer code or GPS and Wi-Fi flags to the CollectionInfoManager singleton. The longer
 * i3GAFData overload stores the WAS URL and extra params in SharableStorage, and the shorter
 * overload checks for them there. When delegate is non-null, i3GAFData, i3GGetEXData,
 * i3GSendDeviceInfoWithParams and i3GServiceCall hand the network step to an AsyncTask and return
 * at once.
 */
package com.bradevan.mobile.android;

import android.content.Context;
import android.os.RemoteException;

import com.bradevan.mobile.android.logging.IpResponseFetcher;
import com.bradevan.mobile.android.app.II3GService;
import com.bradevan.mobile.android.info.DeviceResult;
import com.bradevan.mobile.android.info.InfoReporter;
import com.bradevan.mobile.android.info.DeviceInfoMgr;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class I3GServiceProc {

	
	/** 비동기 처리를 위한 이벤트 전달 */
    public I3GAsyncResponse delegate = null;

    /**
     * Writes useNDK on the object returned by CollectionInfoManager.getInstance(), not on this
     * instance.
     */
    private static void applyFlag(boolean flag) {
    	CollectionInfoManager cm = CollectionInfoManager.getInstance();
    	
    	cm.useNDK = flag;
    }

    /**
     * Each call binds a fresh service, so no binding is shared between calls.
     */
    public String GetItem1(Context context)
    {
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        String retData = "";
        try {
			retData = i3GService.getItem1();
		} catch (RemoteException e) {}
        
        return retData;
    }

    /**
     * itemType is passed through to the service unchanged, and the result is returned as is.
     */
    public String GetItem2(Context context, int itemType)
    {
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        String retData = "";
		try {
			retData = i3GService.getItem2(itemType);
		} catch (RemoteException e) {}
        
        return retData;
    }

    /**
     * Returns the service's MAC string, or "" when the remote call fails.
     */
    public String GetMAC(Context context)
    {
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        String retData = "";
		try {
			retData = i3GService.getMAC();
		} catch (RemoteException e) {}

        return retData;

    }

    /**
     * Only getMACHDD() is sent to the service. The result is that call's string, or "" on a
     * RemoteException.
     */
    public String GetMACHDD(Context context, String iniUrl, int customerCode, int confirmcode) {
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        String retData = "";
		try {
			retData = i3GService.getMACHDD();
		} catch (RemoteException e) {}
        
        return retData;
    }

    /**
     * Same pattern as GetMAC, using the service's getMACNormalString().
     */
    public String GetMACNormalString(Context context)
    {
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        String retData = "";
		try {
			retData = i3GService.getMACNormalString();
		} catch (RemoteException e) {}

        return retData;
    }
    
    /**
     * 업체코드를 설정하고 MDU 정보를 결과로 반환한다.
     */
    public String GetMDUInfo(Context context, int deviceFlag, int customerCode, int confirmCode){
    	// The code is stored on the shared manager and also passed directly to getMDUInfo.
    	CollectionInfoManager.getInstance().setCustomerCode(customerCode);
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        String result = "";
		try {
			result = i3GService.getMDUInfo(deviceFlag, customerCode, confirmCode);
		} catch (RemoteException e) {}
        return result;
    }

    /**
     * 장치 정보를 수집한다.
     */
    public String GetProtocolString(Context context, int customerCode, String reserved, String reserved2, String accountNumber, String iniPath) {
    	// The I3GService reference is kept so that onDestroy can be called in the finally block.
    	// Other methods keep only the bound interface.
    	I3GService service = new I3GService();
        II3GService i3GService = (II3GService)service.onBindo(context);

        String infoData = "";
        try {
			// The return value of getProtocolString is not used. The collected text is read next
			// from getInfoString, so the two calls must stay in this order. Any exception leaves
			// infoData as "".
			i3GService.getProtocolString(customerCode, context.getPackageName(), reserved, reserved2, accountNumber, iniPath);
	        infoData = i3GService.getInfoString();
		} catch (Exception e) {
			new StringBuilder("GetInfoString ").append(e.getMessage());
		} finally {
			// Runs on both success and failure, after getInfoString has been read.
			service.onDestroy();
		}
        
        return infoData;
    }

    /**
     * 서버 주소와 포트번호, 업체코드 등을 전달 받아 장치정보를 수집하고 결과를 반환한다.<br>
     * delegate가 설정된 경우 비동기로 처리하며 결과는 delegate를 통해 전달된다.
     *
     * @param webServerIP 서버 주소
     * @param webServerPort 서버 포트번호
     * @param customerCode 고객사 코드
     * @return 처리 결과
     */
    public DeviceResult i3GAFData(Context context, String webServerIP, int webServerPort, int timeout, String sKey, int customerCode, String keyWord, String szAddtionalData1, String szAddtionalData2, String szAddtionalData3) {
    	new StringBuilder().append(webServerIP);
    	
    	DeviceResult result = new DeviceResult();
    	// Default result, later replaced by the fetcher status, the send outcome or an exception
    	// message.
    	result.setResult("0");

    	CollectionInfoManager.getInstance().setCustomerCode(customerCode);
        InfoReporter infoReporter = new InfoReporter(context, customerCode, keyWord, sKey, szAddtionalData1, szAddtionalData2, szAddtionalData3);
        String webServerUrl = String.format("http://%s:%s/", webServerIP, webServerPort);
        infoReporter.timeout = timeout;
        try {
	        // The async branch returns a result holding only "0". The URL, the unmodified timeout
	        // and the delegate go to the task, and the reporter is its argument.
	        if (delegate != null) {
	        	I3GAFAsyncTask asyncTask = new I3GAFAsyncTask();
	        	asyncTask.setCollUrl(webServerUrl);
	        	asyncTask.setTimeout(timeout);
	        	asyncTask.setDelegate(delegate);
	        	asyncTask.execute(infoReporter);
	        } else {
	        	// Only this synchronous path maps 0 to 1000. infoReporter.timeout already holds
	        	// the raw value, so a 0 there stays 0.
	        	timeout = timeout == 0 ? 1000 : timeout;
		        IpResponseFetcher fetcher = new IpResponseFetcher(webServerUrl, timeout);
	            // The NAT IP and status come from a request to webServerUrl. The status becomes
	            // the result unless a send follows.
	            result.setNatip(fetcher.fetchResponseIp());
	            result.setResult(fetcher.status);
	            // the WAS gets the NAT IP as the async path (I3GAFAsyncTask) gives it
	            infoReporter.deviceKey = result.getNatip();
	            
	        	// Must run after deviceKey is set, so the encrypted info includes the NAT IP.
	        	String iniData = infoReporter.getEncryptedInfo();
	            result.setResultStr(iniData);
	            
	            // WASUrl 정보가 저장되어 있으면 전송한다.
	            if (SharableStorage.getInstance().containsKey("WASUrl")) {
	            	// The key is put by the longer overload and is not removed here, so later
	            	// calls to this overload also send. true gives "0" and false gives "1".
	            	Boolean send_result = infoReporter.send(iniData);
		            result.setResult(send_result ? "0" : "1");
	            }
	        }
        } catch (Exception e) {
            // If the exception has no message, the result becomes null.
            result.setResult(e.getMessage());
        }
        
        return result;
    }

    public DeviceResult i3GAFData(Context context, String webServerIP, int webServerPort, int timeout, String sKey, int customerCode, String keyWord, String szAddtionalData1, String szAddtionalData2, String szAddtionalData3, String webServerUrl, HashMap<String, String> extParams) {
    	// These entries are process-wide and outlive this call. Every later i3GAFData call will
    	// see WASUrl.
    	SharableStorage.getInstance().put("WASUrl", webServerUrl);
    	SharableStorage.getInstance().put("ExtraParams", extParams);
    	
    	return i3GAFData(context, webServerIP, webServerPort, timeout, sKey, customerCode, keyWord, szAddtionalData1, szAddtionalData2, szAddtionalData3);
    }

    /**
     * 수집 서버 정보를 설정하고 장치정보를 수집하여 결과를 반환한다.<br>
     * delegate가 설정된 경우 비동기로 처리한다.
     * 
     * @param webServerIP 서버 주소
     * @param webServerPort 서버 포트번호
     * @param customerCode 고객사 코드
     */

	public DeviceResult i3GGetEXData(Context context, String webServerIP, int webServerPort, int loginFlag, String customKey, int customerCode, String reserved, String reserved2, String accountNumber,
			String iniPath) {
		
		DeviceResult result = new DeviceResult();
    	result.setResult("0");

        // Order matters: set the collection server, clear the WAS server, build the protocol
        // string, read the info string, fetch the version, then run.
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);

        CollectionInfoManager.getInstance().setCustomerCode(customerCode);
        
        try {
			i3GService.setCollServerInfo(webServerIP, webServerPort, loginFlag);
			// The WAS address is cleared with an empty host, port 0 and an empty code.
			i3GService.setWasServerInfo("", 0, "");
			i3GService.getProtocolString(customerCode, context.getPackageName(), customKey, reserved2, accountNumber, iniPath);
			
	        String infoData = i3GService.getInfoString();
	        result.setsDeviceInfo(infoData);
	        
	        i3GService.getI3GAndVersion();
	        
	        // On the async path the bound service is the task argument. The returned result holds
	        // only sDeviceInfo and "0".
	        if (delegate != null) {
	            I3GGetExAsyncTask asyncTask = new I3GGetExAsyncTask();
	            asyncTask.delegate = delegate;
	            asyncTask.execute(i3GService);
	        } else {
	            // The result is built from the map keys natIP, sProtocolString and result. A
	            // missing key sets null on the result.
	            Map<String, String> resp = i3GService.runi3GGetEXData(true);
	            
	            result.setNatip(resp.get("natIP"));
	            result.setResultStr(resp.get("sProtocolString"));
	            result.setResult(resp.get("result"));
	        }
        } catch (RemoteException e) {
            result.setResult(e.getMessage());
        }
        
        return result;
    }

    public DeviceResult i3GGetEXData2(Context context, String webServerIP, int webServerPort, int loginFlag, String customKey, int customerCode, String reserved, String reserved2, String accountNumber,
			String iniPath) {
    	DeviceResult result = new DeviceResult();
    	result.setResult("0");

        // Runs the same steps as i3GGetEXData on a DeviceInfoMgr directly, with no service binding
        // and no delegate check.
        DeviceInfoMgr infoMgr = new DeviceInfoMgr();

        try {
        	infoMgr.setCollectionInfo(webServerIP, webServerPort, loginFlag);
        	infoMgr.setWasInfo("", 0, "");
        	infoMgr.generateProtocol(context, customerCode, context.getPackageName(), customKey, reserved2, accountNumber, iniPath);
			
	        String infoData = infoMgr.protocol;
	        result.setsDeviceInfo(infoData);
	        
	        infoMgr.getVersion();
	        
	        HashMap<String, String> resp = new HashMap<String, String>();
	        // sendAndCollect fills resp, which is then read with the same three keys as the
	        // service path.
	        infoMgr.sendAndCollect(context, resp, true);
	        
			result.setNatip(resp.get("natIP"));
			result.setResultStr(resp.get("sProtocolString"));
			result.setResult(resp.get("result"));
        } catch (Exception e) {
	        // Any Exception is caught here, not only RemoteException.
	        result.setResult(e.getMessage());
        } finally {
        	System.gc();
		}
        
        return result;
    }

    public DeviceResult i3GGetEXData3(Context context, String webServerIP, int webServerPort, int loginFlag, String customKey, int customerCode, String reserved, String reserved2, String accountNumber,
			String iniPath) {
    	DeviceResult result = new DeviceResult();
    	result.setResult("0");

        // Always synchronous: delegate is ignored and runi3GGetEXData is called with false.
        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
        
        try {
			i3GService.setCollServerInfo(webServerIP, webServerPort, loginFlag);
			i3GService.setWasServerInfo("", 0, "");
			i3GService.getProtocolString(customerCode, context.getPackageName(), customKey, reserved2, accountNumber, iniPath);
			
	        String infoData = i3GService.getInfoString();
	        result.setsDeviceInfo(infoData);
	        
	        i3GService.getI3GAndVersion();
        
            Map<String, String> resp = i3GService.runi3GGetEXData(false);
            
            result.setNatip(resp.get("natIP"));
            result.setResultStr(resp.get("sProtocolString"));
            result.setResult(resp.get("result"));
        } catch (RemoteException e) {
            result.setResult(e.getMessage());
        }
        
        return result;
    }

    /**
     * 외부 파라미터를 포함하여 장치정보를 수집, 전송한다.<br>
     * delegate가 설정된 경우 비동기로 처리한다.
     * 
     * @param houseCode 업체코드.
     */
    public DeviceResult i3GSendDeviceInfoWithParams(Context context, String code, String sServerIP, int sServerPort, int port, String loginText, int houseCode, String keyWord, String encMegakey, String additionData1, String additionData2, JSONObject infoList) {
    	DeviceResult result = new DeviceResult();
    	result.setResult("0");

    	I3GService i3GService = new I3GService();
    	// The external JSON params are set on the service object before binding.
    	i3GService.setExternalParams(infoList);
        II3GService service = (II3GService)i3GService.onBindo(context);
		try {
			service.setCollServerInfo(sServerIP, sServerPort, port);
			// The WAS host is empty and the port is 0. Only code is passed through.
			service.setWasServerInfo("", 0, code);
			service.getProtocolString(houseCode, context.getPackageName(), loginText, encMegakey, additionData1, additionData2);
	        String infoData = service.getInfoString();
	        result.setsDeviceInfo(infoData);
	        
	        service.getI3GAndVersion();
	        
	        if (delegate != null) {
	            I3GServiceCallAsyncTask asyncTask = new I3GServiceCallAsyncTask();
	            asyncTask.delegate = delegate;
	            asyncTask.execute(service);
	        } else {
	            // The synchronous path sets "0" whenever runI3GMobile returns without throwing.
	            service.runI3GMobile();
	            result.setResult("0");
	        }
		} catch (Exception e) {
            result.setResult(e.getMessage());
		}
        
        return result;
    }

    /**
     * 수집 서버와 WAS 서버 정보를 설정하고 장치정보를 수집, 전송한다.<br>
     * delegate가 설정된 경우 비동기로, 아니면 동기로 처리한다.
     *
     * @param sServerIP 수집 서버 주소.
     * @param sServerPort 수집 서버 포트번호.
     * @param customerCode 업체코드.
     */
    public DeviceResult i3GServiceCall(Context context, String sServerIP, String wasServerIP, String code, int sServerPort, int wasPort, int loginFlag, String customKey, int customerCode, String wasPath, String encMegakey, String customerKey, String keyWord) {
    	DeviceResult result = new DeviceResult();
    	result.setResult("0");

        II3GService i3GService = (II3GService)new I3GService().onBindo(context);
		try {
			i3GService.setCollServerInfo(sServerIP, sServerPort, loginFlag);
			// Unlike i3GSendDeviceInfoWithParams, the real WAS host and port are configured here.
			i3GService.setWasServerInfo(wasServerIP, wasPort, code);
			i3GService.getProtocolString(customerCode, context.getPackageName(), customKey, encMegakey, customerKey, keyWord);
	        String infoData = i3GService.getInfoString();
	        result.setsDeviceInfo(infoData);
	        
	        i3GService.getI3GAndVersion();
	        
	        if (delegate != null) {
	            I3GServiceCallAsyncTask asyncTask = new I3GServiceCallAsyncTask();
	            asyncTask.delegate = delegate;
	            asyncTask.execute(i3GService);
	        } else {
	        	// As in i3GSendDeviceInfoWithParams, success is "0" unless an exception replaces
	        	// it.
	        	i3GService.runI3GMobile();
	            result.setResult("0");
	        }
		} catch (Exception e) {
            result.setResult(e.getMessage());
		}
        
        return result;
    }

    /**
     * 위치정보 수집 허용 여부를 설정한다.
     */
    public void setAllowGPSLocation(boolean allow){
    	// Stored on the shared manager, so the setting applies across all instances of this class.
    	CollectionInfoManager.getInstance().setbAllowGPS(allow);
    }
    
    /**
     * WiFi MAC 수집 강제 여부를 설정한다.
     */
    public void setForceWifiMAC(boolean force){
    	// Stored on the shared manager like the GPS flag.
    	CollectionInfoManager.getInstance().setbForceWifi(force);
    }

}
