package com.cyritro.pot.smart.common.data;

/**
 * <pre>
 * <b>클래스설명 </b>
 * 톡상담 데이터 클래스
 * </pre>
 * 
 */
public class TalkData {
  /**
   * 톡 데이터 idx
   */
  public int seq;
  /**
   * 톡 데이터 type
   */
  public String type;
  /**
   * 톡 데이터 date
   */
  public String cdate;
  /**
   * 톡 데이터 sender
   */
  public String sender;
  /**
   * 톡 데이터 msg
   */
  public String msg;
  /**
   * 톡 데이터 상담 서버의 고유값
   */
  public String talkID;
  /**
   * 채팅 사용 완료 플래그
   */
  public String flag;
  /**
   * 기타 데이터
   */
  public String ext;
}
