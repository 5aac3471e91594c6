/*
 * Feeds input through the wrapped block cipher one full block at a time and holds any trailing
 * partial block in a buffer until a later update call fills it. Initialization passes only the key
 * and direction to the cipher, and no IV or parameters are reported.
 */
package dorlato.jce.provider.cipher;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

final class BufferedBlockCipher extends BufferedCipher {

 private final byte buffer[]=new byte[blockSize];
         
 BufferedBlockCipher(BlockCipher2 cipher) {
  super(cipher);
 }

 /**{@inheritDoc}*/        
 @Override
 final int getOutputSize(int inLength) {
  // Counts only whole blocks from the held and new bytes together: with 5 bytes held, 20 new and
  // block size 16, (5+20)/16=1, giving 16 bytes.
  return ((bufOff+inLength)/blockSize)*blockSize;
 }
    
 /**{@inheritDoc}*/        
 @Override
 int update(final byte[]in,int off,int len,byte []out,int pos) throws CloneNotSupportedException {
  int
   gap=0,
   buffered=0;
  while(true) {
   gap=blockSize-bufOff;
   // When len equals the gap, the block is processed and the next pass, with len 0, copies nothing
   // and exits.
   if(len<gap) {
    System.arraycopy(in,off,buffer,bufOff,len);
    bufOff+=len;
    break;
   } else  {
    System.arraycopy(in,off,buffer,bufOff,gap);
    cipher.processBlock(buffer,0,out,pos);
    len-=gap;
    off+=gap;
    pos+=blockSize;
    buffered+=blockSize;
    bufOff=0;
   }
  }//while
  return buffered;
 }//update()

 
 /**{@inheritDoc}*/        
 @Override
 final void init(boolean decrypt,Key key,AlgorithmParameterSpec spec,SecureRandom rnd) throws CloneNotSupportedException, InvalidKeyException {
  cipher.init(key,decrypt);
 }

 
 /**{@inheritDoc}*/        
 @Override
 final byte[] getIV() {
  return null;
 }

 
 /**{@inheritDoc}*/        
 @Override
 final boolean isBuffered() {
  return true;
 }

 
 /**{@inheritDoc}*/        
 @Override
 final AlgorithmParameterSpec getParameters() {
  return null;
 }

}//class BufferedBlockCipher
