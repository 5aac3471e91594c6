/*
 * Builds a '$'-separated request message, sends it over a KSNet connection and pulls an auth code
 * and a reference number out of the reply. makeMSGIssue and makeMSGUpdate each assemble a body
 * from the static fields, the current date and the current epoch milliseconds, then put a header
 * in front that holds two 4-digit ASCII lengths and a second date. raProcIssue and
 * raProcUpdateBill pass the result to sendRAmsg, which stores authCode and refNum for the getters.
 * The builders share the timeDigits array and overwrite requestDate and sendDate on every call.
 */
package com.selvetra.ks;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public final class KSRmpYessign {

	private static String extraData = "";
	private static String vendorName = "samplevendor";
	private static String serviceCode = "";
	private static String channelType = "internet";
	private static String productName = "yessign";
	private static String sessionCode = "";
	private static String companyAddress = "100 Sample-ro, Example Building";
	private static String siteInfo = "";
	private static String merchantId = "";
	private static String merchantKey = "";
	private static String serviceName = "Mobisign";
	/**
	 * Set on every build by its own dateParsing call, so the body date and the header date can
	 * differ if the clock ticks between the two calls.
	 */
	private String requestDate;
	private KSNet net;
	private String sendDate;
	/**
	 * Holds the 13 lowest decimal digits of the current epoch milliseconds as ASCII, least
	 * significant first; each builder refills it.
	 */
	private byte[] timeDigits = new byte[13];
	/**
	 * Both values stay null until sendRAmsg parses a reply, and each later reply overwrites them.
	 */
	private String refNum = null;
	private String authCode = null;

/**
 * Reads the default-zone calendar once and joins year, month, day, hour, minute and second in that
 * order; the month gets +1 because Calendar months start at 0. Any field below 10 is prefixed with
 * the result of a helper call first.
 */
public String dateParsing()
{
	String date;
	Calendar cal = Calendar.getInstance();
	int year = cal.get(Calendar.YEAR);
	int month = cal.get(Calendar.MONTH) + 1;
	int day = cal.get(Calendar.DAY_OF_MONTH);
	int hour = cal.get(Calendar.HOUR_OF_DAY);
	int min = cal.get(Calendar.MINUTE);
	int sec = cal.get(Calendar.SECOND);
	
	String strMonth, strDay, strHour, strMin, strSec;
	
	if(month < 10) {
		strMonth = KSTdes.anyValidIdentifierName("") + Integer.toString(month);
		
	}
	else
	{
		strMonth = Integer.toString(month);
	}
	if(day < 10)
	{
		strDay= KSPkcs1PublicKey.anyValidIdentifierName("") + Integer.toString(day);
	}
	else
	{
		strDay = Integer.toString(day);
	}
	if(hour < 10)
	{
		strHour = KSTdes.anyValidIdentifierName("") + Integer.toString(hour);
	}
	else
	{
		strHour = Integer.toString(hour);
	}
	if(min < 10)
	{
		strMin = KSPkcs1PublicKey.anyValidIdentifierName("") + Integer.toString(min);
	}
	else
	{
		strMin = Integer.toString(min);
	}
	if(sec < 10)
	{
		strSec = KSTdes.anyValidIdentifierName("") + Integer.toString(sec);
	}
	else
	{
		strSec = Integer.toString(sec);
	}
	date = Integer.toString(year) + strMonth + strDay + strHour + strMin + strSec;
	return date;
}

	public String getAuthCode()
	{
		return authCode;
	}

	
	public String getRefNum()
	{
		return refNum;
	}

	public byte[] makeMSGIssue()
	{
		// The body is written into a fixed 250-byte scratch array, with i as the write cursor and
		// 36 ('$') as the separator, so the fields together must fit in 250 bytes or arraycopy
		// throws.
		byte[] byte_sMsg = new byte[250];
		int i = 0;
		// channel type
		System.arraycopy(channelType.getBytes(),0,byte_sMsg,i, channelType.length());
		i += channelType.length();
		// FS 
		byte_sMsg[i++] = 36;
		// date
		requestDate = dateParsing();
		System.arraycopy(requestDate.getBytes(), 0, byte_sMsg, i, requestDate.length());
		i += requestDate.length();
		// FS
		byte_sMsg[i++] = 36;

		// roaming cnt
		byte_sMsg[i++] = 36;
		// operation
		byte_sMsg[i++] = 49;
		byte_sMsg[i++] = 36;
		System.arraycopy(vendorName.getBytes(), 0, byte_sMsg, i, vendorName.length());
		i += vendorName.length();
		byte_sMsg[i++] = 36;
		// 제품명
		System.arraycopy(productName.getBytes(), 0, byte_sMsg, i, productName.getBytes().length);
		i += productName.getBytes().length;
		// Wraps the service name in 40 '(' and 41 ')' right after the product name, giving
		// yessign(Mobisign) with the current values.
		byte_sMsg[i++] = 40;
		System.arraycopy(serviceName.getBytes(), 0, byte_sMsg, i, serviceName.length());
		i += serviceName.length();
		byte_sMsg[i++] = 41;
		// 시분초
		Date timeStamp = new Date();
		long l_timeStamp = timeStamp.getTime();
		
		// Peels off digits from the low end, so 1234567890123 fills timeDigits with the ASCII text
		// 3210987654321.
		for(int k = 0; k < 13; k++)
		{
			long rem = l_timeStamp%10+48;
			l_timeStamp /=10;
			timeDigits[k] = (byte)rem;
		}
		
		byte_sMsg[i++] = 36;
		// sequence number
		byte_sMsg[i++] = 48;
		byte_sMsg[i++] = 52;
		// Index 5 is the sixth-lowest digit of the millisecond clock; in the example above it is
		// '8'.
		byte_sMsg[i++] = timeDigits[5];
		
		byte[] sessionDigits = new byte[12];
		
		// The first 12 bytes of the reversed millisecond digits form the session digits, so the
		// last byte of timeDigits is dropped here but is kept in the full 13-byte copy below.
		for(int a = 0; a < 12; a++)
		{
			sessionDigits[a] = timeDigits[a];
		}
		
		System.arraycopy(sessionDigits, 0, byte_sMsg, i, sessionDigits.length);
		i +=sessionDigits.length;

		
		byte_sMsg[i++] = 36;
		//운영일자+운영시겨
		System.arraycopy(timeDigits, 0, byte_sMsg, i, timeDigits.length );
		i += timeDigits.length;
		byte_sMsg[i++] = 36;
		
		byte_sMsg[i++] = 48;
		byte_sMsg[i++] = 52;
		// FS
		byte_sMsg[i++] = 36;
		// merchant ID
		System.arraycopy(merchantId.getBytes(), 0, byte_sMsg, i, merchantId.length());
		i += merchantId.length();
		byte_sMsg[i++] = 36;
		// Key
		
		System.arraycopy(merchantKey.getBytes(), 0, byte_sMsg, i, merchantKey.length());
		i += merchantKey.length();
		
		// FS
		byte_sMsg[i++] = 36;
		// reserve_dir
		System.arraycopy(serviceCode.getBytes(), 0, byte_sMsg, i, serviceCode.length()); 
		i += serviceCode.length();
		// FS
		byte_sMsg[i++] = 36;
		// reserve_dir1
		System.arraycopy(extraData.getBytes(), 0, byte_sMsg, i, extraData.length());
		i += extraData.length();
		// FS
		byte_sMsg[i++] = 36;
		// reserve_dir2
		System.arraycopy(companyAddress.getBytes(), 0, byte_sMsg, i, 20);
		// Exactly 20 bytes of companyAddress are copied whatever the string's length, so this
		// field needs at least 20 bytes.
		i += 20;
		
		// FS
		byte_sMsg[i++] = 36;
		// siteinfo
		System.arraycopy(siteInfo.getBytes(), 0, byte_sMsg, i, siteInfo.length());
		i += siteInfo.length();
		// FS
		byte_sMsg[i++] = 36;

		byte_sMsg[i++] = 36;
		byte_sMsg[i++] = 36;
		byte_sMsg[i] = 36;

		// endFlag is the index of the last '$' written, and it sets both the body length placed in
		// the header and the number of body bytes copied.
		int endFlag = i;
		// Adds 29 bytes of room for the header in front of the body.
		i += 29;
	
		byte[] headBuf = new byte[i];

		byte[] headNum = new byte[4];
		// Writes i - 1 as four ASCII digits, low digit first, and the assignments below reverse
		// them, so i = 179 becomes "0178". A value above 9999 would lose its higher digits.
		int m = i - 1;
		int j;
		
		for(j = 0; j < headNum.length; j++)
		{
			int rem1 = m % 10 + 48;
			m /=10;
			headNum[j] = (byte)rem1;
		}
		
		headBuf[0] = headNum[3];
		headBuf[1] = headNum[2];
		headBuf[2] = headNum[1];
		headBuf[3] = headNum[0];
		// engine mode
		headBuf[4] = 50;
		headBuf[5] = 48;
		// operation date
		sendDate = dateParsing();
		System.arraycopy(sendDate.getBytes(), 0, headBuf, 6, sendDate.length());
		
		// p is the header cursor after the 4 length digits, the 2 fixed bytes and the date.
		int p = 6 + sendDate.length();

		headBuf[p++] = 48;
		headBuf[p++] = 48;
		headBuf[p++] = 48;

		headBuf[p++] = 49;
		
		int o;
		int rest = endFlag;
		
		// Encodes endFlag the same way as the total length, so endFlag 150 puts "0150" at p.
		for(o = 0; o < headNum.length; o++)
		{
			int rem2 = rest % 10 +48;
			rest /= 10;
			headNum[o] = (byte)rem2;
		}
		headBuf[p++] = headNum[3];
		headBuf[p++] = headNum[2];
		headBuf[p++] = headNum[1];
		headBuf[p++] = headNum[0];
		headBuf[p] = 36;
		
		// The body starts right after the '$' at p and takes bytes 0 to endFlag - 1 of the scratch
		// array.
		System.arraycopy(byte_sMsg, 0, headBuf, (p+1), endFlag);
		
		return headBuf;
	}
	

	/**
	 * Produces the same layout as makeMSGIssue from the same fields, with a fresh date and
	 * timestamp on each call.
	 */
	public byte[] makeMSGUpdate()
	{
		
		byte[] byte_sMsg = new byte[250];
		int i = 0;
		// channel type
		System.arraycopy(channelType.getBytes(),0,byte_sMsg,i, channelType.length());
		i += channelType.length();
		// FS 
		byte_sMsg[i++] = 36;
		// date
		requestDate = dateParsing();
		System.arraycopy(requestDate.getBytes(), 0, byte_sMsg, i, requestDate.length());
		
		i += requestDate.length();
		// FS
		byte_sMsg[i++] = 36;

		// roaming cnt
		byte_sMsg[i++] = 36;
		// operation
		byte_sMsg[i++] = 49;
		byte_sMsg[i++] = 36;
		System.arraycopy(vendorName.getBytes(), 0, byte_sMsg, i, vendorName.length());
		i += vendorName.length();
		byte_sMsg[i++] = 36;
		// 제품명
		System.arraycopy(productName.getBytes(), 0, byte_sMsg, i, productName.length());
		// Moves the cursor by the product name's char count, where makeMSGIssue uses its byte
		// count; the two agree for single-byte text.
		i += productName.length();
		byte_sMsg[i++] = 40;
		System.arraycopy(serviceName.getBytes(), 0, byte_sMsg, i, serviceName.length());
		i += serviceName.length();
		byte_sMsg[i++] = 41;
		// 시분초
		Date timeStamp = new Date();
		long l_timeStamp = timeStamp.getTime();
		
		for(int k = 0; k < 13; k++)
		{
			long rem = l_timeStamp%10+48;
			l_timeStamp /=10;
			timeDigits[k] = (byte)rem;
		}
		
		byte_sMsg[i++] = 36;
		// sequence number
		byte_sMsg[i++] = 48;
		byte_sMsg[i++] = 52;
		byte_sMsg[i++] = timeDigits[5];

		byte[] sessionDigits = new byte[12];
		
		for(int b = 0; b < 12; b++)
		{
			sessionDigits[b] = timeDigits[b];
		}
		
		System.arraycopy(sessionDigits, 0, byte_sMsg, i, sessionDigits.length);
		i +=sessionDigits.length;

		
		byte_sMsg[i++] = 36;
		//운영일자+운영시겨
		System.arraycopy(timeDigits, 0, byte_sMsg, i, timeDigits.length );
		i += timeDigits.length;
		byte_sMsg[i++] = 36;
		
		byte_sMsg[i++] = 48;
		byte_sMsg[i++] = 52;
		// FS
		byte_sMsg[i++] = 36;
		// merchant ID
		System.arraycopy(merchantId.getBytes(), 0, byte_sMsg, i, merchantId.length());
		i += merchantId.length();
		byte_sMsg[i++] = 36;
		// Key
		
		System.arraycopy(merchantKey.getBytes(), 0, byte_sMsg, i, merchantKey.length());
		i += merchantKey.length();
		
		// FS
		byte_sMsg[i++] = 36;
		// reserve_dir
		System.arraycopy(serviceCode.getBytes(), 0, byte_sMsg, i, serviceCode.length());
		i += serviceCode.length();
		// FS
		byte_sMsg[i++] = 36;
		// reserve_dir1
		System.arraycopy(extraData.getBytes(), 0, byte_sMsg, i, extraData.length());
		i += extraData.length();
		// FS
		byte_sMsg[i++] = 36;
		// reserve_dir2
		
		System.arraycopy(companyAddress.getBytes(), 0, byte_sMsg, i, 20);
		i += 20;
		
		// FS
		byte_sMsg[i++] = 36;
		// siteinfo
		System.arraycopy(siteInfo.getBytes(), 0, byte_sMsg, i, siteInfo.length());
		i += siteInfo.length();
		// FS
		byte_sMsg[i++] = 36;

		byte_sMsg[i++] = 36;
		byte_sMsg[i++] = 36;
		byte_sMsg[i] = 36;
		
		
		int endFlag = i;
		
		
		i += 29;
	
		byte[] headBuf = new byte[i];

		byte[] headNum = new byte[4];
		int m = i - 1;
		int j;
		
		for(j = 0; j < headNum.length; j++)
		{
			int rem1 = m % 10 + 48;
			m /=10;
			headNum[j] = (byte)rem1;
		}
		
		headBuf[0] = headNum[3];
		headBuf[1] = headNum[2];
		headBuf[2] = headNum[1];
		headBuf[3] = headNum[0];
		// engine mode
		headBuf[4] = 50;
		headBuf[5] = 48;
		// operation date
		sendDate = dateParsing();
		System.arraycopy(sendDate.getBytes(), 0, headBuf, 6, sendDate.length());
		
		int p = 6 + sendDate.length();

		headBuf[p++] = 48;
		headBuf[p++] = 48;
		headBuf[p++] = 48;

		headBuf[p++] = 49;
		
		int o;
		int rest = endFlag;
		for(o = 0; o < headNum.length; o++)
		{
			int rem2 = rest % 10 +48;
			rest /= 10;
			headNum[o] = (byte)rem2;
		}
		headBuf[p++] = headNum[3];
		headBuf[p++] = headNum[2];
		headBuf[p++] = headNum[1];
		headBuf[p++] = headNum[0];
		headBuf[p] = 36;
		
		System.arraycopy(byte_sMsg, 0, headBuf, (p+1), endFlag);
		
		return headBuf;
	}

	/**
	 * Builds an issue message and sends it; on return authCode and refNum hold the parsed reply.
	 */
	public void raProcIssue(String siteURL, int sitePort) throws KSNetException, IOException
	{
		byte[] dataBuffer = makeMSGIssue();

		sendRAmsg(dataBuffer, siteURL,sitePort);
	}

	/**
	 * Builds an update message and sends it through the same exchange as raProcIssue.
	 */
	public void raProcUpdateBill(String siteURL, int sitePort) throws KSNetException,IOException {
		byte[] dataBuffer = makeMSGUpdate();

		sendRAmsg(dataBuffer, siteURL, sitePort);
	}
	
	public void sendRAmsg(byte[] msgBuf, String siteurl, int siteport) throws KSNetException, IOException {
		
		byte[] head = new byte[4];
		
		// Opens a new connection on every call, stores it in the net field and closes it in the
		// finally block even when parsing throws.
		net = new KSNet(siteurl, siteport);
		
		try {
		net.write(msgBuf);
		net.readFully(head);
	
		// The reply starts with a 4-byte length field in ASCII digits; any other byte ends the
		// call before the body is read.
		for (int h = 0; h < head.length; h++) {
			if (head[h] < 48 || head[h] > 57)
				throw new IOException("Invalid response length header");
		}
		
		int dataLength = 0;
		// "0123" gives 123, so a reply body can be at most 9999 bytes long.
		dataLength = (head[0]-48)*1000 + (head[1]-48)*100 + (head[2]-48)*10 + (head[3]-48);
		
		// header 길이 4
		byte[] dataBuffer = new byte[dataLength];
		net.readFully(dataBuffer);
		// Decodes the body with the platform default charset, so the substring offsets below count
		// chars.
		String rAResult = new String(dataBuffer);
		// auth code starts after the third '$' from the end
		int authEndIndex = rAResult.lastIndexOf('$',rAResult.lastIndexOf('$', rAResult.lastIndexOf('$')-1)-1 );

		// authEndIndex is the third '$' from the end, and the auth code is the 19 chars that
		// follow it; a shorter reply is rejected.
		if (authEndIndex + 20 > rAResult.length())
			throw new IOException("Invalid response");
		this.authCode = rAResult.substring(authEndIndex+1, authEndIndex+20);

		// The reference number is the 8 chars after the '$' that comes before the auth code's '$',
		// checked the same way.
		int refNumEnd = rAResult.lastIndexOf('$', authEndIndex-1);
		if (refNumEnd + 9 > rAResult.length())
			throw new IOException("Invalid response");
		this.refNum = rAResult.substring(refNumEnd+1, refNumEnd+9);
		} finally {
		net.close();
		}
	}
}
