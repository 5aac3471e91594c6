/*
 * Converts PBE parameters between a PBEParameterSpec and its DER form for the AlgorithmParameters
 * framework. Either engineInit form sets the one spec field, and the getters read it back, so an
 * init must come first. Encoding builds a two-element Sequence of salt and count, and decoding
 * reads the same two elements by position.
 */
package zenvetia.core.provider.pbe;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Integer;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.javax.crypto.spec.PBEParameterSpec;

/**
 * PBE parameters: SEQUENCE { salt OCTET STRING, iterationCount INTEGER }.
 */
public final class PBEParameters extends AlgorithmParametersSpi {

  /**
   * Set by engineInit and held as given.
   */
  private PBEParameterSpec spec;

  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof PBEParameterSpec)) {
      throw new InvalidParameterSpecException("PBEParameterSpec expected");
    }
    spec = (PBEParameterSpec) paramSpec;
  }

  protected void engineInit(byte[] params) throws IOException {
    try {
      // Elements are read by position, octet string first and integer second; any further
      // components are ignored.
      Vector v = ((Sequence) Asn1Object.decode(params)).getComponents();
      spec = new PBEParameterSpec(((Asn1OctetString) v.elementAt(0)).getOctets(),
          ((Asn1Integer) v.elementAt(1)).getInt());
    } catch (RuntimeException e) {
      throw new IOException("Not PBE parameters: " + e);
    }
  }

  protected void engineInit(byte[] params, String format) throws IOException {
    // format is ignored; only the one encoding is known.
    engineInit(params);
  }

  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    // Accepts PBEParameterSpec itself or any supertype, such as AlgorithmParameterSpec.class.
    if (!paramSpec.isAssignableFrom(PBEParameterSpec.class)) {
      throw new InvalidParameterSpecException("Only PBEParameterSpec is supported");
    }
    return spec;
  }

  protected byte[] engineGetEncoded() {
    Sequence seq = new Sequence();
    seq.addComponent(new Asn1OctetString(spec.getSalt()));
    seq.addComponent(new Asn1Integer(spec.getIterationCount()));
    return seq.encode();
  }

  protected byte[] engineGetEncoded(String format) {
    return engineGetEncoded();
  }

  protected String engineToString() {
    // For example: "PBE parameters: 8-byte salt, 1000 iterations".
    return "PBE parameters: " + spec.getSalt().length + "-byte salt, " + spec.getIterationCount() + " iterations";
  }
}
