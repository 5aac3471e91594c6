/*
 * Holds a cipher IV for the java.security AlgorithmParameters API, taking it from an
 * IvParameterSpec or from an encoded ASN.1 OCTET STRING and giving it back in either form. The iv
 * field stays null until one of the init methods runs.
 */
package zenvetia.core.provider.cipher;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.javax.crypto.spec.IvParameterSpec;

/**
 * Block cipher parameters: the IV as an OCTET STRING.
 */
public final class IVParameters extends AlgorithmParametersSpi {

  private byte[] iv;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException("IvParameterSpec expected");
    }
    iv = ((IvParameterSpec) paramSpec).getIV();
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      // A value that decodes to another ASN.1 type fails the cast, and any runtime error from
      // decoding becomes the IOException the API expects.
      iv = ((Asn1OctetString) Asn1Object.decode(params)).getOctets();
    } catch (RuntimeException e) {
      throw new IOException("Not an IV: " + e);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    // The format name is ignored; every format is read as the OCTET STRING encoding.
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    // Accepts IvParameterSpec or any supertype it can be assigned to, such as
    // AlgorithmParameterSpec.
    if (!paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      throw new InvalidParameterSpecException("Only IvParameterSpec is supported");
    }
    return new IvParameterSpec(iv);
  }

  protected byte[] engineGetEncoded() {
    return new Asn1OctetString(iv).encode();
  }

  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  protected String engineToString() {
    return "IV of " + iv.length + " bytes";
  }
}
