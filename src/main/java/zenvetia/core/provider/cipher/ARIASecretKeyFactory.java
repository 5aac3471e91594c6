/*
 * Converts between ARIA secret keys and key specs. engineGenerateSecret wraps the bytes of an
 * ARIAKeySpec, or of a SecretKeySpec named "ARIA", in an ARIASecretKey. engineGetKeySpec turns an
 * "ARIA"/"RAW" key back into an ARIAKeySpec, and engineTranslateKey re-wraps such a key's encoded
 * bytes. Any other input throws.
 */
package zenvetia.core.provider.cipher;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import zenvetia.core.javax.crypto.SecretKey;
import zenvetia.core.javax.crypto.SecretKeyFactorySpi;
import zenvetia.core.javax.crypto.spec.ARIAKeySpec;
import zenvetia.core.javax.crypto.spec.SecretKeySpec;

public class ARIASecretKeyFactory extends SecretKeyFactorySpi {

  protected SecretKey engineGenerateSecret(KeySpec keySpec) 
    throws InvalidKeySpecException 
  {
      if (keySpec instanceof ARIAKeySpec) { 
	  return new ARIASecretKey(((ARIAKeySpec)keySpec).getKey());
      } else if (keySpec instanceof SecretKeySpec) {    
	  SecretKeySpec spec = (SecretKeySpec) keySpec;
	  // The name comparison is case-sensitive, so a spec named "aria" is rejected.
	  if (spec.getAlgorithm().equals("ARIA")){
	      return new ARIASecretKey(spec.getEncoded());
	  } else {
	      throw new InvalidKeySpecException("Not a ARIA key spec");
	  }
      } else {
	  throw new InvalidKeySpecException("Not a ARIA key spec");
      }
  }


  protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec)
    throws InvalidKeySpecException 
  {
      if (!key.getAlgorithm().equals("ARIA")) {
	  throw new InvalidKeySpecException("Not a ARIA key");
      } else if (!key.getFormat().equals("RAW")) {
	  throw new InvalidKeySpecException("Key in unrecognized format");
      }
  
      // Compares class names exactly, so a request for a subclass or for plain KeySpec is refused.
      if (keySpec.getName().equals(ARIAKeySpec.class.getName()))
      {
	  try { 
	      return new ARIAKeySpec(key.getEncoded());
	  } 
	  catch (InvalidKeyException e) { 
	      // Rethrows the constructor's InvalidKeyException as the declared spec exception and
	      // keeps its message.
	      throw new InvalidKeySpecException("Bad key " + e.getMessage()); 
	  }
      }
      else {
	  throw new InvalidKeySpecException("Not a ARIA key spec");
      }
  
  }

  protected SecretKey engineTranslateKey(SecretKey key) 
    throws InvalidKeyException
  {
      if (!key.getAlgorithm().equals("ARIA")) {
	  throw new InvalidKeyException("Not a ARIA key");
      } 

      if (!key.getFormat().equals("RAW")) {
	  throw new InvalidKeyException("Key in unrecognized format");
      } 

      return new ARIASecretKey(key.getEncoded());
  }
}
