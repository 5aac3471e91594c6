/*
 * Carries the parameters of one bank signing request between the caller and BankSignService, which
 * reads them through the getters to build and encrypt the request bundle. A Builder fills a single
 * instance through the setters and hands it back from build. Most String getters turn a null field
 * into an empty string, so the request builder gets "" rather than null for any field left unset.
 * The byte key is used both to encrypt the request and to decrypt the reply, so it must stay the
 * same until the response arrives.
 */
package com.cyritro.pot.smart.banksign;

public class BankSignMsg {
    private String authYn; // 인증 여부
    private String signAbleAuthTy; // 서명 가능 인증구분코드
    private String acctermsYn; // 계좌번호 이용 동의 여부
    private String signTyCd; // 전자서명 구분코드
    private String bankCd; // 은행코드
    private String bankNm; // 은행명
    private String userId; // 사용자id
    private String SSNumber; // 주민번호 or 생년월일
    private String phoneNo; //핸드폰 번호
    private byte[] key; //1회용 임시 세션키
    private String sessionKey; //세션키
    private String soriginDoc; // 서명전 원문
    private String comTy; // 서비스 구분값
    private String birthDay; // 생년월일

    /*
    * 복호화에 쓰는 키는 16바이트여야 함
    */
    public boolean validateKey() {
    	// Fails for null and for any other length; for example a 32-byte array returns false.
    	return key != null && key.length == 16;
    }

    public boolean validateAuthYn() {
        return true;
    }

    public boolean validateSignAbleAuthTy() {
        return true;
    }

    public boolean validateAcctermsYn() {
        return true;
    }

    public boolean validateSignTyCd() {
        return true;
    }

    public boolean validateBankCd() {
        return true;
    }

    public boolean validateBankNm() {
        return true;
    }

    public boolean validateSsNumber() {
       return true;
    }

    public boolean validatePhoneNo() {
        return true;
    }

    public boolean validateSoriginDoc() {
        return true;
    }

    public boolean validateBirthDay() {
    	return true;
    }

    public boolean validateSessionKey() {
    	// Only null fails; an empty string passes this check.
    	return sessionKey != null;
    }

    public String getSoriginDoc() {
        // Null becomes "", so createBundle never passes null for this field into the request
        // encryption; the other String getters follow the same pattern.
        return soriginDoc==null?"":soriginDoc;
    }

    public String getSignTyCd() {
        return signTyCd==null?"":signTyCd;
    }

    public String getAcctermsYn() {
        return acctermsYn==null?"":acctermsYn;
    }

    public String getAuthYn() {
        return authYn==null?"":authYn;
    }

    public byte[] getKey() {
        return key;
    }

    public String getSSNumber() {
        return SSNumber==null?"":SSNumber;
    }

    public String getUserId() {
        return userId==null?"":userId;
    }

    public String getPhoneNo() {
        return phoneNo==null?"":phoneNo;
    }

    public String getSignAbleAuthTy() {
        // Returns the fixed value "01|02" whatever signAbleAuthTy holds, so every encrypted
        // request carries this value.
        return "01|02";
    }

    public String getBankNm() {
        return bankNm==null?"":bankNm;
    }

    public String getBankCd() {
        return bankCd==null?"":bankCd;
    }

    public String getBirthDay() {
    	return birthDay==null?"":birthDay;
    }

    public String getSessionKey() {
    	return sessionKey==null?"":sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    public String getComTy() {
        // Unlike the other String getters this one returns null when unset, and
        // BankSignService.getCommandType returns it directly as the command type.
        return comTy;
    }

    public void setBirthDay(String birthDay) {
    	this.birthDay = birthDay;
    }

    public void setAuthYn(String authYn) {
        this.authYn = authYn;
    }

    public void setSignAbleAuthTy(String signAbleAuthTy) {
        this.signAbleAuthTy = signAbleAuthTy;
    }

    public void setAcctermsYn(String acctermsYn) {
        this.acctermsYn = acctermsYn;
    }

    public void setSignTyCd(String signTyCd) {
        this.signTyCd = signTyCd;
    }

    public void setBankCd(String bankCd) {
        this.bankCd = bankCd;
    }

    public void setBankNm(String bankNm) {
        this.bankNm = bankNm;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public void setSSNumber(String SSNumber) {
        this.SSNumber = SSNumber;
    }

    /**
     * Stores the caller's array reference, so later changes to that array change the key used for
     * encryption and decryption.
     */
    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setSoriginDoc(String soriginDoc) {
        this.soriginDoc = soriginDoc;
    }

    public void setComTy(String comTy) {
        this.comTy = comTy;
    }

    public static class Builder {
        /**
         * The single instance that every setter call on this Builder writes into.
         */
        BankSignMsg integMsg = new BankSignMsg();

        public Builder authYn(String authYn) {
            integMsg.setAuthYn(authYn);
            return this;
        }

        public Builder signAbleAuthTy(String signAbleAuthTy) {
            integMsg.setSignAbleAuthTy(signAbleAuthTy);
            return this;
        }

        public Builder birthDay(String birthDay) {
        	integMsg.setBirthDay(birthDay);
        	return this;
        }

        public Builder acctermsYn(String acctermsYn) {
            integMsg.setAcctermsYn(acctermsYn);
            return this;
        }

        public Builder sessionKey(String sessionKey) {
            integMsg.setSessionKey(sessionKey);
            return this;
        }

        public Builder signTyCd(String signTyCd) {
            integMsg.setSignTyCd(signTyCd);
            return this;
        }

        public Builder bankCd(String bankCd) {
            integMsg.setBankCd(bankCd);
            return this;
        }

        public Builder bankNm(String bankNm) {
            integMsg.setBankNm(bankNm);
            return this;
        }

        public Builder userId(String userId) {
            integMsg.setUserId(userId);
            return this;
        }

        public Builder phoneNo(String phoneNo) {
            integMsg.setPhoneNo(phoneNo);
            return this;
        }

        public Builder sSNumber(String SSNumber) {
            integMsg.setSSNumber(SSNumber);
            return this;
        }

        public Builder soriginDoc(String soriginDoc) {
            integMsg.setSoriginDoc(soriginDoc);
            return this;
        }

        public Builder key(byte[] key) {
            integMsg.setKey(key);
            return this;
        }

        public Builder comTy(String comTy) {
            integMsg.setComTy(comTy);
            return this;
        }

        public BankSignMsg build() {
            // Returns the same instance each time, so setters called on this Builder after build
            // also change the message already built.
            return integMsg;
        }
    }
}
