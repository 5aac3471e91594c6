/*
 * Reads selected values from a subject alternative name extension into string fields and one byte
 * array. The fields are an optional leading email, an sn from an otherName, an rname from a tag-4
 * entry, and a name with an optional hashAlgo and VID from a later otherName. The Object
 * constructor picks a layout by component count and passes the last component to
 * parsingRNameAndVid. The byte[] constructor walks the components with a cursor and wraps each
 * optional element in its own try, so an element that fails to parse is skipped. The string
 * getters return new String copies, while getVID returns the stored array.
 */
package zenvetia.core.crypto.x509.ext;

import java.util.Vector;

import zenvetia.core.crypto.asn1.Asn1Exception2;
import zenvetia.core.crypto.asn1.Asn1Object;
import zenvetia.core.crypto.asn1.Asn1Tagged;
import zenvetia.core.crypto.asn1.AsnSet;
import zenvetia.core.crypto.asn1.ObjectIdentifier2;
import zenvetia.core.crypto.asn1.Asn1OctetString;
import zenvetia.core.crypto.asn1.PrintableString;
import zenvetia.core.crypto.asn1.RawValue;
import zenvetia.core.crypto.asn1.Sequence;
import zenvetia.core.crypto.asn1.Utf8String;
import zenvetia.core.crypto.x509.Extension;
import zenvetia.core.provider.oid.OID;

public class SubjectAltName extends Extension
{
    /**
     * Built from the first component's raw content bytes, decoded with the platform default
     * charset.
     */
    private String email;
    private String val;
    /**
     * Set only when an otherName's inner value carries tag number 0; the Object constructor also
     * requires the type id 2.5.4.4.
     */
    private String sn;
    /**
     * Taken from a tag-4 entry: the second element of the first attribute sequence inside the
     * first set.
     */
    private String rname = null;
    private String name  = null;
    private String hashAlgo = null;
    /**
     * hashAlgo and VID are filled only when the otherName's inner sequence has a second element.
     */
    private byte[] VID = null;

    public SubjectAltName(Object obj)
    {
        super(obj);
        // value is the extension value inherited from Extension; if its top level is not a
        // Sequence, the cast throws ClassCastException.
        Vector components = ((Sequence)Asn1Object.decode(value)).getComponents();
        Object o=null;
	// The count picks the layout. One component is just the final entry. Two add an email in
	// front. Four are an email, an unread component, a tagged otherName and the final entry. Any
	// other count throws.
	if(components.size()==1)
	    o = components.elementAt(0);
	else if(components.size()==2)
	{
	    Asn1Object a = (Asn1Object)components.elementAt(0);
	    RawValue r = (RawValue)a;
	    
	    email = new String(r.getBytes());
	    o = components.elementAt(1);
	}
	else if(components.size()==4)
	{
	    Asn1Object a = (Asn1Object)components.elementAt(0);
	    RawValue r = (RawValue)a;
	    
	    email = new String(r.getBytes());
	    
	    Object oo = components.elementAt(1);
	    Asn1Tagged t = (Asn1Tagged)components.elementAt(2);
	    Vector v = t.getComponents();
	
	    ObjectIdentifier2 oid = (ObjectIdentifier2) v.elementAt(0);
	    String oid_str = oid.toDottedString();
	
	    // sn is read only for this dotted type id; any other id leaves sn null.
	    if(oid_str.equals("2.5.4.4"))
	    {
		Asn1Tagged otherNameValue = (Asn1Tagged)v.elementAt(1);								
		if(otherNameValue.getTagNumber()==0)
		{
		    Vector valueComponents = otherNameValue.getComponents();
		    sn = ((PrintableString)valueComponents.elementAt(0)).getString();
		}
	    }
	    o = components.elementAt(3);
	}
	else
	    throw sneakyThrow(new Asn1Exception2("Bad SubjectAltName info..."));
		
	// The final component always ends up here, and its tag (0 or 4) decides whether
	// name/hashAlgo/VID or rname gets filled.
	parsingRNameAndVid(o);		

    }

    public SubjectAltName(String val)
    {
	super();
	// Leaves every field unset.
    }


    public SubjectAltName(byte[] encoded)
    {
        // Here components are the outer extension fields: the identifier, an optional boolean,
        // then the octet string.
        super(encoded);
	Vector identifyData = null;
	try{
	    ObjectIdentifier2 oid = (ObjectIdentifier2) components.elementAt(0);
	    String oid_str = oid.toDottedString();
	  
	    Asn1OctetString os = null;
	    // When a criticality boolean sits at index 1, this cast fails and the octet string is
	    // taken from index 2 instead.
	    try{
		os = (Asn1OctetString)components.elementAt(1);
	    }catch(ClassCastException c){
		os = (Asn1OctetString)components.elementAt(2);
	    }

	    byte[] o = os.getOctets();
	
	    Asn1Object a=null;        
	    Vector components2 = ((Sequence)Asn1Object.decode(o)).getComponents();

	    // cursor points at the next unread element of components2 and advances only after an
	    // optional element parses. For example, with no email the first try fails before cursor++,
	    // so the tagged entry is read at index 0.
	    int cursor=0;

	    // Any failure here, such as a first element that is not a RawValue, is swallowed and
	    // leaves email null.
	    try{
		a = (Asn1Object)components2.elementAt(0);
		RawValue r = (RawValue)a;
		email = new String(r.getBytes());
		cursor++;	
	    
	    }catch(Exception e){
	    }

	    try{

		Object oo = components2.elementAt(cursor);
		Asn1Tagged t = (Asn1Tagged)components2.elementAt(cursor);
		// A tag-4 entry's content is re-encoded and decoded as a sequence. rname must be UTF8 or
		// printable; otherwise the cast throws and cursor stays put.
		if(t.getTagNumber()==4)
		{
		    Sequence s = (Sequence)Asn1Object.decode(t.getContent().encode());
		    Vector v = s.getComponents();
		    a = (Asn1Object)v.elementAt(0);
		    
		    v = ((AsnSet)a).getComponents();
		    a = (Asn1Object)v.elementAt(0);
		    
		    v=((Sequence)a).getComponents();
		    a = (Asn1Object)v.elementAt(1);
		    
		    if(a instanceof Utf8String)
			rname =  ((Utf8String)a).getString();
		    else	
			rname = ((PrintableString)a).getString();
		    
		}			
		else if(t.getTagNumber()==0)
		{
		    // Unlike the Object constructor, this path sets sn from any otherName whose inner tag
		    // is 0, without checking the type id.
		    Vector otherName = t.getComponents();
									
		    Asn1Object typeId = (Asn1Object) otherName.elementAt(0);
		
		    Asn1Tagged otherNameValue = (Asn1Tagged)otherName.elementAt(1);								
		    if(otherNameValue.getTagNumber()==0)
		    {
			Vector valueComponents = otherNameValue.getComponents();
			sn = ((PrintableString)valueComponents.elementAt(0)).getString();
		    }
		}
		// Reached for any tag, so an entry tagged neither 0 nor 4 is stepped over.
		cursor++;
	    
	    }catch(Exception e){
	    }			

	    // A second otherName slot is tried the same way, so an sn found here overwrites one from
	    // the first slot.
	    try{
		Object oo = components2.elementAt(cursor);
		Asn1Tagged t = (Asn1Tagged)components2.elementAt(cursor);
		if(t.getTagNumber()==0)
		{
		    Vector otherName = t.getComponents();									
		    Asn1Object typeId = (Asn1Object) otherName.elementAt(0);
		
		    Asn1Tagged otherNameValue = (Asn1Tagged)otherName.elementAt(1);								
		    if(otherNameValue.getTagNumber()==0)
		    {
			Vector valueComponents = otherNameValue.getComponents();
			sn = ((PrintableString)valueComponents.elementAt(0)).getString();
		    }
		}
		cursor++;
	    }catch(Exception e){
	    }			
		
	    // The element at cursor must be an otherName whose inner value has tag 0; otherwise the
	    // constructor returns with name, hashAlgo and VID null. If cursor is past the end,
	    // elementAt throws and the outer catch returns.
	    Asn1Tagged t = (Asn1Tagged)components2.elementAt(cursor);
	    if(t.getTagNumber()!=0) 
		return;
							
	    Vector otherName = t.getComponents();									
	    Asn1Object typeId = (Asn1Object) otherName.elementAt(0);
	
	    Asn1Tagged otherNameValue = (Asn1Tagged)otherName.elementAt(1);								
	    if(otherNameValue.getTagNumber()!=0)
		return;

	    // The inner content is re-encoded and decoded into a sequence: its first element is the
	    // name and its optional second element holds hashAlgo and VID.
	    Sequence s = (Sequence)Asn1Object.decode(otherNameValue.getContent().encode());
	    identifyData = s.getComponents();
	
	    Asn1Object realName = (Asn1Object)identifyData.elementAt(0);
	
	    if(realName instanceof Utf8String)
	    {
		// A NullPointerException from getString gives an empty name instead of failing.
		try{
		    name = ((Utf8String)realName).getString();
		}catch(NullPointerException e){
		    name = "";
		}
	    }
	    else	
		name = ((PrintableString)realName).getString();
	}catch(Exception e){
	    // a malformed structure leaves the remaining fields unset
	    return;
	}

	// Reached only when the block above completed. With no second element in identifyData the
	// lookup throws, and the empty catch leaves hashAlgo and VID null.
	try{
	    Vector v5 = ((Sequence)identifyData.elementAt(1)).getComponents();				
	
	    v5 = ((Sequence)v5.elementAt(0)).getComponents();
	    Asn1Object typeId = (Asn1Object)v5.elementAt(0);

	    Sequence s5 = (Sequence)v5.elementAt(1);
	    v5 = s5.getComponents();				
	  
	    // The algorithm identifier is the first element of the first sequence in s5, passed to
	    // OID.getAlgName as a dotted string.
	    s5 = (Sequence)s5.getComponents().elementAt(0);
	    Vector hashAlgorithm = s5.getComponents();				

	    hashAlgo =  OID.getAlgName(((ObjectIdentifier2)hashAlgorithm.elementAt(0)).toDottedString());
	  
	    // v5 still holds the outer s5's components, so the tagged octet string is taken from its
	    // second element.
	    Asn1Tagged virtualIdTag = (Asn1Tagged)v5.elementAt(1);
	    Vector virtualIdComponents = virtualIdTag.getComponents();
	
	    Asn1OctetString virtualId = (Asn1OctetString)virtualIdComponents.elementAt(0);
								
	    VID = virtualId.getOctets();
	}catch(Exception e){
	}
    }

    /**
     * Fills name, hashAlgo and VID from tag 0, or rname from tag 4; any other tag changes nothing.
     * Input that is not an Asn1Tagged throws Asn1Exception2 unchecked.
     */
    private void parsingRNameAndVid(Object o)
    {
	Asn1Tagged t=null;
	Asn1Object a=null;

	if(o instanceof Asn1Tagged)
	    t = (Asn1Tagged)o;
	else 
	    throw sneakyThrow(new Asn1Exception2("Bad SubjectAltName info... parsingRNameAndVid error."));

	// Unlike the byte[] constructor, the inner tag number is not checked and the components are
	// read without re-decoding.
	if(t.getTagNumber()==0)
	{
	    Vector v2 = t.getComponents();									
	    Asn1Object typeId = (Asn1Object) v2.elementAt(0);
	    Asn1Tagged t2 = (Asn1Tagged)v2.elementAt(1);
	    v2 = t2.getComponents();
	    Sequence s6 = (Sequence)v2.elementAt(0);
	    Vector v6 = s6.getComponents();
	    a = (Asn1Object)v6.elementAt(0);
	    
	    // A name that is neither UTF8 nor printable leaves name unchanged.
	    if(a instanceof Utf8String)
	    {
		try{
		    name = ((Utf8String)a).getString();
		}catch(Exception e){
		    name="";
		}
	    }
	    else if(a instanceof PrintableString)
	    {
		name = ((PrintableString)a).getString();
	    }
	    
	    // A second element holds a type id and a sequence whose first entry is the algorithm
	    // identifier sequence and whose second is a tagged octet string.
	    if(s6.getComponents().size()>1)
	    {
		v6 = s6.getComponents();
		s6 = (Sequence)v6.elementAt(1);
		v6 = s6.getComponents();
		s6 = (Sequence)v6.elementAt(0);
		v6 = s6.getComponents();
		a = (Asn1Object)v6.elementAt(0);
		
		s6 = (Sequence)v6.elementAt(1);
		v6 = s6.getComponents();			
		
		ObjectIdentifier2 oid = (ObjectIdentifier2)((Sequence)v6.elementAt(0)).getComponents().elementAt(0);
		hashAlgo =  OID.getAlgName(oid.toDottedString());
		
		t2 = (Asn1Tagged)v6.elementAt(1);
		v2 = t2.getComponents();
		Asn1OctetString virtualId = (Asn1OctetString)v2.elementAt(0);
		
		VID = virtualId.getOctets();
	    }
	}
	else if(t.getTagNumber()==4) 
	{
	    // rname is the second element of the first attribute in the first set; a non-UTF8 value
	    // must be a PrintableString or the cast throws.
	    Vector directoryNameContents = t.getComponents();	    
	    a = (Asn1Object)directoryNameContents.elementAt(0);
	    Vector v5 = ((Sequence)a).getComponents();
	    a = (Asn1Object)v5.elementAt(0);
	    v5 = ((AsnSet)a).getComponents();
	    a = (Asn1Object)v5.elementAt(0);
	    
	    v5=((Sequence)a).getComponents();
	    a = (Asn1Object)v5.elementAt(1);

	    if(a instanceof Utf8String)		
		rname = ((Utf8String)a).getString();
	    else
		rname = ((PrintableString)a).getString();
	    
	}
    }
    
    /**
     * Produces two lowercase hex digits per byte. Byte -1 becomes 255 and then "ff"; byte 10
     * becomes "0a" through the leading zero. An empty array gives an empty string.
     */
    public static String toHexString(byte[] input){
	
	String hex = "";
	
	for(int count=0;count<input.length;count++){
            int bi = (int)input[count];
	    if(bi<0)
		bi+=256;
            if(bi<16)
		hex += "0"+Integer.toHexString(bi);
            else
		hex += Integer.toHexString(bi);
	}
	return hex;
    }


    public String getEmail() {
	    
	if(email!=null)
	    return new String(email);
	else
	    return null;
    }

    public String getHashAlgo() {
	    
	if(hashAlgo==null)
	    return null;
	else
	    return new String(hashAlgo);
    }

    public String getName() {
	    
	if(name==null)
	    return null;
	else
	    return new String(name);
    }


    public String getRName() {
	    
	if(rname==null)
	    return null;
	else
	    return new String(rname);
    }


    public String getSn(){
	    
	if(sn!=null)
	    return new String(sn);
	else
	    return null;
    }

    /**
     * Returns the stored array itself, so caller changes alter this object's VID.
     */
    public byte[] getVID(){
	    
	return VID;
    }

    /**
     * Prints one tab-indented line per field, in a fixed order, with unset strings shown as null.
     */
    public String toString()
    {
        StringBuffer s = new StringBuffer();
        s.append("\nSubject Alternative Name extension:\n");
	s.append("\t"+email+"\n");
	s.append("\t"+sn+"\n");
	s.append("\t"+rname+"\n");
	s.append("\t"+name+"\n");
	s.append("\t"+hashAlgo+"\n");
	// VID is null whenever no VID was found, and is then shown like the other unset fields.
	s.append("\t"+(VID!=null ? toHexString(VID) : null)+"\n");

        return s.toString();
    }

    // Throws the given exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
	// The cast to T is erased, so a checked exception propagates without a throws clause; the
	// RuntimeException return type only lets callers write throw sneakyThrow(...).
	throw (T) thrown;
    }

}
