/*
 * Keeps messages, message groups, logs and key/value pairs in a local SQLite database, reached
 * through one shared instance of this EDBAdapter subclass. Messages live in TBL_MSG and each
 * TBL_MSG_GRP row summarises one group, linked only by the text MSG_GRP_CD. The group's
 * NEW_MSG_CNT is recomputed from TBL_MSG by SQL subqueries rather than kept by hand. Deleting a
 * single message only sets DEL_YN to 'Y', and the message list queries return only rows whose
 * DEL_YN is 'N'. Methods that return a Cursor leave it open for the caller to close, while those
 * returning counts or beans close their own.
 */
package com.tms.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tms.sdk.bean.Data;
import com.tms.sdk.bean.Logs;
import com.tms.sdk.bean.Msg;
import com.tms.sdk.bean.MsgGrp;
import com.tms.sdk.common.db.EDBAdapter;
import com.tms.sdk.common.util.CLog;
import com.tms.sdk.common.util.DateUtil;
import com.tms.sdk.common.util.StringUtil;

import java.util.ArrayList;

/**
 * Singleton database helper: getInstance hands out one shared object, and onDBCreate defines the
 * four tables that every other method reads or writes by literal table and column names.
 */
public class TMSDB extends EDBAdapter {

    /**
     * Cached shared instance, created on the first getInstance call.
     */
    private static TMSDB instance = null;

    public static TMSDB getInstance(Context context) {
        // The first call builds the instance with the given context. Every later call returns that
        // same object and ignores the context it is passed.
        return instance == null ? instance = new TMSDB(context) : instance;
    }

    private TMSDB(Context context) {
        super(context);

        // These are assigned after super(context) has returned, so they only affect later uses of
        // the fields, not anything the superclass constructor itself does.
        this.DATABASE_NAME = "tms_1.0.db";
        this.DATABASE_VERSION = 1;
    }


    /**
     * Reads the named column of the cursor's current row as a string. getColumnIndexOrThrow throws
     * IllegalArgumentException when the column is absent, so a misspelled name fails loudly
     * instead of returning null.
     */
    public static String getStringFromCursor(Cursor cursor, String query) {

        int idx = cursor.getColumnIndexOrThrow(query);
        String result = cursor.getString(idx);

        return result;
    }

    @Override
    protected void onDBCreate(SQLiteDatabase db) {
        CLog.i("onDBCreate");
        // A group row caches the latest message's fields plus NEW_MSG_CNT. No foreign key ties it
        // to TBL_MSG; the link is only the matching MSG_GRP_CD text.
        db.execSQL("CREATE TABLE TBL_MSG_GRP( "

                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "

                + " USER_MSG_ID INTEGER, "
                + " MSG_GRP_NM TEXT, "
                + " MSG_TEXT TEXT, "
                + " MSG_GRP_CD TEXT, "
                + " MSG_ID INTEGER, "
                + " MSG_TYPE TEXT, "
                + " NEW_MSG_CNT INTEGER DEFAULT 0, "
                + " REG_DATE TEXT "

                + " );");

        // Flags such as READ_YN and DEL_YN are stored as 'Y'/'N' text. Dates are digit strings, so
        // they are compared as text or cast to numbers in the queries below.
        db.execSQL("CREATE TABLE TBL_MSG( "

                + " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " USER_MSG_ID INTEGER, "
                + " MSG_GRP_NM TEXT, "
                + " APP_LINK TEXT, "
                + " ICON_NAME TEXT, "
                + " MSG_ID INTEGER, "
                + " PUSH_TITLE TEXT, "
                + " PUSH_MSG TEXT, "
                + " PUSH_IMG TEXT, "
                + " MSG_TEXT TEXT, "
                + " MAP1 TEXT, "
                + " MAP2 TEXT, "
                + " MAP3 TEXT, "
                + " MSG_TYPE TEXT, "
                + " READ_YN TEXT, "
                + " DEL_YN TEXT, "
                + " EXPIRE_DATE TEXT, "
                + " REG_DATE TEXT, "
                + " MSG_GRP_CD TEXT, "
                + " CUS_NM TEXT, "
                + " AC_NO TEXT, "
                + " BAL TEXT, "
                + " CRTF_NO TEXT, "
                + " BIZ_TP TEXT,"
                + " MPNG1 TEXT, "
                + " MPNG2 TEXT, "
                + " MPNG3 TEXT, "
                + " MPNG4 TEXT, "
                + " MPNG5 TEXT, "
                + " MPNG6 TEXT, "
                + " MPNG7 TEXT, "
                + " MPNG8 TEXT, "
                + " MPNG9 TEXT, "
                + " MPNG10 TEXT"

                + ");");

        db.execSQL("CREATE TABLE TBL_LOGS(" +
                "_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "_DATE TEXT, " +
                "_TIME TEXT, " +
                "LOG_TYPE_FLAG TEXT, " +
                "API TEXT, " +
                "PARAM TEXT, " +
                "RESULT TEXT, " +
                "PRIVATELOG TEXT " +
                ");");

        // No key constraint, so duplicate KEY rows are possible. That is why insertDataValue,
        // updateDataValue and selectKeyData are used together rather than relying on an upsert.
        db.execSQL("CREATE TABLE TBL_DATA( " +
                "KEY TEXT, " +
                "VALUE TEXT " +
                ");");
    }

    @Override
    protected void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CLog.i("onUpgrade:" + "Upgrading database from version " + oldVersion + " to "
                + newVersion);
    }

    @Override
    protected void printError(Exception exception) {
        CLog.e("printError:" + exception.getMessage());
        exception.printStackTrace();
    }

    /*
     * 데이터 삭제
     */
    public void deleteAll() {

        // TBL_DATA is not cleared here, so stored key/value pairs survive a full message and log
        // wipe.
        this.delete("TBL_MSG_GRP", null, null);
        this.delete("TBL_MSG", null, null);
        this.delete("TBL_LOGS", null, null);
    }

    /**
     * 자식 없는 부모 삭제
     */
    public void deleteEmptyMsgGrp() {

        // For each group, the conditional delete removes the group row only when TBL_MSG holds no
        // row with that code. The subquery does not filter DEL_YN, so groups whose messages are
        // only soft-deleted are kept.
        Cursor msgGrpCursor = selectMsgGrpList();

        // Walks with moveToFirst plus isAfterLast, so an empty group table skips the loop at once.
        msgGrpCursor.moveToFirst();
        while (msgGrpCursor.isAfterLast() == false) {
            String msgGrpCd = getStringFromCursor(msgGrpCursor, "MSG_GRP_CD");

            String where = "(SELECT COUNT(0) FROM TBL_MSG WHERE MSG_GRP_CD = ?) <= 0 "
                    + " AND MSG_GRP_CD = ?";
            String[] whereArgs = new String[]{msgGrpCd, msgGrpCd};

            this.delete("TBL_MSG_GRP", where, whereArgs);
            msgGrpCursor.moveToNext();

        }
        msgGrpCursor.close();
    }

    /*
     * 유효기간 지난 메시지 삭제
     */
    public long deleteExpireMsg() {

        // Drops the last two digits of the current time before comparing. For a 14-digit value
        // such as 20140224153045, this gives 201402241530.
        String expireDate = String.valueOf(Long.parseLong(DateUtil.getNowDate()) / 100);

        // SQLite gives the type name LONG numeric affinity, so both sides compare as numbers. An
        // EXPIRE_DATE of 20140224153000 becomes 201402241530, which is not less than the example
        // above, so that row stays. A NULL EXPIRE_DATE makes the comparison NULL and is never
        // deleted.
        String where = "CAST(EXPIRE_DATE AS LONG) / 100 < CAST(? AS LONG)";
        String[] whereArgs = new String[]{expireDate};

        long result = 0;

        // Unlike deleteMsgId, this removes the rows outright rather than setting DEL_YN.
        result += this.delete("TBL_MSG", where, whereArgs);

        return result;
    }

    /**
     * Removes every log row of the given day, of any LOG_TYPE_FLAG, matching _DATE by exact text.
     */
    public long deleteLog(String date) {

        String where = "_DATE" + "=?";
        String[] whereArgs = new String[]{date};

        long result = 0;
        result += this.delete("TBL_LOGS", where, whereArgs);
        return result;
    }

    /**
     * Removes the group row and then all its messages, including soft-deleted ones. The result is
     * the sum of the two values returned by the inherited delete.
     */
    public long deleteMsgGrp(String msgGrpCd) {

        long result = 0;

        String msgGrpWhere = "MSG_GRP_CD" + "=?";
        String[] msgGrpWhereArg = new String[]{msgGrpCd};
        result += this.delete("TBL_MSG_GRP", msgGrpWhere, msgGrpWhereArg);

        String msgWhere = "MSG_GRP_CD" + "=?";
        String[] msgWhereArg = new String[]{msgGrpCd};
        result += this.delete("TBL_MSG", msgWhere, msgWhereArg);

        return result;
    }

    /**
     * Soft delete: the row stays, but list and single-message queries that require DEL_YN='N' no
     * longer return it. selectNewMsgCnt still counts it if it is unread.
     */
    public long deleteMsgId(String msgId) {
        ContentValues values = new ContentValues();
        values.put("DEL_YN", "Y");

        String where = "MSG_ID" + "=?";
        String[] whereArgs = new String[]{msgId};

        long result = update("TBL_MSG", values, where, whereArgs);

        return result;
    }

    /**
     * Same soft delete as deleteMsgId, matched on USER_MSG_ID, so every row sharing that id is
     * flagged.
     */
    public long deleteUserMsgId(String userMsgId) {
        ContentValues values = new ContentValues();
        values.put("DEL_YN", "Y");

        String where = "USER_MSG_ID" + "=?";
        String[] whereArgs = new String[]{userMsgId};

        long result = update("TBL_MSG", values, where, whereArgs);

        return result;
    }

    /*
     * 데이터 정보 추가
     */
    public long insertData(ContentValues values) {

        String tableName = "TBL_DATA";

        long result = this.insert(tableName, null, values);

        return result;
    }

    /**
     * Always inserts, even when the key already exists. Callers check with selectKeyData and use
     * updateDataValue to avoid duplicate keys.
     */
    public long insertDataValue(Data data) {

        ContentValues values = new ContentValues();

        values.put("KEY", data.key);
        values.put("VALUE", data.value);

        long result = this.insertData(values);

        return result;
    }

    /*
     * 로그 정보 추가
     */
    public long insertLog(Logs logs) {

        ContentValues values = new ContentValues();
        values.put("_DATE", logs.date);
        values.put("_TIME", logs.time);
        values.put("LOG_TYPE_FLAG", logs.logFlag);

        // Only the columns that belong to the flag are filled. An 'A' entry carries
        // API/PARAM/RESULT, a 'P' entry carries PRIVATELOG, and any other flag stores just the
        // date, time and flag.
        if ("A".equals(logs.logFlag)) {
            values.put("API", logs.api);
            values.put("PARAM", logs.param);
            values.put("RESULT", logs.result);
        } else if ("P".equals(logs.logFlag)) {
            values.put("PRIVATELOG", logs.privateLog);
        }

        long result = this.insert("TBL_LOGS", null, values);

        return result;
    }


    /*
     * 메시지 정보 추가
     */
    public long insertMsg(ContentValues values) {

        String tableName = "TBL_MSG";

        long result = this.insert(tableName, null, values);

        return result;
    }

    /**
     * Copies every bean field into its column as given, with no defaults. A null delYn stores a
     * NULL DEL_YN, which then never matches the DEL_YN='N' filters in the select queries.
     */
    public long insertMsg(Msg msg) {

        ContentValues values = new ContentValues();

        values.put("USER_MSG_ID", msg.userMsgId);
        values.put("MSG_GRP_NM", msg.msgGrpNm);
        values.put("APP_LINK", msg.appLink);
        values.put("ICON_NAME", msg.iconName);
        values.put("MSG_ID", msg.msgId);
        values.put("PUSH_TITLE", msg.pushTitle);
        values.put("PUSH_MSG", msg.pushMsg);
        values.put("PUSH_IMG", msg.pushImg);
        values.put("MSG_TEXT", msg.msgText);
        values.put("MAP1", msg.map1);
        values.put("MAP2", msg.map2);
        values.put("MAP3", msg.map3);
        values.put("MSG_TYPE", msg.msgType);
        values.put("DEL_YN", msg.delYn);
        values.put("READ_YN", msg.readYn);
        values.put("EXPIRE_DATE", msg.expireDate);
        values.put("REG_DATE", msg.regDate);
        values.put("MSG_GRP_CD", msg.msgGrpCd);

        values.put("CUS_NM", msg.cusNm);
        values.put("AC_NO", msg.acNo);
        values.put("BAL", msg.bal);
        values.put("CRTF_NO", msg.crtfNo);
        values.put("BIZ_TP", msg.bizTp);

        values.put("MPNG1", msg.mpng1);
        values.put("MPNG2", msg.mpng2);
        values.put("MPNG3", msg.mpng3);
        values.put("MPNG4", msg.mpng4);
        values.put("MPNG5", msg.mpng5);
        values.put("MPNG6", msg.mpng6);
        values.put("MPNG7", msg.mpng7);
        values.put("MPNG8", msg.mpng8);
        values.put("MPNG9", msg.mpng9);
        values.put("MPNG10", msg.mpng10);

        long result = this.insertMsg(values);

        return result;
    }


    /*
     * 메시지 그룹 정보 추가
     */
    public long insertMsgGrp(ContentValues values) {

        String tableName = "TBL_MSG_GRP";

        long result = this.insert(tableName, null, values);

        return result;
    }

    /**
     * Raw SQL is used instead of ContentValues so that NEW_MSG_CNT can be filled by a subquery in
     * the same statement. The eight parameters must stay in placeholder order, and the second
     * msgGrpCd feeds the subquery.
     */
    public void insertMsgGrp(Msg message) {

        ArrayList<String> sqlParam = new ArrayList<String>();

        sqlParam.add(message.userMsgId);
        sqlParam.add(message.msgGrpNm);
        sqlParam.add(message.msgText);
        sqlParam.add(message.msgGrpCd);
        sqlParam.add(message.msgId);
        sqlParam.add(message.msgType);
        sqlParam.add(message.regDate);
        sqlParam.add(message.msgGrpCd);

        // This count includes read and soft-deleted messages of the group, whereas updateNewMsgCnt
        // and updateRecentMsgGrp count only unread ones.
        String query = "INSERT INTO TBL_MSG_GRP"
                + "(USER_MSG_ID,MSG_GRP_NM,MSG_TEXT,MSG_GRP_CD,MSG_ID,MSG_TYPE,REG_DATE,NEW_MSG_CNT) "
                + " VALUES ( ?, ?, ?, ?, ?, ?, ?, (SELECT COUNT(0) FROM TBL_MSG WHERE " + "MSG_GRP_CD" + " = ?))";

        statementSQL(query, sqlParam);

    }

    /*
     * TBL_DATA 의 KEY 로 데이터 선택한다.
     */
    public Cursor selectKey(String key) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_DATA")
                .append(" WHERE ").append("KEY").append("=?");

        // String.valueOf on a null key yields the text "null", so a null key searches for that
        // literal string instead of matching nothing. The caller must close the returned cursor.
        Cursor dataCursor = rawQuery(query.toString(), new String[]{String.valueOf(key)});

        return dataCursor;
    }

    /**
     * Returns how many TBL_DATA rows carry the key: zero when there are none, and also zero if
     * reading the cursor throws, since the exception is swallowed.
     */
    public int selectKeyData(String key) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT COUNT(0)")
                .append(" FROM ").append("TBL_DATA")
                .append(" WHERE ").append("KEY").append("=?");

        Cursor countCursor = rawQuery(query.toString(), new String[]{String.valueOf(key)});

        int count = 0;

        try {
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
        } catch (Exception e) {

        } finally {
            countCursor.close();
        }

        return count;
    }

    /**
     * Rows come back in insertion order by _ID. Both arguments go through String.valueOf, so null
     * becomes "null".
     */
    public Cursor selectLog(String type, String date) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_LOGS")
                .append(" WHERE ")
                .append("LOG_TYPE_FLAG").append("=?")
                .append(" AND ").append("_DATE").append("=?")
                .append(" ORDER BY ").append("_ID").append(" ASC ");

        Cursor dataCursor = rawQuery(query.toString(), new String[]{String.valueOf(type), String.valueOf(date)});

        return dataCursor;
    }

    public int selectMinMsgCode() {

        StringBuffer query = new StringBuffer();

        // The cast makes the minimum numeric. Codes "5", "-3" and "12" give -3, while a text MIN
        // would give "-3" and then "12" before "5". An empty table makes MIN NULL, so IFNULL
        // returns -1.
        query.append("SELECT IFNULL(MIN(CAST(")
                .append("MSG_GRP_CD")
                .append(" AS INTEGER)), -1)")
                .append(" FROM ").append("TBL_MSG_GRP");

        Cursor minCursor = rawQuery(query.toString(), null);

        // The aggregate always yields exactly one row, so moving to it without checking is enough
        // here.
        minCursor.moveToFirst();

        int minCode = minCursor.getInt(0);
        minCursor.close();

        return minCode;
    }

    /**
     * Builds a MsgGrp from the first matching row only. Returns null when nothing matches or when
     * building the bean throws.
     */
    public MsgGrp selectMsgGrp(String msgCode) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG_GRP")
                .append(" WHERE ").append("MSG_GRP_CD")
                .append("=?");

        Cursor msgGrpCursor = rawQuery(query.toString(), new String[]{String.valueOf(msgCode)});

        MsgGrp msgGrp = null;

        try {
            if (msgGrpCursor.moveToFirst()) {
                msgGrp = new MsgGrp(msgGrpCursor);
            }
        } catch (Exception e) {

        } finally {
            msgGrpCursor.close();
        }

        return msgGrp;
    }


    public Cursor selectMsgGrpList() {

        StringBuffer query = new StringBuffer();

        // REG_DATE is text, so DESC is chronological only while dates share one fixed-width digit
        // format. Equal dates fall back to the numeric USER_MSG_ID, newest first.
        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG_GRP")
                .append(" ORDER BY ").append("REG_DATE").append(" DESC")
                .append(", CAST(").append("USER_MSG_ID").append(" AS INTEGER) DESC");

        Cursor msgGrpCursor = rawQuery(query.toString(), null);

        return msgGrpCursor;
    }

    /**
     * Pages are 1-based. Page 2 with item 20 gives LIMIT 20 OFFSET 20. Page 0 produces a negative
     * offset, which SQLite treats as zero.
     */
    public Cursor selectMsgList(int page, int item) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("DEL_YN").append("='N'")
                .append(" ORDER BY ").append("REG_DATE")
                .append(" DESC, ").append("CAST(").append("USER_MSG_ID").append(" AS INTEGER) DESC")
                .append(" LIMIT ").append(item)
                .append(" OFFSET ").append((page - 1) * item);

        Cursor result = rawQuery(query.toString(), null);

        return result;
    }

    /**
     * All non-deleted messages of one group, in the same newest-first order as the group list,
     * with no paging.
     */
    public Cursor selectMsgList(String msgCode) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("MSG_GRP_CD")
                .append("=?")
                .append(" AND ").append("DEL_YN").append("='N'")
                .append(" ORDER BY ").append("REG_DATE")
                .append(" DESC, ").append("CAST(")
                .append("USER_MSG_ID")
                .append(" AS INTEGER) DESC");

        Cursor msgCursor = rawQuery(query.toString(), new String[]{String.valueOf(msgCode)});

        return msgCursor;
    }


    /**
     * Same filter and order as the unpaged form. Page 3 with item 10 yields LIMIT 10 OFFSET 20.
     */
    public Cursor selectMsgList(String msgCode, int page, int item) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("MSG_GRP_CD")
                .append("=?")
                .append(" AND ").append("DEL_YN").append("='N'")
                .append(" ORDER BY ").append("REG_DATE")
                .append(" DESC, ").append("CAST(")
                .append("USER_MSG_ID")
                .append(" AS INTEGER) DESC")
                .append(" LIMIT ").append(item)
                .append(" OFFSET ").append((page - 1) * item);

        Cursor msgCursor = rawQuery(query.toString(), new String[]{String.valueOf(msgCode)});

        return msgCursor;
    }

    /**
     * Builds one placeholder per code and binds the array itself, so three codes become " AND
     * MSG_GRP_CD IN(?,?,?)". An empty array adds no IN clause and returns every non-deleted
     * message.
     */
    public Cursor selectMsgList(String[] msgCode) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT * FROM ").append("TBL_MSG");
        query.append(String.format(" WHERE %s='%s'", "DEL_YN", "N"));

        StringBuffer in = new StringBuffer();

        if (msgCode.length > 0) {
            in.append(String.format(" AND %s IN(", "MSG_GRP_CD"));

            for (int i = 0; i < msgCode.length; i++)
                in.append("?").append(",");

            // replace the trailing comma with the closing parenthesis
            in.replace(in.length() - 1, in.length(), ")");
            query.append(in.toString());
        }

        query.append(String.format(" ORDER BY %s DESC, CAST(%s AS INTEGER) DESC", "REG_DATE", "USER_MSG_ID"));

        // The argument array must match the placeholder count exactly, which is why null is passed
        // when no IN clause was built.
        Cursor msgCursor = rawQuery(query.toString(), msgCode.length > 0 ? msgCode : null);

        return msgCursor;

    }

    /**
     * Combines the multi-group IN filter with paging. item and (page - 1) * item go in through %d,
     * so only integers ever reach the LIMIT and OFFSET text.
     */
    public Cursor selectMsgList(String[] msgCode, int page, int item) {

        StringBuffer query = new StringBuffer();

        query.append("SELECT * FROM ").append("TBL_MSG");
        query.append(String.format(" WHERE %s='%s'", "DEL_YN", "N"));

        StringBuffer in = new StringBuffer();

        if (msgCode.length > 0) {
            in.append(String.format(" AND %s IN(", "MSG_GRP_CD"));

            for (int i = 0; i < msgCode.length; i++)
                in.append("?").append(",");

            // replace the trailing comma with the closing parenthesis
            in.replace(in.length() - 1, in.length(), ")");
            query.append(in.toString());
        }

        query.append(String.format(" ORDER BY %s DESC, CAST(%s AS INTEGER) DESC LIMIT %d OFFSET %d", "REG_DATE", "USER_MSG_ID", item, (page - 1) * item));

        Cursor msgCursor = rawQuery(query.toString(), msgCode.length > 0 ? msgCode : null);

        return msgCursor;

    }

    /**
     * Returns the first non-deleted message with this MSG_ID. Returns null when none exists or
     * when building the Msg bean throws.
     */
    public Msg selectMsgWhereMsgId(String msgId) {
        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("MSG_ID").append("=?")
                .append(" AND ").append("DEL_YN").append("=")
                .append("'").append("N").append("'");

        Cursor msgCursor = rawQuery(query.toString(), new String[]{String.valueOf(msgId)});

        Msg msg = null;

        try {
            if (msgCursor.moveToFirst()) {
                msg = new Msg(msgCursor);
            }
        } catch (Exception e) {

        } finally {
            msgCursor.close();
        }

        return msg;
    }

    /**
     * Same lookup keyed on USER_MSG_ID. If several live rows share the id, only the first one
     * returned is used.
     */
    public Msg selectMsgWhereUserMsgId(String userMsgId) {
        StringBuffer query = new StringBuffer();

        query.append("SELECT *")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("USER_MSG_ID").append("=?")
                .append(" AND ").append("DEL_YN").append("=")
                .append("'").append("N").append("'");

        Cursor msgCursor = rawQuery(query.toString(), new String[]{String.valueOf(userMsgId)});

        Msg msg = null;

        try {
            if (msgCursor.moveToFirst()) {
                msg = new Msg(msgCursor);
            }
        } catch (Exception e) {

        } finally {
            msgCursor.close();
        }

        return msg;
    }

    /**
     * 읽지 안은 메시지 수 가져오기
     */
    public int selectNewMsgCnt() {

        StringBuffer query = new StringBuffer();

        query.append("SELECT COUNT(0)")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("READ_YN").append("='N'");

        Cursor countCursor = rawQuery(query.toString(), null);

        int count = 0;

        try {
            if (countCursor.moveToFirst()) {
                count = countCursor.getInt(0);
            }
        } catch (Exception e) {

        } finally {
            countCursor.close();
        }

        return count;
    }

    /*
     * 쿼리 selete
     */
    public Cursor selectQuery(String query) {

        Cursor result = rawQuery(query, null);

        return result;
    }

    /*
     * 테슽용 - 모든 테이블 데이터 출력
     */
    public void showAllTable(String... tables) {
        for (String table : tables) {
            CLog.d("-----------------------------------table name:" + table + "-----------------------------------");
            Cursor c = query(table, null, null, null, null, null, null);

            CLog.d("======== column ========");
            StringBuilder res_col = new StringBuilder();
            for (String col : c.getColumnNames()) {
                res_col.append(col + "|");
            }

            CLog.d(res_col.toString());

            String d = "========  data  ========";
            CLog.d(d);

            while (c.moveToNext()) {

                StringBuilder res_data = new StringBuilder();
                for (String col : c.getColumnNames()) {
                    String result = getStringFromCursor(c, col);
                    res_data.append(result + "|");
                }
                d = res_data.toString() + "\n";
                CLog.d(d);
            }

            CLog.d("----------------------------------------------------------------------");
            CLog.d(" ");
        }
    }

    public void testDelectLogs(String date) {

        deleteLog(date);
    }

    /**
     * Seeds maxCnt log rows dated 20140204. The time is "14122" plus the index, so i = 0 gives
     * "141220" and i = 10 gives the seven-character "1412210".
     */
    public void testInsertLogs(String type, int maxCnt) {

        for (int i = 0; i < maxCnt; i++) {

            Logs logs = new Logs();

            logs.date = "20140204";
            logs.time = "14122" + i;
            logs.logFlag = type;

            if ("A".equals(type)) {
                logs.api = "deviceCert";
                logs.param = "{\"asdasdasdasdasd\"}";
                logs.result = "{\"asdasd\":\"asdasdasd\"}";
            } else if ("P".equals(type)) {
                logs.privateLog = "1";
            }

            insertLog(logs);
        }
    }

    /**
     * Inserts maxCnt messages into one group and then a group row built from the last of them.
     * maxCnt must be at least 1, because msg is still null otherwise. READ_YN is chosen at random,
     * so unread counts vary between runs.
     */
    public void testInsertMsgGrp(String msgCode, int maxCnt) {
        Msg msg = null;
        for (int i = 0; i < maxCnt; i++) {

            msg = new Msg();

            msg.userMsgId = String.valueOf(i);
            msg.msgGrpNm = "테스트";
            msg.pushTitle = "push title";
            msg.pushMsg = "push message" + i;
            msg.msgText = "message text";
            msg.msgGrpCd = msgCode;
            // Message ids are "1000" followed by the index, for example "10003" for i = 3.
            msg.msgId = "1000" + i;
            msg.msgType = "A";
            msg.readYn = ((int) (Math.random() * 2)) > 0 ? "Y" : "N";
            msg.expireDate = "20140224000000";
            msg.regDate = "20140211215500";

            insertMsg(msg);
        }

        MsgGrp msgGrp = new MsgGrp();

        msgGrp.msgGrpNm = msg.msgGrpNm;
        msgGrp.msgText = msg.msgText;
        msgGrp.msgGrpCd = msg.msgGrpCd;
        msgGrp.msgId = msg.msgId;
        msgGrp.msgType = msg.msgType;
        msgGrp.newMsgCnt = maxCnt + "";
        msgGrp.regDate = msg.regDate;

        // Goes through insertMsgGrp(Msg), so NEW_MSG_CNT comes from the subquery over TBL_MSG.
        insertMsgGrp(msg);
    }

    public void testSelectLogs(String type, String date) {

        Cursor cursor = selectLog(type, date);
        StringBuilder result = new StringBuilder();

        while (cursor.moveToNext()) {
            StringBuilder res_data = new StringBuilder();

            for (String col : cursor.getColumnNames()) {
                String r = getStringFromCursor(cursor, col);
                res_data.append(r + "|");
            }
            result.append(res_data.toString() + "\n");
        }

        CLog.d("========  data  ========");
        CLog.d(result.toString());
    }

    /**
     * Changes only the _TIME of the log row with this _ID. It returns the value reported by the
     * inherited update, or -1 if that line is never reached.
     */
    public long testUpdate(String id, String time) {
        long result = -1;

        ContentValues values = new ContentValues();
        values.put("_TIME", time);

        String whereClause = "_ID" + "=?";
        String[] whereArgs = new String[]{id};

        result = update("TBL_LOGS", values, whereClause, whereArgs);

        return result;
    }

    public void testUpdateLogs() {

        Cursor cursor = rawQuery("SELECT * " + " FROM " + "TBL_LOGS", null);

        String result = "" + cursor.getCount();
        CLog.e(result);

        while (cursor.moveToNext()) {
            Logs logs = new Logs(cursor);

            CLog.e(logs.id + " " + logs.time);

            // The two conditions together mean the time starts with "24". Such a time gets the
            // prefix replaced, so "241530" is rewritten as "001530" and saved through testUpdate.
            int index = logs.time.indexOf("24");

            if (index != -1 && index == 0) {
                logs.time = "00" + logs.time.substring(2, logs.time.length());
                CLog.e(logs.id + " " + logs.time);
                result = "" + testUpdate(logs.id, logs.time);
                CLog.e(result);
            }
        }
    }

    /*
     * 데이터 정보 업데이트
     */
    public long updateDataValue(String key, String value) {

        ContentValues values = new ContentValues();

        values.put("VALUE", value);

        String where = "KEY" + "=?";
        String[] whereArgs = new String[]{key};

        long result = this.update("TBL_DATA", values, where, whereArgs);

        return result;
    }

    /*
     * 메시지 정보 업데이트
     */
    public long updateMsg(Msg msg) {

        ContentValues values = new ContentValues();

        values.put("USER_MSG_ID", msg.userMsgId);
        values.put("MSG_GRP_NM", msg.msgGrpNm);
        values.put("APP_LINK", msg.appLink);
        values.put("ICON_NAME", msg.iconName);
        values.put("PUSH_TITLE", msg.pushTitle);
        values.put("PUSH_MSG", msg.pushMsg);
        values.put("PUSH_IMG", msg.pushImg);
        values.put("MSG_TEXT", msg.msgText);
        values.put("MAP1", msg.map1);
        values.put("MAP2", msg.map2);
        values.put("MAP3", msg.map3);

        // A code of "-1" leaves the stored group code as it is. msgGrpCd must not be null, since
        // equals is called on it.
        if (!msg.msgGrpCd.equals("-1")) {
            values.put("MSG_GRP_CD", msg.msgGrpCd);
        }

        values.put("MSG_TYPE", msg.msgType);
        // An empty or null delYn is stored as "N", so an updated message stays visible to the
        // DEL_YN='N' queries.
        values.put("DEL_YN", StringUtil.isEmpty(msg.delYn) ? "N" : msg.delYn);
        values.put("READ_YN", msg.readYn);
        values.put("EXPIRE_DATE", msg.expireDate);
        values.put("REG_DATE", msg.regDate);

        values.put("CUS_NM", msg.cusNm);
        values.put("AC_NO", msg.acNo);
        values.put("BAL", msg.bal);
        values.put("CRTF_NO", msg.crtfNo);
        values.put("BIZ_TP", msg.bizTp);

        values.put("MPNG1", msg.mpng1);
        values.put("MPNG2", msg.mpng2);
        values.put("MPNG3", msg.mpng3);
        values.put("MPNG4", msg.mpng4);
        values.put("MPNG5", msg.mpng5);
        values.put("MPNG6", msg.mpng6);
        values.put("MPNG7", msg.mpng7);
        values.put("MPNG8", msg.mpng8);
        values.put("MPNG9", msg.mpng9);
        values.put("MPNG10", msg.mpng10);

        long result = this.updateMsg(msg.userMsgId, values);

        return result;
    }

    /**
     * Every row sharing userMsgId receives the same values.
     */
    public long updateMsg(String userMsgId, ContentValues values) {

        String where = "USER_MSG_ID" + "=?";
        String[] whereArgs = new String[]{userMsgId};

        long result = this.update("TBL_MSG", values, where, whereArgs);

        return result;
    }

    /*
     * 메시지 그룹 정보 업데이트
     */
    public long updateMsgGrp(MsgGrp msgGrp) {

        ContentValues values = new ContentValues();

        values.put("USER_MSG_ID", msgGrp.userMsgId);
        values.put("MSG_GRP_NM", msgGrp.msgGrpNm);
        values.put("MSG_TEXT", msgGrp.msgText);
        values.put("MSG_GRP_CD", msgGrp.msgGrpCd);
        values.put("MSG_ID", msgGrp.msgId);
        values.put("MSG_TYPE", msgGrp.msgType);
        values.put("REG_DATE", msgGrp.regDate);
        values.put("NEW_MSG_CNT", msgGrp.newMsgCnt);

        long result = this.updateMsgGrp(msgGrp.msgGrpCd, values);

        return result;
    }

    public long updateMsgGrp(String msgCode, ContentValues values) {

        String where = "MSG_GRP_CD" + "=?";
        String[] whereArgs = new String[]{msgCode};

        long result = this.update("TBL_MSG_GRP", values, where, whereArgs);

        return result;
    }

    /**
     * Recomputes each group's NEW_MSG_CNT as its count of unread messages. The group cursor drives
     * the loop, and each code is bound twice: once for the subquery and once for the WHERE.
     */
    public void updateNewMsgCnt() {

        Cursor msgGrpCursor = this.selectMsgGrpList();

        msgGrpCursor.moveToFirst();
        while (msgGrpCursor.isAfterLast() == false) {
            String msgGrpCd = getStringFromCursor(msgGrpCursor, "MSG_GRP_CD");

            String sql = "UPDATE TBL_MSG_GRP "
                    + "SET NEW_MSG_CNT = CAST"
                    + " (( SELECT COUNT(0) "
                    + " FROM TBL_MSG WHERE "
                    + "READ_YN" + " = 'N'"
                    + " AND " + "MSG_GRP_CD" + " =?"
                    + " ) AS INTEGER)"
                    + " WHERE " + "MSG_GRP_CD" + "=?";

            ArrayList<String> sqlParam = new ArrayList<String>();
            sqlParam.add(msgGrpCd);
            sqlParam.add(msgGrpCd);

            statementSQL(sql, sqlParam);
            msgGrpCursor.moveToNext();
        }

        msgGrpCursor.close();
    }

    /**
     * The bound strings meet the INTEGER-affinity USER_MSG_ID column, so SQLite compares them as
     * numbers. Start "3" and end "10" mark ids 3 through 10 inclusive, not the text range.
     */
    public long updateReadMsg(String msgCode, String startUserMsgId, String endUserMsgId) {
        ContentValues values = new ContentValues();
        values.put("READ_YN", "Y");

        String where = "MSG_GRP_CD" + "=?" + " AND " + "USER_MSG_ID" + ">=?" + " AND " + "USER_MSG_ID" + "<=?";
        String[] whereArgs = new String[]{msgCode, startUserMsgId, endUserMsgId};

        long result = update("TBL_MSG", values, where, whereArgs);

        return result;
    }

    /**
     * Marks read every row with this MSG_ID in any group, including soft-deleted ones.
     */
    public long updateReadMsgWhereMsgId(String msgId) {
        ContentValues values = new ContentValues();
        values.put("READ_YN", "Y");

        String where = "MSG_ID" + "=?";
        String[] whereArgs = new String[]{msgId};

        long result = update("TBL_MSG", values, where, whereArgs);

        return result;
    }

    public long updateReadMsgWhereUserMsgId(String userMsgId) {
        ContentValues values = new ContentValues();
        values.put("READ_YN", "Y");

        String where = "USER_MSG_ID" + "=?";
        String[] whereArgs = new String[]{userMsgId};

        long result = update("TBL_MSG", values, where, whereArgs);

        return result;
    }

    /*
     * 최종 메시지 그룹 업데이트
     */
    public void updateRecentMsgGrp(Msg message) {
        // Nine parameters in placeholder order: seven for the SET columns, then msgGrpCd for the
        // unread-count subquery and again for the WHERE. Reordering these adds lines would bind
        // values to the wrong columns.
        ArrayList<String> sqlParam = new ArrayList<String>();

        sqlParam.add(message.userMsgId);
        sqlParam.add(message.msgGrpNm);
        sqlParam.add(message.msgText);
        sqlParam.add(message.msgGrpCd);
        sqlParam.add(message.msgId);
        sqlParam.add(message.msgType);
        sqlParam.add(message.regDate);
        sqlParam.add(message.msgGrpCd);
        sqlParam.add(message.msgGrpCd);

        StringBuffer query = new StringBuffer();

        // Replaces the group's summary with this message's fields and recomputes NEW_MSG_CNT from
        // unread TBL_MSG rows in one statement. A group code that is not yet present updates
        // nothing.
        query.append("UPDATE ").append("TBL_MSG_GRP")
                .append(" SET ").append("USER_MSG_ID").append("=?, ")
                .append("MSG_GRP_NM").append("=?, ")
                .append("MSG_TEXT").append("=?, ")
                .append("MSG_GRP_CD").append("=?, ")
                .append("MSG_ID").append("=?, ")
                .append("MSG_TYPE").append("=?, ")
                .append("REG_DATE").append("=?, ")
                .append("NEW_MSG_CNT").append(" = CAST (( ")
                .append("SELECT COUNT(0)")
                .append(" FROM ").append("TBL_MSG")
                .append(" WHERE ").append("READ_YN").append(" = 'N' ")
                .append("AND ").append("MSG_GRP_CD").append(" =? ) AS INTEGER)")
                .append(" WHERE ").append("MSG_GRP_CD").append("=? ");

        statementSQL(query.toString(), sqlParam);
    }
}
