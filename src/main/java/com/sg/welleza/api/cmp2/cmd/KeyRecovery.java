/*
 * Runs one key recovery exchange with the CA over a caller-supplied connection. It builds a
 * request from the user info and the option fields, sends it, and checks the reply. It then
 * decrypts the reply with the user's key pairs and keeps the returned signing certificate,
 * key-management certificate and CA certificate bytes. Those results go to listeners through
 * eventOnSuccess, and a confirmation message closes the exchange. setConnection must be called
 * before execute. The getters return null until an execute call succeeds.
 */
package com.sg.welleza.api.cmp2.cmd;

import org.bouncycastle.asn1.cmp.PKIMessage;
import com.sg.welleza.api.cmp2.CMPConnection;
import com.sg.welleza.api.cmp2.crmf.RequestBuilder;
import com.sg.welleza.api.cmp.CMPCommand;
import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.KeyRecRepContentParser;
import com.sg.welleza.api.cmp2.impl.PKIMessageParser;
import com.sg.welleza.api.cmp.PKIMessageType;
import com.sg.welleza.api.cmp.UserInfo;
import com.sg.welleza.api.exception.SGCryptoException;
import com.sg.welleza.api.exception.SGException;
import com.sg.welleza.api.key.SGCertificate;
import com.sg.welleza.api.key.SGCertificateFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class KeyRecovery extends Command implements CMPCommand, PKIMessageType {
  /**
   * Values for keyGenPosition; they reach the request builder as the decimal strings "0" or "1".
   */
  public final static int FROM_USER = 0;
  public final static int FROM_CA = 1;
  
  private UserInfo userInfo;
  private CMPConnection conn;
  private SGCertificate issuerCert;
  /**
   * Defaults to FROM_USER, so without setKeyGenPosition the request carries "0".
   */
  private int keyGenPosition = FROM_USER;
  private boolean keyBackup = false;
  private SGCertificate signCert, kmCert;
  private byte[] caPubs;
  
  /**
   * Certification Key Recovery Command
   * @param userInfo
   */
  public KeyRecovery(UserInfo userInfo) {
    this.userInfo = userInfo;
  }

  public void execute() throws CMPException {
    if(conn == null) {
      throw new IllegalStateException("Connection is not set");
    }
    
    try {
      // Options go to RequestBuilder as a raw map under these exact keys; issuerCert is stored as
      // null if setIssuerCert was never called.
      Map config = new HashMap();
      config.put("keyGenPosition", "" + keyGenPosition);
      config.put("keyBackup", Boolean.toString(keyBackup));
      config.put("issuerCert", issuerCert);
      
      RequestBuilder req = 
        RequestBuilder.getInstance(9, userInfo);
      /* 2. Request making */
      PKIMessage request = req.getRequest(config);
      
      /* 3. Request send & response receive */
      byte[] response = conn.sendAndReceive(request.getDEREncoded());
      
      /* 4. Response Parse */
      PKIMessageParser parser = new PKIMessageParser(userInfo);
      // The issuer certificate and the sent request are handed to the parser before the reply is
      // parsed and verified.
      parser.setIssuerCert(issuerCert);
      parser.setRequestMessage(request);
      parser.parse(response);
      parser.verify();
      // Any body type other than 10 ends the exchange with IllegalStateException, which is not
      // wrapped in CMPException.
      if(parser.getBody().getType() != 10)
        throw new IllegalStateException("Invalid Response TagNo=" + 
            parser.getBody().getType());
      
      // Both the signing and key-management key pairs must be present; a null km key pair fails
      // here with NullPointerException.
      KeyRecRepContentParser keyRecRepMsg = new KeyRecRepContentParser(
          userInfo.getSignKeyPair().getPrivate(), userInfo.getKmKeyPair().getPrivate());
      
      keyRecRepMsg.parse(parser.getBody().getContent());
      // verify runs a second time, after the recovery content has been decrypted and parsed.
      parser.verify();
      
      caPubs = keyRecRepMsg.getCaPubs();
      // Certificate 0 is taken as the signing certificate and certificate 1 as the key-management
      // certificate; a reply with fewer than two throws IndexOutOfBoundsException.
      signCert = 
        SGCertificateFactory.getInstance().generateCertificate((byte[])keyRecRepMsg.getCertificates().get(0));
      kmCert = 
        SGCertificateFactory.getInstance().generateCertificate((byte[])keyRecRepMsg.getCertificates().get(1));
      
      // Both subject DNs are printed to standard output on every successful recovery.
      System.out.println(signCert.getSubjectDN());
      System.out.println(kmCert.getSubjectDN());
      
      Map keys = new HashMap();
      keys.put("signCert", signCert);
      keys.put("kmCert", kmCert);
      keys.put("caPubs", caPubs);
      // Listeners get the certificates before the confirm is sent, so they have them even if
      // confirmation later fails.
      eventOnSuccess(keys); /* Make Certificate Delegate */
      
      Confirm confirm = new Confirm(userInfo);
      confirm.setConnection(conn);
      // The nonces are swapped: the reply's recipNonce becomes the confirm's senderNonce and its
      // senderNonce the confirm's recipNonce, binding the confirm to this reply.
      confirm.setSenderNonce(parser.getHeader().getRecipNonce().getOctets());
      confirm.setRecipNonce(parser.getHeader().getSenderNonce().getOctets());
      // The confirm is keyed with the session key taken from the recovery reply, not with a
      // private key.
      confirm.setSessionKey(keyRecRepMsg.getSessionKey());
      confirm.execute();
    } catch (IOException e) {
      throw new CMPException(e);
    } catch (SGCryptoException e) {
      throw new CMPException(e);
    } catch (SGException e) {
      throw new CMPException(e);
    }
  }

  public byte[] getCaPubs() {
    return this.caPubs;
  }

  public SGCertificate getKmCert() {
    return this.kmCert;
  }

  public SGCertificate getSignCert() {
    return this.signCert;
  }
  
  public void setConnection(CMPConnection conn) {
    this.conn = conn;
  }
  
  public void setIssuerCert(SGCertificate issuerCert) {
    this.issuerCert = issuerCert;
  }

  public void setKeyBackup(boolean keyBackup) {
    this.keyBackup = keyBackup;
  }

  public void setKeyGenPosition(int keyGenPosition) {
    this.keyGenPosition = keyGenPosition;
  }

  public void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
  }
}
