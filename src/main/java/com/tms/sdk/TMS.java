package com.tms.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tms.sdk.bean.Msg;
import com.tms.sdk.bean.MsgGrp;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DataKeyUtil;
import com.tms.sdk.common.util.StringUtil;
import com.tms.sdk.common.util.TMSUtil;
import com.tms.sdk.db.TMSDB;

import java.io.Serializable;

/**
 * TMS API 인터페이스를 담당한다. <br/>
 * Activity, Service에서 생성하여 사용한다. <br/>
 * getInstance를 해야 사용이 가능하다
 */
public class TMS implements ITMSConsts, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * TMS 싱글톤 사용을 위한 변수
	 * 
	 * @see #getInstance(Context)
	 */
	private static TMS instanceTms = null;

	/**
	 * TMS PopupActivity 설정
	 * 
	 */
	private static TMSPopup instanceTmsPopup = null;

	/**
	 * 내부 변수
	 */
	private TMSDB mDB = null;

	/**
	 * 내부 변수
	 */
	private Context mContext = null;

	/**
	 * 싱글톤 사용을 위해서 생성자를 private로 설정함
	 * 
	 * @param context
	 */
	private TMS(Context context) {
		mDB = TMSDB.getInstance(context);
		CLog.i("Version:3.0.6,UpdateDate:201811080921");

		initOption(context);
	}

	/**
	 * 푸시기기를 해제 한다. 해제시 device cert 상태를 pending으로 설정하고, 인스턴스를 제거한다.
	 * 
	 * @return Result 설정 성공시 true. 실패 시 false
	 */
	public static boolean clear() {
		// If no instance exists, mContext cannot be read; the exception is caught and false is
		// returned without changing the cert status.
		try {
			TMSUtil.setDeviceCertStatus(instanceTms.mContext, "devicecert_pending");
			// Dropping the instance makes the next getInstance build a new TMS, which reruns
			// initOption, but existing flag values are kept because it only fills empty keys.
			instanceTms = null;
		} catch (Exception e) {
			return false;

		}
		return true;
	}

	/**
	 * TMS 사용을 위해서 시작할 때 getInstance 를 호출하여 사용한다.
	 * 
	 * @param context
	 * @return TMS
	 */
	public static TMS getInstance(Context context) {
		// The project id is logged before the singleton check, so it is written on every call, not
		// only the first.
		CLog.d("getInstance:projectId=" + TMSUtil.getGCMProjectId(context));
		CLog.setDebugMode(context);
		CLog.setDebugName(context);
		if (null == instanceTms) {
			// Only the first call builds the instance, so TMSDB and the default flags are bound to
			// the Context passed at that moment.
			instanceTms = new TMS(context);
		}
		// Every call replaces the stored Context with the latest caller's, so later getters and
		// setters act on whichever Context came last.
		instanceTms.setmContext(context);
		return instanceTms;
	}

	/**
	 * TMS팝업 사용을 위해서 팝업창 옵션설정을 위한 인스턴스 호출시 사용한다.
	 * 
	 * @return TMSPopup
	 * @see #setPopupSetting(Boolean, String)
	 */
	public static TMSPopup getPopUpInstance() {
		// This stays null until setPopupSetting has run on some TMS instance.
		return instanceTmsPopup;
	}

	/**
	 * 저장된 값이 없는 설정 항목에 기본값을 저장한다.
	 */
	private void initOption(Context context) {
		// Each default is written only when the stored value is empty, so a user's earlier choice
		// survives restarts and clear().
		if (StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "ring_flag"))) {
			DataKeyUtil.setDBKey(context, "ring_flag", "Y");
		}

		if (StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "vibe_flag"))) {
			DataKeyUtil.setDBKey(context, "vibe_flag", "Y");
		}

		if (StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "alert_flag"))) {
			DataKeyUtil.setDBKey(context, "alert_flag", "N");
		}

		if (StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "logined_state"))) {
			DataKeyUtil.setDBKey(context, "logined_state", "N");
		}

		if (StringUtil.isEmpty(DataKeyUtil.getDBKey(context, "max_user_msg_id"))) {
			// The starting value is -1 rather than empty, so getMaxUserMsgId returns "-1" until
			// another value is stored.
			DataKeyUtil.setDBKey(context, "max_user_msg_id", "-1");
		}

	}

	private void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 메시지 DB 모두 지우기
	 * 
	 * @see #deleteMsgId(String)
	 * @see #deleteUserMsgId(String)
	 * @see #deleteExpireMsg()
	 * @see #deleteMsgGrp(String)
	 */
	public void deleteAll() {
		mDB.deleteAll();
	}

	/**
	 * 빈 메세지 그룹을 삭제한다.
	 */
	public void deleteEmptyMsgGrp() {
		mDB.deleteEmptyMsgGrp();
	}

	/**
	 * 유효기간이 지난 메시지들을 일괄 삭제한다.
	 * 
	 * @return Result 삭제 결과
	 */
	public long deleteExpireMsg() {
		return mDB.deleteExpireMsg();
	}

	/**
	 * 메시지 그룹별로 해당 그룹에 관련된 모든 메시지를 삭제한다 <br/>
	 * 
	 * @param grpId
	 *            메시지 그룹의 아이디
	 * @return Result 삭제 결과
	 * @see #selectMsgList(String, int, int)
	 */
	public long deleteMsgGrp(String grpId) {
		return mDB.deleteMsgGrp(grpId);
	}

	/**
	 * 메시지 DB에서 메시지 아이디로 선택한 메시지를 삭제한다.
	 * 
	 * @param msgID
	 *            푸시 메시지 아이디
	 * @return Result 삭제 결과
	 * @see #selectMsgWhereMsgId(String)
	 * @see #selectMsgList(String)
	 */
	public long deleteMsgId(String msgID) {
		return mDB.deleteMsgId(msgID);
	}

	/**
	 * 메시지 DB에서 사용자 메시지 아이디로 선택한 메시지를 삭제한다.
	 * 
	 * @param userMsgId
	 *            사용자 메시지 아이디
	 * @return Result 삭제 결과
	 * @see #selectMsgWhereUserMsgId(String)
	 * @see #selectMsgList(String)
	 */
	public long deleteUserMsgId(String userMsgId) {
		return mDB.deleteUserMsgId(userMsgId);
	}

	/**
	 * 설정된 고객사의 고객 아이디를 반환한다.
	 * 
	 * @return 고객 아이디
	 */
	public String getCustId() {
		return TMSUtil.getCustId(mContext);
	}

	/**
	 * 저장된 최대 사용자 메시지 아이디 값을 반환한다.
	 * 
	 * @return 사용자 메시지 아이디
	 */
	public String getMaxUserMsgId() {
		return DataKeyUtil.getDBKey(mContext, "max_user_msg_id");
	}

	/**
	 * 마케팅 푸시 수신 설정값을 받아 온다.
	 * 
	 * @return 저장된 mkt_flag 값
	 */
	public String getMktFlag() {
		return DataKeyUtil.getDBKey(mContext, "mkt_flag");
	}

	/**
	 * 개인화 푸시 수신 설정값을 받아 온다.
	 * 
	 * @return 저장된 noti_flag 값
	 */
	public String getNotiFlag() {
		return DataKeyUtil.getDBKey(mContext, "noti_flag");
	}

	/**
	 * 링모드 설정여부를 알 수 있다.
	 * 
	 * @return 저장값이 N이면 false, 그 외에는 true
	 */
	public boolean getRingMode() {
		String ringFlag = DataKeyUtil.getDBKey(mContext, "ring_flag");
		// Only an exact "N" turns ring off; null, empty or any other value counts as on.
		if ("N".equals(ringFlag)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 사용자상태보고 변경 플래그를 반환한다.
	 * 
	 * @return 저장된 ums_state_change_flag 값
	 */
	public String getUmsStateChangeFlag() {
		return DataKeyUtil.getDBKey(mContext, "ums_state_change_flag");
	}

	/**
	 * 사용자상태보고 팝업 플래그를 반환한다.
	 * 
	 * @return 저장된 ums_state_popup_flag 값
	 */
	public String getUmsStatePopupFlag() {
		return DataKeyUtil.getDBKey(mContext, "ums_state_popup_flag");
	}

	/**
	 * 진동모드 설정여부를 알 수 있다.
	 * 
	 * @return 저장값이 N이면 false, 그 외에는 true
	 */
	public boolean getVibeMode() {
		String vibeFlag = DataKeyUtil.getDBKey(mContext, "vibe_flag");
		if ("N".equals(vibeFlag)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 팝업 알림 설정여부를 알 수 있다.
	 * 
	 * @return true 팝업 설정, false 미설정
	 */
	public boolean isPopupNoti() {
		String popupNoti = DataKeyUtil.getDBKey(mContext, "alert_flag");
		// As with ring and vibe, anything other than "N" counts as popup enabled, even though the
		// stored default is "N".
		if ("N".equals(popupNoti)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * TMSDB에서 메시지 그룹을 가져온다.
	 * 
	 * @param grpId
	 *            메시지 그룹의 아이디
	 * @return MsgGrp
	 * @see #updateMsgGrp(String, ContentValues)
	 */
	public MsgGrp selectMsGrp(String grpId) {
		return mDB.selectMsgGrp(grpId);
	}

	/**
	 * TMSDB에서 메시지 그룹 목록을 가져온다.
	 * 
	 * @return Cursor
	 * @see #selectMsgList(String)
	 * @see #updateReadMsgWhereMsgId(String)
	 * @see #updateReadMsgWhereUserMsgId(String)
	 */
	public Cursor selectMsgGrpList() {
		return mDB.selectMsgGrpList();
	}

	/**
	 * TMSDB에서 메시지를 가져온다.
	 * 
	 * @param offset
	 *            가져올 데이터의 시작 위치
	 * @param limit
	 *            가져올 데이터의 개수
	 * @return Cursor
	 * @see #deleteMsgId(String)
	 * @see #deleteUserMsgId(String)
	 * @see #deleteMsgGrp(String)
	 */
	public Cursor selectMsgList(int offset, int limit) {
		return mDB.selectMsgList(offset, limit);
	}

	/**
	 * TMSDB에서 메시지 그룹의 메시지를 가져온다.
	 * 
	 * @param grpId
	 *            메시지 그룹의 아이디
	 * @param offset
	 *            가져올 데이터의 시작 위치
	 * @param limit
	 *            가져올 데이터의 개수
	 * @return Cursor
	 * @see #deleteMsgId(String)
	 * @see #deleteUserMsgId(String)
	 * @see #deleteMsgGrp(String)
	 */
	public Cursor selectMsgList(String grpId, int offset, int limit) {
		return mDB.selectMsgList(grpId, offset, limit);
	}

	/**
	 * TMSDB에서 메시지를 가져온다.
	 * 
	 * @param where
	 *            조회 조건
	 * @return Cursor
	 * @see #deleteMsgId(String)
	 * @see #deleteUserMsgId(String)
	 * @see #deleteMsgGrp(String)
	 */
	public Cursor selectMsgList(String where) {
		return mDB.selectMsgList(where);
	}

	/**
	 * 메시지 아이디로 푸시 메시지를 조회한다.
	 * 
	 * @param msgID
	 *            푸시 메시지 아이디
	 * @return Msg msgId로 조회된 푸시 메시지의 객체
	 * @see #deleteMsgId(String)
	 * @see #selectMsgList(String)
	 */
	public Msg selectMsgWhereMsgId(String msgID) {
		return mDB.selectMsgWhereMsgId(msgID);
	}

	/**
	 * 사용자 메시지 아이디로 푸시 메시지를 조회한다.
	 * 
	 * @param userMsgId
	 *            사용자 메시지 아이디
	 * @return Msg userMsgId로 조회된 푸시 메시지의 객체
	 * @see #deleteUserMsgId(String)
	 * @see #selectMsgList(String)
	 */
	public Msg selectMsgWhereUserMsgId(String userMsgId) {
		return mDB.selectMsgWhereUserMsgId(userMsgId);
	}

	/**
	 * 새로운 메시지의 개수를 조회한다.
	 * 
	 * @return 새 메시지의 개수
	 * @see #selectMsgList(String)
	 */
	public int selectNewMsgCnt() {
		return mDB.selectNewMsgCnt();
	}

	/**
	 * 쿼리로 메시지 데이터를 가져온다.
	 * 
	 * @param query
	 *            sql Query
	 * @return Cursor
	 */
	public Cursor selectQuery(String query) {
		// The query text is passed to TMSDB as given.
		return mDB.selectQuery(query);
	}

	/**
	 * 고객사의 고객 아이디를 설정한다.
	 * 
	 * @param custId
	 */
	public void setCustId(String custId) {
		TMSUtil.setCustId(mContext, custId);
	}

	/**
	 * 등록된 액티비티가 팝업 액티비티인지를 설정한다.
	 * 
	 * @param isPopup
	 * @see #setNotiOrPopup(Boolean)
	 */
	public void setIsPopupActivity(Boolean isPopup) {
		TMSUtil.setPopupActivity(mContext, isPopup);
	}

	/**
	 * 알림 또는 팝업 처리 방식을 설정한다.
	 * 
	 * @param notiOrPopup
	 */
	public void setNotiOrPopup(Boolean notiOrPopup) {
		TMSUtil.setNotiOrPopup(mContext, notiOrPopup);
	}

	/**
	 * 팝업 알림 설정
	 * 
	 * @param enabled
	 *            true 팝업 알림(Y), false 미설정(N)
	 */
	public void setPopupNoti(boolean enabled) {
		DataKeyUtil.setDBKey(mContext, "alert_flag", enabled ? "Y" : "N");
	}

	/**
	 * 팝업 설정으로 TMSPopup 인스턴스를 생성한다. <br/>
	 * 생성된 인스턴스는 getPopUpInstance로 얻는다.
	 * 
	 * @param popupState
	 * @param titleName
	 */
	public void setPopupSetting(Boolean popupState, String titleName) {
		// TMSPopup keeps its first instance; later calls update its static package, state and
		// title but do not rerun the default setup on that instance.
		instanceTmsPopup = TMSPopup.getInstance(mContext, mContext.getPackageName(), popupState, titleName);
	}

	/**
	 * 링모드 설정 <br/>
	 * <p>
	 * 저장소에 링모드(Y), 무음모드(N) 값을 넣어 저장한다. <br/>
	 * 
	 * @param enabled
	 *            true 링모드, false 무음모드
	 */
	public void setRingMode(boolean enabled) {
		DataKeyUtil.setDBKey(mContext, "ring_flag", enabled ? "Y" : "N");
	}

	/**
	 * 진동모드 설정 <br/>
	 * 저장소에 진동모드(Y), 미사용(N) 값을 넣어 저장한다.
	 * 
	 * @param enabled
	 *            true 진동모드, false 미사용
	 */
	public void setVibeMode(boolean enabled) {
		DataKeyUtil.setDBKey(mContext, "vibe_flag", enabled ? "Y" : "N");
	}

	/**
	 * TMSDB의 메시지 그룹을 수정한다. <br/>
	 * 
	 * @param grpId
	 *            메시지 그룹의 아이디
	 * @param values
	 *            컬럼 이름과 값이다.
	 * @return 수정 결과
	 * @see #selectMsGrp(String)
	 */
	public long updateMsgGrp(String grpId, ContentValues values) {
		return mDB.updateMsgGrp(grpId, values);
	}

	/**
	 * 메시지를 읽음으로 처리한다.
	 * 
	 * @param uid
	 *            사용자 메시지 아이디
	 * @param mid
	 *            pms.msgid
	 * @param uid2
	 *            사용자 메시지 아이디
	 * @return 업데이트 결과
	 * @see #deleteMsgId(String)
	 * @see #deleteUserMsgId(String)
	 * @see #deleteMsgGrp(String)
	 */
	public long updateReadMsg(String uid, String mid, String uid2) {
		return mDB.updateReadMsg(uid, mid, uid2);
	}

	/**
	 * 메세지ID로 메시지를 읽음으로 처리한다.
	 * 
	 * @param msgId
	 *            푸시 메시지 아이디
	 * @return 업데이트 결과
	 */
	public long updateReadMsgWhereMsgId(String msgId) {
		return mDB.updateReadMsgWhereMsgId(msgId);
	}

	/**
	 * 사용자메세지ID로 메시지를 읽음으로 처리한다.
	 * 
	 * @param userMsgId
	 *            사용자 메시지 아이디
	 * @return 업데이트 결과
	 */
	public long updateReadMsgWhereUserMsgId(String userMsgId) {
		return mDB.updateReadMsgWhereUserMsgId(userMsgId);
	}

}
