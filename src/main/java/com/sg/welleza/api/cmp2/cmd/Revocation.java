/*
 * Asks the CA to revoke the user's certificate with a given reason value and checks the answer. It
 * builds and sends the request, requires a reply body of type 12, and runs a status check on every
 * status entry in the revocation response. Listeners are then notified with no data. No
 * confirmation message is sent afterwards. A connection must be set before execute.
 */
package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cmp.RevRepContent;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp2.impl.PKIStatusInfoParser;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Revocation extends Command implements CMPCommand, PKIMessageType {
  public final static int FROM_USER = 0;
  public final static int FROM_CA = 1;
  
  private UserInfo userInfo;
  private CMPConnection conn;
  private SGCertificate issuerCert;
  /**
   * Default reason value sent when setReason is not called.
   */
  private int reasonFlag = 64;
  
  /**
   * Certification Revocation Command
   * @param userInfo
   */
  public Revocation(UserInfo userInfo) {
    this.userInfo = userInfo;
  }

  public void execute() throws CMPException {
    if(conn == null) {
      throw new IllegalStateException("Connection is not set");
    }
    
    try {
      Map config = new HashMap();
      // The reason travels to the request builder as an Integer under the key "ReasonFlag".
      config.put("ReasonFlag", new Integer(reasonFlag));
      
      RequestBuilder req = 
        RequestBuilder.getInstance(11, userInfo);
      /* 2. Request making */
      PKIMessage request = req.getRequest(config);
      
      /* 3. Request send & response receive */
      byte[] response = conn.sendAndReceive(request.getDEREncoded());
      
      /* 4. Response Parse */
      PKIMessageParser parser = new PKIMessageParser(userInfo);
      // Issuer certificate and request are given to the parser before parse and verify; issuerCert
      // is null unless set.
      parser.setIssuerCert(issuerCert);
      parser.setRequestMessage(request);
      parser.parse(response);
      parser.verify();
      // Only body type 12 is accepted; anything else throws IllegalStateException, which is not
      // converted to CMPException.
      if(parser.getBody().getType() != 12)
        throw new IllegalStateException("Invalid Response TagNo=" + 
            parser.getBody().getType());
      /* Get Status for verification */
      RevRepContent revRepContent = RevRepContent.getInstance(parser.getBody().getContent().getDERObject());
      PKIStatusInfo[] status = revRepContent.getStatus();
      // Every status entry is checked in order; with an empty array the loop does nothing and
      // success is still reported.
      for(int i = 0; i < status.length; i++) {
        PKIStatusInfoParser statusParser = new PKIStatusInfoParser(status[i]);
        statusParser.verity();
      }
      // eventOnSuccess gets null because nothing is extracted from a revocation reply.
      eventOnSuccess(null);
    } catch (IOException e) {
      throw new CMPException(e);
    } catch (SGCryptoException e) {
      throw new CMPException(e);
    } catch (SGException e) {
      throw new CMPException(e);
    }
  }
  
  public void setConnection(CMPConnection conn) {
    this.conn = conn;
  }
  
  public void setIssuerCert(SGCertificate issuerCert) {
    this.issuerCert = issuerCert;
  }

  public void setReason(int reasonFlag) {
    this.reasonFlag = reasonFlag;
  }

  public void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
  }
}
