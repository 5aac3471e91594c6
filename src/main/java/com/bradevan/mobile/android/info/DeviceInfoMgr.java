/*
 * Collects device identifiers through DeviceInfoCollector2, turns them into an encoded protocol
 * string, and sends that string to a collection server and, when a path is set, to a WAS endpoint.
 * Callers set the endpoints with setCollectionInfo and setWasInfo, then call generateProtocol,
 * which stores protocolString and deviceKey in fields. send and sendAndCollect read those fields,
 * so they must run after it. getProtocol puts a fresh trace key on the collector before it builds
 * the encrypted payload, and the payload bytes are then encoded with CertScanHelper. Several
 * private static helpers build their own collector and return identifier strings, some of them
 * encrypted with CryptoUtil.
 */
package com.bradevan.mobile.android.info;

import android.content.Context;
import android.util.Log;

import com.bradevan.mobile.android.analyzer.AnalyzerClone;
import com.bradevan.mobile.android.logging.IpInsideClient;
import com.bradevan.mobile.android.util.CertScanHelper;
import com.bradevan.mobile.android.util.CryptoUtil;
import com.bradevan.mobile.android.util.NetUtil;
import com.bradevan.mobile.android.util.TraceKeyGenerator;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public final class DeviceInfoMgr
{
    /**
     * When non-null, send appends this object's JSON text, encrypted, to the WAS data as an
     * eParams parameter.
     */
    public JSONObject extraParams;
    /**
     * Copy of protocolString, assigned by generateProtocol after a null protocol has been replaced
     * with an empty string.
     */
    public String protocol;
    /**
     * Returned by inof, and passed to AnalyzerClone when logLevel is 3 or more.
     */
    private String result;
    private String serverHost;
    private int serverPort;
    private int collectionType;
    private String wasHost;
    private int wasPort;
    private String wasPath;
    private String deviceKey;
    /**
     * Encoded payload from getProtocol; send prefixes it with "I3GAnd=" for the collection server
     * and with "smartSender=" for the WAS.
     */
    private String protocolString;
    private String version;
    /**
     * Warnings and errors are logged only at level 3 or higher, so the default of 0 keeps them out
     * of the log.
     */
    private byte logLevel = 0;

    private static String getValue(Context context, int infoType)
    {
        DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);

        return dic.getValue(context, infoType);
    }

    /**
     * Picks its data by infoType: 11 gives the network summary alone, and returns empty if that
     * summary is empty; 23 and 24 return empty without encrypting; 21 joins the summary and the
     * wrapped value with "$"; any other type builds a bracketed record, e.g. serverType 2 gives
     * "[400:2:" + MAC + ":" + deviceId + "]". Every non-empty record passes through
     * CryptoUtil.encrypt.
     */
    private static String getInfoDataString(Context context, int serverType, int infoType)
    {
        String szValue = "";

        String szInfoDataString = "";
        DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);
        dic.phoneInfo.getImei();

        if(infoType == 11)
        {
            if(dic.networkInfo.getSummary().equals("")) return szValue;
            szInfoDataString = dic.networkInfo.getSummary();
        }
        else if(infoType == 23 || infoType == 24)
        {
            return szValue;
        }
        else if(infoType == 21)
        {
            String strValue = DeviceInfo2.wrapValue(dic.getValue(context, infoType));
            szInfoDataString = dic.networkInfo.getSummary() + "$" + strValue;
        }
        else
        {
            new DeviceIdStore();
            szInfoDataString = "[400:" + serverType + ":" + dic.networkInfo.wifiInfo.getMacAddress() + ":" + DeviceIdStore.getDeviceId(context) + "]";
        }

        // 암호화 요청
        szValue = CryptoUtil.encrypt(szInfoDataString);

        return szValue;
    }

    private static String getProtocol(DeviceInfoCollector2 dic)
    {
        String szProtocol = "";
        byte[] pProtocol = null;

        // 거래추적키 생성
        TraceKeyGenerator traceKey = new TraceKeyGenerator((byte)0);
        // The "000" pattern pads each random suffix to three digits, so suffixes 7 and 42 make the
        // key the timestamp followed by "007042".
        DecimalFormat format = new DecimalFormat("000");
        String szFirst = format.format(TraceKeyGenerator.randomSuffix());
        String szSecond = format.format(TraceKeyGenerator.randomSuffix());
        // generateProtocol later reads this key back through phoneInfo.getTraceKey() and stores it
        // as deviceKey.
        traceKey.traceKey = TraceKeyGenerator.currentTimestamp() + szFirst + szSecond;
        String szTraceKey = traceKey.traceKey;

        // 거래추적키 지정
        dic.phoneInfo.traceKey = szTraceKey;

        // Any exception from building the payload is only logged, and the method still goes on to
        // read getPayload afterwards.
        try
        {
            // 기기 식별자 데이터 생성
            dic.buildEncryptedPayload();
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("DeviceInfoMgr", "set protocol error", e.fillInStackTrace());
        }
        catch (IOException e)
        {
            Log.e("DeviceInfoMgr", "set protocol error", e.fillInStackTrace());
        } catch (Exception e) {
            Log.e("DeviceInfoMgr", "set protocol error", e.fillInStackTrace());
        }

        pProtocol = dic.getPayload();
        // The payload bytes are encoded over their full length, and the encoded text becomes
        // protocolString.
        szProtocol = CertScanHelper.encode(pProtocol, pProtocol.length);

        return szProtocol;
    }

    private void _setWasPort(int nPort)
    {
        wasPort = nPort;
    }

    private void _setWasHost(String szHost)
    {
        wasHost = szHost;
    }

    private void _setExtraParams(JSONObject jObj)
    {
        extraParams = jObj;
    }

    private String _getProtocol()
    {
        return protocol;
    }

    // MAC 주소 알아오기
    private static String getMAC(Context context)
    {
        String r = "";
        DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);
        // An empty network summary returns an empty string without calling encrypt.
        if(dic.networkInfo.getSummary().equals("")) return r;
        r = CryptoUtil.encrypt(dic.networkInfo.getSummary());
        return r;
    }

    // 디바이스 정보 수집
    private String inof(Context context, int nServerType, String pVersion, String szServiceNo, String szAppId, String szAccessMedia, String pExtraParams)
    {
        // Rebuilds protocolString and deviceKey the same way generateProtocol does, but only when
        // wasPath is empty, so setWasInfo must have run first.
        DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);

        if(wasPath.length() <= 0)
        {
            String szSwVersion = NetUtil.getPackageVersion(context, pVersion);
            dic.setCustomerInfo(context, nServerType, szSwVersion, szServiceNo, szAppId, szAccessMedia, pExtraParams);

            protocolString = DeviceInfoMgr.getProtocol(dic);
            deviceKey = dic.phoneInfo.getTraceKey();
        }

        AnalyzerClone an = new AnalyzerClone();

        if(logLevel >= 3)
        {
            an.AnalyzingParsingString(result);
        }

        return result;
    }

    private void _setServerPort(int nPort)
    {
        serverPort = nPort;
    }

    private void _setWasPath(String szPath)
    {
        wasPath = szPath;
    }

    private static String getDeviceKey(Context context)
    {
        return new DeviceInfoCollector2(context).getMacAddress();
    }

    private void _setCollectionType(int nCollType)
    {
        collectionType = nCollType;
    }

    private void _setServerHost(String szHost)
    {
        serverHost = szHost;
    }

    private static String getDeviceSecret(Context context)
    {
        return new DeviceInfoCollector2(context).getMacAddress();
    }

    private void _setProtocolString(String szProtocolString)
    {
        protocolString = szProtocolString;
    }

    private static String getMACHDD(Context context)
    {
        DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);
        // Joins the network summary and the wrapped IMEI with "$" before encrypting; unlike
        // getMAC, there is no check for an empty summary.
        return CryptoUtil.encrypt(dic.networkInfo.getSummary() + "$" + DeviceInfo2.wrapValue(dic.phoneInfo.getImei()));
    }

    private void _setDeviceKey(String szDeviceKey)
    {
        deviceKey = szDeviceKey;
    }

    // 프로토콜 데이터를 수집 서버와 WAS 로 전송한다.
    public final int send(Context context)
    {
        String szWasHost = "";
        IpInsideClient ip = new IpInsideClient();

        // Request path for the collection server; the request body is "I3GAnd=" plus
        // protocolString.
        String szAuthReq				= "/androidagent.jsc";

        String szNetworkType = NetUtil.getNetworkType(context);
        String szAuthData = ip.buildHttpRequest(0, szAuthReq, serverHost, serverPort, "I3GAnd=" + protocolString);

        // The WAS request is only built when a path is set; without setWasInfo wasPath is null and
        // the send below returns -1.
        if(wasPath != null && wasPath.length() > 0)
        {
            // Built only for a non-empty wasPath; otherwise szWasHost stays empty, and after the
            // extraction below the WAS data holds only the eParams part, if any.
            szWasHost = ip.buildHttpRequest(1, wasPath, wasHost, wasPort, "smartSender=" + protocolString);
        }

        int nRet = -1;
        try
        {
            // Only MOBILE and WIFI network types send anything; on any other type, nRet stays -1.
            if("MOBILE".equalsIgnoreCase(szNetworkType) || "WIFI".equalsIgnoreCase(szNetworkType))
            {
                String szNatIP = "";

                // When serverHost is one of these three addresses, the whole built request goes
                // out as a raw socket packet; any other host goes through getNatIp with just the
                // body. Both paths yield the NAT IP passed on to the WAS.
                Set<String> testIPs = new HashSet<String>();
                testIPs.add("203.0.113.15");
                testIPs.add("203.0.113.121");
                testIPs.add("203.0.113.101");

                // 지정된 서버 주소이면 소켓 패킷으로 직접 전송
                if(testIPs.contains(serverHost))
                {
                    szNatIP = ip.sendSocketPacket(szAuthData.getBytes(), szAuthData.getBytes().length, serverHost, serverPort, collectionType);
                }
                else
                {
                    // NatIP 수집
                    szNatIP = ip.getNatIp(serverHost, serverPort, collectionType, "I3GAnd=" + protocolString);
                }

                if(szWasHost.indexOf("smartSender=") >= 0)
                {
                    // Keeps only what follows "smartSender=" (12 characters), so a request ending
                    // in "smartSender=ABC" becomes "ABC".
                    szWasHost = szWasHost.substring(szWasHost.indexOf("smartSender=") + 12);
                }

                if(extraParams != null)
                {
                    szWasHost += new StringBuffer().append("&eParams=").append(CryptoUtil.encrypt(extraParams.toString())).toString();
                }
                // The return code of sendWasRequest becomes the result of send; an exception
                // before this point leaves it at -1.
                nRet = ip.sendWasRequest(szWasHost, szNatIP, collectionType, wasPath);
            }
            else
            {
                if(logLevel >= 3)
                {
                    Log.w("DeviceInfoMgr", "can not found connection. ");
                }
            }
        }
        catch(Exception e)
        {
            if(logLevel >= 3)
            {
                Log.e("DeviceInfoMgr", "send error.", e.fillInStackTrace());
            }
            e.printStackTrace();
        }

        return nRet;
    }

    public final String getVersion()
    {
        // Overwrites the field with the fixed version string on every call.
        version = "I3GAnd:1.0.0.0";

        return version;
    }

    /**
     * Builds a fresh collector with the customer details, using the package version from
     * NetUtil.getPackageVersion, and must be called before send or sendAndCollect so that
     * protocolString is filled.
     */
    public final String generateProtocol(Context context, int serverType, String version, String serviceNo, String appId, String accessMedia, String extraParams)
    {
        DeviceInfoCollector2 dic = new DeviceInfoCollector2(context);

        String szSwVersion = NetUtil.getPackageVersion(context, version);
        dic.setCustomerInfo(context, serverType, szSwVersion, serviceNo, appId, accessMedia, extraParams);

        protocolString = DeviceInfoMgr.getProtocol(dic);

        deviceKey = dic.phoneInfo.getTraceKey();

        if(protocolString == null)
        {
            protocolString = "";
        }
        // getInfoString and i3GGetEXData2 read the protocol under this name
        protocol = protocolString;

        return protocolString;
    }

    // NatIP 를 수집하고 결과와 프로토콜 문자열을 맵에 담아 돌려준다.
    public final Map<String, String> sendAndCollect(Context context, Map<String, String> extra, boolean first)
    {
        // The caller's map is filled in place and returned, so extra must be a non-null, mutable
        // map.
        Map<String, String> returnValue = extra;

        IpInsideClient ip = new IpInsideClient();

        String szNatIP = "";

        // When first is false, no lookup runs: no result key is written, and natIP is stored as an
        // empty string.
        if(first)
        {
            String szNetworkType = NetUtil.getNetworkType(context);
            try
            {
                if("MOBILE".equalsIgnoreCase(szNetworkType) || "WIFI".equalsIgnoreCase(szNetworkType))
                {
                    byte[] pOutData = "".getBytes();
                    byte[] dummyData = "".getBytes();
                    // Copied into final locals so the anonymous Callable can capture them; the
                    // task uses the values as they are at submission.
                    final String host = serverHost;
                    final int port = serverPort;
                    final int type = collectionType;
                    final String data = "I3GAnd=" + protocolString;

                    ExecutorService executorService = Executors.newSingleThreadExecutor();

                    Future<String> future = executorService.submit(new Callable<String>() {
                        private String requestNatIp()
                        {
                            return IpInsideClient.getNatIp(host, port, type, data);
                        }
                        @Override
                        public String call() throws Exception {
                            String result = IpInsideClient.getNatIp(host, port, type, data);
                            return result;
                        }
                    });
                    executorService.shutdown();

                    // Blocks until the NAT IP lookup finishes; there is no timeout, so a stalled
                    // server stalls this call too. The executor is shut down once the task is
                    // submitted, so its worker thread ends when the lookup finishes.
                    szNatIP = future.get();

                    // Result codes: "0" means the lookup finished on MOBILE or WIFI, "1" means
                    // there is no usable connection, and "2" means an exception, including one
                    // thrown out of future.get().
                    returnValue.put("result", "0");
                }
                else
                {
                    if(logLevel >= 3)
                    {
                        Log.w("DeviceInfoMgr", "can not found connection. ");
                    }
                    returnValue.put("result", "1");
                }
            }
            catch(Exception e)
            {
                if(logLevel >= 3)
                {
                    Log.e("DeviceInfoMgr", "send error.", e.fillInStackTrace());
                }
                returnValue.put("result", "2");
            }
        }

        returnValue.put("natIP", szNatIP);
        // The protocol string is returned whether or not the lookup ran, so callers can forward it
        // on their own.
        returnValue.put("sProtocolString", protocolString);

        return returnValue;
    }

    // 소켓 설정 정보부터 설정한다.
    public final void setCollectionInfo(String host, int port, int type)
    {
        // These three values feed both the socket or NAT IP request in send and the lookup task in
        // sendAndCollect.
        serverHost = host;
        serverPort = port;
        collectionType = type;
    }

    // WAS 설정 정보
    public final void setWasInfo(String host, int port, String path)
    {
        // A null or empty path makes send skip the WAS request, and makes inof rebuild the
        // protocol.
        wasHost = host;
        wasPort = port;
        wasPath = path;
    }
}
