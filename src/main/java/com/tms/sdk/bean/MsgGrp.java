/*
 * Maps one row of a message-group table. The constants name the table and its columns and hold its
 * CREATE statement, and the Cursor constructor copies the current row into string fields. Integer
 * columns such as USER_MSG_ID, MSG_ID and NEW_MSG_CNT are read back as text, so callers parse them
 * when they need numbers.
 */
package com.tms.sdk.bean;

import android.database.Cursor;

public class MsgGrp {

	public static final String TABLE_NAME = "TBL_MSG_GRP";
	public static final int ROW_COUNT = 30;

	public static final String _ID = "_id";
	public static final String USER_MSG_ID = "USER_MSG_ID";				//	메시지 Id
	public static final String MSG_GRP_NM = "MSG_GRP_NM";				//	그룹 명
	public static final String MSG_TEXT = "MSG_TEXT";					//	메시지 내용
	public static final String MSG_GRP_CD = "MSG_GRP_CD";				//	그룹코드
	public static final String MSG_ID = "MSG_ID";						//	DB테이블 PK값
	public static final String MSG_TYPE = "MSG_TYPE";					//	그룹 타입
	public static final String NEW_MSG_CNT = "NEW_MSG_CNT";				//	새 메세지 수
	public static final String REG_DATE = "REG_DATE";					//	등록일자

	/**
	 * NEW_MSG_CNT defaults to 0 in the table, so a row inserted without it reads back as "0". That
	 * matches the starting value of the field on an object not built from a cursor.
	 */
	public static final String CREATE_MSG_GRP = "CREATE TABLE " + TABLE_NAME + "( "
			+ _ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ USER_MSG_ID		+ " INTEGER, "
			+ MSG_GRP_NM		+ " TEXT, "
			+ MSG_TEXT			+ " TEXT, "
			+ MSG_GRP_CD		+ " TEXT, "
			+ MSG_ID			+ " INTEGER, "
			+ MSG_TYPE			+ " TEXT, "
			+ NEW_MSG_CNT		+ " INTEGER DEFAULT 0, "
			+ REG_DATE			+ " TEXT"
			+ " );";

	public String id = "-1";
	public String userMsgId = "";
	public String msgGrpNm = "";
	public String msgText = "";
	public String msgGrpCd = "";
	public String msgId = "";
	public String msgType = "";
	public String newMsgCnt = "0";
	public String regDate = "";

	public MsgGrp() {

	}

	/**
	 * Needs the cursor positioned on a row whose result set includes all nine columns; a missing
	 * column makes getColumnIndexOrThrow throw IllegalArgumentException. A NULL column yields a
	 * null field.
	 */
	public MsgGrp(Cursor curMsgGrp) {
		this.id = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(_ID));
		this.userMsgId = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(USER_MSG_ID));
		this.msgGrpNm = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(MSG_GRP_NM));
		this.msgText = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(MSG_TEXT));
		this.msgGrpCd = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(MSG_GRP_CD));
		this.msgId = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(MSG_ID));
		this.msgType = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(MSG_TYPE));
		this.newMsgCnt = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(NEW_MSG_CNT));
		this.regDate = curMsgGrp.getString(curMsgGrp.getColumnIndexOrThrow(REG_DATE));
	}
}
