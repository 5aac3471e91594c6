/*
 * Holds one stored message and maps between three forms: a row of the message table, whose names
 * and CREATE statement the constants define; a Cursor positioned on such a row; and a JSON object
 * whose camelCase keys carry the same data. Msg(Cursor) reads every column by name, while
 * Msg(JSONObject) copies only the keys present and leaves the rest at their defaults. All values
 * are kept as strings, including integer columns and ids, so callers convert them when they need
 * numbers.
 */
package com.tms.sdk.bean;

import android.database.Cursor;

import org.json.JSONObject;

public class Msg {

	public static final String TABLE_NAME = "TBL_MSG";

	public static final String CODE_DEFAULT = "00000";
	public static final String TYPE_L = "L";
	public static final String TYPE_A = "A";
	public static final String TYPE_H = "H";
	public static final String TYPE_T = "T";
	public static final int ROW_COUNT = 50;

	/**
	 * The row id column, filled by AUTOINCREMENT in the table; only Msg(Cursor) sets the id field
	 * from it.
	 */
	public static final String _ID = "_id";
	public static final String USER_MSG_ID = "USER_MSG_ID";	//	메시지 Id
	public static final String MSG_GRP_NM = "MSG_GRP_NM";	//	그룹 명
	public static final String APP_LINK = "APP_LINK";			//	앱링크
	public static final String ICON_NAME = "ICON_NAME";		//	아이콘 명
	public static final String MSG_ID = "MSG_ID";				//	DB테이블 PK값
	public static final String PUSH_TITLE = "PUSH_TITLE";		//	Push TITLE
	public static final String PUSH_MSG = "PUSH_MSG";			//	Push 내용
	public static final String PUSH_IMG = "PUSH_IMG";			//	Push 이미지
	public static final String MSG_TEXT = "MSG_TEXT";			//	메시지 내용
	public static final String MAP1 = "MAP1";			//	메세지 Link정보
	public static final String MAP2 = "MAP2";			//	메세지 Link정보
	public static final String MAP3 = "MAP3";			//	메세지 Link정보
	public static final String MSG_TYPE = "MSG_TYPE";			//	그룹 타입
	public static final String READ_YN = "READ_YN";			//	읽음 여부	( N: 안 읽음 )
	public static final String DEL_YN = "DEL_YN";				//	삭제 여부	( Y: 삭제 )
	public static final String EXPIRE_DATE = "EXPIRE_DATE";	//	만료일
	public static final String REG_DATE = "REG_DATE";			//	등록일자
	public static final String MSG_GRP_CD = "MSG_GRP_CD";		//	그룹코드
	public static final String CUS_NM = "CUS_NM";				//	고객명
	public static final String AC_NO = "AC_NO";				//	계좌번호
	public static final String BAL = "BAL";					//	잔액
	public static final String CRTFNO = "CRTF_NO";				//	인증번호(본인확인)
	public static final String BIZ_TP = "BIZ_TP";				//	송금/가져오기
	public static final String MPNG1 = "MPNG1";
	public static final String MPNG2 = "MPNG2";
	public static final String MPNG3 = "MPNG3";
	public static final String MPNG4 = "MPNG4";
	public static final String MPNG5 = "MPNG5";
	public static final String MPNG6 = "MPNG6";
	public static final String MPNG7 = "MPNG7";
	public static final String MPNG8 = "MPNG8";
	public static final String MPNG9 = "MPNG9";
	public static final String MPNG10 = "MPNG10";

	/**
	 * Values for the yes/no columns such as READ_YN and DEL_YN, which are stored as text rather
	 * than as integers or booleans.
	 */
	public static final String FLAG_Y = "Y";
	public static final String FLAG_N = "N";

	/**
	 * Every column name here must match a name read by Msg(Cursor). Renaming a constant changes
	 * both the statement and the lookup, but a table already created from the old text keeps its
	 * old column, and getColumnIndexOrThrow would then throw. Only _id, USER_MSG_ID and MSG_ID are
	 * INTEGER; every other column, including dates and balances, is TEXT.
	 */
	public static final String CREATE_MSG = "CREATE TABLE " + TABLE_NAME + "( "
			+ _ID	+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ USER_MSG_ID		+ " INTEGER, "
			+ MSG_GRP_NM		+ " TEXT, "
			+ APP_LINK			+ " TEXT, "
			+ ICON_NAME			+ " TEXT, "
			+ MSG_ID			+ " INTEGER, "
			+ PUSH_TITLE		+ " TEXT, "
			+ PUSH_MSG			+ " TEXT, "
			+ PUSH_IMG			+ " TEXT, "
			+ MSG_TEXT			+ " TEXT, "
			+ MAP1			+ " TEXT, "
			+ MAP2			+ " TEXT, "
			+ MAP3			+ " TEXT, "
			+ MSG_TYPE			+ " TEXT, "
			+ READ_YN			+ " TEXT, "
			+ DEL_YN			+ " TEXT, "
			+ EXPIRE_DATE		+ " TEXT, "
			+ REG_DATE			+ " TEXT, "
			+ MSG_GRP_CD		+ " TEXT, "
			+ CUS_NM			+ " TEXT, "
			+ AC_NO				+ " TEXT, "
			+ BAL				+ " TEXT, "
			+ CRTFNO			+ " TEXT, "
			+ BIZ_TP			+ " TEXT, "
			+ MPNG1				+ " TEXT, "
			+ MPNG2				+ " TEXT, "
			+ MPNG3				+ " TEXT, "
			+ MPNG4				+ " TEXT, "
			+ MPNG5				+ " TEXT, "
			+ MPNG6				+ " TEXT, "
			+ MPNG7				+ " TEXT, "
			+ MPNG8				+ " TEXT, "
			+ MPNG9				+ " TEXT, "
			+ MPNG10			+ " TEXT"
			+ ");";

	/**
	 * Defaults: id is "-1", a value AUTOINCREMENT never assigns, so an object not read from the
	 * table has no real row id. Every other field starts as "", so JSON input that lacks a key
	 * yields an empty string rather than null.
	 */
	public String id = "-1";
	public String userMsgId = "";
	public String msgGrpNm = "";
	public String appLink = "";
	public String iconName = "";
	public String msgId = "";
	public String pushTitle = "";
	public String pushMsg = "";
	public String pushImg = "";
	public String msgText = "";
	public String map1 = "";
	public String map2 = "";
	public String map3 = "";
	public String msgType = "";
	public String readYn = "";
	public String delYn = "";
	public String expireDate = "";
	public String regDate = "";
	public String msgGrpCd = "";
	public String cusNm = "";
	public String acNo = "";
	public String bal = "";
	public String crtfNo = "";
	public String bizTp = "";
	public String mpng1 = "";
	public String mpng2 = "";
	public String mpng3 = "";
	public String mpng4 = "";
	public String mpng5 = "";
	public String mpng6 = "";
	public String mpng7 = "";
	public String mpng8 = "";
	public String mpng9 = "";
	public String mpng10 = "";

	public Msg() {

	}

	/**
	 * Reads the row the cursor is currently on, so the caller must move it to a row first. Columns
	 * are found by name, so their order in the query does not matter, but the result set must
	 * contain all 34 of them or getColumnIndexOrThrow throws IllegalArgumentException. A NULL
	 * column replaces the "" default with null, so fields from this constructor can be null.
	 */
	public Msg(Cursor curMsg) {
		this.id = curMsg.getString(curMsg.getColumnIndexOrThrow(_ID));
		this.userMsgId = curMsg.getString(curMsg.getColumnIndexOrThrow(USER_MSG_ID));
		this.msgGrpNm = curMsg.getString(curMsg.getColumnIndexOrThrow(MSG_GRP_NM));
		this.appLink = curMsg.getString(curMsg.getColumnIndexOrThrow(APP_LINK));
		this.iconName = curMsg.getString(curMsg.getColumnIndexOrThrow(ICON_NAME));
		// MSG_ID and USER_MSG_ID are INTEGER columns; getString returns their values as text, for
		// example "1024".
		this.msgId = curMsg.getString(curMsg.getColumnIndexOrThrow(MSG_ID));
		this.pushTitle = curMsg.getString(curMsg.getColumnIndexOrThrow(PUSH_TITLE));
		this.pushMsg = curMsg.getString(curMsg.getColumnIndexOrThrow(PUSH_MSG));
		this.pushImg = curMsg.getString(curMsg.getColumnIndexOrThrow(PUSH_IMG));
		this.msgText = curMsg.getString(curMsg.getColumnIndexOrThrow(MSG_TEXT));
		this.msgType = curMsg.getString(curMsg.getColumnIndexOrThrow(MSG_TYPE));
		this.map1 = curMsg.getString(curMsg.getColumnIndexOrThrow(MAP1));
		this.map2 = curMsg.getString(curMsg.getColumnIndexOrThrow(MAP2));
		this.map3 = curMsg.getString(curMsg.getColumnIndexOrThrow(MAP3));
		this.readYn = curMsg.getString(curMsg.getColumnIndexOrThrow(READ_YN));
		this.delYn = curMsg.getString(curMsg.getColumnIndexOrThrow(DEL_YN));
		this.expireDate = curMsg.getString(curMsg.getColumnIndexOrThrow(EXPIRE_DATE));
		this.regDate = curMsg.getString(curMsg.getColumnIndexOrThrow(REG_DATE));
		this.msgGrpCd = curMsg.getString(curMsg.getColumnIndexOrThrow(MSG_GRP_CD));
		this.cusNm = curMsg.getString(curMsg.getColumnIndexOrThrow(CUS_NM));
		this.acNo = curMsg.getString(curMsg.getColumnIndexOrThrow(AC_NO));
		this.bal= curMsg.getString(curMsg.getColumnIndexOrThrow(BAL));
		this.crtfNo = curMsg.getString(curMsg.getColumnIndexOrThrow(CRTFNO));
		this.bizTp = curMsg.getString(curMsg.getColumnIndexOrThrow(BIZ_TP));
		this.mpng1 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG1));
		this.mpng2 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG2));
		this.mpng3 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG3));
		this.mpng4 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG4));
		this.mpng5 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG5));
		this.mpng6 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG6));
		this.mpng7 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG7));
		this.mpng8 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG8));
		this.mpng9 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG9));
		this.mpng10 = curMsg.getString(curMsg.getColumnIndexOrThrow(MPNG10));
	}

	/**
	 * Copies values from JSON keys written in camelCase, such as userMsgId for USER_MSG_ID. Each
	 * key is checked with has first, so an absent key keeps the field's default. id and delYn are
	 * not among the keys read, so here they always stay "-1" and "". getString turns a numeric
	 * value such as "msgId": 7 into the text "7".
	 */
	public Msg(JSONObject jObj) {
		// One try block covers every assignment, so the first failure stops the copy: fields set
		// before it keep their new values and all later ones keep their defaults. For example, if
		// reading msgType failed, map1 through mpng10 would stay "".
		try {
            if (jObj.has("userMsgId")) {

                this.userMsgId = jObj.getString("userMsgId");

            }

            if (jObj.has("msgGrpNm")) {
                this.msgGrpNm = jObj.getString("msgGrpNm");
			}

            if (jObj.has("appLink")) {
				this.appLink = jObj.getString("appLink");
			}

            if (jObj.has("iconName")) {
				this.iconName = jObj.getString("iconName");
			}

            if (jObj.has("msgId")) {
				this.msgId = jObj.getString("msgId");
			}

            if (jObj.has("pushTitle")) {
				this.pushTitle = jObj.getString("pushTitle");
			}

            if (jObj.has("pushMsg")) {
				this.pushMsg = jObj.getString("pushMsg");
			}

            if (jObj.has("pushImg")) {
				this.pushImg = jObj.getString("pushImg");
			}

            if (jObj.has("msgText")) {
				this.msgText = jObj.getString("msgText");
			}

            if (jObj.has("msgType")) {
				this.msgType = jObj.getString("msgType");
			}

            if (jObj.has("map1")) {
                this.map1 = jObj.getString("map1");
            }

            if (jObj.has("map2")) {
                this.map2 = jObj.getString("map2");
            }

            if (jObj.has("map3")) {
                this.map3 = jObj.getString("map3");
            }

            if (jObj.has("readYn")) {
				this.readYn = jObj.getString("readYn");
			}

			if (jObj.has("expireDate")) {
				this.expireDate = jObj.getString("expireDate");
			}

			if (jObj.has("regDate")) {
				this.regDate = jObj.getString("regDate");
			}

            if (jObj.has("msgGrpCd")) {
				this.msgGrpCd = jObj.getString("msgGrpCd");
			}

            if (jObj.has("cusNm")) {
                this.cusNm = jObj.getString("cusNm");
            }

            if (jObj.has("acNo")) {
                this.acNo = jObj.getString("acNo");
            }

            if (jObj.has("bal")) {
                this.bal = jObj.getString("bal");
            }

            if (jObj.has("crtfNo")) {
                this.crtfNo = jObj.getString("crtfNo");
            }

            if (jObj.has("bizTp")) {
                this.bizTp = jObj.getString("bizTp");
            }

            if (jObj.has("mpng1")) {
                this.mpng1 = jObj.getString("mpng1");
            }

            if (jObj.has("mpng2")) {
                this.mpng2 = jObj.getString("mpng2");
            }

            if (jObj.has("mpng3")) {
                this.mpng3 = jObj.getString("mpng3");
            }

            if (jObj.has("mpng4")) {
                this.mpng4 = jObj.getString("mpng4");
            }

            if (jObj.has("mpng5")) {
                this.mpng5 = jObj.getString("mpng5");
            }

            if (jObj.has("mpng6")) {
                this.mpng6 = jObj.getString("mpng6");
            }

            if (jObj.has("mpng7")) {
                this.mpng7 = jObj.getString("mpng7");
            }

            if (jObj.has("mpng8")) {
                this.mpng8 = jObj.getString("mpng8");
            }

            if (jObj.has("mpng9")) {
                this.mpng9 = jObj.getString("mpng9");
            }

            if (jObj.has("mpng10")) {
                this.mpng10 = jObj.getString("mpng10");
            }
		} catch (Exception e) {
			// The exception is only printed and the constructor returns normally, so a caller gets
			// a partly filled Msg with no sign that any input was skipped.
			e.printStackTrace();
		}
	}
}
