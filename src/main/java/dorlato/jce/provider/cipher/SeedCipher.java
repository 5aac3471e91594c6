/*
 * Adapts a SEED block cipher to the BlockCipher2 contract. init checks that the key is in RAW
 * format, takes its bytes and builds a fresh CbcBlockCipher from them. processBlock then sends
 * each block to that engine's encrypt or decrypt method, according to the direction stored at
 * init. init must run before processBlock, because the engine stays null until then.
 */
package dorlato.jce.provider.cipher;

import dorlato.jce.provider.key.EnhancedRawSecretKey;

import java.security.Key;

import javax.crypto.Cipher;

public class SeedCipher extends BlockCipher2 {

 /**
 * {@link SeedCipher} constructor 
 */
 public SeedCipher() {
  super("SEED",BLOCK_SIZE);
 }

 /**
 * {@link SeedCipher} constructor 
 * @param flavor algorithm name   
 * @param blockSize block size in bytes
 */
 public SeedCipher(String flavor, int blockSize) {
  super(flavor,blockSize);
 }
  
 private static final int
  NO_MODE=0,
  DECRYPT_MODE=Cipher.DECRYPT_MODE,  
  ENCRYPT_MODE=Cipher.ENCRYPT_MODE,
  BLOCK_SIZE =16;

 private CbcBlockCipher engine;
 private boolean decrypting = false;

 private int mode = NO_MODE;

/** Initializer 
 * @param key {@link java.security.Key} 
 * @param decrypt boolean 
 * @throws CloneNotSupportedException 
 * @throws {@link java.security.InvalidKeyException}
 */
 @Override
 void init(Key key, boolean decrypt) throws CloneNotSupportedException, java.security.InvalidKeyException {      
  if(key==null)
   throw new java.security.InvalidKeyException("Key missing");
  if(!key.getFormat().equalsIgnoreCase("RAW"))
   throw new java.security.InvalidKeyException("Wrong format: RAW bytes needed");
    
  // Keys of type EnhancedRawSecretKey are read through RawKeyReader, and any other key supplies
  // its bytes through getEncoded.
  byte []bytes = 
   key instanceof EnhancedRawSecretKey
    ? new RawKeyReader((EnhancedRawSecretKey)key).getSecureBytes() 
    : key.getEncoded();
  if(bytes==null)
   throw new java.security.InvalidKeyException("RAW bytes missing");
   
  this.decrypting = decrypt;
  engine=new CbcBlockCipher(bytes,null);
  // a set flag selects the engine's decrypt direction
  this.mode = decrypt ? DECRYPT_MODE : ENCRYPT_MODE;
 }//init()
 
 //Block processor
 @Override
 void processBlock(final byte[]in,int inOff,byte[]out,int outOff) {
  // Branches on the direction set in init, so every block between two init calls goes the same
  // way.
  if(decrypting)
   engine.decryptBlock(in,inOff,out,outOff);
  else     
   engine.encryptBlock(in,inOff,out,outOff);
 }//processBlock()
 
/**
 * Get key size in bits 
 * @param key Key
 */  
 protected int getKeySizeInBits(Key key) {
  return key.getEncoded().length*8;
 }
}//class SeedCipher
