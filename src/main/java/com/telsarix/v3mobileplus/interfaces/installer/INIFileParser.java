package com.telsarix.v3mobileplus.interfaces.installer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads "[name]" section headers followed by key=value lines up to a blank line. It also reads
 * "<key:value>" lines, which are stored under the section name "CRC".
 */
public class INIFileParser {
	private final boolean DEBUG = false; 
	private final String TAG = "MobileCommon/INIFileParser";
	
	private Map<String, Map<String, String>> mParsingData = null;
	
	/**
	 * Constructor
	 */
	public INIFileParser () {
		
	}
	
	/**
	 * Parsing 한 INI 파일에서, 해당 섹션의 특정 키에 대한 value 값을 구한다. 
	 * @param strSectionTag	섹션 이름
	 * @param strFirstKey	key
	 * @return String type의 value
	 */
	public String getValue(String strSectionTag, String strFirstKey) {
		// Returns null when nothing was parsed, the last parse failed, the section is absent or
		// the key is absent.
		if (null == mParsingData) {
			return null;
		}
		
		if (null == mParsingData.get(strSectionTag)) {
			return null;
		}
		
		return (String) mParsingData.get(strSectionTag).get(strFirstKey);
	}
	
	/**
	 * 해당 라인을 파싱하여 key/value 쌍으로 맵핑한다. 
	 * @param strLine			파싱해야할 라인
	 * @return ArrayList<String>	key/value 쌍으로 연결해서 반환한다.
	 */
	private ArrayList<String> lineParser(String strLine) {
		ArrayList<String> arrayReturn = new ArrayList<String>();;
		
		arrayReturn.clear();
		
		// The line is split at the first '=', so "a=b=c" gives key "a" and value "b=c". There is
		// no trimming, so spaces around '=' stay part of the key and value.
		int nIndex = strLine.indexOf("=");
		
		// A line with no '=', with '=' first, or with '=' last returns null, and the caller skips
		// it.
		if (nIndex <= 0 || nIndex == (strLine.length() - 1) ){
			return null;
		}	
		
		arrayReturn.add(strLine.substring(0, nIndex)); 
		arrayReturn.add(strLine.substring(nIndex + 1));
		
		return arrayReturn;
	}
	
	/**
	 * Main Parser 로서 InputStream 으로부터 Key/Value 를 Map타입으로 반환한다. 
	 * @param is		InputStream
	 * @return true	성공, false: 실패			
	 */
	private boolean mainParser(InputStream is) {
        String strTemp = null;
        BufferedReader bufferedReader = null;
        
		/* mParsingData를 초기화한다. */
		mParsingData = null;
		mParsingData = new HashMap<String, Map<String,String>>();
		mParsingData.clear();
		
		if (null == is) {
			return false;
		}
		
		InputStreamReader isr = new InputStreamReader(is);
		bufferedReader = new BufferedReader(isr);
		
        try {        	
            while (null != (strTemp = bufferedReader.readLine())) {
            	
            	/* 섹션을 구분하기 위해 '[' 로 시작하는 라인을 찾는다. */
            	if (true == strTemp.startsWith("[")) {            		
            		Map<String, String> mapTemp = new HashMap<String, String>();;
            		mapTemp.clear();            		
            		
            		// A header without ']' throws StringIndexOutOfBoundsException. That is not an
            		// IOException, so it escapes doParsing.
            		String strSectionName = strTemp.substring(1, strTemp.indexOf("]"));
            		
            		strTemp = bufferedReader.readLine();
            		
            		// A section ends only at a blank line or end of input. A following "[x]"
            		// header with no blank line before it is passed to lineParser, has no '=', and
            		// is silently skipped.
            		while (null != strTemp && strTemp.trim().length() > 0) {            		
            			ArrayList<String> arryListTemp = null;
            			arryListTemp = (ArrayList<String>) lineParser(strTemp);
                		
                		if (null != arryListTemp) {                			                			
                    		for (int i = 0; i < arryListTemp.size(); i+=2) {
                    			mapTemp.put(arryListTemp.get(i), arryListTemp.get(i+1));
                    		}     
                    		
                    		arryListTemp.clear();
                		}
                		
                		strTemp = bufferedReader.readLine();
                		if (null == strTemp) {
        					break;
        				}
            		} 
            		
            		// A repeated section name replaces the earlier section's map. Within a
            		// section, a repeated key keeps its last value.
            		mParsingData.put(strSectionName, mapTemp);            		
            	}
            	
            	// After a section, strTemp holds the terminating blank line or null. A blank line
            	// matches neither '[' nor '<' and is simply passed over.
            	if (strTemp == null) {
					break;
				}
            	
            	/* CRC값을 파싱한다. */
            	if (true == strTemp.startsWith("<")) {
            		Map<String, String> mapTemp = new HashMap<String, String>();;
            		mapTemp.clear();            		

            		String strFirstKey = strTemp.substring(1, strTemp.indexOf(":"));
            		String strValue = strTemp.substring(strTemp.indexOf(":") + 1, strTemp.indexOf(">"));
            		
            		mapTemp.put(strFirstKey, strValue);
            		
            		mParsingData.put("CRC", mapTemp);
            	}
            }
            
            // Closing the reader also closes the caller's InputStream. On IOException nothing is
            // closed.
            bufferedReader.close();
            isr.close();
            bufferedReader = null;
        }
        catch (IOException e) {
        	return false;
        }
        
        return true;
	}
	
	/**
	 * 모듈 외부에서 접근하기 위한 파싱 함수 
	 * @param is		InputStream
	 * @return true: 성공, false: 실패 
	 */
	public boolean doParsing(InputStream is) {
		boolean bReturn = mainParser(is);
		
		if (false == bReturn) {
			// After a failed parse, getValue returns null and the size and key getters throw.
			mParsingData = null;
		}
		
		return bReturn;
	}
	
	/**
	 * 특정 섹션에 있는 모든 key 값들을 받는다. (헤더 갯수만큼 루프) 
	 * @param arrayFirstKey	key 값들
	 * @param strSectionName 	섹션 이름
	 * @return 0: 성공
	 */
	public int getFirstKeyMapData(ArrayList<String> arrayFirstKey, String strSectionName) {
		// Throws NullPointerException if parsing has not succeeded or the section does not exist.
		Map<String, String> mapTemp = mParsingData.get(strSectionName); 
		
		for(Iterator<String> iterator = mapTemp.keySet().iterator(); iterator.hasNext();) {
			arrayFirstKey.add(iterator.next());
		}
		
		return 0;
	}
	
	/**
	 * 특정 섹션의 키 사이즈를 반환한다. 
	 * @param strSectionName			섹션 이름
	 * @return int type	키 사이즈
	 */
	public int getFirstKeySize(String strSectionName) {
		// Throws NullPointerException for an unknown section or when no successful parse has been
		// done.
		return mParsingData.get(strSectionName).size();
	}
	
	/**
	 * 파싱 데이터 전체를 반환한다. 
	 * @return Map data	
	 */
	public Map<String, Map<String, String>> getParsingData() {
		// Returns the internal map itself, or null after a failed parse.
		return mParsingData;
	}
}
