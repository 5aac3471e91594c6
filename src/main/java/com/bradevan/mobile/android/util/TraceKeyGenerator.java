/*
 * Builds trace keys from the current time. getKey returns the key stored in the public traceKey
 * field. When that field is empty, getKey makes a key from a 17-digit timestamp and two random
 * three-digit numbers. generateKey instead appends a two-character server code and a four-digit
 * sequence that wraps after 9999. Both sequence methods change the counter under the lock object.
 */
package com.bradevan.mobile.android.util;

import android.util.Log;

import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

/**
 * TraceKey 생성기
 */
public final class TraceKeyGenerator
{
    private String serverCode = "";

    public String traceKey = "";

    /**
     * Last sequence number issued. It starts at 0, so the first nextSequence call returns 0001.
     */
    int sequence = 0;
    int maxSequence = 9999;

    private final Object lock = new Object();

    private TraceKeyGenerator()
    {
        super();

        // 서버 번호(이름 대체)
        // 입력이 없으면 01로 세팅
        try
        {
            // serverCode is passed to %02d. If formatting throws, the error is logged under
            // TraceKey and the code becomes 01.
            this.serverCode = String.format("%02d", this.serverCode);
        }
        catch (Exception e)
        {
            Throwable t = e.fillInStackTrace();
            Log.e("TraceKey", "!! Server name error !!", t);

            this.serverCode = "01";
        }
    }

    public TraceKeyGenerator(byte b)
    {
        // The byte argument is not read; the code is set straight to 01.
        this.serverCode = "01";
    }

    /**
     * @return yyyyMMddHHmmssSSS Format 문자열 반환
     */
    public static String currentTimestamp()
    {
        Date dateNow = new Date();

        // A new formatter is created on each call, so no formatter is shared between threads. It
        // uses the default time zone.
        SimpleDateFormat dateformatJava = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return dateformatJava.format(dateNow);
    }

    public static int randomSuffix()
    {
        Random randomGenerator = new SecureRandom();
        int randomInt = randomGenerator.nextInt(1000); //range 0 ~999

        return randomInt;
    }

    /**
     * sequence 값 OverFlow 막기
     */
    private void incrementSequence()
    {
        synchronized (this.lock)
        {
            // Counts up to 9999 and then wraps to 1, so 0 is never reused: 9998 becomes 9999, and
            // 9999 becomes 1.
            if (this.sequence < this.maxSequence)
            {
                this.sequence++;
            }
            else
            {
                this.sequence = 1;
            }
        }
    }

    private String nextSequence()
    {
        synchronized (this.lock)
        {
            if (this.sequence < this.maxSequence)
            {
                this.sequence++;
            }
            else
            {
                this.sequence = 1;
            }
        }

        // Zero-padded to four digits, so 7 gives 0007.
        return String.format("%04d", this.sequence);
    }

    private void formatServerCode()
    {
        // 서버 번호(이름 대체)
        // 입력이 없으면 01로 세팅
        try
        {
            this.serverCode = String.format("%02d", this.serverCode);
        }
        catch (Exception e)
        {
            Throwable t = e.fillInStackTrace();
            Log.e("TraceKey", "!! Server name error !!", t);

            this.serverCode = "01";
        }

    }

    private String getServerCode()
    {
        return this.serverCode;
    }

    private String generateKey()
    {
        // The key is 17 timestamp digits, plus the two-character server code, plus four sequence
        // digits: 23 characters in all.
        this.traceKey = currentTimestamp() + this.serverCode + nextSequence();
        return this.traceKey;
    }

    private String getTraceKey()
    {
        return this.traceKey;
    }

    /**
     * The trace key, made on first use from the time and two random numbers.
     */
    public String getKey()
    {
        // An empty traceKey triggers generation. Later calls return the same stored key.
        return this.traceKey.length() > 0 ? this.traceKey : generateRandomKey();
    }

    private String generateRandomKey()
    {
        //format input 000
        DecimalFormat df = new DecimalFormat("000");
        // The "000" pattern pads each number from 0 to 999 to three digits, so 7 gives 007 and the
        // whole key is 23 characters.
        String randomStr1 = df.format(randomSuffix());
        String randomStr2 = df.format(randomSuffix());

        this.traceKey = currentTimestamp() + randomStr1 + randomStr2;
        return this.traceKey;
    }
}
