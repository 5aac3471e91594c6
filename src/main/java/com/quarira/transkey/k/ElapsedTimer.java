/*
 * Measures wall-clock time between checkpoints through a lazily created singleton. start records
 * the first time once and resets the lap mark. logElapsed logs the seconds since the last mark and
 * moves the mark; on one specific remark it also logs the total since the first start. Output goes
 * through DebugLog, so it appears only when Global.debug is true.
 */
package com.quarira.transkey.k;

import com.quarira.transkey.PopupWindows;
import com.quarira.transkey.crypto2.Sha1Digest;

@SuppressWarnings("boxing")
public class ElapsedTimer {
  private ElapsedTimer() {

  }
  private static String TAG = "";

  private static ElapsedTimer instance;

  private long firstTime;
  private long lastTime, currentTime;

  /**
   * Creates the instance on the first call and returns that same instance on later calls.
   */
  public static ElapsedTimer getInstance() {
    if (ElapsedTimer.instance == null) {
      ElapsedTimer.instance = new ElapsedTimer();
    }
    return ElapsedTimer.instance;
  }

  public void start() {
    // lastTime is zero until the first start, so firstTime is set once and later calls only move
    // the lap mark.
    if(this.lastTime == 0) {
	DebugLog.logInfo(ElapsedTimer.TAG, Sha1Digest.xorChars(""));
	this.firstTime = System.currentTimeMillis();
    }
    this.lastTime = System.currentTimeMillis();
  }

  public void logElapsed(final String rem) {
    currentTime = System.currentTimeMillis();
    // The millisecond gap is divided by 1000 as a double, so a gap of 1250 ms is logged as 1.25
    // seconds.
    DebugLog.logInfo(ElapsedTimer.TAG,  PopupWindows.decodeString("")+(((double)(currentTime-this.lastTime))/1000)+Sha1Digest.xorChars("")+rem);
    // If start was never called, lastTime stays zero and is not moved. Each lap is then measured
    // from the epoch.
    if(this.lastTime != 0) this.lastTime = currentTime;
    // rem must be non-null because equals is called on it. The total since firstTime is logged
    // only when rem matches the decoded marker.
    if (rem.equals(PopupWindows.decodeString(""))) {
      DebugLog.logInfo(ElapsedTimer.TAG, Sha1Digest.xorChars("")
    + (((double) (this.currentTime - this.firstTime)) / 1000)
    + PopupWindows.decodeString(""));
    }

  }
}
