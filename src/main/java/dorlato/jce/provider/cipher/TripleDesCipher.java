/*
 * Implements triple DES as three chained DES engines. init splits the user key into three equal
 * subkeys and keys the engines encrypt-decrypt-encrypt, or the reverse for decryption.
 * processBlock then runs each block through all three engines in turn.
 */
package dorlato.jce.provider.cipher;

import zenvetia.core.provider.cipher.RawSecretKey;

import java.security.Key;

public final class TripleDesCipher extends BlockCipher2 {

 private static final
  int
   TRIPLE_KEY_LENGTH=24,
   BLOCK_SIZE=8,
   SHORT_KEY_LENGTH=21;

 private 
  DesEngine 
   cipher1=new DesEngine(),
   cipher2=new DesEngine(),
   cipher3=new DesEngine();

/**
 * {@link TripleDesCipher} constructor
 */ 
 public TripleDesCipher() {
  super(BLOCK_SIZE);
 }

 /*
 * Initialize
 */ 
 @Override
 protected void init(Key key,boolean decrypt) throws CloneNotSupportedException ,java.security.InvalidKeyException {
  byte[] 
   K=key.getEncoded(),
   simmk;
  int 
   keyIncrement;
     
  if(K==null)
   throw new java.security.InvalidKeyException("Null user key");
  else if(K.length==TRIPLE_KEY_LENGTH)
   keyIncrement=BLOCK_SIZE;
  else if(K.length==SHORT_KEY_LENGTH)
   keyIncrement=SHORT_KEY_LENGTH/3;
  else   
   throw new java.security.InvalidKeyException("Invalid user key length");
  
  simmk=new byte[keyIncrement];
  System.arraycopy(K,0,simmk,0,keyIncrement);
  RawSecretKey key1=new RawSecretKey("DES",simmk);
  cipher1.init(key1,decrypt);
  System.arraycopy(K,keyIncrement,simmk,0,keyIncrement);
  RawSecretKey key2=new RawSecretKey("DES",simmk);
  cipher2.init(key2,!decrypt);
  System.arraycopy(K,keyIncrement+keyIncrement,simmk,0,keyIncrement);
  RawSecretKey key3=new RawSecretKey("DES",simmk);
  cipher3.init(key3,decrypt);
  // For decryption the outer engines are swapped, so the block meets the third subkey first and
  // the encryption order is undone.
  if(decrypt){
   DesEngine mk=cipher1;
   cipher1=cipher3;
   cipher3=mk;
  }
 }

 /**
  * Block processor
  */  
 @Override
 protected void processBlock(byte in[],int inOff,byte out[],int outOff) {
  cipher1.processBlock(in,inOff,out,outOff);
  // The later stages work in place on out, so each one reads the previous stage's result.
  cipher2.processBlock(out,outOff,out,outOff);
  cipher3.processBlock(out,outOff,out,outOff);
 }

 /**
 * Get key size in BYTES 
 * @param key Key
 */ 
 protected int getKeySize(Key key) {
  return TRIPLE_KEY_LENGTH;
 }
}//class TripleDesCipher
